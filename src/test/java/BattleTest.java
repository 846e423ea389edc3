/*
 * Drives the battle screen in a running emulator with key presses, then reads its fields, saved
 * record and painted pixels. The lettered tests run in name order on one MIDlet started once. Each
 * begins where the one before left the unit, cursor and score, so b_ to f_ depend on earlier
 * moves. The path and text tests sort after them and move nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What a player does on the battle screen, in the order of play, then the path and text rules it rests on */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	/**
	 * Colours as Phone.pixel returns them, with the alpha byte masked off.
	 */
	static final int GROUND = 0x3a9a3a;
	static final int WATER = 0x2a5ad0;
	static final int ROCK = 0x808080;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start("GTSMIDlet.jad");
	}

	@Test
	public void a_startShowsTheMapWithAnAnimatedObject() throws Exception {
		BattleCanvas battle = Phone.battle();
		// getMoveCost reads this same layer, so the cell at row 10, column 0 is impassable (20)
		// and the cell at row 0, column 0 costs 1.
		assertEquals(20, battle.map.tileIndex(1, 10, 0));
		assertEquals(1, battle.map.tileIndex(1, 0, 0));
		Image frame = Phone.frame(battle);
		assertEquals(GROUND, Phone.pixel(frame, 0, 0));
		assertEquals(WATER, Phone.pixel(frame, 0, 165));
		// the light on the map moves from frame to frame
		int seen = 0;
		for (int i = 0; i < 12; i++) {
			// Bit 0 is set by a ground pixel and bit 1 by any other colour, so 3 means both
			// appeared within the 12 frames.
			seen |= 1 << (Phone.pixel(Phone.frame(battle), 148, 100) == GROUND ? 0 : 1);
		}
		assertEquals(3, seen);
	}

	@Test
	public void b_walkGoesRoundTheTreesAndCountsItsCells() throws Exception {
		BattleCanvas battle = Phone.battle();
		// The cursor starts on the unit at (2,2), so this walk is 5 columns plus 1 row: 6 cells.
		walkTo(battle, 7, 3);
		assertEquals(6, battle.walked);
		// the trees stand at (6,4) and (7,4): the shortest way round takes 4 cells
		walkTo(battle, 7, 5);
		assertEquals(10, battle.walked);
		// save writes the column byte, then the row byte, then the int score.
		byte[] saved = new RecordStoreWrapper("battle").loadRecord(1);
		assertEquals(7, saved[0]);
		assertEquals(5, saved[1]);
	}

	@Test
	public void c_aCellBehindWallsIsRefused() throws Exception {
		BattleCanvas battle = Phone.battle();
		Phone.pressAction(battle, Canvas.RIGHT, 5);
		Phone.pressAction(battle, Canvas.UP, 2);
		assertEquals(12, battle.cursorCol);
		assertEquals(3, battle.cursorRow);
		// findPathWithNoWayIsNull shows (12,3) has no way in, so path stays null and walk does
		// nothing: cell and score stay as b_ left them.
		Phone.pressAction(battle, Canvas.FIRE, 1);
		Thread.sleep(500);
		assertEquals(7, battle.unitCol);
		assertEquals(5, battle.unitRow);
		assertEquals(10, battle.walked);
	}

	@Test
	public void d_theViewFollowsTheCursorDown() throws Exception {
		BattleCanvas battle = Phone.battle();
		assertEquals(0, battle.viewY);
		assertEquals(GROUND, Phone.pixel(Phone.frame(battle), 0, 150));
		// From row 3 to row 20: moveView brings the cursor's bottom edge onto the 320-pixel
		// screen, (20 + 1) * 16 - 320 = 16.
		Phone.pressAction(battle, Canvas.DOWN, 17);
		assertEquals(16, battle.viewY);
		Image frame = Phone.frame(battle);
		// With the view 16 pixels down, screen y 150 shows map y 166, just below the y 165 where
		// a_ found water.
		assertEquals(WATER, Phone.pixel(frame, 0, 150));
		assertEquals(GROUND, Phone.pixel(frame, 0, 180));
		// row 20, newly in view, holds the rock wall at column 12
		assertEquals(ROCK, Phone.pixel(frame, 200, 310));
	}

	@Test
	public void e_pauseMovesNothingUntilTheScreenComesBack() throws Exception {
		BattleCanvas battle = Phone.battle();
		GTSMIDlet.instance.pauseApp();
		int row = battle.cursorRow;
		// The loop takes and clears the key on every tick even while it skips moving, so this UP
		// is dropped, not kept for after the pause.
		battle.keyPressed(battle.getKeyCode(Canvas.UP));
		Thread.sleep(300);
		assertEquals(row, battle.cursorRow);
		GTSMIDlet.instance.startApp();
		Phone.pressAction(battle, Canvas.UP, 1);
		assertEquals(row - 1, battle.cursorRow);
	}

	@Test
	public void f_aRestartGoesOnWhereTheBattleStood() throws Exception {
		BattleCanvas old = Phone.battle();
		Phone.restart();
		// Setting running to false only asks the old loop to stop. The wait on its map covers the
		// loop's last step, map.clear.
		Phone.waitFor(() -> Boolean.FALSE.equals(Phone.get(old, "running")) && Phone.get(old.map, "tileData") == null);
		BattleCanvas battle = Phone.battle();
		assertTrue(battle != old);
		// The constructor reads record 1, saved at the end of b_; c_ found no path, and d_ and e_
		// moved only the cursor.
		assertEquals(7, battle.unitCol);
		assertEquals(5, battle.unitRow);
		assertEquals(10, battle.walked);
	}

	@Test
	public void findPathGoesRoundAWall() throws Exception {
		BattleCanvas battle = Phone.battle();
		// the rock wall stands in column 12 from row 14 to row 30
		byte[][] way = new PathFinder(battle.map, battle).findPath((short) 11, (short) 20, (short) 13, (short) 20);
		assertNotNull(way);
		int col = 11;
		int row = 20;
		boolean roundAnEnd = false;
		// findPath lists cells from the goal back and leaves out the start, so reading from the
		// end walks out from (11,20).
		for (int i = way.length - 1; i >= 0; i--) {
			assertEquals(1, Math.abs(way[i][0] - col) + Math.abs(way[i][1] - row));
			col = way[i][0];
			row = way[i][1];
			assertFalse(battle.getMoveCost((byte) row, (byte) col, (byte) 0) == 20);
			roundAnEnd |= row < 14 || row > 30;
		}
		assertTrue(roundAnEnd);
		// Up from row 20 to 13 is 7 cells, across 2, and down 7: 16 in all.
		assertEquals(13, col);
		assertEquals(20, row);
		// the shortest way, over the wall's top end at row 13
		assertEquals(16, way.length);
	}

	@Test
	public void findPathFromACellToItselfIsEmpty() throws Exception {
		BattleCanvas battle = Phone.battle();
		// The start cell is never in a path, so start equals goal gives an empty array, not null.
		assertEquals(0, new PathFinder(battle.map, battle).findPath((short) 3, (short) 3, (short) 3, (short) 3).length);
	}

	@Test
	public void findPathWithNoWayIsNull() throws Exception {
		BattleCanvas battle = Phone.battle();
		PathFinder finder = new PathFinder(battle.map, battle);
		assertNull(finder.findPath((short) 2, (short) 2, (short) 12, (short) 3));
		assertNull(finder.findPath((short) 2, (short) 2, (short) 5, (short) 10));
	}

	@Test
	public void textTableReadsAFileOver32767BytesAndNoFile() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A UTF-16 little-endian byte order mark, then 3000 entries in that encoding.
		bytes.write(new byte[] { -1, -2 });
		for (int i = 0; i < 3000; i++) {
			bytes.write(("line " + i + "\r\n").getBytes("UTF-16LE"));
		}
		// On the class path for loadText. Entries 0-9 take 8 chars, 10-99 take 9, 100-999 take 10
		// and the rest 11: 31890 chars, 63782 bytes with the mark.
		FileOutputStream out = new FileOutputStream("target/test-classes/long.txt");
		bytes.writeTo(out);
		out.close();
		TextTable text = new TextTable();
		text.loadText("long.txt");
		assertEquals(3000, text.lines.length);
		assertEquals("line 2999", text.lines[2999]);
		text = new TextTable();
		text.loadText("missing.txt");
		// A missing file gives an empty table, not null.
		assertEquals(0, text.lines.length);
	}

	static void walkTo(BattleCanvas battle, int col, int row) throws Exception {
		Phone.pressAction(battle, col < battle.cursorCol ? Canvas.LEFT : Canvas.RIGHT, Math.abs(col - battle.cursorCol));
		Phone.pressAction(battle, row < battle.cursorRow ? Canvas.UP : Canvas.DOWN, Math.abs(row - battle.cursorRow));
		Phone.pressAction(battle, Canvas.FIRE, 1);
		// walk drops the path on the tick after the last cell, so this waits for the whole walk to
		// end.
		Phone.waitFor(() -> battle.unitCol == col && battle.unitRow == row && Phone.get(battle, "path") == null);
	}
}
