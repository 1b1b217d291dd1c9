/*
 * Builds MIDP images from a packed resource archive by assembling a complete palette PNG in
 * memory. It reads an image's index entry, palette and run-length coded pixels, applies colour
 * scaling, flips, quarter turns and resampling, and writes the pixels as a fixed-Huffman deflate
 * stream with Adler-32 and chunk checksums before passing the bytes to Image.createImage. Entries
 * marked as vector data are instead turned into a command list that drawVectors renders as
 * triangle fans, rectangles and lines. loadFrame, loadGrid and loadCells create sprites, and
 * drawAt, drawFrame and drawCell place them using anchor offsets, screen culling and mirror
 * transforms. Decode settings and results (scales, flags, target size, frame and raw sizes, cache,
 * open stream) live in static fields shared by every load and persist until resetState or the next
 * decode.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PngSprite {

	/**
	 * Decoded image; it stays null for vector entries, because decodeImage returns null after
	 * buildCommands, and for load modes other than 0.
	 */
	Image image;
	/**
	 * Selects the load path. loadFrame and loadCells decode only in mode 0; any other value leaves
	 * image null. Each new sprite copies the current value into drawMode.
	 */
	static byte loadMode = 0;
	byte drawMode = loadMode;
	/**
	 * loadCells sets this to 1 before decoding, so that buildCommands splits vector data into
	 * per-cell frames.
	 */
	byte gridded = 0;
	/**
	 * Grid shape used by drawCell: frameCount cells of cellWidth × cellHeight, laid out columns
	 * across. The defaults of 1 describe a single cell.
	 */
	int frameCount = 1;
	int columns = 1;
	int rows = 1;
	int cellWidth = 1;
	int cellHeight = 1;
	/**
	 * Frame table, present when the image's type byte is -1. table[0] is the entry count and
	 * table[1] the column count drawCell uses to locate cells. table[3] and table[4] are the
	 * columns and rows loadCells reports. table[8 + n] maps logical cell n to a physical cell, and
	 * 255 there means nothing is drawn.
	 */
	boolean hasTable = false;
	byte table[] = null;
	/**
	 * When set, the second decode pass records palette colours at the (col, row) pairs in
	 * recolorPoints into recolorValues. decodeImage clears it once it reaches the pixel passes.
	 */
	static boolean recolor = false;
	static int[] recolorValues;
	static short[] recolorPoints;
	/**
	 * Per-channel palette multipliers in which 256 keeps the colour unchanged. When flag 16 is
	 * set, each value instead packs three 8-bit weights (see decodeImage).
	 */
	static int redScale = 256;
	static int greenScale = 256;
	static int blueScale = 256;
	/**
	 * Decode options. Bit 1 mirrors x, bit 2 mirrors y, and bits 4 and 8 together count quarter
	 * turns. Bit 16 mixes channels, 0x1000 blanks alternate pixels and 0x2000 replaces palette
	 * colours. drawVectors reads its own copy of the flags from the command header.
	 */
	static int flags = 0;
	/**
	 * Output size for nearest-neighbour resampling; -1 or 0 disables it. A value of 1 divides by
	 * zero, so that decode returns a blank image.
	 */
	static int targetWidth = -1;
	static int targetHeight = -1;
	/**
	 * Cache of one decode's intermediate state. While cacheState is 1, the next decode copies its
	 * buffer, pixels, mask and palette maps here and sets cacheState to 2. While it stays 2, every
	 * decode reuses this state instead of reading the archive, whatever image number is passed.
	 * cacheInfo holds the mask flag, the palette start, the position after the pixel chunk type
	 * and the checksum start.
	 */
	static byte[] cacheBytes = null;
	static byte cacheState = 0;
	static byte[] cacheData = null;
	static int[] cacheInfo = null;
	static byte[] cacheAlpha = null;
	static int[] cacheFlags = null;
	static int[] cacheIndices = null;
	int imageNumber = -1;
	/**
	 * Culling bounds, taken from GameScreen's screen size when the class loads.
	 */
	static final int clipWidth = GameScreen.screenWidth;
	static final int clipHeight = GameScreen.screenHeight;
	/**
	 * Drawn size in pixels after any quarter turn, copied from frameW and frameH.
	 */
	short width = -1;
	short height = -1;
	/**
	 * True for archive entries whose type byte is 254; draw calls then return at once.
	 */
	boolean empty = false;
	boolean vectorMode = false;
	/**
	 * Vector command list in the layout drawVectors reads; null for bitmap sprites.
	 */
	byte[] commands = null;
	/**
	 * Per-image size bytes from the archive index; decodeImage allocates buffer[n] × 1024 bytes
	 * for image n. Holds at most 96 entries.
	 */
	static final byte[] buffer = new byte[96];
	/**
	 * Copied to offsets 0-43 of every assembled image. decodeImage patches the size fields at
	 * 18-19 and 22-23, their checksum at 29-32 and the palette length at 35-36. Offsets 41-43 act
	 * as palette entry 0.
	 */
	private static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 8, 0, 0, 0, 8, 8, 3, 0, 0, 0, -13, -47, 78, -71, 0, 0, 0, 90, 80, 76, 84, 69, -127, 0, -127};
	/**
	 * The first 13 bytes are written after the palette checksum, the remaining 12 after the
	 * pixel-data checksum.
	 */
	private static final byte[] pngTrailer = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	private static final byte[] transparentKey = {-1, -1};
	/**
	 * Results of the last decode, shared with callers. frameW and frameH are the output size,
	 * rawWidth and rawHeight the stored size, and colorType the pixel format (3 means packed 4-bit
	 * values, 4 one byte per pixel).
	 */
	static short frameW = -1;
	static short frameH = -1;
	static short rawWidth = -1;
	static short rawHeight = -1;
	static byte colorType = -1;
	/**
	 * Offsets read when the type byte lies in 32..63, stored minus 32.
	 */
	static short extraX = 0;
	static short extraY = 0;
	/**
	 * Archive base name; the data files are this path followed by a letter, starting at A.
	 */
	private static String resourcePath = "/i";
	/**
	 * Read position within the current 32768-byte archive file, and that file's letter.
	 */
	private static int chunkIndex = 0;
	private static int chunkOffset = 0;
	private static char chunkLetter = 'A';
	static InputStream stream;
	/**
	 * Supplies the top byte of colours sampled into recolorValues and the base value added to
	 * every colour in drawVectors.
	 */
	public static int defaultColor = 0xFF000000;

	/**
	 * The field initializer and this constructor both copy loadMode at construction, so later
	 * changes to loadMode do not affect existing sprites.
	 */
	PngSprite() {
		drawMode = loadMode;
	}

	// Accept a byte value (-128 to 127) and convert it to
	// 0 - 255 unsigned value.
	private static short unsigned(byte value) {
		short result = value;
		if (result < 0) {
			result += 256;
		}
		return result;
	}

	/**
	 * Maps 128..255 to -128..-1 so readByte results fit in a byte; for example, 200 becomes -56.
	 */
	static final byte toSignedByte(int value) {
		if (value > 127) {
			value -= 256;
		}
		return (byte) value;
	}

	/**
	 * The scales take effect on the next decode. 256 keeps a channel and 128 halves it; with flag
	 * 16 set, each value packs three weights.
	 */
	static void setColorScale(int r, int g, int b) {
		redScale = r;
		greenScale = g;
		blueScale = b;
	}

	static void setFlags(int flagValue) {
		flags = flagValue;
	}

	/**
	 * Restores neutral scales, flags and target size. recolor and the cache are not touched.
	 */
	static void resetState() {
		redScale = 256;
		greenScale = 256;
		blueScale = 256;
		flags = 0;
		targetWidth = -1;
		targetHeight = -1;
	}

	/**
	 * Decodes one whole image with the current static settings, then copies the frame size it
	 * produced into the sprite. Garbage collection runs before and after the decode because it
	 * allocates large temporary buffers.
	 */
	static PngSprite loadFrame(int imageNum) {
		collectGarbage();
		PngSprite out = new PngSprite();
		out.imageNumber = imageNum;
		switch (loadMode) {
		case 0:
			out.image = decodeImage(imageNum, transparentKey, redScale, greenScale, blueScale, targetWidth, targetHeight, flags, out);
			out.height = frameH;
			out.width = frameW;
			break;
		default:
			break;
		}
		collectGarbage();
		return out;
	}

	/**
	 * With true, readHeaderSize returns the table-based size when the image has a frame table and
	 * the stored size otherwise. Dividing by the given columns and rows gives the cell size; for
	 * example, 128×64 split 4×2 gives 32×32 cells.
	 */
	static PngSprite loadGrid(int imageNum, int frames, int cols, int rows) {
		short[] dimensions = readHeaderSize(imageNum, true);
		PngSprite sprite = loadCells(imageNum, frames, dimensions[0] / cols, dimensions[1] / rows);
		return sprite;
	}

	/**
	 * Cell size is set before decoding because buildCommands reads it when it splits vector data.
	 * After decoding, columns and rows are rounded up (100 pixels wide with 32-pixel cells gives 4
	 * columns) and frames is clamped to the cell count. A frame table, if present, then overrides
	 * columns and rows.
	 */
	private static PngSprite loadCells(int imageNum, int frames, int cellW, int cellH) {
		readHeaderSize(imageNum, false);
		collectGarbage();
		PngSprite out = new PngSprite();
		out.imageNumber = imageNum;
		switch (loadMode) {
		case 0:
			out.cellWidth = cellW;
			out.cellHeight = cellH;
			out.gridded = 1;
			out.image = decodeImage(imageNum, transparentKey, redScale, greenScale, blueScale, targetWidth, targetHeight, flags, out);
			out.gridded = 1;
			out.height = frameH;
			out.width = frameW;
			out.columns = divideRoundUp(out.width, out.cellWidth);
			out.rows = divideRoundUp(out.height, out.cellHeight);
			if (frames > out.columns * out.rows)
				frames = out.columns * out.rows;
			out.frameCount = frames;
			break;
		default:
			break;
		}
		if (out.hasTable) {
			out.columns = (int)unsigned(out.table[3]);
			out.rows = (int)unsigned(out.table[4]);
		}
		return out;
	}

	/**
	 * Ceiling division for non-negative values: 50 and 16 give 4, and 48 and 16 give 3. A zero
	 * divisor yields 1.
	 */
	private static int divideRoundUp(int p, int q) {
		int o;
		if (q != 0) {
			o = p;
			if (p % q > 0) {
				o -= o % q;
				o += q;
			}
			o /= q;
		} else {
			o = 1;
		}
		return o;
	}

	/**
	 * A null sprite draws nothing.
	 */
	static final void drawFrame(Graphics g, PngSprite png, int x, int y, int drawTransform) {
		if (png == null)
			return;
		png.drawAt(g, x, y, drawTransform);
	}

	/**
	 * Draws one cell of a grid sprite. cellNum is checked against frameCount, or remapped through
	 * the frame table. The position is then shifted by the anchor bits, the cell is skipped if it
	 * lies off screen, and its region is drawn with the requested mirror.
	 */
	final void drawCell(Graphics g, int cellNum, int x, int y, int drawTransform) {
		if (empty)
			return;
		int cols = columns;
		if (hasTable) {
			// Cell numbers at or past the table's entry count draw nothing.
			if (cellNum >= unsigned(table[0])) {
				return;
			} else {
				cellNum = unsigned(table[cellNum + 8]);
				if (cellNum == 255)
					return;
				cols = (int)unsigned(table[1]);
			}
		} else {
			if (cellNum >= frameCount)
				return;
		}
		int drawX = 0, drawY = 0;
		// The mask 99072 combines 256 and 512 (centre horizontally or vertically) with 32768 and
		// 65536 (right or bottom edge). For example, 33280 = 32768 + 512 selects the right edge
		// with vertical centring. Combinations not listed, such as 32768 + 256, leave the position
		// unchanged.
		int drop = drawTransform & 99072;
		if (drop != 0) {
			switch (drawTransform & 99072) {
			case 256:
				drawX = 1;
				break;
			case 512:
				drawY = 1;
				break;
			case 768:
				drawX = 1;
				drawY = 1;
				break;
			case 32768:
				drawX = 2;
				break;
			case 33280:
				drawX = 2;
				drawY = 1;
				break;
			case 65536:
				drawY = 2;
				break;
			case 65792:
				drawX = 1;
				drawY = 2;
				break;
			case 98304:
				drawX = 2;
				drawY = 2;
				break;
			default:
				break;
			}
			// drawY 2 moves up a full cell and 1 moves up half a cell; for a 20-pixel cell,
			// centring subtracts 10.
			switch (drawY) {
			case 2:
				y -= cellHeight;
				break;
			case 1:
				y -= cellHeight >> 1;
				break;
			default:
				break;
			}
			switch (drawX) {
			case 2:
				x -= cellWidth;
				break;
			case 1:
				x -= cellWidth >> 1;
				break;
			default:
				break;
			}
		}
		// Vector sprites skip culling and use only the two flip bits.
		if (this.vectorMode) {
			drawVectors(g, x, y, cellNum, drawTransform & 3);
			return;
		}
		// Images 90 to 95 are never culled; all others are dropped when they lie entirely outside
		// clipWidth × clipHeight.
		if (imageNumber < 90 | imageNumber > 95) {
			if (x <= 0 - cellWidth)
				return;
			if (y <= 0 - cellHeight)
				return;
			if (x >= clipWidth)
				return;
			if (y >= clipHeight)
				return;
		}
		switch (drawMode) {
			case 0:
				// midp2
				int xOff = cellWidth * (cellNum % cols);
				int yOff = cellHeight * ((cellNum - (cellNum % cols)) / cols);
				int midpXf = 0;
				// Bit 1 maps to the MIDP mirror transform (2) and bit 2 to mirror with 180°
				// rotation (1), which is a vertical flip. Both bits together map to a 180°
				// rotation (3).
				switch (drawTransform & 3) {
					case 0 :
						midpXf = 0;
						break;
					case 1 :
						midpXf = 2;
						break;
					case 2 :
						midpXf = 1;
						break;
					case 3 :
						midpXf = 3;
						break;
				}
				// drawRegion throws when the region falls outside the image; the values involved
				// are printed and the cell is skipped.
				try {
					if (image != null) {
						g.drawRegion(image, xOff, yOff, cellWidth, cellHeight, midpXf, x, y, Graphics.TOP | Graphics.LEFT);
					}
				} catch (Exception e) {
					System.out.println("drawregion failed " + e);
					if (image == null) {
						System.out.println("midpimage==null");
					} else {
						System.out.println("midpimage NOT null");
					}
					System.out.println("imagenumberused=" + imageNumber);
					System.out.println("midp2flip=" + midpXf);
					System.out.println("xoff=" + xOff);
					System.out.println("yoff=" + yOff);
					System.out.println("gridelements_width=" + cellWidth);
					System.out.println("gridelements_height=" + cellHeight);
				}

				break;
		}
	}

	private static void collectGarbage() {
		System.gc();
	}

	/**
	 * Renders the command list at (xPos, yPos). Header bytes 0-2 hold colour scales divided by 16,
	 * bytes 3-4 a 16-bit flag word and byte 5 the command count. A count of 255 means per-frame
	 * start offsets follow at 6 + 2 × frame. Each command is a type byte, three colour bytes and
	 * unsigned coordinates; a frame's list ends at a 255 type byte or after count commands.
	 */
	private void drawVectors(Graphics g, int xPos, int yPos, int frame, int flip) {
		int w = width;
		int h = height;
		// Shifting back restores the stored scales: 256 round-trips exactly, while 255 comes back
		// as 240.
		int r = commands[0] << 4;
		int gr = commands[1] << 4;
		int b = commands[2] << 4;
		int flags = unsigned(commands[3]) + (unsigned(commands[4]) << 8);
		int cmdStart = 6;
		short commandCount = 0;
		commandCount = unsigned(commands[5]);
		int count = 0;
		int colorPointer = defaultColor;
		int colorType = 0;
		// Flag 4096 changes the base added to every colour. Flag 8192 uses the header scales as
		// the colour itself instead of scaling each command's colour.
		if ((flags & 4096) > 0)
			colorPointer = 1610612736;
		if ((flags & 8192) > 0)
			colorType = 1;
		if (commandCount == 255) {
			// per-frame command offsets are stored after the header
			w = cellWidth;
			h = cellHeight;
			// The offset is rebuilt from two 7-bit parts; bytes 44 and 2 give 44 + 256 = 300. Cell
			// size replaces image size, so flips mirror within the cell.
			cmdStart = commands[6 + (frame << 1)] + (commands[7 + (frame << 1)] << 7);
		}
		while (unsigned(commands[cmdStart]) != 255) {
			if (count >= commandCount)
				return;
			int r2, g2, b2;
			r2 = unsigned(commands[cmdStart + 1]);
			// Each channel is computed as value × scale / 256 and clamped to 0..255; 200 with a
			// scale of 384 gives 300, which is clamped to 255.
			if (colorType == 0) {
				if (r != 256) {
					r2 *= r;
					r2 = r2 >> 8;
					if (r2 > 255)
						r2 = 255;
					if (r2 < 0)
						r2 = 0;
				}
			} else
				r2 = r;
			g2 = unsigned(commands[cmdStart + 2]);
			if (colorType == 0) {
				if (gr != 256) {
					g2 *= gr;
					g2 = g2 >> 8;
					if (g2 > 255)
						g2 = 255;
					if (g2 < 0)
						g2 = 0;
				}
			} else
				g2 = gr;
			b2 = unsigned(commands[cmdStart + 3]);
			if (colorType == 0) {
				if (b != 256) {
					b2 *= b;
					b2 >>= 8;
					if (b2 > 255)
						b2 = 255;
					if (b2 < 0)
						b2 = 0;
				}
			} else
				b2 = b;
			g.setColor(colorPointer + (r2 << 16) + (g2 << 8) + b2);
			// Types below 32 are fans of type + 3 points, drawn as triangles that share the first
			// point, so type 2 gives five points and three triangles. Mirroring measures from the
			// far edge: with w = 32, a stored x of 5 lands at 27 + xPos.
			if (commands[cmdStart] < 32) {
				// triangle fan
				int pointCount = 3 + commands[cmdStart];
				cmdStart += 4;
				int x = 0, y = 0, lastX = 0, lastY = 0, startX = 0, startY = 0;
				if ((flip & 1) == 0)
					startX = unsigned(commands[cmdStart++]) + xPos;
				else
					startX = w - unsigned(commands[cmdStart++]) + xPos;
				if ((flip & 2) == 0)
					startY = unsigned(commands[cmdStart++]) + yPos;
				else
					startY = h - unsigned(commands[cmdStart++]) + yPos;
				if ((flip & 1) == 0)
					x = unsigned(commands[cmdStart++]) + xPos;
				else
					x = w - unsigned(commands[cmdStart++]) + xPos;
				if ((flip & 2) == 0)
					y = unsigned(commands[cmdStart++]) + yPos;
				else
					y = h - unsigned(commands[cmdStart++]) + yPos;
				lastX = x;
				lastY = y;
				for (int i = 2; i < pointCount; i++) {
					if ((flip & 1) == 0)
						x = unsigned(commands[cmdStart++]) + xPos;
					else
						x = w - unsigned(commands[cmdStart++]) + xPos;
					if ((flip & 2) == 0)
						y = unsigned(commands[cmdStart++]) + yPos;
					else
						y = h - unsigned(commands[cmdStart++]) + yPos;
					g.fillTriangle(startX, startY, lastX, lastY, x, y);
					lastX = x;
					lastY = y;
				}
			} else if (commands[cmdStart] == 32) {
				cmdStart += 4;
				int x = 0, y = 0, x1 = 0, y1 = 0;
				x = unsigned(commands[cmdStart]) + xPos;
				y = unsigned(commands[cmdStart + 1]) + yPos;
				x1 = unsigned(commands[cmdStart + 2]) + xPos;
				y1 = unsigned(commands[cmdStart + 3]) + yPos;
				g.fillRect(x, y, x1 - x, y1 - y);
				cmdStart += 4;
			} else if (commands[cmdStart] == 33) {
				cmdStart += 4;
				int x = 0, y = 0, x1 = 0, y1 = 0;
				if ((flip & 1) == 0)
					x = unsigned(commands[cmdStart++]) + xPos;
				else
					x = w - unsigned(commands[cmdStart++]) + xPos;
				if ((flip & 2) == 0)
					y = unsigned(commands[cmdStart++]) + yPos;
				else
					y = h - unsigned(commands[cmdStart++]) + yPos;
				if ((flip & 1) == 0)
					x1 = unsigned(commands[cmdStart++]) + xPos;
				else
					x1 = w - unsigned(commands[cmdStart++]) + xPos;
				if ((flip & 2) == 0)
					y1 = unsigned(commands[cmdStart++]) + yPos;
				else
					y1 = h - unsigned(commands[cmdStart++]) + yPos;
				g.drawLine(x, y, x1, y1);
			}
			count++;
		}
	}

	/**
	 * Draws the whole sprite with the same anchor shifting as drawCell, but sized by the sprite's
	 * width and height, and always culls. Vector sprites draw frame 0. The transform bits map to
	 * MIDP transforms as in drawCell, and an untransformed draw uses drawImage.
	 */
	final void drawAt(Graphics g, int xPos, int yPos, int drawTransform) {
		if (empty)
			return;
		int drawX = 0, drawY = 0;
		PngSprite png = this;
		int drop = drawTransform & 99072;
		if (drop != 0) {
			switch (drawTransform & 99072) {
			case 256:
				drawX = 1;
				break;
			case 512:
				drawY = 1;
				break;
			case 768:
				drawX = 1;
				drawY = 1;
				break;
			case 32768:
				drawX = 2;
				break;
			case 33280:
				drawX = 2;
				drawY = 1;
				break;
			case 65536:
				drawY = 2;
				break;
			case 65792:
				drawX = 1;
				drawY = 2;
				break;
			case 98304:
				drawX = 2;
				drawY = 2;
				break;
			default:
				break;
			}
			switch (drawY) {
			case 0:
				break;
			case 2:
				yPos -= png.height;
				break;
			case 1:
				yPos -= png.height >> 1;
				break;
			default:
				break;
			}
			switch (drawX) {
			case 0:
				break;
			case 2:
				xPos -= png.width;
				break;
			case 1:
				xPos -= png.width >> 1;
				break;
			default:
				break;
			}
		}
		if (xPos <= 0 - width)
			return;
		if (yPos <= 0 - height)
			return;
		if (xPos >= clipWidth)
			return;
		if (yPos >= clipHeight)
			return;
		if (this.vectorMode) {
			drawVectors(g, xPos, yPos, 0, drawTransform & 3);
			return;
		}
		switch (drawMode) {
		case 0:
			// midp2
			switch (drawTransform & 3) {
			case 0:
				if (png.image != null)
					g.drawImage(png.image, xPos, yPos, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				if (png.image != null)
					g.drawRegion(png.image, 0, 0, png.image.getWidth(), png.image.getHeight(), 3, xPos, yPos, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				if (png.image != null)
					g.drawRegion(png.image, 0, 0, png.image.getWidth(), png.image.getHeight(), 1, xPos, yPos, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				if (png.image != null)
					g.drawRegion(png.image, 0, 0, png.image.getWidth(), png.image.getHeight(), 2, xPos, yPos, Graphics.TOP | Graphics.LEFT);
				break;
			}
		}
	}

	/**
	 * Reads a vector entry: two size bytes, then length command bytes. Ungridded data start at
	 * offset 5, so the count byte lands where drawVectors expects it. Gridded data are split per
	 * cell into a table of frame offsets followed by each frame's commands. Scales and flags are
	 * written over bytes 0-4 last. Exceptions are swallowed.
	 */
	private void buildCommands(int length, int r, int g, int b, int flags0) {
		try {
			rawWidth = (short) readByte();
			rawHeight = (short) readByte();
			frameW = rawWidth;
			frameH = rawHeight;
			this.width = rawWidth;
			this.height = rawHeight;
			if (gridded == 0) {
				commands = new byte[length + 5];
				for (int i = 5; i < length + 5; i++) {
					commands[i] = toSignedByte(readByte());
				}
			} else {
				byte[] cmd = new byte[length];
				for (int i = 0; i < length; i++) {
					cmd[i] = toSignedByte(readByte());
				}
				columns = divideRoundUp(width, cellWidth);
				rows = divideRoundUp(height, cellHeight);
				frameCount = columns * rows;
				commands = new byte[length + 6 + frameCount];
				byte[] commandTemp = new byte[(length + 2) * frameCount + 7];
				// A count byte of 255 tells drawVectors to use the frame offset table.
				commandTemp[5] = toSignedByte(255);
				// Frame commands start after the offset table, which takes two bytes per frame.
				int pos = 6 + (frameCount << 1);
				int frameNumber = 0;
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < columns; col++) {
						if (frameNumber >= frameCount)
							break;
						int startPos = pos;
						// store the frame's start offset as two 7-bit parts
						commandTemp[6 + (frameNumber << 1)] = (byte) (startPos & 127);
						commandTemp[7 + (frameNumber << 1)] = (byte) (startPos - (startPos & 127) >> 7);
						frameNumber++;
						int commandCount = unsigned(cmd[0]);
						// start from first command, which is stored at position 1 in array
						int commandStart = 1, trianglePoints = 0;
						int startCommand = commandStart;
						do {
							boolean useTriangle = false;
							startCommand = commandStart;
							// Types below 32 carry type + 3 points; all other types carry two.
							if (cmd[commandStart] < 32) {
								trianglePoints = 3 + cmd[commandStart];
							} else {
								trianglePoints = 2;
							}
							// skip color values and item type (triangle,rectangle,line etc)
							commandStart += 4;
							// A command is copied into every cell that contains at least one of
							// its points.
							for (int i = 0; i < trianglePoints; i++) {
								if (cmd[commandStart] >= col * cellWidth && cmd[commandStart] < (col + 1) * cellWidth) {
									if (cmd[commandStart + 1] >= row * cellHeight && cmd[commandStart + 1] < (row + 1) * cellHeight) {
										useTriangle = true;
									}
								}
								commandStart += 2;
							}
							if (useTriangle) {
								// copy the command with points moved into cell space
								commandStart = startCommand;
								int commandLength = 4 + trianglePoints + trianglePoints;
								for (int i = 0; i < commandLength; i++) {
									commandTemp[pos] = cmd[commandStart++];
									if (i >= 4) {
										// Even point bytes are x and odd ones y. Subtracting the
										// cell origin makes them cell-relative; for example, x =
										// 40 in column 2 with 16-pixel cells becomes 8.
										if (((i - 4) & 1) == 0)
											commandTemp[pos] = toSignedByte(unsigned(commandTemp[pos]) - col * cellWidth);
										else
											commandTemp[pos] = toSignedByte(unsigned(commandTemp[pos]) - row * cellHeight);
									}
									pos++;
								}
							}
							commandCount--;
						} while (commandCount > 0);
						// Each frame ends with 255, the terminator drawVectors stops at.
						commandTemp[pos++] = toSignedByte(255);
					}
				}
				// The list is trimmed to the bytes actually written.
				commands = new byte[pos];
				for (int i = 0; i < pos; i++) {
					commands[i] = commandTemp[i];
				}
			}
			// Scales are stored divided by 16 so they fit in a byte, and the flags are split
			// little-endian.
			commands[0] = (byte) (r >> 4);
			commands[1] = (byte) (g >> 4);
			commands[2] = (byte) (b >> 4);
			commands[3] = toSignedByte(flags0 & 255);
			commands[4] = toSignedByte((flags0 >> 8) & 255);
		} catch (Exception e) {
		}
	}

	/**
	 * Walks the archive index the same way decodeImage does, reaching an image's size bytes
	 * without decoding it. Returns {0, 0} for empty entries and {-1, -1} if reading throws. With
	 * reportAlpha and a frame table, the size becomes table[5] × table[3] by table[6] × table[4],
	 * using the same byte positions decodeImage stores in table.
	 */
	private static short[] readHeaderSize(int imageNumber, boolean reportAlpha) {
		short[] dim = new short[2];
		openStream();
		// Archive layout: the image count n, the palette set count, n size bytes, n 4-byte entries
		// (a 3-byte little-endian data offset plus a type byte), then palette sizes, palettes and
		// image data.
		int bankCount = readByte();
		int colorSetCount = readByte();
		for (int i = 0; i < bankCount; i++) {
			buffer[i] = toSignedByte(readByte());
		}
		try {
			skipBytes(imageNumber * 4);
			int imageSize = readByte();
			imageSize += readByte() << 8;
			imageSize += readByte() << 16;
			int colorSet = readByte();
			// Type 254 marks an empty entry and 255 a vector entry that uses palette set 0.
			if (colorSet == 254) {
				return dim;
			}
			boolean vector = false;
			if (colorSet == 255) {
				vector = true;
				colorSet = 0;
			}
			int pos = 6 + imageNumber * 4 + bankCount;
			if (imageNumber != 95) {
				readByte();
				readByte();
				readByte();
				pos += 3;
			}
			// Entries are contiguous, so the three bytes just read are the next entry's offset.
			// This skips to the end of the index at 2 + 5n.
			int length = 2 + bankCount * 5 - pos;
			if (length > 0) {
				skipBytes(length);
			}
			pos += length;
			int[] colorPosition = new int[colorSetCount];
			for (int i = 0; i < colorSetCount; i++) {
				colorPosition[i] = readByte();
				pos++;
			}
			// Each earlier palette set is skipped at three bytes per colour.
			if (colorSet > 0) {
				for (int i = 0; i < colorSet; i++) {
					for (int j = 1; j <= colorPosition[i]; j++) {
						skipBytes(3);
						pos += 3;
					}
				}
			}
			for (int i = 1; i <= colorPosition[colorSet]; i++) {
				skipBytes(3);
				pos += 3;
			}
			// The data offset is absolute, so the remaining gap up to it is skipped.
			length = imageSize - pos;
			if (length > 0) {
				skipBytes(length);
			}
			// Width and height each take four high bits from the following byte; low byte 44 with
			// nibble 1 gives 300.
			dim[0] = (short) readByte();
			dim[1] = (short) readByte();
			if (!vector) {
				short miscFlags = (short) readByte();
				dim[0] += (miscFlags & 0xf) << 8;
				dim[1] += (miscFlags & 0xf0) << 4;
			}
			// the type byte is always read; -1 marks a frame table
			if (reportAlpha & (byte) readByte() == -1) {
				readByte();
				byte[] recolorInfo = new byte[28];
				for (int i = 0; i < 27; i++) {
					recolorInfo[i + 1] = toSignedByte(readByte());
				}
				dim[0] = (short) ((int)unsigned(recolorInfo[5]) * (int)unsigned(recolorInfo[3]));
				dim[1] = (short) ((int)unsigned(recolorInfo[6]) * (int)unsigned(recolorInfo[4]));
			}
		} catch (Exception e) {
			dim[0] = -1;
			dim[1] = -1;
		}
		return dim;
	}

	static void setResourcePath(String path) {
		resourcePath = path;
	}

	/**
	 * Returned whenever decoding fails or the entry is empty. MIDP fills a new mutable image with
	 * white.
	 */
	private static Image createBlankImage() {
		collectGarbage();
		return Image.createImage(16, 16);
	}

	private static int[] copyInts(int[] source) {
		int[] copy = new int[source.length];
		for (int i = 0; i < source.length; i++) {
			copy[i] = source[i];
		}
		return copy;
	}

	private static byte[] copyBytes(byte[] source) {
		byte[] copy = new byte[source.length];
		for (int i = 0; i < source.length; i++) {
			copy[i] = source[i];
		}
		return copy;
	}

	/**
	 * Assembles a palette PNG in temp_png in this order: header copy, scaled palette, palette
	 * checksum, then pixels expanded from run-length bytes. The pixels are remapped by flips,
	 * turns and resampling and written as a deflate stream with Adler-32 and chunk checksums. Sets
	 * the static frame and raw sizes, and fills png's empty, vectorMode and table fields. Failures
	 * return a blank image; vector entries return null.
	 */
	private static Image decodeImage(int imageNumber, byte[] transparent, int red, int green, int blue, int targetWidth,
			int targetHeight, int flags1, PngSprite png) {
		try {
			byte[] alphaBitMask = null;
			int[] temp_rgb_palette = null;
			byte[] pixelData = null;
			int pixel = 0;
			byte adler32[] = new byte[4];
			int totalExtraBytes = 0;
			// CRC-32 lookup table for the PNG chunk checksums
			long[] crc_table = new long[256];
			for (int n = 0; n < 256; n++) {
				long c = n;
				for (short k = 0; k < 8; k++) {
					if ((c & 1L) == 1L)
						c = 0xEDB88320L ^ (c >> 1);
					else
						c >>= 1;
				}
				crc_table[n] = c;
			}
			byte[] temp_png;
			int pos;
			int paletteStart;
			int[] temp_palette;
			boolean blob;
			int crc_start;
			// cacheState 0 or 1 reads the archive. cacheState 2 copies the cached state and goes
			// straight to the pixel passes, using the rawWidth, rawHeight, frameW, frameH and
			// colorType left by the last decode; those must still describe the cached image.
			if (cacheState < 2) {
				openStream();
				int bankCount = readByte();
				int colorSetCount = readByte();
				int[] colorPosition = new int[colorSetCount];
				for (int i = 0; i < bankCount; i++) {
					buffer[i] = toSignedByte(readByte());
				}
				// The buffer size is the image's size byte in 1024-byte units; a size byte of 0
				// gives 2048 bytes.
				int limit = unsigned(buffer[imageNumber]) << 10;
				if (limit == 0)
					limit = 2048;
				temp_png = new byte[limit];
				for (int i = 0; i < 44; i++) {
					temp_png[i] = pngHeader[i];
				}
				pos = 44;
				int league;
				try {
					skipBytes(imageNumber * 4);
					int imageSize = readByte();
					imageSize += readByte() << 8;
					imageSize += readByte() << 16;
					league = readByte();
					png.vectorMode = false;
					if (league == 254) {
						png.empty = true;
						return createBlankImage();
					}
					if (league == 255) {
						png.vectorMode = true;
						league = 0;
					}
					int readPos = 6 + imageNumber * 4 + bankCount;
					int transPointer;
					// Image 95 uses a constant end offset; every other image takes its end from
					// the next index entry's offset bytes.
					if (imageNumber == 95) {
						transPointer = 36446;
					} else {
						transPointer = readByte();
						transPointer += readByte() << 8;
						transPointer += readByte() << 16;
						readPos += 3;
					}
					int length = 2 + bankCount * 5 - readPos;
					if (length > 0) {
						skipBytes(length);
					}
					readPos += length;
					for (int i = 0; i < colorSetCount; i++) {
						colorPosition[i] = readByte();
						readPos++;
					}
					if (league > 0) {
						for (int i = 0; i < league; i++) {
							for (int j = 1; j <= colorPosition[i]; j++) {
								skipBytes(3);
								readPos += 3;
							}
						}
					}
					paletteStart = 44;
					// Palette colours fill entries 1..n after the header, whose offsets 41-43 form
					// entry 0.
					for (int i = 1; i <= colorPosition[league]; i++) {
						int r = readByte(), g = readByte(), b = readByte();

						if (b > 127)
							b -= 256;
						if (g > 127)
							g -= 256;
						if (r > 127)
							r -= 256;

						temp_png[pos] = (byte) r;
						pos++;
						temp_png[pos] = (byte) g;
						pos++;
						temp_png[pos] = (byte) b;
						pos++;
						readPos += 3;
					}
					int remain = imageSize - readPos;
					int dataStart = readPos + remain;
					if (remain > 0) {
						skipBytes(remain);
					}
					if (png.vectorMode) {
						// The command length is the distance from this entry's data offset to the
						// next entry's.
						png.buildCommands(transPointer - dataStart, red, green, blue, flags1);
						stream = null;
						return null;
					}
					rawWidth = (short) readByte();
					rawHeight = (short) readByte();
					short miscFlags = (short) readByte();
					rawWidth += (miscFlags & 0xf) << 8;
					rawHeight += (miscFlags & 0xf0) << 4;
					colorType = (byte) readByte();
					// Type -1 means a frame table comes before the real type byte: a count, then
					// count + 7 bytes stored from table[1], with the count itself in table[0].
					if (colorType == -1) {
						png.hasTable = true;
						int tableCount = readByte();
						png.table = new byte[tableCount + 8];
						for (int i = 0; i < tableCount + 7; i++) {
							png.table[i + 1] = toSignedByte(readByte());
						}
						png.table[0] = toSignedByte(tableCount);
						colorType = (byte) readByte();
					}
					// Bit 4 is set for one or three quarter turns (flag values 4 and 12), so it
					// swaps output width and height.
					if ((flags1 & 4) > 0)
						frameW = rawHeight;
					else
						frameW = rawWidth;
					if ((flags1 & 4) > 0)
						frameH = rawWidth;
					else
						frameH = rawHeight;
					// When the turned height exceeds the stored height, the buffer is grown by the
					// difference.
					if (frameH > rawHeight)
						totalExtraBytes = frameH - rawHeight;
					if (-1 > rawHeight)
						totalExtraBytes += frameW * (-1 - rawHeight);
					if (-1 > rawWidth)
						totalExtraBytes += frameH * (-1 - rawWidth);
					// Types 32..63 carry two offset bytes and otherwise act as the type minus 32.
					if (colorType < 64 && colorType > 31) {
						colorType -= 32;
						extraX = (short) readByte();
						extraY = (short) readByte();
						extraX -= 32;
						extraY -= 32;
					}
				} catch (Exception e) {
					stream = null;
					return createBlankImage();
				}
				if (frameW < 1)
					frameW = 1;
				if (frameH < 1)
					frameH = 1;
				if (totalExtraBytes > 0) {
					System.out.println("Increacing temp_png size " + (unsigned(buffer[imageNumber]) << 10) + "," + totalExtraBytes);
					byte[] temp_temp1 = new byte[temp_png.length + totalExtraBytes];
					for (int i = 0; i < temp_png.length; i++) {
						temp_temp1[i] = temp_png[i];
					}
					temp_png = temp_temp1;
				}
				temp_palette = null;
				boolean indexedColor = false;
				blob = false;
				// Only type 3 (4-bit values through a palette map) and type 4 (one byte per pixel)
				// are decoded; other types return a blank image.
				switch (colorType) {
				case 3:
					indexedColor = true;
					break;
				case 4:
					break;
				default:
					stream = null;
					return createBlankImage();
				}

				// unpack the run-length coded pixel data to the end of the buffer
				int footer;
				try {
					// The packed length places the expanded bytes flush against the buffer end,
					// minus one byte, and footer keeps their start. Control byte 127 ends the
					// data; a value above 127 copies c − 127 literal bytes; a value below 127
					// repeats the next byte c + 2 times. For example, 130 gives 3 literals and 5
					// gives 7 copies.
					int dataLength = readByte();
					dataLength += readByte() << 8;
					dataLength += readByte() << 16;

					int chunkSize = temp_png.length - dataLength - 1;
					footer = chunkSize;
					boolean finDecompress = false;
					do {
						int groupMax = readByte();
						if (groupMax == 127)
							finDecompress = true;
						else if (groupMax > 127) {
							groupMax -= 127;
							do {
								// literal run
								int value = readByte();
								temp_png[chunkSize++] = toSignedByte(value);
							} while (--groupMax > 0);
						} else {
							groupMax += 2;
							// single value repeated groupMax times
							int value = readByte();
							do {
								temp_png[chunkSize++] = toSignedByte(value);
							} while (--groupMax > 0);
						}
					} while (!finDecompress);
				} catch (Exception e) {
					stream = null;
					return createBlankImage();
				}
				short paletteCount = 0;
				if (indexedColor) {
					try {
						// The first expanded byte is the palette map size; 127 instead announces a
						// run-coded bit mask, followed by the real size.
						if ((paletteCount = unsigned(temp_png[footer++])) == 127 && colorType == 3) {
							// run-length coded bit mask selecting the alternate palette
							blob = true;
							alphaBitMask = new byte[(rawWidth * rawHeight + 8) >> 3];
							temp_rgb_palette = new int[paletteCount = unsigned(temp_png[footer++])];
							byte nextLotExpand = 0;
							int nextLotBit = 0;
							int alphaColor;
							// Mask runs alternate between clear and set bits, starting clear, and
							// 255 ends the list; runs 3, 2, 255 give bits 0,0,0,1,1. A zero run
							// only switches the bit value. Each byte is zeroed when its first bit
							// is reached.
							do {
								if ((alphaColor = unsigned(temp_png[footer++])) < 255 && alphaColor > 0) {
									do {
										int groupMax = nextLotBit & 7;
										int newOffset = (nextLotBit - groupMax) >> 3;
										byte divider;
										if (groupMax < 7)
											divider = (byte) (1 << groupMax);
										else
											divider = -128;
										if (groupMax == 0) {
											alphaBitMask[newOffset] = 0;
										}
										if (nextLotExpand > 0)
											alphaBitMask[newOffset] += divider;
										nextLotBit++;
									} while (--alphaColor > 0 && nextLotBit < (alphaBitMask.length << 3));
								}
								nextLotExpand = (byte) ((nextLotExpand + 1) & 1);
							} while (alphaColor < 255 && nextLotBit < (alphaBitMask.length << 3));
							// If the mask filled before 255 was read, the terminator is skipped
							// here.
							if (alphaColor < 255)
								footer++;
						}
						// The map converts 4-bit pixel values to palette entry numbers.
						temp_palette = new int[paletteCount];
						for (int i = 0; i < paletteCount; i++) {
							temp_palette[i] = unsigned(temp_png[footer++]);
						}
					} catch (Exception e) {
					}
				}

				if (blob) {
					// create palette mapping to indices not used by the palette
					int baseL = paletteCount + 4;
					for (int i = 0; i < paletteCount; i++) {
						temp_rgb_palette[i] = i + 1;
						boolean unique;
						do {
							unique = true;
							for (int k = 0; k < paletteCount; k++) {
								if (temp_rgb_palette[i] == temp_palette[k]) {
									unique = false;
									temp_rgb_palette[i] = baseL++;
								}
							}
						} while (!unique);
					}
					for (int i = 0; i < paletteCount; i++) {
						if (temp_palette[i] == 0) {
							temp_rgb_palette[i] = 0;
						}
					}
				}

				int offset = 44;
				int old_r, old_g, old_b;
				if (blob) {
					// Only the alternate entries receive changed colours, so only masked pixels
					// change while the source entries stay intact. The three modes are the same as
					// in the unmasked loop below.
					for (int i = 0; i < paletteCount; i++) {
						if (temp_palette[i] == 0) {
							continue;
						}
						// replacement code
						if ((flags & 8192) != 0) {
							temp_png[44 + (temp_rgb_palette[i] * 3) - 3] = (byte) red;
							temp_png[44 + (temp_rgb_palette[i] * 3) - 2] = (byte) green;
							temp_png[44 + (temp_rgb_palette[i] * 3) - 1] = (byte) blue;
						} else if ((flags1 & 16) == 16) {
							old_r = (int)unsigned(temp_png[44 + (temp_palette[i] * 3) - 3]) * ((red >> 16) & 0xff);
							old_r += (int)unsigned(temp_png[44 + (temp_palette[i] * 3) - 2]) * ((green >> 16) & 0xff);
							old_r += (int)unsigned(temp_png[44 + (temp_palette[i] * 3) - 1]) * ((blue >> 16) & 0xff);
							if (old_r > 8160)
								old_r = 8160;
							temp_png[44 + (temp_rgb_palette[i] * 3) - 3] = toSignedByte(old_r >> 5);

							old_g = (int)unsigned(temp_png[44 + (temp_palette[i] * 3) - 3]) * ((red >> 8) & 0xff);
							old_g += (int)unsigned(temp_png[44 + (temp_palette[i] * 3) - 2]) * ((green >> 8) & 0xff);
							old_g += (int)unsigned(temp_png[44 + (temp_palette[i] * 3) - 1]) * ((blue >> 8) & 0xff);
							if (old_g > 8160)
								old_g = 8160;
							temp_png[44 + (temp_rgb_palette[i] * 3) - 2] = toSignedByte(old_g >> 5);

							old_b = (int)unsigned(temp_png[44 + (temp_palette[i] * 3) - 3]) * (red & 0xff);
							old_b += (int)unsigned(temp_png[44 + (temp_palette[i] * 3) - 2]) * (green & 0xff);
							old_b += (int)unsigned(temp_png[44 + (temp_palette[i] * 3) - 1]) * (blue & 0xff);
							if (old_b > 8160)
								old_b = 8160;
							temp_png[44 + (temp_rgb_palette[i] * 3) - 1] = toSignedByte(old_b >> 5);
						} else {
							old_r = (int)unsigned(temp_png[44 + (temp_palette[i] * 3) - 3]) * red;
							if (old_r > 65280)
								old_r = 65280;
							temp_png[44 + (temp_rgb_palette[i] * 3) - 3] = toSignedByte(old_r >> 8);
							old_g = (int)unsigned(temp_png[44 + (temp_palette[i] * 3) - 2]) * green;
							if (old_g > 65280)
								old_g = 65280;
							temp_png[44 + (temp_rgb_palette[i] * 3) - 2] = toSignedByte(old_g >> 8);
							old_b = (int)unsigned(temp_png[44 + (temp_palette[i] * 3) - 1]) * blue;
							if (old_b > 65280)
								old_b = 65280;
							temp_png[44 + (temp_rgb_palette[i] * 3) - 1] = toSignedByte(old_b >> 8);
						}
					}
				} else {
					// Without a mask, every palette colour from entry 1 on is changed in place.
					// Flag 0x2000 replaces the colour outright. Flag 16 mixes channels: bits
					// 16-23, 8-15 and 0-7 of each argument weight that argument's channel into
					// output red, green and blue, and the sum is divided by 32, so a weight of 32
					// keeps a channel. Otherwise each channel is scaled, e.g. 200 × 128 / 256 =
					// 100, and 200 × 384 is capped to 255.
					for (int i = 1; i <= colorPosition[league]; i++) {
						if ((flags & 8192) != 0) {
							temp_png[offset++] = (byte) red;
							temp_png[offset++] = (byte) green;
							temp_png[offset++] = (byte) blue;
						} else if ((flags1 & 16) == 0) {
							// normal scale
							old_r = (int)unsigned(temp_png[offset]) * red;
							if (old_r > 65280)
								old_r = 65280;
							temp_png[offset++] = toSignedByte(old_r >> 8);
							old_g = (int)unsigned(temp_png[offset]) * green;
							if (old_g > 65280)
								old_g = 65280;
							temp_png[offset++] = toSignedByte(old_g >> 8);
							old_b = (int)unsigned(temp_png[offset]) * blue;
							if (old_b > 65280)
								old_b = 65280;
							temp_png[offset++] = toSignedByte(old_b >> 8);
						} else {
							short r = unsigned(temp_png[offset]);
							short g = unsigned(temp_png[offset + 1]);
							short b = unsigned(temp_png[offset + 2]);
							old_r = r * ((red >> 16) & 0xff);
							old_r += g * ((green >> 16) & 0xff);
							old_r += b * ((blue >> 16) & 0xff);
							if (old_r > 8160)
								old_r = 8160;
							temp_png[offset++] = toSignedByte(old_r >> 5);

							old_g = r * ((red >> 8) & 0xff);
							old_g += g * ((green >> 8) & 0xff);
							old_g += b * ((blue >> 8) & 0xff);
							if (old_g > 8160)
								old_g = 8160;
							temp_png[offset++] = toSignedByte(old_g >> 5);
							old_b = r * (red & 0xff);
							old_b += g * (green & 0xff);
							old_b += b * (blue & 0xff);
							if (old_b > 8160)
								old_b = 8160;
							temp_png[offset++] = toSignedByte(old_b >> 5);
						}
					}
				}
				// PLTE chunk length and CRC
				int paletteEnd = pos - 1;
				// The chunk data run from offset 41 to paletteEnd: entry 0 plus n colours, so the
				// length is 3n + 3 (10 colours give 33). The checksum covers the type bytes at 37
				// through the data.
				int paletteSize = colorPosition[league] * 3;
				paletteSize += 3;
				int divider = paletteSize & 255;
				paletteSize -= divider;
				if (divider > 127)
					divider -= 256;
				temp_png[36] = (byte) divider;
				temp_png[35] = (byte) (paletteSize >> 8);
				crc_start = 37;
				long crc = 0xFFFFFFFFL;
				for (int n = 37; n <= paletteEnd; n++) {
					short value = (short) temp_png[n];
					if (value < 0)
						value += 256;
					crc = crc_table[(short) (value ^ (short) (crc & 0xFFL))] ^ (crc >> 8);
				}
				long sum = (crc & 0xFFFFFFFFL) ^ 0xFFFFFFFFL;
				// The checksum is written big-endian right after the palette.
				temp_png[pos + 3] = (byte) sum;
				temp_png[pos + 2] = (byte) (sum >> 8);
				temp_png[pos + 1] = (byte) (sum >> 16);
				temp_png[pos] = (byte) (sum >> 24);
				pos += 4;
				// The first 13 trailer bytes follow, and pos then marks where the pixel chunk
				// length goes.
				for (int k = 0; k < 13; k++) {
					temp_png[pos] = pngTrailer[k];
					pos++;
				}
				short idatPos = (short) pos;
				try {
					// Everything after the palette map in the expanded bytes is pixel data.
					int dataSize = temp_png.length - footer - 1;
					pixelData = new byte[dataSize + 1];
					for (int k = 0; k < dataSize; k++) {
						pixelData[k] = temp_png[footer++];
					}
					// IHDR size and CRC
					temp_png[19] = toSignedByte(frameW & 0xff);
					temp_png[18] = toSignedByte(frameW >> 8);
					temp_png[23] = toSignedByte(frameH & 0xff);
					temp_png[22] = toSignedByte(frameH >> 8);
					crc_start = 12;
					crc = 0xFFFFFFFFL;
					for (int n = 12; n <= 28; n++) {
						short value = (short) temp_png[n];
						if (value < 0)
							value += 256;
						crc = crc_table[(short) (value ^ (short) (crc & 0xFFL))] ^ (crc >> 8);
					}
					sum = (crc & 0xFFFFFFFFL) ^ 0xFFFFFFFFL;
					temp_png[32] = (byte) sum;
					temp_png[31] = (byte) (sum >> 8);
					temp_png[30] = (byte) (sum >> 16);
					temp_png[29] = (byte) (sum >> 24);
					// IDAT chunk length
					pos = idatPos;
					temp_png[pos] = 0;
					pos++;
					// The stream holds one byte per code (a filter code plus frameW pixel codes
					// per row), plus 2 header bytes, 2 closing bytes and 4 Adler bytes. 16×16
					// gives 280, written as 0, 0, 1, 24.
					int idatLength = (frameW + 1) * frameH;
					idatLength += 8;
					int mid = idatLength & 0xff00;
					int rest = idatLength - mid;
					int low = rest & 0xff;
					int top = (rest - low) >> 16;
					int midByte = mid >> 8;
					if (midByte > 127)
						midByte -= 256;
					if (low > 127)
						low -= 256;
					temp_png[pos] = (byte) top;
					pos++;
					temp_png[pos] = (byte) midByte;
					pos++;
					temp_png[pos] = (byte) low;
					pos++;
					// The pixel chunk checksum starts at its type bytes.
					crc_start = pos;
					temp_png[pos] = 73;
					pos++;
					temp_png[pos] = 68;
					pos++;
					temp_png[pos] = 65;
					pos++;
					temp_png[pos] = 84;
					pos++;
					// The cache is taken after palette scaling and size patching, so later cached
					// decodes keep this image's colours and size. Flips, turns, resampling and
					// recolor still apply on each call.
					if (cacheState == 1) {
						cacheInfo = new int[6];
						cacheData = copyBytes(pixelData);
						cacheBytes = copyBytes(temp_png);
						cacheState = 2;
						if (blob) {
							cacheAlpha = copyBytes(alphaBitMask);
							cacheInfo[0] = 1;
						} else {
							cacheInfo[0] = 0;
						}
						cacheInfo[1] = -1;
						cacheInfo[2] = -1;
						cacheInfo[3] = 44;
						cacheInfo[4] = pos;
						cacheInfo[5] = crc_start;
						if (temp_palette != null) {
							cacheFlags = copyInts(temp_palette);
						}
						if (temp_rgb_palette != null) {
							cacheIndices = copyInts(temp_rgb_palette);
						}
					}
				} catch (Exception e) {
				}
			} else {
				temp_png = copyBytes(cacheBytes);
				pixelData = copyBytes(cacheData);
				if (cacheInfo[0] == 1) {
					alphaBitMask = copyBytes(cacheAlpha);
					blob = true;
				} else {
					blob = false;
				}
				paletteStart = cacheInfo[3];
				pos = cacheInfo[4];
				crc_start = cacheInfo[5];
				if (cacheFlags != null) {
					temp_palette = copyInts(cacheFlags);
				} else {
					temp_palette = null;
				}
				if (cacheIndices != null) {
					temp_rgb_palette = copyInts(cacheIndices);
				}
			}
			try {
				// lengthPos is where the compressed stream starts, right after the pixel chunk
				// type.
				int lengthPos = pos;
				pos += 4;
				int filterStart = pos;
				// first pass: raw scanlines, used for the Adler-32 checksum
				for (short row = 0; row < frameH; row++) {
					temp_png[pos] = 0;
					pos++;
					for (short col = 0; col < frameW; col++) {
						int srcX = col;
						int srcY = row;
						// Nearest-neighbour resampling maps col to col × (w − 1) / (targetWidth −
						// 1), clamped to the stored range; with w = 20 and targetWidth 10, col 9
						// reads 19.
						if (targetWidth > 0) {
							int max = rawWidth - 1;
							if ((flags1 & 4) > 0) {
								max = rawHeight - 1;
							}
							if ((srcX = srcX * max / (targetWidth - 1)) < 0) {
								srcX = 0;
							}
							if (srcX > max) {
								srcX = max;
							}
						}
						if (targetHeight > 0) {
							int max = rawHeight - 1;
							if ((flags1 & 4) > 0) {
								max = rawWidth - 1;
							}
							if ((srcY = srcY * max / (targetHeight - 1)) < 0) {
								srcY = 0;
							}
							if (srcY > max) {
								srcY = max;
							}
						}
						if ((flags1 & 0xc) > 0) {
							// quarter turns
							int toggle = 0;
							if ((flags1 & 0xc) == 8) {
								toggle = 1;
							}
							for (int turn = 0; turn < (flags1 & 0xc); turn += 4) {
								int tmp = srcY;
								if (toggle == 1) {
									srcY = rawWidth - 1 - srcX;
								} else {
									srcY = rawHeight - 1 - srcX;
								}
								srcX = tmp;
								toggle++;
								toggle &= 1;
							}
						}
						if ((flags1 & 1) == 1) {
							srcX = rawWidth - 1 - srcX;
						}
						if ((flags1 & 2) == 2) {
							srcY = rawHeight - 1 - srcY;
						}
						switch (colorType) {
							case 3: {
								boolean masked = false;
								// Pixels are packed two per byte, even index in the low nibble;
								// index 5 reads the high nibble of byte 2. Columns past rawWidth
								// give 0.
								int index = srcX + srcY * rawWidth;
								if (srcX < rawWidth) {
									// two 4-bit pixels per byte
									int shift;
									if ((index & 1) == 1) {
										shift = 4;
										index--;
									} else {
										shift = 0;
									}
									int packed;
									if ((packed = pixelData[index >> 1]) < 0) {
										packed += 256;
									}
									int value = (packed & 15 << shift) >> shift;
									if (blob) {
										int bitIndex = srcX + srcY * rawWidth;
										int bit = bitIndex & 7;
										int byteIndex = (bitIndex - bit) >> 3;
										byte mask;
										if (bit < 7) {
											mask = (byte) (1 << bit);
										} else {
											mask = -128;
										}
										if ((alphaBitMask[byteIndex] & mask) != 0) {
											masked = true;
										}
									}
									// Values past the end of the map fall back to map entry 0.
									if (value >= temp_palette.length) {
										pixel = temp_palette[0];
										break;
									}
									if (masked) {
										pixel = temp_rgb_palette[value];
										break;
									}
									pixel = temp_palette[value];
									break;
								}
								pixel = 0;
								break;
							}
							case 4:
								pixel = pixelData[srcX + srcY * rawWidth];
								break;
							default:
								break;
						}
						if (pixel < 0) {
							pixel += 256;
						}
						// Values above 143 become 0 because only literals 0..143 have 8-bit
						// fixed-Huffman codes. The second pass applies the same rules, so the
						// checksum matches.
						if (pixel > 143) {
							pixel = 0;
						}
						// Flag 0x1000 clears every pixel whose column plus row is odd, giving a
						// checkerboard.
						if ((flags & 0x1000) != 0 && ((col + row) & 1) == 1) {
							pixel = 0;
						}
						temp_png[pos++] = toSignedByte(pixel);
					}
				}
				int end = pos;
				// Adler-32 over the raw scanlines, filter bytes included. The raw bytes serve only
				// this checksum; the compressed stream is written over them.
				int sumA = 1;
				int sumB = 0;
				for (int k = (short) filterStart; k < end; k++) {
					int value;
					if ((value = temp_png[k]) < 0) {
						value += 256;
					}
					sumA = (sumA + value) % 65521;
					sumB = (sumB + sumA) % 65521;
				}
				// Stored big-endian: sumB high and low, then sumA high and low.
				adler32[0] = (byte) ((sumB - sumB % 256) / 256);
				adler32[1] = (byte) (sumB % 256);
				adler32[2] = (byte) ((sumA - sumA % 256) / 256);
				adler32[3] = (byte) (sumA % 256);
				// second pass: zlib stream with one fixed-Huffman deflate block
				int out = lengthPos;
				int pixel2 = 0;
				// The third byte holds the 3-bit block header in its low bits. Each code then adds
				// its low 5 bits above the 3 carried bits and leaves its high 3 bits in the next
				// byte.
				temp_png[out] = 120;
				out++;
				temp_png[out] = -38;
				out++;
				temp_png[out] = 3;
				for (short row = 0; row < frameH; row++) {
					// filter byte 0 of the row
					temp_png[out] += 96;
					out++;
					temp_png[out] = 0;
					for (short col = 0; col < frameW; col++) {
						int srcX = col;
						int srcY = row;
						if (targetWidth > 0) {
							int max = rawWidth - 1;
							if ((flags1 & 4) > 0) {
								max = rawHeight - 1;
							}
							if ((srcX = srcX * max / (targetWidth - 1)) < 0) {
								srcX = 0;
							}
							if (srcX > max) {
								srcX = max;
							}
						}
						if (targetHeight > 0) {
							int max = rawHeight - 1;
							if ((flags1 & 4) > 0) {
								max = rawWidth - 1;
							}
							if ((srcY = srcY * max / (targetHeight - 1)) < 0) {
								srcY = 0;
							}
							if (srcY > max) {
								srcY = max;
							}
						}
						if ((flags1 & 0xc) > 0) {
							int toggle = 0;
							if ((flags1 & 0xc) == 8) {
								toggle = 1;
							}
							for (int turn = 0; turn < (flags1 & 0xc); turn += 4) {
								int tmp = srcY;
								if (toggle == 1) {
									srcY = rawWidth - 1 - srcX;
								} else {
									srcY = rawHeight - 1 - srcX;
								}
								srcX = tmp;
								toggle++;
								toggle &= 1;
							}
						}
						if ((flags1 & 1) == 1) {
							srcX = rawWidth - 1 - srcX;
						}
						if ((flags1 & 2) == 2) {
							srcY = rawHeight - 1 - srcY;
						}
						switch (colorType) {
							case 3: {
								boolean masked = false;
								int index = srcX + srcY * rawWidth;
								if (srcX < rawWidth) {
									int shift;
									if ((index & 1) == 1) {
										shift = 4;
										index--;
									} else {
										shift = 0;
									}
									int packed;
									if ((packed = pixelData[index >> 1]) < 0) {
										packed += 256;
									}
									int value = (packed & 15 << shift) >> shift;
									if (blob) {
										int bitIndex = srcX + srcY * rawWidth;
										int bit = bitIndex & 7;
										int byteIndex = (bitIndex - bit) >> 3;
										byte mask;
										if (bit < 7) {
											mask = (byte) (1 << bit);
										} else {
											mask = -128;
										}
										if ((alphaBitMask[byteIndex] & mask) != 0) {
											masked = true;
										}
									}
									if (value >= temp_palette.length) {
										pixel2 = temp_palette[0];
										break;
									}
									if (masked) {
										pixel2 = temp_rgb_palette[value];
										break;
									}
									pixel2 = temp_palette[value];
									break;
								}
								pixel2 = 0;
								break;
							}
							case 4:
								pixel2 = pixelData[srcX + srcY * rawWidth];
								break;
							default:
								break;
						}
						if ((flags & 0x1000) != 0 && ((col + row) & 1) == 1) {
							pixel2 = 0;
						}
						// Sampling uses output coordinates and reads the already scaled palette,
						// where entry p sits at 41 + 3p. Entry 0 reports 4095; any other entry
						// reports its RGB plus defaultColor.
						if (recolor) {
							for (int k = 0; k < recolorPoints.length >> 1; k++) {
								if (recolorPoints[k << 1] == col && recolorPoints[(k << 1) + 1] == row) {
									if (pixel2 == 0) {
										recolorValues[k] = 4095;
									} else {
										recolorValues[k] = (temp_png[paletteStart - 1 + pixel2 * 3] & 0xFF) + ((temp_png[paletteStart - 2 + pixel2 * 3] & 0xFF) << 8)
												+ ((temp_png[paletteStart - 3 + pixel2 * 3] & 0xFF) << 16) + defaultColor;
									}
								}
							}
						}
						int reversed = 0;
						if (pixel2 < 0) {
							pixel2 += 256;
						}
						if (pixel2 > 143) {
							pixel2 = 0;
						}
						// 8-bit fixed-Huffman literal code, written bit-reversed
						pixel2 += 48;
						if ((pixel2 & 1) == 1) {
							reversed = 128;
						}
						if ((pixel2 & 2) == 2) {
							reversed += 64;
						}
						if ((pixel2 & 4) == 4) {
							reversed += 32;
						}
						if ((pixel2 & 8) == 8) {
							reversed += 16;
						}
						if ((pixel2 & 0x10) == 16) {
							reversed += 8;
						}
						if ((pixel2 & 0x20) == 32) {
							reversed += 4;
						}
						if ((pixel2 & 0x40) == 64) {
							reversed += 2;
						}
						if ((pixel2 & 0x80) == 128) {
							reversed++;
						}
						int low5 = reversed & 0x1f;
						int high3 = (reversed - low5) >> 5;
						int topBit = low5 & 0x10;
						// The top one of the five bits is added as -128, which sets bit 7 of the
						// byte.
						temp_png[out] += (low5 - topBit) << 3;
						if (topBit == 16) {
							temp_png[out] -= 128;
						}
						out++;
						temp_png[out] = (byte) high3;
					}
				}
				// After the last code, zero bits end the block and pad the byte; the Adler bytes
				// follow.
				out++;
				temp_png[out] = 0;
				out++;
				for (int k = 0; k < 4; k++) {
					temp_png[out] = adler32[k];
					out++;
				}
				// IDAT CRC
				int crcEnd = out - 1;
				long crc = 0xFFFFFFFFL;
				// The checksum covers the chunk type bytes through the Adler bytes.
				for (int n = crc_start; n <= crcEnd; n++) {
					short value = (short) temp_png[n];
					if (value < 0)
						value += 256;
					crc = crc_table[(short) (value ^ (short) (crc & 0xFFL))] ^ (crc >> 8);
				}
				long sum = (crc & 0xFFFFFFFFL) ^ 0xFFFFFFFFL;
				temp_png[out + 3] = (byte) sum;
				temp_png[out + 2] = (byte) (sum >> 8);
				temp_png[out + 1] = (byte) (sum >> 16);
				temp_png[out] = (byte) (sum >> 24);
				out += 4;
				// The remaining 12 trailer bytes close the image.
				for (int k = 13; k < 25; k++) {
					temp_png[out] = pngTrailer[k];
					out++;
				}
				// Only the first out bytes are used; the rest of the buffer is slack.
				Image result = Image.createImage(temp_png, 0, out);
				// recolor applies to one decode only and is cleared here on success or failure.
				recolor = false;
				stream = null;
				return result;
			} catch (Exception e) {
				recolor = false;
			}
		} catch (Exception e45) {
		}
		stream = null;
		return createBlankImage();
	}

	/**
	 * Restarts at the first archive file, so every index walk begins at absolute offset 0 and the
	 * callers' position arithmetic holds.
	 */
	private static void openStream() {
		chunkIndex = 0;
		chunkOffset = 0;
		chunkLetter = 'A';
		// The path is absolute, so the lookup through String's class resolves it from the
		// classpath root.
		stream = resourcePath.getClass().getResourceAsStream(resourcePath + chunkLetter);
	}

	/**
	 * Returns the next byte as 0..255, -1 at the end of a file, or 0 if the read throws. After
	 * 32768 bytes it opens the file with the next letter, so the archive reads as one continuous
	 * stream.
	 */
	private static int readByte() {
		int value = 0;
		try {
			value = stream.read();
			chunkOffset++;
			// resources are split into 32 KB files with a letter suffix
			if (chunkOffset >= 32768) {
				chunkOffset -= 32768;
				chunkIndex++;
				chunkLetter++;
				stream = resourcePath.getClass().getResourceAsStream(resourcePath + chunkLetter);
			}
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Advances the logical position. If that crosses one or more 32768-byte boundaries, the later
	 * files are opened and the skip lands at the offset within the last one; for example, skipping
	 * 1000 from offset 32000 opens the next file and skips 232.
	 */
	private static void skipBytes(int count) {
		try {
			boolean switched = false;
			chunkOffset += count;
			do {
				if (chunkOffset >= 32768) {
					switched = true;
					chunkOffset -= 32768;
					chunkIndex++;
					chunkLetter++;
					stream = resourcePath.getClass().getResourceAsStream(resourcePath + chunkLetter);
				}
			} while (chunkOffset >= 32768);
			if (switched) {
				stream.skip(chunkOffset);
			} else {
				stream.skip(count);
			}
		} catch (Exception e) {
		}
	}
}
