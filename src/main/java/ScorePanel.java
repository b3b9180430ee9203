/*
 * Lays out and draws the top strip: the leader box, a bar for remaining board time, and score and
 * top-score readouts at the left and right. The leader is one static LeaderBox shared by every
 * panel. dealLeader replaces it, and advanceLeader drives its flash. The constructor deals
 * progress 0, so a leader exists at once. setBoxPainter must be called before draw.
 */
import javax.microedition.lcdui.Graphics;

final class ScorePanel {
	private int originX;
	private int originY;
	private int width;
	private int height;
	private static LeaderBox leader;

	private BoxPainter boxPainter;
	private Point anchor;

	/**
	 * Each row is three ints passed in order to BoxFactory.createLeader.
	 */
	private final int[][] patterns = new int[][] { { 0, 0, 1 }, { 0, 1, 1 },
			{ 1, 0, 1 }, { 0, 0, 0 }, { 1, 0, 0 } };

	public ScorePanel(int originX, int originY, int width, int height) {
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		dealLeader(0);
	}

	public static void advanceLeader(long dt) {
		ScorePanel.leader.advance(dt);
	}

	private void drawLeader(Graphics g) {
		g.setClip(this.originX, this.getOriginY(), this.width, this.getHeight());
		this.boxPainter.paint(g, ScorePanel.getLeader());
	}

	private void drawProgress(Graphics g) {
		if (Engine.gameMode == 1) {
			return;
		}
		int leaderHeight = ScorePanel.leader.getSize().getHeight();
		int x = this.originX;
		int y = this.getOriginY();
		int w = this.width;
		int h = this.getHeight();
		g.setClip(x, y, w, h);
		// The bar is inset by a quarter of the panel height on each side and placed just below the
		// leader. For example, height 80 and width 240 give a margin of 20 and a 200-pixel bar.
		int margin = (h >> 2);
		int pX = x + margin;
		int pH = Engine.progressHeight;
		int pY = y + leaderHeight + Engine.layoutGap;
		int pW = w - (margin << 1);
		// Remaining time scales the fill: pW 200, totalTime 60000 and boardElapsed 15000 give
		// 200*45000/60000 = 150.
		int partialW = (int) ((pW * (Engine.totalTime - Engine.boardElapsed)) / Engine.totalTime);
		// Both branches draw the full-width track first, then the remaining part over it, limited
		// to partialW.
		if (Engine.hasProgressImages()) {
			g.setClip(pX, pY, pW, pH);
			Engine.drawProgressBar(g, Engine.progressImages[0], pX, pY, pW);
			g.setClip(pX, pY, partialW, pH);
			Engine.drawProgressBar(g, Engine.progressImages[1], pX, pY, partialW);
		} else {
			g.setColor(0xFF0000);
			g.fillRect(pX, pY, pW, pH);
			g.setColor(0x00FF00);
			g.fillRect(pX, pY, partialW, pH);
		}
	}

	private void drawScores(Graphics g, int score, int topScore) {
		g.setClip(this.originX, this.getOriginY(), this.width, this.getHeight());
		Size size = GameBoard.getCellDimension();
		int cellWidth = size.getWidth();
		int cellHeight = size.getHeight();
		int scoreX = this.originX + (cellWidth >> 1);
		int y = this.getOriginY() + (cellHeight >> 1);
		int fontSize = Engine.resolveFont(Engine.fontIndex);
		int labelHeight = (Engine.fonts[fontSize].getHeight());
		int gap = labelHeight >> 2;
		int blockHeight = labelHeight + gap + Engine.getNumberHeight();
		// Label, gap and number form one block centred on y. A label of 16 and a number of 20 make
		// a gap of 4 and a block of 40, so the label centres at y-12 and the number at y+10.
		int scoreY = y - (blockHeight >> 1) + (labelHeight >> 1);
		Engine.fonts[fontSize].drawString(g, "score", scoreX, scoreY, Graphics.HCENTER
				| Graphics.VCENTER);
		int valueY = scoreY + (labelHeight >> 1) + gap + (Engine.getNumberHeight() >> 1);
		Engine.drawNumber(g, Integer.toString(score), scoreX, valueY, Graphics.HCENTER
				| Graphics.VCENTER);
		// The top-score column mirrors the score column, half a cell in from the right edge.
		int topX = this.originX + this.width - (cellWidth >> 1);
		scoreY = y - (blockHeight >> 1) + (labelHeight >> 1);
		Engine.fonts[fontSize].drawString(g, "top", topX, scoreY, Graphics.HCENTER
				| Graphics.VCENTER);
		valueY = scoreY + (labelHeight >> 1) + gap + (Engine.getNumberHeight() >> 1);
		Engine.drawNumber(g, Integer.toString(topScore), topX, valueY, Graphics.HCENTER
				| Graphics.VCENTER);
	}

	public final void draw(Graphics g, int score, int topScore) {
		this.drawLeader(g);
		this.drawProgress(g);
		this.drawScores(g, score, topScore);
	}

	public final int getHeight() {
		return this.height;
	}

	public static LeaderBox getLeader() {
		return leader;
	}

	public final int getOriginY() {
		return this.originY;
	}

	public final void setBoxPainter(BoxPainter boxPainter) {
		this.boxPainter = boxPainter;
	}

	public final void dealLeader(int progress) {
		Size size = GameBoard.getCellDimension();
		int centerX = this.originX + (this.width >> 1);
		// The leader is centred horizontally, half a cell height below the panel top.
		int centerY = this.originY + (size.getHeight() >> 1);
		this.anchor = new Point(centerX, centerY);
		int patternIndex;
		boolean negated;
		// Progress 0 to 3 keeps GameBoard colors off, and 4 and above turns them on. Only progress
		// 3 and 5 or more can negate, each time when randomInt(0, 2) returns 0.
		switch (progress) {
		case 0: {
			GameBoard.colorEnabled = false;
			patternIndex = 0;
			negated = false;
			break;
		}
		case 1: {
			GameBoard.colorEnabled = false;
			patternIndex = RandomUtil.randomInt(0, 1);
			negated = false;
			break;
		}
		case 2: {
			GameBoard.colorEnabled = false;
			patternIndex = RandomUtil.randomInt(0, 2);
			negated = false;
			break;
		}
		case 3: {
			GameBoard.colorEnabled = false;
			patternIndex = RandomUtil.randomInt(0, 2);
			negated = (RandomUtil.randomInt(0, 2) == 0);
			break;
		}
		case 4: {
			GameBoard.colorEnabled = true;
			patternIndex = RandomUtil.randomInt(3, 3);
			negated = false;
			break;
		}
		case 5: {
			GameBoard.colorEnabled = true;
			patternIndex = RandomUtil.randomInt(3, 3);
			negated = (RandomUtil.randomInt(0, 2) == 0);
			break;
		}
		default: {
			GameBoard.colorEnabled = true;
			patternIndex = RandomUtil.randomInt(3, 4);
			negated = (RandomUtil.randomInt(0, 2) == 0);
			break;
		}
		}
		int[] pattern = patterns[patternIndex];
		ScorePanel.leader = BoxFactory.createLeader(this.anchor, size,
				pattern[0], pattern[1], pattern[2], negated);
	}

}
