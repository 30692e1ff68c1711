/*
 * Sound players over javax.microedition.media. A registered sound is the MIDI resource
 * "/<name>.mid"; a sound whose resource is absent stays silent.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sound {
    private static String[] names;
    private static Player[] players;

    public static void init() {
        names = new String[32];
        players = new Player[32];
    }

    // The kind (1 music, 6 effect) only tells how the sound is used; every sound plays the same way.
    public static void register(int id, String name, int kind) {
        names[id] = name;
    }

    public static void play(int id, int loops) {
        try {
            if (players[id] == null) {
                InputStream in = Sound.class.getResourceAsStream("/" + names[id] + ".mid");
                if (in == null) {
                    return;
                }
                players[id] = Manager.createPlayer(in, "audio/midi");
                players[id].realize();
            }
            players[id].setLoopCount(loops);
            players[id].start();
        } catch (Exception e) {
        }
    }

    public static void stop(int id) {
        try {
            if (players[id] != null) {
                players[id].stop();
            }
        } catch (Exception e) {
        }
    }

    public static void stopAll() {
        for (int id = 0; players != null && id < players.length; id++) {
            stop(id);
        }
    }

    // Frees the players that are not playing, and all of them once stopped.
    public static void releaseIdlePlayers() {
        for (int id = 0; players != null && id < players.length; id++) {
            if (players[id] != null && players[id].getState() != Player.STARTED) {
                players[id].close();
                players[id] = null;
            }
        }
    }
}
