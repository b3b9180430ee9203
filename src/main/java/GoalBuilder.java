/**
 * Derives the attributes of goal and non-goal boxes from a leader box, one attribute at a time.
 * For each of colour, figure and figure colour the leader's mode decides: mode 1 makes the
 * attribute random for every box, and mode 0 makes a goal box copy the leader's value and a
 * non-goal box take a different one, with negated swapping those roles. Any other mode is logged
 * and throws IllegalArgumentException.
 */
class GoalBuilder {

	/**
	 * Example: leader colour id 2 in mode 0, not negated, gives the leader's own Color object;
	 * negated gives a new Color of a shade index other than 2.
	 */
	public static Color buildGoalColor(LeaderBox leader) {
		Color result = null;
		Color leaderColor = leader.getColor();
		if (leader.hasColorMode(1)) {
			result = new Color(randomIndex(Color.shadeCount()));
		} else if (leader.hasColorMode(0)) {
			if (leader.isNegated()) {
				result = new Color(pickIndexExcept(Color.shadeCount(),
						leaderColor.getId()));
			} else {
				result = leaderColor;
			}
		} else {
			log.error("Cann't build goal color for leader=" + leader);
			throw new IllegalArgumentException();
		}
		return result;
	}

	public static Color buildGoalFigureColor(LeaderBox leader) {
		Color result = null;
		Color figureColor = leader.getFigureColor();
		if (leader.hasFigureColorMode(1)) {
			result = new Color(randomIndex(Color.shadeCount()));
		} else if (leader.hasFigureColorMode(0)) {
			if (leader.isNegated()) {
				result = new Color(pickIndexExcept(Color.shadeCount(),
						figureColor.getId()));
			} else {
				result = figureColor;
			}
		} else {
			log.error("Cann't build goal figure color for leader=" + leader);
			throw new IllegalArgumentException();
		}
		return result;
	}

	public static Figure buildGoalFigure(LeaderBox leader) {
		Figure result = null;
		Figure figure = leader.getFigure();
		if (leader.hasFigureMode(1)) {
			result = Figure.create(randomIndex(Figure.count()));
		} else if (leader.hasFigureMode(0)) {
			if (leader.isNegated()) {
				result = Figure.create(pickIndexExcept(Figure.count(),
						figure.getId()));
			} else {
				result = figure;
			}
		} else {
			log.error("Cann't build goal figure for leader=" + leader);
			throw new IllegalArgumentException();
		}
		return result;
	}

	/**
	 * Under mode 1 the colour is random for goal and non-goal boxes alike, so this attribute alone
	 * does not tell them apart.
	 */
	public static Color buildNotGoalColor(LeaderBox leader) {
		Color result = null;
		Color color = leader.getColor();
		if (leader.hasColorMode(1)) {
			result = new Color(randomIndex(Color.shadeCount()));
		} else if (leader.hasColorMode(0)) {
			if (leader.isNegated()) {
				result = color;
			} else {
				result = new Color(pickIndexExcept(Color.shadeCount(),
						color.getId()));
			}
		} else {
			log.error("Cann't build not goal color for leader=" + leader);
			throw new IllegalArgumentException();
		}
		return result;
	}

	public static Color buildNotGoalFigureColor(LeaderBox leader) {
		Color result = null;
		Color figureColor = leader.getFigureColor();
		if (leader.hasFigureColorMode(1)) {
			result = new Color(randomIndex(Color.shadeCount()));
		} else if (leader.hasFigureColorMode(0)) {
			if (leader.isNegated()) {
				result = figureColor;
			} else {
				result = new Color(pickIndexExcept(Color.shadeCount(),
						figureColor.getId()));
			}
		} else {
			log.error("Cann't build not goal figure color for leader="
					+ leader);
			throw new IllegalArgumentException();
		}
		return result;
	}

	public static Figure buildNotGoalFigure(LeaderBox leader) {
		Figure result = null;
		Figure figure = leader.getFigure();
		if (leader.hasFigureMode(1)) {
			result = Figure.create(randomIndex(Figure.count()));
		} else if (leader.hasFigureMode(0)) {
			if (leader.isNegated()) {
				result = figure;
			} else {
				result = Figure.create(pickIndexExcept(Figure.count(),
						figure.getId()));
			}
		} else {
			log.error("Cann't build not goal figure for leader=" + leader);
			throw new IllegalArgumentException();
		}
		return result;
	}

	public static Color newRandomColor() {
		return new Color(randomIndex(Color.shadeCount()));
	}

	public static Color newRandomFigureColor() {
		return new Color(randomIndex(Color.shadeCount()));
	}

	public static Figure newRandomFigure() {
		return Figure.create(randomIndex(Figure.count()));
	}

	private static int[] permutation(int n) {
		return RandomUtil.uniqueRandomInts(0, n - 1, n);
	}

	/**
	 * Walks the shuffled indexes and returns the first that is not except, giving a random index
	 * in 0..n-1 other than except; the array needs an entry other than except, or the loop runs
	 * off its end.
	 */
	private static int pickIndexExcept(int n, int except) {
		int[] per = permutation(n);
		int idx = 0;
		while (per[idx] == except) {
			++idx;
		}
		return per[idx];
	}

	/**
	 * Builds a whole permutation of n indexes just to take its first entry.
	 */
	private static int randomIndex(int n) {
		return permutation(n)[0];
	}

	static Class loadClass(String string) {
		try {
			return Class.forName(string);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class ownClass;
	private static Logger log;
	static {
		if (ownClass == null) {
			ownClass = loadClass("GoalBuilder");
		}
		log = new Logger(ownClass);
	}
}
