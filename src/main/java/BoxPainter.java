/*
 * Draws one box centred on its position: first the cell background through the cell painter, then
 * the figure. For a negated LeaderBox it also adds a marker on each side, using indicator tiles
 * when that sheet has loaded and red squares when it has not. update only passes elapsed time to
 * the cell painter.
 */
import javax.microedition.lcdui.Graphics;

final class BoxPainter {

    private CellPainter cellPainter;
    private TileSheet indicator;
    private FigureRenderer figureRenderer;

    public BoxPainter(CellPainter cellPainter, FigureRenderer figureRenderer) {
        this.cellPainter = cellPainter;
        this.figureRenderer = figureRenderer;
        this.indicator = new TileSheet("not_indikator", 4, 1);
    }

    public final void paint(Graphics g, Box box) {
        int cx = box.getPosition().getX();
        int cy = box.getPosition().getY();
        int w = box.getSize().getWidth();
        int h = box.getSize().getHeight();
        // Converts the centre to the top-left corner by halving with a shift. For example, cx 50
        // and width 21 give x0 = 50 - 10 = 40.
        int x0 = cx - (w >> 1);
        int y0 = cy - (h >> 1);

        this.cellPainter.paintBox(g, box, x0, y0, w, h);
        this.figureRenderer.draw(g, box, cx, cy);

        if (box instanceof LeaderBox && ((LeaderBox) box).isNegated()) {
            LeaderBox leader = (LeaderBox) box;
            if (this.indicator != null && this.indicator.isLoaded()) {
                int idx = leader.getFlashIndex();
                // The left tile ends at the box's left edge and the right tile starts at its right
                // edge. Both are centred vertically on cy.
                int leftX = x0 - this.indicator.getTileWidth();
                int rightX = x0 + w;
                int iy = cy - (this.indicator.getTileHeight() >> 1);
                this.indicator.drawTile(g, idx, leftX, iy, Graphics.TOP | Graphics.LEFT);
                this.indicator.drawTile(g, idx, rightX, iy, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0xff0000);
                // The fallback squares are a quarter of the box width on each side (4 for width
                // 16). Their top sits at the box's vertical middle.
                int side = box.getSize().getWidth() >> 2;
                g.fillRect(x0 - side, y0 + (h >> 1), side, side);
                g.fillRect(x0 + w, y0 + (h >> 1), side, side);
            }
        }
    }

    public final void update(long dt) {
        this.cellPainter.tick(dt);
    }
}
