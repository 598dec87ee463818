/*
 * A Vector whose get and set pad it with nulls up to the requested index instead of throwing, so
 * any non-negative index is valid. update and getOrCreate build on this padding and treat a null
 * slot as empty.
 */
package lmu.utils;

import java.util.Vector;
import java.util.function.Supplier;

public class AutoResizeVector<A> extends Vector<A>
{
    public interface Updater<A>
    {
        public A update(A current, A incoming);
    }
    public AutoResizeVector()
    {
        super();
    }

    /**
     * Results in last_elem+1 null entries.
     */
    public AutoResizeVector(int last_elem)
    {
        this();
        this.set(last_elem,null);
    }
    public A set(int i, A elem)
    {
        while (this.size()<=i)
            add(null);
        return super.set(i,elem);
    }

    public void update(int i, A object, Updater<A> updater)
    {
        A old = this.get(i);
        if (old==null)
        {
            this.set(i,object);
            return;
        }
        this.set(i,updater.update(old,object));
    }

    public A get(int i)
    {
        while (this.size()<=i)
            add(null);
        return super.get(i);
    }

    public A getOrCreate(int i, Supplier<A> creator)
    {
        A old = this.get(i);
        if (old != null)
            return old;
        set(i,old=creator.get());
        return old;
    }
}
