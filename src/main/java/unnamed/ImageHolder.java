package unnamed;

import javax.microedition.lcdui.Image;

// An image that may not be loaded yet; the soft-key panels use it when it is.
public final class ImageHolder {
    public Image image;

    public boolean isReady() {
        return image != null;
    }
}
