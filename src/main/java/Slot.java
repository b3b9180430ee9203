final class Slot {

    private int index;
    private Point handler;
    private int count;
    private Size target;

    public Slot(int index, int count, Point handler, Size target) {
        this.index = index;
        this.count = count;
        this.handler = handler;
        this.target = target;
    }

    public final int getIndex() {
        return index;
    }

    public final Point getHandler() {
        return handler;
    }

    public final int getCount() {
        return count;
    }

    public final Size getTarget() {
        return target;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setCount(int count) {
        this.count = count;
    }
}
