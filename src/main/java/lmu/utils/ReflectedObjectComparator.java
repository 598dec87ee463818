/*
 * Orders objects by a Comparable value extracted through a ReflectedObject path, or by the objects
 * themselves when the path is null, in ascending or descending order.
 */
package lmu.utils;

import java.util.Comparator;

public class ReflectedObjectComparator implements Comparator {
    
    ReflectedObject ref_obj;
    boolean asc;

    public ReflectedObjectComparator(ReflectedObject ref_obj, boolean asc) {
        this.ref_obj = ref_obj;
        this.asc = asc;
    }

    @Override
    public int compare(Object o1, Object o2) {
        try {
            Comparable fo1 = (Comparable) (this.ref_obj == null ? o1 : ref_obj.get(o1));
            Comparable fo2 = (Comparable) (this.ref_obj == null ? o2 : ref_obj.get(o2));
            // Nulls sort first ascending and last descending; ascending with only fo1 null gives 0
            // - 1 = -1, and two nulls compare equal.
            if (fo1 == null  || fo2 == null) {
                int n1 = fo1 == null ? 0 : 1;
                int n2 = fo2 == null ? 0 : 1;

                // null values come first in ascending order
                return asc ? n1 - n2 : n2-n1;
            }
            int v = fo1.compareTo(fo2);


            return asc ? v : -v;

        } catch (Exception iae) {
            throw new RuntimeException(iae);
        }
    }
}
