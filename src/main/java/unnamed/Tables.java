package unnamed;

// Fixed game tables: the base price of an encounter by region (row) and opponent rank (column).
public final class Tables {
    public static final int[][] prices = {
        { 50, 100, 150, 250 },
        { 75, 125, 200, 300 },
        { 100, 150, 250, 350 },
        { 125, 200, 300, 400 },
        { 150, 250, 350, 500 },
    };
}
