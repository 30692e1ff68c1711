package unnamed;

// The map's geometry: its size in tiles 8 pixels wide and 4 tall, and the view's scroll offset in
// pixels.
public final class Geometry {
    public int cols;
    public int rows;
    public int scrollX;
    public int scrollY;
    private final byte[] tiles;

    public Geometry(int cols, int rows, byte[] tiles) {
        this.cols = cols;
        this.rows = rows;
        this.tiles = tiles;
    }

    // World positions are 16.16 pixels.
    public int tileX(int x, int y) {
        return (x >> 16) >> 3;
    }

    public int tileY(int x, int y) {
        return (y >> 16) >> 2;
    }

    public boolean isValidTile(int col, int row) {
        return col >= 0 && row >= 0 && col < cols && row < rows && tiles[row * cols + col] == 0;
    }

    public int offsetX() {
        return -scrollX;
    }

    public int offsetY() {
        return -scrollY;
    }
}
