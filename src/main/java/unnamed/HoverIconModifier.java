/*
 * Sets the mouse hover icon on the host view. applyHoverIcon finds the icon service through the
 * node-local lookup, does nothing if there is none, and substitutes Comparisons.defaultIcon for a
 * null icon. nodeIdentity returns a fixed string that identifies nodes of this kind.
 */
package unnamed;

public final class HoverIconModifier extends PointerIconNode {
    public HoverIconModifier(HoverIcon icon, InspectorBlock inspectorInfo) {
        super(icon, inspectorInfo);
    }

    @Override
    public final void applyHoverIcon(HoverIcon icon) {
        IconService owner = (IconService) NodeLocals.currentValueOf(this, Locals.iconService);
        if (owner == null) {
            return;
        }
        // The service found is assumed to be a ComposeHost, whose view receives the icon.
        ComposeHost androidComposeView = ((ComposeHost) owner);
        if (icon == null) {
            icon = Comparisons.defaultIcon;
        }
        IconSetter.apply(androidComposeView.view, icon);
    }

    @Override
    public final Object nodeIdentity() {
        return "androidx.compose.ui.input.pointer.PointerHoverIcon";
    }
}
