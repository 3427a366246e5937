/**
 * Holds a byte string built from raw bytes, another Text or a decimal number. The number
 * constructors have formatInt write the digits into the end of a 16-byte buffer and return the
 * index where they start, so 16 - len bytes are copied. equals compares content over byteLength
 * bytes.
 */
public final class Text {
    public byte[] bytes;

    public Text() {
        byte[] bytes = new byte[1];
        SudokuGame.assignBytes(bytes, 0, 0, this);
    }

    public Text(byte[] b) {
        SudokuGame.assignBytes(b, 0, SudokuGame.byteLength(b), this);
    }

    public Text(byte b) {
        byte[] bytes = new byte[16];
        int len = SudokuGame.formatInt(bytes, b);
        SudokuGame.assignBytes(bytes, len, 16 - len, this);
    }

    public Text(int i) {
        byte[] bytes = new byte[16];
        int len = SudokuGame.formatInt(bytes, i);
        SudokuGame.assignBytes(bytes, len, 16 - len, this);
    }

    public Text(short s) {
        byte[] bytes = new byte[16];
        int len = SudokuGame.formatInt(bytes, s);
        SudokuGame.assignBytes(bytes, len, 16 - len, this);
    }

    /**
     * Two Text objects are equal when byteLength gives the same length and every byte in that
     * range matches. A null or non-Text argument returns false.
     */
    public final boolean equals(Object obj) {
        if(obj instanceof Text) {
            Text other = (Text)obj;
            int a = SudokuGame.byteLength(this.bytes);
            int b = SudokuGame.byteLength(other.bytes);
            if(a == b) {
                for(int i = 0; i < a; i++) {
                    if(this.bytes[i] != other.bytes[i]) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    public Text(Text t) {
        SudokuGame.assignBytes(t.bytes, 0, SudokuGame.byteLength(t.bytes), this);
    }
}
