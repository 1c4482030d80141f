/*
 * Sorts a Vector of ObjectComparator elements in ascending order with an insertion sort, in place,
 * while holding the vector's lock. Any exception, such as an element that is not an
 * ObjectComparator, stops the sort and is swallowed.
 */
package unnamed;

import java.util.Vector;

public final class VectorSorter {
    public static final void sortVector(Vector vector) {
        try {
            synchronized(vector) {
                ObjectComparator current;
                ObjectComparator prev;
                int i = 1;

                while(i < vector.size()) {
                    current = (ObjectComparator)vector.elementAt(i);
                    if(current.compare((ObjectComparator)vector.elementAt(i - 1)) < 0) {
                        int j = i - 1;
                        while(true) {
                            if(j < 0)
                                break;

                            prev = (ObjectComparator)vector.elementAt(j);
                            // Equal elements are shifted as well, so a moved element lands ahead
                            // of equal ones. [3,1,2] becomes [1,3,2] and then [1,2,3].
                            if(prev.compare(current) < 0)
                                break;

                            vector.setElementAt(prev, j + 1);
                            j--;
                        }
                        vector.setElementAt(current, j + 1);
                    }

                    i++;
                }
            }
        } catch(Exception e) {
        }
    }
}
