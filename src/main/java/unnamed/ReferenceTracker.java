/*
 * Holds a uj1 map and three flags. clearReferences walks every slot that the map's packed metadata
 * marks occupied, then calls map.a().
 */
package unnamed;

public final class ReferenceTracker implements Resettable {
   public final uj1 references = new uj1();
   public boolean locked;
   public boolean dirty;
   public boolean enabled = true;

   public final void clearReferences() {
      uj1 map = this.references;
      Object[] values = map.c;
      long[] metadata = map.a;
      // Each metadata long packs eight one-byte slot states, read low byte first by shifting right
      // 8; metadataSize is the index of the last group walked, so with fewer than two longs
      // nothing is walked.
      int metadataSize = metadata.length - 2;
      if (metadataSize >= 0) {
         int outerIndex = 0;
         while (true) {
            long packedMetadata = metadata[outerIndex];
            if ((~packedMetadata << 7 & packedMetadata & 0x8080808080808080L) != -9187201950435737472L) {
               // slotCount is 8 for every group before the last and 7 for the last; e.g.
               // outerIndex 0 with metadataSize 2 gives ~(-2) = 1, shifted to 0, while outerIndex
               // 2 gives ~0 = -1, shifted to 1.
               int slotCount = 8 - (~(outerIndex - metadataSize) >>> 31);

               for (int slot = 0; slot < slotCount; slot++) {
                  // occupied slot
                  if ((0xffL & packedMetadata) < 128L) {
                     Object value = values[(outerIndex << 3) + slot];
                     if (value instanceof ValueBucket) {
                        ValueBucket bucket = (ValueBucket) value;
                        Object[] bucketValues = bucket.values;
                        int bucketSize = bucket.size;

                        for (int index = 0; index < bucketSize; index++) {
                           Object item = bucketValues[index];
                        }
                     }
                  }

                  packedMetadata >>= 8;
               }

               if (slotCount != 8) {
                  break;
               }
            }

            if (outerIndex == metadataSize) {
               break;
            }

            outerIndex++;
         }
      }

      map.a();
   }
}
