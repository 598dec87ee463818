/*
 * Keeps an ordered list of column headers plus a name lookup over the same objects. addHeader
 * registers a header in both and sets col_index to its list position, removeHeader and
 * changeHeaderName update both, and init rebuilds everything from an ObjectGetterHeader. Adding a
 * duplicate label leaves both headers in the list, while the lookup resolves only the last one.
 * getHeader throws on an unknown name, whereas findHeader returns null.
 */
package lmu.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class DataHeaderInfos{


    public Vector<DataHeader> headers = new Vector<DataHeader>();

    HashMap<String, DataHeader> name2header = new HashMap<String, DataHeader>();


    /**
     * Values are null for headers that have no accessor.
     */
    public HashMap<String, ReflectedObject> getReflectedObjectLookup() {
        HashMap<String, ReflectedObject> rv =new HashMap<String, ReflectedObject> ();
        for(Map.Entry<String, DataHeader> e : this.name2header.entrySet()) {
            rv.put(e.getKey(), e.getValue().getRefObj());
        }
        return rv;
    }




    /**
     * Builds a new vector on each call and keeps list order.
     */
    public Vector<DataHeader> getVisibleHeaders() {
        Vector<DataHeader> v = new Vector<DataHeader>();
        for(DataHeader dh : this.headers ) {
            if(! dh.visible) continue;
            v.add(dh);
        }
        return v;
    }

    public int getVisibleHeaderSize() {
        return this.getVisibleHeaders().size();
    }

    public Collection<String> getHeaderNames() {
        return ObjectGetter.map(headers, dh -> dh.getName());
    }




    /**
     * the expression is ignored, only the label is used
     */
    public DataHeader addHeader(String label, String expression) {
        return addHeader(label);
    }

    /**
     * This overload is the only one that sets parent.
     */
    public DataHeader addHeader(String label, ReflectedObject ro) {
        DataHeader dh = this.addHeader(label);
        dh.parent = this;
        dh.setRefObj(ro);
        return dh;
    }



    /**
     * Unknown labels throw; the col_index values of the remaining headers are not renumbered.
     */
    public void removeHeader(String label) {
        DataHeader dh = this.getHeader(label);
        this.name2header.remove(label);
        this.headers.remove(dh);
    }

    public void changeHeaderName(String label, String nlabel) {
        DataHeader dh = this.getHeader(label);
        this.name2header.remove(label);
        dh.name = nlabel;
        this.name2header.put(dh.name, dh);
    }

    /**
     * The named headers come first in the given order; every other header is appended after them
     * and hidden.
     */
    public void setOrder(String ... labels) {
        ExceptionManager.throwRuntimeException("possible bug, data is not reordered when table is read from file");
        HashSet<String> alllabels= new HashSet<String>();
        alllabels.addAll(this.name2header.keySet());
        this.headers.clear();
        for(String l : labels) {
            DataHeader dh = this.getHeader(l);
            this.headers.add(dh);
            alllabels.remove(dh.getName());
        }
        for(String left : alllabels) {
            DataHeader dh = this.getHeader(left);
            dh.setVisible(false);
            this.headers.add(dh);
        }
    }

    public DataHeader getHeader(int i) {
        return this.headers.get(i);
    }

    public DataHeader findHeader(String n) {
        return findHeader(n, false);
    }

    /**
     * With contains set, returns the first header in list order whose name contains n, so "sc"
     * finds "score"; an exact lookup uses the map.
     */
    public DataHeader findHeader(String n, boolean contains) {
        if(!contains)
            return this.name2header.get(n);

        for(DataHeader dh :this.headers) {
            if(!dh.name.contains(n)) continue;
            return dh;
        }
        return null;
    }

    public boolean checkForHeader(String n) {
        return this.name2header.containsKey(n);
    }
    public DataHeader getHeader(String n) {
        DataHeader dh = this.name2header.get(n);
        if(dh == null) {
            throw new RuntimeException("no header found: >" + n + "< got " + this.getHeaderNames());
        }
        return dh;
    }

    /**
     * Each label goes through getHeader, so one unknown label throws and leaves the earlier labels
     * already changed.
     */
    public void setVisible(boolean visible, Iterator<String> labels) {
        while(labels.hasNext()) {
            DataHeader dh = this.getHeader(labels.next());
            dh.setVisible(visible);
        }
    }
    public void setVisible(boolean visible, String... labels) {
        this.setVisible(visible, new CollectionIterator(labels));
    }

    public DataHeader addHeader(String label) {
        DataHeader dh = new DataHeader();
        dh.col_index = headers.size();
        dh.name = label;
        this.name2header.put(dh.name, dh);
        this.headers.add(dh);
        return dh;
    }

    /**
     * Null names are skipped, so col_index follows only the added headers: for [a, null, b], b
     * gets 1.
     */
    public void init(ObjectGetter.ObjectGetterHeader header) {
         this.clear();


        for(String h : header.headers) {
            if(h == null) continue;
            this.addHeader(h, header.getFieldInfo(h));
        }
    }

    /**
     * Clears both the list and name2header, so old names no longer resolve after init.
     */
    public void clear() {
        this.headers.clear();
        this.name2header.clear();
    }

}
