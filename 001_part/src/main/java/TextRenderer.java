/*
 * Draws and measures text through BitmapFont. drawString encodes a String to UTF-8, drawBytes
 * decodes the array back to a String, and drawTextLayout swaps in the requested Graphics colour,
 * hands the text to BitmapFont.drawString and puts the old colour back. getString fetches text by
 * index from ResourceLoader. layouts maps a font id to one of three slots, all holding the same
 * BitmapFont.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer {

	private static final int[] durations = { 20000, 20000, 20000 };
	public static int counter = 0;
	final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private final static BitmapFont layout = new BitmapFont();
	private final static BitmapFont[] layouts = { layout, layout, layout };
	private static String pendingText = null;
	static String currentText = "";

	/**
	 * Returns null if the platform rejects the UTF-8 encoding name.
	 */
	final static String decodeUtf8(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public final static String getString(int index) {
		return ResourceLoader.getText(index);
	}

	/**
	 * A null or empty str draws nothing and returns x unchanged. Otherwise the text goes through
	 * UTF-8 bytes to drawBytes, which returns the x after drawing.
	 */
	static int drawString(Graphics graphics, String str, int x, int y, int anchor, int flags, int color) {
		if (str != null && str.length() > 0) {
			byte[] byteStr = null;
			try {
				byteStr = str.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return drawBytes(graphics, byteStr, 0, byteStr.length, x, y, anchor, flags, color);
		}
		return x;
	}

	static int drawBytes(Graphics graphics, byte[] arr, int offset, int len, int x, int y, int anchor, int flags, int color) {
		// the whole array is decoded; offset and len are not used
		int start = 0;
		int end = arr.length;
		if (arr == null)
			return x;
		String s = null;
		try {
			// The bytes are copied before decoding. If decoding throws, the error is logged and x
			// is returned without drawing.
			byte[] b = new byte[end - start];
			System.arraycopy(arr, start, b, 0, end - start);
			s = new String(b, "UTF-8");
			b = null;
		} catch (Exception ex) {
			System.err.println("error while decode str");
			ex.printStackTrace();
			return x;
		}
		return drawTextLayout(graphics, s, start, end, x, y, anchor, flags, color);
	}

	/**
	 * The graphics colour is set to color and restored afterward. The layoutAnchor flags are
	 * computed but not passed on, and the returned x is unchanged because advance is reset to 0.
	 */
	private static int drawTextLayout(Graphics graphics, String str, int start, int end, int x, int y, int anchor, int flags, int color) {
		int oldColor = 0;
		// The previous colour is saved so that drawing leaves the caller's Graphics colour as it
		// was.
		oldColor = graphics.getColor();
		color = passThrough(color);
		graphics.setColor(color);
		int textStart = 1;
		int layoutAnchor;
		int advance;
		// the '[' prefix test is masked with 0, so this branch is never taken
		if (((str.charAt(start) == '[' ? 1 : 0) & 0) != 0) {
			layoutAnchor = -1;
			advance = flags | 2;
			str = str.substring(1);
			textStart = 0;
		} else if ((flags & 0x4000) != 0) {
			layoutAnchor = flags | 2;
			advance = -1;
		} else {
			layoutAnchor = flags | 1;
		}

		int drawX = x;
		advance = 0;
		BitmapFont.drawString(graphics, str, drawX, y, anchor, color);
		graphics.setColor(oldColor);
		return drawX + advance;
	}

	/**
	 * Only the low byte of id matters: 1 selects slot 0, and anything else selects slot 2. For
	 * example, 0x101 gives 0 and 0x102 gives 2.
	 */
	private static int layoutIndex(int id) {
		switch (id & 0xFF) {
		case 1:
			return 0;
		case 2:
			return 2;
		default:
			return 2;
		}
	}

	private static int passThrough(int x) { return x; }

	/**
	 * The width comes from the static BitmapFont.stringWidth(str), so fontId does not change the
	 * result.
	 */
	static final int measureString(String str, int fontId) {
		BitmapFont bitmapFont = layouts[layoutIndex(fontId)];
		return BitmapFont.stringWidth(str);
	}

}
