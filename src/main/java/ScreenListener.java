/**
 * What LevelSelectScreen asks of the screen that shows it.
 */
public interface ScreenListener {
    int[] getBounds();

    Layer createPage(int pageCode, int value, int invert);

    void addLayer(Layer layer);

    void flushDisplay();

    boolean configureItem(int itemCode, Layer layer);

    void onRefresh(int refreshCode);
}
