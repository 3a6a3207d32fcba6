/*
 * Wraps an Android Bitmap as a DrawableImage that draws it at the canvas origin, reports its
 * dimensions and byte count, and always says it can be shared. Equality and the hash code both
 * come from the wrapped bitmap, so two wrappers of the same bitmap match.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class BitmapImage implements DrawableImage
{
    public final Bitmap bitmap;
    
    public BitmapImage(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    
    @Override
    public final void drawTo(final Canvas canvas) {
        // Draws at (0, 0) with no Paint, so only the canvas's current transform decides position
        // and scaling.
        canvas.drawBitmap(this.bitmap, 0.0f, 0.0f, null);
    }
    
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BitmapImage)) {
            return false;
        }
        final BitmapImage bitmapImage = (BitmapImage)o;
        return Checks.areEqual(this.bitmap, bitmapImage.bitmap);
    }
    
    @Override
    public final long getByteSize() {
        final Bitmap bitmap = this.bitmap;
        // A recycled bitmap has no pixel memory to measure, so the size request is refused with an
        // exception naming its dimensions and config.
        if (bitmap.isRecycled()) {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final Bitmap.Config config = bitmap.getConfig();
            throw new IllegalStateException(("Cannot obtain size for recycled bitmap: " + bitmap + " [" + width + " x " + height + "] + " + config).toString());
        }
        try {
            return bitmap.getAllocationByteCount();
        }
        catch (final Exception ex) {
            // Estimate from dimensions and bytes per pixel of the config
            final int n = bitmap.getWidth() * bitmap.getHeight();
            final Bitmap.Config config2 = bitmap.getConfig();
            // Any other config falls back to 4 bytes per pixel. For example, a 100 x 50 RGB_565
            // bitmap gives 5000 x 2 = 10000 bytes.
            final int n2 = n * ((config2 == Bitmap.Config.ALPHA_8) ? 1 : ((config2 == Bitmap.Config.RGB_565 || config2 == Bitmap.Config.ARGB_4444) ? 2 : ((config2 == Bitmap.Config.RGBA_F16) ? 8 : 4)));
            return n2;
        }
    }
    
    @Override
    public final int getHeight() {
        return this.bitmap.getHeight();
    }
    
    @Override
    public final int getWidth() {
        return this.bitmap.getWidth();
    }
    
    @Override
    public final int hashCode() {
        // 1231 is Boolean.hashCode(true), which matches the fixed shareable flag shown by
        // toString.
        return this.bitmap.hashCode() * 31 + 1231;
    }
    
    @Override
    public final boolean isShareable() {
        return true;
    }
    
    @Override
    public final String toString() {
        return "BitmapImage(bitmap=" + this.bitmap + ", shareable=true)";
    }
}
