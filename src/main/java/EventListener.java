/**
 * Receives the events of the scheduler (EventScheduler).
 */
public interface EventListener {

    /**
     * Called when an event is delivered.
     *
     * @param type Event type.
     * @param code Event code.
     */
    void onEvent(final int type, final int code);
}
