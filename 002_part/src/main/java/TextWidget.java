/**
 * Draws a Text in a given font inside its bounds, with optional wrapping. load reads the text,
 * font, alignment and wrap flag from the panel and then calls layoutText. updateBounds and
 * relayout call layoutText again for wrapped text. draw reads lineStarts, lineCount and
 * lineShifts, takes the multi-line path for wrapped text with more than one line and otherwise
 * draws one line, setting the sprite's unclipped flag while it draws.
 */
public final class TextWidget extends Element {
    public Text text;
    /**
     * Start index of each line in text. draw reads starts[line + 1], so the array needs an entry
     * past the last line.
     */
    public short[] lineStarts;
    public short lineCount;
    /**
     * Per-line value passed to scaleDelta with align and width to get each line's x offset. The
     * single-line path uses entry 0.
     */
    public short[] lineShifts;
    public short firstLine;
    public Font font;
    public boolean wrapped;
    public short lastWidth;
    public byte align = 0;

    public TextWidget() {
        this.text = new Text();
        // lineCount starts at 1, so draw takes the single-line path until the line count is
        // raised.
        this.lineCount = 1;
    }

    public final void load(Panel panel) {
        SudokuGame.setBounds(panel, this);
        this.text = (Text)SudokuGame.readValue((byte)1, true, false, panel);
        this.font = (Font)SudokuGame.readValue((byte)5, true, false, panel);
        this.align = SudokuGame.readByte(panel.input);
        this.wrapped = SudokuGame.readByte(panel.input) != 0;
        SudokuGame.layoutText(this);
    }

    public final void updateBounds() {
        // Only attached, wrapped text is laid out again; unwrapped text keeps its layout.
        if(this.attached && this.wrapped) {
            SudokuGame.layoutText(this);
        }

        super.updateBounds();
    }

    public final void draw(Sprite s) {
        boolean cannotDraw;
        // A first byte of 0 marks the text as empty, and nothing is drawn.
        cannotDraw = text.bytes[0] == 0;

        if(cannotDraw || this.font == null) {
            return;
        }

        if(this.wrapped && (1 < this.lineCount)) {
            short[] starts;
            short count;
            short left;
            short top;
            short width;
            short height;
            short firstLine;
            byte align;
            short[] shifts;

            // draw multi-line text
            starts = this.lineStarts;
            count = this.lineCount;
            left = this.left;
            top = this.top;
            width = this.width;
            height = this.height;
            firstLine = this.firstLine;
            align = this.align;
            shifts = this.lineShifts;

            if(this.font == null) {
                return;
            }

            int textHeight = SudokuGame.fontHeight(this.font);
            int lineHeight = textHeight + this.font.block.spacing[1];
            short destLeft = (short)(left + s.translateX);
            short viewTop = s.translateY;
            short destTop = (short)(top + viewTop);
            // inViewport tests only the horizontal fit. The vertical fit is tested for each line
            // inside the loop.
            boolean inViewport = destLeft >= s.clipX
                    && (short)(destLeft + width - 1) <= (short)(s.clipX + s.clipW - 1);
            short clipTop = s.clipY;
            short clipBottom = (short)(s.clipY + s.clipH - 1);
            short destBottom = (short)(destTop + height - 1);
            int offsetY = clipTop - destTop;
            int line = firstLine;
            int startY = destTop;

            // skip the lines hidden above the clip area
            if(offsetY > 0) {
                startY = destTop + offsetY;

                // Example: textHeight 10 and spacing 2 give a lineHeight of 12. If the clip starts
                // 30 below the top, the first line is passed, 20 remain, 20 / 12 adds 1 more, and
                // drawing starts at firstLine + 2.
                if(offsetY > textHeight) {
                    line = firstLine + 1 + (offsetY - textHeight) / lineHeight;
                    textHeight = lineHeight;
                }
            }

            if(line > count - 1) {
                // start is below.
                return;
            }

            short endY = destBottom;

            if(destBottom > clipBottom) {
                endY = clipBottom;
            }

            // skipped is the height of the lines passed over. It is added to the draw position and
            // to the running line bounds, so both start at the first drawn line.
            int skipped = (line - firstLine) * lineHeight;
            short sourceTop = (short)(destTop - s.translateY + skipped);
            int visibleTop = startY - viewTop;
            int visibleBottom = endY - viewTop;
            int lineY = top + skipped;
            int lineEnd = lineY + textHeight;

            // The loop always draws the starting line. It stops after the last line or once a line
            // starts below the visible bottom.
            do {
                s.unclipped = inViewport &&
                             lineY >= visibleTop &&
                             lineEnd - 1 <= visibleBottom;
                int charCount = starts[line + 1] - starts[line];
                SudokuGame.drawTiles(s, text,
                                              (short)(left
                                                + SudokuGame.scaleDelta(align,
                                                                        width,
                                                                        shifts[line])),
                                              sourceTop,
                                              starts[line],
                                              charCount,
                                              font);
                sourceTop += lineHeight;
                ++line;
                lineY = lineEnd;
                lineEnd += lineHeight;
            } while (line < count && lineY <= visibleBottom);
            // The unclipped flag is cleared so later draws on this sprite do not inherit it.
            s.unclipped = false;
            return;
        } else {
            // draw single-line text
            short destLeft;
            short destTop;
            short destWidth;
            short destHeight;
            int length;
            byte align;
            int textXOffset;

            destLeft = this.left;
            destTop = this.top;
            destWidth = this.width;
            // destHeight is only used for clipping
            destHeight = this.height;
            align = this.align;
            length = SudokuGame.byteLength(this.text.bytes);
            // The single-line x offset comes from lineShifts[0], passed through scaleDelta with
            // the alignment and width.
            textXOffset = this.lineShifts[0];

            if(this.text.bytes[0] != 0) {
                destLeft = (short)(destLeft + s.translateX);
                destTop = (short)(destTop + s.translateY);

                // When the widget lies fully inside the clip rectangle, unclipped is set. A partial
                // overlap still draws, and a widget with no overlap at all returns early.
                if(destLeft >= s.clipX
                     && destTop >= s.clipY
                     && (short)(destLeft + destWidth - 1) <= (short)
                       (s.clipX + s.clipW - 1)
                     && (short)(destTop + destHeight - 1) <= (short)
                        (s.clipY + s.clipH - 1)) {
                    s.unclipped = true;
                } else {
                    if(!(destLeft + destWidth >= s.clipX &&
                                     destTop + destHeight >= s.clipY &&
                                     s.clipX + s.clipW >= destLeft &&
                                     s.clipY + s.clipH >= destTop)) {
                        return;
                    }
                }

                SudokuGame.drawTiles(s, text,
                                              (short)(this.left
                                               + SudokuGame.
                                                 scaleDelta(align,
                                                       destWidth,
                                                            (short)textXOffset)),
                                              this.top,
                                              (short)0,
                                              length, font);
                s.unclipped = false;
                return;
            }
        }
    }

    /**
     * Lays out wrapped text again only when the width differs from lastWidth, so repeated calls at
     * the same width do no work.
     */
    public final void relayout() {
        if(this.wrapped && (this.lastWidth != this.width)) {
            SudokuGame.layoutText(this);
        }
    }
}
