package app.beam.share;

/** What the service's notification shows: BeamService.summarize makes it, buildNotification reads it. */
public final class ServiceEvent {
    /** Background mode is on. */
    public final boolean running;
    /** Peers seen. */
    public final int devices;
    /** Files received. */
    public final int received;
    /** The first running transfer's name, or null. */
    public final String name;
    /** Running transfers. */
    public final int count;
    public final int percent;

    public ServiceEvent(boolean running, int devices, int received, String name, int count, int percent) {
        this.running = running;
        this.devices = devices;
        this.received = received;
        this.name = name;
        this.count = count;
        this.percent = percent;
    }
}
