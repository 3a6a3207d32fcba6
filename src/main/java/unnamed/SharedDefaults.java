/*
 * Builds one static wm0 at class initialization from NotificationChannels.DEFAULT_FACTORY and byte
 * 0.
 */
package unnamed;

public final class SharedDefaults {
    public final static wm0 DEFAULT;

    static {
        NotificationChannels notificationChannels;

        notificationChannels = NotificationChannels.DEFAULT_FACTORY;

        DEFAULT = new wm0(notificationChannels, (byte) 0);
    }
}
