/*
 * Turns text specs into the binary panel files the game loads, and tone lists into WAV files. A
 * panel spec is read line by line: tokens() splits each line, read() stores macro bodies, and
 * line() expands include, use, at and grid until each declaration becomes an Entry. The entry's
 * index in entries is its number in the output, and names maps each name to that index. build()
 * must run after read(): it adds text entries for quoted references, encodes each entry with
 * record(), and writes a table of record offsets. main uses a new Gen for each panel, so names and
 * macros never carry over from one panel to the next.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the Sudoku panel files from the spec files beside it (a build tool, not part of the game):
 * every panels/K.txt becomes K.0 in the output folder, and every line of sounds.txt a WAV file. The
 * spec language and the file format are described in FORMAT.md.
 *
 * From the repository root: java 002_part/data/Gen.java 002_part/data 002_part/src/main/resources
 */
public class Gen {

    /**
     * Maps each declaring word to the type byte that starts its record, and is also the set of
     * words line() accepts as declarations.
     */
    static final Map<String, Integer> TYPES = new HashMap<>();
    static {
        TYPES.put("element", -58);
        TYPES.put("container", 11);
        TYPES.put("option", 14);
        TYPES.put("list", 9);
        TYPES.put("bank", 10);
        TYPES.put("label", 6);
        TYPES.put("sprite", 7);
        TYPES.put("box", 8);
        TYPES.put("image", -21);
        TYPES.put("layout", 12);
        TYPES.put("text", 1);
        TYPES.put("shorts", 2);
        TYPES.put("bytes", 3);
        TYPES.put("block", 4);
        TYPES.put("font", 5);
        TYPES.put("timer", 13);
    }

    /**
     * One declared entry; where is "file:line" for error messages, and text entries made by
     * build() have no name.
     */
    static class Entry {
        String type;
        String name;
        List<String> args;
        String where;
    }

    final Path dir;
    /**
     * Null slots come from "at" padding and get offset 0 in the table.
     */
    final List<Entry> entries = new ArrayList<>();
    final Map<String, Integer> names = new HashMap<>();
    final Map<String, List<String>> macros = new HashMap<>();
    /**
     * Keys keep their quotes, so ref() can look up a quoted argument as it stands; equal strings
     * share one entry.
     */
    final Map<String, Integer> texts = new LinkedHashMap<>();

    Gen(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        try (var files = Files.list(dir.resolve("panels"))) {
            // Sorted so the panels are built and reported in the same order on every run.
            for (Path spec : (Iterable<Path>)files.sorted()::iterator) {
                String kind = spec.getFileName().toString().replace(".txt", "");
                Gen gen = new Gen(dir);
                gen.read(spec);
                byte[] panel = gen.build();
                Files.write(out.resolve(kind + ".0"), panel);
                System.out.println(kind + ".0: " + gen.entries.size() + " entries, " + panel.length + " bytes");
            }
        }
        for (String line : Files.readAllLines(dir.resolve("sounds.txt"), StandardCharsets.UTF_8)) {
            List<String> t = tokens(line);
            if (t.isEmpty()) {
                continue;
            }
            // The first token names the sound and the rest are its tones, so "beep 440:100" writes
            // beep.wav.
            byte[] wav = wav(t.subList(1, t.size()));
            Files.write(out.resolve(t.get(0) + ".wav"), wav);
            System.out.println(t.get(0) + ".wav: " + wav.length + " bytes");
        }
    }

    // A sound of tones FREQUENCY:MS (0 Hz a rest) as a WAV file: 8000 Hz, 8-bit unsigned mono PCM.
    // Each tone is a sine that fades out over its last 5 ms.
    static byte[] wav(List<String> tones) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (String tone : tones) {
            String[] fm = tone.split(":");
            double f = Double.parseDouble(fm[0]);
            // At 8000 samples per second a millisecond is 8 samples, so 440:100 gives 800 samples.
            int n = Integer.parseInt(fm[1]) * 8;
            for (int i = 0; i < n; i++) {
                // 40 samples is 5 ms: the fade stays 1 until the last 40 samples and then falls to
                // 1/40 on the final one.
                double fade = Math.min(1.0, (n - i) / 40.0);
                // An amplitude of 60 around 128 keeps every sample between 68 and 188. With 0 Hz
                // the sine is 0, so a rest writes 128 throughout.
                pcm.write(128 + (int)Math.round(60 * fade * Math.sin(2 * Math.PI * f * i / 8000)));
            }
        }
        byte[] data = pcm.toByteArray();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after this field: "WAVE", the 24-byte fmt chunk and the
        // 8-byte data header make 36, plus the samples.
        le(b, 36 + data.length, 4);
        b.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // fmt chunk: 16 bytes long, PCM format 1, one channel, 8000 Hz, 8000 bytes per second,
        // 1-byte blocks, 8 bits per sample.
        le(b, 16, 4);
        le(b, 1, 2);
        le(b, 1, 2);
        le(b, 8000, 4);
        le(b, 8000, 4);
        le(b, 1, 2);
        le(b, 8, 2);
        b.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(b, data.length, 4);
        b.writeBytes(data);
        return b.toByteArray();
    }

    /**
     * Writes the low n bytes of v, least significant first; write() keeps only the low 8 bits of
     * each shift. For example, 836 with n = 4 gives 0x44 0x03 0 0.
     */
    static void le(ByteArrayOutputStream b, int v, int n) {
        for (int i = 0; i < n; i++) {
            b.write(v >> 8 * i);
        }
    }

    // ---- reading the spec ----

    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            // '#' ends the line only where a token would start; inside a bare word such as a#b it
            // stays part of the word.
            if (c == '#') {
                break;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                int j = i + 1;
                // A backslash skips the next character, so \" does not close the string. A line
                // with an unclosed quote runs charAt past the end and throws
                // StringIndexOutOfBoundsException.
                while (line.charAt(j) != '"') {
                    j += line.charAt(j) == '\\' ? 2 : 1;
                }
                // The token keeps its quotes and escapes; build(), ref() and record() recognise
                // quoted strings by the leading quote.
                out.add(line.substring(i, j + 1));
                i = j + 1;
            } else {
                int j = i;
                while (j < line.length() && !Character.isWhitespace(line.charAt(j))) {
                    j++;
                }
                out.add(line.substring(i, j));
                i = j;
            }
        }
        return out;
    }

    void read(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String macro = null;
        for (int n = 0; n < lines.size(); n++) {
            String where = file.getFileName() + ":" + (n + 1);
            String line = lines.get(n);
            List<String> t = tokens(line);
            // Body lines are stored raw rather than tokenized, so that use can replace $N
            // textually before splitting them.
            if (macro != null) {
                if (t.size() == 1 && t.get(0).equals("end")) {
                    macro = null;
                } else {
                    macros.get(macro).add(line);
                }
                continue;
            }
            if (!t.isEmpty()) {
                line(t, where);
            }
            // line() has already returned for "macro", so collection starts on the next line and
            // runs until a line that is only "end".
            if (!t.isEmpty() && t.get(0).equals("macro")) {
                macro = t.get(1);
                macros.put(macro, new ArrayList<>());
            }
        }
    }

    void line(List<String> t, String where) throws IOException {
        String word = t.get(0);
        switch (word) {
        case "macro":
            return;
        case "include":
            // Included paths resolve against the data folder, not against the including file. The
            // included file shares the same entries, names and macros.
            read(dir.resolve(t.get(1)));
            return;
        case "use": {
            List<String> body = macros.get(t.get(1));
            if (body == null) {
                throw new IllegalArgumentException(where + ": no macro " + t.get(1));
            }
            for (String b : body) {
                // Replacing from the highest number down keeps $1 from consuming the start of $10;
                // placeholders without a matching argument stay as text.
                for (int i = t.size() - 1; i >= 2; i--) {
                    b = b.replace("$" + (i - 1), t.get(i));
                }
                List<String> bt = tokens(b);
                if (!bt.isEmpty()) {
                    // Expanded lines go back through line(), so a body may itself use macros,
                    // include, at or grid; errors report the use line.
                    line(bt, where);
                }
            }
            return;
        }
        case "at": {
            int at = Integer.parseInt(t.get(1));
            // "at N" pads with nulls so that the next entry gets index N. With 3 entries, "at 5"
            // adds nulls at 3 and 4, and "at 2" throws.
            if (entries.size() > at) {
                throw new IllegalArgumentException(where + ": entry " + entries.size() + " is already past " + at);
            }
            while (entries.size() < at) {
                entries.add(null);
            }
            return;
        }
        case "grid":
            grid(t, where);
            return;
        }
        if (!TYPES.containsKey(word)) {
            throw new IllegalArgumentException(where + ": unknown word " + word);
        }
        add(word, t.get(1), new ArrayList<>(t.subList(2, t.size())), where);
    }

    void add(String type, String name, List<String> args, String where) {
        if (names.containsKey(name)) {
            throw new IllegalArgumentException(where + ": " + name + " defined twice");
        }
        Entry e = new Entry();
        e.type = type;
        e.name = name;
        e.args = args;
        e.where = where;
        // The index is the list size before the add, so it is the entry's position.
        names.put(name, entries.size());
        entries.add(e);
    }

    // grid CELL NOTE X Y SIZE STEP BOXGAP DY IMAGE FONT: 81 cell boxes CELL0..CELL80, then 81 digit
    // labels NOTE0..NOTE80 on them, DY lower (each its own handle; wrapped, for lines of pencil
    // marks), row by row; each third of the board adds BOXGAP.
    void grid(List<String> t, String where) {
        int x = Integer.parseInt(t.get(3));
        int y = Integer.parseInt(t.get(4));
        int size = Integer.parseInt(t.get(5));
        int step = Integer.parseInt(t.get(6));
        int gap = Integer.parseInt(t.get(7));
        int dy = Integer.parseInt(t.get(8));
        // Two passes put all 81 boxes before all 81 labels: the boxes take the next indices and
        // the labels the 81 after them.
        for (int pass = 0; pass < 2; pass++) {
            for (int cell = 0; cell < 81; cell++) {
                // With x 10, step 20 and gap 3, cell 40 (column 4) gets 10 + 80 + 1*3 = 93;
                // columns 3 to 5 add one gap and columns 6 to 8 add two.
                int cx = x + cell % 9 * step + cell % 9 / 3 * gap;
                int cy = y + cell / 9 * step + cell / 9 / 3 * gap;
                List<String> args = new ArrayList<>();
                if (pass == 0) {
                    args.addAll(List.of("" + cx, "" + cy, "" + size, "" + size, t.get(9)));
                    add("box", t.get(1) + cell, args, where);
                } else {
                    args.addAll(List.of("" + cx, "" + (cy + dy), "" + size, "" + (size - dy)));
                    // The empty quoted string becomes a single shared text entry in build();
                    // t.get(10) is the label's second reference.
                    args.addAll(List.of("\"\"", t.get(10), "center", "wrap", "handle=" + t.get(2) + cell));
                    add("label", t.get(2) + cell, args, where);
                }
            }
        }
    }

    // ---- writing the panel ----

    byte[] build() throws IOException {
        // Quoted strings used as references become text entries after the others.
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            // Entries appended here are of type text, so the loop reaches them but skips them.
            if (e != null && !e.type.equals("text")) {
                for (String a : e.args) {
                    // For key=value arguments only the value can be a quoted reference; an
                    // argument that starts with a quote is taken whole even if it contains '='.
                    String v = a.contains("=") && !a.startsWith("\"") ? a.substring(a.indexOf('=') + 1) : a;
                    if (v.startsWith("\"") && !texts.containsKey(v)) {
                        texts.put(v, entries.size());
                        Entry te = new Entry();
                        te.type = "text";
                        te.args = List.of(v);
                        te.where = e.where;
                        entries.add(te);
                    }
                }
            }
        }
        List<byte[]> records = new ArrayList<>();
        for (Entry e : entries) {
            records.add(e == null ? null : record(e));
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        d.writeInt(records.size());
        // Offsets count from the record count: 4 bytes for it plus 4 per slot. Two records of 10
        // and 6 bytes get 12 and 22, and a null slot gets 0 without moving the offset.
        int offset = 4 + 4 * records.size();
        for (byte[] r : records) {
            d.writeInt(r == null ? 0 : offset);
            offset += r == null ? 0 : r.length;
        }
        for (byte[] r : records) {
            if (r != null) {
                d.write(r);
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        // The first int equals where the data begins, and the second is the total file length.
        f.writeInt(8);
        f.writeInt(8 + data.size());
        f.write(data.toByteArray());
        return file.toByteArray();
    }

    int ref(String v, Entry e) {
        // "-" stands for no reference and is written as -1.
        if (v.equals("-")) {
            return -1;
        }
        // Quoted strings look up texts, which build() has filled before any record is written;
        // bare words look up names.
        Integer i = v.startsWith("\"") ? texts.get(v) : names.get(v);
        if (i == null) {
            throw new IllegalArgumentException(e.where + ": no entry " + v);
        }
        return i;
    }

    // Names in a list: a.*  stands for every a.X (X without a dot), in the order they were defined.
    List<Integer> refs(List<String> list, Entry e) {
        List<Integer> out = new ArrayList<>();
        for (String v : list) {
            if (v.endsWith("*")) {
                // The name must go on past the prefix with no further dot: "a.*" matches a.b but
                // not a. or a.b.c. "cell*" matches cell0 to cell80 from grid, and also any other
                // name that starts with cell and has no dot after it.
                String prefix = v.substring(0, v.length() - 1);
                for (int i = 0; i < entries.size(); i++) {
                    Entry c = entries.get(i);
                    if (c != null && c.name != null && c.name.startsWith(prefix)
                            && c.name.substring(prefix.length()).indexOf('.') < 0 && c.name.length() > prefix.length()) {
                        out.add(i);
                    }
                }
            } else {
                out.add(ref(v, e));
            }
        }
        return out;
    }

    static int colour(String hex) {
        // Parsing as a long lets eight-digit colours such as FF000000 wrap to a negative int
        // instead of failing.
        return (int)Long.parseLong(hex, 16);
    }

    static int fontWord(String w) {
        switch (w) {
        // Each font word is written as its own int, and an unknown word throws.
        case "system": case "plain": case "medium": return 0;
        case "mono": return 32;
        case "prop": return 64;
        case "bold": return 1;
        case "italic": return 2;
        case "small": return 8;
        case "large": return 16;
        }
        throw new IllegalArgumentException("font word " + w);
    }

    byte[] record(Entry e) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Every record starts with its type byte; the text after it depends on the type.
        d.writeByte(TYPES.get(e.type));
        List<String> pos = new ArrayList<>();
        Map<String, String> opt = new HashMap<>();
        List<String> children = new ArrayList<>();
        boolean afterColon = false;
        for (String a : e.args) {
            if (afterColon) {
                children.add(a);
            } else if (a.equals(":")) {
                afterColon = true;
            } else if (!a.startsWith("\"") && a.contains("=")) {
                opt.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
            } else if (a.matches("[a-z]+") && List.of("hidden", "active", "haschild", "enabled", "locked", "inverted",
                    "wrap", "center", "right", "stretch").contains(a)) {
                opt.put(a, "1");
            } else {
                pos.add(a);
            }
        }
        switch (e.type) {
        case "text": {
            String s = pos.get(0);
            // Drops the quotes, turns \n into a carriage return and \" into a quote; other
            // backslash pairs stay. ISO-8859-1 gives one byte per character, then a zero
            // terminator.
            s = s.substring(1, s.length() - 1).replace("\\n", "\r").replace("\\\"", "\"");
            d.write(s.getBytes(StandardCharsets.ISO_8859_1));
            d.writeByte(0);
            break;
        }
        case "shorts":
        case "block":
            // A count, then every value as a 4-byte int, shorts included.
            d.writeInt(pos.size());
            for (String v : pos) {
                d.writeInt(Integer.parseInt(v));
            }
            break;
        case "bytes":
            d.writeInt(pos.size());
            for (String v : pos) {
                // writeByte keeps the low 8 bits, so 255 and -1 give the same byte.
                d.writeByte(Integer.parseInt(v));
            }
            break;
        case "image":
            d.writeInt(Integer.parseInt(pos.get(0)));
            d.writeInt(Integer.parseInt(pos.get(1)));
            d.writeInt(colour(pos.get(2)));
            d.writeInt(colour(pos.get(3)));
            break;
        case "layout":
            // The first positional argument is a reference; the next four are plain ints.
            d.writeInt(ref(pos.get(0), e));
            for (int i = 1; i <= 4; i++) {
                d.writeInt(Integer.parseInt(pos.get(i)));
            }
            break;
        case "font":
            d.writeInt(fontWord(pos.get(0)));
            d.writeInt(fontWord(pos.get(1)));
            d.writeInt(fontWord(pos.get(2)));
            d.writeInt(colour(pos.get(3)));
            d.writeInt(ref(pos.get(4), e));
            break;
        case "timer":
            d.writeInt(Integer.parseInt(pos.get(0)));
            d.writeByte(Integer.parseInt(pos.get(1)));
            break;
        default:
            // Elements: the base fields, then the type's own.
            for (int i = 0; i < 4; i++) {
                d.writeInt(Integer.parseInt(pos.get(i)));
            }
            d.writeByte((opt.containsKey("hidden") ? 1 : 0) | (opt.containsKey("active") ? 2 : 0));
            d.writeInt(ref(opt.getOrDefault("handle", "-"), e));
            d.writeInt(ref(opt.getOrDefault("target", "-"), e));
            element(e, d, pos, opt, children);
        }
        return bytes.toByteArray();
    }

    void element(Entry e, DataOutputStream d, List<String> pos, Map<String, String> opt, List<String> children) throws IOException {
        switch (e.type) {
        case "container":
        case "option":
        case "list":
        case "bank": {
            // Children are written as entry indices, in the order the spec lists them after ":".
            List<Integer> c = refs(children, e);
            d.writeInt(c.size());
            for (int i : c) {
                d.writeInt(i);
            }
            if (e.type.equals("option")) {
                d.writeInt(ref(opt.getOrDefault("child", "-"), e));
                d.writeByte(opt.containsKey("haschild") ? 1 : 0);
                d.writeByte(opt.containsKey("enabled") ? 1 : 0);
                d.writeByte(opt.containsKey("locked") ? 1 : 0);
                d.writeByte(Integer.parseInt(opt.getOrDefault("op", "0")));
                d.writeByte(Integer.parseInt(opt.getOrDefault("cmd", "0")));
            } else if (!e.type.equals("container")) {
                d.writeInt(ref(opt.getOrDefault("down", "-"), e));
                d.writeInt(ref(opt.getOrDefault("up", "-"), e));
                d.writeInt(ref(opt.getOrDefault("owner", "-"), e));
                d.writeByte(opt.containsKey("inverted") ? 1 : 0);
                d.writeByte(opt.containsKey("wrap") ? 1 : 0);
                // items is a comma list that may use a.*; capacity defaults to the number of
                // items.
                List<Integer> items = opt.containsKey("items") ? refs(List.of(opt.get("items").split(",")), e) : List.of();
                d.writeInt(items.size());
                d.writeInt(Integer.parseInt(opt.getOrDefault("capacity", "" + items.size())));
                for (int i : items) {
                    d.writeInt(i);
                }
            }
            break;
        }
        case "label":
            // The fifth and sixth positional arguments are references, a text and then a second
            // entry, as grid passes them.
            d.writeInt(ref(pos.get(4), e));
            d.writeInt(ref(pos.get(5), e));
            // If both center and right are given, center wins.
            d.writeByte(opt.containsKey("center") ? 1 : opt.containsKey("right") ? 2 : 0);
            d.writeByte(opt.containsKey("wrap") ? 1 : 0);
            break;
        case "sprite": {
            List<Integer> frames = refs(List.of(opt.get("frames").split(",")), e);
            d.writeInt(frames.size());
            for (int i : frames) {
                d.writeInt(i);
            }
            d.writeInt(Integer.parseInt(opt.getOrDefault("frame", "0")));
            break;
        }
        case "box":
            d.writeInt(ref(pos.get(4), e));
            d.writeByte(opt.containsKey("stretch") ? 1 : 0);
            break;
        case "element":
            break;
        }
    }
}
