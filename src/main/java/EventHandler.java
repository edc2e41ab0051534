/**
 * Interface for handling layer events.
 */
public interface EventHandler {
    void onEnd(Layer layer);

    boolean canMove(Layer layer);

    /**
     * MenuScene returns false after consuming an event and dropping its motion, and true
     * otherwise.
     */
    boolean handleEvent(Layer layer, int kind, int eventId);

    void handleUpdate(Layer layer, int eventId);
}
