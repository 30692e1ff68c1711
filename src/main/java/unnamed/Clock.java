package unnamed;

// The program's time source, in milliseconds.
public final class Clock {
    public static long now() {
        return System.currentTimeMillis();
    }
}
