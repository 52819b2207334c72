/*
 * Adapts an Iterator to the Enumeration interface by forwarding each call to it; removal is not
 * exposed.
 */
package v.common.unit;

import java.util.Enumeration;
import java.util.Iterator;

public class DefEnumeration<T> implements Enumeration<T> {

    private final Iterator<? extends T> iterator;

    public DefEnumeration(Iterator<? extends T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    @Override
    public T nextElement() {
        return iterator.next();
    }
}
