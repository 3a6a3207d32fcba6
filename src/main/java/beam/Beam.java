/*
 * Exposes the native entry points of a binding built on go.Seq as static methods, so callers never
 * create an instance. Loading the class runs Seq.touch and then _init, so both have run before any
 * other native method here is reached. Most calls take and return plain Strings. start takes an
 * EventListener, and proxyEventListener is an EventListener whose calls go to native code and
 * which is tracked by a reference number through Seq.
 */
package beam;

import go.Seq;

// Package beam binds the beam library types.
public abstract class Beam {
    static { Seq.touch(); _init(); }

    private Beam() {}

    /**
     * The body is empty; calling it only forces this class to load, which runs the static block
     * (FoundPC's static block calls it for that reason).
     */
    public static void touch() {}

    private static native void _init();

    public static native String addShared(long zid, String kind, long size, String path);

    public static native boolean isRunning();

    public static native String lanDiscover(long timeoutMs);

    public static native String lanPair(String peerIP, long port, String code, String lanHost, String verifyJSON, String selfDeviceID);

    public static native String linkConnect(String addr);

    public static native String linkCurrentLan();

    public static native void linkDisconnect();

    public static native String linkStatus();

    public static native void linkUpdateNetwork(String addr, String networkJSON);

    public static native byte[] qr(String text, long size);

    public static native void removeShared(String id);

    public static native String start(String deviceName, long port, String configJSON, EventListener events);

    public static native void stop();

    public static native void wakeOnLAN(String mac, String bcast);

    private static final class proxyEventListener implements Seq.Proxy, EventListener {
        private final int refnum;

        /**
         * Registers this proxy with Seq under refnum as soon as it is built.
         */
        public proxyEventListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override
        public final int incRefnum() {
            // The Go reference count for refnum is raised before the number is handed out, so the
            // native side holds its own reference.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override public native void onEvent(String type, String id, String name, String detail, long done, long total);

        @Override public native long openSink(String name, String id, long size);

    }
}
