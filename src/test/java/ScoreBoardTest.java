/*
 * Plays the local score board through the battle screen's soft keys and the board's name form, in
 * name order on one phone. a_ sees the empty board. b_ submits a 3-cell walk under a name and
 * finds it again after a restart. c_ submits the 0 that is left. The unlettered tests call
 * startSubmit and validateName directly and read private fields through Phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The local score board, opened from the battle screen's soft keys */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreBoardTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start("GTSMIDlet.jad");
	}

	@Test
	public void a_viewShowsTheFiveRowsOfAFirstRun() throws Exception {
		BattleCanvas battle = Phone.battle();
		Phone.press(battle, Phone.LEFT_SOFT);
		ScoreBoardCanvas board = battle.scoreBoard;
		Phone.waitFor(() -> Phone.current() == board);
		assertEquals(0, board.screenState);
		String[] names = (String[]) Phone.get(board, "localNames");
		String[] scores = (String[]) Phone.get(board, "localScores");
		// Five placeholder rows, each scoring 0, on a board nothing has been written to.
		assertEquals(5, names.length);
		for (int i = 0; i < 5; i++) {
			assertEquals("无数据", names[i]);
			assertEquals("0", scores[i]);
		}
		Phone.press(board, Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.current() == battle);
	}

	@Test
	public void b_aHighScoreIsNamedInsertedAndKeptAcrossARestart() throws Exception {
		BattleCanvas battle = Phone.battle();
		// From (2,2) this is 3 cells, the score the board ranks.
		BattleTest.walkTo(battle, 5, 2);
		Phone.press(battle, Phone.RIGHT_SOFT);
		ScoreBoardCanvas board = battle.scoreBoard;
		Phone.waitFor(() -> Phone.current() == board && board.screenState == 1);
		// The battle hands its count to the board and zeroes it before the board opens.
		assertEquals(0, battle.walked);
		Phone.pressAction(board, Canvas.FIRE, 1);
		Phone.waitFor(() -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		TextField field = (TextField) form.get(0);
		Command ok = (Command) Phone.get(board, "okCommand");
		// An empty name brings an Alert; the same form stays as inputForm and returns once the
		// alert is gone.
		field.setString("");
		board.commandAction(ok, form);
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertSame(form, Phone.get(board, "inputForm"));
		Phone.waitFor(() -> Phone.current() == form);
		field.setString("ann");
		board.commandAction(ok, form);
		Phone.waitFor(() -> Phone.current() == board);
		Phone.press(board, Phone.LEFT_SOFT);
		assertEquals(0, board.screenState);
		assertEquals("ann", ((String[]) Phone.get(board, "localNames"))[0]);
		assertEquals("3", ((String[]) Phone.get(board, "localScores"))[0]);
		Phone.press(board, Phone.RIGHT_SOFT);

		Phone.restart();
		ScoreBoardCanvas kept = Phone.battle().scoreBoard;
		// The restarted MIDlet's new board reads the named row back; the row below is still a
		// placeholder.
		assertEquals("ann", ((String[]) Phone.get(kept, "localNames"))[0]);
		assertEquals("3", ((String[]) Phone.get(kept, "localScores"))[0]);
		assertEquals("无数据", ((String[]) Phone.get(kept, "localNames"))[1]);
	}

	@Test
	public void c_aLowScoreIsShownBelowTheFiveUntilTheBoardIsLeft() throws Exception {
		BattleCanvas battle = Phone.battle();
		Phone.press(battle, Phone.RIGHT_SOFT);
		ScoreBoardCanvas board = battle.scoreBoard;
		Phone.waitFor(() -> Phone.current() == board && board.screenState == 1);
		// The score is now 0, below all five rows, so it shows as a sixth row.
		Phone.press(board, Phone.LEFT_SOFT);
		assertEquals(0, board.screenState);
		String[] names = (String[]) Phone.get(board, "localNames");
		assertEquals(6, names.length);
		assertEquals("你本次积分", names[5]);
		assertEquals("0", ((String[]) Phone.get(board, "localScores"))[5]);
		Phone.press(board, Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.current() == battle);
		// Leaving the board drops the sixth row again.
		assertEquals(5, ((String[]) Phone.get(board, "localNames")).length);
	}

	@Test
	public void startSubmitInsertsAboveTheFirstRowItBeats() throws Exception {
		BattleCanvas battle = Phone.battle();
		ScoreBoardCanvas board = battle.scoreBoard;
		// Scores set by hand, from highest to lowest.
		Phone.set(board, "localScores", new String[] { "9", "7", "5", "3", "1" });
		// Score and place counted from 1: 10 beats 9 and goes first. 5 ties the third row and goes
		// below it, fourth. 1 ties the last and gets place 6, past the five, which is the only
		// case that is not a new entry.
		int[][] scoreAndPlace = { { 10, 1 }, { 6, 3 }, { 5, 4 }, { 2, 5 }, { 1, 6 } };
		for (int i = 0; i < scoreAndPlace.length; i++) {
			board.startSubmit(BattleCanvas.GAME_ID, scoreAndPlace[i][0]);
			assertEquals(scoreAndPlace[i][1], ((Integer) Phone.get(board, "insertIndex")).intValue());
			assertEquals(scoreAndPlace[i][1] != 6, ((Boolean) Phone.get(board, "isNewEntry")).booleanValue());
			// Each submit is left with right soft before the next starts.
			Phone.press(board, Phone.RIGHT_SOFT);
			Phone.waitFor(() -> Phone.current() == battle);
		}
	}

	@Test
	public void validateNameTakesEightAsciiOrFourChineseCharacters() throws Exception {
		ScoreBoardCanvas board = Phone.battle().scoreBoard;
		// Counting a Chinese character as two of 8 places, each good name comes to exactly 8,
		// while 中文名字五 comes to 10 and abcdefg中 to 9. The space in ab cdefg is refused. Every case
		// fits the field's limit of 8 characters.
		String[] good = { "abcdefgh", "中文名字", "ab中文cd" };
		String[] bad = { "", "中文名字五", "abcdefg中", "ab cdefg" };
		for (int i = 0; i < good.length + bad.length; i++) {
			String name = i < good.length ? good[i] : bad[i - good.length];
			Phone.set(board, "nameField", new TextField("", name, 8, TextField.ANY));
			assertEquals(name, i < good.length, Phone.call(board, "validateName"));
		}
	}
}
