/**
 * Interface for handling layer events.
 */
public interface EventHandler {
    void onEnter(Layer layer);

    boolean canLeave(Layer layer);

    boolean handleEvent(Layer layer, int direction, int eventType);

    void handleUpdate(Layer layer, int direction);
}
