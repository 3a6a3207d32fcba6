/*
 * Holds the single shared SingletonHolder, created when the class loads.
 */
package unnamed;

public final class SingletonHolder extends SingletonBase {
   public static final SingletonHolder INSTANCE = new SingletonHolder();
}
