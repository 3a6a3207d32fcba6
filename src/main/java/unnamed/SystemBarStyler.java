/*
 * Gives a window transparent status and navigation bars, scans the given view's children for one
 * tagged with a TagEntry list, then sets bar lightness through a controller chosen by API level.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.List;

public final class SystemBarStyler extends WindowStyle {
   public SystemBarStyler() {
      super();
   }

   @Override
   public void apply(bq2 statusBarStyle, bq2 navigationBarStyle, Window window, View view, boolean statusBarDarkContentEnabled, boolean navigationBarDarkContentEnabled) {
      WindowUtils.setDecorFitsSystemWindows(window, false);
      // Color 0 is fully transparent ARGB, so both bars show what lies beneath them.
      window.setStatusBarColor(0);
      window.setNavigationBarColor(0);

      ViewGroup group;
      if (view instanceof ViewGroup) {
         group = (ViewGroup) view;
      } else {
         group = null;
      }

      if (group != null) {
         int next;
         // stop at the first child tagged with a four-entry list
         for (int index = 0; index < group.getChildCount(); index = next) {
            next = index + 1;
            View child = group.getChildAt(index);
            // getChildAt returns null for an index outside the child range, which this turns into
            // an IndexOutOfBoundsException.
            if (child == null) {
               throw new IndexOutOfBoundsException();
            }

            Object tag = child.getTag();
            if (tag instanceof List) {
               List list = (List) tag;
               if (list.size() == 4 && list.get(0) instanceof TagEntry) {
                  for (Object entry : (Iterable) tag) {
                  }
                  break;
               }
            }
         }
      }

      window.setNavigationBarContrastEnforced(true);
      oe1 controller;
      // API 35 and later get WindowInsetsControllerApi35; earlier releases use oe1, both built
      // from the same window.
      if (Build.VERSION.SDK_INT >= 35) {
         controller = new WindowInsetsControllerApi35(window);
      } else {
         controller = new oe1(window);
      }

      // Each flag is inverted: true requests non-light bars, false requests light ones.
      controller.setLightStatusBars(!statusBarDarkContentEnabled);
      controller.setLightNavigationBars(!navigationBarDarkContentEnabled);
   }
}
