/*
 * Runs a car-selection screen and a track-selection screen on a Canvas. Each one shows an M3G 3D
 * view of a car on a turning platform beside 2D text panels. On each frame an input handler tests
 * bit masks in keyState, moves the selection and raises the dirty flags clearFlag, listDirty and
 * needsRedraw2. The paint methods then redraw only the flagged panels, while the 3D view is
 * rendered every frame. The car screen has two strips: strip 1 browses cars and strip 2 picks a
 * colour, and the zoom counter animStep both moves the camera and gates input. Part tables read by
 * loadData must be present before initSelect runs, and freeData releases them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.media.PlayerListener;

/**
 * All state lives in static fields, so every input and paint method below reads and writes the
 * same shared values.
 */
public final class ResourceLoader extends Canvas implements Runnable, GameCallbacks, PlayerListener {
    static boolean paused = false;
    /**
     * Set to 1 or 2 by updateInput; 1 is car browsing and 2 is the colour strip with the colour
     * picker.
     */
    static int state;
    static final int[][] carSpriteIds = {{61, 61, 30, 103}, {62, 62, 34, 106}, {63, 63, 31, 104}, {64, 64, 32, 105}, {65, 65, 33, 107}};
    static final int[] carPrices = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[][] carRatings = {{184, 192, 52, -80, 19}, {188, 192, 53, -58, 18}, {185, 192, 52, -52, 24}, {186, 193, 53, 7, 15}, {187, 194, 53, 11, 5}, {190, 196, 53, 36, 28}, {191, 197, 53, 67, 21}};
    static byte[] saveData;
    static int frameDelta = 0;
    static int gameState = -1;
    static int currentStrip;
    static int ambientColor;
    static int fogColor;
    static int skyParamA;
    static Graphics graphics = null;
    static Graphics3D graphics3D = null;
    static Camera camera;
    static MeshModel hudSpriteA;
    static MeshModel hudSpriteB;
    static MeshModel activeSprite;
    static float scaleX;
    static float scaleY;
    static long frameTime;
    static long frameTime2;
    static boolean chasing;
    static int camPitch;
    static int arrowX;
    static int camX;
    static int camZ;
    static int camY;
    static int currentMenu = 1;
    static Graphics bufferGraphics;
    static ScrollLayer hudSprite;
    static ScrollLayer fontSmall;
    static ScrollLayer fontSmall2;
    static ScrollLayer cardFont;
    static ScrollLayer bigFont;
    static ScrollLayer badgeFont;
    static ScrollLayer buttonFont;
    static ScrollLayer logoSprite2;
    static int barLeftWidth;
    static int barRightWidth;
    static int cursorIndex;
    static int baseY;
    static ScrollLayer[] fonts = new ScrollLayer[3];
    static int layoutMode = -1;
    static boolean needsRedraw2;
    static boolean clearFlag;
    static boolean listDirty;
    static int screenWidth;
    static int screenHeight;
    static boolean metricFlag;
    static int bottomMargin;
    static int bestTime;
    static int clipX2;
    static int clipHeight2;
    static int clipY2;
    static int clipWidth;
    static boolean altTrackFlag;
    static int dropRow;
    static int minOffsetX = -140;
    static int minOffsetY = -110;
    static int dialogState;
    static byte fadeSpeed;
    static long fadeStartTime;
    /**
     * Read by the input handlers as a bit mask; several masks such as 0xc020 combine more than one
     * bit, so any one of them triggers the action.
     */
    static int keyState;
    static MeshModel menuModelA;
    static MeshModel menuModelB;
    static MeshModel[] carBodies;
    static MeshModel[] carNodesB;
    static int sceneAngle;
    static Image2D bodyTexture;
    static Image2D envImageSmall;
    static int cameraDist;
    static int cameraTilt;
    /**
     * Zoom counter kept in the range 0..9; updateInput moves it one step per call toward 9 while
     * gridReady is set and toward 0 otherwise.
     */
    static int animStep;
    static boolean gridReady;
    static int gridWidth;
    static int activeCar;
    /**
     * Holds twice the selected colour index, so it is always even; drawColorPicker highlights
     * swatch carWidth / 2.
     */
    static int carWidth;
    /**
     * Set to the body sprite's frameCount minus 1 and used as the upper bound when cycling
     * carWidth.
     */
    static int carHeight;
    static int infoW;
    static int infoH;
    /**
     * Must be filled with at least 200 pixels (20 wide by 10 rows) before render3D is called with
     * drawWater set, since it starts as null.
     */
    static int[] gradientPixels = null;
    static int[][] carMeshData;
    static int maxTextWidth = 0;
    static int maxTextHeight = 0;
    /**
     * partTypes, partArgs and partExtra are parallel ragged arrays: entry [row][col] of each comes
     * from the same triple in the "/misc" data.
     */
    static short[][] partTypes;
    static short[][] partArgs;
    static short[][] partExtra;
    static int limitX;
    static int limitY;
    static int animStep2;
    static int prevSel;
    static int headerHeight;
    static int hudW;
    static int hudH;
    static int hudX2;
    static int hudY2;
    static int hudEndX;
    static int hudEndH;
    static byte[][] carStats;
    static byte[] countLimits;
    static byte[][] optionIndexA;
    static byte[][] optionIndexB;
    static byte[] carWheelCounts;
    public static int cameraScale;
    public static int projW;
    public static int projH;
    public static int screenWidth2;
    public static int screenHeight2;

    public static void updateInput() {
        // Turns the platform a little every frame, scaled by frameDelta; for example a frameDelta
        // of 50 gives 440 * 50 >> 10 = 21 angle units.
        sceneAngle = TrigMath.addAngles(sceneAngle, 440 * frameDelta >> 10);
        // input is only accepted while the zoom animation is at either end
        int canInteract = animStep == 0 || animStep == 9 ? 1 : 0;

        if (currentStrip == 1) {
            // The 0x10000 bit leaves car browsing and goes back to the category menu; the sound
            // starts only if nothing is already playing.
            if ((keyState & 0x10000) != 0) {
                if (!isSoundPlaying()) {
                    playMidi(11, 1);
                }
                setCurrentValue(13);
                initCategoryMenu();

            } else if ((keyState & 0xc020) != 0
                    && meetsCourseCost(activeCar) && canInteract != 0) {
                if (!isSoundPlaying()) {
                    playMidi(10, 1);
                }
                currentStrip = 2;
                ResourceLoader.gridReady = false;
            } else if (((keyState & 0x1010) != 0 || (keyState & 0x2040) != 0) && canInteract != 0) {
                // Unless GameConfig.keepTextures is set, the outgoing car's body and wheel
                // textures are swapped for TextureSlot.blankImage and their images dropped before
                // System.gc, so only one car's textures stay loaded.
                if (!GameConfig.keepTextures) {
                    carBodies[activeCar].scaleB.texture.setImage(TextureSlot.blankImage);
                    carBodies[activeCar].scaleB.image = null;
                    carNodesB[activeCar].scaleB.texture.setImage(TextureSlot.blankImage);
                    carNodesB[activeCar].scaleB.image = null;
                    System.gc();
                }
                if ((keyState & 0x1010) != 0) {
                    activeCar--;
                } else {
                    activeCar++;
                }
                // Wraps the index into 0..11 whichever way it moved; for example 11 + 1 becomes 0
                // and 0 - 1 becomes 11.
                while (activeCar >= 12) {
                    activeCar -= 12;
                }
                while (activeCar < 0) {
                    activeCar += 12;
                }
                // The colour stored for the car in carStats is doubled to get the sprite frame,
                // and a locked car is shown with its special frames through the third argument.
                carWidth = carStats[activeCar][0] * 2;
                carHeight = carBodies[activeCar].scaleB.sprite.frameCount - 1;
                applyModel(activeCar, carWidth, !meetsCourseCost(activeCar));
                setWheelFrame(activeCar, 2 * carStats[activeCar][2], !meetsCourseCost(activeCar));
                barLeftWidth = meetsCourseCost(activeCar) ? 1 : -1;
                activeSprite = carInfo[activeCar][3] == 1 ? hudSpriteB : hudSpriteA;
                // Scale factors stretch the shared HUD sprite to the car's mesh size, using the
                // ratio of MeshModel.widths and MeshModel.heights for the two meshes.
                scaleX = (float) MeshModel.widths[carBodies[activeCar].meshIndex]
                        / MeshModel.widths[activeSprite.meshIndex];
                scaleY = (float) MeshModel.heights[carBodies[activeCar].meshIndex]
                        / MeshModel.heights[activeSprite.meshIndex];
                // infoW is the width of the car's name graphic, and infoH ends up as the wider of
                // the two text lines; drawText is called only so that ScrollLayer.maxLineWidth can
                // be read afterwards. drawCarInfo uses both values to centre the block.
                infoW = buttonFont.getFrameWidth(carInfo[activeCar][0]);
                fontSmall2.drawText(carInfo[activeCar][1]);
                ScrollLayer font4 = fontSmall2;
                infoH = ScrollLayer.maxLineWidth;
                fontSmall2.drawText(carInfo[activeCar][2]);
                ScrollLayer font5 = fontSmall2;
                int maxWidth;
                if (ScrollLayer.maxLineWidth > infoH) {
                    ScrollLayer font6 = fontSmall2;
                    maxWidth = ScrollLayer.maxLineWidth;
                } else {
                    maxWidth = infoH;
                }
                infoH = maxWidth;
                needsRedraw2 = true;
                listDirty = true;
            }

        } else {
            // In the colour strip the 0x10000 bit returns to strip 1, and setting gridReady makes
            // animStep climb back to 9 so the camera zooms out.
            if ((keyState & 0x10000) != 0) {
                if (!isSoundPlaying()) {
                    playMidi(11, 1);
                }
                currentStrip = 1;
                gridReady = true;
            }

            // Confirming a colour opens menu 19, again only while the zoom is at rest.
            if ((keyState & 0xc020) != 0 && canInteract != 0) {
                if (!isSoundPlaying()) {
                    playMidi(10, 1);
                }
                openMenu(19, 0);
            }

            if (((keyState & 0x900) != 0 || (keyState & 0x404) != 0) && canInteract != 0) {

                // Steps through the colour frames in pairs. With carHeight 8, carWidth goes 0, 2,
                // 4, 6 and then wraps to 0, and stepping down from 0 gives 6.
                if ((keyState & 0x900) != 0) {
                    if (carWidth < carHeight - 2) {
                        carWidth += 2;
                    } else {

                        carWidth = 0;
                    }
                } else if (carWidth > 0) {
                    carWidth -= 2;
                } else {
                    carWidth = carHeight - 2;
                }
                // Stores the colour index (carWidth / 2) back in the car's stats, so the choice is
                // still there the next time this car is shown.
                carStats[activeCar][0] = (byte) (carWidth / 2);
                applyModel(activeCar, carWidth, false);

            }
        }
        if (gridReady && animStep < 9) {
            animStep++;
            needsRedraw2 = true;
        }
        if (!gridReady && animStep > 0) {
            animStep--;
            needsRedraw2 = true;
        }

        // The camera distance runs from cameraFar at animStep 0 to cameraNear at animStep 9. For a
        // type-1 car at animStep 3: 800 + 6 * (650 - 800) / 9 = 700.
        int cameraNear = carInfo[activeCar][3] == 1 ? 800 : 1000;
        if (currentStrip == 1) {
            // In strip 1 the near distance is blended through TrigMath.lerp from the current
            // cameraDist instead of jumping, which smooths the change between car types.
            cameraNear = TrigMath.lerp(cameraDist, cameraNear, 50);
        }
        int cameraFar = carInfo[activeCar][3] == 1 ? 650 : 800;
        cameraDist = cameraNear + (9 - animStep) * (cameraFar - cameraNear) / 9;
        // Tilt scales linearly with animStep; for a type-other car at animStep 3 it is -140 * 3 /
        // 9 = -46, because Java division truncates toward zero.
        cameraTilt = (carInfo[activeCar][3] == 1 ? minOffsetY : minOffsetX) * animStep / 9;
    }

    static void drawCarInfo(Graphics graphics) {
        // Spacing between rows is the small font's height plus 2 pixels; the stats column places
        // four rows at multiples of this step.
        int lineStep = fontSmall.getFirstFrameHeight()+2;
        int pad = 0;
        int pad2 = 0;
        int baseX;
        if (layoutMode == 1) {
            baseX = 70;
        } else {
            // Outside layout 1, this first centres the whole text block on screen, then centres
            // the name graphic plus the widest info line (infoW + infoH + 6) within maxTextWidth,
            // and finally adds half of infoW because the graphic is anchored at its centre.
            baseX = (screenWidth - maxTextWidth - maxTextHeight >> 1) + (maxTextWidth - infoW - infoH - 6 >> 1) + (infoW >> 1);
        }

        int rowY = headerHeight + 5 * (fontSmall.getFirstFrameHeight()+2) / 2 + 2;

        buttonFont.drawGroup(graphics, carInfo[activeCar][0], baseX, rowY, 0);
        // The two info lines start 6 pixels to the right of the name graphic's right edge and are
        // placed half a line spacing above and below its centre row.
        int valueX = baseX + ((infoW >> 1) + 6);

        fontSmall2.drawOption(graphics, carInfo[activeCar][1], valueX, rowY - (fontSmall2.getLineSpacing() >> 1), 36, 16777215, layoutMode == 0);
        fontSmall2.drawOption(graphics, carInfo[activeCar][2], valueX, rowY + (fontSmall2.getLineSpacing() >> 1), 20, 16777215, layoutMode == 0);
        prepareText(44);

        fontSmall2.setPalette(2);
        int rowTop = headerHeight + 2;
        int colX = (screenWidth - maxTextWidth - maxTextHeight >> 1) + maxTextWidth + maxTextHeight / 2 + 6;

        // Labels in palette 2 are aligned to the right of colX - 1 and their values in palette 0
        // to the left of colX + 1, so the two columns meet with a 2-pixel gap.
        fontSmall2.drawOption(graphics, 163, colX - 1, rowTop + lineStep, 8, 16777215, layoutMode == 0);
        fontSmall2.drawOption(graphics, 164, colX - 1, rowTop + 2 * lineStep, 8, 16777215, layoutMode == 0);
        fontSmall2.drawOption(graphics, 160, colX - 1, rowTop + 3 * lineStep, 8, 16777215, layoutMode == 0);
        fontSmall2.drawOption(graphics, 159, colX - 1, rowTop + 4 * lineStep, 8, 16777215, layoutMode == 0);
        fontSmall2.setPalette(0);
        fontSmall2.drawStringOption(graphics, carMeshData[activeCar][0] + " " + getText(81), colX + 1, rowTop + lineStep, 0, 16777215, layoutMode == 0);
        fontSmall2.drawStringOption(graphics, carMeshData[activeCar][1] + " " + getText(82), colX + 1, rowTop + 2 * lineStep, 0, 16777215, layoutMode == 0);
        // Prints the value in thousandths as one decimal place; for example 4500 gives 4500 / 1000
        // = 4 and (4500 / 100) % 10 = 5, which shows as "4.5".
        fontSmall2.drawStringOption(graphics, ("" + carMeshData[activeCar][3] / 1000 + "." + (carMeshData[activeCar][3] / 100) % 10 + " " + getText(78)), colX + 1, rowTop + 3 * lineStep, 0, 16777215, layoutMode == 0);
        int speedValue = carMeshData[activeCar][5];
        if (metricFlag) {
            fontSmall2.drawStringOption(graphics, speedValue + " " + getText(76), colX + 1, rowTop + 4 * lineStep, 0, 16777215, layoutMode == 0);
        } else {
            // kilometres to miles
            fontSmall2.drawStringOption(graphics, speedValue * 1000 / 1609 + " " + getText(77), colX + 1, rowTop + 4 * lineStep, 0, 16777215, layoutMode == 0);
        }
    }

    public static void paintFrame() {
        // clearFlag repaints the whole off-screen panel, while listDirty only blanks the text band
        // under the header and redraws the car info.
        if (clearFlag) {
            ResourceLoader.clearFlag = false;
            drawTitleCard(bufferGraphics, 60);
            drawCarInfo(bufferGraphics);
        } else if (listDirty) {
            listDirty = false;
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, headerHeight, screenWidth, clipY2);
            drawCarInfo(bufferGraphics);
        }

        if (needsRedraw2) {
            needsRedraw2 = false;

            drawBackground();

        }
        drawMenuOverlay();
        // The 3D view is drawn inside the clip rectangle set by initSelect, and the clip is reset
        // to the full screen afterwards so that later 2D drawing is not cut off.
        graphics.setClip(clipX2, clipY2, clipWidth, clipHeight2);
        render3D(graphics, clipX2, clipY2, clipWidth, clipHeight2, cameraDist, -110, sceneAngle, cameraTilt, true, true, true);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBanner(graphics, 0, baseY);
        // The arrows and the lock icon appear only in strip 1 when fully zoomed out (animStep 9),
        // and the colour picker only in strip 2 when fully zoomed in (animStep 0).
        if (currentStrip == 1 && animStep == 9) {
            cardFont.drawGroup(graphics, 26, gridWidth + 2, clipY2 + clipHeight2 / 2, 1);
            cardFont.drawGroup(graphics, 26, clipX2 + clipWidth - 2, clipY2 + clipHeight2 / 2, 0);
            if (!meetsCourseCost(activeCar)) {
                buttonFont.drawGroup(graphics, 10, (clipX2 + clipWidth + gridWidth) / 2, clipY2 + clipHeight2 / 2, 0);
            }
        }
        if (currentStrip == 2 && animStep == 0) {
            drawColorPicker(screenWidth - 15);
        }
    }

    public static void setViewport(int viewW, int viewH) {
        // Near and far planes are divided by GameConfig.worldScale, so changing that scale changes
        // the depth range instead of the 45-degree field of view.
        camera.setPerspective(45.0F, (float) viewW / viewH, 10.0F / GameConfig.worldScale, 5000.0F / GameConfig.worldScale);
        cameraScale = 10;
        int fovAngle = 250;
        screenWidth2 = viewW;
        screenHeight2 = viewH;
        // projH comes from the sine over cosine of the fixed angle 250 times twice cameraScale,
        // shifted left by 7 bits; projW then scales it by the viewport aspect ratio, so projW /
        // projH follows viewW / viewH.
        projH = (TrigMath.sin(fovAngle) * cameraScale * 2 << 7) / TrigMath.cos(fovAngle);
        projW = (int) ((float) (projH * screenWidth2) / screenHeight2);
    }

    public static void render3D(Graphics graphics,
                                int clipX,
                                int clipY,
                                int clipW,
                                int clipH,
                                int dist,
                                int angle,
                                int heading,
                                int tilt,
                                boolean drawModels,
                                boolean drawCars,
                                boolean drawWater) {
        int tiltValue = tilt;
        // The camera sits at a distance dist along the direction given by angle; the cos and sin
        // products are shifted right by 12 bits to bring them back into world units.
        int offX = -(TrigMath.cos(angle) * dist >> 12);
        int offY = -(TrigMath.sin(angle) * dist >> 12);
        fillClipRect(graphics, clipX, clipY, clipW, clipH, 0);
        setCameraMatrix(1024, angle, 0, tiltValue, offX, offY);
        // The platform model's transform is set even when drawModels is false, so its heading
        // always follows the argument.
        menuModelA.setTransform(0, -400, 0, heading, 0, 0);

        if (drawModels) {
            menuModelA.render(graphics3D);
            menuModelB.render(graphics3D);
        }

        if (drawCars) {
            // The HUD sprite is drawn with the same position and heading as the platform, using
            // the scaleX and scaleY set in updateInput.
            activeSprite.render(graphics3D, 0, -400, 0, heading, 0, 300, 300, scaleX, scaleY, 1.0F, -1727855869);
            if (gameState == 16) {
                renderSprite3D();
            }
            // The wheel node is rendered before the body, and both depend on activeCar indexing
            // loaded models.
            carNodesB[activeCar].render(graphics3D);
            carBodies[activeCar].render(graphics3D);
        }
        releaseRenderTarget();

        // The gradient strip is drawn after the 3D pass, so it appears on top of the view along
        // the top of the clip, in 20-pixel tiles across the full screen width.
        if (drawWater) {
            for (int x = 0; x < screenWidth; x += 20) {
                graphics.drawRGB(gradientPixels, 0, 20, x, clipY, 20, 10, true);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static void drawColorPicker(int x) {
        int titleHeight = cardFont.getFrameHeight(27);
        // The column height is one 12-pixel row per colour plus 4 plus the top and bottom caps;
        // for example 4 colours and a 10-pixel cap give 48 + 4 + 20 = 72. The column is centred
        // vertically in the 3D clip.
        int totalHeight = carColors[activeCar].length * 12 + 4 + 2 * titleHeight;
        int startY = clipY2 + clipHeight2 / 2 - totalHeight / 2;
        cardFont.drawGroup(graphics, 27, x + 3, startY, 0);
        int y = startY + (titleHeight + 2 + 2);
        for (int i = 0; i < carColors[activeCar].length; i++) {
            graphics.setColor(carColors[activeCar][i]);
            graphics.fillRect(x, y, 8, 8);
            // The highlight rectangle starts 2 pixels before the 8-pixel swatch and is 11 wide, so
            // it surrounds the selected colour.
            if (i == carWidth / 2) {
                graphics.setColor(16772863);
                graphics.drawRect(x - 2, y - 2, 11, 11);
            }
            y += 12;
        }
        // Removes the spacing after the last swatch before the closing cap is drawn below the
        // list.
        y -= 2;

        cardFont.drawGroup(graphics, 27, x + 3, y + 2 + titleHeight, 2);
    }

    static void applyModel(int index, int frames, boolean useSegments) {
        // A locked car uses the frame just past all the colour pairs (colours count * 2);
        // otherwise the requested colour frame is used.
        int frame = useSegments ? carColors[index].length * 2 : frames;

        carBodies[index].scaleB.setFrame(frame);

        // When the car has an option count and its stats select option n greater than 0, slot n -
        // 1 chooses the sprite index and frame placed in the TextureSlot pending fields before the
        // body texture is refreshed.
        if ((countLimits[index] > 0) && (carStats[activeCar][1] > 0)) {
            int slot = carStats[activeCar][1] - 1;
            TextureSlot.pendingSprite = logoSprite2;
            TextureSlot.pendingIndex = optionIndexA[activeCar][slot];
            TextureSlot.pendingFrame = optionIndexB[activeCar][slot];
        }

        carBodies[index].scaleB.image = bodyTexture;
        carBodies[index].scaleB.refresh();
    }

    static void setWheelFrame(int index, int frames, boolean full) {
        // A locked car uses wheel frame 2 + 2 * carWheelCounts; otherwise the given frame.
        int frame = full ? 2 + 2 * carWheelCounts[activeCar] : frames;

        carNodesB[index].scaleB.setFrame(frame);

        carNodesB[index].scaleB.image = envImageSmall;
        carNodesB[index].scaleB.refresh();
    }

    static int projectY(int a1, int a2, int a3, int a4) {
        int zeroA = 0;
        int zeroB = 0;
        int zeroC = 0;

        // computeOffsets leaves its results in resultX and resultY, which the next line reads; a1
        // is the only caller value passed to it.
        computeOffsets(cameraScale, projW, projH, screenWidth2, screenHeight2, 0, 4096, 0, zeroA, zeroB, 4096, 4096, zeroC, 0, 0, 0, 0, a1, 0);
        int scaled = resultX * a2 / resultY;

        // Works out to a3 - scaled + scaled * (-a4) / a2. For example resultX 100, resultY 50 and
        // a2 10 give scaled 20, and with a3 5 and a4 2 the result is -(20 - (5 - 4)) = -19. Both
        // resultY and a2 must be non-zero.
        return -(scaled - (a3 + (scaled * -a4 / a2)));
    }

    public static void loadData() {
        loadArchive("/misc", true);
        // Entry 0 is copied into the read buffer before the archive is closed, so the reads below
        // come from that buffer.
        setReadBuffer(readArchiveEntry(0, false));
        Object placeholder = null;
        closeArchive();

        // The data starts with a row count; each row is a length followed by that many (type, arg,
        // extra) short triples.
        short i = (short) readShort();
        partTypes = new short[i][];
        partArgs = new short[i][];
        partExtra = new short[i][];

        for (int row = 0; row < i; row++) {
            short len = (short) readShort();

            partTypes[row] = new short[len];
            partArgs[row] = new short[len];
            partExtra[row] = new short[len];

            for (int col = 0; col < len; col++) {
                short typeVal = (short) readShort();
                short argVal = (short) readShort();
                short extraVal = (short) readShort();

                partTypes[row][col] = typeVal;
                partArgs[row][col] = argVal;
                partExtra[row][col] = extraVal;
            }
        }
        // The read buffer is cleared only after every row has been read.
        clearReadBuffer();
    }

    public static void freeData() {
        // Each table is checked for null separately, so calling this twice, or before loadData,
        // does nothing harmful.
        if (partTypes != null) {
            for (int idx = 0; idx < partTypes.length; idx++) {
                partTypes[idx] = null;
            }
            partTypes = (short[][]) null;
        }

        if (partArgs != null) {
            for (int idx = 0; idx < partArgs.length; idx++) {
                partArgs[idx] = null;
            }
            partArgs = (short[][]) null;
        }

        if (partExtra != null) {
            for (int idx = 0; idx < partExtra.length; idx++) {
                partExtra[idx] = null;
            }
            partExtra = (short[][]) null;
        }
    }

    public static void initSelect() {
        altTrackFlag = false;
        animStep = 9;
        gridReady = true;
        // The cursor starts on the last confirmed track, unless dropRow is positive, in which case
        // dropRow wins.
        cursorIndex = bestTime;
        if (dropRow > 0) {
            cursorIndex = dropRow;
        }
        prevSel = 0;
        animStep2 = 12;
        // Reads the first part of the selected row, so loadData must have run and every row needs
        // at least one part.
        short type0 = partTypes[cursorIndex][0];
        short arg0 = partArgs[cursorIndex][0];
        short extra0 = partExtra[cursorIndex][0];
        limitX = TrigMath.atan2(type0, arg0);
        limitY = 750;
        gridWidth = fonts[2].getFrameWidth(0);
        barRightWidth = 1;
        barLeftWidth = meetsBaseTrackCost(cursorIndex) ? 1 : -1;
        headerHeight = bigFont.getScaledHeight(0);
        // baseY is the top of the bottom banner. For example a screen height of 320, bottom margin
        // of 20 and header of 30 give 270.
        baseY = screenHeight - bottomMargin - headerHeight;
        hudW = hudSprite.getFrameWidth(0);
        hudH = hudSprite.getFrameHeight(0);
        int pad = 0;
        // The HUD panel is anchored to the right screen edge; the inner area leaves out the first
        // and last frame sizes, matching the rectangle drawGradient fills.
        hudX2 = screenWidth - hudW + hudSprite.getScaledWidth(0) + pad;
        hudY2 = headerHeight + hudSprite.getScaledHeight(0);
        hudEndX = hudW - hudSprite.getScaledWidth(0) - hudSprite.getScaledWidth(hudSprite.getFrameCount() - 1) - pad;
        hudEndH = hudH - hudSprite.getScaledHeight(0) - hudSprite.getScaledHeight(hudSprite.getFrameCount() - 1);
        clipX2 = 0;
        clipWidth = screenWidth;
        clipY2 = headerHeight;
        // The 3D clip spans the full width and the height left after the header, the bottom margin
        // and the banner height, so the same example gives 320 - 30 - 20 - 30 = 240.
        clipHeight2 = screenHeight - clipY2 - bottomMargin - headerHeight;
        setViewport(clipWidth, clipHeight2);
    }

    public static void handleSelectInput() {
        if ((ResourceLoader.keyState & 0x1010) != 0) {
            prevSel = cursorIndex;
            // The cursor wraps over 7 tracks, 0..6, which matches the rows of carRatings it
            // indexes; prevSel keeps the old index and animStep2 is reset for the transition.
            cursorIndex--;
            animStep2 = 0;
            if (cursorIndex < 0) {
                cursorIndex = 6;
            }
            barLeftWidth = meetsBaseTrackCost(cursorIndex) ? 1 : -1;

            needsRedraw2 = true;
        }
        if ((ResourceLoader.keyState & 0x2040) != 0) {
            prevSel = cursorIndex;
            cursorIndex++;
            animStep2 = 0;
            if (cursorIndex > 6) {
                cursorIndex = 0;
            }
            barLeftWidth = meetsBaseTrackCost(cursorIndex) ? 1 : -1;

            needsRedraw2 = true;
        }
        if ((ResourceLoader.keyState & 0x10000) != 0) {
            if (!isSoundPlaying()) {
                playMidi(11, 1);
            }
            bestTime = 0;
            // select the last car in the unbroken run of affordable ones
            for (int idx = 1; idx < 12; idx++) {
                if (meetsCourseCost(idx)) {
                    activeCar = idx;
                } else {
                    break;
                }
            }

            // Going back starts a fade (speed 2, timed from now) and opens menu 7.
            dialogState = 0;
            fadeSpeed = (byte) 2;
            fadeStartTime = System.currentTimeMillis();
            openMenu(7, 1);
        }
        // Confirming needs the track to pass meetsBaseTrackCost; it records the track in bestTime
        // and moves on to the category menu.
        if ((ResourceLoader.keyState & 0xc020) != 0
                && meetsBaseTrackCost(cursorIndex)) {
            if (!isSoundPlaying()) {
                playMidi(10, 1);
            }
            bestTime = cursorIndex;
            setCurrentValue(13);
            initCategoryMenu();
        }
    }

    public static void paintSelect() {
        if (ResourceLoader.clearFlag) {
            ResourceLoader.clearFlag = false;
            drawTitleCard(bufferGraphics, 56);

            // The static background view is drawn once into the off-screen buffer with a fixed
            // distance, angle and heading, and without car models.
            render3D(bufferGraphics, clipX2, clipY2, clipWidth, clipHeight2, 800, -55, -583, 0, true, false, true);

            drawGradient();
            hudSprite.drawGroup(bufferGraphics, 0, ResourceLoader.screenWidth - hudW, headerHeight, 0);
            bigFont.drawGroup(bufferGraphics, 44, ResourceLoader.screenWidth - hudW + hudSprite.getScaledWidth(0), hudY2, 0);

            drawBanner(bufferGraphics, 2, baseY);

        }

        if (needsRedraw2) {
            needsRedraw2 = false;

            drawBackground();
            int lineHeight = fontSmall.getFirstFrameHeight()+2;
            int textX;
            // For an available track, two labels are right-aligned so that their widest line ends
            // at screenWidth - 5; the widths are measured through drawText and
            // ScrollLayer.maxLineWidth before anything is drawn.
            if (meetsBaseTrackCost(cursorIndex)) {
                int barWidth = (ResourceLoader.screenWidth - 5);
                int barX = barWidth;
                fontSmall2.drawText(182);
                ScrollLayer font1 = fontSmall2;
                int w1 = ScrollLayer.maxLineWidth;
                fontSmall2.drawText(183);
                ScrollLayer font2 = fontSmall2;
                int w2;
                if (ScrollLayer.maxLineWidth > w1) {
                    ScrollLayer font3 = fontSmall2;
                    w2 = ScrollLayer.maxLineWidth;
                } else {
                    w2 = w1;
                }
                textX = (barX - w2);
                fontSmall2.setPalette(2);
                fontSmall2.drawOption(ResourceLoader.graphics, 182, textX, (baseY - 3 * lineHeight) - 2 - 3, 36, 16777215, layoutMode == 0);
                fontSmall2.drawOption(ResourceLoader.graphics, 183, textX, (baseY - lineHeight) - 2, 36, 16777215, layoutMode == 0);
                fontSmall2.setPalette(0);
                fontSmall2.drawOption(ResourceLoader.graphics, carRatings[cursorIndex][1], barWidth, (baseY - 2 * lineHeight) - 2 - 2, 40, 16777215, layoutMode == 0);
                fontSmall2.drawOption(ResourceLoader.graphics, carRatings[cursorIndex][2], barWidth, (baseY - 2) + 1, 40, 16777215, layoutMode == 0);

            } else {
                // For a locked track, a lock icon, the price from carPrices (indexed through the
                // track's courseTable entry) and label 71 are centred on a point half the measured
                // text width inside the right margin. Layout 1 shifts the icon up 8 pixels and the
                // label up 4.
                int barWidth = (ResourceLoader.screenWidth - 5);
                fontSmall.drawText(71);
                ScrollLayer font1 = fontSmall2;
                int textX2 = (barWidth - ScrollLayer.maxLineWidth / 2);
                textX = textX2;
                if (layoutMode == 0) {
                    buttonFont.drawGroup(ResourceLoader.graphics, 10, textX2, (((baseY - 2 * lineHeight) - buttonFont.getFrameHeight(10) / 2)) - 2, 0);
                    fontSmall.setPalette(1);
                    fontSmall.drawStringOption(ResourceLoader.graphics, carPrices[courseTable[cursorIndex][0][7]] + " " + getText(80), textX2, baseY - 2, 33, 16777215, true);
                    fontSmall.setPalette(0);
                    fontSmall.drawOption(ResourceLoader.graphics, 71, textX2, (baseY - lineHeight) - 2, 33, 16777215, layoutMode == 0);
                } else {
                    buttonFont.drawGroup(ResourceLoader.graphics, 10, textX2, (((baseY - 2 * lineHeight) - buttonFont.getFrameHeight(10) / 2)) - 2 - 8, 0);
                    fontSmall.setPalette(1);
                    fontSmall.drawStringOption(ResourceLoader.graphics, carPrices[courseTable[cursorIndex][0][7]] + " " + getText(80), textX2, baseY - 2, 33, 16777215, true);
                    fontSmall.setPalette(0);
                    fontSmall.drawOption(ResourceLoader.graphics, 71, textX2, (baseY - lineHeight) - 2 - 4, 33, 16777215, layoutMode == 0);
                }

            }
            fontSmall.setPalette(0);
            // The track title is centred between gridWidth and textX, since + binds tighter than
            // >>, and placed vertically midway between the banner and the HUD panel.
            fontSmall.drawOption(ResourceLoader.graphics, carRatings[cursorIndex][0], textX + gridWidth >> 1, ((baseY + hudSprite.getFrameHeight(0) + headerHeight >> 1))
                    - fontSmall.getFirstFrameHeight(), 3, 16777215, layoutMode == 0);

        }
        drawMenuOverlay();
        // The rotating model is drawn on every frame, whether or not any panel was dirty.
        drawRotatedModel(clipY2);
        ResourceLoader.graphics.setClip(0, 0, ResourceLoader.screenWidth, ResourceLoader.screenHeight);
    }

    public static void drawGradient() {
        int originX = ResourceLoader.screenWidth - hudW + hudSprite.getScaledWidth(0);
        int originY = headerHeight + hudSprite.getScaledHeight(0);
        int innerW = hudW - hudSprite.getScaledWidth(0) - hudSprite.getScaledWidth(hudSprite.getFrameCount() - 1);
        int innerH = hudH - hudSprite.getScaledHeight(0) - hudSprite.getScaledHeight(hudSprite.getFrameCount() - 1);
        int halfW = innerW >> 1;
        int colorTop = 66049;
        int colorMid = 2969126;
        int colorBot = 8949903;
        int topR = colorTop >> 16 & 0xFF;
        int topG = colorTop >> 8 & 0xFF;
        int topB = colorTop & 0xFF;
        int midR = colorMid >> 16 & 0xFF;
        int midG = colorMid >> 8 & 0xFF;
        int midB = colorMid & 0xFF;
        int botR = colorBot >> 16 & 0xFF;
        int botG = colorBot >> 8 & 0xFF;
        int botB = colorBot & 0xFF;
        int alpha = 60;
        int stripStep = 5;

        // vertical gradient; even rows are tinted towards the edge colour from the centre outwards
        for (int row = 0; row < innerH; row++) {
            // frac maps the row to 0..1024 through the inner height, so the colour moves from the
            // top colour to the middle colour; for example row 50 of 100 gives frac 512, halfway.
            int frac = row * 1024 / innerH;
            int blendR = topR + ((midR - topR) * frac >> 10);
            int blendG = topG + ((midG - topG) * frac >> 10);
            int blendB = topB + ((midB - topB) * frac >> 10);
            if ((row & 1) == 1) {
                bufferGraphics.setColor(blendR << 16 | blendG << 8 | blendB);
                bufferGraphics.fillRect(originX, originY + row, halfW * 2 + stripStep, 1);
            } else {
                for (int x = 0; x < halfW + stripStep; x += stripStep) {
                    // The tint weight grows with the distance from the centre and is divided by
                    // 256. At the edge (x equal to halfW) with alpha 60 it is 60, about 23 percent
                    // of the way to the bottom colour.
                    int t2 = alpha * x / halfW;
                    bufferGraphics.setColor((blendR + ((botR - blendR) * t2 >> 8)) << 16
                            | (blendG + ((botG - blendG) * t2 >> 8)) << 8
                            | (blendB + ((botB - blendB) * t2 >> 8)));
                    // Each strip is drawn in mirror image on both sides of the centre, so one loop
                    // over half the width covers the full row.
                    bufferGraphics.fillRect(originX + halfW - x, originY + row, stripStep, 1);
                    bufferGraphics.fillRect(originX + halfW + x, originY + row, stripStep, 1);
                }
            }
            // alpha rises by 1 per row, so lower rows are tinted more strongly toward the edge
            // colour.
            alpha++;
        }
    }

}
