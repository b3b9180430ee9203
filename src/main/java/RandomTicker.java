/**
 * Plays a short frame sequence at a fixed position after a random wait, then waits again. Halfway
 * through each run it draws a new sheet index from RandomUtil.randomInt(0, 6). The first wait is
 * drawn from 1250–7500 and later ones from 5000–30000, in the same units as the dt passed to
 * update.
 */
final class RandomTicker {

    private CyclicCounter sequence;
    private boolean triggered = false;
    private int sheetIndex;
    private Point position;
    private long timeLeft;

    public RandomTicker(Point position) {
        this.position = position;
        // There are seven frames, so the halfway check fires once the counter index reaches 7 >> 1
        // = 3.
        int[] frames = {0, 1, 2, -1, 2, 1, 0};
        this.sequence = new CyclicCounter(frames, 0);
        this.sheetIndex = randomIndex();
        this.resetTimer(true);
    }

    private void checkThreshold() {
        if (this.triggered) {
            return;
        }
        // triggered limits the sheet switch to once per run. update clears it each time a new run
        // starts.
        if (this.sequence.getIndex() >= this.sequence.getLength() >> 1) {
            this.triggered = true;
            this.sheetIndex = randomIndex();
        }
    }

    private static int randomIndex() {
        return RandomUtil.randomInt(0, 6);
    }

    public final int getSheetIndex() {
        return this.sheetIndex;
    }

    public final Point getPosition() {
        return this.position;
    }

    public final int getFrame() {
        return this.sequence.getValue();
    }

    private void resetTimer(boolean initial) {
        if (initial) {
            this.timeLeft = RandomUtil.randomInt(1250, 7500);
        } else {
            this.timeLeft = RandomUtil.randomInt(5000, 30000);
        }
    }

    public final void update(long dt) {
        if (this.sequence.isRunning()) {
            this.sequence.advance(dt);
            this.checkThreshold();
            if (!this.sequence.isRunning()) {
                this.resetTimer(false);
            }
        } else {
            this.timeLeft -= dt;
            if (this.timeLeft <= 0) {
                this.sequence.start();
                this.triggered = false;
            }
        }
    }
}
