/*
 * Turns a vibration request into a call on the lcdui Display of the running MIDlet.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

// Vibration through the phone's display.
public final class AudioPlayer {
    public static final AudioPlayer instance = new AudioPlayer();

    public void vibrateFor(int milliseconds) {
        javax.microedition.lcdui.Display.getDisplay(SDKMIDlet.a).vibrate(milliseconds);
    }
}
