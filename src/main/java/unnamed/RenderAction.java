/*
 * Callable that draws through Renderer.render with five effects, a scope and a flags byte. The
 * constructor used fixes the variant, which decides how the changed argument shapes the call.
 */
package unnamed;

public final class RenderAction implements BiTransformer {
   public final Effect first;
   public final Effect second;
   public final Effect third;
   public final Effect fourth;
   public final ScopeProvider scope;
   public final Effect fifth;
   public final byte variant;
   public final byte flags;

   /**
    * Variant 0 needs a Scope, which invoke casts back from the ScopeProvider field.
    */
   public RenderAction(int flags, Effect first, Effect second, Effect third, Effect fourth, Scope scope, Effect fifth) {
      this.variant = 0;
      this.flags = (byte) flags;
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
      this.scope = scope;
      this.fifth = fifth;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      byte variant = this.variant;
      g03 unit = g03.a;
      switch (variant) {
         case 0: {
            Scope scope = (Scope) this.scope;
            rp0 rp = (rp0) composer;
            int intValue = (Integer) changed;
            // rp.O gets the low bit and whether the low two bits equal 2; e.g. changed = 2 gives 0
            // and false. When it returns true, render runs with changed flags 0; otherwise rp.R is
            // called instead.
            if (rp.O(intValue & 1, (intValue & 3) != 2)) {
               Renderer.render(this.flags, this.first, this.second, this.third, this.fourth, scope, this.fifth, rp, 0);
            } else {
               rp.R();
            }

            return unit;
         }
         default: {
            rp0 rp = (rp0) composer;
            ((Integer) changed).intValue();
            // Variant 1 uses the incoming value only by unboxing it and passes
            // Checks.changedBits(1) instead.
            int changedFlags = Checks.changedBits(1);
            Renderer.render(this.flags, this.first, this.second, this.third, this.fourth, this.scope, this.fifth, rp, changedFlags);
            return unit;
         }
      }
   }

   /**
    * The trailing int only selects this overload and is never stored; it gives variant 1, which
    * accepts any ScopeProvider.
    */
   public RenderAction(int flags, Effect first, Effect second, Effect third, Effect fourth, ScopeProvider scope, Effect fifth, int unused) {
      this.variant = 1;
      this.flags = (byte) flags;
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
      this.scope = scope;
      this.fifth = fifth;
   }
}
