import java.util.Vector;

/**
 * Event scheduler of the match. Events are delivered to every listener as onEvent(type, code),
 * at once (play, playCue) or once a delay has passed on the match clock (playDelayed, queue).
 */
public final class EventScheduler {
    private Vector listeners = new Vector();
    /** Pending events as triples: type, code, milliseconds left. */
    private IntList pending = new IntList();

    public final void addListener(EventListener l) {
        if (!listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public final void removeListener(EventListener l) {
        listeners.removeElement(l);
    }

    /** Delivers an event now. */
    public final void play(int type, int code) {
        for (int i = 0; i < listeners.size(); i++) {
            ((EventListener) listeners.elementAt(i)).onEvent(type, code);
        }
    }

    public final void playCue(int type) {
        play(type, 0);
    }

    /** Delivers an event on the next tick. */
    public final void queue(int type) {
        playDelayed(type, 0);
    }

    public final void playDelayed(int type, int ms) {
        pending.add(type);
        pending.add(0);
        pending.add(ms);
    }

    /** Drops the pending events. */
    public final void clear() {
        pending.clear();
    }

    /** Counts down the pending events and delivers those that are due, in order. */
    public final void tick(int ms) {
        int i = 0;
        while (i < pending.size()) {
            int left = pending.get(i + 2) - ms;
            if (left > 0) {
                pending.set(left, i + 2);
                i += 3;
                continue;
            }
            int type = pending.get(i);
            int code = pending.get(i + 1);
            pending.removeAt(i);
            pending.removeAt(i);
            pending.removeAt(i);
            play(type, code);
        }
    }
}
