/*
 * Looks up a platform service from a composition local map. getService reads the owner local from
 * the given map, casts it to PlatformOwner, and returns one service chosen by the variant byte
 * fixed at construction. Variant 0 returns the text input service, 1 the software keyboard
 * controller, and 2 the pointer icon service. Any other value returns the graphics resource cache.
 */
package unnamed;

public final class ServiceAccessor implements Transformer {
    public final byte variant;

    public ServiceAccessor(byte b) {
        this.variant = b;
    }

    @Override
    public final Object getService(Object p0) {
        // Every branch expects p0 to be a LocalMap; any other argument fails the cast.
        switch (this.variant) {
            case 0 -> {
                LocalMap locals = (LocalMap) p0;
                LocalKey ownerKey = OwnerLocals.owner;
                return ((PlatformOwner) UiHelpers.readLocal(locals, ownerKey)).getTextInputService();
            }
            case 1 -> {
                LocalMap locals = (LocalMap) p0;
                LocalKey ownerKey = OwnerLocals.owner;
                return ((PlatformOwner) UiHelpers.readLocal(locals, ownerKey)).getSoftwareKeyboardController();
            }
            case 2 -> {
                LocalMap locals = (LocalMap) p0;
                LocalKey ownerKey = OwnerLocals.owner;
                return ((PlatformOwner) UiHelpers.readLocal(locals, ownerKey)).getPointerIconService();
            }
            // Covers every byte except 0, 1 and 2, negative values included.
            default -> {
                LocalMap locals = (LocalMap) p0;
                LocalKey ownerKey = OwnerLocals.owner;
                return ((PlatformOwner) UiHelpers.readLocal(locals, ownerKey)).getGraphicsResourceCache();
            }
        }
    }
}
