/*
 * A layout node that sizes its child to the child's minimum or maximum intrinsic width, as
 * intrinsicMode selects. In measure, when constrainToFill is set and the incoming constraints fix
 * a width, those constraints are used unchanged. Otherwise the width comes from the child's
 * intrinsic width at the maximum height, and the height is left free. The intrinsic query methods
 * forward to the child.
 */
package unnamed;

public final class FixedIntrinsicModifier extends BaseNode implements MeasuringNode {
    public IntrinsicMode intrinsicMode;
    public boolean constrainToFill;

    @Override
    public final int intrinsicHeightAlt(IntrinsicScope scope, MeasuredChild measurable, int number) {
        return measurable.minIntrinsicHeight(number);
    }

    @Override
    public final int intrinsicWidth(IntrinsicScope scope, MeasuredChild measurable, int number) {
        return intrinsicMode == IntrinsicMode.Min ? measurable.minIntrinsicWidth(number) : measurable.maxIntrinsicWidth(number);
    }

    @Override
    public final MeasureOutput measure(MeasureContext measureScope, MeasuredChild measurable, long constraints) {
        long r;
        if (constrainToFill && ConstraintsUtil.hasFixedWidth(constraints)) {
            r = constraints;
        } else {
            int width = intrinsicMode == IntrinsicMode.Min ? measurable.minIntrinsicWidth(ConstraintsUtil.maxHeight(constraints)) : measurable.maxIntrinsicWidth((ConstraintsUtil.maxHeight(constraints)));
            // A negative intrinsic width is raised to 0.
            if (width < 0) {
                width = 0;
            }
            if (width < 0) {
                String value = "width(" + width + ") must be >= 0";
                ArgChecks.throwIllegalArgument(value);
            }
            // Fixes the width and frees the height. For example, an intrinsic width of 120 gives
            // constraints of 120..120 wide and 0..Integer.MAX_VALUE high.
            r = ConstraintsFactory.create(width, width, 0, Integer.MAX_VALUE);
        }
        // With constrainToFill, the computed constraints are first narrowed to the incoming ones,
        // so the child stays within the parent's limits.
        PlacedChild placeable = measurable.measure(constrainToFill ? ConstraintsFactory.constrain(constraints, r) : r);
        // The layout takes the child's measured size, has no alignment lines, and places the child
        // through PlacementBlock.
        return measureScope.layout(placeable.width, placeable.height, NoLines.value, new PlacementBlock(placeable, (byte)8));
    }

    @Override
    public final int intrinsicHeight(IntrinsicScope scope, MeasuredChild measurable, int number) {
        return intrinsicMode == IntrinsicMode.Min ? measurable.minIntrinsicWidth(number) : measurable.maxIntrinsicWidth(number);
    }

    @Override
    public final int maxIntrinsicHeight(IntrinsicScope scope, MeasuredChild measurable, int number) {
        return measurable.maxIntrinsicHeight(number);
    }
}
