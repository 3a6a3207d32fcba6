/*
 * Captures seven values at construction. Each call to g casts its first argument to rp0, computes
 * a value with y11.G(1572865) and passes the captured fields with both to CloseUtils.render. It
 * then returns g03.a.
 */
package unnamed;

public final class PipelineCallback implements yo0 {
    public final el buttonPadding;
    public final ne focusedButton;
    public final yg1 paddingValues;
    public final ke interactionSource;
    public final int padding;
    public final int locked;
    public final Effect latencyTest;

    public PipelineCallback(yg1 paddings, ke interactions, ne buttonRow, el padding, int button, int animationCollapse, Effect latencyTestText, int i) {
        this.paddingValues = paddings;
        this.interactionSource = interactions;
        this.focusedButton = buttonRow;
        this.buttonPadding = padding;
        this.padding = button;
        this.locked = animationCollapse;
        this.latencyTest = latencyTestText;
    }

    @Override
    public final Object g(Object o, Object o2) {
        rp0 composer = (rp0) o;
        int changed = y11.G(1572865);
        // padding and locked are both ints, so a swapped order would still compile; keep this
        // order aligned with render's parameters.
        CloseUtils.render(paddingValues, interactionSource, focusedButton, buttonPadding, padding, locked, latencyTest, composer, changed);
        return g03.a;
    }
}
