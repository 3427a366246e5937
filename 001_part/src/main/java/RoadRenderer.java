/*
 * Turns one track's byte data into static tables and M3G geometry, draws the road, its scenery and
 * the scrolling backdrop each frame, and answers position queries against the road triangles.
 * loadRoad, loadObjects and loadBackground all advance the shared cursor readPos through
 * little-endian fields, and loadObjects needs segmentCount and segDistances from loadRoad. The
 * shoulders built inside loadRoad take shoulderWidth, which is assigned in loadBackground. Per
 * frame, setPosition and setHeading feed updateRoadState, whose drawStrip and turnDirection render
 * uses on its two passes, and initAppearance must have built roadAppearance first. unload drops
 * the per-track data but keeps the strip index buffers for reuse.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

// =========================================================================
// Track renderer: road surface, shoulders, side walls, placed scenery
// and the scrolling background layers.
// =========================================================================
class RoadRenderer {

    // ------------------------------------------------------------------
    // Road-file read cursor and spare buffers
    // ------------------------------------------------------------------
    static int readPos = 0;
    static byte[] trackData = null;        // the track entry the three loaders read, in order
    static byte[] scratchB = null;
    static byte[] scratchC = null;

    // ------------------------------------------------------------------
    // Per-strip tables read from the road file
    // ------------------------------------------------------------------
    static short stripCount;             // number of strips in the road file
    /**
     * setPosition expects these ascending and gives strip s every segment from stripStarts[s] up
     * to stripStarts[s + 1].
     */
    static short stripStarts[];          // segment index where each strip begins
    /**
     * Road width per strip; setPosition copies only positive entries into roadWidth, so a 0 keeps
     * the width of an earlier strip.
     */
    static short stripRoadWidths[];
    /**
     * Edge margin per strip, applied like stripRoadWidths: entries of zero or less leave
     * edgeMargin unchanged.
     */
    static short stripEdgeMargins[];
    static short stripBanks[];           // road texture bank per strip, negative keeps the previous bank
    static byte sectorType[];            // 1 on strips where a drift can start, 0 where it ends
    static byte turnSign[];              // turn direction and strength, -3..3
    static short driftSteps[];           // drift angle step on the strip
    static short sideTextures[][] = new short[2][];   // side wall texture per strip [side][strip], 0 = no wall
    static short sideHeights[][] = new short[2][];    // side wall height per strip [side][strip]
    static short sideExtents[][] = new short[2][];
    /**
     * Held as int but filled from a sign-extended 16-bit field, so values stay in the short range.
     */
    static int stripTextIds[];
    static byte stripAuxC[];
    static int colorA[];                 // alternate shoulder color, also fog and ground color [strip]
    static int colorPrimary[];           // shoulder color on side 0 [strip]
    static int colorSecondary[];         // shoulder color on side 1 [strip]
    static byte sideFlagA[];             // raised shoulder on side 0 [strip]
    static byte sideFlagB[];             // raised shoulder on side 1 [strip]

    // ------------------------------------------------------------------
    // Road surface
    // ------------------------------------------------------------------
    static int segmentCount;
    /**
     * Coordinates 0 and 1 of each vertex lie in the ground plane and coordinate 2 is height:
     * heightAt interpolates it and the side walls add their height to it. Vertex 2i is side 0 of
     * segment i and 2i + 1 is side 1.
     */
    static short roadVerts[];            // two vertices (x, y, z) per segment
    static int[] segDistances;           // accumulated distance per vertex
    /**
     * Accumulated distance of the last vertex, the side-1 edge of the final segment.
     */
    static int trackLength;
    static boolean outOfRange;           // set when findHitSegment finds no triangle
    /**
     * Filled only where a slot is null and left alone by unload; each buffer depends only on its
     * strip number and the detail setting, so later tracks reuse them.
     */
    static IndexBuffer stripIndices[] = new IndexBuffer[150];
    static VertexBuffer roadBuffer;      // shared position and UV buffer for the road surface
    /**
     * Number of 4-segment strips, segmentCount / 4 rounded down.
     */
    static int numStrips;
    static short stripTable[];
    /**
     * First segment of each strip, strip * 4; also the segment sampled for each shoulder vertex
     * pair.
     */
    static short stripVertexBase[];
    /**
     * Per segment, the strip drawn when the camera looks along the track; it starts two strips
     * behind the segment.
     */
    static short backStrip[];
    /**
     * Per segment, the strip drawn when the camera looks back, chosen so the drawn range ends just
     * past the segment.
     */
    static short frontStrip[];
    static Appearance roadAppearance;
    static TextureSlot roadTexture;
    /**
     * Created once and reused by initAppearance on every track.
     */
    static PolygonMode roadPolygonMode = new PolygonMode();
    /**
     * Heading per segment, in the same angle units as headingOffset, derived from vertex movement
     * in loadRoad.
     */
    static short[] segHeadings;
    /**
     * Strip that holds currentSegment, updated by setPosition.
     */
    static int currentStrip;
    /**
     * Width used by lateralOffset; starts from strip 0 and changes only when the current strip has
     * a positive width.
     */
    static int roadWidth;
    static int edgeMargin;
    /**
     * Kept in 0..segmentCount - 1 by setPosition; indexes segHeadings, backStrip, frontStrip and
     * the object lists.
     */
    static int currentSegment;
    /**
     * Camera heading after TrigMath.wrapAngle, compared with segHeadings to decide the viewing
     * direction.
     */
    static int headingOffset;
    /**
     * Strip index chosen by updateRoadState; render uses it for both the shoulder and road index
     * buffers.
     */
    static int drawStrip;
    /**
     * Compared with the key computed in renderObjects; a change resets lastSpriteTimer to 512.
     */
    static int lastSpriteKey;
    static int lastSpriteTimer;

    // ------------------------------------------------------------------
    // Side walls (per side: 0 and 1)
    // ------------------------------------------------------------------
    static VertexBuffer sideVertexBuffers[][] = new VertexBuffer[2][]; // side wall vertex buffers [side][strip]
    static PolygonMode sidePolygonModes[][] = new PolygonMode[2][];
    static Appearance sideAppearances[][] = new Appearance[2][];
    static int skyColor;
    /**
     * setPosition replaces this with the current strip's colorA when that value is positive.
     */
    static int fogColor;
    static int hazeColor;
    /**
     * Number of shoulder samples; buildSideBuffers sets it to numStrips.
     */
    static int renderStrips;
    static int skyParamA;
    static int skyParamB;
    /**
     * Base shoulder width read by loadBackground; buildSideBuffers eases its widths toward this
     * value, or toward four times it on high road.
     */
    static int shoulderWidth;

    // ------------------------------------------------------------------
    // Shoulder strips, one set per side
    // ------------------------------------------------------------------
    static VertexBuffer roadBuffersPair[] = new VertexBuffer[2];
    /**
     * One index buffer per strip for the shoulders, shared by both sides and, like stripIndices,
     * only filled where null.
     */
    static IndexBuffer stripBufferPair[] = new IndexBuffer[150];
    static PolygonMode sidePolyPair[] = new PolygonMode[2];
    /**
     * Depth writes are off, so shoulders leave the depth buffer to the road drawn over them.
     */
    static CompositingMode sideCompPair[] = new CompositingMode[2];
    static Appearance sideAppearPair[] = new Appearance[2];

    // ==================================================================
    // Scenery objects placed along the track, plus two shared effect
    // objects drawn at mesh attachment points
    // ==================================================================
    static int objectCount;
    static Scene objects[];        // scenery objects placed on the road
    /**
     * Per-object number from the file: mesh objects use it minus one as mesh and archive entry
     * index, other objects pass it to Effect and setLevel.
     */
    static short objectSprites[];
    static short objectDists[];          // segment each object stands at
    static short objIndexFwd[][];        // objects visible ahead of each segment [segment][slot]
    static short objIndexBack[][];       // objects visible behind each segment [segment][slot]
    /**
     * Shared effect drawn at each list-1 attachment point of a mesh; the single instance is
     * repositioned before every draw.
     */
    static Effect sideObjFwd;
    /**
     * Shared effect drawn at each list-0 attachment point, repositioned the same way.
     */
    static Effect sideObjBack;

    // ------------------------------------------------------------------
    // Background layers
    // ------------------------------------------------------------------
    static ScrollLayer bgLayerNear;
    static int bgNearWidth;
    static int bgNearHeight;
    /**
     * Vertical shift factor for the near layer: renderBackground moves it down by speed *
     * nearSpeed / 3500.
     */
    static int nearSpeed;
    static ScrollLayer bgLayerFar;
    static int bgFarWidth;
    static int bgFarHeight;
    /**
     * Vertical shift factor for the far layer, used like nearSpeed.
     */
    static int farSpeed;
    /**
     * Screen row both layers rest on before the speed shift: each layer's top is horizonY minus
     * its height.
     */
    static int horizonY;
    /**
     * 1, -1 or 0 from computeTurnDirection; selects the object lists and wall order render uses.
     */
    static int turnDirection;
    public static Sprite3D nearSprite;
    public static Sprite3D farSprite;
    public static Sprite3D skySprite;
    /**
     * Shared by the sky, near and far sprites; reset and translated before each sprite draw in
     * renderBackground.
     */
    public static Transform skyTransform;

    // ------------------------------------------------------------------
    // Background texture names, indexed by loadBackground.
    // ------------------------------------------------------------------
    static String[] bgNames = { "hawaii_sky", "hawaii", "", "", "san_francisco_sky",
            "san_francisco", "", "", "vegas_sky", "vegas", "", "", "roma_sky",
            "roma", "", "", "petersburg_sky", "petersburg", "", "", "bombay_sky",
            "bombay", "", "", "tokyo_sky", "tokyo", "", "" };

    // ================================================================== Setup

    // Reads the strip and segment tables, builds the road vertex buffer,
    // the strip index buffers, the side walls and the shoulders; false when that fails.
    static boolean loadRoad(byte[] data) {
        // Any exception while reading or building, including an index past the end of data or the
        // size check in buildStripTables, makes loadRoad return false with the tables only partly
        // filled.
        try {
            // Unsigned little-endian 16-bit value: bytes 0x2C, 0x01 give 0x012C = 300.
            stripCount = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
            // Every per-strip table is sized before the records are read, since each record fills
            // one index of all of them.
            stripStarts = new short[stripCount];
            stripRoadWidths = new short[stripCount];
            stripEdgeMargins = new short[stripCount];
            stripBanks = new short[stripCount];
            sectorType = new byte[stripCount];
            turnSign = new byte[stripCount];
            driftSteps = new short[stripCount];
            sideTextures[0] = new short[stripCount];
            sideTextures[1] = new short[stripCount];
            sideHeights[0] = new short[stripCount];
            sideHeights[1] = new short[stripCount];
            sideExtents[0] = new short[stripCount];
            sideExtents[1] = new short[stripCount];
            stripTextIds = new int[stripCount];
            stripAuxC = new byte[stripCount];
            colorA = new int[stripCount];
            colorPrimary = new int[stripCount];
            colorSecondary = new int[stripCount];
            sideFlagA = new byte[stripCount];
            sideFlagB = new byte[stripCount];
            int s = 0;
            // Each strip record is 41 bytes: ten 16-bit fields, two bytes, two more 16-bit fields,
            // one byte, three 32-bit colors and two flag bytes, in the order below.
            while (s < stripCount) {
                stripStarts[s] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                stripRoadWidths[s] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                stripEdgeMargins[s] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                stripBanks[s] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                sideTextures[0][s] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                sideTextures[1][s] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                sideHeights[0][s] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                sideHeights[1][s] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                sideExtents[0][s] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                sideExtents[1][s] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                sectorType[s] = (byte) (data[readPos++] & 0xff);
                // The cast to byte makes this field signed, so 0xFD reads as -3.
                turnSign[s] = (byte) (data[readPos++] & 0xff);
                driftSteps[s] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                stripTextIds[s] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                stripAuxC[s] = (byte) (data[readPos++] & 0xff);
                // 32-bit little-endian color with blue in the lowest byte; the shoulder code takes
                // only bits 0 to 23.
                colorA[s] = (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8) + ((data[readPos++] & 0xff) << 16) + ((data[readPos++] & 0xff) << 24);
                colorPrimary[s] = (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8) + ((data[readPos++] & 0xff) << 16) + ((data[readPos++] & 0xff) << 24);
                colorSecondary[s] = (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8) + ((data[readPos++] & 0xff) << 16) + ((data[readPos++] & 0xff) << 24);
                sideFlagA[s] = (byte) (data[readPos++] & 0xff);
                sideFlagB[s] = (byte) (data[readPos++] & 0xff);
                s++;
            }
            // Seed the current width and margin from strip 0 so setPosition can keep them when
            // later strips store 0.
            roadWidth = stripRoadWidths[0];
            edgeMargin = stripEdgeMargins[0];
            // Road segments
            segmentCount = (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8);
            // Three shorts per vertex and two vertices per segment: 400 segments need 2400 shorts.
            roadVerts = new short[(segmentCount * 2) * 3];
            segDistances = new int[segmentCount * 2];
            int idx = 0;
            // Each vertex record is 8 bytes: a signed distance step, then the three coordinates.
            while (idx < segmentCount * 2) {
                segDistances[idx] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                // idx - 2 is the same side one segment back, so each side keeps its own running
                // length: side-0 steps of 10 and 12 give 10 and 22, while side 1 sums separately.
                if (idx >= 2) segDistances[idx] += segDistances[idx - 2];
                roadVerts[idx * 3 + 0] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                roadVerts[idx * 3 + 1] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                roadVerts[idx * 3 + 2] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                idx++;
            }

            // Each heading comes from how the two edge vertices moved since the previous segment,
            // combining both sides.
            segHeadings = new short[segmentCount];
            int i = 0;
            while (i < segmentCount) {
                short prevX1;
                short prevY1;
                short prevZ1;
                short prevX2;
                short prevY2;
                short prevZ2;
                // Segment 0 borrows segment segmentCount - 2 as its predecessor; its heading is
                // replaced by segment 1's after the loop.
                if (i == 0) {
                    prevX1 = roadVerts[(segmentCount - 2) * 2 * 3 + 0];
                    prevY1 = roadVerts[(segmentCount - 2) * 2 * 3 + 1];
                    prevZ1 = roadVerts[(segmentCount - 2) * 2 * 3 + 2];
                    prevX2 = roadVerts[(segmentCount - 2) * 2 * 3 + 3];
                    prevY2 = roadVerts[(segmentCount - 2) * 2 * 3 + 4];
                    prevZ2 = roadVerts[(segmentCount - 2) * 2 * 3 + 5];
                } else {
                    prevX1 = roadVerts[(i - 1) * 2 * 3 + 0];
                    prevY1 = roadVerts[(i - 1) * 2 * 3 + 1];
                    prevZ1 = roadVerts[(i - 1) * 2 * 3 + 2];
                    prevX2 = roadVerts[(i - 1) * 2 * 3 + 3];
                    prevY2 = roadVerts[(i - 1) * 2 * 3 + 4];
                    prevZ2 = roadVerts[(i - 1) * 2 * 3 + 5];
                }
                short currX1 = roadVerts[i * 2 * 3 + 0];
                short currY1 = roadVerts[i * 2 * 3 + 1];
                short currZ1 = roadVerts[i * 2 * 3 + 2];
                short currX2 = roadVerts[i * 2 * 3 + 3];
                short currY2 = roadVerts[i * 2 * 3 + 4];
                short currZ2 = roadVerts[i * 2 * 3 + 5];

                // When side 0 did not advance, the movement vector may be zero, so the previous
                // heading is repeated instead of calling atan2.
                if (i > 0 && segDistances[i * 2] - segDistances[(i - 1) * 2] <= 0) {
                    segHeadings[i] = segHeadings[i - 1];
                } else {
                    // Only coordinates 0 and 1, the ground plane, enter the heading; height is
                    // ignored.
                    int dxA = currX1 - prevX1;
                    int dzA = currY1 - prevY1;
                    int dxB = currX2 - prevX2;
                    int dzB = currY2 - prevY2;
                    int headingA = TrigMath.wrapAngle(TrigMath.atan2(dxA, dzA));
                    int headingB = TrigMath.wrapAngle(TrigMath.atan2(dxB, dzB));
                    segHeadings[i] = (short) TrigMath.interpolateAngle(headingA, headingB, 50);
                }
                i++;
            }
            // Needs at least two segments; segment 0 simply copies its neighbour.
            segHeadings[0] = segHeadings[1];

            // Vertex buffer: all vertices are stored twice in one array
            int n = segmentCount * 2;
            // The array holds roadVerts twice, 4 * segmentCount vertices in all, so index buffers
            // near the lap end run on into the copy: with 400 segments and 45-segment strips,
            // strip 99 starts at vertex 792 and reaches vertex 881, and vertex 800 onward repeats
            // vertex 0 onward.
            VertexArray roadArray = new VertexArray(roadVerts.length / 3 + n, 3, 2);
            roadArray.set(0, roadVerts.length / 3, roadVerts);
            roadArray.set(roadVerts.length / 3, n, roadVerts);
            roadBuffer = new VertexBuffer();
            // Positions stay in file units and are scaled down by GameConfig.worldScale when
            // drawn.
            roadBuffer.setPositions(roadArray, 1.0f / GameConfig.worldScale, null);
            roadArray = null;
            // One (u, v) pair per vertex; both sides of a segment share v.
            short[] uvs = new short[segmentCount * 2 * 2];
            int texV = 0;
            int bankIdx = 0;
            short bank = 0;
            i = 0;
            while (i < segmentCount) {
                // Moves bankIdx on by at most one strip per segment, once i reaches the next
                // strip's start; the second test also covers the last two strips, where
                // stripStarts[bankIdx + 2] does not exist.
                if (bankIdx >= stripStarts.length - 2 || i < stripStarts[bankIdx + 1] || i >= stripStarts[bankIdx + 2]) {
                    if (bankIdx < stripStarts.length - 1 && i >= stripStarts[bankIdx + 1]) bankIdx++;
                } else {
                    bankIdx++;
                }
                if (stripBanks[bankIdx] >= 0) {
                    bank = stripBanks[bankIdx];
                }
                // Each bank spans two 128-unit columns, one per side: bank 2 gives u = 256 on side
                // 0 and 384 on side 1, which the 1/128 texture scale turns into 2.0 and 3.0.
                int texU = (bank * 256) / 2;
                for (int side = 0; side < 2; side++) {
                    uvs[(i * 2 + side) * 2 + 0] = (short) texU;
                    uvs[(i * 2 + side) * 2 + 1] = (short) texV;
                    texU += 128;
                }
                // From the second-to-last segment on, v stops growing and is rounded down to a
                // multiple of 128, one whole texture repeat, so the final segment gets an integral
                // v: 1000 becomes 896.
                if (i >= segmentCount - 2) {
                    texV >>= 7;
                    texV <<= 7;
                } else {
                    // v grows by the side-0 step over 12: a 240-unit step adds 20, which is 20/128
                    // of the texture.
                    texV += (segDistances[i * 2 + 2] - segDistances[i * 2]) / 12;
                }
                i++;
            }
            // Texture coordinates are doubled the same way so the copied vertices keep their UVs.
            VertexArray uvArray = new VertexArray(uvs.length / 2 + n, 2, 2);
            uvArray.set(0, uvs.length / 2, uvs);
            uvArray.set(uvs.length / 2, n, uvs);
            // 0.0078125 is 1/128, so 128 stored units equal one texture width.
            roadBuffer.setTexCoords(0, uvArray, 0.0078125f, null);
            uvArray = null;
            uvs = null;
            trackLength = segDistances[segDistances.length - 1];
            // buildStripTables runs first because buildBuffers reads numStrips and stripVertexBase
            // from it.
            buildStripTables();
            buildAllSideMeshes();
            buildBuffers();
            System.gc();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    // Builds the shared road texture, polygon mode, and appearance.
    static void initAppearance(int texSlot) {
        // unload clears roadAppearance, so this has to run again for each track before render
        // draws the road.
        roadTexture = TextureSlot.create(1, texSlot, false, false, 241, 241, false, false);
        // 160 is PolygonMode.CULL_BACK, so only front-facing road triangles are drawn.
        roadPolygonMode.setCulling(160);
        roadPolygonMode.setPerspectiveCorrectionEnable(true);
        roadAppearance = new Appearance();
        roadAppearance.setPolygonMode(roadPolygonMode);
        roadAppearance.setTexture(0, roadTexture.texture);
    }

    // ==================================================================
    // Strip table building (one strip per 4-segment slice)
    // ==================================================================

    // Constructs the per-strip triangle index buffers and the tables that
    // pick the strip to draw from for each segment.
    static void buildStripTables() {
        // One strip starts every 4 segments. A 600-segment track therefore gets 150 strips, which
        // already exceeds the 150-slot index arrays, and loadRoad fails.
        numStrips = segmentCount / 4;
        if (numStrips >= 150) {
            System.out.println("!!!TRACK TOO BIG - increase ROAD_MAX_STRIPS from 150 to " + (numStrips + 1));
            // This intentionally raises an ArithmeticException so an oversized track cannot
            // continue into array overruns; loadRoad catches it and returns false.
            int a = 1 / 0;  // deliberate crash
        }
        // One base segment per strip.
        stripVertexBase = new short[numStrips];
        int cur = 0;
        int idx = 0;
        // This local shadows the strip-count field: here it is how many segments one drawn strip
        // spans, 45 or 35.
        int stripCount = GameConfig.highDetail ? 45 : 35;
        // A strip of 45 segments has 90 vertices and 88 triangles, so buffer holds 264 indices.
        int triangleCount = stripCount * 2 - 2;
        int[] buffer = new int[triangleCount * 3];
        // Every length is 3, so each entry is one separate triangle and the index buffer acts as a
        // triangle list.
        int[] indices = new int[triangleCount];
        for (int strip = 0; strip < numStrips; strip++) {
            stripVertexBase[strip] = (short) (strip * 4);
            // Buffers survive between tracks; only empty slots are built.
            if (stripIndices[strip] == null) {
                int i = 0;
                for (int a = 2; a < stripCount * 2; a++) {
                    // Odd triangles take their last two vertices in swapped order
                    int a0;
                    int a1;
                    int a2;
                    // Even a keeps (a-2, a-1, a) and odd a uses (a-2, a, a-1): a = 2 gives 0, 1, 2
                    // and a = 3 gives 1, 3, 2, so alternate triangles keep the same winding under
                    // back-face culling.
                    if ((a & 1) == 0) {
                        a0 = a - 2;
                        a1 = a - 1;
                        a2 = a;
                    } else {
                        a0 = a - 2;
                        a1 = a;
                        a2 = a - 1;
                    }
                    // Indices are offset by cur * 2, the first vertex of the strip's first
                    // segment, which is strip * 8.
                    buffer[i++] = cur * 2 + a0;
                    buffer[i++] = cur * 2 + a1;
                    buffer[i++] = cur * 2 + a2;
                    indices[a - 2] = 3;
                }
                stripIndices[strip] = new TriangleStripArray(buffer, indices);
            }
            cur += 4;
        }
        buffer = null;
        indices = null;
        backStrip = new short[segmentCount];
        frontStrip = new short[segmentCount];
        int seg = 0;
        while (seg < segmentCount) {
            // With 45-segment strips, segment 100 lies in strip 25; backStrip is 23, covering
            // segments 92 to 136, and frontStrip is 25 - 11 + 2 = 16, covering 64 to 108, so each
            // range reaches eight segments past the camera on the side it faces away from.
            // Negative results wrap by numStrips.
            int stripOf = seg / 4;
            idx = stripOf - 2;
            if (idx < 0) idx += numStrips;
            backStrip[seg] = (short) idx;
            idx = stripOf - (GameConfig.highDetail ? 45 : 35) / 4 + 2;
            if (idx < 0) idx += numStrips;
            frontStrip[seg] = (short) idx;
            seg++;
        }
    }

    // ==================================================================
    // World object placement
    // ==================================================================

    // Loads placed scenery objects and builds per-segment lists of the
    // objects visible ahead of and behind each segment.
    static void loadObjects(byte[] data) {
        // Needs segmentCount and segDistances from loadRoad, since the visibility lists below are
        // built per segment.
        objectCount = (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8);
        objects = new Scene[objectCount];
        objectSprites = new short[objectCount];
        objectDists = new short[objectCount];
        for (int i = 0; i < objectCount; i++) {
            // Records are 16 or 18 bytes: k, type and a 16-bit number, a second 16-bit number only
            // for non-mesh types, five 16-bit placement values and the segment.
            int k = data[readPos++] & 0xff;
            int type = data[readPos++] & 0xff;
            objectSprites[i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
            // An object whose k exceeds GameConfig.lodDistance is still read, which keeps readPos
            // aligned, but its slot stays null and every later loop skips it.
            if (type == 0) {
                if (k <= GameConfig.lodDistance) objects[i] = new MeshModel();
            } else {
                int spriteIdx = (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8);
                if (k <= GameConfig.lodDistance) objects[i] = new Effect(objectSprites[i], spriteIdx);
            }
            short dx = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
            short dy = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
            short dz = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
            short w = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
            short h = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
            // The call takes h before w.
            if (objects[i] != null) objects[i].setSpriteParams(dx, dy, dz, h, 0, 0, w);
            objectDists[i] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
        }
        String path = null;
        // Both passes read entry meshIdx, first from the mesh's own archive for setMeshData and
        // then from /meshprop for loadIndices, so each mesh gets matching entries.
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                if (objects[i].getType() == 0) {
                    int meshIdx = objectSprites[i] - 1;
                    String newPath = MeshModel.meshPath(meshIdx);
                    // This compares the path references, not their contents, so the resource file
                    // is reopened only when meshPath returns a different String object.
                    if (newPath != path) {
                        ResourceLoader.loadArchive(newPath, true);
                        path = newPath;
                    }
                    byte[] bytes = ResourceLoader.readArchiveEntry(meshIdx, false);
                    objects[i].setMeshData(objectSprites[i] - 1, bytes);
                } else {
                    objects[i].setLevel(objectSprites[i]);
                }
            }
        }
        // The mesh archive is closed before /meshprop is opened for the second pass.
        ResourceLoader.closeArchive();
        ResourceLoader.loadArchive("/meshprop", true);
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i].getType() == 0) {
                int meshIdx = objectSprites[i] - 1;
                byte[] rlBytes = ResourceLoader.readArchiveEntry(meshIdx, false);
                ((MeshModel) objects[i]).loadIndices(meshIdx, rlBytes);
            }
        }
        ResourceLoader.closeArchive();
        // Lists are per segment; a segment with no object in range keeps null, which renderObjects
        // treats as nothing to draw.
        objIndexFwd = new short[segmentCount][];
        objIndexBack = new short[segmentCount][];
        // Scratch lists sized for the case of every object in range; each segment's result is
        // copied out at its exact length.
        short[] fwdBuf = new short[objectCount];
        short[] backBuf = new short[objectCount];
        int fwdCount = 0, backCount = 0;
        for (int seg = 0; seg < segmentCount; seg++) {
            fwdCount = 0;
            backCount = 0;
            for (int i = 0; i < objectCount; i++) {
                if (objects[i] != null) {
                    // segDist runs forward from the segment to the object and backDist forward
                    // from the object to the segment; d takes the shorter, negative when the
                    // object is behind. On a 1000-unit lap with the segment at 100 and the object
                    // at 950, segDist is 850 and backDist 150, so d = -150.
                    int segDist = segmentDistance(seg, objectDists[i]);
                    int backDist = segmentDistance(objectDists[i], seg);
                    // The forward list takes -w <= d < h and the back list mirrors it with -h < d
                    // < w. With w = 200 and h = 1000 an object at d = -150 enters both lists,
                    // while one at d = 500 enters only the forward list.
                    int w = objects[i].getDistance();
                    int h = objects[i].getRadius();
                    int d = backDist < segDist ? -backDist : segDist;
                    if (d >= -w && d < h) fwdBuf[fwdCount++] = (short) i;
                    if (d < w && d > -h) backBuf[backCount++] = (short) i;
                }
            }
            if (fwdCount > 0) {
                objIndexFwd[seg] = new short[fwdCount];
                System.arraycopy(fwdBuf, 0, objIndexFwd[seg], 0, fwdCount);
            }
            if (backCount > 0) {
                objIndexBack[seg] = new short[backCount];
                System.arraycopy(backBuf, 0, objIndexBack[seg], 0, backCount);
            }
        }
        fwdBuf = null;
        backBuf = null;
        sideObjBack = new Effect(0, 0);
        // The forward attachment effect exists only on night tracks (nightTrack 1). renderObjects
        // checks the same flag before using it.
        if (ResourceLoader.nightTrack == 1) sideObjFwd = new Effect(0, 1);
    }

    // ==================================================================
    // Shoulder strips (per side: 0 and 1)
    // ==================================================================

    // Builds the colored shoulder strip along one edge of the road.
    static void buildSideBuffers(int side) {
        int vertexPos = 0;
        int colorPos = 0;
        // Position in verts where the current high section began, or -1; while set, the shoulder
        // does not narrow.
        int raisedStart = -1;
        int width = shoulderWidth;
        // One vertex pair per strip, taken at the strip's first segment, so the shoulders follow
        // the road at four-segment resolution.
        renderStrips = numStrips;
        short[] verts = new short[renderStrips * 4 * 3];
        byte[] colors = new byte[renderStrips * 4 * 3];
        short[] stripFirstVertex = new short[renderStrips];
        int strip = 0;
        int color = colorPrimary[0];
        int altColor = colorA[0];
        boolean raised = false;
        for (int s = 0; s < numStrips; s++) {
            // Built once per strip slot and kept for both sides and later tracks.
            if (stripBufferPair[s] == null) {
                // The shared scratch holds one strip length, in vertices, as two per
                // 4-segment strip across the draw range. For 45 that is 22 vertices, starting at
                // vertex s * 2.
                TrigMath.scratch[0] = (GameConfig.highDetail ? 45 : 35) / 4 * 2;
                stripBufferPair[s] = new TriangleStripArray(s * 2, TrigMath.scratch);
            }
        }
        int n = 0;
        int out = 0;
        while (n < renderStrips) {
            // Sample n sits at segment 4n, where road strip n starts, so stripBufferPair[n] lines
            // up with stripIndices[n].
            short seg = stripVertexBase[n];
            // strip moves forward at most once per 4-segment step, and stays on the last strip.
            if (strip < stripCount - 1) {
                if (seg > stripStarts[strip + 1]) {
                    strip++;
                }
            }
            // strip starts at 0 and only grows, so the colors always come from the strip holding
            // this sample.
            if (strip >= 0) {
                int stripColor;
                if (side == 0) {
                    stripColor = colorPrimary[strip];
                } else {
                    stripColor = colorSecondary[strip];
                }
                altColor = colorA[strip];
                color = stripColor;
            }
            stripFirstVertex[out] = (short) (vertexPos / 3);
            // Edge vertex of this side: side * 3 picks the second vertex of the segment for side
            // 1.
            short x = roadVerts[seg * 2 * 3 + 0 + side * 3];
            short y = roadVerts[seg * 2 * 3 + 1 + side * 3];
            short z = roadVerts[seg * 2 * 3 + 2 + side * 3];
            short nextSeg;
            // The last sample aims at sample 0, closing the loop.
            if (n >= renderStrips - 1) {
                nextSeg = stripVertexBase[0];
            } else {
                nextSeg = stripVertexBase[n + 1];
            }
            short nx = roadVerts[nextSeg * 2 * 3 + 0 + side * 3];
            short ny = roadVerts[nextSeg * 2 * 3 + 1 + side * 3];
            short nz = roadVerts[nextSeg * 2 * 3 + 2 + side * 3];
            // High road (z at least 100) or a raised flag from the previous sample widens toward
            // four times shoulderWidth: (3w + 4S) / 4 settles where w = 4S. With S = 64, w goes
            // 64, 112, 148, 175 and on toward 256.
            if (z >= 100 || raised) {
                if (raisedStart < 0) {
                    raisedStart = vertexPos;
                }
                width = width * 3 + shoulderWidth * 4 >> 2;
            }
            // raised is updated only after the width step, so a strip's flag sets the next
            // sample's width but this sample's color.
            if (side == 0) {
                raised = sideFlagA[strip] != 0;
            } else {
                raised = sideFlagB[strip] != 0;
            }
            // Outer edge lies perpendicular to the road direction
            int angle = TrigMath.atan2(nx - x, ny - y) - 1024 * (side * 2 - 1);
            // cos and sin return 12-bit fixed point, hence the >> 12: width 64 at cos 4096 gives
            // an x offset of 64.
            int ox = x + (width * TrigMath.cos(angle) >> 12);
            int oy = y + (width * TrigMath.sin(angle) >> 12);
            // The outer vertex takes the next sample's height rather than this one's.
            short oz = nz;
            int vertexColor = color;
            // Odd samples on flat ground use colorA, giving alternating bands; raised samples keep
            // one color.
            if ((n & 1) == 1 && !raised) {
                vertexColor = altColor;
            }
            // Coordinates are stored divided by 16 and scaled back by the factor 16 in
            // setPositions below.
            verts[vertexPos++] = (short) (x >> 4);
            verts[vertexPos++] = (short) (y >> 4);
            verts[vertexPos++] = (short) (z >> 4);
            colors[colorPos++] = (byte) (vertexColor >> 16 & 0xff);
            colors[colorPos++] = (byte) (vertexColor >> 8 & 0xff);
            colors[colorPos++] = (byte) (vertexColor & 0xff);
            verts[vertexPos++] = (short) (ox >> 4);
            verts[vertexPos++] = (short) (oy >> 4);
            verts[vertexPos++] = (short) (oz >> 4);
            colors[colorPos++] = (byte) (vertexColor >> 16 & 0xff);
            colors[colorPos++] = (byte) (vertexColor >> 8 & 0xff);
            colors[colorPos++] = (byte) (vertexColor & 0xff);
            // While a high section is open no narrowing happens; it closes on the first sample
            // below height 100 and narrowing resumes from the next sample.
            if (raisedStart >= 0) {
                if (z < 100) {
                    raisedStart = -1;
                }
            } else {
                // Eases back toward shoulderWidth: (3w + S) / 4 takes 256 to 208 with S = 64.
                width = width * 3 + shoulderWidth >> 2;
            }
            n++;
            out++;
        }
        renderStrips = out;
        sidePolyPair[side] = new PolygonMode();
        // With no culling the shoulder shows whichever way its vertices wind.
        sidePolyPair[side].setCulling(PolygonMode.CULL_NONE);
        sidePolyPair[side].setPerspectiveCorrectionEnable(true);
        sideCompPair[side] = new CompositingMode();
        sideCompPair[side].setDepthWriteEnable(false);
        sideAppearPair[side] = new Appearance();
        sideAppearPair[side].setCompositingMode(sideCompPair[side]);
        sideAppearPair[side].setPolygonMode(sidePolyPair[side]);
        // Doubled like roadBuffer so strips near the end run on into the copy: with 100 samples
        // strip 99 uses vertices 198 to 219, and vertex 200 onward repeats the first samples.
        VertexArray positions = new VertexArray(vertexPos / 3 * 2, 3, 2);
        positions.set(0, vertexPos / 3, verts);
        positions.set(vertexPos / 3, vertexPos / 3, verts);
        roadBuffersPair[side] = new VertexBuffer();
        roadBuffersPair[side].setPositions(positions, 1.0F / GameConfig.worldScale * 16.0F, null);
        // Vertex colors are RGB bytes, three components of size 1, doubled to match the positions.
        VertexArray vertexColors = new VertexArray(colorPos / 3 * 2, 3, 1);
        vertexColors.set(0, colorPos / 3, colors);
        vertexColors.set(colorPos / 3, colorPos / 3, colors);
        roadBuffersPair[side].setColors(vertexColors);
        // No texture: the shoulders show only their vertex colors.
        sideAppearPair[side].setTexture(0, null);
    }

    // Builds the shoulder strips on both sides.
    static void buildBuffers() {
        buildSideBuffers(0);
        buildSideBuffers(1);
    }

    // ==================================================================
    // Side wall meshes (per side: 0 and 1)
    // ==================================================================

    // Builds one textured wall mesh per strip along one side of the road.
    static void buildSideMeshes(int side) {
        // Arrays span all strips; slots for strips without a wall stay null, which render checks.
        sideVertexBuffers[side] = new VertexBuffer[stripCount];
        sideAppearances[side] = new Appearance[stripCount];
        sidePolygonModes[side] = new PolygonMode[stripCount];
        for (int strip = 0; strip < stripCount; strip++) {
            if (sideTextures[side][strip] > 0) {
                // Sized for the whole track; only the strip's own segments plus the padding are
                // filled.
                short[] verts = new short[segmentCount * 3 * 2];
                short[] uvs = new short[segmentCount * 2 * 2];
                int count = 0;
                short first = stripStarts[strip];
                // The last strip runs to the end of the lap.
                int end = strip < stripCount - 1 ? stripStarts[strip + 1] : segmentCount;
                short texV = 0;
                short x = 0;
                short y = 0;
                short top = 0;
                for (int seg = first; seg < end; seg++) {
                    x = roadVerts[seg * 2 * 3 + 0 + side * 3];
                    y = roadVerts[seg * 2 * 3 + 1 + side * 3];
                    short z = roadVerts[seg * 2 * 3 + 2 + side * 3];
                    // Each segment adds a bottom vertex on the road edge and a top vertex straight
                    // above it.
                    verts[count * 2 * 3 + 0] = x;
                    verts[count * 2 * 3 + 1] = y;
                    verts[count * 2 * 3 + 2] = z;
                    // The wall top lies sideHeights above the road edge, on the height axis.
                    top = (short) (z + sideHeights[side][strip]);
                    verts[count * 2 * 3 + 3] = x;
                    verts[count * 2 * 3 + 4] = y;
                    verts[count * 2 * 3 + 5] = top;
                    // u runs from 0 at the bottom to 256 at the top, one texture width under the
                    // 1/256 scale; v follows distance along the edge.
                    uvs[count * 2 * 2 + 0] = 0;
                    uvs[count * 2 * 2 + 1] = texV;
                    uvs[count * 2 * 2 + 2] = 256;
                    uvs[count * 2 * 2 + 3] = texV;
                    int step;
                    // The last segment has no successor, so it reuses the preceding step.
                    if (seg == segmentCount - 1) {
                        step = segDistances[seg * 2 + side] - segDistances[seg * 2 - 2 + side];
                    } else {
                        step = segDistances[seg * 2 + 2 + side] - segDistances[seg * 2 + side];
                    }
                    // The cast applies to step before the division; v grows by a quarter of the
                    // step, so with the 1/256 scale one texture repeat covers 1024 distance units:
                    // a 200-unit step adds 50.
                    texV += (short) step / 4;
                    count++;
                }
                // Pad to the fixed strip length with degenerate vertices
                for (; count < (GameConfig.highDetail ? 45 : 35); count++) {
                    // Padding vertices collapse onto the last top vertex with zero UVs, so the
                    // extra triangles have no area and the mesh reaches the 45 or 35 segments that
                    // stripIndices[0] indexes when render draws it.
                    verts[count * 2 * 3 + 0] = x;
                    verts[count * 2 * 3 + 1] = y;
                    verts[count * 2 * 3 + 2] = top;
                    verts[count * 2 * 3 + 3] = x;
                    verts[count * 2 * 3 + 4] = y;
                    verts[count * 2 * 3 + 5] = top;
                    uvs[count * 2 * 2 + 0] = 0;
                    uvs[count * 2 * 2 + 1] = 0;
                    uvs[count * 2 * 2 + 2] = 0;
                    uvs[count * 2 * 2 + 3] = 0;
                }
                // count is at least the strip length here, so the positions cover every index
                // stripIndices[0] uses.
                VertexArray positions = new VertexArray(count * 2, 3, 2);
                positions.set(0, count * 2, verts);
                VertexArray texCoords = new VertexArray(count * 2, 2, 2);
                texCoords.set(0, count * 2, uvs);
                sideVertexBuffers[side][strip] = new VertexBuffer();
                sideVertexBuffers[side][strip].setPositions(positions, 1.0F / GameConfig.worldScale, null);
                sideVertexBuffers[side][strip].setTexCoords(0, texCoords, 0.00390625F, null);
                TextureSlot slot = TextureSlot.create(2, sideTextures[side][strip], false, true, 241, 241, false, false);
                sideAppearances[side][strip] = new Appearance();
                sidePolygonModes[side][strip] = new PolygonMode();
                // 161 is CULL_FRONT and 160 CULL_BACK; both sides build their vertices in the same
                // order, so the opposite culling keeps the opposite face on each side.
                sidePolygonModes[side][strip].setCulling(side == 0 ? 161 : 160);
                sidePolygonModes[side][strip].setPerspectiveCorrectionEnable(true);
                sideAppearances[side][strip].setPolygonMode(sidePolygonModes[side][strip]);
                sideAppearances[side][strip].setTexture(0, slot.texture);
            }
        }
    }

    // Builds the side wall meshes on both sides.
    static void buildAllSideMeshes() {
        buildSideMeshes(0);
        buildSideMeshes(1);
    }

    // ==================================================================
    // Distance helpers
    // ==================================================================

    // Track distance from one segment forward to another, wrapping around the lap.
    static int segmentDistance(int from, int to) {
        while (from >= segmentCount) from -= segmentCount;
        while (from < 0) from += segmentCount;
        while (to >= segmentCount) to -= segmentCount;
        while (to < 0) to += segmentCount;
        // Only side-0 distances are used.
        if (from == to) {
            return 0;
        }
        if (to > from) {
            // Forward without wrapping: the plain difference.
            return segDistances[to * 2] - segDistances[from * 2];
        }
        // Across the lap end: segDistances[length - 2] is side 0 of the last segment, taken as the
        // lap length. With that at 1000, from at 900 and to at 50, the result is 50 + 1000 - 900 =
        // 150.
        return segDistances[to * 2] + segDistances[segDistances.length - 2] - segDistances[from * 2];
    }

    // Shortest distance between two segments either way.
    static int minSegmentDistance(int a, int b) {
        // Both one-way distances wrap, so for segments near opposite ends of the lap the wrapped
        // direction is the smaller one.
        int forward = segmentDistance(a, b);
        int backward = segmentDistance(b, a);
        return forward < backward ? forward : backward;
    }

    // ==================================================================
    // Per-frame state
    // ==================================================================

    // Stores the current segment and looks up the strip it belongs to.
    static void setPosition(int segment) {
        while (segment >= segmentCount) segment -= segmentCount;
        while (segment < 0) segment += segmentCount;
        // Linear scan that assumes stripStarts is ascending; the last strip takes every segment
        // from its start onward. A segment before stripStarts[0] matches nothing and leaves
        // currentStrip unchanged.
        for (int s = 0; s < stripCount; s++) {
            if (s == stripCount - 1 && stripStarts[s] <= segment) {
                currentStrip = s;
                break;
            }
            if (stripStarts[s] <= segment && segment < stripStarts[s + 1]) {
                currentStrip = s;
                break;
            }
        }
        // Zero entries keep the previous values, so widths carry over strips that store none.
        if (stripRoadWidths[currentStrip] > 0) {
            roadWidth = stripRoadWidths[currentStrip];
        }
        if (stripEdgeMargins[currentStrip] > 0) {
            edgeMargin = stripEdgeMargins[currentStrip];
        }
        // The test is on the signed int, so colors with the top bit set never replace fogColor.
        if (colorA[currentStrip] > 0) {
            fogColor = colorA[currentStrip];
        }
        currentSegment = segment;
    }

    // Stores the camera heading.
    static void setHeading(int heading) {
        headingOffset = TrigMath.wrapAngle(heading);
    }

    // 1 when the camera looks along the track, -1 when it looks back, 0 when sideways.
    static int computeTurnDirection() {
        // TrigMath.cos gives 12-bit fixed point, so 4096 means the camera faces exactly along the
        // segment heading.
        int facing = TrigMath.cos(segHeadings[currentSegment] - headingOffset);
        int magnitude = facing < 0 ? -facing : facing;
        int sign = facing < 0 ? -1 : 1;
        // |cos| above 1024, a quarter of full scale, counts as facing along or against the track;
        // a heading difference of 0 gives 4096 and returns 1.
        if (magnitude > 1024) {
            if (sign > 0) {
                return 1;
            }
            return -1;
        }
        return 0;
    }

    // ==================================================================
    // Rendering
    // ==================================================================

    // Draws the listed scenery objects; pass 0 draws far meshes, pass 1
    // near meshes and the other object kinds.
    static void renderObjects(Graphics3D g3d, int type, short[] indices, int count) {
        // type carries the turnDirection passed by render and count carries the render pass, 0 or
        // 1.
        int spriteKey = -1;
        if (indices == null) {
            return;
        }
        for (int i = 0; i < indices.length; i++) {
            Scene obj = objects[indices[i]];
            // Billboards turn with the view: 0 when looking along the track, 2048, half of the
            // 4096 turn masked in renderBackground, when looking back; sideways leaves them as
            // they were.
            if (obj.isBillboard() && type != 0) {
                obj.setSpin(type == 1 ? 0 : 2048);
            }
            if (obj.getType() == 0) {
                MeshModel mesh = (MeshModel) obj;
                // Pass 0 draws only meshes kept visible over more than 1200 behind. Pass 1 draws
                // the rest plus all non-mesh objects, so large meshes are drawn before the road
                // details.
                if ((count != 0 || mesh.getDistance() > 1200)
                        && (count != 1 || mesh.getDistance() <= 1200)
                        && (mesh.meshIndex != 85 || ResourceLoader.raceType != 3)) {
                    // Mesh 49 faces 0 while the player's lapCount is at most 0 and its segment
                    // lies in the first half of the lap, or while lapCount is negative; otherwise
                    // it turns by 2048.
                    if (mesh.meshIndex == 49) {
                        if (ResourceLoader.player.lapCount <= 0
                                && (ResourceLoader.player.segmentIndex <= segmentCount >> 1 || ResourceLoader.player.lapCount < 0)) {
                            mesh.setSpin(0);
                        } else {
                            mesh.setSpin(2048);
                        }
                    }
                    // posZ is saved because placeAt moves the mesh for good; it is put back after
                    // the draw.
                    short savedZ = mesh.posZ;
                    int category = mesh.getLayer();
                    // In game state 22, layers 2 to 6 bob by up to 100 units and spin with
                    // boostZoom * 130.
                    if (category >= 2 && category <= 6 && ResourceLoader.gameState == 22) {
                        int angle = ResourceLoader.boostZoom * 130;
                        int bob = 100 * TrigMath.cos(angle) >> 12;
                        mesh.placeAt(mesh.posX, mesh.posY, mesh.posZ + bob, 0, 0, 0);
                        mesh.setSpin(angle);
                    }
                    if (GameConfig.shadows && mesh.hasFlag(64)) {
                        mesh.renderShadow(g3d, 0, 0, -1727855869);
                    }
                    mesh.render(g3d);
                    // Restores the saved height for layers 2 to 6; outside state 22 it writes back
                    // the unchanged value.
                    if (category >= 2 && category <= 6) {
                        mesh.placeAt(mesh.posX, mesh.posY, savedZ, 0, 0, 0);
                    }
                    // Attachment list 1 from coordX feeds sideObjFwd; a missing mesh entry or list
                    // counts as 0.
                    int fwdAttachCount = MeshModel.coordX[mesh.meshIndex] == null ? 0
                            : MeshModel.coordX[mesh.meshIndex][1] == null ? 0
                            : MeshModel.coordX[mesh.meshIndex][1].length;
                    if (fwdAttachCount != 0 && ResourceLoader.nightTrack == 1) {
                        Transform transform = sideObjFwd.getTransform();
                        for (int a = 0; a < fwdAttachCount; a++) {
                            // buildTransform fills the effect's transform and the static
                            // lastPosX/Y/Z, which are copied to the shared effect before each draw.
                            mesh.buildTransform(transform, 1, a, true, false);
                            sideObjFwd.x = MeshModel.lastPosX;
                            sideObjFwd.y = MeshModel.lastPosY;
                            sideObjFwd.z = MeshModel.lastPosZ;
                            sideObjFwd.render(g3d);
                        }
                    }
                    int backAttachCount = MeshModel.coordX[mesh.meshIndex] == null ? 0
                            : MeshModel.coordX[mesh.meshIndex][0] == null ? 0
                            : MeshModel.coordX[mesh.meshIndex][0].length;
                    // List-0 points take sideObjBack, which loadObjects creates on every track.
                    if (backAttachCount != 0) {
                        Transform transform = sideObjBack.getTransform();
                        for (int a = 0; a < backAttachCount; a++) {
                            mesh.buildTransform(transform, 0, a, true, false);
                            sideObjBack.x = MeshModel.lastPosX;
                            sideObjBack.y = MeshModel.lastPosY;
                            sideObjBack.z = MeshModel.lastPosZ;
                            sideObjBack.render(g3d);
                        }
                    }
                }
            } else if (count == 1) {
                obj.render(g3d);
            }
        }
        if (spriteKey != lastSpriteKey) {
            lastSpriteKey = spriteKey;
            lastSpriteTimer = 512;
        }
    }

    // Picks the road strip to draw from the viewing direction.
    static void updateRoadState() {
        // Needs setPosition and setHeading for this frame first, since it reads currentSegment and
        // headingOffset.
        turnDirection = computeTurnDirection();
        int strip;
        if (turnDirection > 0) {
            // Looking ahead draws from backStrip, whose range reaches 36 segments forward with
            // 45-segment strips; looking back draws frontStrip.
            strip = backStrip[currentSegment];
        } else if (turnDirection < 0) {
            strip = frontStrip[currentSegment];
        } else {
            // Sideways, TrigMath.wrapIndex derives the strip from both candidates, wrapping by
            // numStrips.
            strip = TrigMath.wrapIndex(frontStrip[currentSegment], backStrip[currentSegment], numStrips);
        }
        drawStrip = strip;
    }

    // Draws road, shoulders and side walls on pass 0, and the scenery on both passes.
    static void render(Graphics3D g3d, int bankSet) {
        // Shoulders go first because they write no depth; the road drawn over them does.
        if (bankSet == 0) {
            g3d.render(roadBuffersPair[0], stripBufferPair[drawStrip], sideAppearPair[0], null);
            g3d.render(roadBuffersPair[1], stripBufferPair[drawStrip], sideAppearPair[1], null);
            g3d.render(roadBuffer, stripIndices[drawStrip], roadAppearance, null);
        }
        // Looking along the track uses the forward lists, looking back the back lists, and
        // sideways draws both.
        if (turnDirection >= 0) {
            renderObjects(g3d, turnDirection, objIndexFwd[currentSegment], bankSet);
        }
        if (turnDirection <= 0) {
            renderObjects(g3d, turnDirection, objIndexBack[currentSegment], bankSet);
        }
        if (bankSet == 0) {
            // Walls of the previous, current and next strip, in reverse order when looking back,
            // wrapped around the strip count.
            for (int n = 0; n < 3; n++) {
                int strip = currentStrip + n - 1;
                if (turnDirection < 0) {
                    strip = currentStrip - n + 1;
                }
                while (strip >= stripCount) strip -= stripCount;
                while (strip < 0) strip += stripCount;
                if (sideVertexBuffers[0] != null && sideVertexBuffers[0][strip] != null) {
                    // Every wall buffer starts at vertex 0 and is padded to the strip length, so
                    // stripIndices[0], which indexes vertices 0 up to twice the strip length, fits
                    // every wall.
                    g3d.render(sideVertexBuffers[0][strip], stripIndices[0], sideAppearances[0][strip], null);
                }
                if (sideVertexBuffers[1] != null && sideVertexBuffers[1][strip] != null) {
                    g3d.render(sideVertexBuffers[1][strip], stripIndices[0], sideAppearances[1][strip], null);
                }
            }
        }
    }

    // ==================================================================
    // Vertex geometry helpers (segment indices wrap around the lap)
    // ==================================================================

    // X of the side-0 vertex of segment i.
    static int vertexX(int i) {
        while (i >= segmentCount) i -= segmentCount;
        while (i < 0) i += segmentCount;
        // Segment i is wrapped into 0..segmentCount - 1 first, so negative or lap-crossing indices
        // are allowed.
        return roadVerts[(i * 2) * 3 + 0];
    }

    // Y of the side-0 vertex of segment i.
    static int vertexY(int i) {
        while (i >= segmentCount) i -= segmentCount;
        while (i < 0) i += segmentCount;
        return roadVerts[(i * 2) * 3 + 1];
    }

    // Z of the side-0 vertex of segment i.
    static int vertexZ(int i) {
        while (i >= segmentCount) i -= segmentCount;
        while (i < 0) i += segmentCount;
        return roadVerts[(i * 2) * 3 + 2];
    }

    // X of the side-1 vertex of segment i.
    static int nextX(int i) {
        while (i >= segmentCount) i -= segmentCount;
        while (i < 0) i += segmentCount;
        return roadVerts[(i * 2) * 3 + 3];
    }

    // Y of the side-1 vertex of segment i.
    static int nextY(int i) {
        while (i >= segmentCount) i -= segmentCount;
        while (i < 0) i += segmentCount;
        return roadVerts[(i * 2) * 3 + 4];
    }

    // Z of the side-1 vertex of segment i.
    static int nextZ(int i) {
        while (i >= segmentCount) i -= segmentCount;
        while (i < 0) i += segmentCount;
        return roadVerts[(i * 2) * 3 + 5];
    }

    // Mid-point X between the two vertices of segment i.
    static int midX(int i) {
        // The shift applies after the add, rounding down: (100 + 301) >> 1 = 200.
        return vertexX(i) + nextX(i) >> 1;
    }

    // Mid-point Y between the two vertices of segment i.
    static int midY(int i) {
        return vertexY(i) + nextY(i) >> 1;
    }

    // Mid-point Z between the two vertices of segment i.
    static int midZ(int i) {
        return vertexZ(i) + nextZ(i) >> 1;
    }

    // X of one of nine lanes across segment i: 0 is the side-1 edge, 4 the middle, 8 the side-0 edge.
    static int pickX(int mode, int i) {
        // Cases step in eighths from the side-1 edge to the side-0 edge: with nextX 0 and vertexX
        // 800, mid is 400 and cases 1 to 7 give 100, 200, 300, 400, 500, 600, 700. Any other mode
        // returns 0.
        switch (mode) {
            case 0:
                return nextX(i);
            case 1:
                return nextX(i) * 3 + midX(i) >> 2;
            case 2:
                return nextX(i) + midX(i) >> 1;
            case 3:
                return nextX(i) + midX(i) * 3 >> 2;
            case 4:
                return midX(i);
            case 5:
                return vertexX(i) + midX(i) * 3 >> 2;
            case 6:
                return vertexX(i) + midX(i) >> 1;
            case 7:
                return vertexX(i) * 3 + midX(i) >> 2;
            case 8:
                return vertexX(i);
            default:
                return 0;
        }
    }

    // Y of one of nine lanes across segment i.
    static int pickY(int mode, int i) {
        // Same eighths as pickX, on the second coordinate.
        switch (mode) {
            case 0:
                return nextY(i);
            case 1:
                return nextY(i) * 3 + midY(i) >> 2;
            case 2:
                return nextY(i) + midY(i) >> 1;
            case 3:
                return nextY(i) + midY(i) * 3 >> 2;
            case 4:
                return midY(i);
            case 5:
                return vertexY(i) + midY(i) * 3 >> 2;
            case 6:
                return vertexY(i) + midY(i) >> 1;
            case 7:
                return vertexY(i) * 3 + midY(i) >> 2;
            case 8:
                return vertexY(i);
            default:
                return 0;
        }
    }

    // Z of one of nine lanes across segment i.
    static int pickZ(int mode, int i) {
        // Same eighths as pickX, on height.
        switch (mode) {
            case 0:
                return nextZ(i);
            case 1:
                return nextZ(i) * 3 + midZ(i) >> 2;
            case 2:
                return nextZ(i) + midZ(i) >> 1;
            case 3:
                return nextZ(i) + midZ(i) * 3 >> 2;
            case 4:
                return midZ(i);
            case 5:
                return vertexZ(i) + midZ(i) * 3 >> 2;
            case 6:
                return vertexZ(i) + midZ(i) >> 1;
            case 7:
                return vertexZ(i) * 3 + midZ(i) >> 2;
            case 8:
                return vertexZ(i);
            default:
                return 0;
        }
    }

    // ==================================================================
    // Picking & queries used by the simulation each frame
    //   findHitSegment: road triangle containing a point, in a vertex range
    //   findHit:        same, searched around the current segment
    //   lateralOffset:  position across the road within a triangle
    //   heightAt:       road height at a point in a triangle
    //   heightAtPoint:  findHit and heightAt combined
    //   findSegmentInDirection: first segment at least a distance away
    // ==================================================================

    // Walks the road triangles between two vertex indices and returns the
    // first vertex of the one containing (x, z), or -999999.
    static int findHitSegment(int x, int z, int startSeg, int stripIdx) {
        // startSeg and stripIdx are vertex indices, not segments: each triangle is three
        // consecutive road vertices v - 2, v - 1 and v, alternating sides as in the road strip.
        outOfRange = false;
        // Only coordinates 0 and 1, the ground-plane pair, are tested.
        short x1 = roadVerts[startSeg * 3 + 0];
        short z1 = roadVerts[startSeg * 3 + 1];
        short x2 = roadVerts[startSeg * 3 + 3];
        short z2 = roadVerts[startSeg * 3 + 4];
        for (int v = startSeg + 2; v < stripIdx; v++) {
            short x3 = roadVerts[v * 3 + 0];
            short z3 = roadVerts[v * 3 + 1];
            // c1 to c3 are cross products of each edge with the point; all three share a sign when
            // the point is inside, whichever way the triangle winds.
            long c1 = (z - z1) * (x2 - x1) - (x - x1) * (z2 - z1);
            long c2 = (z - z2) * (x3 - x2) - (x - x2) * (z3 - z2);
            long c3 = (z - z3) * (x1 - x3) - (x - x3) * (z1 - z3);
            if (c2 < 5000L && c2 > -5000L || c1 < 5000L && c1 > -5000L || c3 < 5000L && c3 > -5000L) {
                // Close to an edge: use a crossing test instead of the signs
                boolean inside = false;
                // Each edge that spans the point's z and lies to its right flips inside, the
                // even-odd rule: a point within the triangle crosses one edge.
                if ((z1 <= z && z < z3 || z3 <= z && z < z1) && x < (x3 - x1) * (z - z1) / (z3 - z1) + x1) {
                    inside = !inside;
                }
                if ((z2 <= z && z < z1 || z1 <= z && z < z2) && x < (x1 - x2) * (z - z2) / (z1 - z2) + x2) {
                    inside = !inside;
                }
                if ((z3 <= z && z < z2 || z2 <= z && z < z3) && x < (x2 - x3) * (z - z3) / (z2 - z3) + x3) {
                    inside = !inside;
                }
                if (inside) {
                    // The returned value is the triangle's first vertex: even means it starts on
                    // side 0, which lateralOffset uses to pick its edge.
                    return v - 2;
                }
            } else if (c1 * c2 > 0L && c2 * c3 > 0L) {
                return v - 2;
            }
            // Slide the window on by one vertex; the next triangle shares an edge with this one.
            x1 = x2;
            z1 = z2;
            x2 = x3;
            z2 = z3;
        }
        outOfRange = true;
        // -999999 with outOfRange set marks a miss.
        return -999999;
    }

    // Searches from 4 segments behind to 8 ahead of the current segment.
    static int findHit(int x, int z) {
        // Search window in vertex indices, from four segments behind to eight ahead, two vertices
        // per segment.
        int start = (currentSegment - 4) * 2;
        int end = (currentSegment + 8) * 2;
        while (start >= segmentCount * 2) start -= segmentCount * 2;
        while (start < 0) start += segmentCount * 2;
        while (end >= segmentCount * 2) end -= segmentCount * 2;
        while (end < 0) end += segmentCount * 2;
        // When the window crosses the lap end, the tail of the array is searched first and then
        // the range from vertex 0: with 100 segments and currentSegment 98, start is 188 and end
        // wraps to 12, so 188..200 and then 0..12 are tested.
        if (end < start) {
            int rawSeg = findHitSegment(x, z, start, segmentCount * 2);
            if (rawSeg >= 0) {
                return rawSeg;
            }
            start = 0;
        }
        int rawSeg = findHitSegment(x, z, start, end);
        if (rawSeg >= 0) {
            return rawSeg;
        }
        return -999999;
    }

    // Position of (x, z) across the road edge of triangle segIdx, scaled by roadWidth.
    static int lateralOffset(int segIdx, int x, int z) {
        // The edge runs from a side-0 vertex to a side-1 vertex in both cases: for an even
        // triangle that is segIdx and segIdx + 1, for an odd one, which starts on side 1, segIdx +
        // 1 and segIdx + 2 on the next segment.
        boolean even = (segIdx & 1) == 0;
        int from = 0;
        int to = 1;
        if (!even) {
            from = 1;
            to = 2;
        }
        short ox = roadVerts[(segIdx + from) * 3 + 0];
        short oz = roadVerts[(segIdx + from) * 3 + 1];
        int dx = roadVerts[(segIdx + to) * 3 + 0] - ox;
        int dz = roadVerts[(segIdx + to) * 3 + 1] - oz;
        // Both the dot product and the squared length drop 8 bits, which leaves their ratio
        // unchanged apart from rounding.
        int dot = (x - ox) * dx + (z - oz) * dz >> 8;
        int lenSq = dx * dx + dz * dz >> 8;
        int result;
        // An edge shorter than 16 units squares to 0 after the shift and returns 0 instead of
        // dividing.
        if (lenSq == 0) {
            result = 0;
        } else {
            // The result is the projection fraction times roadWidth. A point at the far
            // vertex returns roadWidth, and the start vertex returns 0.
            result = roadWidth * dot / lenSq;
        }
        return result;
    }

    // Road height at (x, z), interpolated along triangle seg.
    static int heightAt(int seg, int x, int z) {
        // Interpolates between vertex seg and seg + 2, the same side one segment on, so the height
        // follows the track direction and ignores any cross-slope.
        short ox = roadVerts[(seg + 0) * 3 + 0];
        short oz = roadVerts[(seg + 0) * 3 + 1];
        short oh = roadVerts[(seg + 0) * 3 + 2];
        int dx = roadVerts[(seg + 2) * 3 + 0] - ox;
        int dz = roadVerts[(seg + 2) * 3 + 1] - oz;
        int dh = roadVerts[(seg + 2) * 3 + 2] - oh;
        int dot = (int) ((long) (x - ox) * dx + (z - oz) * dz >> 8);
        int lenSq = (int) ((long) dx * dx + dz * dz >> 8);
        int t;
        if (lenSq == 0) {
            t = 0;
        } else {
            // t is the projection in 1/1024 steps: halfway along gives 512 and a height of oh + dh
            // / 2.
            t = 1024 * dot / lenSq;
        }
        // Clamped to 0..1024 so points beyond either end keep the end heights.
        int clamped = 1024 < t ? 1024 : t;
        return oh + ((0 > clamped ? 0 : clamped) * dh >> 10);
    }

    // Road height at (x, z), or -999999 when no triangle contains the point.
    static int heightAtPoint(int x, int z) {
        int seg = findHit(x, z);
        // A miss passes the -999999 marker through unchanged.
        if (seg < 0) return -999999;
        return heightAt(seg, x, z);
    }

    // First segment at least distance away from fromSeg in the given direction, or -999999.
    static int findSegmentInDirection(int fromSeg, int distance, boolean forward) {
        // A distance of 0 or less returns fromSeg itself.
        int result = -999999;
        while (fromSeg >= segmentCount) fromSeg -= segmentCount;
        while (fromSeg < 0) fromSeg += segmentCount;
        if (forward) {
            // Indices run up to two laps on and segmentDistance wraps them, so the scan stops at
            // the first segment at least distance ahead; a distance no step reaches leaves
            // -999999.
            for (int seg = fromSeg; seg < segmentCount * 2; seg++) {
                if (segmentDistance(fromSeg, seg) >= distance) {
                    result = seg;
                    break;
                }
            }
        } else {
            // The backward scan measures from each candidate forward to fromSeg.
            for (int seg = fromSeg; seg > -segmentCount * 2; seg--) {
                if (segmentDistance(seg, fromSeg) >= distance) {
                    result = seg;
                    break;
                }
            }
        }
        // Found indices are wrapped back into 0..segmentCount - 1.
        if (result != -999999) {
            while (result >= segmentCount) result -= segmentCount;
            while (result < 0) result += segmentCount;
        }
        return result;
    }

    // ==================================================================
    // Background
    // ==================================================================

    // Fills the whole image with one color, in vertical slices as wide as the buffer allows.
    static void fillImage(Image2D img, byte[] rgbSlab, boolean strideFix, int bg) {
        int w = img.getWidth();
        int h = img.getHeight();
        // 4 bytes per pixel for RGBA images, which also get alpha 0, and 3 for RGB.
        int bpp = strideFix ? 4 : 3;
        // Columns of full height that fit in the buffer: 30000 bytes for a 100-row RGB image give
        // 100 columns. The buffer must hold at least one column.
        int sliceWidth = rgbSlab.length / (h * bpp);
        int alpha = 0;
        byte red = (byte) (bg >> 16 & 0xff);
        byte green = (byte) (bg >> 8 & 0xff);
        byte blue = (byte) (bg & 0xff);
        for (int p = 0; p < sliceWidth * h * bpp; p += bpp) {
            rgbSlab[p] = red;
            rgbSlab[p + 1] = green;
            rgbSlab[p + 2] = blue;
            if (strideFix) {
                rgbSlab[p + 3] = (byte) alpha;
            }
        }
        for (int x = 0; x < w; x += sliceWidth) {
            // The last slice is cut to the remaining width; each set reads from the start of the
            // same buffer.
            img.set(x, 0, x + sliceWidth > w ? w - x : sliceWidth, h, rgbSlab);
        }
    }

    // Reads the background colors and loads both background layers,
    // as M3G sprites when GameConfig.m3gBackground is set.
    static void loadBackground(byte[] data, int trackId, int variant) {
        // Reads 20 bytes: a 32-bit and two 16-bit values, then three 32-bit colors.
        skyParamA = (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8) + ((data[readPos++] & 0xff) << 16) + ((data[readPos++] & 0xff) << 24);
        skyParamB = (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8);
        // The shoulder build in loadRoad reads this width.
        shoulderWidth = (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8);
        skyColor = (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8) + ((data[readPos++] & 0xff) << 16) + ((data[readPos++] & 0xff) << 24);
        fogColor = (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8) + ((data[readPos++] & 0xff) << 16) + ((data[readPos++] & 0xff) << 24);
        hazeColor = (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8) + ((data[readPos++] & 0xff) << 16) + ((data[readPos++] & 0xff) << 24);
        bgLayerNear = null;
        bgLayerNear = new ScrollLayer();
        bgLayerNear.configure(1, false, 9);
        // Names come from bgNames by index, trackId for the near layer and variant for the far
        // one, as /res/bg_<name>.tex.
        ResourceLoader.loadPackedBuffer("/res/bg_" + bgNames[trackId] + ".tex");
        bgLayerNear.loadData(ResourceLoader.packedBuffer, 0);
        bgLayerNear.applyScale();
        if (ResourceLoader.trackConfigs[ResourceLoader.trackIndex][ResourceLoader.eventIndex][2] == 8) {
            bgLayerNear.propagateX(0, 0, 6);
            bgLayerNear.propagateX(0, 6, -1);
        } else {
            bgLayerNear.propagateX(0, 0, -1);
        }
        bgNearWidth = bgLayerNear.getFrameWidth(0);
        bgNearHeight = bgLayerNear.getFrameHeight(0);
        bgLayerFar = null;
        bgLayerFar = new ScrollLayer();
        ResourceLoader.loadPackedBuffer("/res/bg_" + bgNames[variant] + ".tex");
        bgLayerFar.loadData(ResourceLoader.packedBuffer, 0);
        bgFarWidth = bgLayerFar.getFrameWidth(0);
        bgFarHeight = bgLayerFar.getFrameHeight(0);
        // Without M3G sprites the layers build their own images and drop their decode state;
        // renderBackground then draws them through Graphics.
        if (!GameConfig.m3gBackground) {
            bgLayerNear.buildImages(0, 0, -1, -1);
            bgLayerNear.releaseDecodeState();
            bgLayerFar.buildImages(0, 0, -1, -1);
            bgLayerFar.releaseDecodeState();
        } else {
            // From here ResourceLoader.packedBuffer is overwritten with pixel data, so both layers
            // must be done with its file contents after loadData.
            byte[] buffer = ResourceLoader.packedBuffer;
            // The near layer is opaque and pre-filled
            // with the sky color, while the far layer keeps alpha.
            Image2D nearImage = new Image2D(Image2D.RGB, bgNearWidth, bgNearHeight);
            fillImage(nearImage, buffer, false, skyColor);
            for (int f = 0; f < bgLayerNear.getPartCount(0); f++) {
                // The shift applies to the whole sum, so the offset is (base + f) * 4: four
                // entries of part data per part.
                int offset = bgLayerNear.partStart[0] + f << 2;
                // The first byte of each four-entry part record is the frame to decode.
                int frame = bgLayerNear.partData[offset] & 0xff;
                bgLayerNear.decodeFrameToBytes(buffer, frame, false, false);
                // Each decoded part is copied into the layer image at its own offset and size.
                nearImage.set(bgLayerNear.getPartDx(0, f), bgLayerNear.getPartDy(0, f), bgLayerNear.getPartWidth(0, f), bgLayerNear.getPartHeight(0, f), buffer);
            }
            Image2D farImage = new Image2D(Image2D.RGBA, bgFarWidth, bgFarHeight);
            // The far image starts fully transparent, alpha 0, so only decoded parts show through.
            fillImage(farImage, buffer, true, 0);
            for (int f = 0; f < bgLayerFar.getPartCount(0); f++) {
                int offset = bgLayerFar.partStart[0] + f << 2;
                int frame = bgLayerFar.partData[offset] & 0xff;
                bgLayerFar.decodeFrameToBytes(buffer, frame, true, false);
                farImage.set(bgLayerFar.getPartDx(0, f), bgLayerFar.getPartDy(0, f), bgLayerFar.getPartWidth(0, f), bgLayerFar.getPartHeight(0, f), buffer);
            }
            // Sky fill 10 pixels wider than the screen and 140 high, drawn as one sprite.
            Image2D skyImage = new Image2D(Image2D.RGB, ResourceLoader.screenWidth + 10, 140);
            fillImage(skyImage, buffer, false, skyColor);
            Appearance appearance = new Appearance();
            CompositingMode mode = new CompositingMode();
            // 64 is CompositingMode.ALPHA. The sky and near sprites overwrite
            // the screen, while the far layer blends.
            mode.setBlending(CompositingMode.REPLACE);
            mode.setDepthTestEnable(false);
            mode.setDepthWriteEnable(false);
            appearance.setCompositingMode(mode);
            nearSprite = new Sprite3D(false, nearImage, appearance);
            Appearance farAppearance = new Appearance();
            CompositingMode farMode = new CompositingMode();
            farMode.setBlending(64);
            farMode.setDepthTestEnable(false);
            farMode.setDepthWriteEnable(false);
            farAppearance.setCompositingMode(farMode);
            farSprite = new Sprite3D(false, farImage, farAppearance);
            // The sky sprite reuses the near sprite's REPLACE appearance.
            skySprite = new Sprite3D(false, skyImage, appearance);
            // One transform reused for every background sprite draw.
            skyTransform = new Transform();
        }
    }

    // Draws the sky fill, the two scrolling layers and the ground fill,
    // either with Graphics or as M3G sprites when wrapV is set.
    static void renderBackground(Graphics g, Graphics3D g3d, int heading, int speed, boolean wrapV) {
        // Ground color from colorA at the player's lastSegment, used only by the Graphics fill at
        // the end.
        int groundColor = colorA[ResourceLoader.player.lastSegment];
        if (!ResourceLoader.skipBackground) {
            // Each layer sits with its bottom on horizonY, then drops by speed * layerSpeed /
            // 3500: speed 7000 with nearSpeed 2 lowers the near layer by 4.
            int nearTop = horizonY - bgNearHeight;
            int farTop = horizonY - bgFarHeight;
            int nearY = nearTop + speed * nearSpeed / 3500;
            int farY = farTop + speed * farSpeed / 3500;
            // The sun's screen y follows the near layer.
            ResourceLoader.sunScreenY = nearY + ResourceLoader.sunBackdropY;
            int skyBottom = nearY + bgNearHeight;
            if (!wrapV) {
                g.setColor(skyColor);
                g.fillRect(0, 0, ResourceLoader.screenWidth, skyBottom);
            } else {
                // M3G path: the sky sprite's position comes from TrigMath.computeOffsets with the
                // camera state, then is scaled down by worldScale.
                int skyY = ResourceLoader.bandHeight + (ResourceLoader.view3DHeight >> 1) - nearY;
                TrigMath.computeOffsets(ResourceLoader.cameraScale, ResourceLoader.projW, ResourceLoader.projH,
                        ResourceLoader.viewportWidth, ResourceLoader.viewportHeight, ResourceLoader.camFwdX, ResourceLoader.camFwdZ,
                        ResourceLoader.camSinPitch, ResourceLoader.camUpX, ResourceLoader.camUpY, ResourceLoader.camUpZ,
                        ResourceLoader.camSinYaw, ResourceLoader.camNegCosYaw, ResourceLoader.camZero, ResourceLoader.cameraPosX,
                        ResourceLoader.cameraPosY, ResourceLoader.cameraPosZ, 0, skyY - 10);
                skyTransform.setIdentity();
                skyTransform.postTranslate(TrigMath.resultX / GameConfig.worldScale, TrigMath.resultY / GameConfig.worldScale, TrigMath.resultZ / GameConfig.worldScale);
                g3d.render(skySprite, skyTransform);
            }
            // Heading into degrees: adding 1048576, 256 turns of 4096, keeps negative headings
            // positive before the mask, and 4096 / 11.37 is about 360. A heading of 1024 gives
            // 3072 and about 270.
            int angle = (int) ((-heading + 1048576 & 0xfff) / 11.37F);
            // Twice the near layer's width maps to 360, so the layer repeats twice per turn: width
            // 240 at 270 gives 360.
            int nearPos = angle * bgNearWidth * 2 / 360;
            int sunX = -1;
            // The sun shows only within half a screen of the centre; the first branch also tries
            // the wrapped distance across twice the layer width, and sunScreenX stays -1 when it
            // is hidden.
            if (nearPos > ResourceLoader.sunBackdropX) {
                int diff = nearPos - ResourceLoader.sunBackdropX;
                if (diff <= ResourceLoader.screenWidth >> 1) {
                    sunX = (ResourceLoader.screenWidth >> 1) - diff;
                } else {
                    int wrapped = bgNearWidth * 2 - nearPos + ResourceLoader.sunBackdropX;
                    if (wrapped <= ResourceLoader.screenWidth >> 1) {
                        sunX = (ResourceLoader.screenWidth >> 1) + wrapped;
                    }
                }
            } else if (nearPos < ResourceLoader.sunBackdropX) {
                int diff = ResourceLoader.sunBackdropX - nearPos;
                if (diff <= ResourceLoader.screenWidth >> 1) {
                    sunX = (ResourceLoader.screenWidth >> 1) + diff;
                }
            } else {
                sunX = ResourceLoader.screenWidth >> 1;
            }
            ResourceLoader.sunScreenX = sunX;
            // Offset of the layer from the screen centre within one width: width 240, screen 176
            // and nearPos 360 give 120 - 88 = 32, so copies are drawn at x = 208 and x = -32 to
            // cover the screen.
            int nearScroll = nearPos % bgNearWidth - (ResourceLoader.screenWidth >> 1);
            if (!wrapV) {
                if (nearScroll < 0) {
                    bgLayerNear.drawGroup(g, 0, -nearScroll, nearY, 0);
                    bgLayerNear.drawGroup(g, 0, -nearScroll - bgNearWidth, nearY, 0);
                } else if (nearScroll > 0) {
                    bgLayerNear.drawGroup(g, 0, -nearScroll + bgNearWidth, nearY, 0);
                    bgLayerNear.drawGroup(g, 0, -nearScroll, nearY, 0);
                } else {
                    bgLayerNear.drawGroup(g, 0, 0, nearY, 0);
                }
            } else {
                int layerY = ResourceLoader.bandHeight + (ResourceLoader.view3DHeight >> 1) - nearY - (bgNearHeight >> 1);
                TrigMath.computeOffsets(ResourceLoader.cameraScale, ResourceLoader.projW, ResourceLoader.projH,
                        ResourceLoader.viewportWidth, ResourceLoader.viewportHeight, ResourceLoader.camFwdX, ResourceLoader.camFwdZ,
                        ResourceLoader.camSinPitch, ResourceLoader.camUpX, ResourceLoader.camUpY, ResourceLoader.camUpZ,
                        ResourceLoader.camSinYaw, ResourceLoader.camNegCosYaw, ResourceLoader.camZero, ResourceLoader.cameraPosX,
                        ResourceLoader.cameraPosY, ResourceLoader.cameraPosZ, 0, layerY);
                skyTransform.setIdentity();
                skyTransform.postTranslate(TrigMath.resultX / GameConfig.worldScale, TrigMath.resultY / GameConfig.worldScale, TrigMath.resultZ / GameConfig.worldScale);
                // Crops start centred, (width - screen) / 2 to the left, then move by the scroll;
                // cropB lies one layer width away, and when the scroll is 0 both match and one
                // draw suffices.
                int cropA = -(bgNearWidth - ResourceLoader.screenWidth >> 1);
                int cropB = -(bgNearWidth - ResourceLoader.screenWidth >> 1);
                if (nearScroll < 0) {
                    cropA -= -nearScroll;
                    cropB -= -nearScroll - bgNearWidth;
                } else if (nearScroll > 0) {
                    cropA += nearScroll;
                    cropB += nearScroll - bgNearWidth;
                }
                nearSprite.setCrop(cropA, 0, bgNearWidth, bgNearHeight);
                g3d.render(nearSprite, skyTransform);
                if (cropB != cropA) {
                    nearSprite.setCrop(cropB, 0, bgNearWidth, bgNearHeight);
                    g3d.render(nearSprite, skyTransform);
                }
            }
            // Four far-layer widths map to a full turn, so it scrolls twice as fast relative to
            // its size as the near layer.
            int farScroll = angle * bgFarWidth * 4 / 360 % bgFarWidth - (ResourceLoader.screenWidth >> 1);
            if (!wrapV) {
                if (farScroll < 0) {
                    bgLayerFar.drawGroup(g, 0, -farScroll, farY, 0);
                    bgLayerFar.drawGroup(g, 0, -farScroll - bgFarWidth, farY, 0);
                } else if (farScroll > 0) {
                    bgLayerFar.drawGroup(g, 0, -farScroll + bgFarWidth, farY, 0);
                    bgLayerFar.drawGroup(g, 0, -farScroll, farY, 0);
                } else {
                    bgLayerFar.drawGroup(g, 0, 0, farY, 0);
                }
            } else {
                int layerY = ResourceLoader.bandHeight + (ResourceLoader.view3DHeight >> 1) - farY - (bgFarHeight >> 1);
                TrigMath.computeOffsets(ResourceLoader.cameraScale, ResourceLoader.projW, ResourceLoader.projH,
                        ResourceLoader.viewportWidth, ResourceLoader.viewportHeight, ResourceLoader.camFwdX, ResourceLoader.camFwdZ,
                        ResourceLoader.camSinPitch, ResourceLoader.camUpX, ResourceLoader.camUpY, ResourceLoader.camUpZ,
                        ResourceLoader.camSinYaw, ResourceLoader.camNegCosYaw, ResourceLoader.camZero, ResourceLoader.cameraPosX,
                        ResourceLoader.cameraPosY, ResourceLoader.cameraPosZ, 0, layerY);
                skyTransform.setIdentity();
                skyTransform.postTranslate(TrigMath.resultX / GameConfig.worldScale, TrigMath.resultY / GameConfig.worldScale, TrigMath.resultZ / GameConfig.worldScale);
                int cropA = -(bgFarWidth - ResourceLoader.screenWidth >> 1);
                int cropB = -(bgFarWidth - ResourceLoader.screenWidth >> 1);
                if (farScroll < 0) {
                    cropA -= -farScroll;
                    cropB -= -farScroll - bgFarWidth;
                } else if (farScroll > 0) {
                    cropA += farScroll;
                    cropB += farScroll - bgFarWidth;
                }
                farSprite.setCrop(cropA, 0, bgFarWidth, bgFarHeight);
                g3d.render(farSprite, skyTransform);
                if (cropB != cropA) {
                    farSprite.setCrop(cropB, 0, bgFarWidth, bgFarHeight);
                    g3d.render(farSprite, skyTransform);
                }
            }
            // Ground fills from the far layer's bottom to the screen bottom, in Graphics mode
            // only.
            int groundTop = farY + bgFarHeight;
            if (!wrapV) {
                g.setColor(groundColor);
                g.fillRect(0, groundTop, ResourceLoader.screenWidth, ResourceLoader.screenHeight - groundTop);
            }
        }
    }

    // Releases all per-track data before the next track is loaded.
    static void unload() {
        // Effects first, then each placed object, before the object arrays are dropped.
        if (sideObjFwd != null) {
            sideObjFwd.dispose();
            sideObjFwd = null;
        }
        if (sideObjBack != null) {
            sideObjBack.dispose();
            sideObjBack = null;
        }
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                objects[i].dispose();
                objects[i] = null;
            }
        }
        objects = null;
        objectSprites = null;
        objectDists = null;
        if (objIndexFwd != null) {
            for (int i = 0; i < objIndexFwd.length; i++) {
                objIndexFwd[i] = null;
            }
            objIndexFwd = null;
        }
        if (objIndexBack != null) {
            for (int i = 0; i < objIndexBack.length; i++) {
                objIndexBack[i] = null;
            }
            objIndexBack = null;
        }
        // Appearances and buffers have their components set to null before their references are
        // dropped.
        if (roadAppearance != null) {
            roadAppearance.setCompositingMode(null);
            roadAppearance.setPolygonMode(null);
            roadAppearance.setMaterial(null);
            roadAppearance.setTexture(0, null);
            roadAppearance = null;
        }
        sideCompPair[0] = null;
        sideCompPair[1] = null;
        sidePolyPair[0] = null;
        sidePolyPair[1] = null;
        for (int b = 0; b < 2; b++) {
            if (sideAppearPair[b] != null) {
                sideAppearPair[b].setCompositingMode(null);
                sideAppearPair[b].setPolygonMode(null);
                sideAppearPair[b].setMaterial(null);
                sideAppearPair[b].setTexture(0, null);
                sideAppearPair[b] = null;
            }
        }
        for (int b = 0; b < 2; b++) {
            if (roadBuffersPair[b] != null) {
                roadBuffersPair[b].setNormals(null);
                roadBuffersPair[b].setColors(null);
                roadBuffersPair[b].setPositions(null, 0.0F, null);
                roadBuffersPair[b].setTexCoords(0, null, 0.0F, null);
                roadBuffersPair[b] = null;
            }
        }
        for (int side = 0; side < 2; side++) {
            // Reads sideVertexBuffers[side] without a null check, so it relies on loadRoad having
            // built the wall arrays.
            for (int s = 0; s < sideVertexBuffers[side].length; s++) {
                if (sideVertexBuffers[side][s] != null) {
                    sideVertexBuffers[side][s].setNormals(null);
                    sideVertexBuffers[side][s].setColors(null);
                    sideVertexBuffers[side][s].setPositions(null, 0.0F, null);
                    sideVertexBuffers[side][s].setTexCoords(0, null, 0.0F, null);
                    sideVertexBuffers[side][s] = null;
                }
            }
        }
        for (int side = 0; side < 2; side++) {
            if (sidePolygonModes[side] != null) {
                for (int s = 0; s < sidePolygonModes[side].length; s++) {
                    sidePolygonModes[side][s] = null;
                }
                sidePolygonModes[side] = null;
            }
        }
        for (int side = 0; side < 2; side++) {
            if (sideAppearances[side] != null) {
                for (int s = 0; s < sideAppearances[side].length; s++) {
                    if (sideAppearances[side][s] != null) {
                        sideAppearances[side][s].setCompositingMode(null);
                        sideAppearances[side][s].setPolygonMode(null);
                        sideAppearances[side][s].setMaterial(null);
                        sideAppearances[side][s].setTexture(0, null);
                        sideAppearances[side][s] = null;
                    }
                }
            }
        }
        // stripIndices and stripBufferPair are left in place for the next track.
        stripTable = null;
        stripVertexBase = null;
        backStrip = null;
        frontStrip = null;
        if (roadTexture != null) {
            roadTexture.release();
            roadTexture = null;
        }
        if (roadBuffer != null) {
            roadBuffer.setNormals(null);
            roadBuffer.setColors(null);
            roadBuffer.setPositions(null, 0.0F, null);
            roadBuffer.setTexCoords(0, null, 0.0F, null);
            roadBuffer = null;
        }
        segHeadings = null;
        roadVerts = null;
        segDistances = null;
        stripTextIds = null;
        sectorType = null;
        stripBanks = null;
        sideHeights[0] = null;
        sideHeights[1] = null;
        sideTextures[0] = null;
        sideTextures[1] = null;
        stripAuxC = null;
        stripEdgeMargins = null;
        stripRoadWidths = null;
        stripStarts = null;
        colorA = null;
        colorPrimary = null;
        colorSecondary = null;
        sideFlagA = null;
        sideFlagB = null;
        turnSign = null;
        driftSteps = null;
        // The branch has to match how loadBackground built the background, since the sprites are
        // used here without a null check.
        if (!GameConfig.m3gBackground) {
            if (bgLayerNear != null) {
                bgLayerNear.releaseBuffers();
                bgLayerNear = null;
            }
            if (bgLayerFar != null) {
                bgLayerFar.releaseBuffers();
                bgLayerFar = null;
            }
        } else {
            nearSprite.setAppearance(null);
            nearSprite = null;
            farSprite.setAppearance(null);
            farSprite = null;
            skySprite.setAppearance(null);
            skySprite = null;
            skyTransform = null;
        }
        System.gc();
    }
}
