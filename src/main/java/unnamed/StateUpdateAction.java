/*
 * A callback whose behavior depends on the variant set by the constructor used. The four fields
 * are typed Object and shared by both behaviors, and run casts them back according to the variant.
 * Variant 0 retargets an animator to a new start and end and starts a fresh animation job only
 * when the range differs. Variant 1 resets a counter, then toggles a service. If the service is
 * active, it is deactivated. If it is inactive, the service is activated when no permissions are
 * missing; otherwise the missing permissions are handed to the launcher.
 */
package unnamed;

import android.content.Context;

public final class StateUpdateAction implements Callback {

    /**
     * 0 comes from the Float constructor and 1 from the IntValueHolder constructor; any other
     * value cannot be produced by these constructors.
     */
    public final byte variant;

    public final Object first;

    public final Object third;

    public final Object second;

    public final Object fourth;

    public StateUpdateAction(IntValueHolder first, Context second, PermissionLauncher third, ServiceStatusState fourth) {
        this.variant = 1;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final Object run() {
        byte variant = this.variant;
        UnitValue unit = UnitValue.INSTANCE;
        Object fourth = this.fourth;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (variant) {
            case 0 -> {
                // In variant 0, first and second hold the new range start and end, third the
                // animator and fourth its owner.
                Float start = (Float) first;
                TargetAnimator animator = (TargetAnimator) third;
                Float end = (Float) second;
                AnimatorOwner owner = (AnimatorOwner) fourth;
                // Restart only when the target range changed.
                if (!start.equals(animator.targetStart) || !end.equals(animator.targetEnd)) {
                    // The targets are stored before the job is built, so a repeated call with the
                    // same range takes no action.
                    animator.targetStart = start;
                    animator.targetEnd = end;
                    animator.job = new AnimatorJob(owner, ComposableLambdas.animationBlock, start, end, null);
                    // Requests a redraw, and marks the animator unsettled and animating so the new
                    // job is picked up.
                    animator.redraw.requested.setValue(Boolean.TRUE);
                    animator.settled = false;
                    animator.animating = true;
                }
                return unit;
            }
            default -> {
                // The counter must also be an IntValueState; the reset to 0 runs before the toggle
                // on every call.
                IntValueHolder counter = (IntValueHolder) first;
                Context context = (Context) second;
                PermissionLauncher launcher = (PermissionLauncher) third;
                ValueState statusState = (ServiceStatusState) fourth;
                ((IntValueState) counter).setInt(0);
                if (((ServiceStatus) statusState.getValue()).active) {
                    ServiceController.deactivate();
                } else {
                    String[] missing = ServiceController.missingPermissions(context);
                    // With nothing missing, activation happens immediately; otherwise this
                    // callback only launches the request, and activation is not performed here.
                    if (missing.length == 0) {
                        ServiceController.activate();
                    } else {
                        launcher.launch(missing);
                    }
                }
                return unit;
            }
        }
    }

    public StateUpdateAction(Float first, TargetAnimator third, Float second, AnimatorOwner fourth) {
        this.variant = 0;
        this.first = first;
        this.third = third;
        this.second = second;
        this.fourth = fourth;
    }
}
