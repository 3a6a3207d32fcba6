/*
 * Iterates with one cursor, position, over one of three sources, chosen by kind: 0 reads a
 * BaseList, 1 reads an Object[] array, and any other value reads a ViewGroup's children. The
 * one-argument constructor fixes kind 1. With the two-argument one, source must match kind, or the
 * casts throw ClassCastException. Only the ViewGroup form supports remove.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;

public class ArrayValueIterator implements Iterator, MappedMarker {
    public final byte kind;

    public final Object source;

    public int position;

    public ArrayValueIterator(Object[] array) {
        this.kind = (byte)1;
        this.source = array;
    }

    @Override
    public final boolean hasNext() {
        byte kind = this.kind;
        Object source = this.source;
        switch (kind) {
            case 0:
                BaseList list = (BaseList)source;
                return position < list.getSize();
            case 1:
                return position < ((Object[])source).length;
            default:
                ViewGroup viewGroup = (ViewGroup)source;
                return position < viewGroup.getChildCount();
        }
    }

    @Override
    public final Object next() {
        byte kind = this.kind;
        Object source = this.source;
        switch (kind) {
            case 0:
                if (hasNext()) {
                    return ((BaseList)source).get(position++);
                }
                // Past the end of a list, noSuchElement reports the error. The null return is
                // reached only if that call returns.
                CollectionErrors.noSuchElement();
                return null;
            case 1:
                try {
                    return ((Object[])source)[position++];
                } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                    // The failed read already advanced the cursor, so it is stepped back to the
                    // array length before the exception message goes to Key2.fail.
                    position--;
                    String message = arrayIndexOutOfBoundsException.getMessage();
                    Key2.fail((message));
                    return null;
                }
            default:
                // The cursor advances before the read. A null child is therefore reported as
                // IndexOutOfBoundsException with position already past it.
                int index = this.position++;
                View child = ((ViewGroup)source).getChildAt(index);
                if (child == null) {
                    throw new IndexOutOfBoundsException();
                }
                return child;
        }
    }

    @Override
    public final void remove() {
        byte kind = this.kind;
        Object source = this.source;
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            case 1:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                ViewGroup viewGroup = (ViewGroup)source;
                // Steps back and removes the view last returned. The next call to next then yields
                // the view that slid into its index.
                position--;
                viewGroup.removeViewAt(position);
        }
    }

    public ArrayValueIterator(Object source, byte kind) {
        this.kind = kind;
        this.source = source;
    }
}
