import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The leader rules that a board rests on: goal boxes fit the leader, the other boxes don't. */
public class LeaderRulesTest {
    private static final Point AT = new Point(0, 0);
    private static final Size SIZE = new Size(60, 60);

    /** {colour, figure, figure colour}: 0 counts, 1 is any; the leader patterns ScorePanel deals. */
    private static final int[][] PATTERNS = { { 0, 0, 1 }, { 0, 1, 1 }, { 1, 0, 1 }, { 0, 0, 0 }, { 1, 0, 0 } };

    private static void assertGoalsFit(boolean negated) {
        for (int p = 0; p < PATTERNS.length; p++) {
            for (int round = 0; round < 40; round++) {
                int[] pattern = PATTERNS[p];
                LeaderBox leader = BoxFactory.createLeader(AT, SIZE, pattern[0], pattern[1], pattern[2], negated);
                String where = "pattern " + p + (negated ? " NOT" : "");
                assertEquals(where + " goal", true, leader.isCompatible(BoxFactory.createGoalBox(leader, AT, SIZE)));
                assertEquals(where + " other", false, leader.isCompatible(BoxFactory.createBox(leader, AT, SIZE)));
            }
        }
    }

    @Test
    public void goalBoxesFitPlainLeadersAndOthersDont() {
        assertGoalsFit(false);
    }

    @Test
    public void negatedLeadersTurnTheRuleAround() {
        assertGoalsFit(true);
    }
}
