/**
 * Builds the boxes of a board: a leader with a random colour, figure and figure colour plus the
 * given modes, then goal and non-goal boxes whose attributes GoalBuilder derives from that leader,
 * logging each box built.
 */
class BoxFactory {

    static Class classCache;
    /**
     * The class is looked up once and cached in classCache before the logger is made from it.
     */
    private static Logger log = new Logger(BoxFactory.classCache == null ? (BoxFactory.classCache = classFor("BoxFactory")) : BoxFactory.classCache);

    public static Box createGoalBox(LeaderBox leader, Point position, Size size) {
        Color color = GoalBuilder.buildGoalColor(leader);
        Figure figure = GoalBuilder.buildGoalFigure(leader);
        Color figureColor = GoalBuilder.buildGoalFigureColor(leader);
        Box box = new Box(color, figure, figureColor, position, size, true);
        log.info(new StringBuffer().append("builded goal box=").append(box).toString());
        return box;
    }

    /**
     * The three modes and negated are only stored in the leader here; they decide what GoalBuilder
     * later builds for the other boxes of the board.
     */
    public static LeaderBox createLeader(Point position, Size size, int colorMode, int figureMode, int figureColorMode, boolean negated) {
        Color color = GoalBuilder.newRandomColor();
        Figure figure = GoalBuilder.newRandomFigure();
        Color figureColor = GoalBuilder.newRandomFigureColor();
        LeaderBox leader = new LeaderBox(color, figure, figureColor, position, size, colorMode, figureMode, figureColorMode, negated);
        log.info(new StringBuffer().append("builded leader=").append(leader).toString());
        return leader;
    }

    public static Box createBox(LeaderBox leader, Point position, Size size) {
        Color c = GoalBuilder.buildNotGoalColor(leader);
        Figure f = GoalBuilder.buildNotGoalFigure(leader);
        Color fc = GoalBuilder.buildNotGoalFigureColor(leader);
        Box b = new Box(c, f, fc, position, size, false);
        log.info(new StringBuffer().append("builded not goal box=").append(b).toString());
        return b;
    }

    static Class classFor(String param) {
        try {
            return Class.forName(param);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
