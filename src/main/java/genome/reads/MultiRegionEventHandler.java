/*
 * Merges several position-ordered RegionEvent iterators into one stream, yielding the pending
 * event with the smallest position and tagging it with its provider's source object. One lookahead
 * event is kept per provider. idx caches the choice: -1 means recompute, and null means all
 * providers are exhausted, after which hasNext stays false even if providers are added later.
 */
package genome.reads;

import java.util.Iterator;
import java.util.Vector;

public class MultiRegionEventHandler implements Iterator<RegionEvent>
{
  Vector<Iterator<RegionEvent>> providers=new Vector<Iterator<RegionEvent>>();
  Vector<RegionEvent> current_events=new Vector<RegionEvent>();
  Vector<Object> provider_sources=new Vector<Object>();
  Integer idx=-1;
  // selects the provider whose pending event has the smallest position; null when all are exhausted
  void updateIdx()
  {
    idx=-1;
    int num_valids=0;
    for(int i=0; i<current_events.size(); i++)
    {
      if(current_events.get(i)==null) continue;
      num_valids++;
      // Only a strictly smaller position replaces the choice, so ties go to the provider added
      // first.
      if(idx<0 || current_events.get(idx).position>current_events.get(i).position) 
          idx=i;    
    }
    if(num_valids==0) idx=null;
  }

  @Override
  public void remove()
  {}

  @Override
  public boolean hasNext()
  {
    if(idx==null) return false;
    if(idx>=0) return true;
    updateIdx();
    return (idx!=null && idx>=0);
  }
  void addProvider(Iterator<RegionEvent> it, Object src_obj)
  {
    providers.add(it);
    provider_sources.add(src_obj);
    if(!it.hasNext()) { current_events.add(null); }
    else
    {
      current_events.add(it.next());
    }
  }

  @Override
  public RegionEvent next()
  {
    if(!hasNext()) return null;
    RegionEvent rv=current_events.get(idx);
    if(!providers.get(idx).hasNext()) current_events.set(idx, null);
    else
    {
      current_events.set(idx, providers.get(idx).next());
    }
    rv.provider=provider_sources.get(idx);
    idx=-1;
    return rv;
  }

}
