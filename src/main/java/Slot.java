/**
 * Holds a cell's grid column and row, which can both be changed through setters, together with a
 * centre point and size fixed at construction.
 */
final class Slot {

    private int column;
    private Point center;
    private int row;
    private Size size;

    public Slot(int column, int row, Point center, Size size) {
        this.column = column;
        this.row = row;
        this.center = center;
        this.size = size;
    }

    public final int getColumn() {
        return column;
    }

    public final Point getCenter() {
        return center;
    }

    public final int getRow() {
        return row;
    }

    public final Size getSize() {
        return size;
    }

    public final void setColumn(int column) {
        this.column = column;
    }

    public final void setRow(int row) {
        this.row = row;
    }
}
