/*
 * Loads a tile map resource and draws it. loadMap reads images, sprites, a shared table of
 * coordinate pairs, the requested layers and per-layer fill colours. Each layer is a grid of part
 * indices (type 1), a list of placed entries (type 2) or a bare index grid (type 3). drawLayers
 * paints a layer directly. draw paints layer 0 through a static off-screen buffer used as a
 * wrapping ring, so scrolling renders only newly exposed rows and columns before copying up to
 * four pieces of the buffer to the screen. loadMap must run before any drawing, since every lookup
 * goes through the tables it fills.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	/**
	 * Shared by all instances: the ring buffer that draw fills from layer 0 and copies to the
	 * screen.
	 */
	private static Image buffer;
	private static Graphics bufferGraphics;
	/**
	 * When true, the next draw rerenders every visible tile of layer 0 into the buffer.
	 */
	public static boolean dirty;
	/**
	 * Column and row range of layer 0 last rendered into the buffer, so draw renders only the ones
	 * that are new.
	 */
	private static int lastColStart;
	private static int lastColEnd;
	private static int lastRowStart;
	private static int lastRowEnd;
	/**
	 * Buffer size in pixels, always a whole number of tiles, so no tile crosses the wrap edge.
	 */
	private static int mapPixelWidth;
	private static int mapPixelHeight;
	/**
	 * Pairs read from the file, used as layer sizes, entry positions, image offsets or entry sizes
	 * depending on which table indexes them.
	 */
	private short[][] tileCoords;
	/**
	 * Per layer slot: for types 1 and 3 a grid of indices, -1 meaning empty, row after row with
	 * getHeight entries per row; for type 2, three shorts per entry.
	 */
	private short[][] tileData;
	/**
	 * Rows: 0 layer type, 1 the byte read after the type, 2 a per-type count or read flag, 3 the
	 * tileCoords index of the layer size, 4 fill colour, 5 the second colour short, 6 fill flag.
	 */
	private int[][] layerInfo;
	/**
	 * Per layer, one flag per part: 1 marks an image part and 2 a sprite part.
	 */
	private byte[][] tileFlags;
	/**
	 * Four shorts per part. For image parts slot 1 is an images index, slot 2 a tileCoords index
	 * for the offset inside the image and slot 3 one for the entry size; for sprite parts slot 0
	 * is the sprite and slot 1 the sequence.
	 */
	private short[][] tileParts;
	private Image[] images;
	private SpritePlayer[] sprites;
	private int imageCount;
	private int spriteCount;
	/**
	 * One column per animated type 2 entry: row 0 saved step, row 1 zero, row 2 sequence, row 3
	 * sprites index.
	 */
	private short[][] animState;
	private int animCount;
	private int tileWidth;
	private int tileHeight;
	private int viewWidth;
	private int viewHeight;

	/**
	 * Buffer size is the view size rounded down to whole tiles plus three tiles: width 240 or 250
	 * with 16-pixel tiles both give 288.
	 */
	public TileMap(final int width, final int height, final int tileWidth, final int tileHeight) {
		mapPixelWidth = width + tileWidth * 2 + (tileWidth - width % tileWidth);
		mapPixelHeight = height + tileHeight * 2 + (tileHeight - height % tileHeight);
		buffer = Image.createImage(mapPixelWidth, mapPixelHeight);
		bufferGraphics = buffer.getGraphics();
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Drops the loaded map data but leaves the static buffer as it is.
	 */
	public final void clear() {
		tileCoords = null;
		tileData = null;
		layerInfo = null;
		tileFlags = null;
		tileParts = null;
		images = null;
		sprites = null;
		animState = null;
		animCount = 0;
		imageCount = 0;
		spriteCount = 0;
	}

	private int getLayerType(final int layer) {
		return layerInfo[0][layer];
	}

	/**
	 * The layer's size pair from tileCoords; drawLayers and draw clamp rows against getWidth and
	 * columns against getHeight.
	 */
	public final int getWidth(final int layer) {
		return tileCoords[layerInfo[3][layer]][0];
	}

	public final int getHeight(final int layer) {
		return tileCoords[layerInfo[3][layer]][1];
	}

	private static int originX() {
		return 0;
	}

	private static int originY() {
		return 0;
	}

	/**
	 * Callers pass the row first and the column second, so the lookup is row times getHeight plus
	 * column. Type 2 layers throw.
	 */
	private int tileIndexAt(final int layer, final int col, final int row) {
		switch (getLayerType(layer)) {
		case 1:
		case 3:
			return tileData[layer][col * getHeight(layer) + row];
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The second short of an entry is its index into tileFlags and tileParts.
	 */
	private int entryPartIndex(final int layer, final int entry) {
		switch (getLayerType(layer)) {
		case 2:
			return tileData[layer][(entry << 1) + entry + 1];
		default:
			throw new IllegalArgumentException();
		}
	}

	private int getTileFlag(final int layer, final int col, final int row) {
		return tileFlags[layer][tileIndexAt(layer, col, row)];
	}

	private int getEntryFlag(final int layer, final int entry) {
		return tileFlags[layer][entryPartIndex(layer, entry)];
	}

	private short partValue(final int layer, final int col, final int row, final int part) {
		return partField(layer, part, getTileFlag(layer, col, row), tileIndexAt(layer, col, row));
	}

	private short entryPartValue(final int layer, final int entry, final int part) {
		return partField(layer, part, getEntryFlag(layer, entry), entryPartIndex(layer, entry));
	}

	/**
	 * Fields 1 to 4 are valid only for parts flagged 1 and fields 5 and 6 only for parts flagged
	 * 2; anything else throws. Part 3, field 2 reads tileParts[layer][13].
	 */
	private short partField(final int layer, final int field, final int type, final int index) {
		switch (type) {
		case 1:
			switch (field) {
			case 1:
				return tileParts[layer][index << 2];

			case 2:
				return tileParts[layer][(index << 2) + 1];

			case 3:
				return tileParts[layer][(index << 2) + 2];

			case 4:
				return tileParts[layer][(index << 2) + 3];

			default:
				throw new IllegalArgumentException();
			}

		case 2:
			switch (field) {
			case 5:
				return tileParts[layer][index << 2];

			case 6:
				return tileParts[layer][(index << 2) + 1];

			default:
				throw new IllegalArgumentException();
			}
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Lookup for type 3 layers only; any other type throws with the type and layer in the message.
	 */
	public final int tileIndex(final int layer, final int col, final int row) {
		switch (getLayerType(layer)) {
		case 3:
			return tileData[layer][col * getHeight(layer) + row];
		}
		throw new IllegalArgumentException(getLayerType(layer) + ", " + layer);
	}

	/**
	 * Draws the layer as seen from viewX, viewY with the view's corner at screenX, screenY. scrollX
	 * and scrollY are viewX - screenX and viewY - screenY, and they are subtracted from every drawn
	 * position. In type 1 layers the first column and row come from viewX and viewY, and width and
	 * height set how many tiles follow.
	 */
	public final void drawLayers(final Graphics g, final int layer, final int screenX, final int screenY, final int viewX, final int viewY, final int width, final int height) {
		final int scrollX = viewX - screenX;
		final int scrollY = viewY - screenY;
		switch (getLayerType(layer)) {
		case 1: {
			// With 16-pixel tiles, viewX 40 and width 240, columns 2 to 18 are drawn, fewer at the
			// layer's edge.
			int minCol = viewX / tileWidth;
			int maxCol = minCol + width / tileWidth + 1;
			if (maxCol >= getHeight(layer)) {
				maxCol = getHeight(layer) - 1;
			}
			int minRow = viewY / tileHeight;
			int maxRow = minRow + height / tileHeight + 1;
			if (maxRow >= getWidth(layer)) {
				maxRow = getWidth(layer) - 1;
			}
			int basePixelX = originX() + minCol * tileWidth;
			int basePixelY = originY() + minRow * tileHeight;
			int currentPixelX = basePixelX - scrollX;
			int currentPixelY = basePixelY - scrollY;

			// Runs before the tiles so they paint over the fill.
			fillBackground(g, layer, scrollX, scrollY, width, height);

			for (int row = minRow; row <= maxRow; ++row) {
				for (int col = minCol; col <= maxCol; ++col) {
					// Empty cells draw nothing but still move currentPixelX on.
					if (tileIndexAt(layer, row, col) != -1) {
						switch (getTileFlag(layer, row, col)) {
						case 1: {
							int imgIdx = partValue(layer, row, col, 3);
							short offsetX = tileCoords[imgIdx][0];
							short offsetY = tileCoords[imgIdx][1];
							g.setClip(currentPixelX, currentPixelY, tileWidth, tileHeight);
							g.clipRect(currentPixelX, currentPixelY, tileWidth, tileHeight);
							// The image is shifted by its tileCoords offset so only the clipped cell
							// shows.
							g.drawImage(images[partValue(layer, row, col, 2)], currentPixelX - offsetX, currentPixelY - offsetY, Graphics.TOP | Graphics.LEFT);
							break;
						}

						// The sprite paints at its own posX and posY; only the scroll is passed.
						case 2:
							sprites[partValue(layer, row, col, 5)].paint(scrollX, scrollY);
							break;
						}
					}
					currentPixelX += tileWidth;
				}
				// Back to the first column's x for the next row.
				currentPixelX = basePixelX - scrollX;
				currentPixelY += tileHeight;
			}
			break;
		}

		case 2: {
			// Each entry is three shorts, and its third short indexes tileCoords for the entry's
			// position.
			for (int i = 0, entry = 0, index = 0; i < tileData[layer].length; i += 3, ++entry) {
				index = tileData[layer][i + 2];
				final int pixelX = tileCoords[index][0] - scrollX;
				final int pixelY = tileCoords[index][1] - scrollY;
				switch (getEntryFlag(layer, entry)) {
				case 1: {
					int imgIdx = entryPartValue(layer, entry, 3);
					short offsetX = tileCoords[imgIdx][0];
					short offsetY = tileCoords[imgIdx][1];
					imgIdx = entryPartValue(layer, entry, 4);
					// The entry's own size; the map's tileWidth and tileHeight stay as they are.
					final int entryWidth = tileCoords[imgIdx][0];
					final int entryHeight = tileCoords[imgIdx][1];
					g.setClip(pixelX, pixelY, entryWidth, entryHeight);
					g.clipRect(pixelX, pixelY, entryWidth, entryHeight);
					g.drawImage(images[entryPartValue(layer, entry, 2)], pixelX - offsetX, pixelY - offsetY, Graphics.TOP | Graphics.LEFT);
					break;
				}

				case 2: {
					// An animated entry's first short is its animState column, set in loadLayer.
					// Its saved step is restored as both frame and step, advanced one tick and
					// drawn at the entry's position; animState[0] ends holding currentStep, which
					// the next advanceStep turns into currentFrame.
					index = tileData[layer][i];
					final SpritePlayer spritePlayer = sprites[animState[3][index]];
					spritePlayer.sequence = animState[2][index];
					spritePlayer.setFrame(animState[0][index], animState[0][index]);
					spritePlayer.advanceStep(spritePlayer.sequence);
					spritePlayer.setPosition(tileCoords[tileData[layer][i + 2]][0], tileCoords[tileData[layer][i + 2]][1]);
					spritePlayer.paint(scrollX, scrollY);
					animState[0][index] = spritePlayer.currentFrame;
					animState[0][index] = spritePlayer.currentStep;
					break;
				}

				default:
					throw new IllegalArgumentException(getEntryFlag(layer, entry) + ", " + layer + ", " + entry);
				}
			}
			break;
		}

		// Type 3 layers hold only an index grid and draw nothing here.
		case 3:
			break;
		}
	}

	private void fillBackground(final Graphics g, final int layer, final int x, final int y, final int width, final int height) {
		// Only layers whose fill flag is 1 are filled, and the previous colour is restored
		// afterwards.
		if (layerInfo[6][layer] == 1) {
			final int r = g.getColor();
			g.setClip(x, y, width, height);
			g.clipRect(x, y, width, height);
			g.setColor(layerInfo[4][layer]);
			g.fillRect(x, y, width, height);
			g.setColor(r);
		}
	}

	public final void loadMap(final String name, final int[] layerIds) {
		try {
			final DataInputStream dataStream = new DataInputStream(this.getClass().getResourceAsStream(name));
			
			dataStream.skipBytes(10);
			
			// Load images & sprites
			
			imageCount = 0;
			spriteCount = 0;
			Image[] tempImages = new Image[5];
			SpritePlayer[] tempSprites = new SpritePlayer[5];
			final int n = dataStream.readByte();
			// indexMapping[i] is the position of file resource i in images or in sprites,
			// whichever it went to. Each resource is a skipped byte, a name length, a
			// three-character extension and then the name, with characters as little-endian
			// shorts.
			final int[] indexMapping = new int[n];
			
			for (int i = 0; i < n; ++i) {
				final StringBuffer buffer = new StringBuffer();
				dataStream.skipBytes(1);
				final byte nameLength = dataStream.readByte();
				
				int c = 3;
				while (--c >= 0) {
					buffer.append((char) readShort(dataStream));
				}
				
				// The name characters are inserted in front of ".png" one by one: with length 3
				// and characters a, b, c the buffer goes a.png, ab.png, abc.png, then /abc.png.
				if (buffer.toString().equals("png")) {
					buffer.insert(0, ".");
					c = nameLength;
					while (--c >= 0) {
						buffer.insert(nameLength - c - 1, (char) readShort(dataStream));
					}
					buffer.insert(0, "/");

					if (imageCount == tempImages.length) {
						final Image[] newImages = new Image[imageCount + 5];
						System.arraycopy(tempImages, 0, newImages, 0, imageCount);
						tempImages = newImages;
					}
					// The index is taken before createImage runs, so a failed image leaves a null
					// slot but still advances imageCount, keeping indexMapping in step with the
					// file order.
					try {
						tempImages[imageCount++] = Image.createImage(buffer.toString());
					} catch (Exception e) {
					}
					indexMapping[i] = imageCount - 1;
				} else {
					// Other resources keep only the name, and the SpritePlayer that
					// BattleCanvas.loadSprite returns for it is stored.
					buffer.delete(0, buffer.length());
					c = nameLength;
					while (--c >= 0) {
						buffer.insert(nameLength - c - 1, (char) readShort(dataStream));
					}
					if (spriteCount == tempSprites.length) {
						final SpritePlayer[] newSpritePlayer = new SpritePlayer[spriteCount + 5];
						System.arraycopy(tempSprites, 0, newSpritePlayer, 0, spriteCount);
						tempSprites = newSpritePlayer;
					}
					tempSprites[spriteCount++] = BattleCanvas.loadSprite(buffer.toString(), 0, 0);
					indexMapping[i] = spriteCount - 1;
				}
			}

			// Trim the grown arrays to the counts actually loaded.
			images = new Image[imageCount];
			System.arraycopy(tempImages, 0, images, 0, imageCount);

			sprites = new SpritePlayer[spriteCount];
			System.arraycopy(tempSprites, 0, sprites, 0, spriteCount);

			// Load map
			
			final short n2 = readShort(dataStream);
			tileCoords = new short[n2][2];
			for (int i = 0; i < n2; ++i) {
				tileCoords[i][0] = readShort(dataStream);
				tileCoords[i][1] = readShort(dataStream);
			}
			
			final int numLayers = dataStream.readByte();
			final int numValidLayers = layerIds.length;
			tileData = new short[numValidLayers][];
			layerInfo = new int[7][numValidLayers];
			tileFlags = new byte[numValidLayers][];
			tileParts = new short[numValidLayers][];

			
			// Every file layer is read in order. A layer listed in layerIds moves the slot on and
			// is kept; any other is read into the same slot and overwritten by the next. With
			// layerIds {0, 2} and three layers, layer 0 stays in slot 0, while layer 1 is read
			// into slot 1 and replaced by layer 2. layerIds must be ascending, and reading stops
			// once every listed layer is loaded.
			int currentLayerSlot = 0;
			for (int j = 0, next = 0; j < numLayers && next < layerIds.length; ++j) {
				if (j == layerIds[next]) {
					loadLayer(dataStream, currentLayerSlot, indexMapping);
					++next;
				} else {
					loadLayer(dataStream, currentLayerSlot, indexMapping);
				}
				currentLayerSlot = next;
			}

			// Layer background colours and fill flags
			final int numGroups = dataStream.readByte();
			for (int i = 0; i < numGroups; ++i) {
				final byte numOfLayers = dataStream.readByte();
				for (int j = 0; j < numOfLayers; ++j) {
					final short fill = dataStream.readByte();
					final short layer = dataStream.readByte();
					final short r = readShort(dataStream);
					final short g = readShort(dataStream);
					if (layer < layerInfo[0].length) {
						// The top five bits of r go to bits 16 to 20, the next six to bits 8 to 13
						// and the low five stay in place: r 0xF800 gives 0x1F0000.
						layerInfo[4][layer] = (r << 5 & 0x1F0000) + (r << 3 & 0x3F00) + (r & 0x1F);
						layerInfo[5][layer] = g;
						layerInfo[6][layer] = fill;
					}
				}
			}
			dataStream.close();
			System.gc();
			// Forces the next draw to rerender the whole buffer from the new layer 0.
			dirty = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Reads one layer into slot currentLayer: a type byte, a second byte, then data for that type.
	 * Any exception, including an unknown type, is caught here, and loadMap goes on reading from
	 * wherever the stream stopped.
	 */
	private void loadLayer(final DataInputStream dataStream, final int currentLayer, final int[] indexMapping) {
		try {
			layerInfo[0][currentLayer] = dataStream.readByte();
			layerInfo[1][currentLayer] = dataStream.readByte();
			switch (layerInfo[0][currentLayer]) {
			// Type 2: an entry count, a byte kept in layerInfo[2], the parts, then three shorts
			// per entry.
			case 2: {
				final int totalTile = readShort(dataStream) * 3;
				final int numOfParts = dataStream.readByte();
				layerInfo[2][currentLayer] = numOfParts;
				tileData[currentLayer] = new short[totalTile];
				loadTileParts(dataStream, currentLayer, currentLayer, indexMapping);
				// animState is sized once, by the first type 2 layer read, and grows by 20 columns
				// when full; animCount keeps counting across layers.
				if (animState == null) {
					animState = new short[4][totalTile / 3];
				}
				for (int i = 0, entry = 0; i < totalTile;) {
					tileData[currentLayer][i++] = readShort(dataStream);
					tileData[currentLayer][i++] = readShort(dataStream);
					tileData[currentLayer][i++] = readShort(dataStream);
					// The flag is found through the entry's second short, which was just read, so
					// the parts must be loaded first.
					switch (getEntryFlag(currentLayer, entry)) {
					case 2:
						if (animCount == animState[0].length) {
							final short[][] newAnimState = new short[4][animCount + 20];
							for (int row = 0; row < 4; ++row) {
								System.arraycopy(animState[row], 0, newAnimState[row], 0, animCount);
							}
							animState = newAnimState;
						}
						animState[0][animCount] = 0;
						animState[1][animCount] = 0;
						animState[2][animCount] = entryPartValue(currentLayer, entry, 6);
						// Field 5 still holds the file resource index here, since loadTileParts
						// leaves sprite parts of type 2 layers unmapped; it is turned into a
						// sprites position. With no match row 3 keeps the 0 it was created with.
						for (int j = indexMapping.length; --j >= 0;) {
							if (entryPartValue(currentLayer, entry, 5) == j) {
								animState[3][animCount] = (short)indexMapping[j];
								break;
							}
						}
						// The first short is replaced: the animState column for animated entries,
						// -1 for the rest.
						tileData[currentLayer][i - 3] = (short)animCount;
						++animCount;
						break;					
					default:
						tileData[currentLayer][i - 3] = -1;
						break;
					}
					++entry;
				}
				break;
			}

			// Type 1: a short kept in layerInfo[2], the tileCoords index of the grid size, the
			// parts, then one short per cell; a size pair of 10 and 20 gives 200 cells.
			case 1: {
				final short tileSetWidth = readShort(dataStream);
				final short sizeIndex = readShort(dataStream);
				layerInfo[2][currentLayer] = tileSetWidth;
				layerInfo[3][currentLayer] = sizeIndex;
				final int totalTile2 = tileCoords[sizeIndex][0] * tileCoords[sizeIndex][1];
				tileData[currentLayer] = new short[totalTile2];
				loadTileParts(dataStream, currentLayer, currentLayer, indexMapping);
				for (int i = 0; i < totalTile2; ++i) {
					tileData[currentLayer][i] = readShort(dataStream);
				}
				break;
			}

			// Type 3: bit 0 of readType reads one signed byte per cell, else bit 1 reads one short
			// per cell; with neither bit set the layer is rejected.
			case 3: {
				final byte readType = dataStream.readByte();
				final short sizeIndex = readShort(dataStream);
				layerInfo[2][currentLayer] = readType;
				layerInfo[3][currentLayer] = sizeIndex;
				final int totalTile3 = tileCoords[sizeIndex][0] * tileCoords[sizeIndex][1];
				tileData[currentLayer] = new short[totalTile3];
				if ((readType & 0x1) != 0x0) {
					for (int i = 0; i < totalTile3; ++i) {
						tileData[currentLayer][i] = dataStream.readByte();
					}
					break;
				}
				if ((readType & 0x2) != 0x0) {
					for (int i = 0; i < totalTile3; ++i) {
						tileData[currentLayer][i] = readShort(dataStream);
					}
					break;
				}
				throw new IllegalArgumentException();
			}

			default:
				throw new IllegalArgumentException();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads a part count, then for each part a flag byte followed by two bytes and two shorts when
	 * bit 0 is set, or one byte and one short otherwise with the last two slots left 0. i always
	 * advances by 4 per part.
	 */
	private void loadTileParts(final DataInputStream dataStream, final int flagLayer, final int partLayer, final int[] indexMapping) {
		try {
			final short numOfParts = readShort(dataStream);
			tileFlags[flagLayer] = new byte[numOfParts];
			tileParts[partLayer] = new short[numOfParts << 2];
			for (int n4 = 0, i = 0; n4 < numOfParts; ++n4) {
				tileFlags[flagLayer][n4] = dataStream.readByte();
				if ((tileFlags[flagLayer][n4] & 0x1) != 0x0) {
					tileParts[partLayer][i++] = dataStream.readByte();
					tileParts[partLayer][i++] = dataStream.readByte();
					tileParts[partLayer][i++] = readShort(dataStream);
					tileParts[partLayer][i++] = readShort(dataStream);
				} else {
					tileParts[partLayer][i++] = dataStream.readByte();
					tileParts[partLayer][i++] = readShort(dataStream);
					i += 2;
				}
				// The file resource index of the part just read, slot 1 of an image part or slot 0 of a
				// sprite part, is turned into an images or sprites position; type 2 layers map their
				// sprite parts into animState themselves. Values outside indexMapping stay as read.
				final int slot = (tileFlags[flagLayer][n4] & 0x1) != 0x0 ? i - 3 : layerInfo[0][partLayer] != 2 ? i - 4 : -1;
				for (int j = indexMapping.length; slot >= 0 && --j >= 0;) {
					if (tileParts[partLayer][slot] == j) {
						tileParts[partLayer][slot] = (short)indexMapping[j];
						break;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	// Little-endian 16-bit value
	private static short readShort(final DataInputStream in) throws EOFException, IOException {
		final int ch1 = in.read() & 0xff;
		final int ch2 = in.read() & 0xff;
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		}
		// Bytes 0x34 then 0x12 give 0x1234.
		return (short) ((ch2 << 8) + ch1);
	}

	/**
	 * Renders layer 0 through the ring buffer. startX and startY are the first visible column and
	 * row; the range runs one tile past the view, clamped to the layer.
	 */
	public final void draw(final Graphics g, int viewStartX, int viewStartY) {
		final int startX = viewStartX / tileWidth;
		final int startY = viewStartY / tileHeight;
		int maxCol = startX + viewWidth / tileWidth + 1;
		int maxRow = startY + viewHeight / tileHeight + 1;
		if (maxRow >= getWidth(0)) {
			maxRow = getWidth(0) - 1;
		}
		if (maxCol >= getHeight(0)) {
			maxCol = getHeight(0) - 1;
		}
		
		if (dirty) {
			dirty = false;
			drawWrappedTiles(bufferGraphics, startX, startY, maxCol, maxRow);
			lastColStart = startX;
			lastRowStart = startY;
			lastColEnd = maxCol;
			lastRowEnd = maxRow;
		}
		
		// Only newly exposed columns are rendered: moving right, from one past the old end to
		// maxCol; moving left, from startX to one before the old start. With 16-pixel tiles and a
		// 240 view, scrolling x from 32 to 48 moves the range from 2-18 to 3-19 and renders column
		// 19 only.
		if (lastColStart != startX) {
			int first = 0;
			int last = 0;
			if (lastColStart < startX) {
				first = lastColEnd + 1;
				last = maxCol;
			} else {
				first = startX;
				last = lastColStart - 1;
			}
			drawWrappedTiles(bufferGraphics, first, startY, last, maxRow);
			lastColStart = startX;
			lastColEnd = maxCol;
		}
		
		// Runs after the column update and spans the new column range, so a diagonal scroll also
		// fills the corner tiles.
		if (lastRowStart != startY) {
			int first = 0;
			int last = 0;
			if (lastRowStart < startY) {
				first = lastRowEnd + 1;
				last = maxRow;
			} else {
				first = startY;
				last = lastRowStart - 1;
			}
			drawWrappedTiles(bufferGraphics, startX, first, maxCol, last);
			lastRowStart = startY;
			lastRowEnd = maxRow;
		}
		
		// The view's edges as positions inside the buffer; when one wraps past the buffer's end,
		// the view is copied in two or four pieces. With a 288-pixel buffer, a 240 view and
		// viewStartX 100, rightX is 52: 188 pixels from buffer x 100 go to screen x 0 and 52 from
		// buffer x 0 go to screen x 188.
		int leftX = viewStartX % mapPixelWidth;
		int topY = viewStartY % mapPixelHeight;
		int rightX = (viewStartX + viewWidth) % mapPixelWidth;
		int bottomY = (viewStartY + viewHeight) % mapPixelHeight;

		if (rightX > leftX) {
			if (bottomY > topY) {
				drawImageRegion(g, leftX, topY, viewWidth, viewHeight, 0, 0);
			} else {
				drawImageRegion(g, leftX, topY, viewWidth, viewHeight - bottomY, 0, 0);
				drawImageRegion(g, leftX, 0, viewWidth, bottomY, 0, viewHeight - bottomY);
			}
		} else {
			if (bottomY > topY) {
				drawImageRegion(g, leftX, topY, viewWidth - rightX, viewHeight, 0, 0);
				drawImageRegion(g, 0, topY, rightX, viewHeight, viewWidth - rightX, 0);
			} else {
				drawImageRegion(g, leftX, topY, viewWidth - rightX, viewHeight - bottomY, 0, 0);
				drawImageRegion(g, leftX, 0, viewWidth - rightX, bottomY, 0, viewHeight - bottomY);
				drawImageRegion(g, 0, topY, rightX, viewHeight - bottomY, viewWidth - rightX, 0);
				drawImageRegion(g, 0, 0, rightX, bottomY, viewWidth - rightX, viewHeight - bottomY);
			}
		}
	}

	/**
	 * Clips to the destination rectangle and shifts the buffer so buffer point x, y lands on
	 * destX, destY.
	 */
	private static void drawImageRegion(final Graphics g, final int x, final int y, final int w, final int h, final int destX, final int destY) {
		g.setClip(destX, destY, w, h);
		g.clipRect(destX, destY, w, h);
		g.drawImage(buffer, destX - x, destY - y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Renders layer 0 rows startY to endY and columns startX to endX into the buffer at each
	 * tile's map position modulo the buffer size, with empty cells given the layer fill. Since the
	 * buffer is a whole number of tiles, one subtraction on each step keeps a tile from straddling
	 * the wrap.
	 */
	private void drawWrappedTiles(final Graphics g, final int startX, final int startY, final int endX, final int endY) {
		int pixelY = startY * tileHeight % mapPixelHeight;
		for (int i = startY, pixelX = 0; i <= endY; ++i) {
			pixelX = startX * tileWidth % mapPixelWidth;
			for (int j = startX; j <= endX; ++j) {
				g.setClip(pixelX, pixelY, tileWidth, tileHeight);
				g.clipRect(pixelX, pixelY, tileWidth, tileHeight);
				if (tileIndexAt(0, i, j) != -1) {
					final int imgIdx = partValue(0, i, j, 3);
					g.drawImage(images[partValue(0, i, j, 2)], pixelX - tileCoords[imgIdx][0], pixelY - tileCoords[imgIdx][1], Graphics.TOP | Graphics.LEFT);
				} else {
					fillBackground(g, 0, pixelX, pixelY, tileWidth, tileHeight);
				}
				if ((pixelX += tileWidth) >= mapPixelWidth) {
					pixelX -= mapPixelWidth;
				}
			}
			if ((pixelY += tileHeight) >= mapPixelHeight) {
				pixelY -= mapPixelHeight;
			}
		}
	}
}
