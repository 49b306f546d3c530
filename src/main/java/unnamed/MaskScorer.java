package unnamed;

/** Logic for evaluating a Mask's score.
 */
final class MaskScorer {

    // Penalty weights
    private static final int N1 = 3;
    private static final int N2 = 3;
    private static final int N3 = 40;
    private static final int N4 = 10;

    // Return the penalty for runs of five or more cells of the same color
    // in the rows and columns of the given matrix.
    static int totalRunPenalty(ByteMatrix matrix) {
        // Rows and columns are scored separately and summed, so one cell can count in both
        // directions.
        return runPenalty(matrix, true) + runPenalty(matrix, false);
    }

    /** Return the penalty for every 2x2 block of cells of the same color. */
    static int blockPenalty(ByteMatrix matrix) {
        int penalty = 0;
        byte[][] array = matrix.getCells();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Windows overlap and stop one short of each edge. A 3x3 block of one value holds four
        // windows, scoring 12.
        for (int y = 0; y < height - 1; ++y) {
            byte[] row = array[y];
            for (int x = 0; x < width - 1; ++x) {
                byte value = row[x];
                if (value == row[x + 1] && value == array[y + 1][x] &&
                        value == array[y + 1][x + 1]) {
                    penalty++;
                }
            }
        }
        return N2 * penalty;
    }

    // Return the penalty for having the 1,0,1,1,1,0,1
    // pattern in any row or column
    static int finderPatternPenalty(ByteMatrix matrix) {
        int penalty = 0;
        byte[][] array = matrix.getCells();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                byte[] row = array[y];
                // The bound check must come first so row[x + 6] is never read past the end. The
                // clear stretch is the four cells before or after the pattern.
                if (x + 6 < width &&
                    row[x] == 1 &&
                    row[x + 1] == 0 &&
                    row[x + 2] == 1 &&
                    row[x + 3] == 1 &&
                    row[x + 4] == 1 &&
                    row[x + 5] == 0 &&
                    row[x + 6] == 1 &&
                    (isRangeClear(row, x - 4, x) || isRangeClear(row, x + 7, x + 11))) {
                    penalty++;
                }
                // Same test down column x; y + 6 < height guards array[y + 6].
                if (y + 6 < height &&
                        array[y][x] == 1 && array[y + 1][x] == 0 && array[y + 2][x] == 1 &&
                        array[y + 3][x] == 1 && array[y + 4][x] == 1 && array[y + 5][x] == 0 &&
                        array[y + 6][x] == 1 &&
                        (isColumnRangeClear(array, x, y - 4, y) || 
                                isColumnRangeClear(array, x, y + 7, y + 11))) {
                    penalty++;
                }
            }
        }
        return penalty * N3;
    }
    
    // Return true iff the given array range contains no 1
    private static boolean isRangeClear(byte[] row, int from, int to) {
        // Clamping shortens the range at the borders. An empty range counts as clear, so a
        // matching pattern starting at x = 0 always scores.
        from = Math.max(from, 0);
        to = Math.min(to, row.length);
        for (int i = from; i < to; ++i) {
            if (row[i] == 1) {
                return false;
            }
        }
        return true;
    }
    
    // Return true iff the given column of the given array range contains no 1
    private static boolean isColumnRangeClear(byte[][] array, int column, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, array.length);
        for (int i = from; i < to; ++i) {
            if (array[i][column] == 1) {
                return false;
            }
        }
        return true;
    }

    // Return the penalty for the dark / light ratio of the given matrix.
    static int darkRatioPenalty(ByteMatrix matrix) {
        int darkCount = 0;
        byte[][] array = matrix.getCells();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        for (int y = 0; y < height; ++y) {
            byte[] row = array[y];
            for (int x = 0; x < width; ++x) {
                if (row[x] == 1) {
                    darkCount++;
                }
            }
        }
        int cellCount = matrix.getHeight() * matrix.getWidth();
        // Only 1 counts as dark, and integer division truncates: 60 dark of 100 cells gives |120 -
        // 100| * 10 / 100 = 2, so 20. An empty matrix divides by zero.
        return Math.abs((darkCount << 1) - cellCount) * 10 / cellCount * N4;
    }

    /**
     * pattern must be 0..7. Returns true where the formula yields 0, e.g. pattern 5 at x = 2, y =
     * 3: 6 & 1 = 0 and 6 % 3 = 0.
     */
    static boolean matchesMask(int pattern, int x, int y) {
        int intermediate;
        int temp;
        switch (pattern) {
            case 0:
                intermediate = (y + x) & 0x1;
                break;
            case 1:
                intermediate = y & 0x1;
                break;
            case 2:
                intermediate = x % 3;
                break;
            case 3:
                intermediate = (y + x) % 3;
                break;
            case 4:
                intermediate = ((y / 2) + (x / 3)) & 0x1;
                break;
            case 5:
                temp = y * x;
                intermediate = (temp & 0x1) + (temp % 3);
                break;
            case 6:
                temp = y * x;
                intermediate = (((temp & 0x1) + (temp % 3)) & 0x1);
                break;
            case 7:
                temp = y * x;
                intermediate = (((temp % 3) + ((y + x) & 0x1)) & 0x1);
                break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + pattern);
        }
        return intermediate == 0;
    }

    /**
     * Helper function for totalRunPenalty. Calculate the run penalties for all of
     * the horizontal or vertical runs within a given matrix.
     */
    private static int runPenalty(ByteMatrix matrix, boolean isHorizontal) {
        int numSameBitCells = 0;
        int penalty = 0;
        int iLimit = isHorizontal ? matrix.getHeight() : matrix.getWidth();
        int jLimit = isHorizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getCells();
        for (int i = 0; i < iLimit; ++i) {
            int numInRange = 0;
            // With prevBit -1 and the count at 0, the first cell of a line always leaves the count
            // at 1.
            byte prevBit = -1;
            for (int j = 0; j < jLimit; ++j) {
                byte value = isHorizontal ? array[i][j] : array[j][i];
                if (value == prevBit) {
                    ++numInRange;
                } else {
                    if (numInRange >= 5) {
                        // Found a run violating the rule.
                        numSameBitCells = numInRange - 5;
                        // A run of 7 scores 3 + 2 = 5.
                        penalty += N1 + numSameBitCells;
                    }
                    // Include this cell because it might piggyback to the next set of numSameBitCells for the next penalty.
                    numInRange = 1;
                    prevBit = value;
                }
            }
            // A run reaching the end of the line has no differing cell to close it, so it is
            // scored here.
            if (numInRange >= 5) {
                // Found a run violating the rule.
                numSameBitCells = numInRange - 5;
                penalty += N1 + numSameBitCells;
            }
        }
        return penalty;
    }
}
