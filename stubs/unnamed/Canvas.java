/*
 * Stand-in for the cross-promotion component that Display forwards to (a "more games" dialog from
 * the maker's SDK), which can't be had. It keeps the promotion data it is given, is ready once that
 * data is not empty, shows while its title is set, and closes on any key.
 */
package unnamed;

public class Canvas {
    private String title;
    private Object[] items;
    private byte[] data;

    public Canvas(int width, int height) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void refresh() {
    }

    public boolean isShowing() {
        return title != null;
    }

    public void addWidget(Widget widget) {
    }

    public void setItems(Object[] items) {
        this.items = items;
    }

    // Any key closes the dialog; 1 tells the caller that it was taken.
    public byte getLevel(int key) {
        if (title == null) {
            return 0;
        }
        title = null;
        return 1;
    }

    public void loadData(byte[] data) {
        this.data = data;
    }

    public boolean isReady() {
        return data != null && data.length > 0 && items != null;
    }
}
