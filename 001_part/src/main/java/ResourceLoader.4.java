/*
 * Loads and stages every resource the game needs and drives the startup screens, keeping all state
 * in static fields shared across the class. loadArchive opens an archive, and readArchiveEntry
 * then fetches its entries either from memory or by reading forward through the stream. The
 * little-endian read helpers parse whatever byte array was handed to setReadBuffer. updateIntro
 * reveals and cross-fades a splash image and then does one loading step per call. loadGameStep and
 * loadMenuStep split slow work across frames the same way, sharing the loadStep counter, while the
 * menu methods poll keys, dispatch on the selected item and paint onto an off-screen buffer.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.PlayerListener;

/**
 * All members below are static, so every caller shares one copy of the loading, intro and menu
 * state.
 */
public final class ResourceLoader
   extends Canvas
   implements Runnable, Offsets, PlayerListener {

   /**
    * Starts at -1 until set; loadMenuStep checks for 3 together with platformVariant 2 to choose a
    * different hudLayer configuration.
    */
   static int platformId = -1;
   static int platformVariant = 0;
   static boolean appOpened = false;
   static boolean suspended = false;
   static int gameMode;
   static final int[][] carTable =
   {
      {61, 61, 30, 103}, {62, 62, 34, 106}, {63, 63, 31, 104},
      {64, 64, 32, 105}, {65, 65, 33, 107}
   };
   /** The first column is the archive entry of each menu layer. */
   static final int[][] menuLayerEntries =
   {
      {12, 87, 90, 1}, {10, 88, 91, 10},
      {11, 89, 92, 17}
   };
   static final int[] specialIds =
   {310, 314, 42, 43, 315, 316};
   /**
    * Intro state: 0 starts, 1 to 3 reveal three horizontal bands, 4 builds the colour palette and
    * holds, 5 cross-fades, and any higher value runs the staged loading in updateIntro.
    */
   static int introPhase;
   static int currentScreen;
   static int nextScreen;
   static int menuIndex;
   static int menuTop;
   static int menuCount;
   static int cursorX;
   static int cursorY;
   static int scrollOffset;
   static boolean menuChanged;
   static boolean barChanged;
   static int blinkIndex;
   static int blinkTimer;
   static final int[] moneySteps =
   {
      5, 10, 25, 50, 100, 250, 500, 1000,
      2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000
   };
   static final int[] keyMasks =
   {
      524288, 2, 8, 128, 512
   };
   /**
    * paintIntro draws through this, so it must be set before the intro is painted.
    */
   static Graphics screenGraphics = null;
   static Graphics3D graphics3D = null;
   static Camera camera;
   static Transform transform;
   static Background background;
   static Vehicle playerVehicle;
   static Vehicle rivalVehicle1;
   static Vehicle rivalVehicle2;
   static Vehicle rivalVehicle3;
   static MeshModel trackMesh;
   static MeshModel skyMesh;
   static MeshModel sceneryMesh;
   static boolean meshesReady;
   static MeshModel shadowMesh;
   static MeshModel markerMesh;
   static int meshIndex;
   static long meshLoadTime;
   static boolean menuItemsReady;
   static int menuOriginX;
   static int menuOriginY;
   static Image backBuffer;
   static Graphics backGraphics;
   static ScrollLayer hudLayer;
   static ScrollLayer fontLayer;
   static ScrollLayer iconLayer;
   static ScrollLayer smallFontLayer;
   static ScrollLayer titleLayer;
   static int barHeight;
   static ScrollLayer logoLayer;
   static ScrollLayer menuItemLayer;
   static ScrollLayer menuItemAltLayer;
   static ScrollLayer creditsLayer;
   static ScrollLayer textLayer;
   static ScrollLayer digitLayer;
   static ScrollLayer digitAltLayer;
   static int menuSelection;
   static boolean menuEntered;
   /**
    * Each slot is loaded from the archive entry in the first column of the matching
    * menuLayerEntries row; releaseMenuResources may keep one of them alive.
    */
   static ScrollLayer[] menuLayers = new ScrollLayer[3];
   static ScrollLayer buttonLayer;
   static ScrollLayer headerLayer;
   static int introTime;
   static int imageWidth;
   static int imageHeight;
   static int blitWidth;
   static int blitHeight;
   static int blitOffset;
   static int blitX;
   static int blitY;
   /**
    * Row-major pixels with a stride of imageWidth that paintIntro blits; during the fade it holds
    * the blended frame, afterwards it points at imagePixels.
    */
   static int[] displayPixels;
   static int[] imagePixels;
   /**
    * Paired pixel for pixel with imagePixels; each distinct pair of the two becomes one palette
    * entry for the fade.
    */
   static int[] fadePixels;
   /**
    * Per-pixel index into the three palette arrays below; paletteSize counts the distinct pairs
    * found so far.
    */
   static int[] pixelPaletteIndex;
   static int paletteSize;
   static int[] paletteImageColors;
   static int[] paletteFadeColors;
   static int[] paletteBlended;
   static int frameTime;
   /**
    * Step counter shared by the intro loader, loadGameStep and the menu loading; each resets it
    * before handing over to the next state.
    */
   static int loadStep;
   static boolean texturesPending;
   /**
    * -1 means no language picked yet; otherwise it also selects the title entry in the menu
    * archive as 3 + selectedLanguage.
    */
   static int selectedLanguage = -1;
   static boolean languageChosen;
   static boolean clearScreen;
   static boolean redrawBackground;
   static boolean introBlitting;
   static int screenWidth;
   static int screenHeight;
   /**
    * Added to archive entry numbers so that language-dependent fonts, headers and texts come from
    * the right entry.
    */
   static int languageOffset;
   static boolean noticeEnabled;
   static int[] menuItems;
   static byte[] pendingData;
   static int maxSmallFontWidth;
   static boolean altTheme;
   static int headerWidth;
   static int headerHeight;
   static int maxSmallFontHeight;
   static int noticeHeight;
   static byte noticeStep;
   static long noticeTime;
   static int keyStates;
   static String archiveName;
   static int entryCount;
   /**
    * Offsets are relative to the end of the header (2 + 4 * entryCount bytes); the last offset
    * only marks where the final usable entry ends, so only entryCount - 1 entries can be read.
    */
   static int[] entryOffsets;
   /**
    * Filled only when the archive is preloaded; while null, readArchiveEntry falls back to the
    * stream.
    */
   static byte[][] entryData;
   static InputStream archiveStream;
   /**
    * Absolute byte position in archiveStream, header included, used to work out forward skips.
    */
   static int streamPosition;
   /**
    * Byte array the read helpers parse; readPosition is the next unread index.
    */
   static byte[] readBuffer;
   static int readPosition;
   /**
    * 32768-byte scratch buffer created by allocPackedBuffer and overwritten by every
    * loadPackedBuffer call.
    */
   static byte[] packedBuffer = null;
   static int packedLength;
   static int maxTextHeight;
   static int maxMenuItemHeight;
   static int[] itemX;
   static int[] itemY;
   static int[] itemWidth;
   static int[] itemHeight;
   static int[] itemOffset;
   static int[] itemState;
   /**
    * The menu layer releaseMenuResources must keep; its bit is added to keptLayerMask on each
    * release.
    */
   static int keptLayer;
   static short keptLayerMask;

   /**
    * Opens an archive: a 16-bit entry count followed by 32-bit entry offsets.
    * With {@code preload} all entries are read into memory and the stream is closed.
    */
   static boolean loadArchive(String name, boolean preload) {
      // Any previous archive is dropped first, so only one archive is open at a time and its
      // entries become unreachable.
      closeArchive();
      archiveName = name;

      try {
         System.gc();
         archiveStream = "a".getClass().getResourceAsStream(name);
         System.gc();
         streamPosition = 0;
         // Header values are little-endian: bytes 5 and 0 give 5 entries, which makes the header 2
         // + 4 * 5 = 22 bytes long before the data starts.
         entryCount = archiveStream.read() & 255;
         entryCount += (archiveStream.read() & 255) << 8;
         streamPosition += 2;
         entryOffsets = new int[entryCount];

         int index;
         for(index = 0; index < entryCount; ++index) {
            entryOffsets[index] = archiveStream.read() & 255;
            entryOffsets[index] += (archiveStream.read() & 255) << 8;
            entryOffsets[index] += (archiveStream.read() & 255) << 16;
            entryOffsets[index] += (archiveStream.read() & 255) << 24;
            streamPosition += 4;
         }

         // Entries are read back to back because each one starts where the previous ended; the
         // final offset has no entry after it, so the loop stops one short.
         if(preload) {
            entryData = new byte[entryCount][];

            for(index = 0; index < entryCount - 1; ++index) {
               int size = entryOffsets[index + 1] - entryOffsets[index];
               // Zero-length entries stay null in entryData.
               if(size > 0) {
                  entryData[index] = new byte[size];
                  archiveStream.read(entryData[index]);
               }
            }

            // With everything in memory the stream is no longer needed, and readArchiveEntry then
            // serves entries from entryData.
            archiveStream.close();
            archiveStream = null;
         }

         System.gc();
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Resets every archive field, so readArchiveEntry returns null for any index until loadArchive
    * runs again; errors from close are ignored.
    */
   static void closeArchive() {
      if(archiveStream != null) {
         try {
            archiveStream.close();
         } catch (Exception ex) {
            ;
         }
      }

      archiveStream = null;
      archiveName = null;
      entryOffsets = null;
      if(entryData != null) {
         for(int index = 0; index < entryCount; ++index) {
            entryData[index] = null;
         }

         entryData = (byte[][])null;
      }

      entryCount = 0;
      streamPosition = 0;
      System.gc();
   }

   /**
    * Drops the in-memory copy of one entry once it has been parsed, which only matters for a
    * preloaded archive; out-of-range indices are ignored. A reference the caller still holds stays
    * usable.
    */
   static void releaseArchiveEntry(int index) {
      if(index >= 0 && index < entryCount - 1 && entryData != null) {
         entryData[index] = null;
         return;
      }
   }

   /** Returns an entry from memory, or reads it forward from the open stream. */
   static byte[] readArchiveEntry(int index, boolean copy) {
      // Valid indices run from 0 to entryCount - 2, because each entry's size is the distance to
      // the next offset.
      if(index >= 0 && index < entryCount - 1) {
         int size = entryOffsets[index + 1] - entryOffsets[index];
         if(size == 0) {
            return null;
         } else if(entryData != null) {
            // Without copy the caller gets the shared array, so changes to it are seen by later
            // readers until the entry is released, after which this path returns null.
            if(copy) {
               byte[] data = new byte[size];
               System.arraycopy(entryData[index], 0, data, 0, size);
               return data;
            } else {
               return entryData[index];
            }
         } else {
            byte[] data = null;

            try {
               // Streaming mode needs the stream that a non-preloaded loadArchive leaves open.
               if(archiveStream == null) {
                  return null;
               }

               // The stream only moves forward, so entries must be requested in ascending offset
               // order. Example: with 5 entries (a 22-byte header) and streamPosition 22, entry 1
               // at offset 100 skips 100 bytes; asking for entry 0 afterwards gives a negative
               // skip and null.
               int skip = 2 + 4 * entryCount + entryOffsets[index] - streamPosition;
               if(skip < 0) {
                  return null;
               }

               archiveStream.skip(skip);
               data = new byte[size];
               archiveStream.read(data);

               // The position is set to the end of this entry, so the next request skips from
               // there.
               streamPosition = 2 + 4 * entryCount + entryOffsets[index] + size;
            } catch (Exception ex) {
               // If reading fails after the array was created, that array is still returned.
               ;
            }

            System.gc();
            return data;
         }
      } else {
         return null;
      }
   }

   /**
    * Starts parsing a new array from its first byte; the read helpers below advance readPosition
    * as they go.
    */
   static void setReadBuffer(byte[] data) {
      readBuffer = data;
      readPosition = 0;
   }

   static void clearReadBuffer() {
      readBuffer = null;
      readPosition = 0;
   }

   /**
    * Reinterprets the next four little-endian bytes as IEEE-754 float bits.
    */
   static float readFloat() {
      return Float.intBitsToFloat(readInt());
   }

   /**
    * Little-endian 32-bit read: bytes 0x10 0x00 0x00 0x00 give 16, and a top byte of 0xFF yields a
    * negative result.
    */
   static int readInt() {
      return (readBuffer[readPosition++] & 255) + ((readBuffer[readPosition++] & 255) << 8)
            + ((readBuffer[readPosition++] & 255) << 16) + ((readBuffer[readPosition++] & 255) << 24);
   }

   /**
    * Unsigned 16-bit little-endian value from 0 to 65535.
    */
   static int readShort() {
      return (readBuffer[readPosition++] & 255) + ((readBuffer[readPosition++] & 255) << 8);
   }

   /**
    * Unsigned, from 0 to 255.
    */
   static int readByte() {
      return readBuffer[readPosition++] & 255;
   }

   /**
    * Layout is a 32-bit row count, then each row as a count-prefixed int array, so rows may differ
    * in length.
    */
   static int[][] readIntMatrix() {
      int[][] values = new int[readInt()][];

      for(int index = 0; index < values.length; ++index) {
         values[index] = readIntArray();
      }

      return values;
   }

   /**
    * Layout is a 32-bit count followed by that many 32-bit values.
    */
   static int[] readIntArray() {
      int[] values = new int[readInt()];

      for(int index = 0; index < values.length; ++index) {
         values[index] = readInt();
      }

      return values;
   }

   /**
    * The cast to short wraps values above 32767 to negatives; for example 0xFFFF becomes -1.
    */
   static short[] readShortArray() {
      short[] values = new short[readInt()];

      for(int index = 0; index < values.length; ++index) {
         values[index] = (short)readShort();
      }

      return values;
   }

   /**
    * Same layout as readIntMatrix, but with rows of 16-bit values.
    */
   static short[][] readShortMatrix() {
      short[][] values = new short[readInt()][];

      for(int index = 0; index < values.length; ++index) {
         values[index] = readShortArray();
      }

      return values;
   }

   /**
    * Layout is a 32-bit count followed by that many raw bytes.
    */
   static byte[] readByteArray() {
      byte[] values = new byte[readInt()];

      for(int index = 0; index < values.length; ++index) {
         values[index] = (byte)readByte();
      }

      return values;
   }

   /** Reads a resource prefixed by its 16-bit length into the shared packed buffer. */
   public static void loadPackedBuffer(String name) {
      Object pending = null;

      try {
         // The first two bytes give the data length, little-endian, and the data is read into
         // packedBuffer, so allocPackedBuffer must run first.
         InputStream stream = "".getClass().getResourceAsStream(name);
         packedLength = stream.read() & 255 | (stream.read() & 255) << 8;
         if(packedLength > 32768) {
         }

         stream.read(packedBuffer, 0, packedLength);
         stream.close();
         Object released = null;
         System.gc();
      } catch (Exception ex) {
         // Errors are only printed and not rethrown, so callers get no signal that the load
         // failed.
         ex.printStackTrace();
      }

   }

   /**
    * Allocates only once; repeated calls reuse the same buffer.
    */
   public static void allocPackedBuffer() {
      if(packedBuffer == null) {
         packedBuffer = new byte[32768];
      }

   }

   /**
    * allocPackedBuffer must run again before the next loadPackedBuffer.
    */
   public static void freePackedBuffer() {
      packedBuffer = null;
      System.gc();
   }

   public static Image loadImage(String name) {
      loadPackedBuffer(name);
      // Decodes only the first packedLength bytes, so leftover bytes from a longer earlier load
      // are ignored.
      return Image.createImage(packedBuffer, 0, packedLength);
   }

   /** Runs the intro: reveal the image band by band, fade its colours, then load the base layers. */
   static void updateIntro() {
      // Phase 0 only resets the timer and turns blitting on, so the band reveal starts on the next
      // call.
      if(introPhase == 0) {
         introTime = 0;
         introPhase++;
         introBlitting = true;
      } else if(introPhase <= 3) {
         // bands are revealed from alternating sides
         int fromLeft = (introPhase & 1) == 0 ? 1 : 0;
         int bandHeight = imageHeight / 3;
         int left = screenWidth - imageWidth >> 1;
         int top = screenHeight - imageHeight >> 1;
         introTime += frameTime;
         // Progress is fixed point, with 4096 meaning full width after 1228 time units: introTime
         // 614 gives 2048, which is half the image width.
         int progress = (introTime << 12) / 1228;
         if(progress > 4096) {
            progress = 4096;
         }

         // Each phase covers a third of the height and the last band takes the remainder minus one
         // row; imageHeight 100 gives bands starting at rows 0, 33 and 66, the last one 33 rows
         // high.
         int bandTop = (introPhase - 1) * bandHeight;
         int height = bandHeight;
         if(introPhase == 3) {
            height = imageHeight - 1 - bandTop;
         }

         int width = progress * imageWidth >> 12;
         int skipped = imageWidth - width;
         // On odd phases the drawn part is the right end of the band, growing leftwards; on phase
         // 2 it starts at the left edge and grows to the right.
         if(fromLeft != 0) {
            skipped = 0;
         }

         // blitOffset indexes displayPixels row-major, so the band's top row times imageWidth,
         // plus the skipped columns, locates its first drawn pixel.
         blitOffset = bandTop * imageWidth + skipped;
         blitX = left + skipped;
         blitY = top + bandTop;
         blitWidth = width;
         blitHeight = height;
         if(introTime > 1228) {
            introPhase++;
            introTime = 0;
         }
      } else if(introPhase == 4) {
         // Without the fade setting no palette is built and the code moves straight on to phase 5.
         if(!Settings.fadeIntro) {
            introPhase++;
            return;
         }

         // The palette is built only on the first call of this phase, while introTime is still 0;
         // the palette arrays must hold as many entries as there are distinct pairs, up to one per
         // pixel.
         if(introTime == 0) {
            // collect the distinct colour pairs so each pair is blended only once per frame
            for(int pixel = 0; pixel < imageWidth * imageHeight; pixel++) {
               int entry = 0;
               int found = 0;
               // A linear search: on a match, found ends the loop with entry pointing at the
               // matching slot.
               while(entry < paletteSize && found == 0) {
                  if(paletteImageColors[entry] == imagePixels[pixel] && paletteFadeColors[entry] == fadePixels[pixel]) {
                     found = 1;
                     continue;
                  }

                  entry++;
               }

               if(found != 0) {
                  pixelPaletteIndex[pixel] = entry;
               } else {
                  paletteImageColors[paletteSize] = imagePixels[pixel];
                  paletteFadeColors[paletteSize] = fadePixels[pixel];
                  pixelPaletteIndex[pixel] = paletteSize;
                  paletteSize++;
               }
            }
         }

         introTime += frameTime;
         // After the palette is built, this phase holds the revealed image for 2048 time units.
         if(introTime > 2048) {
            introTime = 0;
            introPhase++;
         }
      } else if(introPhase == 5) {
         int pixelCount = imageHeight * imageWidth;
         if(introTime == 0) {
            displayPixels = new int[pixelCount];
         }

         // The blend amount runs from 0 to 256 over 3276 time units; introTime 1638 gives 128.
         int amount = (introTime << 8) / 3276;
         if(amount > 256) {
            amount = 256;
         }

         // Blending once per distinct pair and then copying by index avoids a blend call for every
         // pixel.
         for(int entry = 0; entry < paletteSize; entry++) {
            paletteBlended[entry] = blendColor(paletteImageColors[entry], paletteFadeColors[entry], amount);
         }

         for(int pixel = 0; pixel < pixelCount; pixel++) {
            displayPixels[pixel] = paletteBlended[pixelPaletteIndex[pixel]];
         }

         blitOffset = 0;
         blitX = screenWidth - imageWidth >> 1;
         blitY = screenHeight - imageHeight >> 1;
         blitWidth = imageWidth;
         blitHeight = imageHeight;
         introTime += frameTime;
         // When the fade ends the fade buffers are dropped and displayPixels points back at
         // imagePixels, so later repaints show the unblended image.
         if(introTime >= 3276) {
            introPhase++;
            fadePixels = null;
            displayPixels = imagePixels;
            pixelPaletteIndex = null;
            paletteImageColors = null;
            paletteFadeColors = null;
            paletteBlended = null;
            introTime = 0;
            System.gc();
         }
      } else {
         // From here on each call performs one loading step, and clearScreen asks paintIntro to
         // repaint the whole frame.
         introBlitting = false;
         clearScreen = true;
         // Post-increment: the case that runs uses the old value, so the next call moves on; steps
         // 0 and 3 only leave a frame free for painting.
         switch(loadStep++) {
            case 0:
            case 3:
               break;
            case 1:
               Vehicle.count = 0;
               if(Steering.angles != null) {
                  Steering.angles[0] = 0.0F;
                  Steering.angles[1] = Steering.angles[0];
               }

               if(Suspension.offsets != null) {
                  Suspension.offsets[0] = 0.0F;
                  Suspension.offsets[1] = Suspension.offsets[0];
               }

               if(Scores.values != null) {
                  Scores.values[0] = 0;
                  Scores.values[1] = Scores.values[0];
               }

               Effects.reset();
               break;
            case 2:
               if(MeshModel.rotation != null) {
                  MeshModel.rotation[0] = 0.0F;
                  MeshModel.rotation[1] = MeshModel.rotation[0];
               }

               // These lines always leave Laps.count at 2: 0, then 1, then doubled.
               Laps.count = 0;
               Laps.count++;
               Laps.count = 2 * Laps.count;
               if(Laps.count < 2) {
                  Laps.count++;
               }

               if(CameraRig.position != null) {
                  CameraRig.position[0] = 0.0F;
                  CameraRig.position[1] = CameraRig.position[0];
               }

               Replay.frame = 0;
               TextureSlot.scanIndex = 0;
               break;
            case 4:
               fontLayer.buildImages(0, 0, -1, -1);
               fontLayer.finishBuild();
               iconLayer.buildImages(2, 0, -1, -1);
               iconLayer.finishBuild();
               break;
            case 5:
               {
                  // The menu archive is preloaded here and stays open through steps 6 and 7, which
                  // read further entries before step 7 closes it.
                  allocPackedBuffer();
                  loadArchive("/menu", true);
                  for(int layer = 0; layer < 3; layer++) {
                     int entry = menuLayerEntries[layer][0];
                     menuLayers[layer] = new ScrollLayer();
                     menuLayers[layer].configure(1, true);
                     menuLayers[layer].loadData(readArchiveEntry(entry, false), 0);
                     releaseArchiveEntry(entry);
                     menuLayers[layer].applyScale();
                     // Only the first menu layer gets its images built now; the others are only
                     // loaded and scaled.
                     if(layer == 0) {
                        menuLayers[layer].buildImages(0, 0, -1, -1);
                     }
                  }

                  break;
               }
            case 6:
               headerLayer = new ScrollLayer();
               headerLayer.loadData(readArchiveEntry(13 + languageOffset, false), 0);
               headerLayer.buildImages(0, 0, -1, -1);
               headerLayer.releaseDecodeState();
               headerWidth = headerLayer.getImageWidth(0);
               headerHeight = headerLayer.getImageHeight(0);
               logoLayer = new ScrollLayer();
               logoLayer.loadData(readArchiveEntry(21 + languageOffset, false), 0);
               logoLayer.buildImages(0, 0, -1, -1);
               logoLayer.releaseDecodeState();
               break;
            case 7:
               smallFontLayer = new ScrollLayer();
               smallFontLayer.loadData(readArchiveEntry(0 + languageOffset, false), 0);
               smallFontLayer.buildImages(0, 0, -1, -1);
               smallFontLayer.releaseDecodeState();
               maxSmallFontWidth = 0;
               for(int frame = 0; frame < smallFontLayer.frames.length; frame++) {
                  int width = smallFontLayer.getFrameWidth(frame);
                  if(width > maxSmallFontWidth) {
                     maxSmallFontWidth = width;
                  }
               }

               // Adds two pixels of padding to the widest glyph frame.
               maxSmallFontWidth += 2;
               closeArchive();
               break;
            default:
               {
                  // After the last step loadStep is set to 1 on the language-chosen path, or reset
                  // to 0 before the state switch.
                  loadStep = 1;
                  if(languageChosen) {
                     openScreen(4, selectedLanguage);
                     break;
                  }

                  loadStep = 0;
                  setState(2);
                  break;
               }
         }
      }
   }

   public static void paintIntro() {
      if(clearScreen) {
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
      }

      // Pixels are drawn on a clearing frame or while blitting; the scan length is imageWidth, so
      // blitOffset can pick out any sub-rectangle of the image.
      if((clearScreen || introBlitting) && displayPixels != null) {
         screenGraphics.drawRGB(displayPixels, blitOffset, imageWidth, blitX, blitY, blitWidth, blitHeight, false);
      }

      // The clear happens once only; updateIntro sets it again for each loading step.
      clearScreen = false;
   }

   public static void updateLanguageSelect() {
      pollKeys();
      // Tests bits of keyStates filled by pollKeys; any of them confirms the highlighted entry.
      if((keyStates & 0xc020) != 0) {
         if(menuSelection != selectedLanguage) {
            selectedLanguage = menuSelection;
            applyLanguage(selectedLanguage);
            // Localization is loaded only for non-zero language indices.
            if(selectedLanguage > 0) {
               Localization.load();
            }
         }

         // loadStep is reset so the next state starts its steps from the beginning.
         loadStep = 0;
         setFullRedraw(true);
         menuEntered = true;
         setState(2);
      }
   }

   public static void paintLanguageSelect() {
      drawMenu();
   }

   /**
    * Leaves the /menu archive open and preloaded after returning, since nothing here closes it.
    */
   static void reloadTitleLayer() {
      if(titleLayer == null) {
         titleLayer = new ScrollLayer();
      }

      loadArchive("/menu", true);
      titleLayer.configure(3, true, 4);
      // Title entries are ordered by language, starting at entry 3.
      titleLayer.loadData(readArchiveEntry(3 + selectedLanguage, false), 0);
      titleLayer.applyScale();
      releaseArchiveEntry(3 + selectedLanguage);
      drawBackground(backGraphics, 0, true, false);
   }

   /** One step of preparing the 3D game screen; the step counter advances every call. */
   static void loadGameStep() {
      // Steps 0, 2 and 6 do nothing, leaving frames for painting between the heavier steps.
      switch(loadStep) {
      case 1:
         // The background created here is required by step 1 of loadMenuStep.
         graphics3D = Graphics3D.getInstance();
         camera = new Camera();
         transform = new Transform();
         background = new Background();
         TextureSlot.initBlank();
         break;
      case 3:
         {
            setFullRedraw(true);
            break;
         }
      case 4:
         fontLayer.buildImages(1, 0, -1, -1);
         fontLayer.releaseDecodeState();
         fontLayer.finishBuild();
         break;
      case 5:
         iconLayer.buildImages(0, 0, -1, -1);
         iconLayer.buildImages(1, 15, 24, -1);
         iconLayer.buildImages(1, 11, 13, -1);
         iconLayer.buildImages(3, 15, 24, -1);
         iconLayer.buildImages(3, 11, 13, -1);
         iconLayer.finishBuild();
         break;
      case 7:
         {
            pendingData = null;
            // openScreen runs before the increment below, so loadStep is 8 once this step returns.
            openScreen(5, 1);
            break;
         }
      default:
         break;
      }

      ++loadStep;
   }

   public static void startGameLoading() {
      // 7 is the last case of loadGameStep.
      beginLoading(7, false, true);
   }

   public static void startMenuLoading() {
      // 51 is the final step of loadMenuStep, the one that returns true.
      beginLoading(51, false, true);
   }

   /** One step of loading the menu resources; returns true once every step is done. */
   public static boolean loadMenuStep(int step) {
      // Steps 2 to 12 read the preloaded /menu archive, which step 12 closes; running a later step
      // without its predecessors leaves those reads returning null.
      switch(step) {
      case 1:
         {
            setFullRedraw(true);
            if(backBuffer == null) {
               backBuffer = Image.createImage(screenWidth, screenHeight);
               backGraphics = backBuffer.getGraphics();
            }

            // Needs the background created by step 1 of loadGameStep.
            background.setColorClearEnable(Settings.clearBackground);
            break;
         }
      case 2:
         {
            // The intro pixel arrays are dropped to free memory before the menu art loads.
            displayPixels = null;
            imagePixels = null;
            allocPackedBuffer();
            loadArchive("/menu", true);

            for(int layer = 0; layer < 3; ++layer) {
               int entry = menuLayerEntries[layer][0];
               menuLayers[layer] = new ScrollLayer();
               menuLayers[layer].configure(1, true);
               menuLayers[layer].loadData(readArchiveEntry(entry, false), 0);
               menuLayers[layer].applyScale();
               releaseArchiveEntry(entry);
               if(layer == 0) {
                  // Unlike the intro loader, this one selects palette 0 before building the first
                  // layer's images.
                  menuLayers[layer].setPalette(0);
                  menuLayers[layer].buildImages(0, 0, -1, -1);
               }
            }
            break;
         }
      case 3:
         titleLayer = new ScrollLayer();
         titleLayer.configure(3, true, 4);
         titleLayer.loadData(readArchiveEntry(3 + selectedLanguage, false), 0);
         titleLayer.applyScale();
         releaseArchiveEntry(3 + selectedLanguage);
         break;
      case 4:
         barHeight = 53;
         break;
      case 5:
         menuItemLayer = new ScrollLayer();
         menuItemAltLayer = new ScrollLayer();
         menuItemLayer.configure(1, false);
         menuItemLayer.loadData(readArchiveEntry(16, false), 0);
         menuItemLayer.applyScale();
         releaseArchiveEntry(16);
         menuItemAltLayer.configure(1, false);
         menuItemAltLayer.loadData(readArchiveEntry(17, false), 0);
         menuItemAltLayer.applyScale();
         releaseArchiveEntry(17);
         menuItemLayer.buildImages(0, 0, -1, -1);
         menuItemLayer.releaseDecodeState();

         // Only frames 9 to 25 count towards the tallest menu item; maxMenuItemHeight only ever
         // grows, so a reload keeps any larger earlier value.
         for(int frame = 9; frame < 26; ++frame) {
            maxMenuItemHeight = Math.max(menuItemLayer.getFrameHeight(frame), maxMenuItemHeight);
         }

         hudLayer = new ScrollLayer();
         // One platform and variant pair passes an extra configure argument for the HUD layer.
         if(platformId == 3 && platformVariant == 2) {
            hudLayer.configure(3, false, 6);
         } else {
            hudLayer.configure(3, false);
         }

         hudLayer.loadData(readArchiveEntry(24, false), 0);
         hudLayer.applyScale();
         releaseArchiveEntry(24);
         break;
      case 6:
         {
            textLayer = new ScrollLayer();
            textLayer.loadData(readArchiveEntry(6 + languageOffset, false), 0);
            textLayer.buildImages(0, 0, -1, -1);
            textLayer.releaseDecodeState();
            int count = textLayer.getEntryCount();

            // maxTextHeight only ever grows across reloads, like the other maximum heights.
            for(int frame = 0; frame < count; ++frame) {
               maxTextHeight = Math.max(textLayer.getFrameHeight(frame), maxTextHeight);
            }
            break;
         }
      case 7:
         {
            // The small font may already exist from the intro loader; its frame heights are
            // measured either way.
            if(smallFontLayer == null) {
               smallFontLayer = new ScrollLayer();
               smallFontLayer.loadData(readArchiveEntry(0 + languageOffset, false), 0);
               smallFontLayer.buildImages(0, 0, -1, -1);
               smallFontLayer.releaseDecodeState();
            }

            int count = smallFontLayer.getEntryCount();

            for(int frame = 0; frame < count; ++frame) {
               maxSmallFontHeight = Math.max(smallFontLayer.getFrameHeight(frame), maxSmallFontHeight);
            }
            break;
         }
      case 8:
         buttonLayer = new ScrollLayer();
         buttonLayer.configure(1, false);
         buttonLayer.loadData(readArchiveEntry(9, false), 0);
         buttonLayer.applyScale();
         releaseArchiveEntry(9);
         buttonLayer.buildImages(0, 0, -1, -1);
         buttonLayer.releaseDecodeState();
         break;
      case 9:
         // Reused if the intro loader already built it; headerWidth and headerHeight are only set
         // there.
         if(headerLayer == null) {
            headerLayer = new ScrollLayer();
            headerLayer.loadData(readArchiveEntry(13 + languageOffset, false), 0);
            headerLayer.buildImages(0, 0, -1, -1);
            headerLayer.releaseDecodeState();
         }
         break;
      case 10:
         creditsLayer = new ScrollLayer();
         creditsLayer.loadData(readArchiveEntry(18 + languageOffset, false), 0);
         releaseArchiveEntry(18 + languageOffset);
         creditsLayer.buildImages(0, 0, -1, -1);
         creditsLayer.releaseDecodeState();
         break;
      case 11:
         // The digit layers are built once and kept across menu reloads, since
         // releaseMenuResources does not clear them.
         if(digitLayer == null) {
            digitLayer = new ScrollLayer();
            digitLayer.loadData(readArchiveEntry(25, false), 0);
            recolorPalette(digitLayer);
            digitAltLayer = new ScrollLayer();
            digitAltLayer.loadData(readArchiveEntry(26, false), 0);
            recolorPalette(digitAltLayer);
         }
         break;
      case 12:
         loadMenuText();
         closeArchive();
         break;
      case 13:
         {
            // The sound archive is opened and closed within this one step.
            loadArchive("/sound", true);
            loadSound(0);
            loadSound(9);
            loadSound(10);
            loadSound(11);
            closeArchive();
            break;
         }
      case 14:
         if(altTheme) {
            playTheme(9);
            break;
         }

         playTheme(0);
         break;
      case 15:
         initScene();
         break;
      case 16:
         {
            // The mesh archive opened here is read by steps 17 to 19.
            loadArchive("/mesh7", true);
            break;
         }
      case 17:
         loadTrack();
         break;
      case 18:
         loadVehicles();
         break;
      case 19:
         loadScenery();
         break;
      case 20:
         TextureSlot.resetScan();
         break;
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
         // Up to nine calls spread the texture loader's work. texturesPending is set while a call
         // returns a non-negative value, and it is cleared only if the last call of the range
         // returns a negative one.
         if(TextureSlot.loadTexturePak(3) >= 0) {
            texturesPending = true;
            break;
         }

         if(step == 29) {
            texturesPending = false;
         }
         break;
      case 30:
         // Each texture range starts with resetScan so that its loader begins from the first slot.
         TextureSlot.resetScan();
         break;
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
         if(TextureSlot.loadLevelPngs(3) >= 0) {
            texturesPending = true;
            break;
         }

         if(step == 39) {
            texturesPending = false;
         }
         break;
      case 40:
         TextureSlot.resetScan();
         break;
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
         if(TextureSlot.loadFonts(3) >= 0) {
            texturesPending = true;
            break;
         }

         if(step == 49) {
            texturesPending = false;
         }
         break;
      case 50:
         // The item arrays have 26 slots, filled by initMenuItems.
         itemX = new int[26];
         itemY = new int[26];
         itemWidth = new int[26];
         itemHeight = new int[26];
         itemOffset = new int[26];
         itemState = new int[26];
         initMenuItems();
         break;
      case 51:
         // The final step resets loadStep and drops pendingData before reporting completion.
         System.gc();
         loadStep = 0;
         pendingData = null;
         return true;
      default:
         break;
      }

      return false;
   }

   /**
    * Frees what loadMenuStep built, then calls releaseScene and releaseSounds; the digit, font,
    * icon, header, logo and small-font layers are left untouched.
    */
   public static void releaseMenuResources() {
      backBuffer = null;
      backGraphics = null;
      if(titleLayer != null) {
         titleLayer.releaseBuffers();
         titleLayer = null;
      }

      for(int layer = 0; layer < 3; ++layer) {
         // Trace: with keptLayer -1 and menuEntered true, layer 0 is kept and layers 1 and 2 are
         // freed; with menuEntered false all three are freed; with keptLayer 2, bit 4 is set in
         // keptLayerMask and layers 0 and 1 are freed.
         if(keptLayer == layer) {
            keptLayerMask |= 1 << keptLayer;
         } else if((!menuEntered || (keptLayer >= 0 ? layer != keptLayer + 0 : layer != 0)) && menuLayers[layer] != null) {
            menuLayers[layer].releaseBuffers();
            menuLayers[layer] = null;
         }
      }

      if(hudLayer != null) {
         hudLayer.releaseBuffers();
         hudLayer = null;
      }

      if(menuItemLayer != null) {
         menuItemLayer.releaseBuffers();
         menuItemLayer = null;
      }

      if(menuItemAltLayer != null) {
         menuItemAltLayer.releaseBuffers();
         menuItemAltLayer = null;
      }

      if(creditsLayer != null) {
         creditsLayer.releaseBuffers();
         creditsLayer = null;
      }

      if(textLayer != null) {
         textLayer.releaseBuffers();
         textLayer = null;
      }

      if(buttonLayer != null) {
         buttonLayer.releaseBuffers();
         buttonLayer = null;
      }

      itemX = null;
      itemY = null;
      itemWidth = null;
      itemHeight = null;
      itemOffset = null;
      itemState = null;
      releaseScene();
      releaseSounds();
      System.gc();
   }

   public static void updateMainMenu() {
      updateTimers(frameTime);
      pollKeys();
      // Uses the same confirm bits as the language screen; the switch acts on the item id stored
      // at menuSelection, not on its position.
      if((keyStates & 0xc020) != 0) {
         switch(menuItems[menuSelection]) {
         case 30:
            {
               // The race is set up before loadStep is reset, so the race loading state starts
               // from step 0.
               resetRace();
               prepareRace();
               loadStep = 0;
               menuEntered = true;
               setState(20);
               break;
            }
         case 31:
            {
               setState(12);
               // Music 10 starts only if nothing is playing, so a track already playing continues.
               if(!isMusicPlaying()) {
                  playMusic(10, 1);
               }

               openOptions();
               break;
            }
         case 34:
            {
               openScreen(8, 0);
               // Repaints the top-right 100 by 50 area, the notice panel's area, which erases the
               // panel from the back buffer.
               backGraphics.setClip(screenWidth - 100, 0, 100, 50);
               drawBackground(backGraphics, 0, false, false);
               backGraphics.setClip(0, 0, screenWidth, screenHeight);
               break;
            }
         case 35:
            {
               openScreen(9, 93);
               break;
            }
         case 36:
            {
               setState(10);
               showRecords();
               break;
            }
         case 38:
            {
               openScreen(11, 1);
               nextScreen = 28;
               break;
            }
         default:
            break;
         }
      }
   }

   public static void paintMainMenu() {
      // The full background is redrawn only on request, and never while currentScreen is 8.
      if(redrawBackground) {
         redrawBackground = false;
         if(currentScreen != 8) {
            drawBackground(backGraphics, 0, true, false);
         }
      }

      // notice panel sliding in at the top right corner
      if(noticeEnabled && noticeHeight >= 0 && System.currentTimeMillis() - noticeTime > 500L) {
         // A noticeStep of 0 means the panel is resting; after the wait it starts shrinking by 2
         // pixels per frame, and it stops being drawn once noticeHeight drops below 0.
         if(noticeStep == 0) {
            noticeStep = -2;
         }

         noticeHeight += noticeStep;
         backGraphics.setClip(screenWidth - 100, 0, 100, 50);
         // Reaching full height stops the movement and sets noticeTime 2500 ms ahead, so together
         // with the 500 ms check the panel rests for 3000 ms.
         if(noticeHeight >= 50) {
            noticeHeight = 50;
            noticeStep = 0;
            noticeTime = System.currentTimeMillis() + 3000L - 500L;
         }

         // While shrinking, the background inside the clip is repainted first, so rows the panel
         // leaves behind are erased.
         if(noticeStep < 0) {
            drawBackground(backGraphics, 0, false, false);
         }

         backGraphics.setColor(255, 255, 255);
         backGraphics.fillRect(screenWidth - 100, 0, 100, noticeHeight);
         backGraphics.setColor(24, 104, 8);
         // At full height the white shows as a one-pixel border all round; while moving, only the
         // left, right and bottom edges show white.
         if(noticeHeight == 50) {
            backGraphics.fillRect(screenWidth - 100 + 1, 1, 98, 48);
         } else {
            backGraphics.fillRect(screenWidth - 100 + 1, 0, 98, noticeHeight - 1);
         }

         // Both text lines are placed relative to noticeHeight, so they slide with the panel.
         fontLayer.drawText(backGraphics, 28, screenWidth - 50, noticeHeight - (25 + fontLayer.getLineHeight() + 5), 17, 16777215, selectedLanguage == 0);
         fontLayer.drawText(backGraphics, 29, screenWidth - 50, noticeHeight - 20, 17, 16777215, selectedLanguage == 0);
         backGraphics.setClip(0, 0, screenWidth, screenHeight);
      }

      // The menu and soft keys are drawn every frame, after the panel.
      drawMenu();
      drawSoftKeys();
   }
}
