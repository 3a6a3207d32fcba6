/*
 * Fills with one packed long color. applyTo scales the color's own alpha by the requested opacity
 * and clears any shader on the paint so that the plain color is drawn.
 */
package unnamed;

public final class SolidColor extends FillStyle
{
    public final long value;
    
    public SolidColor(final long l) {
        this.value = l;
    }
    
    @Override
    public final void applyTo(final float n, final long n2, final PaintWrapper paint) {
        // The paint's alpha is reset so that opacity comes only from the color. For example, color
        // alpha 0.8 at opacity 0.5 gives 0.4.
        paint.setAlpha(1.0f);
        long value;
        // At full opacity the stored color is used unchanged.
        if (n == 1.0f) {
            value = this.value;
        }
        else {
            final long value2 = this.value;
            value = ColorUtils.withAlpha(ColorUtils.alpha(value2) * n, value2);
        }
        paint.setColor(value);
        if (paint.shader != null) {
            paint.setShader(null);
        }
    }
    
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SolidColor)) {
            return false;
        }
        final long value = ((SolidColor)o).value;
        return PackedLongs.areEqual(this.value, value);
    }
    
    @Override
    public final int hashCode() {
        return Long.hashCode(this.value);
    }
    
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("SolidColor(value=");
        sb.append(ColorUtils.describe(this.value));
        sb.append(")");
        return sb.toString();
    }
}
