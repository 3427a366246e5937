/**
 * A screen that covers the game's area and whose content depends on kind. Event -117 starts
 * loading the panel for that kind, and tick finishes the setup once the panel settles.
 * restoreState pulls the container, group and both option keys from the panel in stream order,
 * applies the skin spacing, attaches the container and calls enter. enter finds the key labels and
 * calls buildText to fill in the text for kinds 19, 23, 24, 27, 28 and 30. handleScreenEvent
 * routes option events by option index, sends key events to onAction, and closes through reset,
 * which detaches everything and releases the panel slot.
 */
public class Screen extends Widget {
    /**
     * Compared with 3 in handleScreenEvent. At stage 3 an event -117 with extra 3 is not
     * forwarded, and the game's ready and active flags are checked before any panel loads.
     */
    public int stage;
    public boolean pending;
    public boolean closing;
    public boolean handled;
    public Option leftKey;
    public Option rightKey;
    public boolean ready;
    public boolean waiting;
    /**
     * reset detaches it and sets it back to null, so tick runs restoreState again once a new panel
     * is loaded and settled.
     */
    public Container container;
    public TextWidget leftLabel;
    public TextWidget rightLabel;
    public Element group;
    public boolean busy;
    /**
     * Fixed at construction. It chooses the panel loaded on event -117, the slot released in
     * reset, the branch taken in buildText and a few cases in the event handlers.
     */
    public byte kind;
    /**
     * Loaded on event -117 and read through entryAt. reset releases its slot and then sets it to
     * null.
     */
    public Panel panel;

    public Screen(byte kind) {
        Element game = SudokuGame.context.game;
        // Copies the game's left, top, width and height, so every screen starts with the same
        // bounds as the game.
        short[] s = SudokuGame.makeShortArray4(game.left, game.top, game.width, game.height);
        SudokuGame.setRect(s[0], s[1], s[2], s[3], this);
        this.kind = kind;
    }

    public void onIdle() {

    }

    public void tick(int time, int delta) {
        // restoreState runs once, on the first tick after the panel settles. After that,
        // container is non-null.
        if(this.container == null && SudokuGame.isSettled(this.panel)) {
            this.restoreState();
        }
    }

    public void restoreState() {
        SudokuGame game;
        short[] spacing;

        // entryAt(-1) reads the panel's entries in sequence, so the order of these reads must match
        // the panel layout.
        this.container = (Container)SudokuGame.entryAt(-1, this.panel);
        this.group = (Element)SudokuGame.entryAt(-1, this.panel);
        this.leftKey = (Option)SudokuGame.entryAt(-1, this.panel);
        this.rightKey = (Option)SudokuGame.entryAt(-1, this.panel);
        game = SudokuGame.context.game;

        // The panel kind is offset by the skin index, so each skin loads its own skin panel.
        byte panelKind = (byte)(1 + game.skinIndex);
        Panel skinPanel = SudokuGame.loadPanel(panelKind, false, SudokuGame.context.game);
        // Entry 1 of the skin panel holds the spacing array that setSpacing applies to the block
        // read next from this screen's own panel.
        spacing = (short[])SudokuGame.entryAt(1, skinPanel);

        // This is the fifth sequential read, so in the panel layout the block must come right
        // after the right key.
        Block block = (Block)SudokuGame.entryAt(-1, this.panel);
        SudokuGame.setSpacing(spacing, block);
        // Makes this screen the container's parent. reset undoes this by passing null for the same
        // container.
        SudokuGame.attachNode(this, this.container);
        SudokuGame.detachActor(this);
        // enter needs leftKey and rightKey, which were assigned above.
        this.enter();
    }

    /**
     * Undoes both the -117 setup and restoreState and clears every reference taken from the panel,
     * so the screen holds no panel state afterwards. A second call finds container and panel null,
     * so it skips the detach and the slot release.
     */
    public void reset() {
        SudokuGame game = SudokuGame.context.game;
        SudokuGame.bindSource(game, SudokuGame.context.game);
        SudokuGame.removeWidget(this, SudokuGame.context.game.widgetList);
        if(this.container != null) {
            SudokuGame.attachNode(null, this.container);
            this.container = null;
        }

        if(this.panel != null) {
            // A slot is released when the panel has settled, or when it is still pending with a
            // code other than 0 or 6.
            if(!SudokuGame.isSettled(this.panel)) {
                // Example: a pending panel with status 0 or 6 keeps its slot, while a pending
                // panel with status 3 releases it.
                if(this.panel.status != 6 && this.panel.status != 0) {
                    SudokuGame.releaseSlot(this.kind, game);
                }
            }
            else {
                SudokuGame.releaseSlot(this.kind, game);
            }
        }

        this.panel = null;
        this.group = null;
        this.leftKey = null;
        this.rightKey = null;
        this.leftLabel = null;
        this.rightLabel = null;
    }

    /**
     * Relies on restoreState having set leftKey, rightKey and group; child 1 of each key is taken
     * as its label. It clears handled, busy, pending, closing and ready but leaves waiting as it
     * is.
     */
    public void enter() {
        this.leftLabel = (TextWidget)SudokuGame.childOf(1, this.leftKey);
        this.rightLabel = (TextWidget)SudokuGame.childOf(1, this.rightKey);
        SudokuGame.bindSource(this.group, SudokuGame.context.game);
        SudokuGame.showScreen(false, SudokuGame.context.game);
        this.buildText();
        this.handled = false;
        this.busy = false;
        this.pending = false;
        this.closing = false;
        this.ready = false;
    }

    /**
     * Each branch returns, and kinds other than 19, 23, 24, 27, 28 and 30 change nothing. Entries
     * are read from the panel by fixed index, so every index must match that kind's panel layout.
     */
    public void buildText() {
        Text buf;
        SudokuGame game = SudokuGame.context.game;

        if(this.kind == 24) {
            TextWidget text = (TextWidget)SudokuGame.entryAt(5, this.panel);
            buf = new Text();

            {
                Text sep = new Text(SudokuGame.toBytes("."));
                // Text(byte) and Text(short) format numbers as decimal digits. The line reads 1, a
                // dot, 9, a dot, then 32, and is appended to the empty buf.
                Text line = new Text((byte)1);
                SudokuGame.appendBytes(sep.bytes, line);
                SudokuGame.appendBytes((new Text((byte)9)).bytes, line);
                SudokuGame.appendBytes(sep.bytes, line);
                SudokuGame.appendBytes((new Text((short)32)).bytes, line);
                SudokuGame.appendText(line, buf);
            }

            int i = 0;
            int len = SudokuGame.byteLength(buf.bytes);

            // upper-case the ASCII letters
            while(i < len) {
                byte b = buf.bytes[i];

                if(b >= 97 && b <= 122) {
                    buf.bytes[i] = (byte)(b - 32);
                }

                ++i;
            }

            SudokuGame.setText(buf, text);
            return;
        }

        if(this.kind == 19) {
            TextWidget widget = (TextWidget)SudokuGame.entryAt(5, this.panel);
            buf = new Text();
            byte[] tmp = new byte[16];
            int n = game.hintCount;
            // formatInt writes the digits into the end of tmp and returns the index where they
            // start, so 16 - len bytes are copied into buf.
            int len = SudokuGame.formatInt(tmp, n);
            SudokuGame.assignBytes(tmp, len, 16 - len, buf);

            // insert a thousands separator
            if(n > 1000) {
                // Example: 12345 has five digits, so the comma goes in at index 2 and the text
                // reads 12,345. Only one comma is ever inserted.
                len = SudokuGame.byteLength(buf.bytes) - 3;
                SudokuGame.insertByte(len, (byte)44, buf);
            }

            SudokuGame.setText(buf, widget);
            buf = new Text();
            widget = (TextWidget)SudokuGame.entryAt(6, this.panel);
            tmp = new byte[16];
            n = game.solvedCount;
            len = SudokuGame.formatInt(tmp, n);
            SudokuGame.assignBytes(tmp, len, 16 - len, buf);

            if(n > 1000) {
                len = SudokuGame.byteLength(buf.bytes) - 3;
                SudokuGame.insertByte(len, (byte)44, buf);
            }

            SudokuGame.setText(buf, widget);
            widget = (TextWidget)SudokuGame.entryAt(8, this.panel);
            buf = new Text();
            // Below 100 days the text shows days, hours and minutes joined by entries 16 to 18. At
            // 100 or more it shows entry 19 instead.
            n = game.days;
            int t = game.elapsed;
            if(n < 100) {
                // Example: an elapsed value of 5,430,000 gives 1 hour. The remainder of 1,830,000
                // gives 30 minutes.
                int hours = t / 3600000;
                tmp = new byte[16];
                len = SudokuGame.formatInt(tmp, n);
                SudokuGame.assignBytes(tmp, len, 16 - len, buf);
                SudokuGame.appendBytes(((Text)SudokuGame.entryAt(16, this.panel)).bytes, buf);
                SudokuGame.appendBytes((new Text(hours)).bytes, buf);
                SudokuGame.appendBytes(((Text)SudokuGame.entryAt(17, this.panel)).bytes, buf);
                int minutes = t % 3600000 / 60000;
                SudokuGame.appendBytes((new Text(minutes)).bytes, buf);
                SudokuGame.appendBytes(((Text)SudokuGame.entryAt(18, this.panel)).bytes, buf);
                // The padding inserts byte 48, the ASCII digit zero, at offsets counted back from
                // the end of buf, so they depend on the lengths of the appended entries. Minutes
                // are padded before hours so the hours offset already includes two minute digits.
                // Days are padded last, at index 0, which shifts nothing counted from the end.
                if(minutes < 10) {
                    SudokuGame.insertByte(SudokuGame.byteLength(buf.bytes) - 2, (byte)48, buf);
                }

                if(hours < 10) {
                    SudokuGame.insertByte(SudokuGame.byteLength(buf.bytes) - 6, (byte)48, buf);
                }

                if(n < 10) {
                    SudokuGame.insertByte(0, (byte)48, buf);
                }
            } else {
                SudokuGame.appendText((Text)SudokuGame.entryAt(19, this.panel), buf);
            }

            SudokuGame.setText(buf, widget);
            widget = (TextWidget)SudokuGame.entryAt(7, this.panel);
            // The value from rankOf picks a text entry from 9 on; for example, rank 2 shows entry
            // 11.
            buf = new Text((Text)SudokuGame.entryAt(9 + SudokuGame.rankOf(game), this.panel));
            SudokuGame.setText(buf, widget);
            Container container = (Container)SudokuGame.entryAt(20, this.panel);
            // Shown only when the game is not fresh.
            SudokuGame.show(!SudokuGame.isFreshGame(SudokuGame.context.game), container);
            return;
        }

        if(this.kind == 27) {
            buf = new Text();
            TextWidget widget = (TextWidget)SudokuGame.entryAt(17, this.panel);
            int status = game.board.status;

            // Status 0 builds several lines joined by byte 13 (carriage return). Status 1 shows
            // entry 16 and enables rightKey.
            if(status == 0) {
                SudokuGame.appendText((Text)SudokuGame.entryAt(12, this.panel), buf);
                SudokuGame.appendBytes((new Text(SudokuGame.boardPoints(game.board))).bytes, buf);
                SudokuGame.insertByte(SudokuGame.byteLength(buf.bytes), (byte)13, buf);
                SudokuGame.appendBytes(((Text)SudokuGame.entryAt(13, this.panel)).bytes, buf);
                int solved = game.solvedCount;
                SudokuGame.appendBytes((new Text(solved)).bytes, buf);
                if(solved > 1000) {
                    SudokuGame.insertByte(SudokuGame.byteLength(buf.bytes) - 3, (byte)44, buf);
                }

                SudokuGame.insertByte(SudokuGame.byteLength(buf.bytes), (byte)13, buf);
                // A locked game adds entry 15 followed by entry 5 + rank. An unlocked game adds
                // the points line only when the rank is not 6.
                int difficulty = SudokuGame.rankOf(game);

                if(game.locked) {
                    SudokuGame.appendBytes(((Text)SudokuGame.entryAt(15, this.panel)).bytes, buf);
                    SudokuGame.appendBytes(((Text)SudokuGame.entryAt(5 + difficulty, this.panel)).bytes, buf);
                    SudokuGame.activateItem(false, game);
                } else if(6 != difficulty) {
                    SudokuGame.appendBytes(((Text)SudokuGame.entryAt(14, this.panel)).bytes, buf);
                    // nextRankPoints gives the number shown after entry 14. It gets the same
                    // single comma as the other counts.
                    int rem = SudokuGame.nextRankPoints(game);
                    SudokuGame.appendBytes((new Text(rem)).bytes, buf);
                    if(rem > 1000) {
                        SudokuGame.insertByte(SudokuGame.byteLength(buf.bytes) - 3, (byte)44, buf);
                    }
                }
            } else if(status == 1) {
                SudokuGame.appendText((Text)SudokuGame.entryAt(16, this.panel), buf);
                SudokuGame.setEnabled(true, this.rightKey);
            }

            SudokuGame.setText(buf, widget);
            return;
        }

        if(this.kind == 23) {
            // Channel 4 of the group bank is disabled unless the rank is 6. After that the bank
            // switches to the game's selected level.
            if(SudokuGame.rankOf(game) != 6) {
                SudokuGame.setEnabled(false, SudokuGame.getChannel(4, (Bank)this.group));
            }

            SudokuGame.switchGroup(game.selectedLevel, true, false, true, (Bank)this.group);
            return;
        }

        if(this.kind == 30) {
            buf = new Text();
            Text secondText = new Text();
            TextWidget firstLine = (TextWidget)SudokuGame.entryAt(12, this.panel);
            TextWidget secondLine = (TextWidget)SudokuGame.entryAt(13, this.panel);
            CellState cells = game.board.cells;
            int emptyCount = 0;

            // Checks all 81 cells of the board and counts those that isFilled reports as not
            // filled.
            for(int i = 0; i < 81; ++i) {
                if(!SudokuGame.isFilled(i, cells)) {
                    ++emptyCount;
                }
            }

            SudokuGame.appendText((Text)SudokuGame.entryAt(9, this.panel), secondText);
            int openingEntry;
            int nounEntry;
            int closingEntry;
            // More than one empty cell picks entries 6, 8 and 11; zero or one picks 5, 7 and 10.
            // Example: 3 empty cells give entry 6, then 3, then entry 8 on the first line.
            if(emptyCount > 1) {
                openingEntry = 6;
                nounEntry = 8;
                closingEntry = 11;
            } else {
                openingEntry = 5;
                nounEntry = 7;
                closingEntry = 10;
            }

            SudokuGame.appendText((Text)SudokuGame.entryAt(openingEntry, this.panel), buf);
            SudokuGame.appendBytes((new Text(emptyCount)).bytes, buf);
            SudokuGame.appendBytes(((Text)SudokuGame.entryAt(nounEntry, this.panel)).bytes, buf);
            SudokuGame.setText(buf, firstLine);
            SudokuGame.appendBytes(((Text)SudokuGame.entryAt(closingEntry, this.panel)).bytes, secondText);
            SudokuGame.setText(secondText, secondLine);
            // The vibration happens only when vibration is on.
            if(game.vibrationOn) {
                SudokuGame.vibrate(1000, SudokuGame.getDisplay());
            }
            return;
        }

        if(this.kind == 28) {
            // Status 1 gives rightKey command kind 3, and any other status gives command kind 4.
            if(game.board.status == 1) {
                this.rightKey.kind = 3;
                return;
            }

            this.rightKey.kind = 4;
        }
    }

    /**
     * Called from handleScreenEvent for events -121 and -120, with the key code in key. released
     * is true only for -121, so -120 sets the press flag and -121 clears it.
     */
    public void onAction(int key, boolean released) {
        switch(key) {
        // Codes 5/24 and 6/25 toggle press feedback on the first and second option. The released
        // flag is inverted before it is applied.
        case 5:
        case 24:
            // The left key also needs its label to be attached; the right key only needs a child.
            if(this.leftKey.hasChild && this.leftLabel != null && this.leftLabel.attached) {
                SudokuGame.setFlagState(!released, this.leftKey);
            }
            break;
        case 6:
        case 25:
            if(this.rightKey.hasChild) {
                SudokuGame.setFlagState(!released, this.rightKey);
            }
            break;
        case 18:
            // Command 54 is sent only from kind 19, and only under the same not-fresh test that
            // shows container entry 20 in buildText.
            if(this.kind == 19) {
                if(!SudokuGame.isFreshGame(SudokuGame.context.game)) {
                    SudokuGame.dispatchCommand(54, this);
                }
            }
            break;
        }
    }

    /**
     * Returns true when the event is consumed. Event -117 loads the panel, -115 and -122 close the
     * screen, and -121 and -120 go to onAction. An Option source in the listed events is updated
     * by its index; any other event returns false.
     */
    public boolean handleScreenEvent(Element source, int what, int extra) {
        SudokuGame game = SudokuGame.context.game;
        byte op;
        ActionItem gameMenu;
        SudokuScreen gameScreen;

        if(what == -117) {
            // In these cases the event is handed to the next node instead of loading a panel:
            // extra 3 unless stage is 3, extra 4 on kind 21, and extra 5 on kind 26. The screen
            // first detaches itself by passing null to attachNode.
            if(extra == 3 && this.stage != 3 || extra == 4 && this.kind == 21 || extra == 5 && this.kind == 26) {
                SudokuGame.attachNode(null, this);
                SudokuGame.dispatchEvent(source, what, extra, this.next);
            } else {
                if(this.stage == 3) {
                    SudokuGame.bindSource(game, SudokuGame.context.game);
                    // At stage 3 a ready game replaces this screen with a kind 32 SudokuScreen,
                    // and an active game replaces it with a kind 18 ActionItem. Each path clears
                    // its flag first, so the replacement happens once, and returns before any
                    // panel is loaded.
                    if(game.ready) {
                        SudokuGame.detachActor(this);
                        this.reset();
                        SudokuGame.clearSlots(game);
                        game.ready = false;
                        gameScreen = new SudokuScreen((byte)32);
                        this.reset();
                        SudokuGame.pushNode((byte)2, gameScreen, -2);
                        this.handled = true;
                        return true;
                    }

                    if(game.active) {
                        SudokuGame.detachActor(this);
                        game.active = false;
                        gameMenu = new ActionItem((byte)18);
                        this.reset();
                        SudokuGame.pushNode((byte)2, gameMenu, -2);
                        this.handled = true;
                        return true;
                    }
                }

                // The panel load is started here, and tick completes the setup once the panel
                // settles.
                SudokuGame.showScreen(true, game);
                this.panel = SudokuGame.loadPanel(this.kind, true, SudokuGame.context.game);
                SudokuGame.attachWidget(this, SudokuGame.context.game.widgetList);
            }
            return true;
        } else {
            if(what == -115) {
                // -115 closes and resets but does not return here. It reaches the list check below
                // and returns false, because -115 is not in that list.
                SudokuGame.closeScreen(this);
                this.reset();
            }

            if(what == -122 && extra == 0) {
                // Only a -122 from this screen itself closes it, but one from any other source is
                // still consumed.
                if(source == this) {
                    SudokuGame.closeScreen(this);
                    this.reset();
                }
                return true;
            } else if(what == -119) {
                return true;
            } else if(what != -121 && what != -120) {
                // Every value in this list goes on to the option handling, including -122 with a
                // nonzero extra.
                if(what != -127 && what != -126 && what != -128 && what != -125 && what != -122) {
                    return false;
                }

                if(source instanceof Option) {
                    Option option = (Option)source;

                    boolean enabled = option.enabled;

                    boolean hasChild = option.hasChild;
                    boolean locked = option.locked;
                    // The option's index chooses the update. An index not listed leaves the option
                    // unchanged, but the event is still consumed.
                    op = option.index;

                    switch(op) {
                    case 1: case 2: case 9:
                        SudokuGame.applyOption(option, hasChild, enabled, op, this);
                        break;

                    case 3: {
                        SoundClip sound = null;

                        // A sound is played only for an option that has a child and is locked.
                        // Without autoFill the selection is refreshed first.
                        if(hasChild && locked) {
                            if(!game.autoFill) {
                                SudokuGame.refreshSelection(game);
                            }

                            // The left key sound is not used on kind 20. If neither option matches,
                            // playSound gets null.
                            if(option == this.leftKey && this.leftKey.kind != 0) {
                                if(this.kind != 20) {
                                    sound = game.leftKeySound;
                                }
                            } else if(option == this.rightKey && this.rightKey.kind != 0) {
                                sound = game.rightKeySound;
                            }

                            SudokuGame.playSound(sound, (byte)1, game);
                        }
                        }
                        break;

                    case 4:
                        // A -125 for an option of kind 0 does nothing. Otherwise an enabled option
                        // refreshes the bounds of the scroll list in the bank's current channel;
                        // channel -1 is skipped.
                        if(what == -125 && ((Option)source).kind == 0) {
                            break;
                        }

                        if(enabled) {
                            Bank bank = (Bank)this.group;
                            if(bank.channel != -1) {
                                ScrollList list = (ScrollList)SudokuGame.childOf(1, SudokuGame.getChannel(bank.channel, bank));
                                SudokuGame.updateBounds(list);
                            }
                        }

                        break;
                    case 5:
                        FrameSprite look = (FrameSprite)SudokuGame.childOf(0, option);
                        // The option gets frame 1 when locked with a child, frame 0 when unlocked
                        // with a child, and frame 2 when it has no child.
                        if(hasChild) {
                            boolean variant;
                            if(locked) {
                                variant = true;
                            } else {
                                variant = false;
                            }
                            SudokuGame.selectFrame(variant ? 1 : 0, look);
                        } else {
                            SudokuGame.selectFrame(2, look);
                        }

                        break;
                    case 6: {
                        ScrollList list = (Bank)SudokuGame.childOf(1, option);
                        Container optionBox = (Container)SudokuGame.childAt(5, list);
                        int sub = 0;

                        // The children of optionBox are counted again on each pass. Every child
                        // gets applyOption with index 2 and this option's child and enabled state.
                        while(true) {
                            short count = 0;
                            for (Element child = optionBox.firstChild; child != null; child = child.nextSibling) count++;
                            if (sub < count) {
                                Option item = (Option)SudokuGame.childAt(sub, optionBox);
                                SudokuGame.applyOption(item, hasChild, enabled, (byte)2, this);
                                ++sub;
                            } else {
                                break;
                            }
                        }

                        if(hasChild) {
                            SudokuGame.show(enabled, SudokuGame.childAt(0, list));
                            SudokuGame.show(enabled, SudokuGame.childAt(1, list));
                            SudokuGame.show(enabled, SudokuGame.childAt(2, list));

                            // Children 3 and 4 are left unchanged when the list has 7 items and
                            // the rank is 0.
                            if(!(list.itemCount == 7 && SudokuGame.rankOf(SudokuGame.context.game) == 0)) {
                                SudokuGame.show(enabled, SudokuGame.childAt(3, list));
                                SudokuGame.show(enabled, SudokuGame.childAt(4, list));
                            }
                        }
                        }
                        break;
                    case 10:
                        // The option is shown only when it has a child. Its label font comes from
                        // entry 0 of panel 11 when enabled and from entry 2 of panel 13 when not.
                        SudokuGame.show(hasChild, option);
                        if(hasChild) {
                            Panel panel13 = SudokuGame.loadPanel((byte)13, true, SudokuGame.context.game);
                            Panel panel11 = SudokuGame.loadPanel((byte)11, true, SudokuGame.context.game);
                            Font enabledFont = (Font)SudokuGame.entryAt(0, panel11);
                            Font disabledFont = (Font)SudokuGame.entryAt(2, panel13);
                            TextWidget valueLabel = (TextWidget)SudokuGame.childOf(0, option);
                            Font font;

                            font = enabled ? enabledFont : disabledFont;
                            SudokuGame.setFont(font, valueLabel);
                            if(option.enabled) {
                                Bank arrowBank = (Bank)option.handle.target;
                                Element leftArrow = SudokuGame.childAt(0, arrowBank);
                                Element rightArrow = SudokuGame.childAt(1, arrowBank);
                                Element valueBox = SudokuGame.childAt(2, arrowBank);
                                Container arrowOptions = (Container)SudokuGame.childAt(4, arrowBank);
                                Option leftOption = (Option)SudokuGame.childAt(0, arrowOptions);
                                Element rightOption = (Option)SudokuGame.childAt(1, arrowOptions);
                                // The gap between the label and each arrow is the width of the
                                // left option's first child.
                                short spacing = SudokuGame.childOf(0, leftOption).width;
                                Font valueFont = valueLabel.font;
                                Text label = valueLabel.text;
                                int len = SudokuGame.byteLength(label.bytes);
                                short textW = (short) SudokuGame.measureBytes(label, 0, len, true, valueFont);
                                // remX is the left offset that centers the label in arrowBank. For
                                // example, a width of 100 and a label of 40 give 30.
                                short remX = (short)((arrowBank.width - textW) / 2);
                                short[] size = SudokuGame.packPair(textW, valueBox.height);

                                // center the label and place the arrows on both sides of it
                                SudokuGame.setPosition(size, valueBox);
                                SudokuGame.placeAt(remX, valueBox.top, valueBox);
                                // Example: with valueBox.left at 30, an arrow 8 wide and a spacing
                                // of 2, the left arrow goes to 20. The right arrow starts one
                                // spacing past the label's right edge.
                                SudokuGame.placeAt(
                                  (short)(valueBox.left - leftArrow.width - spacing),
                                                      leftArrow.top, leftArrow);

                                int rightX = valueBox.left + valueBox.width + spacing;
                                short rightY = rightArrow.top;
                                SudokuGame.placeAt((short)rightX, rightY, rightArrow);
                                // The positions of the inner options are relative to arrowOptions, so
                                // arrowOptions.left is subtracted.
                                remX = (short)(remX - arrowOptions.left);
                                SudokuGame.placeAt(
                                  (short)(remX - spacing), leftOption.top, leftOption);
                                // The right option starts where the label ends, matching the left
                                // option, which sits one spacing before the label.
                                SudokuGame.placeAt(
                                  (short)(remX + valueBox.width), rightOption.top, rightOption);
                            }

                        }
                        break;
                    default:
                        break;
                    }
                }

                if(what == -125 && extra == 0) {
                    // The command is the option's kind, such as the 3 or 4 that buildText sets on
                    // rightKey for kind 28.
                    SudokuGame.dispatchCommand(((Option)source).kind, this);
                }

                return true;
            } else {
                this.onAction(extra, what == -121);
                return true;
            }
        }}
}
