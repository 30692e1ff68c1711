package unnamed;

// Sound on or off, and the upkeep of the players each frame.
public final class InputHandler {
    public static boolean soundOn;

    public static void reset() {
        Sound.stopAll();
    }

    public static void playSound(int sound, int loops) {
        if (soundOn) {
            Sound.play(sound, loops);
        }
    }

    public static void poll() {
        Sound.releaseIdlePlayers();
    }

    public static void shutdown() {
        Sound.stopAll();
        Sound.releaseIdlePlayers();
    }
}
