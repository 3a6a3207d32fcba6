/*
 * Callback that reads from a StateHolder2 in one of two ways, picked by the variant byte.
 */
package unnamed;

public final class ValueSupplier implements Callback {
   public final StateHolder2 source;
   public final byte variant;

   public ValueSupplier(StateHolder2 source, byte variant) {
      this.variant = variant;
      this.source = source;
   }

   @Override
   public final Object call() {
      byte variant = this.variant;
      StateHolder2 source = this.source;
      switch (variant) {
         case 0:
            // Variants 0 and 2 return the state flow's current value; 1 and every other value
            // return snapshot().
            return source.stateFlow.getValue();
         case 1:
            return source.snapshot();
         case 2:
            return source.stateFlow.getValue();
         default:
            return source.snapshot();
      }
   }
}
