import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources from the readable tables beside this file.
 * Run from 001_part: java data/Gen.java. Art is placeholder: outlined boxes, solid tiny textures,
 * small box meshes and a plain 5x7 pixel font. Formats follow the game's own loaders
 * (ResourceLoader.loadArchive, ScrollLayer.loadData, MeshModel.loadVertices, Vehicle.load, ...).
 * Texture and background file names are read from TextureSlot.java and RoadRenderer.java.
 */
public class Gen {
    static final Path OUT = Paths.get("src/main/resources");
    static final Path IN = Paths.get("data");
    static final Path SRC = Paths.get("src/main/java");

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT.resolve("res"));
        write("init", archive(splash(0xFF203060), splash(0xFF203060), splash(0xFF602030), splash(0xFF602030)));
        byte[] font = fontSheet(new int[] { 0xFFFFFFFF, 0xFFF8D000 }, 0);
        byte[] small = fontSheet(new int[] { 0xFFFFFFFF, 0xFFE04040, 0xFFF0E800, 0xFF40E040 }, -1);
        write("font", archive(font, font, font, small, small, small, charIndex()));
        write("TEXT_1", textBank(IN.resolve("text_en.txt")));
        write("math", math());
        write("menu", menu());
        write("sound", sound());
        write("misc", archive(map()));
        write("carconfig", carconfig());
        meshes();
        write("pngs", pngs());
        write("track", track());
        write("tracktex", textures(7, 0xFF505058));
        write("commontex", textures(27, 0xFF808080));
        resTextures();
        System.out.println("data written to " + OUT.toAbsolutePath());
    }

    // ---------------------------------------------------------------- containers

    /** Little-endian byte writer, the byte order of every loader except the RMS record. */
    static class W {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        W u8(int v) { b.write(v); return this; }
        W u16(int v) { b.write(v); b.write(v >> 8); return this; }
        W u32(int v) { u16(v); u16(v >>> 16); return this; }
        W f32(float v) { return u32(Float.floatToIntBits(v)); }
        W bytes(byte[] v) { b.write(v, 0, v.length); return this; }
        W ints(int... v) { u32(v.length); for (int x : v) u32(x); return this; }
        W shorts(int... v) { u32(v.length); for (int x : v) u16(x); return this; }
        W bytesArr(int... v) { u32(v.length); for (int x : v) u8(x); return this; }
        byte[] get() { return b.toByteArray(); }
    }

    /** loadArchive: u16 offset count (entries + 1), u32 offsets from the first data byte, data. */
    static byte[] archive(byte[]... entries) {
        W w = new W();
        w.u16(entries.length + 1);
        int off = 0;
        for (byte[] e : entries) { w.u32(off); off += e == null ? 0 : e.length; }
        w.u32(off);
        for (byte[] e : entries) if (e != null) w.bytes(e);
        return w.get();
    }

    /** loadPackedBuffer: u16 length, then the bytes (at most 32768). */
    static byte[] packed(byte[] data) {
        if (data.length > 32768) throw new IllegalStateException("packed file too long");
        return new W().u16(data.length).bytes(data).get();
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
    }

    static List<String> lines(String file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(IN.resolve(file), StandardCharsets.UTF_8)) {
            if (!l.trim().isEmpty() && !l.startsWith("#")) out.add(l.trim());
        }
        return out;
    }

    static int[] nums(String line) {
        String[] t = line.trim().split("\\s+");
        int[] v = new int[t.length];
        for (int i = 0; i < t.length; i++) v[i] = Integer.parseInt(t[i]);
        return v;
    }

    // ---------------------------------------------------------------- images

    static byte[] png(int w, int h, int argb, int border) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? border : argb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", b); } catch (IOException e) { throw new RuntimeException(e); }
        return b.toByteArray();
    }

    /** The intro fades between two images of one size; together they hold only two colour pairs. */
    static byte[] splash(int color) { return png(120, 60, color, 0xFFFFFFFF); }

    /** A bank of solid placeholder textures (8x8, a power of two for M3G). */
    static byte[] textures(int count, int color) {
        byte[][] e = new byte[count][];
        for (int i = 0; i < count; i++) e[i] = png(8, 8, color + i * 0x040404, 0xFFFFFFFF);
        return archive(e);
    }

    // ---------------------------------------------------------------- sprite sheets

    /**
     * ScrollLayer.loadData format with flags 0x01000400: modules (u8 w, h), parts (s8 module, s16
     * dx, s16 dy, s8 flags), frames (u8 count, pad, u16 first; then 4 bytes each), animation
     * frames (frame, pad, dx, dy, flags), animations (count, pad, u16 first), ARGB8888 palettes
     * and modules run-length coded as compression 0x64F0 (token = (run - 1) << bits | index).
     */
    static class Sheet {
        List<int[]> mods = new ArrayList<>();
        List<byte[]> pix = new ArrayList<>();
        List<int[]> parts = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> aframes = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        int[][] pals;

        int module(int w, int h, byte[] p) { mods.add(new int[] { w, h }); pix.add(p); return mods.size() - 1; }

        /** A frame of parts given as module, dx, dy triples. */
        int frame(int... mdd) {
            frames.add(new int[] { mdd.length / 3, parts.size() });
            for (int i = 0; i < mdd.length; i += 3) parts.add(new int[] { mdd[i], mdd[i + 1], mdd[i + 2], 0 });
            return frames.size() - 1;
        }

        void anim(int... fs) {
            anims.add(new int[] { fs.length, aframes.size() });
            for (int f : fs) aframes.add(new int[] { f, 0, 0, 0 });
        }

        byte[] bytes() {
            W w = new W();
            w.u16(0).u32(0x01000000 | 0x400);
            w.u16(mods.size());
            for (int[] m : mods) w.u8(m[0]).u8(m[1]);
            w.u16(parts.size());
            for (int[] p : parts) w.u8(p[0]).u16(p[1]).u16(p[2]).u8(p[3]);
            w.u16(frames.size());
            for (int[] f : frames) w.u8(f[0]).u8(0).u16(f[1]);
            for (int i = 0; i < frames.size(); i++) w.u32(0);
            w.u16(aframes.size());
            for (int[] a : aframes) w.u8(a[0]).u8(0).u8(a[1]).u8(a[2]).u8(a[3]);
            w.u16(anims.size());
            for (int[] a : anims) w.u8(a[0]).u8(0).u16(a[1]);
            int size = pals[0].length, bits = 0;
            while ((1 << bits) < size) bits++;
            w.u16(0x8888).u8(pals.length).u8(size & 255);
            for (int[] p : pals) for (int c : p) w.u32(c);
            w.u16(0x64F0);
            for (byte[] p : pix) {
                W r = new W();
                int max = 256 >> bits;
                for (int i = 0; i < p.length; ) {
                    int run = 1;
                    while (i + run < p.length && p[i + run] == p[i] && run < max) run++;
                    r.u8(((run - 1) << bits) | p[i]);
                    i += run;
                }
                byte[] rb = r.get();
                w.u16(rb.length).bytes(rb);
            }
            return w.get();
        }
    }

    /** Pixel indices of an outlined box: 0 inside (transparent), 1 on the edge. */
    static byte[] box(int w, int h) {
        byte[] p = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                p[y * w + x] = (byte) ((x == 0 || y == 0 || x == w - 1 || y == h - 1) ? 1 : 0);
        return p;
    }

    /** Index 0 transparent, 1 the colour, 2 black, 3 grey. */
    static int[] pal4(int c) { return new int[] { 0x00000000, c, 0xFF000000, 0xFF808080 }; }

    static final int[] BOX_COLORS = { 0xFF607080, 0xFFE0C000, 0xFF60A060, 0xFFA06060, 0xFF6060C0, 0xFFA0A0A0,
        0xFFC06000, 0xFF00A0A0, 0xFFA000A0, 0xFF406040, 0xFF404060, 0xFF604040, 0xFFFFFFFF, 0xFF202020,
        0xFF8080FF, 0xFFFF8080 };

    /**
     * A placeholder sheet: frame i is one part showing module i, an outlined box of w x h (sizes[i]
     * overrides as {w, h}), placed by anchors[i] (the last letter repeats): t top-left, c centred,
     * u top-centre, R top-right, l bottom-left, r bottom-right, k left of the point and
     * vertically centred (a menu cursor). Animation k shows frames k and k. Palettes are outline
     * colours.
     */
    static Sheet boxSheet(int frames, int w, int h, int pals, int anims, int[][] sizes, String anchors) {
        Sheet s = new Sheet();
        for (int i = 0; i < frames; i++) {
            int mw = w, mh = h;
            if (sizes != null && i < sizes.length && sizes[i] != null) { mw = sizes[i][0]; mh = sizes[i][1]; }
            int m = s.module(mw, mh, box(mw, mh));
            char a = anchors.charAt(Math.min(i, anchors.length() - 1));
            int dx = a == 'c' || a == 'u' ? -mw / 2 : a == 'R' || a == 'r' ? -mw : a == 'k' ? -mw - 2 : 0;
            int dy = a == 'c' || a == 'k' ? -mh / 2 : a == 'l' || a == 'r' ? -mh : 0;
            s.frame(m, dx, dy);
        }
        for (int k = 0; k < anims; k++) s.anim(k % frames, k % frames);
        s.pals = new int[pals][];
        for (int p = 0; p < pals; p++) s.pals[p] = pal4(BOX_COLORS[p % BOX_COLORS.length]);
        return s;
    }

    static byte[] boxes(int frames, int w, int h, int pals, String anchors) {
        return boxSheet(frames, w, h, pals, 8, null, anchors).bytes();
    }

    /** An anchor string of n frames: def everywhere but the listed "frame+letter" items. */
    static String anchors(int n, char def, String spec) {
        char[] a = new char[n];
        java.util.Arrays.fill(a, def);
        for (String t : spec.split(" ")) a[Integer.parseInt(t.substring(0, t.length() - 1))] = t.charAt(t.length() - 1);
        return new String(a);
    }

    /** Sizes for the listed frames, {frame, w, h} triples. */
    static int[][] sizes(int... fwh) {
        int[][] s = new int[fwh[fwh.length - 3] + 1][];
        for (int i = 0; i < fwh.length; i += 3) s[fwh[i]] = new int[] { fwh[i + 1], fwh[i + 2] };
        return s;
    }

    // 5x7 font for ASCII 0x21..0x7E, five column bytes per glyph, bit 0 the top row (bit 7 is the
    // descender row of g, j, p, q, y).
    static final String FONT5X7 =
        "00005F0000" + "0007000700" + "147F147F14" + "242A7F2A12" + "2313086462" + "3649552250" + "0005030000"
        + "001C224100" + "0041221C00" + "14083E0814" + "08083E0808" + "0050300000" + "0808080808" + "0060600000"
        + "2010080402" + "3E5149453E" + "00427F4000" + "4261514946" + "2141454B31" + "1814127F10" + "2745454539"
        + "3C4A494930" + "0171090503" + "3649494936" + "064949291E" + "0036360000" + "0056360000" + "0814224100"
        + "1414141414" + "0041221408" + "0201510906" + "324979413E" + "7E1111117E" + "7F49494936" + "3E41414122"
        + "7F4141221C" + "7F49494941" + "7F09090901" + "3E4149497A" + "7F0808087F" + "00417F4100" + "2040413F01"
        + "7F08142241" + "7F40404040" + "7F020C027F" + "7F0408107F" + "3E4141413E" + "7F09090906" + "3E4151215E"
        + "7F09192946" + "4649494931" + "01017F0101" + "3F4040403F" + "1F2040201F" + "3F4038403F" + "6314081463"
        + "0708700807" + "6151494543" + "007F414100" + "0204081020" + "0041417F00" + "0402010204" + "4040404040"
        + "0001020400" + "2054545478" + "7F48444438" + "3844444420" + "384444487F" + "3854545418" + "087E090102"
        + "18A4A4A47C" + "7F08040478" + "00447D4000" + "4080847D00" + "7F10284400" + "00417F4000" + "7C04180478"
        + "7C08040478" + "3844444438" + "FC24242418" + "18242424FC" + "7C08040408" + "4854545420" + "043F444020"
        + "3C4040207C" + "1C2040201C" + "3C4030403C" + "4428102844" + "1CA0A0A07C" + "4464544C44" + "0008364100"
        + "00007F0000" + "0041360800" + "1008081008";

    /**
     * A bitmap font: module k is the glyph of byte 0x21 + k (10 rows: 7 glyph rows, a descender
     * row, a shadow row and a gap), frame 0 holds part k = module k for every glyph, as drawBytes
     * indexes parts through charIndex. Module 0 ('!') is widened to 5: its width is the space.
     * Part 0's dx is the letter spacing added to every glyph (the small font packs its letters one
     * pixel closer). One palette per colour: transparent, colour, black shadow.
     */
    static byte[] fontSheet(int[] colors, int spacing) {
        Sheet s = new Sheet();
        int[] f = new int[94 * 3];
        for (int k = 0; k < 94; k++) {
            int[] col = new int[5];
            for (int c = 0; c < 5; c++) col[c] = Integer.parseInt(FONT5X7.substring(k * 10 + c * 2, k * 10 + c * 2 + 2), 16);
            int first = 0, last = 4;
            while (first < 4 && col[first] == 0) first++;
            while (last > first && col[last] == 0) last--;
            int gw = last - first + 1, w = gw + 2, pad = 0;
            if (k == 0) { pad = (5 - 2 - gw) / 2 + 1; w = 5; }
            int h = 10;
            byte[] p = new byte[w * h];
            for (int c = 0; c < gw; c++)
                for (int r = 0; r < 8; r++)
                    if ((col[first + c] >> r & 1) != 0) p[(r + 1) * w + c + pad + 1] = 2;
            for (int c = 0; c < gw; c++)
                for (int r = 0; r < 8; r++)
                    if ((col[first + c] >> r & 1) != 0) p[r * w + c + pad] = 1;
            s.module(w, h, p);
            f[k * 3] = k;
        }
        f[1] = spacing;
        s.frame(f);
        s.anim(0);
        s.pals = new int[colors.length][];
        for (int i = 0; i < colors.length; i++) s.pals[i] = pal4(colors[i]);
        return s.bytes();
    }

    /** charIndex: byte value to glyph part; bytes outside 0x21..0x7E show '?'. */
    static byte[] charIndex() {
        byte[] c = new byte[256];
        for (int i = 0; i < 256; i++) c[i] = (byte) (i >= 0x21 && i <= 0x7E ? i - 0x21 : '?' - 0x21);
        return c;
    }

    // ---------------------------------------------------------------- text

    /**
     * ResourceLoader.loadText: entry 0 is every string in id order, each ended by a 0 byte; entry 1
     * is u16 count then count - 1 u16 end offsets. Source lines are "id text", "\n" escapes a line
     * break; ids not listed stay empty.
     */
    static byte[] textBank(Path file) throws IOException {
        List<String> src = new ArrayList<>();
        for (String l : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (l.isEmpty() || l.startsWith("#")) continue;
            int sp = l.indexOf(' ');
            int id = Integer.parseInt(sp < 0 ? l : l.substring(0, sp));
            while (src.size() <= id) src.add("");
            if (!src.get(id).isEmpty()) throw new IllegalStateException("text id twice: " + id);
            src.set(id, sp < 0 ? "" : l.substring(sp + 1).replace("\\n", "\n"));
        }
        W data = new W(), index = new W();
        index.u16(src.size());
        int off = 0;
        for (int i = 0; i < src.size(); i++) {
            byte[] b = src.get(i).getBytes(StandardCharsets.UTF_8);
            data.bytes(b).u8(0);
            off += b.length + 1;
            if (i < src.size() - 1) index.u16(off);
        }
        if (off > 65535) throw new IllegalStateException("text bank too long");
        return archive(data.get(), index.get());
    }

    // ---------------------------------------------------------------- tables

    /** TrigMath.loadTables: 1025 cosines (4096 = 1.0) over a quarter turn, 513 atan values. */
    static byte[] math() {
        W cos = new W(), atan = new W();
        cos.u32(1025);
        for (int i = 0; i <= 1024; i++) cos.u16((int) Math.round(4096 * Math.cos(i * 2 * Math.PI / 4096)));
        atan.u32(513);
        for (int k = 0; k <= 512; k++) atan.u8(Math.min(255, (int) Math.round(Math.atan(k / 512.0) * 4096 / (2 * Math.PI) / 2)));
        return archive(cos.get(), atan.get());
    }

    /**
     * /misc entry 0, the world map (ResourceLoader.loadMapPoints): u16 rows; each row u16 n then n x
     * (s16 x, y, z). Rows 0-6 are the cities of map.txt, one point each, on a globe of radius
     * GLOBE (z the axis; the map screen turns the selected city to face the viewer); later rows
     * are polylines, here the globe's latitude and longitude lines every 30 degrees.
     */
    static final int GLOBE = 3500;

    static byte[] map() throws IOException {
        List<int[]> rows = new ArrayList<>();
        for (String l : lines("map.txt")) {
            String[] t = l.split("\\s+");
            rows.add(globe(Double.parseDouble(t[1]), Double.parseDouble(t[2])));
        }
        for (int lat = -60; lat <= 60; lat += 30) {
            int[] r = new int[0];
            for (int lon = 0; lon <= 360; lon += 15) r = concat(r, globe(lat, lon));
            rows.add(r);
        }
        for (int lon = 0; lon < 360; lon += 30) {
            int[] r = new int[0];
            for (int lat = -90; lat <= 90; lat += 15) r = concat(r, globe(lat, lon));
            rows.add(r);
        }
        W w = new W().u16(rows.size());
        for (int[] r : rows) {
            w.u16(r.length / 3);
            for (int x : r) w.u16(x);
        }
        return w.get();
    }

    static int[] globe(double lat, double lon) {
        double a = Math.toRadians(lat), b = Math.toRadians(lon);
        return new int[] { (int) Math.round(GLOBE * Math.cos(a) * Math.cos(b)),
            (int) Math.round(GLOBE * Math.cos(a) * Math.sin(b)), (int) Math.round(GLOBE * Math.sin(a)) };
    }

    static int[] concat(int[] a, int[] b) {
        int[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // ---------------------------------------------------------------- menu, pngs

    /**
     * /menu, 27 entries (the resolution groups 0-2, 3-5, 6-8, 13-15, 18-20, 21-23 carry the same
     * bytes in each member). Frame counts cover the highest frame each screen draws; sizes and
     * anchors follow where the screens draw them. Sheets set up with configure() (3-5, 9, 10-12,
     * 16, 17, 24) are drawn scaled from a 320x240 layout (x 0.917 on 176x220) and decoded on every
     * draw, so they are sized to stay inside the screen: MicroEmulator's drawRGB throws past the
     * right or bottom edge.
     */
    static byte[] menu() {
        byte[] small = boxes(8, 14, 10, 1, "llrl");               // 0-2 soft-key corners, widest frame = bottom margin
        byte[] title = boxSheet(8, 193, 8, 2, 8,                   // 3-5 menu background: bands at the top,
            sizes(0, 193, 28, 1, 193, 40), "t").bytes();          //     frame 1 bottom = top of the menu rows
        byte[] names = boxSheet(12, 24, 12, 1, 8,                  // 6-8 car name plates 0-9, lock 10
            sizes(10, 10, 12), "c").bytes();
        byte[] cursor = boxes(8, 12, 12, 1, "t");                  // 9 garage cursor
        byte[] layer = boxes(8, 80, 80, 2, "t");                   // 10-12 driver portraits (frame 0)
        byte[] progress = arrows();                                // 13-15 menu cursor, frame 0 = row highlight
        byte[] card = boxSheet(40, 16, 16, 1, 8,                   // 16 menu items (9-25 measured), medals 4-6,
            sizes(26, 8, 12, 27, 12, 8), anchors(40, 't', "4R 5R 6R 26c 27u")).bytes();    // arrows 26, 27
        byte[] big = boxSheet(66, 24, 24, 1, 8,                    // 17 header: frame 0 height = header height,
            sizes(0, 193, 21, 1, 193, 20, 7, 193, 12, 8, 193, 24, 16, 16, 16, 37, 16, 20, 38, 16, 20, 44, 16, 16),
            anchors(66, 't', "0u 1u 7u 8u 30c 31c 32c 33c 34c 35c")).bytes();              // 30-35 event icons
        byte[] badge = boxes(16, 10, 10, 1, "ccct");               // 18-20 map markers 0-2, gauges, unit badges 7-10
        byte[] icon = boxes(8, 40, 40, 1, "rrc");                  // 21-23 race speed dials (0, 1: left and up of the
                                                                   //   corner they are drawn at), loading dial (2), notices
        byte[] hud = panel();                                      // 24 track-select panel
        byte[] digits = boxes(16, 8, 12, 2, "t");                  // 25 labels (palettes recoloured)
        byte[] decals = decalSheet();                              // 26 decals composited on car textures
        return archive(small, small, small, title, title, title, names, names, names, cursor, layer, layer, layer,
            progress, progress, progress, card, big, badge, badge, badge, icon, icon, icon, hud, digits, decals);
    }

    /** Menu cursor: a filled arrow left of the row; its height is the highlight height. */
    static byte[] arrows() {
        Sheet s = new Sheet();
        byte[] p = new byte[6 * 9];
        for (int y = 0; y < 9; y++) for (int x = 0; x < 6; x++) if (x <= (y < 5 ? y : 8 - y) + 1) p[y * 6 + x] = 1;
        int m = s.module(6, 9, p);
        for (int i = 0; i < 8; i++) s.frame(m, -9, -4);
        for (int k = 0; k < 8; k++) s.anim(k, k);
        s.pals = new int[][] { pal4(0xFFE0C000) };
        return s.bytes();
    }

    /**
     * Track-select panel: module 0 and the last module are the border (their sizes inset the map
     * area), frame 0 draws the panel box.
     */
    static byte[] panel() {
        Sheet s = new Sheet();
        s.module(6, 6, box(6, 6));
        int m = s.module(120, 120, box(120, 120));
        s.module(6, 6, box(6, 6));
        s.frame(m, 0, 0);
        s.frame(0, 0, 0);
        s.frame(2, 0, 0);
        s.anim(0);
        s.pals = new int[][] { pal4(BOX_COLORS[0]) };
        return s.bytes();
    }

    /** Decals: frames 0-16, each one 8x8 module at (4, 4), and six palettes (styleFrames 0-5). */
    static byte[] decalSheet() {
        Sheet s = new Sheet();
        int m = s.module(8, 8, box(8, 8));
        for (int i = 0; i < 17; i++) s.frame(m, 4, 4);
        s.anim(0);
        s.pals = new int[6][];
        for (int p = 0; p < 6; p++) s.pals[p] = pal4(BOX_COLORS[p + 1]);
        return s.bytes();
    }

    /** /pngs, race HUD art: 0 particles (64x64), 1 lens rings (64x32), sprites 2-13. */
    static byte[] pngs() {
        byte[] race = boxes(8, 12, 12, 1, "t");
        byte[] hud = boxes(80, 10, 10, 2, "t");                   // 3-5 HUD digits, frames up to 70
        byte[] banner = boxes(4, 120, 20, 1, "c");                     // 6 countdown banner (frame 1)
        byte[] arrows = boxes(8, 20, 20, 1, "c");                      // 7-9 turn arrows 0-5
        Sheet b = boxSheet(32, 20, 10, 1, 8, null, "t");               // 11-13 race bars, frame 27 of 13 parts
        int first = b.parts.size();
        for (int i = 0; i < 13; i++) b.parts.add(new int[] { b.parts.get(27)[0], 0, i * 10, 0 });
        b.frames.set(27, new int[] { 13, first });
        byte[] bars = b.bytes();
        return archive(png(64, 64, 0xFFC0C0C0, 0xFFFFFFFF), png(64, 32, 0x40FFFFFF, 0x80FFFFFF), race,
            hud, hud, hud, banner, arrows, arrows, arrows, race, bars, bars, bars);
    }

    // ---------------------------------------------------------------- sound

    /** Twelve format-0 MIDI files: themes 0-9 a short looping tune, 10 select and 11 back a click. */
    static byte[] sound() {
        byte[][] e = new byte[12][];
        int[] scale = { 60, 64, 67, 72, 67, 64 };
        for (int i = 0; i < 12; i++) {
            W t = new W();
            t.bytes(new byte[] { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20 });   // tempo 500000
            t.bytes(new byte[] { 0, (byte) 0xC0, (byte) (i < 10 ? 81 : 115) });         // program
            int notes = i < 10 ? 6 : 1, len = i < 10 ? 48 : 12;
            for (int n = 0; n < notes; n++) {
                int key = (i < 10 ? scale[n] + i % 5 : (i == 10 ? 84 : 72));
                t.bytes(new byte[] { 0, (byte) 0x90, (byte) key, 100, (byte) len, (byte) 0x80, (byte) key, 0 });
            }
            t.bytes(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
            byte[] trk = t.get();
            W m = new W();
            m.bytes("MThd".getBytes()).bytes(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 });
            m.bytes("MTrk".getBytes()).bytes(new byte[] { 0, 0, (byte) (trk.length >> 8), (byte) trk.length }).bytes(trk);
            e[i] = m.get();
        }
        return archive(e);
    }

    // ---------------------------------------------------------------- vehicles

    /**
     * /carconfig: entries 0-13 are vehicle records for Vehicle.load (the car screen reads their
     * summary with Vehicle.readSummary), entry 14 the part table for loadPartTables. Records come from
     * the rows of cars.txt; the gear, steering and nitro tables are worked out below from each
     * row's top speed, 0-100 time and handling.
     */
    static byte[] carconfig() throws IOException {
        byte[][] e = new byte[15][];
        int[] shared = null;
        for (String l : lines("cars.txt")) {
            String[] t = l.split("\\s+");
            if (t[0].equals("shared")) { shared = nums(l.substring(6)); continue; }
            int entry = Integer.parseInt(t[0]);
            int[] v = new int[t.length - 2];
            for (int i = 2; i < t.length; i++) v[i - 2] = Integer.parseInt(t[i]);
            e[entry] = vehicle(t[1], shared, v);
        }
        e[14] = partTable();
        return archive(e);
    }

    static final int GEARS = 5;
    /** Start speed of each gear as a share of top speed, and the gears' relative durations. */
    static final double[] GEAR_START = { 0, 0.22, 0.42, 0.60, 0.78 };
    static final double[] GEAR_TIME = { 1.0, 1.5, 2.2, 3.2, 5.0 };
    /** Turning rate per gear in degrees per second for handling 60, and while sliding. */
    static final int[] TURN = { 80, 66, 52, 40, 32 };

    /**
     * Vehicle.load layout: width, length; (not for the police car) 7 shared values; power,
     * weight, handling, 0-100 ms, 100-0 ms, top speed (the six summary values); brake, reverse
     * speed and reverse acceleration in km/h per second; three pitch/lean limits in degrees; gear
     * count, gear durations (ms), gear start speeds (km/h), turn rates, slide thresholds (2 rows),
     * slide speed factors (/1024), slide turn rates (2 rows), body/path ratios (/256), slide
     * angle limits; drift speed, drift entry and exit lengths, drift steer rates; nitro boost
     * percents, full and fade times (s), energy per boost (of 1000000); laps.
     */
    static byte[] vehicle(String kind, int[] shared, int[] v) {
        W w = new W();
        w.u32(v[0]).u32(v[1]);
        if (kind.equals("traffic")) return w.get();
        if (!kind.equals("police")) for (int x : shared) w.u32(x);
        int power = v[2], weight = v[3], t100 = v[4], brakeMs = v[5], top = v[6], handling = v[7];
        w.u32(power).u32(weight).u32(handling).u32(t100).u32(brakeMs).u32(top);
        w.u32(100000 / brakeMs).u32(30).u32(40);
        w.f32(4f).f32(3f).f32(8f);
        // gear durations scaled so the eased speed curve passes 100 km/h at t100
        int[] start = new int[GEARS];
        for (int g = 0; g < GEARS; g++) start[g] = (int) Math.round(top * GEAR_START[g]);
        double t = 0;
        for (int g = 0; g < GEARS; g++) {
            int end = g + 1 < GEARS ? start[g + 1] : top;
            if (end >= 100) {
                double f = (100.0 - start[g]) / (end - start[g]);
                t += GEAR_TIME[g] * Math.acos(1 - 2 * f) / Math.PI;
                break;
            }
            t += GEAR_TIME[g];
        }
        int[] len = new int[GEARS], turn = new int[GEARS], slide0 = new int[GEARS], slide1 = new int[GEARS];
        int[] shift = new int[GEARS], turnA = new int[GEARS], turnB = new int[GEARS], grip = new int[GEARS], edge = new int[GEARS];
        for (int g = 0; g < GEARS; g++) {
            len[g] = (int) Math.round(GEAR_TIME[g] * t100 / t);
            turn[g] = TURN[g] * handling / 60;
            slide0[g] = 150;
            slide1[g] = 250;
            shift[g] = 1016;
            turnA[g] = turn[g] * 5 / 4;
            turnB[g] = turn[g] * 3 / 2;
            grip[g] = 320;
            edge[g] = 35;
        }
        w.u32(GEARS).ints(len).ints(start).ints(turn);
        w.u32(2).ints(slide0).ints(slide1);
        w.ints(shift);
        w.u32(2).ints(turnA).ints(turnB);
        w.ints(grip).ints(edge);
        w.u32(80).u32(20).u32(15).u32(1500).u32(1500);
        // nitro: strong and cheap, as the race's rival is the player's car with half again its top speed
        w.ints(150, 200).ints(4, 4).ints(1, 1).ints(50000, 100000).u32(3);
        return w.get();
    }

    /**
     * loadPartTables (entry 14): byteArray of four bonus percents; 15 records of u8 slot and a
     * shortMatrix of levels {text id, levelMoney index, top speed %, 0-100 cut %, braking cut %,
     * handling %}; byteArray decal counts per car; byteArray wheel counts per car.
     */
    static byte[] partTable() throws IOException {
        W w = new W();
        int slots = 0;
        for (String l : lines("parts.txt")) {
            String[] t = l.split("\\s+", 2);
            if (t[0].equals("percents") || t[0].equals("decals") || t[0].equals("wheels")) {
                w.bytesArr(nums(t[1]));
                continue;
            }
            String[] levels = t[1].split("\\|");
            w.u8(Integer.parseInt(t[0])).u32(levels.length);
            for (String lv : levels) w.shorts(nums(lv));
            slots++;
        }
        if (slots != 15) throw new IllegalStateException("parts.txt needs 15 slots");
        return w.get();
    }

    // ---------------------------------------------------------------- meshes

    /** MeshModel ranges: mesh n lives in /mesh(i+1) for LOD[i] <= n < LOD[i+1]. */
    static final int[] LOD = { 0, 28, 49, 99, 149, 199, 251, 299, 349, 399, 421 };

    /**
     * MeshModel.loadVertices: u16 vertex count, u8 flags (0x07 16-bit x, y, z), per vertex x, y,
     * z and 8-bit u, v; u16 strip count, u8 lengths, u16 index count, u8 indices. A box of eight
     * corners drawn as six 4-index strips, y up, z along the length.
     */
    static byte[] boxMesh(int w, int h, int l) {
        W m = new W();
        m.u16(8).u8(0x07);
        for (int i = 0; i < 8; i++) {
            int x = (i & 1) != 0 ? w / 2 : -w / 2, y = (i & 2) != 0 ? h : 0, z = (i & 4) != 0 ? l / 2 : -l / 2;
            m.u16(x).u16(y).u16(z).u8((i & 1) != 0 ? 255 : 0).u8((i & 4) != 0 ? 255 : 0);
        }
        int[][] faces = { { 0, 1, 2, 3 }, { 4, 6, 5, 7 }, { 0, 2, 4, 6 }, { 1, 5, 3, 7 }, { 0, 4, 1, 5 }, { 2, 3, 6, 7 } };
        m.u16(6);
        for (int f = 0; f < 6; f++) m.u8(4);
        m.u16(24);
        for (int[] f : faces) for (int i : f) m.u8(i);
        return m.get();
    }

    /** Every mesh archive holds a box at each id of its range; /mesh7 also 237-250 for the garage. */
    static void meshes() throws IOException {
        byte[] box = boxMesh(90, 60, 200);
        for (int a = 0; a < 10; a++) {
            int lo = a == 6 ? 237 : LOD[a], hi = LOD[a + 1];
            byte[][] e = new byte[hi][];
            for (int i = lo; i < hi; i++) e[i] = box;
            write("mesh" + (a + 1), archive(e));
        }
        // MeshModel.loadIndices: six levels of u16 count (no attachment points), for ids 0-420.
        byte[][] p = new byte[421][];
        for (int i = 0; i < 421; i++) p[i] = new byte[12];
        write("meshprop", archive(p));
    }

    // ---------------------------------------------------------------- track

    /**
     * /track: the entries listed in track.txt all hold one closed lap, in the order the race
     * loader reads them. Background block (RoadRenderer.loadBackground): u32, u16 (unused), u16
     * shoulder width, u32 sky, fog and haze colours. Road block (loadRoad): u16 strip count, one
     * 41-byte strip per section of the lap (a bend's strip has its turn sign and drift step, and
     * sector type 1 only at strength 1, where a drift can start; other strips have type 0), u16
     * segment count, then per segment the side-0 (left) and side-1 (right) vertex as s16
     * distance step, x, y (ground plane), z (height). The last segment repeats the
     * first, as segment 0 takes segmentCount - 2 as its predecessor. Objects block: u16 count 0.
     */
    static byte[] track() throws IOException {
        java.util.Map<String, int[]> p = new java.util.HashMap<>();
        List<double[]> sections = new ArrayList<>();
        for (String l : lines("track.txt")) {
            String[] t = l.split("\\s+", 2);
            if (t[0].equals("straight")) sections.add(new double[] { Integer.parseInt(t[1]), 0, 0, 0, 0 });
            else if (t[0].equals("left") || t[0].equals("right")) {
                int[] b = nums(t[1]);
                int sign = t[0].equals("left") ? 1 : -1;
                sections.add(new double[] { b[0] * Math.toRadians(b[1]), b[0], sign, b[2], b[3] });
            } else p.put(t[0], nums(hex(t[1])));
        }
        int width = p.get("width")[0];
        double perimeter = 0;
        for (double[] c : sections) perimeter += c[0];
        int m = (int) Math.round(perimeter / p.get("segment")[0] / 4) * 4;
        W w = new W();
        w.u32(0).u16(0).u16(p.get("shoulder")[0]).u32(p.get("sky")[0]).u32(p.get("fog")[0]).u32(p.get("haze")[0]);
        w.u16(sections.size());
        double at = 0;
        for (double[] c : sections) {
            int bend = c[1] > 0 && c[3] == 1 ? 1 : 0;
            w.u16((int) Math.ceil(at * m / perimeter)).u16(width).u16(p.get("margin")[0]).u16(0);
            w.u16(0).u16(0).u16(0).u16(0).u16(0).u16(0);             // walls off (texture, height, extent per side)
            w.u8(bend).u8((int) (c[2] * c[3])).u16((int) c[4]).u16(0).u8(0); // sector type, turn sign, drift step
            w.u32(p.get("ground")[0]).u32(p.get("shoulderColor")[0]).u32(p.get("shoulderColor")[0]).u8(0).u8(0);
            at += c[0];
        }
        double[][] centre = new double[m][];
        double[] min = { 1e9, 1e9 }, max = { -1e9, -1e9 };
        for (int k = 0; k < m; k++) {
            centre[k] = along(sections, perimeter * k / m);
            for (int i = 0; i < 2; i++) { min[i] = Math.min(min[i], centre[k][i]); max[i] = Math.max(max[i], centre[k][i]); }
        }
        w.u16(m + 1);
        double[] prev = null;
        for (int k = 0; k <= m; k++) {
            double[] c = centre[k % m];
            double x = c[0] - (min[0] + max[0]) / 2, y = c[1] - (min[1] + max[1]) / 2;
            double nx = -Math.sin(c[2]), ny = Math.cos(c[2]);
            double[] side = { x + nx * width / 2, y + ny * width / 2, x - nx * width / 2, y - ny * width / 2 };
            for (int s = 0; s < 2; s++) {
                int step = prev == null ? 0 : (int) Math.round(Math.hypot(side[s * 2] - prev[s * 2], side[s * 2 + 1] - prev[s * 2 + 1]));
                w.u16(step).u16((int) Math.round(side[s * 2])).u16((int) Math.round(side[s * 2 + 1])).u16(0);
            }
            prev = side;
        }
        w.u16(0);
        byte[] loop = w.get();
        int[] entries = p.get("entries");
        byte[][] e = new byte[entries[entries.length - 1] + 1][];
        for (int i : entries) e[i] = loop;
        return archive(e);
    }

    static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (String t : s.trim().split("\\s+")) b.append(t.startsWith("0x") ? Integer.parseInt(t.substring(2), 16) : t).append(' ');
        return b.toString();
    }

    /**
     * Centre point and heading at distance d along the lap, which starts at (0, 0) heading along
     * x; a section is {length, bend radius (0 on a straight), 1 left or -1 right, ...}.
     */
    static double[] along(List<double[]> sections, double d) {
        double x = 0, y = 0, a = 0;
        for (double[] c : sections) {
            double l = Math.min(d, c[0]);
            if (c[1] == 0) { x += l * Math.cos(a); y += l * Math.sin(a); }
            else {
                double b = a + c[2] * l / c[1];
                x += c[2] * c[1] * (Math.sin(b) - Math.sin(a));
                y -= c[2] * c[1] * (Math.cos(b) - Math.cos(a));
                a = b;
            }
            d -= l;
            if (d <= 0) break;
        }
        return new double[] { x, y, a };
    }

    // ---------------------------------------------------------------- /res textures

    /** Names of a String[] initializer in a game source, read so the file names stay the code's. */
    static List<String> names(String file, String field) throws IOException {
        String src = new String(Files.readAllBytes(SRC.resolve(file)), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile(field + "\\s*=\\s*\\{(.*?)\\};", Pattern.DOTALL).matcher(src);
        if (!m.find()) throw new IllegalStateException(field + " not found in " + file);
        List<String> out = new ArrayList<>();
        Matcher s = Pattern.compile("\"([^\"]*)\"").matcher(m.group(1).replaceAll("//[^\n]*", ""));
        while (s.find()) out.add(s.group(1));
        return out;
    }

    /** The rows of an int table in the code (a null row gives null). */
    static List<int[]> rows(String file, String field) throws IOException {
        String src = new String(Files.readAllBytes(SRC.resolve(file)), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile(field + "\\s*=\\s*(?:new [^{]*)?\\{(.*?)\\};", Pattern.DOTALL).matcher(src);
        if (!m.find()) throw new IllegalStateException(field + " not found in " + file);
        List<int[]> out = new ArrayList<>();
        Matcher r = Pattern.compile("null|\\{([^{}]*)\\}").matcher(m.group(1).replaceAll("//[^\n]*", ""));
        while (r.find()) out.add(r.group(1) == null ? null : nums(r.group(1).replace(',', ' ').trim()));
        return out;
    }

    /**
     * Bank-0 textures named by TextureSlot.modelNames: the first 25 (car and bike bodies and
     * wheels, sprite-backed in MeshModel.meshInfo) as .tex with 16 paint palettes, the rest as
     * 8x8 .png; both behind the u16 length of loadPackedBuffer. A car body (the texture of its
     * carInfo column-4 mesh) has 2 palettes per paint colour of colorPalettes plus the locked one
     * (the car select screen steps through palettes 0 .. count - 3). Backgrounds bg_<name>.tex
     * for every RoadRenderer.bgNames name.
     */
    static void resTextures() throws IOException {
        List<String> tex = names("TextureSlot.java", "modelNames");
        List<int[]> cars = rows("ResourceLoader.java", "carInfo"), paints = rows("ResourceLoader.java", "colorPalettes");
        List<int[]> meshes = rows("MeshModel.java", "meshInfo");
        int[] palettes = new int[tex.size()];
        java.util.Arrays.fill(palettes, 16);
        for (int c = 0; c < cars.size(); c++) palettes[meshes.get(cars.get(c)[4])[0]] = paints.get(c).length * 2 + 1;
        for (int i = 0; i < tex.size(); i++) {
            if (i < 25) write("res/" + tex.get(i) + ".tex", packed(carTexture(palettes[i])));
            else write("res/" + tex.get(i) + ".png", packed(png(8, 8, 0xFF707070 + (i % 8) * 0x101010, 0xFF202020)));
        }
        for (String n : names("RoadRenderer.java", "bgNames"))
            if (!n.isEmpty()) write("res/bg_" + n + ".tex", packed(background(n.endsWith("_sky"))));
    }

    /** One 32x32 module in frame 0, up to 16 palettes of paint colours (palette = texture frame). */
    static byte[] carTexture(int palettes) {
        Sheet s = new Sheet();
        byte[] p = new byte[32 * 32];
        for (int i = 0; i < p.length; i++) p[i] = (byte) ((i / 32) % 8 == 0 || i % 32 == 0 ? 2 : 1);
        s.frame(s.module(32, 32, p), 0, 0);
        s.anim(0);
        s.pals = new int[palettes][];
        for (int k = 0; k < palettes; k++) s.pals[k] = new int[] { 0xFF000000, BOX_COLORS[k] , 0xFF202020, 0xFF808080 };
        return s.bytes();
    }

    /** Background layer: frame 0 of eight 32x32 parts in a row (vegas splits it at part 6). */
    static byte[] background(boolean sky) {
        Sheet s = new Sheet();
        byte[] p = new byte[32 * 32];
        for (int i = 0; i < p.length; i++) p[i] = (byte) (sky ? 1 : (i / 32 > 16 ? 1 : 0));
        int m = s.module(32, 32, p);
        int[] f = new int[8 * 3];
        for (int i = 0; i < 8; i++) { f[i * 3] = m; f[i * 3 + 1] = i * 32; }
        s.frame(f);
        s.anim(0);
        s.pals = new int[][] { pal4(sky ? 0xFF6090D0 : 0xFF405030) };
        return s.bytes();
    }
}
