/*
 * Draws text from a glyph sheet image, one fixed-size cell per character. loadCurrentFont picks a
 * data and image pair from ResourceLoader.languageIndex, and loadFont fills charIndex, a sorted
 * table of character codes, and fontImage. drawString stores the target Graphics and colour in
 * static fields, then for each character drawGlyph binary-searches charIndex with findIndex, turns
 * the found position into a sheet cell and either copies it or recolours its opaque pixels first.
 * The pen moves by charAdvance rather than by the cell width, so glyph cells overlap.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    static int lineHeight = 10;
    static int wideCharWidth = 12;
    static int fontHeight = 12;
    static int glyphWidth = 12;
    static int glyphHeight = 12;
    /**
     * Colour used by drawGlyph, replaced on every drawString call; 0xFFFFFF copies glyphs
     * unchanged and -1 makes tintPixels leave pixels as they are.
     */
    static int colorKey = -1;
    static Graphics graphics;
    private static int topOffset = -4;
    private static int yOffset = 0;
    /**
     * Character codes in sheet order; findIndex needs them ascending, and a code's position in
     * this array is its cell number.
     */
    static int[] charIndex;
    static Image fontImage = null;
    static int rowWidth = 0;
    private static String tctImagePath = "/tct.png";
    private static String sctImagePath = "/sct.png";
    private static String sctDataPath = "/sct.bin";
    private static String tctDataPath = "/tct.bin";

    /**
     * Advance in pixels for one character: wideCharWidth for every code from 4095 up, otherwise a
     * per-letter width from 4 to 7, with 5 for anything not listed.
     */
    public static int charAdvance(char ch) {
        if(isWideChar(ch)) {
            return wideCharWidth;
        } else {
            switch(ch) {
            case '.':
            case 'i':
            case 'j':
            case 'l':
                return 5;
            case '0':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return 6;
            case '1':
                return 4;
            case '@':
            case 'W':
            case 'y':
            case 'z':
                return 7;
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
            case 'G':
            case 'H':
            case 'K':
            case 'M':
            case 'N':
            case 'O':
            case 'P':
            case 'Q':
            case 'R':
            case 'S':
            case 'T':
            case 'U':
            case 'V':
            case 'X':
            case 'Y':
            case 'Z':
                return 7;
            case 'I':
            case 'J':
            case 'L':
                return 6;
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'g':
            case 'h':
            case 'k':
            case 'n':
            case 'o':
            case 'p':
            case 'q':
            case 's':
            case 'u':
            case 'v':
            case 'x':
                return 6;
            case 'f':
            case 'r':
            case 't':
                return 6;
            case 'm':
            case 'w':
                return 6;
            default:
                return 5;
            }
        }
    }

    /**
     * Sums charAdvance over the string, so "Hi1" measures 7 + 5 + 4 = 16; an empty string gives 0.
     */
    public static int stringWidth(String text) {
        int length = text.length();
        int width = 0;

        for(int index = 0; index < length; ++index) {
            char ch = text.charAt(index);
            width += charAdvance(ch);
        }

        return width;
    }

    public static boolean isWideChar(char ch) {
        return (ch & '\uffff') >= 4095;
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor, int color) {
        graphics = g;
        colorKey = color;
        ScrollLayer.maxLineWidth = stringWidth(text);

        // The horizontal adjustment uses TextRenderer's measure rather than stringWidth.
        if((anchor & Graphics.BOTTOM) != 0) {
            // Keeps y as the top of the glyph row: BOTTOM lifts the text by fontHeight, 12 as
            // initialised, and VCENTER by half of it.
            y -= fontHeight;
        } else if((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight >> 1;
        }

        if((anchor & Graphics.RIGHT) != 0) {
            x -= TextRenderer.measureString(text, 1);
        } else if((anchor & Graphics.HCENTER) != 0) {
            x -= TextRenderer.measureString(text, 1) >> 1;
        }

        for(int index = 0; index < text.length(); ++index) {
            char ch = text.charAt(index);
            // The pen moves by the character's advance, not the 12-pixel cell width, so each glyph
            // is drawn over part of the previous one's cell.
            drawGlyph(ch & '\uffff', x, y + yOffset, 0);
            x += charAdvance(ch);
        }

    }

    public static void loadCurrentFont() {
        String[] paths = getFontPaths();

        if(paths == null) {
            return;
        } else {
            // getFontPaths lists the image first and the data second while loadFont takes data
            // first, hence the swapped indices; language 0 and unknown indices load nothing.
            loadFont(paths[1], paths[0]);
        }
    }

    public static String[] getFontPaths() {
        if(ResourceLoader.languageIndex == 0) {
            return null;
        } else if(ResourceLoader.languageIndex == 1) {
            return new String[]{sctImagePath, sctDataPath};
        } else if(ResourceLoader.languageIndex == 2) {
            return new String[]{tctImagePath, tctDataPath};
        } else {
            return null;
        }
    }

    static void loadFont(String dataPath, String imagePath) {
        try {
            InputStream in = "".getClass().getResourceAsStream(dataPath);
            // The header holds two big-endian 16-bit values, the glyph count and then the cells
            // per row; bytes 0x01 0x2C give a count of 300.
            int count = (in.read() & 255) << 8 | in.read() & 255;
            System.out.println(new StringBuffer().append("Count:").append(count).toString());
            rowWidth = in.read() & 255;
            rowWidth <<= 8;
            rowWidth |= in.read() & 255;
            System.out.println(new StringBuffer().append("width:").append(rowWidth).toString());
            charIndex = new int[count];

            // character codes are stored little-endian
            for(int index = 0; index < count; ++index) {
                charIndex[index] = in.read() & 255;
                charIndex[index] |= (in.read() & 255) << 8;
            }

            fontImage = Image.createImage(imagePath);
            in.close();
            System.gc();
        } catch (Exception e) {
            // Failures are only printed; if the image fails to load, charIndex already holds the
            // new table while fontImage keeps its previous value.
            e.printStackTrace();
        }

    }

    static void drawGlyph(int code, int x, int y, int flags) {
        // Codes missing from the table draw nothing here but still advance the pen in drawString.
        int cell = findIndex(charIndex, charIndex.length, code);

        if(cell == -1) {
            return;
        } else {
            int srcY;
            // Repeated subtraction splits the cell into row and column: with rowWidth 20, cell 45
            // passes the loop twice, giving srcY 24 and column 5, so srcX is 60.
            for(srcY = 0; cell / rowWidth > 0; cell -= rowWidth) {
                srcY += glyphHeight;
            }

            int srcX = cell * glyphWidth;

            if(colorKey == 16777215) {
                graphics.drawRegion(fontImage, srcX, srcY, glyphWidth, glyphHeight, 0, x, y, 0);
            } else {
                // Other colours need a fresh per-glyph pixel copy, recoloured and drawn with alpha
                // processing so transparent pixels stay transparent.
                int[] pixels = new int[glyphWidth * glyphHeight];
                fontImage.getRGB(pixels, 0, glyphWidth, srcX, srcY, glyphWidth, glyphHeight);
                tintPixels(pixels, colorKey);
                graphics.drawRGB(pixels, 0, glyphWidth, x, y, glyphWidth, glyphHeight, true);
            }

        }
    }

    /**
     * Gives every pixel whose alpha byte is 0xFF the requested RGB, kept fully opaque; pixels with
     * any transparency keep their value.
     */
    private static void tintPixels(int[] pixels, int color) {
        if(color == -1) {
            return;
        } else {
            int length = pixels.length;

            for(int index = 0; index < length; ++index) {
                if((pixels[index] & ~0xffffff) == -16777216) {
                    pixels[index] = color | 0xff000000;
                }
            }

        }
    }

    /**
     * Binary search over the first count entries, which must be ascending; returns the matching
     * position or -1, and with duplicate keys any one of them.
     */
    static int findIndex(int[] values, int count, int key) {
        int low = 0;
        int high = count - 1;

        while(low <= high) {
            int mid = (low + high) / 2;

            if(values[mid] < key) {
                low = mid + 1;
            } else if(values[mid] > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }

        return -1;
    }
}
