/*
 * Keeps the texture images for three banks of up to 200 slots, in per-slot tables shared by every
 * TextureSlot with the same bank and index. create registers a TextureSlot whose texture shows
 * blankImage until data arrives, so initBlank must run first. loadPngs fills bank 0 from files
 * under /res, and loadBank fills banks 1 and 2 from packed archives. Both work in budgeted steps
 * that resume from a shared scan position. loadInstances then copies sizes into the queued slots
 * and builds sprite images through refresh, which can blend a pending overlay on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public class TextureSlot {

	/**
	 * Base file names for bank 0, looked up by slot index in loadPngs to build /res/<name>.png or
	 * /res/<name>.tex.
	 */
	static final String[] modelNames = {
		"aston_martin",
		"ruf_rt",
		"corvette_z06",
		"galardo_spider",
		"lp_640",
		"minicooper_s",
		"mustang",
		"pagani_zonda",
		"skyline",
		"kawazaki_z1000",
		"biker",

		"aston_martin_wheels",
		"corvette_z06_wheels",
		"galardo_spider_wheels",
		"lp640_wheels",
		"minicooper_wheels",
		"mustang_wheels",
		"ruf_rt_wheels",
		"pagani_zonda_wheels",
		"skyline_wheels",
		"ducati_desmodedici",
		"ducati_desmodedici_wheel",
		"kawazaki_z1000_wheel",

		"kawazaki_z10r",
		"kawazaki_z10r_wheel",
		"copter_body",
		"copter_pales",
                
                // vegas
                "vegas_trafficlight",
                "vegas_building0",
                "vegas_building1",
                "vegas_building2",
                "vegas_HOTEL",
                "vegas_bridge",
                "vegas_pole",
                "vegas_tunel",
                "vegas_CASINO",
                "vegas_CASINO2",
                "vegas_signs",
                "vegas_tower",
                "vegas_billboard7",
                "vegas_billboard8",
                "vegas_billboard9",
                "vegas_bush",
                "vegas_cactus",

                // frisco
                "frisco_tree",
                "frisco_goldengate",
                "frisco_building1",
                "frisco_building2",
                "frisco_building3",
                "frisco_building4",
                "frisco_building5",
                "frisco_building6",
                "frisco_building7",
                "frisco_building8",
                "frisco_building9",
                "frisco_building10",
                "frisco_pole",
                "frisco_billboard",
                "frisco_buildings_far",
                "frisco_bigsign",
                "frisco_farhouses",
                "frisco_fence",
                "start",
                "frisco_res1",
                "vegas_billboard1",
                "vegas_billboard2",
                "vegas_pyramid",
                "vegas_airplane",
                "vegas_airtower",
               
                "frisco_ground",

                // sankt

                "sankt_bridge",
                "sankt_building0",
                "sankt_building1",
                "sankt_building2",
                "sankt_building3",
                "sankt_firtree",
                "sankt_museum",
                "sankt_polewater",
                "sankt_rustic1",
                "sankt_rustic2",
                "sankt_ship",
                "sankt_signs",
                "sankt_trafficlight",
                "sankt_tree",
                "sankt_tunel",
                "sankt_water",
                "sankt_arcadebuilding",
                "sankt_church",

                // hawaii

                "hawaii_bigboat",
                "hawaii_bigsign",
                "hawaii_billboard",
                "hawaii_boat",
                "hawaii_building0",
                "hawaii_building1",
                "hawaii_building2",
                "hawaii_building4",
                "hawaii_building5",
                "hawaii_building6",
                "hawaii_lifeguard",
                "hawaii_palm",
                "hawaii_trafficlight",
                "hawaii_tunel",
                "hawaii_building7",
                "hawaii_building8",
                "hawaii_fence",
                "hawaii_building9",
                "hawaii_trees",

                // tourists

                "tourist1",
                "tourist2",
                "tourist3",               

                // bonuses

                "police",
                "bonus_nitro",
                "bonus_flico",
                "shadow",
                "siren",

                 "menu_garage",
                 "menu_garage_neons",            

                  // rome

                "rome_trafficlight",
                "rome_building0",
                "rome_ruin1",
                "rome_tree1",
                "rome_building1",
                "rome_tree2",
                "rome_fence",
                "rome_buildblock",
                "rome_building2",
                "rome_building3",
                "rome_viaduct",
                "rome_building4",
                "rome_ruin2",
                "rome_building5",
                "rome_building67",
                "rome_building8",
                "rome_building9",    


                // mumbay

                "mumbay_building1",
                "mumbay_building2",
                "mumbay_building3",
                "mumbay_house1",
                "mumbay_palace",
                "mumbay_tower1",
                "mumbay_tower2",
                "mumbay_tower3",
                "mumbay_palm",
                "mumbay_building4",
                "mumbay_building5",
                "mumbay_buildblock",
                "mumbay_building6",

                // tokyo

                "tokyo_bridge",
                "tokyo_buildblock",
                "tokyo_building1",
                "tokyo_building2",
                "tokyo_building3",
                "tokyo_building4",
                "tokyo_building5",
                "tokyo_billboards",
                "tokyo_building6",
                "tokyo_building7",
                "tokyo_arcade",
                "tokyo_tree",
                "tokyo_arcade2",
                "tokyo_building9",
                "tokyo_tower",

                // driver
                
                "driver",

                // engine
                "engine"
        };


	/**
	 * An 8x8 RGB placeholder built by initBlank; every texture starts on it, and release puts it
	 * back.
	 */
	public static Image2D blankImage;
	
	/**
	 * widths and heights come from the decoded image and stay 0 until a loader fills them.
	 */
	public static Image2D[][] images = new Image2D[3][200];
	public static Texture2D[][] textures = new Texture2D[3][200];
	public static boolean[][] alphaFlags = new boolean[3][200];
	public static short[][] widths = new short[3][200];
	public static short[][] heights = new short[3][200];
	/**
	 * Set once a slot's data is uploaded; the loaders skip slots already marked.
	 */
	public static boolean[][] loaded = new boolean[3][200];
	public static ScrollLayer[][] sprites = new ScrollLayer[3][200];
	
	/**
	 * These are the slots created since the last loadInstances. The array never grows, so at most
	 * 1000 create calls may come between two loadInstances passes.
	 */
	public static TextureSlot[] instances = new TextureSlot[1000];
	public static int instanceCount = 0;

	ScrollLayer sprite;
	Texture2D texture;
	Image2D image;
	
	short index;
	short width;
	short height;
	short wrapS, wrapT;

	/**
	 * In flags, value 1 marks a sprite slot, value 2 skips the refresh in loadInstances, and value
	 * 4 halves the decoded size.
	 */
	byte flags, bank;
	byte lastFrame, frame, slot;

	/**
	 * loadBank never opens the bank 0 entry, because bank 0 is loaded by loadPngs.
	 */
	static final String[] texturePaths = {"/meshtex", "/tracktex", "/commontex"};
	/**
	 * The number of slots each loader scans per bank.
	 */
	final static int[] bankSizes = {164,
	7,
	27};

	/**
	 * The resume position shared by all three loaders; openedBank is the bank whose archive is
	 * open, or -1.
	 */
	public static int scanBank = 0;
	public static int scanIndex = 0;
	public static int openedBank = -1;

	/**
	 * An overlay drawn over the next refreshed sprite image and then cleared; pendingIndex and
	 * pendingFrame choose its group and palette.
	 */
	static ScrollLayer pendingSprite = null;
	static int pendingIndex = -1;
	static int pendingFrame = -1;
	
	/**
	 * Also resets every loaded flag, so the next load passes fetch all registered slots again.
	 */
	public static void initBlank() {
		Image src = Image.createImage(8, 8);
		blankImage = new Image2D(Image2D.RGB, src);
		src = null;

		for (int b = 0; b < 3; b++) {
			for (int i = 0; i < 200; i++) {
				loaded[b][i] = false;
			}
		}
	}
	
	/**
	 * Returns null for a bank outside 0..2 or an index outside 0..199. The level filter is linear
	 * or nearest when filtering is set, or base level only when it is not; the image filter
	 * follows GameConfig.linearFiltering.
	 */
	public static TextureSlot create(int bank, int index, boolean alpha, boolean filtering, int wrapS, int wrapT, boolean sprite, boolean half) {
		if (bank < 0 || bank >= 3 || index < 0 || index >= 200) {
			return null;
		}
		
                int filteringFlag = filtering & true ? (GameConfig.linearFiltering ? Texture2D.FILTER_LINEAR : Texture2D.FILTER_NEAREST) : Texture2D.FILTER_BASE_LEVEL;
		TextureSlot slot = new TextureSlot();

		slot.bank = (byte)bank;
		slot.index = (short)index;
		slot.wrapS = (short)wrapS;
		slot.wrapT = (short)wrapT;
		slot.flags = 0;

		if (sprite) {
		
			slot.flags |= 1;
		}
		
		if (half) slot.flags |= 4;
		
		slot.frame = 0;
		slot.slot = 0;
		
		// Queues the slot for loadInstances, which later fills in its size or image.
		instances[instanceCount++] = slot;
		
		// Sprite slots share the ScrollLayer for their bank and index but each gets its own
		// texture, because refresh draws a frame into it. Every such call overwrites the alpha
		// choice.
		if (sprite) {
			ScrollLayer layer = sprites[bank][index];			
			alphaFlags[bank][index] = alpha;
			
			if (layer == null) {
				layer = new ScrollLayer();
				sprites[bank][index] = layer;
			}
			
			slot.sprite = layer;
			slot.texture = new Texture2D(blankImage);
			slot.texture.setFiltering(filteringFlag, GameConfig.linearFiltering ? Texture2D.FILTER_LINEAR : Texture2D.FILTER_NEAREST);
			slot.texture.setWrapping(wrapS, wrapT);
			slot.texture.setBlending(Texture2D.FUNC_REPLACE);
		} else {			
			Texture2D texture = textures[bank][index];

			// Plain textures are shared, so only the first create for a bank and index sets alpha,
			// filtering and wrapping. Later calls get the existing texture unchanged.
			if (texture == null) {
				texture = new Texture2D(blankImage);

				textures[bank][index] = texture;				
				alphaFlags[bank][index] = alpha;

				texture.setFiltering(filteringFlag, GameConfig.linearFiltering ? Texture2D.FILTER_LINEAR : Texture2D.FILTER_NEAREST);
				texture.setWrapping(wrapS, wrapT);
				texture.setBlending(Texture2D.FUNC_REPLACE);
			}
			
			slot.texture = texture;
		}
		
		return slot;
	}
	
	/**
	 * Resets the texture to blankImage first, so anything still drawing with it shows the
	 * placeholder. Clearing the shared tables affects every slot with this bank and index, and the
	 * loaders only fill slots that have a table entry, so this slot is not reloaded until create
	 * runs for it again.
	 */
	public void release() {
		if (texture != null) texture.setImage(blankImage);

		sprite = null;
		image = null;
		texture = null;

		images[bank][index] = null;		
		textures[bank][index] = null;

		if (sprites[bank][index] != null) {
			sprites[bank][index].releaseBuffers();
			sprites[bank][index] = null;
		}
		
		loaded[bank][index] = false;
	}
	
	/**
	 * Empties every table, textures included, so all slots need create again before they can load.
	 */
	public static void releaseAll() {
		for (int b = 0; b < 3; b++) {
			for (int i = 0; i < 200; i++) {				
				images[b][i] = null;
				textures[b][i] = null;

				if (sprites[b][i] != null) {
					sprites[b][i].releaseBuffers();
					sprites[b][i] = null;
				}

				loaded[b][i] = false;
			}
		}

		System.gc();
	}

	/**
	 * Drops only the sprite entries and marks them unloaded; plain textures and their images stay.
	 */
	public static void releaseSprites() {
		for (int b = 0; b < 3; b++) {
			for (int i = 0; i < 200; i++) {				
				if (sprites[b][i] != null) {
					sprites[b][i].releaseBuffers();
					sprites[b][i] = null;

					loaded[b][i] = false;
				}
			}
		}

		System.gc();
	}

	public static void resetScan() {
		scanBank = 0;
		scanIndex = 0;
		openedBank = -1;
	}

	/**
	 * Loads up to maxLoads slots from banks 1 and 2. A negative maxLoads restarts the scan and
	 * loads everything, and 0 loads everything from the saved position. Returns -1 when the budget
	 * runs out and 0 when the scan is done.
	 */
	public static int loadBank(int maxLoads) {
		if (maxLoads < 0) resetScan();
		int count = 0;
		int startBank = scanBank;
		int startIndex = scanIndex;
		
		for (int b = startBank; b < 3; b++) {
			for (int i = startIndex; i < bankSizes[b]; i++) {
				scanBank = b; scanIndex = i;
				// The budget check runs before the slot is examined, so the next call retries this
				// same index. If the call stops in the middle of a bank, the archive stays open
				// and openedBank lets the next call keep reading from it.
				if (maxLoads > 0 && count >= maxLoads) return -1;
				
				// Entry i of the bank archive holds the data for slot i. The archive opens on the
				// first slot that needs it.
				if (textures[b][i] != null && !loaded[b][i] && b != 0) {
					if (openedBank < 0) {
						ResourceLoader.loadArchive(texturePaths[b], false);
						openedBank = b;
					}
				
					byte[] data = ResourceLoader.readArchiveEntry(i, false);

					Image src = Image.createImage(data, 0, data.length);

					widths[b][i] = (short)src.getWidth();
					heights[b][i] = (short)src.getHeight();

					// RGBA is used only when create asked for alpha.
					images[b][i] = new Image2D(alphaFlags[b][i] ? Image2D.RGBA : Image2D.RGB, src);
					textures[b][i].setImage(images[b][i]);

					src = null;
					data = null;
					
					loaded[b][i] = true;
					count++;
				} else if (sprites[b][i] != null && !loaded[b][i] && b != 0) {
					if (openedBank < 0) {
						ResourceLoader.loadArchive(texturePaths[b], false);
						openedBank = b;
					}

					sprites[b][i].loadData(ResourceLoader.readArchiveEntry(i, false), 0);
					loaded[b][i] = true;
					count++;
				}
			}
			
			// Banks after the resumed one start from slot 0, and each bank's archive is closed
			// before the next one is opened.
			startIndex = 0;

			if (openedBank >= 0) {
				ResourceLoader.closeArchive();
				openedBank = -1;
			}
		}
		
		scanBank = 3;
		return 0;
	}

	/**
	 * Follows the same budget and resume rules as loadBank, but for bank 0 only, reading each slot
	 * from its own file. scanIndex is shared with the other loaders, so a fresh pass should start
	 * with a negative maxLoads.
	 */
	public static int loadPngs(int maxLoads) {
		if (maxLoads < 0) resetScan();
		int count = 0;

		for (int i = scanIndex; i < bankSizes[0]; i++) {
			scanIndex = i;
			if (maxLoads > 0 && count >= maxLoads) return -1;

			if (textures[0][i] != null && !loaded[0][i]) {

				Image src = null;

				try {
					src = ResourceLoader.loadImage("/res/" + modelNames[i] + ".png");
				} catch (Exception e) {
					e.printStackTrace();
				}

				widths[0][i] = (short)src.getWidth();
				heights[0][i] = (short)src.getHeight();

				images[0][i] = new Image2D(alphaFlags[0][i] ? Image2D.RGBA : Image2D.RGB, src);
				textures[0][i].setImage(images[0][i]);

				src = null;

				loaded[0][i] = true;
				count++;
			} else if (sprites[0][i] != null && !loaded[0][i]) {
				// Sprite data passes through ResourceLoader.packedBuffer, which the decoding in
				// this class also overwrites.
				ResourceLoader.loadPackedBuffer("/res/" + modelNames[i] + ".tex");
				sprites[0][i].loadData(ResourceLoader.packedBuffer, 0);

				loaded[0][i] = true;
				count++;
			}
		}

		scanIndex = bankSizes[0];

		return 0;
	}

	/**
	 * Walks the queued slots under the same budget rules, where only sprite slots count against
	 * the budget. Sizes are copied from widths and heights, so this must run after the loaders or
	 * plain slots get 0. The queue is emptied at the end, so later create calls fill it from index
	 * 0.
	 */
	public static int loadInstances(int maxLoads) {
		if (maxLoads < 0) resetScan();
		int count = 0;
		
		for (int i = scanIndex; i < 1000; i++) {
			scanIndex = i;
			if (maxLoads > 0 && count >= maxLoads) return -1;
			
			if (instances[i] == null) continue;
			TextureSlot slot = instances[i];

			if ((slot.flags & 1) != 0) {
				if ((slot.flags & 2) == 0) {
					slot.lastFrame = -1;
					slot.refresh();
				}

				count++;
			} else {
				slot.width = widths[slot.bank][slot.index];
				slot.height = heights[slot.bank][slot.index];
			}
			
			instances[i] = null;
		}

		instanceCount = 0;
		scanIndex = 1000;

		return 0;
	}

	TextureSlot() {
	}
	
	void setFrame(int frame) {
		this.frame = (byte)frame;
	}

	int getFrame() {
		return frame;
	}
	
	/**
	 * Redraws group slot with palette frame and hands the image to the texture. width and height
	 * come from that frame, halved when flag value 4 is set.
	 */
	void refresh() {
		width = (short)sprite.getFrameWidth(slot);
		height = (short)sprite.getFrameHeight(slot);	

		if ((flags & 4) != 0) {
			width >>= 1;
			height >>= 1;
		}

		// Direct path: the Image2D is created once at the current size and then reused, with gc
		// run first to free memory for it.
		if (GameConfig.directTextureUpload) {	
			if (image == null) {
				System.gc();
				image = new Image2D(Image2D.RGB, width, height);
			}
			
			// The overlay's first part is decoded to ARGB ints in ScrollLayer.pixelBuffer. Each
			// part of this sprite is then decoded to RGB bytes, the overlapping columns are
			// blended in, and the part is written to the image.
			if (pendingSprite != null) {
				try {
					pendingSprite.setPalette(pendingFrame);

					int rectX = pendingSprite.getPartDx(pendingIndex, 0);
					int rectY = pendingSprite.getPartDy(pendingIndex, 0);
					int rectW = pendingSprite.getFrameWidth(pendingIndex) - rectX;
					int rectH = pendingSprite.getFrameHeight(pendingIndex) - rectY;

					if (GameConfig.halfResolution) {
						rectX >>= 1;
						rectY >>= 1;
						rectW >>= 1;
						rectH >>= 1;
					}

					int ang = pendingSprite.partStart[pendingIndex] << 2;
					int frameSlot = pendingSprite.partData[ang] & 0xFF;
					ScrollLayer.pixelBuffer = pendingSprite.decodeFrame(frameSlot, 0);
					sprite.setPalette(frame);

					int count = sprite.getPartCount(0);
					int x, w, h;
					int cX1, cY1, cX2, cY2;
                                                                        
                                        x = 0;
					for (int i = 0; i < count; i++) {
						ang = sprite.partStart[0] + i << 2;
						frameSlot = sprite.partData[ang] & 0xFF;

						sprite.decodeFrameToBytes(ResourceLoader.packedBuffer, frameSlot, false, (flags & 4) != 0);

						cX1 = sprite.getPartDx(slot, i);
						cY1 = sprite.getPartDy(slot, i);
						cX2 = sprite.getPartWidth(slot, i);
						cY2 = sprite.getPartHeight(slot, i);

						if ((flags & 4) != 0) {
							cX1 >>= 1;
							cY1 >>= 1;
							cX2 >>= 1;
							cY2 >>= 1;
						}

						// Tests for horizontal overlap. Example: a part at cX1 10 with width 20
						// and an overlay at rectX 15 with width 30 give offX = min(30, 15) - 10 =
						// 5 and w = min(30, 45) - max(10, 15) = 15.
						if (rectX < cX1 + cX2 && rectX + rectW > cX1) {
							// blend the overlapping part of the pending frame into this module
							int offX = Math.max(0, Math.min(cX1 + cX2, rectX) - cX1);
							int offY = rectY;
							w = Math.min(cX1 + cX2, rectX + rectW) - Math.max(cX1, rectX);
							h = rectH;

							for (int yy = 0; yy < h; yy++) {
								for (int xx = 0; xx < w; xx++) {
									int srcIdx = GameConfig.halfResolution ? (x + xx) * 2 + yy * rectW * 2 : x + xx + yy * rectW;
									// Destination pixels are 3 bytes each, in rows cX2 pixels
									// wide, matching the decoded part.
									int dstIdx = (xx + offX + (yy + offY) * cX2) * 3;
									
									int rgba = ScrollLayer.pixelBuffer[srcIdx];
									int a = rgba >> 24 & 0xFF;
									
									// Each channel moves toward the overlay by alpha / 256.
									// Destination 100, source 200 and alpha 128 give 100 + (100 *
									// 128 >> 8) = 150, and alpha 255 gives 199.
									if (a <= 0) continue;

									int sr = rgba >> 16 & 0xFF;
									int sg = rgba >> 8 & 0xFF;
									int sb = rgba & 0xFF;

									int dr = ResourceLoader.packedBuffer[dstIdx] & 0xFF;
									int dg = ResourceLoader.packedBuffer[dstIdx + 1] & 0xFF;
									int db = ResourceLoader.packedBuffer[dstIdx + 2] & 0xFF;

									ResourceLoader.packedBuffer[dstIdx + 0] = (byte)(dr + (((sr - dr) * a) >> 8));
									ResourceLoader.packedBuffer[dstIdx + 1] = (byte)(dg + (((sg - dg) * a) >> 8));
									ResourceLoader.packedBuffer[dstIdx + 2] = (byte)(db + (((sb - db) * a) >> 8));
								}
							}

							// x advances by the consumed width, so the next overlapping part reads
							// the following overlay columns.
							x += w;
						}
						
						image.set(cX1, cY1, cX2, cY2, ResourceLoader.packedBuffer);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				pendingSprite = null;
			} else {
				// Without an overlay, every part of the group is drawn with the current frame.
				drawSprite(sprite, slot, false);
			}
			
			texture.setImage(image);
		} else {
			// The old image is released and gc runs before the new one is allocated.
			texture.setImage(blankImage);
			image = null;
			System.gc();

			// The frame is painted at its full size, so the image is made at that size too.
			Image src = Image.createImage(sprite.getFrameWidth(slot), sprite.getFrameHeight(slot));
			Graphics grc = src.getGraphics();

			sprite.setPalette(frame);
			sprite.setPaletteAlpha(frame, 0xFF);
			sprite.drawGroup(grc, slot, 0, 0, 0); 

			// The overlay is drawn on top with its own palette and then cleared.
			if (pendingSprite != null) {
				pendingSprite.setPalette(pendingFrame);
				pendingSprite.drawGroup(grc, pendingIndex, 0, 0, 0);
				pendingSprite = null;
			}

			grc = null;

			image = new Image2D(Image2D.RGB, src);
			texture.setImage(image);

			src = null;
		}
		
		// Records the frame the image now shows.
		lastFrame = frame;
	}
	
	void drawSprite(ScrollLayer sprite, int index, boolean switchRgba) {
		drawSpriteTo(image, sprite, index, switchRgba);
	}

	/**
	 * Draws every part of group index into the given image, each decoded with this slot's frame.
	 */
	void drawSpriteTo(Image2D image, ScrollLayer sprite, int index, boolean switchRgba) {
		int count = sprite.getPartCount(index);
		
		for (int i = 0; i < count; i++) {
			drawPartTo(image, sprite, index, i, frame, switchRgba);
		}
	}

	/**
	 * Draws one part of this slot's own group with an explicit palette frame.
	 */
	void drawSlotTo(Image2D image, int index, int frame, boolean switchRgba) {
		drawPartTo(image, sprite, slot, index, frame, switchRgba);
	}

	/**
	 * Part indexes past the group's count are ignored. The part is decoded into the shared
	 * ResourceLoader.packedBuffer and written to the image at its offset, with the offsets and
	 * size halved when flag value 4 is set.
	 */
	void drawPartTo(Image2D image, ScrollLayer sprite, int slot, int index, int frame, boolean switchRgba) {
		if (index >= sprite.getPartCount(slot)) return;
		
		// Precedence makes this (partStart[slot] + index) << 2: each module entry spans 4 bytes,
		// and the first byte is the module id.
		int ang = sprite.partStart[slot] + index << 2;
		int frameSlot = sprite.partData[ang] & 0xFF;

		sprite.setPalette(frame);
		sprite.decodeFrameToBytes(ResourceLoader.packedBuffer, frameSlot, switchRgba, (flags & 4) != 0);

		int cX1 = sprite.getPartDx(slot, index);
		int cY1 = sprite.getPartDy(slot, index);
		int cX2 = sprite.getPartWidth(slot, index);
		int cY2 = sprite.getPartHeight(slot, index);

		if ((flags & 4) != 0) {
			cX1 >>= 1;
			cY1 >>= 1;
			cX2 >>= 1;
			cY2 >>= 1;
		}
		
		image.set(cX1, cY1, cX2, cY2, ResourceLoader.packedBuffer);
	}
}
