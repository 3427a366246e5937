/**
 * A container that scrolls a list of items inside an owner container and keeps two optional
 * buttons in step. load reads the buttons, owner, flags, counts and items from the panel stream.
 * handleEvent turns direction keys into button feedback and scroll calls. moveSelection finds the
 * next item still past an edge and moves the owner to it; updateButtons then sets each button from
 * the first and last items' offsets, and event -111 is sent.
 */
public class ScrollList extends Container {
    public int capacity;
    public Element[] items;
    public Container owner;
    public Option downButton;
    public Option upButton;
    /**
     * When true, direction keys arrive as param 1 and 2; when false, as 3 and 4.
     */
    public boolean inverted = true;
    public boolean wrap;
    public int itemCount;

    public void load(Panel panel) {
        super.load(panel);
        // Values are read in stream order, so the panel must store down button, up button, owner,
        // the two flags, itemCount and capacity in that order.
        this.downButton = (Option)SudokuGame.readValue((byte)14, true, false, panel);
        this.upButton = (Option)SudokuGame.readValue((byte)14, true, false, panel);
        this.owner = (Container)SudokuGame.readValue((byte)11, true, false, panel);
        this.inverted = SudokuGame.readByte(panel.input) != 0;
        this.wrap = SudokuGame.readByte(panel.input) != 0;
        this.itemCount = SudokuGame.readInt(panel.input);
        this.capacity = SudokuGame.readInt(panel.input);
        // items is sized by capacity, but only itemCount entries are read. An itemCount above
        // capacity throws ArrayIndexOutOfBoundsException.
        this.items = new Element[this.capacity];

        for(int i = 0; i < this.itemCount; ++i) {
            this.items[i] = (Element)SudokuGame.readValue((byte)-58, true, false, panel);
        }

        SudokuGame.updateBounds(this);
    }


    public boolean handleEvent(Element source, int event, int param) {
        if(event == -114) {
            SudokuGame.updateBounds(this);
            return true;
        }

        if(event == -128) {
            // Both buttons get the same shown state. Returning false leaves the event marked as
            // not consumed.
            if(this.downButton != null) {
                boolean shown = param != 0;
                SudokuGame.applyTrackState(shown, false, true, this.downButton);
                SudokuGame.applyTrackState(shown, false, true, this.upButton);
            }
            return false;
        }

        if(event == -125) {
            boolean forceUp = this.downButton != null &&
                    SudokuGame.isAncestor(source, this.downButton);
            boolean forceDown = this.upButton != null &&
                    SudokuGame.isAncestor(source, this.upButton);

            // A press inside either button with param 0 or 2 sends -111 with 1 to this list.
            if((param == 0 || 2 == param) && (forceUp || forceDown)) {
                SudokuGame.dispatchEvent(this, -111, 1, this);
            }
        } else if(event == -121 || event == -120 || event == -119) {
            int dir = 0;
            if(this.inverted) {
                if(param == 1) {
                    dir = -1;
                } else if(param == 2) {
                    dir = 1;
                }
            } else if(param == 3) {
                dir = -1;
            } else if(param == 4) {
                dir = 1;
            }

            if(dir != 0) {
                // An empty list still consumes direction keys but changes nothing.
                if(this.itemCount <= 0) {
                    return true;
                }

                if(this.downButton != null) {
                    Option button;

                    if(dir == 1) {
                        button = this.downButton;
                    } else {
                        button = this.upButton;
                    }

                    // The button on the scroll side is flagged for every event except -121, which
                    // clears it. Without buttons, -121 sends -111 instead.
                    SudokuGame.setFlagState(-121 != event, button);
                } else if(-121 == event) {
                    SudokuGame.dispatchEvent(this, -111, 1, this);
                }

                // Only -119 scrolls; -121 and -120 only update the button feedback.
                if(event == -119) {
                    this.scroll(dir);
                }

                return true;
            }

            // handleKey returns false here. A subclass can override it to consume other keys
            // before the Container handling.
            if(this.handleKey(event, param)) {
                return true;
            }
        }

        return super.handleEvent(source, event, param);
    }

    public boolean handleKey(int event, int param) {
        return false;
    }

    public void scroll(int direction) {
        this.moveSelection(direction, true);
    }

    public void moveSelection(int direction, boolean isForward) {
        int candidate = -1;
        short[] of = new short[2];

        // computeOffset fills of for each item, and of[1] is the value tested. The search stops at
        // the first match.
        if(direction == 1) {
            // first item still extending past the far edge
            for(int i = 0; i < this.itemCount; ++i) {
                Element element = this.items[i];
                SudokuGame.computeOffset(of, element, true,
                        this.owner);
                if(of[1] > 0) {
                    candidate = i;
                    break;
                }
            }
        } else {
            // last item still extending past the near edge
            for(int i = this.itemCount - 1; i >= 0; --i) {
                Element element = this.items[i];
                SudokuGame.computeOffset(of, element, false,
                        this.owner);
                if(of[1] < 0) {
                    candidate = i;
                    break;
                }
            }
        }

        if(candidate >= 0) {
            if(this.items[candidate] instanceof TextWidget) {
                TextWidget text =
                        (TextWidget)this.items[candidate];
                Font font = text.font;
                // Example: a font 10 high with line spacing 2 moves the owner by 12, in the
                // direction given by the sign of direction.
                SudokuGame.scrollBy(
                        (short)0, (short)(direction *
                        (SudokuGame.fontHeight(font) + font.block.spacing[1])),
                        this.owner);
            } else {
                SudokuGame.layoutNode(this.items[candidate], (direction == 1),
                        this.owner);
            }

            // With no candidate, nothing moves and no -111 event is sent.
            this.updateButtons();
            SudokuGame.dispatchEvent(this, -111, 0, this);
        }
    }

    public void updateButtons() {
        if(this.downButton != null && this.itemCount > 0) {
            short[] sh = new short[2];
            SudokuGame.computeOffset(sh, SudokuGame.firstItem(this),
                        false, this.owner);
            // upButton is enabled while the first item's near-edge offset is negative, and
            // downButton while the last item's far-edge offset is positive.
            SudokuGame.setEnabled(sh[1] < 0, this.upButton);
            SudokuGame.computeOffset(sh, SudokuGame.lastItem(this),
                        true, this.owner);
            SudokuGame.setEnabled(sh[1] > 0, this.downButton);
        }
    }
}
