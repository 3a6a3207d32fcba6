/*
 * Static helper returning whether the given view shows its layout bounds.
 */
package unnamed;

import android.view.View;

public abstract class LayoutBoundsUtils {
   public static final boolean isLayoutBoundsShown(View view) {
      return view.isShowingLayoutBounds();
   }
}
