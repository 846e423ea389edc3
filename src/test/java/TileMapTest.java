import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TileMap's format rules, on a 2 by 2 map written here: ground with an empty cell in a red
 * background colour, an object layer with an 8 by 8 image and unit.spr's sequence 1, and a
 * ground layer of unit sprites.
 */
public class TileMapTest {

	static TileMap map;
	static ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	@BeforeClass
	public static void writeAndLoadTheMap() throws Exception {
		Phone.start("GTSMIDlet.jad");
		// the battle paints into BattleCanvas's graphics, which sprites draw on; then the board
		// hides the battle, whose own map shares TileMap's static buffer
		Phone.frame(Phone.battle());
		OnlineTest.openBoard(Phone.LEFT_SOFT);
		map = new TileMap(32, 32, 16, 16);
		bytes.write("GTSMAP\0\0\0\0".getBytes());
		bytes.write(2);
		resource("png", "tiles");
		resource("spr", "unit");
		// tileCoords: 0 position and offset (0,0), 1 the layers' size, 2 a tile, 3 the object's
		// size, 4 the object's position
		shorts(new int[] { 5, 0, 0, 2, 2, 16, 16, 8, 8, 0, 16 });
		bytes.write(3);
		// layer 0, ground: one image part, the cell at row 0, column 1 empty
		bytes.write(new byte[] { 1, 0 });
		shorts(new int[] { 0, 1, 1 });
		bytes.write(new byte[] { 1, 0, 0 });
		shorts(new int[] { 0, 2, 0, -1, 0, 0 });
		// layer 1, objects: the image part at 8 by 8, then unit.spr (resource 1) in sequence 1
		bytes.write(new byte[] { 2, 0 });
		shorts(new int[] { 2 });
		bytes.write(2);
		shorts(new int[] { 2 });
		bytes.write(new byte[] { 1, 0, 0 });
		shorts(new int[] { 0, 3 });
		bytes.write(new byte[] { 2, 1 });
		shorts(new int[] { 1, 0, 0, 4, 0, 1, 0 });
		// layer 2, ground of sprites: every cell shows unit.spr
		bytes.write(new byte[] { 1, 0 });
		shorts(new int[] { 0, 1, 1 });
		bytes.write(new byte[] { 2, 1 });
		shorts(new int[] { 0, 0, 0, 0, 0 });
		// layer 0's background: fill, RGB565 red
		bytes.write(new byte[] { 1, 1, 1, 0 });
		shorts(new int[] { 0xF800, 0 });
		FileOutputStream out = new FileOutputStream("target/test-classes/test.map");
		bytes.writeTo(out);
		out.close();
		map.loadMap("/test.map", new int[] { 0, 1, 2 });
	}

	@Test
	public void objectsAndSpritesKeepTheMapsTilesSequencesAndColours() throws Exception {
		Image before = Image.createImage(32, 32);
		map.draw(before.getGraphics(), 0, 0);
		assertEquals(BattleTest.GROUND, Phone.pixel(before, 12, 4));
		// the background colour keeps its red
		assertEquals(0x1F0000, Phone.pixel(before, 20, 4));

		map.drawLayers(Image.createImage(32, 32).getGraphics(), 1, 0, 0, 0, 0, 32, 32);
		SpritePlayer unit = ((SpritePlayer[]) Phone.get(map, "sprites"))[0];
		assertEquals(1, unit.sequence);
		// an 8 by 8 object leaves the ground's tiles 16 by 16
		TileMap.dirty = true;
		Image after = Image.createImage(32, 32);
		map.draw(after.getGraphics(), 0, 0);
		assertEquals(BattleTest.GROUND, Phone.pixel(after, 12, 4));

		// a sprite cell finds the sprite its resource index names: the map has one sprite, and
		// resource index 1 would be past it
		map.drawLayers(Image.createImage(32, 32).getGraphics(), 2, 0, 0, 0, 0, 32, 32);
	}

	static void resource(String extension, String name) throws Exception {
		bytes.write(new byte[] { 0, (byte) name.length() });
		bytes.write((extension + name).getBytes("UTF-16LE"));
	}

	static void shorts(int[] values) {
		for (int i = 0; i < values.length; i++) {
			bytes.write(values[i]);
			bytes.write(values[i] >> 8);
		}
	}
}
