import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The battle screen: the map with its objects, one unit and a cursor. The arrow keys move the
 * cursor and the view, FIRE walks the unit to the cursor's cell, the soft keys open the score
 * board.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {

	static final int GAME_ID = 1;
	static final int TILE_SIZE = 16;

	/** Sprite sheets, indexed by a sprite part's image byte */
	public static Image[] images;
	private static Graphics graphics;
	private static boolean screenLost;

	private Display display;
	TileMap map;
	SpritePlayer unit;
	private PathFinder pathFinder;
	private TextTable labels = new TextTable();
	private RecordStoreWrapper store = new RecordStoreWrapper("battle");
	ScoreBoardCanvas scoreBoard;
	private boolean running = true;
	private int gameAction;
	private int keyCode;
	int cursorCol, cursorRow;
	int unitCol = 2, unitRow = 2;
	int viewX, viewY;
	/** cells the unit has walked: the battle's score */
	int walked;
	private byte[][] path;
	private int pathStep;

	public BattleCanvas() {
		display = Display.getDisplay(GTSMIDlet.instance);
		try {
			images = new Image[] { Image.createImage("/sprites.png") };
		} catch (IOException e) {
			log("sprites.png: " + e);
		}
		map = new TileMap(getWidth(), getHeight(), TILE_SIZE, TILE_SIZE);
		map.loadMap("/battle.map", new int[] { 0, 1, 2 });
		pathFinder = new PathFinder(map, this);
		labels.loadText("battle.txt");
		byte[] saved = store.loadRecord(1);
		if (saved != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
				unitCol = in.readByte();
				unitRow = in.readByte();
				walked = in.readInt();
			} catch (IOException e) {
			}
		}
		unit = loadSprite("unit", unitCol * TILE_SIZE, unitRow * TILE_SIZE);
		cursorCol = unitCol;
		cursorRow = unitRow;
		moveView();
		scoreBoard = new ScoreBoardCanvas(display, this);
		new Thread(this).start();
	}

	public static void log(String line) {
		System.out.println(line);
	}

	/** Move cost of a cell, read from the terrain layer; 20 marks an impassable cell */
	public final int getMoveCost(byte row, byte col, byte type) {
		return map.tileIndex(1, row, col);
	}

	/**
	 * Reads a sprite's frame tables from "/name.spr": five tables in the order setFrameTables
	 * takes them, each a row count, then for each row its length and its values (bytes for the
	 * third table, shorts for the others).
	 */
	public static SpritePlayer loadSprite(String name, int x, int y) {
		SpritePlayer sprite = new SpritePlayer();
		try {
			DataInputStream in = new DataInputStream(BattleCanvas.class.getResourceAsStream("/" + name + ".spr"));
			sprite.setFrameTables(readShorts(in), readShorts(in), readBytes(in), readShorts(in), readShorts(in));
			in.close();
		} catch (Exception e) {
			log(name + ".spr: " + e);
		}
		sprite.reset(true, 1, 0, 0, 0);
		sprite.setPosition(x, y);
		return sprite;
	}

	private static short[][] readShorts(DataInputStream in) throws IOException {
		short[][] table = new short[in.readByte()][];
		for (int i = 0; i < table.length; i++) {
			table[i] = new short[in.readByte()];
			for (int j = 0; j < table[i].length; j++) {
				table[i][j] = in.readShort();
			}
		}
		return table;
	}

	private static byte[][] readBytes(DataInputStream in) throws IOException {
		byte[][] table = new byte[in.readByte()][];
		for (int i = 0; i < table.length; i++) {
			table[i] = new byte[in.readByte()];
			in.readFully(table[i]);
		}
		return table;
	}

	/**
	 * Draws the srcW by srcH part of the image at srcX, srcY to x, y on the Graphics being
	 * painted. manipulation: 0 none, 0x2000 mirror left-right, 0x4000 mirror top-bottom, 0xB4
	 * turned 180 degrees.
	 */
	public static void drawClipped(Image image, int srcX, int srcY, int srcW, int srcH, int x, int y, int manipulation) {
		int transform = Sprite.TRANS_NONE;
		switch (manipulation) {
		case 0x2000:
			transform = Sprite.TRANS_MIRROR;
			break;
		case 0x4000:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 0xB4:
			transform = Sprite.TRANS_ROT180;
			break;
		}
		graphics.setClip(x, y, srcW, srcH);
		graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void refreshScreen() {
		screenLost = false;
		TileMap.dirty = true;
		display.setCurrent(this);
		repaint();
	}

	public static void markScreenLost() {
		screenLost = true;
	}

	public final void releaseDisplay() {
		running = false;
	}

	public final void keyPressed(int keyCode) {
		gameAction = getGameAction(keyCode);
		this.keyCode = keyCode;
	}

	public final void run() {
		while (running) {
			// taken and cleared at once, so that a key pressed while this tick runs waits for the next
			int action = gameAction;
			int key = keyCode;
			gameAction = 0;
			keyCode = 0;
			if (!screenLost && isShown()) {
				if (key == -6) {
					scoreBoard.startView(GAME_ID);
				} else if (key == -7) {
					int score = walked;
					walked = 0;
					save();
					scoreBoard.startSubmit(GAME_ID, score);
				} else if (action == FIRE && path == null) {
					path = pathFinder.findPath((short) unitCol, (short) unitRow, (short) cursorCol, (short) cursorRow);
					pathStep = path == null ? 0 : path.length;
				} else if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
					cursorCol += action == LEFT ? -1 : action == RIGHT ? 1 : 0;
					cursorRow += action == UP ? -1 : action == DOWN ? 1 : 0;
					cursorCol = Math.max(0, Math.min(cursorCol, map.getHeight(1) - 1));
					cursorRow = Math.max(0, Math.min(cursorRow, map.getWidth(1) - 1));
					moveView();
				}
				walk();
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		map.clear();
	}

	/** One cell of the path a tick: findPath lists the cells from the goal back, so the last is walked first */
	private void walk() {
		if (path == null) {
			return;
		}
		if (pathStep > 0) {
			--pathStep;
			unitCol = path[pathStep][0];
			unitRow = path[pathStep][1];
			++walked;
			unit.updateAt(unitCol * TILE_SIZE, unitRow * TILE_SIZE, 1, true);
		} else {
			path = null;
			unit.updateAt(unitCol * TILE_SIZE, unitRow * TILE_SIZE, 0, false);
			save();
		}
	}

	private void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(unitCol);
			out.writeByte(unitRow);
			out.writeInt(walked);
			out.close();
		} catch (IOException e) {
		}
		store.saveRecord(1, bytes.toByteArray());
	}

	/** Keeps the cursor's cell in view and the view inside the map */
	private void moveView() {
		int maxX = map.getHeight(1) * TILE_SIZE - getWidth();
		int maxY = map.getWidth(1) * TILE_SIZE - getHeight();
		viewX = Math.max(Math.min(viewX, cursorCol * TILE_SIZE), (cursorCol + 1) * TILE_SIZE - getWidth());
		viewY = Math.max(Math.min(viewY, cursorRow * TILE_SIZE), (cursorRow + 1) * TILE_SIZE - getHeight());
		viewX = Math.max(0, Math.min(viewX, maxX));
		viewY = Math.max(0, Math.min(viewY, maxY));
	}

	public final void paint(Graphics g) {
		graphics = g;
		int w = getWidth();
		int h = getHeight();
		map.draw(g, viewX, viewY);
		map.drawLayers(g, 2, 0, 0, viewX, viewY, w, h);
		unit.paint(viewX, viewY);
		g.setClip(0, 0, w, h);
		g.setColor(0xFFFF00);
		g.drawRect(cursorCol * TILE_SIZE - viewX, cursorRow * TILE_SIZE - viewY, TILE_SIZE - 1, TILE_SIZE - 1);
		g.setColor(0xFFFFFF);
		g.drawString(labels.lines[0], 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(labels.lines[1], w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}
}
