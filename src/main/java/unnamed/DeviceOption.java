/*
 * Immutable value holding a label and two flags with value equality: two options match only when
 * both are exactly DeviceOption and the label and both flags agree.
 */
package unnamed;

import android.text.TextUtils;

public final class DeviceOption {
    public final String label;
    public final boolean active;
    public final boolean visible;

    public DeviceOption(String label, boolean isActive, boolean isVisible) {
        this.label = label;
        this.active = isActive;
        this.visible = isVisible;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && other.getClass() == DeviceOption.class) {
            DeviceOption deviceOption = (DeviceOption) other;
            // TextUtils.equals treats two null labels as equal, so a null label is allowed here.
            return TextUtils.equals(this.label, deviceOption.label)
                    && this.active == deviceOption.active
                    && this.visible == deviceOption.visible;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // The flag terms use 1231 and 1237, the same values Boolean.hashCode gives for true and
        // false.
        return (Hash.combine(31, 31, this.label)
                + (this.active ? 1231 : 1237))
                * 31
                + (this.visible ? 1231 : 1237);
    }
}
