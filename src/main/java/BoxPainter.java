import javax.microedition.lcdui.Graphics;

final class BoxPainter {

    private CellPainter shapePainter;
    private TileSheet indicator;
    private FigureRenderer labelPainter;

    public BoxPainter(CellPainter shapePainter, FigureRenderer labelPainter) {
        this.shapePainter = shapePainter;
        this.labelPainter = labelPainter;
        this.indicator = new TileSheet("not_indikator", 4, 1);
    }

    public final void paint(Graphics g, Box box) {
        int cx = box.getPosition().getX();
        int cy = box.getPosition().getY();
        int w = box.getSize().getWidth();
        int h = box.getSize().getHeight();
        int x0 = cx - (w >> 1);
        int y0 = cy - (h >> 1);

        this.shapePainter.paintBox(g, box, x0, y0, w, h);
        this.labelPainter.draw(g, box, cx, cy);

        if (box instanceof LeaderBox && ((LeaderBox) box).isPaired()) {
            LeaderBox lb = (LeaderBox) box;
            if (this.indicator != null && this.indicator.isLoaded()) {
                int idx = lb.getFlashIndex();
                int leftX = x0 - this.indicator.getTileWidth();
                int rightX = x0 + w;
                int iy = cy - (this.indicator.getTileHeight() >> 1);
                this.indicator.drawTile(g, idx, leftX, iy, 20);
                this.indicator.drawTile(g, idx, rightX, iy, 20);
            } else {
                g.setColor(0xff0000);
                int side = box.getSize().getWidth() >> 2;
                g.fillRect(x0 - side, y0 + (h >> 1), side, side);
                g.fillRect(x0 + w, y0 + (h >> 1), side, side);
            }
        }
    }

    public final void update(long dt) {
        this.shapePainter.tick(dt);
    }
}
