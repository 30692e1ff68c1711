/*
 * Plays one animation of the command-list handles that BfcArchive.drawCommands draws: handle is the
 * animation, frame the frame shown. Each frame lasts getFrameDuration(handle, frame) milliseconds. With
 * flag 4 the clip loops; otherwise it stops on its last frame and isPlaying turns false.
 */
package unnamed;

public final class Animator {
    public int handle = -1;
    public int frame;
    private int flags;
    private int elapsed;
    private boolean playing;

    public void start() {
        handle = -1;
        frame = 0;
        playing = false;
    }

    // Starting the clip that is already playing keeps its place, since callers set it every tick.
    public void play(int anim, int flags) {
        if (playing && anim == handle && flags == this.flags) {
            return;
        }
        handle = anim;
        this.flags = flags;
        frame = 0;
        elapsed = 0;
        playing = true;
    }

    public void update(int ms) {
        if (!playing) {
            return;
        }
        elapsed += ms;
        int duration;
        while ((duration = BfcArchive.getFrameDuration(handle, frame)) > 0 && elapsed >= duration) {
            elapsed -= duration;
            if (++frame >= BfcArchive.getFrameCount(handle)) {
                if ((flags & 4) == 0) {
                    frame--;
                    playing = false;
                    return;
                }
                frame = 0;
            }
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void draw(int x, int y) {
        if (handle >= 0) {
            BfcArchive.drawCommands(handle, frame, x, y);
        }
    }

    // Position of marker `marker` in the current frame, relative to where the sprite is drawn.
    public void getPosition(int[] out, int marker) {
        BfcArchive.findMarker(out, handle, frame, marker);
    }
}
