package beam;

// Callback passed to Beam.start; it receives events and opens sinks for incoming data.
public interface EventListener {

    /**
     * Opens a sink for an incoming item of the given size and returns a long for it.
     */
    long openSink(String name, String id, long size);

    void onEvent(String type, String id, String name, String detail, long done, long total);
}
