/*
 * Keeps an immutable list in one flat array of at most 32 elements. Changes never write to that
 * array; they return a new instance over a copy, or EMPTY, or this when nothing changes. Growth
 * past 32 hands off to LargePersistentVector, with the spilled element placed in a fresh 32-slot
 * tail array, and large bulk appends go through a VectorBuilder. Index-taking methods check bounds
 * against the array length first.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

public final class PersistentVector extends ImmutableListBase {
    public static final PersistentVector EMPTY;
    public final Object[] elements;

    static {
        EMPTY = new PersistentVector(new Object[0]);
    }

    public PersistentVector(final Object[] elements) {
        this.elements = elements;
        final int length = elements.length;
    }

    @Override
    public int getSize() {
        return this.elements.length;
    }

    @Override
    public ImmutableListBase append(final Object o) {
        final Object[] elements = this.elements;
        // Example: 31 elements give a flat 32-element result, while at 32 the next append builds
        // the large form with size 33.
        if (elements.length < 32) {
            final Object[] copy = Arrays.copyOf(elements, elements.length + 1);
            copy[elements.length] = o;
            return new PersistentVector(copy);
        }
        // A full leaf spills into a trie-backed vector with the new element as its tail
        final Object[] array = new Object[32];
        array[0] = o;
        return new LargePersistentVector(elements, array, elements.length + 1, 0);
    }

    @Override
    public ImmutableListBase appendAll(final Collection collection) {
        final Object[] elements = this.elements;
        // For example, 30 existing plus 2 new makes exactly 32 and stays flat, but 30 plus 3 goes
        // through the builder.
        if (elements.length + collection.size() <= 32) {
            final int length = this.elements.length;
            final Object[] copy = Arrays.copyOf(this.elements, collection.size() + length);
            int n = this.elements.length;
            final Iterator iterator = collection.iterator();
            while (iterator.hasNext()) {
                copy[n] = iterator.next();
                ++n;
            }
            return new PersistentVector(copy);
        }
        final VectorBuilder builder = this.builder();
        builder.addAll(collection);
        return builder.build();
    }

    @Override
    public VectorBuilder builder() {
        return new VectorBuilder(this, null, this.elements, 0);
    }

    @Override
    public ImmutableListBase removeMatching(final ElementPredicate predicate) {
        final Object[] elements = this.elements;
        int length = elements.length;
        final int length2 = elements.length;
        Object[] copy = elements;
        int n = 0;
        for (int index = 0; index < length2; index++) {
            final Object value = elements[index];
            // A true predicate result means the element is dropped.
            if ((Boolean) predicate.invoke(value)) {
                // Copy lazily on the first match; kept elements are compacted from here on
                if (n == 0) {
                    copy = Arrays.copyOf(elements, elements.length);
                    n = 1;
                    length = index;
                }
            }
            else if (n != 0) {
                // Once copying has started, each kept element is written at the next free slot and
                // length counts them. Example: [a, b, c, d] dropping b starts the copy at index 1
                // with length 1, then writes c and d, ending at length 3 with [a, c, d].
                copy[length] = value;
                ++length;
            }
        }
        // When nothing matched, length stays at the full size, so the same instance is returned.
        if (length == elements.length) {
            return this;
        }
        if (length == 0) {
            return PersistentVector.EMPTY;
        }
        return new PersistentVector(ArrayUtils.copyOfRange(copy, 0, length));
    }

    @Override
    public ImmutableListBase insertAt(final int n, final Object o) {
        final Object[] elements = this.elements;
        // The position check accepts n equal to the size, which means inserting at the end.
        IndexChecks.checkPositionIndex(n, elements.length);
        if (n == elements.length) {
            return this.append(o);
        }
        if (elements.length < 32) {
            final Object[] array = new Object[elements.length + 1];
            // Elements before n go to the same slots and those from n onward go one slot further,
            // leaving slot n free for o.
            ArrayUtils.copyIntoWithDefaults(0, n, 6, elements, array);
            ArrayUtils.copyInto(n + 1, n, elements.length, elements, array);
            array[n] = o;
            return new PersistentVector(array);
        }
        // A full 32-element array can't grow, so the copy keeps its length. Elements n to 30 shift
        // right, o goes in at n, and the old last element becomes the first entry of the new tail.
        // Example: inserting at 5 gives elements 0-4, o, 5-30 plus a tail holding element 31, size
        // 33.
        final Object[] copy = Arrays.copyOf(elements, elements.length);
        ArrayUtils.copyInto(n + 1, n, elements.length - 1, elements, copy);
        copy[n] = o;
        final Object o2 = elements[31];
        final Object[] array2 = new Object[32];
        array2[0] = o2;
        return new LargePersistentVector(copy, array2, elements.length + 1, 0);
    }

    @Override
    public int indexOf(final Object o) {
        return ArrayUtils.indexOf(this.elements, o);
    }

    @Override
    public int lastIndexOf(final Object o) {
        final Object[] elements = this.elements;
        // null is matched by identity and anything else by equals. The scan runs from the end so
        // the last occurrence wins, and -1 means absent.
        if (o == null) {
            for (int i = elements.length - 1; i >= 0; i--) {
                if (elements[i] == null) {
                    return i;
                }
            }
        }
        else {
            for (int i = elements.length - 1; i >= 0; i--) {
                if (o.equals(elements[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public ImmutableListBase removeAt(final int n) {
        final Object[] elements = this.elements;
        IndexChecks.checkElementIndex(n, elements.length);
        if (elements.length == 1) {
            return PersistentVector.EMPTY;
        }
        // The truncated copy already holds the elements before n, and the later ones then shift
        // left by one. Example: removing index 1 from [a, b, c] starts as [a, b] and becomes [a,
        // c].
        final Object[] copy = Arrays.copyOf(elements, elements.length - 1);
        ArrayUtils.copyInto(n, n + 1, elements.length, elements, copy);
        return new PersistentVector(copy);
    }

    @Override
    public Object get(final int n) {
        IndexChecks.checkElementIndex(n, this.getSize());
        return this.elements[n];
    }

    @Override
    public ListIterator listIterator(final int n) {
        final Object[] elements = this.elements;
        IndexChecks.checkPositionIndex(n, elements.length);
        return new ArrayListIterator(elements, n, elements.length);
    }

    @Override
    public ImmutableListBase setAt(final int n, final Object o) {
        IndexChecks.checkElementIndex(n, this.getSize());
        final Object[] elements = this.elements;
        final Object[] copy = Arrays.copyOf(elements, elements.length);
        copy[n] = o;
        return new PersistentVector(copy);
    }
}
