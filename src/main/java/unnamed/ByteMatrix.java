package unnamed;

import java.util.Arrays;

/** A class which wraps a 2D array of bytes.  The default usage is signed.  If you want to use it as
 * an unsigned container, it's up to you to do byteValue & 0xff at each location.
 */
public final class ByteMatrix {

    private final byte[][] cells;
    private final int width;
    private final int height;

    public ByteMatrix(int width, int height) {
        // Row-major storage: the outer index is y, so every accessor takes (x, y) but reads
        // cells[y][x].
        cells = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public byte get(int x, int y) {
        return cells[y][x];
    }

    /**
     * Returns the live array, not a copy; writes through it change this matrix.
     */
    public byte[][] getCells() {
        return cells;
    }

    public void set(int x, int y, int value) {
        // Only the low 8 bits are kept, so set(x, y, 255) stores -1.
        cells[y][x] = (byte) value;
    }

    public void setBoolean(int x, int y, boolean value) {
        cells[y][x] = (byte) (value ? 1 : 0);
    }

    public void fill(byte value) {
        for (byte[] row : cells) {
            Arrays.fill(row, value);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(2 * width * height + 2);
        for (int y = 0; y < height; ++y) {
            byte[] row = cells[y];
            for (int x = 0; x < width; ++x) {
                // Each cell prints as two characters; any value other than 0 or 1 prints as blank.
                switch (row[x]) {
                case 0:
                    result.append(" 0");
                    break;
                case 1:
                    result.append(" 1");
                    break;
                default:
                    result.append("  ");
                    break;
                }
            }
            result.append('\n');
        }
        return result.toString();
    }
}
