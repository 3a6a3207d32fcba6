/*
 * A Collection view over a KeyedMap's elements, addressed by index. Lookups, removals and copies
 * go straight to the map, so changes made through the view show in the map, while add and addAll
 * always throw UnsupportedOperationException.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

public final class KeyedMapValues implements Collection {
   public final KeyedMap map;

   public KeyedMapValues(KeyedMap map) {
      this.map = map;
   }

   @Override
   public final boolean add(Object element) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final boolean addAll(Collection elements) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final void clear() {
      this.map.clear();
   }

   @Override
   public final boolean contains(Object element) {
      // An element counts as present when map.a returns a non-negative index; remove uses the same
      // test before passing that index to f.
      return this.map.a(element) >= 0;
   }

   @Override
   public final boolean containsAll(Collection elements) {
      for (Object element : elements) {
         if (!this.contains(element)) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final boolean isEmpty() {
      return this.map.isEmpty();
   }

   @Override
   public final Iterator iterator() {
      return new KeyIterator(this.map, (byte) 1);
   }

   @Override
   public final boolean remove(Object element) {
      ni2 map = this.map;
      int index = map.a(element);
      if (index >= 0) {
         map.f(index);
         return true;
      }

      return false;
   }

   @Override
   public final boolean removeAll(Collection elements) {
      ni2 map = this.map;
      int size = map.i;
      boolean changed = false;

      // After each match the index and the bound both step back, so the same position is checked
      // again and the loop ends one sooner; e.g. with size 3 and a match at 1, position 1 is
      // rechecked and the loop stops before 2.
      for (int index = 0; index < size; index++) {
         if (elements.contains(map.h(index))) {
            map.f(index);
            index--;
            size--;
            changed = true;
         }
      }

      return changed;
   }

   @Override
   public final boolean retainAll(Collection elements) {
      ni2 map = this.map;
      int size = map.i;
      boolean changed = false;

      // Same stepping-back walk as removeAll with the test inverted, so only elements the argument
      // contains are kept.
      for (int index = 0; index < size; index++) {
         if (!elements.contains(map.h(index))) {
            map.f(index);
            index--;
            size--;
            changed = true;
         }
      }

      return changed;
   }

   @Override
   public final int size() {
      return this.map.i;
   }

   @Override
   public final Object[] toArray(Object[] array) {
      ni2 map = this.map;
      int size = map.i;
      // A too-small array is replaced by a new one of the same component type, sized to the view;
      // a larger one gets null just past the last element, e.g. length 5 and size 3 set array[3]
      // to null.
      if (array.length < size) {
         array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
      }

      for (int i = 0; i < size; i++) {
         array[i] = map.h(i);
      }

      if (array.length > size) {
         array[size] = null;
      }

      return array;
   }

   @Override
   public final Object[] toArray() {
      ni2 map = this.map;
      int size = map.i;
      Object[] objArray = new Object[size];

      for (int index = 0; index < size; index++) {
         objArray[index] = map.h(index);
      }

      return objArray;
   }
}
