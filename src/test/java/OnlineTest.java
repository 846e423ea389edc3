/*
 * Runs the score board's online side against a ScoreServer on a free loopback port. That server
 * answers both the gateway named in a jad written here and the SMS address set as a system
 * property. The tests run in name order on one phone: a_ queries before this phone uploads, b_
 * uploads a 2-cell walk, c_ reads it back after a restart, and d_ and e_ break the connection.
 * assertRows reads the shown rows as rank, name and score triples, ending in one footer triple.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import scoreserver.ScoreServer;

/** The online score board against the score server and SMS stand-ins on a loopback port */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

	static ScoreServer server = new ScoreServer();

	@BeforeClass
	public static void startPhone() throws Exception {
		// Port 0 lets the system pick a free port, which start returns for the jad and the SMS
		// address.
		int port = server.start(0);
		File jad = File.createTempFile("online", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: GTS Battle, , GTSMIDlet\nMIDlet-Name: GTS Battle\nMIDlet-Vendor: GTS\n"
				+ "MIDlet-Version: 1.0.0\nScore-Gateway: 127.0.0.1:" + port + "\n");
		out.close();
		System.setProperty("sms.network", "http://127.0.0.1:" + port + "/sms");
		Phone.start(jad.getPath());
		// another phone's upload, 50 in this game
		server.receiveSms("FREE 0*SCO_1111_" + BattleCanvas.GAME_ID + "_N7370_50_bob_123456");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void a_aQueryBeforeAnyUploadSaysThereIsNone() throws Exception {
		ScoreBoardCanvas board = openBoard(Phone.LEFT_SOFT);
		Phone.pressAction(board, Canvas.FIRE, 1);
		// The first FIRE takes the board to state 8 and the second back to 0, the state a freshly
		// opened board shows.
		assertEquals(8, board.screenState);
		Phone.pressAction(board, Canvas.FIRE, 1);
		assertEquals(0, board.screenState);
		leave(board);
	}

	@Test
	public void b_anUploadShowsTheOnlineBoardWithYourRank() throws Exception {
		// From the start cell (2,2) this walk is 2 cells, the score this test uploads.
		BattleTest.walkTo(Phone.battle(), 4, 2);
		ScoreBoardCanvas board = openBoard(Phone.RIGHT_SOFT);
		Phone.pressAction(board, Canvas.FIRE, 1);
		Phone.waitFor(() -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		((TextField) form.get(0)).setString("安妮");
		// Sends the private OK command straight to the board's commandAction with the filled form.
		board.commandAction((Command) Phone.get(board, "okCommand"), form);
		Phone.waitFor(() -> Phone.current() == board);
		Phone.press(board, Phone.LEFT_SOFT);
		Phone.press(board, Phone.LEFT_SOFT);
		Phone.waitFor(() -> board.screenState == 4);
		assertTrue(((Boolean) Phone.get(board, "onlineLoaded")).booleanValue());
		// The other phone's 50 ranks first and this phone's 2 second, then the footer gives the
		// rank.
		assertRows(board, new String[] { "1", "bob", "50", "2", "安妮", "2", "", "您的排名：", "第 2" });
		leave(board);
	}

	@Test
	public void c_aQueryAfterARestartShowsYourBestScoreAndRank() throws Exception {
		Phone.restart();
		ScoreBoardCanvas board = query();
		// Same two rows; the footer now gives the best score and best online rank, both 2, kept
		// over the restart.
		assertRows(board, new String[] { "1", "bob", "50", "2", "安妮", "2", "", "您的最高分:2", "最高网络排名:2" });
		leave(board);
	}

	@Test
	public void d_withTheServerDownTheBoardSaysTheConnectionFailed() throws Exception {
		server.stop();
		ScoreBoardCanvas board = query();
		assertEquals("网络连接失败", ((String[]) Phone.get(board, "displayRows"))[0]);
		leave(board);
	}

	@Test
	public void e_anInfoFileWithoutCodeAndNumberFailsLikeTheConnection() throws Exception {
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers every path with status 200 and, through length -1, no body.
		empty.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		empty.start();
		// Aims the board's gateway field at this server instead of the score server.
		Phone.set(Phone.battle().scoreBoard, "gateway", "127.0.0.1:" + empty.getAddress().getPort());
		ScoreBoardCanvas board = query();
		empty.stop(0);
		assertEquals("网络连接失败", ((String[]) Phone.get(board, "displayRows"))[0]);
		leave(board);
	}

	@Test
	public void parseOnlineScoresReadsAListAndAnEmptyList() throws Exception {
		ScoreBoardCanvas board = new ScoreBoardCanvas(Display.getDisplay(GTSMIDlet.instance), Phone.battle());
		board.screenState = 2;
		// Three T: header lines, then two triples, so assertRows expects 9 / 3 - 1 = 2 rows.
		Phone.call(board, "parseOnlineScores", "T:|12\r\nT:3|4|\r\nT:\r\n1|bob|50|2|ann|12|");
		assertRows(board, new String[] { "1", "bob", "50", "2", "ann", "12", "", "您的排名：", "第 4" });
		// Header lines with nothing after them give no online rows and put the empty-list text in
		// the second display row.
		Phone.call(board, "parseOnlineScores", "T:|0\r\nT:1|1|\r\nT:\r\n");
		assertEquals(0, ((Integer) Phone.get(board, "onlineCount")).intValue());
		assertEquals("目前没有玩家", ((String[]) Phone.get(board, "displayRows"))[1]);
	}

	static ScoreBoardCanvas openBoard(int softKey) throws Exception {
		BattleCanvas battle = Phone.battle();
		Phone.press(battle, softKey);
		Phone.waitFor(() -> Phone.current() == battle.scoreBoard);
		return battle.scoreBoard;
	}

	/** 查看 on the local board, until the online board's state shows */
	static ScoreBoardCanvas query() throws Exception {
		ScoreBoardCanvas board = openBoard(Phone.LEFT_SOFT);
		Phone.pressAction(board, Canvas.FIRE, 1);
		Phone.waitFor(() -> board.screenState == 4);
		return board;
	}

	static void leave(ScoreBoardCanvas board) throws Exception {
		// Presses right soft once per screen level until the display leaves the board.
		while (Phone.current() == board) {
			Phone.press(board, Phone.RIGHT_SOFT);
		}
	}

	static void assertRows(ScoreBoardCanvas board, String[] rows) throws Exception {
		String[] shown = (String[]) Phone.get(board, "displayRows");
		// The last triple is the footer, so 9 expected entries mean 2 online rows; shown rows past
		// the expected ones are not checked.
		assertEquals(rows.length / 3 - 1, ((Integer) Phone.get(board, "onlineCount")).intValue());
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], shown[i]);
		}
	}
}
