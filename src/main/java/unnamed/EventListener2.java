/*
 * Disposable event listener; onClear does nothing unless an implementer overrides it.
 */
package unnamed;

public interface EventListener2 extends Disposable {
   void onEvent(Event event);

   default void onClear() {
   }
}
