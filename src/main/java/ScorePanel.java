import javax.microedition.lcdui.Graphics;

final class ScorePanel {
	private int originX;
	private int originY;
	private int width;
	private int height;
	private static LeaderBox leader;

	private BoxPainter backdrop;
	private Point anchor;

	private final int[][] patterns = new int[][] { { 0, 0, 1 }, { 0, 1, 1 },
			{ 1, 0, 1 }, { 0, 0, 0 }, { 1, 0, 0 } };

	public ScorePanel(int originX, int originY, int width, int height) {
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		setLayout(0);
	}

	public static void advanceSelection(long fin) {
		ScorePanel.leader.advance(fin);
	}

	private void drawBackdrop(Graphics g) {
		g.setClip(this.originX, this.getOriginY(), this.width, this.getHeight());
		this.backdrop.paint(g, ScorePanel.getLeader());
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
		int margin = (h >> 2);
		int pX = x + margin;
		int pH = Engine.progressHeight;
		int pY = y + leaderHeight + Engine.pageOffset;
		int pW = w - (margin << 1);
		int partialW = (int) ((pW * (Engine.totalTime - Engine.elapsedTime2)) / Engine.totalTime);
		if (Engine.hasImages()) {
			g.setClip(pX, pY, pW, pH);
			Engine.drawProgressBar(g, Engine.digitImages[0], pX, pY, pW);
			g.setClip(pX, pY, partialW, pH);
			Engine.drawProgressBar(g, Engine.digitImages[1], pX, pY, partialW);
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
		int sW = size.getWidth();
		int sH = size.getHeight();
		int x1 = this.originX + (sW >> 1);
		int y = this.getOriginY() + (sH >> 1);
		int fontSize = Engine.resolveFont(Engine.fontIndex);
		int h2 = (Engine.fonts[fontSize].getHeight());
		int w4 = h2 >> 2;
		int h = h2 + w4 + Engine.getFontHeight();
		int scoreY = y - (h >> 1) + (h2 >> 1);
		Engine.fonts[fontSize].drawString(g, "score", x1, scoreY, Graphics.HCENTER
				| Graphics.VCENTER);
		int yy = scoreY + (h2 >> 1) + w4 + (Engine.getFontHeight() >> 1);
		Engine.drawText(g, Integer.toString(score), x1, yy, Graphics.HCENTER
				| Graphics.VCENTER);
		int x2 = this.originX + this.width - (sW >> 1);
		scoreY = y - (h >> 1) + (h2 >> 1);
		Engine.fonts[fontSize].drawString(g, "top", x2, scoreY, Graphics.HCENTER
				| Graphics.VCENTER);
		yy = scoreY + (h2 >> 1) + w4 + (Engine.getFontHeight() >> 1);
		Engine.drawText(g, Integer.toString(topScore), x2, yy, Graphics.HCENTER
				| Graphics.VCENTER);
	}

	public final void draw(Graphics g, int score, int topScore) {
		this.drawBackdrop(g);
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

	public final void setBackdrop(BoxPainter backdrop) {
		this.backdrop = backdrop;
	}

	public final void setLayout(int layout) {
		Size size = GameBoard.getCellDimension();
		int centerX = this.originX + (this.width >> 1);
		int centerY = this.originY + (size.getHeight() >> 1);
		this.anchor = new Point(centerX, centerY);
		int patternIndex;
		boolean mirror;
		switch (layout) {
		case 0: {
			GameBoard.colorEnabled = false;
			patternIndex = 0;
			mirror = false;
			break;
		}
		case 1: {
			GameBoard.colorEnabled = false;
			patternIndex = RandomUtil.randomInt(0, 1);
			mirror = false;
			break;
		}
		case 2: {
			GameBoard.colorEnabled = false;
			patternIndex = RandomUtil.randomInt(0, 2);
			mirror = false;
			break;
		}
		case 3: {
			GameBoard.colorEnabled = false;
			patternIndex = RandomUtil.randomInt(0, 2);
			mirror = (RandomUtil.randomInt(0, 2) == 0);
			break;
		}
		case 4: {
			GameBoard.colorEnabled = true;
			patternIndex = RandomUtil.randomInt(3, 3);
			mirror = false;
			break;
		}
		case 5: {
			GameBoard.colorEnabled = true;
			patternIndex = RandomUtil.randomInt(3, 3);
			mirror = (RandomUtil.randomInt(0, 2) == 0);
			break;
		}
		default: {
			GameBoard.colorEnabled = true;
			patternIndex = RandomUtil.randomInt(3, 4);
			mirror = (RandomUtil.randomInt(0, 2) == 0);
			break;
		}
		}
		int[] pattern = patterns[patternIndex];
		ScorePanel.leader = BoxFactory.createLeader(this.anchor, size,
				pattern[0], pattern[1], pattern[2], mirror);
	}

}
