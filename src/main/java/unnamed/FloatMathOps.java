/*
 * Treats a long as packed float bits. The low 32 bits hold one float, and some methods also use
 * the high 32 bits for a second float or coordinate. Each operation unpacks, computes in float and
 * repacks with floatToRawIntBits. Because that int widens to long, a negative result also sets the
 * high 32 bits, which lowBitsToFloat ignores. provider is invoked on each call to toTimeUs,
 * packSelected and resolveOffset: it must return a Boolean for the first two and a PackedOffset
 * for the third.
 */
package unnamed;

public final class FloatMathOps implements AxisOps, TimeConverter {

    public final Callback provider;

    public FloatMathOps(Callback provider) {
        this.provider = provider;
    }

    // Reads the float stored in the low 32 bits.
    public static float lowBitsToFloat(long bits) {
        // The mask keeps only the low word. For example, 0x3F800000 reads as 1.0f.
        return Float.intBitsToFloat((int) (bits & 0xffffffffL));
    }

    public Object boxFloat(long bits) {
        return Float.valueOf(lowBitsToFloat(bits));
    }

    public long toRawBits(Object value) {
        float value1 = ((Number) value).floatValue();
        return Float.floatToRawIntBits(value1);
    }

    public AnimSpec createSpring() {
        return Comparisons.springOf(0.0f, 30);
    }

    public long signum(long bits) {
        float f = lowBitsToFloat(bits);
        // Yields the raw bits of -1.0f, 0.0f or 1.0f. A NaN stays NaN.
        return Float.floatToRawIntBits(Math.signum(f));
    }

    public long add(long left, long right) {
        return Float.floatToRawIntBits(lowBitsToFloat(left) + lowBitsToFloat(right));
    }

    public float absValue(long bits) {
        return Math.abs(lowBitsToFloat(bits));
    }

    public long scale(float scalar, long bits) {
        return Float.floatToRawIntBits(lowBitsToFloat(bits) * scalar);
    }

    @Override
    public long toTimeUs(long bits) {
        // The low float is kept only when it has the larger or equal magnitude and request is
        // true. The high float is kept only when it is strictly larger and request is false. Any
        // other combination gives 0. For example, low 3, high -1 and request false give 0.
        boolean request = ((Boolean)provider.invoke()).booleanValue();
        float floatPos = Float.intBitsToFloat((int)(bits & 0xffffffffL));
        float floatNeg = Float.intBitsToFloat((int)(bits >> 32));
        float result = 0.0f;
        if (Math.abs(floatPos) >= Math.abs(floatNeg)) {
            if (request) {
                result = floatPos;
            }
        } else if (!request) {
            result = floatNeg;
        }
        return Float.floatToRawIntBits(result);
    }

    @Override
    public long clampTimeUs(long left, long right) {
        float leftFloat = lowBitsToFloat(left);
        float rightFloat = lowBitsToFloat(right);
        float result = leftFloat - rightFloat;
        return Float.floatToRawIntBits(result);
    }

    @Override
    public boolean isInRange(long bits) {
        float f = lowBitsToFloat(bits);
        // True only for magnitudes below 0.5, so 0.5 itself is out of range.
        return Math.abs(f) < 0.5f;
    }

    @Override
    public long resolveOffset(long left, long layout, IntPosition width, LayoutDir otherBound) {
        long side = ((PackedOffset)provider.invoke()).packed;

        // The x axis uses the high words of both inputs and of the provider's offset, plus
        // width.x, and passes whether otherBound is Ltr.
        int groupPos = width.x + (int)(side >> 32);
        int layoutPos = (int) (layout >> 32);
        int leftPos = (int) (left >> 32);
        long longRight = (long) CloseUtils.alignOffset(groupPos, layoutPos, leftPos, otherBound == LayoutDir.Ltr) << 32;

        // The y axis uses the low words and width.y, and always passes true. The two results are
        // packed back as x in the high word and y in the low word.
        groupPos = width.y + (int)(side & 0xffffffffL);
        layoutPos = (int) (layout & 0xffffffffL);
        leftPos = (int) (left & 0xffffffffL);
        long longLeft = CloseUtils.alignOffset(groupPos, layoutPos, leftPos, true) & 0xffffffffL;
        return longLeft | longRight;
    }

    public final long packSelected(long bits) {
        float requestFloat = lowBitsToFloat(bits);
        boolean request = ((Boolean)provider.invoke()).booleanValue();
        if (request) {
            // The float goes into the low word when request is true, and into the high word with
            // the low word zero when false. toTimeUs reads the same two halves.
            return Float.floatToRawIntBits(requestFloat) & 0xffffffffL;
        }
        return (long) Float.floatToRawIntBits(requestFloat) << 32;
    }
}
