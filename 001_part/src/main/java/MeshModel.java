/*
 * Loads, caches and draws textured triangle-strip meshes for M3G, each picked by a mesh number
 * that indexes the meshInfo table and a set of static per-mesh caches. setMesh or setMeshData
 * selects a mesh and creates or takes its TextureSlot. The first time a mesh number is used, they
 * also fill the shared VertexBuffer and TriangleStripArray from a packed byte stream, and setMesh
 * additionally fills the per-level point tables from the /meshprop pack. placeAt or
 * setSpriteParams then builds the instance transform, and render, renderScaled or renderShadow
 * draw the shared buffers with the instance's own Appearance. Geometry caches are static and
 * shared by every instance with the same mesh number, while blend, cull and texture state belong
 * to each instance.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Each instance draws one mesh number, and its overrides of Scene read that number's meshInfo row,
 * so meshIndex must name a non-null row before they are called.
 */
public final class MeshModel extends Scene
{
    /**
     * Each row is { texture id or packed colour, flag bits, layer, distance, radius }, indexed by
     * mesh number; null rows mark unused numbers. A first value of 0 to 999 names a texture, and a
     * value above 1000 becomes the vertex buffer's default colour instead. A radius of -1 selects
     * the fixed radius in getRadius.
     * The code reads the columns as: [0] in setMesh and setMeshData (TextureSlot.create) and in
     * loadVertices (default colour); [1] through hasFlag: 1 sprite-backed texture, 2 filtering, 4
     * alpha (texture and blending), 8 perspective correction, 16 back-face culling, 32 billboard,
     * 64 shadow under a track object; [2] through getLayer: 0 is never hit, 1 is a solid obstacle,
     * 2 to 6 are pickups that bob; [3] through getDistance: how far behind a segment the object
     * stays listed (above 1200 it is drawn in the first pass); [4] through getRadius: how far ahead
     * it is listed, and its collision bound.
     */
    static final short[][] meshInfo = { null, null, { 27, 82, 0, 0, 30 }, { 28, 26, 0, 500, 70 }, { 29, 26, 0, 200, 70 }, { 30, 26, 0, 400, 70 }, { 31, 26, 0, 2000, 100 }, { 32, 74, 0, 500, 50 }, { 33, 66, 0, 0, 25 }, { 35, 26, 0, 5000, 100 }, { 66, 26, 0, 7000, 100 }, { 34, 90, 0, 8000, 150 }, { 36, 26, 0, 7000, 100 }, { 65, 90, 0, 0, 60 }, { 64, 90, 0, 0, 60 }, { 37, 88, 0, 0, 40 }, { 37, 88, 0, 0, 40 }, { 37, 88, 0, 0, 40 }, { 37, 88, 0, 0, 40 }, { 37, 88, 0, 0, 40 }, { 67, 90, 0, 5000, 100 }, { 68, 26, 0, 1200, 80 }, null, { 39, 112, 0, 0, 40 }, { 40, 112, 0, 0, 40 }, { 41, 112, 0, 0, 40 }, { 43, 82, 0, 0, 25 }, { 42, 18, 0, 0, 25 }, null, { 63, 18, 0, 24000, 160 }, { 45, 2, 0, 16000, 260 }, { 44, 114, 0, 0, 40 }, { 47, 26, 0, 2500, 80 }, { 48, 26, 0, 1200, 50 }, { 49, 26, 0, 2500, 50 }, { 50, 26, 0, 5000, 120 }, { 51, 26, 0, 2500, 80 }, { 52, 26, 0, 4500, 60 }, { 53, 26, 0, 2500, 120 }, { 54, 26, 0, 2500, 120 }, { 55, 26, 0, 2500, 60 }, { 56, 66, 0, 0, 40 }, { 57, 66, 0, 0, 40 }, { 57, 66, 0, 0, 40 }, { 58, 18, 0, 12000, 160 }, { 69, 18, 0, 12000, 120 }, { 59, 80, 0, 0, 50 }, { 60, 18, 0, 0, 50 }, { 61, 82, 0, 0, 50 }, { 62, 72, 0, 2000, 50 }, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, { 111, 64, 2, 200, -1 }, { 111, 64, 3, 200, -1 }, { 112, 64, 4, 200, -1 }, { 111, 64, 6, 200, -1 }, { 111, 64, 5, 200, -1 }, null, null, null, null, null, null, null, null, null, null, null, { 82, 80, 0, 0, 30 }, { 71, 24, 0, 4000, 100 }, { 73, 24, 0, 4000, 100 }, { 74, 24, 0, 4000, 100 }, { 72, 24, 0, 4000, 100 }, null, { 75, 16, 0, 0, 40 }, { 71, 16, 0, 4000, 100 }, { 78, 24, 0, 0, 100 }, { 84, 88, 0, 8000, 150 }, { 85, 24, 0, 16000, 120 }, { 81, 64, 0, 0, 35 }, { 87, 24, 0, 4000, 100 }, { 83, 64, 0, 0, 35 }, { 79, 24, 0, 0, 100 }, { 77, 64, 0, 0, 40 }, { 76, 24, 0, 4000, 100 }, { 70, 72, 0, 8000, 120 }, { 70, 64, 0, 10000, 120 }, { 80, 8, 0, 8000, 120 }, { 86, 8, 0, 5000, 120 }, { 86, 8, 0, 5000, 120 }, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, { 107, 16, 0, 0, 50 }, { 108, 16, 0, 0, 50 }, { 109, 16, 0, 0, 50 }, { 1, 25, 0, 0, -1 }, { 17, 25, 0, 0, -1 }, { 110, 16, 0, 0, -1 }, null, null, { 2, 17, 0, 0, -1 }, null, { 3, 17, 0, 0, -1 }, null, { 4, 17, 0, 0, -1 }, null, { 5, 17, 0, 0, -1 }, null, { 6, 17, 0, 0, -1 }, null, { 7, 17, 0, 0, -1 }, null, { 8, 17, 0, 0, -1 }, null, { 9, 25, 0, 0, -1 }, null, { 22, 25, 0, 0, -1 }, { 12, 25, 0, 0, -1 }, { 13, 25, 0, 0, -1 }, { 14, 25, 0, 0, -1 }, { 15, 25, 0, 0, -1 }, { 16, 25, 0, 0, -1 }, { 18, 25, 0, 0, -1 }, { 19, 25, 0, 0, -1 }, { 10, 17, 0, 0, -1 }, { 10, 1, 0, 0, -1 }, { 0, 17, 0, 0, -1 }, { 162, 16, 0, 0, -1 }, { 11, 25, 0, 0, -1 }, { 114, 0, 0, 0, -1 }, { 20, 25, 0, 0, -1 }, { 21, 25, 0, 0, -1 }, { 23, 25, 0, 0, -1 }, { 24, 25, 0, 0, -1 }, null, null, null, { 25, 24, 0, 0, -1 }, { 26, 28, 0, 0, -1 }, { 25, 0, 0, 0, -1 }, null, { 100, 80, 0, 0, 30 }, { 92, 24, 0, 4000, 100 }, { 93, 24, 0, 4000, 100 }, { 89, 88, 0, 0, 35 }, { 99, 64, 0, 0, 35 }, { 94, 24, 0, 4000, 200 }, { 101, 88, 0, 8000, 200 }, { 98, 80, 0, 0, 35 }, { 89, 80, 0, 0, 35 }, { 89, 80, 0, 0, 35 }, { 89, 80, 0, 0, 35 }, { 89, 80, 0, 0, 35 }, { 88, 24, 0, 4000, 180 }, { 90, 80, 0, 0, 35 }, { 56, 64, 0, 0, 30 }, { 98, 80, 0, 0, 30 }, { 95, 24, 0, 4000, 100 }, { 97, 24, 0, 4000, 100 }, { 91, 16, 0, 0, 80 }, { 96, 24, 0, 4000, 100 }, { 102, 24, 0, 4000, 100 }, { 103, 24, 0, 4000, 100 }, { 104, 80, 0, 0, 35 }, { 105, 24, 0, 4000, 100 }, { 106, 72, 0, 4000, 100 }, null, null, null, null, null, null, null, null, null, null, null, null, null, { 163, 16, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 113, 16, 0, 0, -1 }, { 113, 16, 0, 0, -1 }, { 113, 16, 0, 0, -1 }, { 115, 24, 0, 0, -1 }, { 116, 8, 0, 0, -1 }, { 17, 25, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 1, 17, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 2, 17, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 3, 17, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 4, 17, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 5, 17, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 6, 17, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 7, 17, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 8, 17, 0, 0, -1 }, { 163, 16, 0, 0, -1 }, { 9, 17, 0, 0, -1 }, { 22, 25, 0, 0, -1 }, { 12, 25, 0, 0, -1 }, { 13, 25, 0, 0, -1 }, { 14, 25, 0, 0, -1 }, { 15, 25, 0, 0, -1 }, { 16, 25, 0, 0, -1 }, { 18, 25, 0, 0, -1 }, { 19, 25, 0, 0, -1 }, null, null, null, { 0, 17, 0, 0, -1 }, { 11, 25, 0, 0, -1 }, null, { 20, 25, 0, 0, -1 }, { 21, 25, 0, 0, -1 }, { 23, 25, 0, 0, -1 }, { 24, 25, 0, 0, -1 }, null, null, null, null, { 117, 64, 0, 0, 40 }, { 118, 24, 0, 6000, 100 }, { 119, 64, 0, 0, 50 }, { 120, 64, 0, 0, 43 }, { 121, 24, 0, 6000, 100 }, { 122, 64, 0, 0, 43 }, { 123, 64, 0, 3000, 50 }, { 124, 24, 0, 6000, 240 }, { 56, 64, 0, 0, 30 }, { 119, 64, 0, 0, 50 }, { 125, 24, 0, 6000, 100 }, { 126, 24, 0, 6000, 100 }, { 127, 72, 1, 2000, 100 }, { 128, 24, 0, 6000, 100 }, { 129, 64, 0, 0, 50 }, { 130, 24, 0, 6000, 120 }, { 131, 24, 0, 6000, 120 }, { 131, 24, 0, 6000, 120 }, { 132, 24, 0, 6000, 120 }, { 133, 24, 0, 6000, 120 }, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, { 139, 8, 0, 0, 100 }, { 140, 8, 0, 4000, 100 }, { 138, 8, 0, 6000, 120 }, { 141, 8, 0, 6000, 120 }, { 134, 8, 0, 4000, 100 }, { 135, 8, 0, 4000, 100 }, { 136, 8, 0, 4000, 100 }, { 142, 64, 0, 0, 45 }, { 143, 8, 0, 4000, 100 }, { 144, 8, 0, 4000, 100 }, { 145, 8, 0, 6000, 120 }, { 146, 8, 0, 4000, 100 }, { 139, 8, 0, 4000, 100 }, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, { 149, 8, 0, 6000, 120 }, { 150, 8, 0, 6000, 120 }, { 151, 8, 0, 6000, 120 }, { 152, 8, 0, 6000, 120 }, { 153, 8, 0, 6000, 120 }, { 148, 8, 0, 6000, 120 }, { 147, 72, 0, 6000, 120 }, { 154, 8, 0, 0, 80 }, { 154, 8, 0, 0, 80 }, { 154, 8, 0, 0, 80 }, { 154, 8, 0, 0, 80 }, { 154, 8, 0, 0, 80 }, { 154, 8, 0, 0, 80 }, { 154, 8, 0, 0, 80 }, { 155, 8, 0, 6000, 120 }, { 156, 8, 0, 6000, 120 }, { 157, 8, 0, 4000, 80 }, { 158, 72, 0, 4000, 80 }, { 159, 8, 0, 4000, 120 }, { 156, 8, 0, 4000, 120 }, { 160, 8, 0, 4000, 120 }, { 161, 8, 0, 4000, 120 } };
    /**
     * Shared VertexBuffer per mesh number, built by loadVertices. A null entry means not loaded,
     * which isLoaded tests, and dispose on any instance with that number clears it for all of
     * them.
     */
    static VertexBuffer[] vertexBuffers = new VertexBuffer[meshInfo.length];
    /**
     * Shared strip index sets. loadVertices parses strip data only when the entry is null, and
     * dispose leaves it in place, so a reload reuses the earlier strips.
     */
    static TriangleStripArray[] stripArrays = new TriangleStripArray[meshInfo.length];
    /**
     * Per mesh, up to six levels of points read by loadIndices. A level with no points stays null,
     * and buildTransform adds the point at [level][index] as a local offset.
     */
    static short[][][] coordX = new short[meshInfo.length][][];
    static short[][][] coordY = new short[meshInfo.length][][];
    static short[][][] coordZ = new short[meshInfo.length][][];
    /**
     * Four further 16-bit values per point, read from the same seven-value record as the
     * coordinates.
     */
    static short[][][] attrA = new short[meshInfo.length][][];
    static short[][][] attrB = new short[meshInfo.length][][];
    static short[][][] attrC = new short[meshInfo.length][][];
    static short[][][] attrD = new short[meshInfo.length][][];
    /**
     * Per-mesh size along each axis, computed by loadVertices as the absolute max plus the
     * absolute min of the stored coordinates; for example, x from -12 to 20 gives 32.
     */
    static short[] extentX = new short[meshInfo.length];
    static short[] extentZ = new short[meshInfo.length];
    static short[] extentY = new short[meshInfo.length];
    /**
     * Scratch transform reused by render (spin or mirror), renderScaled and renderShadow, so its
     * contents hold only until the next of those calls.
     */
    static Transform tempTransform = new Transform();
    /**
     * Scratch 4x4 row-major buffer for Transform.get and TrigMath.buildMatrix; elements 3, 7 and
     * 11 hold the translation.
     */
    static float[] matrixBuf = new float[16];
    /**
     * Translation from the last buildTransform call with savePos set, in the same unscaled units
     * as posX plus the point offset.
     */
    static short lastPosX;
    static short lastPosY;
    static short lastPosZ;
    /**
     * Mesh number of this instance. Every meshInfo lookup and static cache access uses it, so
     * setMesh or setMeshData must set it before hasFlag or loadVertices run.
     */
    short meshIndex = 0;
    /**
     * Raw placement values as passed to placeAt or setSpriteParams, before division by unitScale
     * or 11.37; buildTransform and renderShadow rebuild transforms from them.
     */
    short posX;
    short posY;
    short posZ;
    short yaw;
    short pitch;
    short rollAngle;
    short axisAngle;
    short axisX;
    short axisY;
    short axisZ;
    /**
     * Extra rotation about the local Y axis, applied only at render time.
     */
    short spin = 0;
    boolean mirrored = false;
    /**
     * True after placeAt and false after setSpriteParams; it chooses which set of angle fields
     * buildTransform reads.
     */
    boolean eulerPlacement;
    /**
     * Cached copies of the values last set through the setters below. 160 is
     * PolygonMode.CULL_BACK, which matches a fresh PolygonMode.
     */
    int cullingMode = 160;
    int blendMode = CompositingMode.REPLACE;
    boolean depthWrite = true;
    boolean depthTest = true;
    boolean perspectiveCorrect = true;
    int depthOffsetUnits = 0;
    int depthOffsetFactor = 0;
    /**
     * Per-instance render state. The Appearance holds this CompositingMode and PolygonMode, so the
     * setters change what render draws with.
     */
    private PolygonMode polygonMode = null;
    private CompositingMode compositingMode = null;
    private Appearance appearance = null;
    /**
     * Placement used by render. A child made with the copy constructor holds the same Transform
     * object as its parent.
     */
    private Transform transform = null;
    TextureSlot texSlot = null;
    /**
     * When non-null, placeAt and setSpriteParams return without changes, so this instance is
     * positioned only through the shared parent transform.
     */
    MeshModel parent = null;
    /**
     * Boundaries of mesh-number ranges: range i covers lodThresholds[i] up to but not including
     * lodThresholds[i+1], and meshPaths[i] serves it.
     */
    static final int[] lodThresholds = { 0, 28, 49, 99, 149, 199, 251, 299, 349, 399, 421, 9999999 };
    static final String[] meshPaths = { "/mesh1", "/mesh2", "/mesh3", "/mesh4", "/mesh5", "/mesh6", "/mesh7", "/mesh8", "/mesh9", "/mesh10", };
    // Maps a mesh index to the resource pack that holds it.
    static String meshPath(final int index)
    {
        // Linear scan for the range holding index. For example, 30 lies in [28, 49) at idx 1, so
        // the result is /mesh2; a negative number falls in no range and gets null.
        for (int idx = 0; idx < lodThresholds.length - 1; ++idx)
        {
            if (lodThresholds[idx] <= index && lodThresholds[idx + 1] > index)
            {
                return meshPaths[idx];
            }
        }
        return null;
    }
    /**
     * Root instance: owns a new Transform and a fresh Appearance with no fog or material, wired to
     * its own CompositingMode and PolygonMode.
     */
    MeshModel()
    {
        super(0);
        transform = new Transform();
        appearance = new Appearance();
        appearance.setFog(null);
        appearance.setMaterial(null);
        compositingMode = new CompositingMode();
        polygonMode = new PolygonMode();
        appearance.setCompositingMode(compositingMode);
        appearance.setPolygonMode(polygonMode);
    }
    /**
     * Child instance: shares the parent's Transform object but has its own Appearance, so it
     * follows the parent's placement while keeping separate blend, cull and texture settings.
     */
    MeshModel(final MeshModel mm)
    {
        super(0);
        parent = mm;
        transform = mm.transform;
        appearance = new Appearance();
        appearance.setFog(null);
        appearance.setMaterial(null);
        compositingMode = new CompositingMode();
        polygonMode = new PolygonMode();
        appearance.setCompositingMode(compositingMode);
        appearance.setPolygonMode(polygonMode);
    }
    /**
     * Frees this instance and the static caches of its mesh number: the point tables, the vertex
     * buffer and its arrays, the texture slot and the appearance links. Other instances using the
     * same mesh number lose the vertex buffer too, while stripArrays and the extents are kept.
     */
    @Override
    public void dispose()
    {
        if (coordX[meshIndex] != null)
        {
            for (int idx = 0; idx < coordX[meshIndex].length; ++idx)
            {
                coordX[meshIndex][idx] = null;
                coordY[meshIndex][idx] = null;
                coordZ[meshIndex][idx] = null;
                attrA[meshIndex][idx] = null;
                attrB[meshIndex][idx] = null;
                attrC[meshIndex][idx] = null;
                attrD[meshIndex][idx] = null;
            }
            coordX[meshIndex] = null;
            coordY[meshIndex] = null;
            coordZ[meshIndex] = null;
            attrA[meshIndex] = null;
            attrB[meshIndex] = null;
            attrC[meshIndex] = null;
            attrD[meshIndex] = null;
        }
        parent = null;
        if (vertexBuffers[meshIndex] != null)
        {
            vertexBuffers[meshIndex].setNormals(null);
            vertexBuffers[meshIndex].setColors(null);
            vertexBuffers[meshIndex].setPositions(null, 0.0f, null);
            vertexBuffers[meshIndex].setTexCoords(0, null, 0.0f, null);
            vertexBuffers[meshIndex] = null;
        }
        // The slot is released and the field cleared, so a second dispose skips the release.
        if (texSlot != null)
        {
            texSlot.release();
            texSlot = null;
        }
        transform = null;
        polygonMode = null;
        compositingMode = null;
        if (appearance != null)
        {
            appearance.setCompositingMode(null);
            appearance.setPolygonMode(null);
            appearance.setMaterial(null);
            appearance.setTexture(0, null);
            appearance = null;
        }
    }
    @Override
    public int getDistance()
    {
        return meshInfo[meshIndex][3];
    }
    /**
     * Column 4 scaled by 100, or by 130 when GameConfig.extendedRange is set, and a negative entry
     * gives a fixed 8500 or 12000. For example, radius 40 gives 4000, or 5200 in extended range.
     */
    @Override
    public int getRadius()
    {
        final short radius = meshInfo[meshIndex][4];
        if (radius < 0)
        {
            return GameConfig.extendedRange ? 12000 : 8500;
        }
        return GameConfig.extendedRange ? (radius * 130) : (radius * 100);
    }
    /**
     * Tests bits of column 1. For example, 26 is 2 + 8 + 16, so filtering, perspective correction
     * and back-face culling are on and alpha is off.
     */
    public boolean hasFlag(final int flag)
    {
        return (meshInfo[meshIndex][1] & flag) > 0;
    }
    @Override
    public boolean isBillboard()
    {
        return hasFlag(32);
    }
    @Override
    public int getLayer()
    {
        return meshInfo[meshIndex][2];
    }
    /**
     * Each setter updates the live mode object and a cached field, so the field can be read back
     * without querying the mode.
     */
    public void setDepthTest(final boolean enable)
    {
        compositingMode.setDepthTestEnable(enable);
        depthTest = enable;
    }
    public void setDepthWrite(final boolean enable)
    {
        compositingMode.setDepthWriteEnable(enable);
        depthWrite = enable;
    }
    public void setCullingMode(final int cull)
    {
        polygonMode.setCulling(cull);
        cullingMode = cull;
    }
    public void setBlendMode(final int blend)
    {
        compositingMode.setBlending(blend);
        blendMode = blend;
    }
    public void setPerspectiveCorrect(final boolean correct)
    {
        polygonMode.setPerspectiveCorrectionEnable(correct);
        perspectiveCorrect = correct;
    }
    public void setDepthOffset(final int factor, final int units)
    {
        compositingMode.setDepthOffset(factor, units);
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }
    /**
     * Same as setMesh with no supplied slot, so the texture comes from the meshInfo row.
     */
    public void selectMesh(final int mesh)
    {
        setMesh(mesh, (TextureSlot) null);
    }
    /**
     * True once loadVertices has built the shared buffer for that mesh number.
     */
    public static boolean isLoaded(final int mesh)
    {
        return vertexBuffers[mesh] != null;
    }
    /**
     * Switches this instance to a mesh, setting meshIndex first because hasFlag and loadVertices
     * read it. A supplied slot wins. Otherwise a slot is created only when column 0 is 0 to 999,
     * and for other values the previous texSlot is kept. Missing vertex data is read from entry
     * number mesh of the pack that meshPath names; after that, the blend, cull and perspective
     * modes follow the flags and the texture is bound.
     */
    public void setMesh(final int mesh, final TextureSlot slot)
    {
        meshIndex = (short) mesh;
        if (slot != null)
        {
            texSlot = slot;
        }
        else
        {
            final short texId = meshInfo[mesh][0];
            if (texId < 1000 && texId >= 0)
            {
                texSlot = TextureSlot.create(0, texId, hasFlag(4), hasFlag(2), 241, 241, hasFlag(1), false);
            }
        }
        // The archive must be open while readArchiveEntry runs and is closed right after, for both
        // the vertex data and the point data.
        if (!isLoaded(mesh))
        {
            ResourceLoader.loadArchive(meshPath(mesh), true);
            loadVertices(mesh, ResourceLoader.readArchiveEntry(mesh, false));
            ResourceLoader.closeArchive();
        }
        // 64 is CompositingMode.ALPHA and 68 is REPLACE; 160 is PolygonMode.CULL_BACK and 162 is
        // CULL_NONE.
        setBlendMode(hasFlag(4) ? 64 : 68);
        setCullingMode(hasFlag(16) ? 160 : 162);
        setPerspectiveCorrect(hasFlag(8));
        if (texSlot != null)
        {
            appearance.setTexture(0, texSlot.texture);
        }
        else
        {
            appearance.setTexture(0, null);
        }
        // Points come from a separate pack, /meshprop, under the same entry number. If every level
        // count in that entry is zero, coordX stays null and this read repeats on each call.
        if (coordX[mesh] == null)
        {
            ResourceLoader.loadArchive("/meshprop", true);
            loadIndices(mesh, ResourceLoader.readArchiveEntry(mesh, false));
            ResourceLoader.closeArchive();
        }
    }
    public void setMeshData(final int mesh, final byte[] vertexData)
    {
        setMeshData(mesh, vertexData, null);
    }
    /**
     * Like setMesh, but the caller supplies the vertex bytes and no pack is opened. The point
     * tables are not loaded here; ensureIndices loads them when given their data.
     */
    public void setMeshData(final int mesh, final byte[] vertexData, final TextureSlot slot)
    {
        meshIndex = (short) mesh;
        if (slot != null)
        {
            texSlot = slot;
        }
        else
        {
            final short texId = meshInfo[mesh][0];
            if (texId < 1000 && texId >= 0)
            {
                texSlot = TextureSlot.create(0, texId, hasFlag(4), hasFlag(2), 241, 241, hasFlag(1), false);
            }
        }
        if (!isLoaded(mesh))
        {
            loadVertices(mesh, vertexData);
        }
        setBlendMode(hasFlag(4) ? 64 : 68);
        setCullingMode(hasFlag(16) ? 160 : 162);
        setPerspectiveCorrect(hasFlag(8));
        if (texSlot != null)
        {
            appearance.setTexture(0, texSlot.texture);
        }
        else
        {
            appearance.setTexture(0, null);
        }
    }
    /**
     * Parses one packed vertex stream and builds the shared VertexBuffer, plus the
     * TriangleStripArray if none exists yet. All multi-byte values are little-endian. The layout
     * is a 16-bit vertex count and a flag byte; then, per vertex, x, y, z and u, v, each one or
     * two bytes as the flags select; then a 16-bit strip count, the strip lengths, a 16-bit index
     * count and the indices.
     */
    public void loadVertices(final int mesh, final byte[] vertexData)
    {
        int offset = 0;
        // Two bytes, low first; for example, 0x2C, 0x01 gives 44 + 256 = 300 vertices.
        int vertexCount = vertexData[offset++] & 0xFF;
        vertexCount += (vertexData[offset++] & 0xFF) << 8;
        // Flags 0x1/0x2/0x4: 16-bit x/y/z, 0x8/0x10: 16-bit u/v, 0x20/0x40: 16-bit strip lengths/indices
        final int flags = vertexData[offset++] & 0xFF;
        short[] posShorts = null;
        short[] texShorts = null;
        byte[] posBytes = null;
        byte[] texBytes = null;
        int minX = 999999;
        int maxX = -999999;
        int minY = 999999;
        int maxY = -999999;
        int minZ = 999999;
        int maxZ = -999999;
        boolean usePosShort = false;
        boolean useTexShort = false;
        short x;
        short y;
        short z;
        short u;
        short v;
        // If any coordinate is 16-bit, all three are stored as shorts, so one VertexArray
        // component size fits every vertex.
        if ((flags & 0x1) == 0x1 || (flags & 0x2) == 0x2 || (flags & 0x4) == 0x4)
        {
            usePosShort = true;
            posShorts = new short[vertexCount * 3];
        }
        else
        {
            posBytes = new byte[vertexCount * 3];
        }
        // Likewise, either 16-bit texture flag makes both u and v shorts, and an 8-bit v then
        // keeps its 0 to 255 value under the 1/256 scale.
        if ((flags & 0x8) == 0x8 || (flags & 0x10) == 0x10)
        {
            useTexShort = true;
            texShorts = new short[vertexCount * 2];
        }
        else
        {
            texBytes = new byte[vertexCount * 2];
        }
        for (int vertex = 0; vertex < vertexCount; ++vertex)
        {
            if ((flags & 0x1) == 0x1)
            {
                // A 16-bit x is read unsigned, negated and cast, so 0x10, 0x00 gives -16. The
                // 8-bit form reads the byte as signed before negating, so 0xF0 (-16) gives 16. x
                // and z are negated, y is not.
                x = (short) -((vertexData[offset++] & 0xFF) + ((vertexData[offset++] & 0xFF) << 8));
            }
            else
            {
                x = (short) -vertexData[offset++];
            }
            if ((flags & 0x2) == 0x2)
            {
                y = (short) ((vertexData[offset++] & 0xFF) + ((vertexData[offset++] & 0xFF) << 8));
            }
            else
            {
                y = vertexData[offset++];
            }
            if ((flags & 0x4) == 0x4)
            {
                z = (short) -((vertexData[offset++] & 0xFF) + ((vertexData[offset++] & 0xFF) << 8));
            }
            else
            {
                z = (short) -vertexData[offset++];
            }
            // These bounds feed the extents below. The starting values of plus and minus 999999
            // lie outside any short, so the first vertex sets both min and max.
            if (x < minX)
            {
                minX = x;
            }
            if (x > maxX)
            {
                maxX = x;
            }
            if (y < minY)
            {
                minY = y;
            }
            if (y > maxY)
            {
                maxY = y;
            }
            if (z < minZ)
            {
                minZ = z;
            }
            if (z > maxZ)
            {
                maxZ = z;
            }
            if (usePosShort)
            {
                posShorts[vertex * 3 + 0] = x;
                posShorts[vertex * 3 + 1] = y;
                posShorts[vertex * 3 + 2] = z;
            }
            else
            {
                posBytes[vertex * 3 + 0] = (byte) x;
                posBytes[vertex * 3 + 1] = (byte) y;
                posBytes[vertex * 3 + 2] = (byte) z;
            }
            if ((flags & 0x8) == 0x8)
            {
                u = (short) ((vertexData[offset++] & 0xFF) + ((vertexData[offset++] & 0xFF) << 8));
            }
            else
            {
                // Texture bytes are read unsigned, 0 to 255.
                u = (short) (vertexData[offset++] & 0xFF);
            }
            if ((flags & 0x10) == 0x10)
            {
                v = (short) ((vertexData[offset++] & 0xFF) + ((vertexData[offset++] & 0xFF) << 8));
            }
            else
            {
                v = (short) (vertexData[offset++] & 0xFF);
            }
            // These three mesh numbers have u and v halved before storage; the test reads
            // this.meshIndex, not the mesh argument.
            if (this.meshIndex == 273 || this.meshIndex == 288 || this.meshIndex == 290)
            {
                u >>= 1;
                v >>= 1;
            }
            if (useTexShort)
            {
                texShorts[vertex * 2 + 0] = u;
                texShorts[vertex * 2 + 1] = v;
            }
            else
            {
                // Byte storage is signed, so 8-bit coordinates are halved to 0 to 127 and later
                // scaled by 1/128; for example, u 255 becomes 127, about 0.99. Short storage keeps
                // the value and uses 1/256, so 256 maps to 1.0.
                texBytes[vertex * 2 + 0] = (byte) (u >> 1);
                texBytes[vertex * 2 + 1] = (byte) (v >> 1);
            }
        }
        MeshModel.extentX[meshIndex] = (short) ((maxX < 0 ? (-maxX) : maxX) + (minX < 0 ? (-minX) : minX));
        MeshModel.extentY[meshIndex] = (short) ((maxY < 0 ? (-maxY) : maxY) + (minY < 0 ? (-minY) : minY));
        MeshModel.extentZ[meshIndex] = (short) ((maxZ < 0 ? (-maxZ) : maxZ) + (minZ < 0 ? (-minZ) : minZ));
        // Strip data is parsed only when no strip array exists; otherwise the rest of the stream
        // is not read.
        if (MeshModel.stripArrays[mesh] == null)
        {
            int stripCount = vertexData[offset++] & 0xFF;
            stripCount += (vertexData[offset++] & 0xFF) << 8;
            final int[] stripLengths = new int[stripCount];
            for (int si = 0; si < stripCount; ++si)
            {
                // Flag 0x20 widens strip lengths to 16 bits, and flag 0x40 below does the same for
                // indices.
                if ((flags & 0x20) == 0x20)
                {
                    stripLengths[si] = vertexData[offset++] & 0xFF;
                    stripLengths[si] += (vertexData[offset++] & 0xFF) << 8;
                }
                else
                {
                    stripLengths[si] = vertexData[offset++] & 0xFF;
                }
            }
            int indexCount = vertexData[offset++] & 0xFF;
            indexCount += (vertexData[offset++] & 0xFF) << 8;
            final int[] indices = new int[indexCount];
            for (int ii = 0; ii < indexCount; ++ii)
            {
                if ((flags & 0x40) == 0x40)
                {
                    indices[ii] = vertexData[offset++] & 0xFF;
                    indices[ii] += (vertexData[offset++] & 0xFF) << 8;
                }
                else
                {
                    indices[ii] = vertexData[offset++] & 0xFF;
                }
            }
            // Explicit indices into the vertex array, split into strips of the listed lengths.
            MeshModel.stripArrays[mesh] = new TriangleStripArray(indices, stripLengths);
        }
        VertexArray posArray;
        if (usePosShort)
        {
            // Component size 2 means shorts and 1 means bytes, matching the arrays filled above.
            posArray = new VertexArray(vertexCount, 3, 2);
            posArray.set(0, vertexCount, posShorts);
        }
        else
        {
            posArray = new VertexArray(vertexCount, 3, 1);
            posArray.set(0, vertexCount, posBytes);
        }
        VertexArray texArray;
        if (useTexShort)
        {
            texArray = new VertexArray(vertexCount, 2, 2);
            texArray.set(0, vertexCount, texShorts);
        }
        else
        {
            texArray = new VertexArray(vertexCount, 2, 1);
            texArray.set(0, vertexCount, texBytes);
        }
        MeshModel.vertexBuffers[mesh] = new VertexBuffer();
        // Positions are scaled by 1/unitScale with no bias, and texture coordinates by 1/256 for
        // shorts or 1/128 for bytes.
        vertexBuffers[mesh].setPositions(posArray, 1.0f / GameConfig.unitScale, null);
        vertexBuffers[mesh].setTexCoords(0, texArray, 1.0f / (useTexShort ? 256 : 128), null);
        // With no colour array, the VertexBuffer's default colour applies to every vertex.
        vertexBuffers[mesh].setNormals(null);
        vertexBuffers[mesh].setColors(null);
        final short colorVal = meshInfo[mesh][0];
        // A column 0 value above 1000 is taken as a packed ARGB colour; any other value gives -1,
        // that is 0xFFFFFFFF, opaque white.
        if (colorVal > 1000)
        {
            vertexBuffers[mesh].setDefaultColor(colorVal);
        }
        else
        {
            vertexBuffers[mesh].setDefaultColor(-1);
        }
    }
    /**
     * Loads the point tables only when none exist for this mesh number.
     */
    void ensureIndices(final int mesh, final byte[] data)
    {
        if (MeshModel.coordX[mesh] == null)
        {
            loadIndices(mesh, data);
        }
    }
    /**
     * Reads six levels, each a 16-bit little-endian count followed by that many records of seven
     * 16-bit values: x, y, z, then attrA to attrD. The seven outer arrays are made on the first
     * level that has points, so a mesh whose levels are all empty leaves coordX null.
     */
    void loadIndices(final int mesh, final byte[] data)
    {
        int offset = 0;
        boolean initialized = false;
        // Returns before reading if the tables already exist, leaving them unchanged.
        if (MeshModel.coordX[mesh] != null)
        {
            return;
        }
        for (int level = 0; level < 6; ++level)
        {
            int count = data[offset++] & 0xFF;
            count += (data[offset++] & 0xFF) << 8;
            if (count > 0)
            {
                if (!initialized)
                {
                    MeshModel.coordX[mesh] = new short[6][];
                    MeshModel.coordY[mesh] = new short[6][];
                    MeshModel.coordZ[mesh] = new short[6][];
                    MeshModel.attrA[mesh] = new short[6][];
                    MeshModel.attrB[mesh] = new short[6][];
                    MeshModel.attrC[mesh] = new short[6][];
                    MeshModel.attrD[mesh] = new short[6][];
                    initialized = true;
                }
                MeshModel.coordX[mesh][level] = new short[count];
                MeshModel.coordY[mesh][level] = new short[count];
                MeshModel.coordZ[mesh][level] = new short[count];
                MeshModel.attrA[mesh][level] = new short[count];
                MeshModel.attrB[mesh][level] = new short[count];
                MeshModel.attrC[mesh][level] = new short[count];
                MeshModel.attrD[mesh][level] = new short[count];
                for (int idx = 0; idx < count; ++idx)
                {
                    // Values are read as unsigned 16-bit and then cast to short, so 0xFF, 0xFF
                    // gives -1.
                    MeshModel.coordX[mesh][level][idx] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    MeshModel.coordY[mesh][level][idx] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    MeshModel.coordZ[mesh][level][idx] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    MeshModel.attrA[mesh][level][idx] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    MeshModel.attrB[mesh][level][idx] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    MeshModel.attrC[mesh][level][idx] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    MeshModel.attrD[mesh][level][idx] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                }
            }
        }
    }
    /**
     * Sets the render transform of a root instance from world coordinates and three angles, each
     * divided by 11.37 to give degrees for postRotate. Yaw turns about Z with 90 subtracted, pitch
     * turns about X and roll about Y, each skipped when zero, and a final 90 degrees about X
     * follows; for example, yaw 0 gives -90 degrees. The raw values are kept for buildTransform.
     */
    public void placeAt(final int x, final int y, final int z, final int yawValue, final int pitchValue, final int rollValue)
    {
        if (parent != null)
        {
            return;
        }
        transform.setIdentity();
        // The translation is divided by unitScale here, while buildTransform uses the stored
        // positions without that division.
        transform.postTranslate(x / GameConfig.unitScale, y / GameConfig.unitScale, z / GameConfig.unitScale);
        transform.postRotate(yawValue / 11.37f - 90.0f, 0.0f, 0.0f, 1.0f);
        if (pitchValue != 0)
        {
            transform.postRotate(pitchValue / 11.37f, 1.0f, 0.0f, 0.0f);
        }
        if (rollValue != 0)
        {
            transform.postRotate(rollValue / 11.37f, 0.0f, 1.0f, 0.0f);
        }
        transform.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        posX = (short) x;
        posY = (short) y;
        posZ = (short) z;
        yaw = (short) yawValue;
        pitch = (short) pitchValue;
        rollAngle = (short) rollValue;
        eulerPlacement = true;
    }
    /**
     * This is the axis-angle form of placement. It clears eulerPlacement, so buildTransform and
     * renderShadow use axisAngle and its axis instead of yaw, pitch and roll.
     */
    public void setSpriteParams(final int x, final int y, final int z, final int angle, final int ax, final int ay, final int az)
    {
        if (parent != null)
        {
            return;
        }
        transform.setIdentity();
        transform.postTranslate(x / GameConfig.unitScale, y / GameConfig.unitScale, z / GameConfig.unitScale);
        if (angle != 0)
        {
            // The rotation is about the raw axis (ax, ay, az) and is skipped when angle is 0.
            transform.postRotate(angle / 11.37f, ax, ay, az);
        }
        // A fixed half turn about Z and then a quarter turn about X follow in every case.
        transform.postRotate(180.0f, 0.0f, 0.0f, 1.0f);
        transform.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        posX = (short) x;
        posY = (short) y;
        posZ = (short) z;
        axisAngle = (short) angle;
        axisX = (short) ax;
        axisY = (short) ay;
        axisZ = (short) az;
        eulerPlacement = false;
    }
    /**
     * render divides this value by 11.37, the same as the other angles, so it is not used as
     * degrees directly.
     */
    public void setSpin(final int degrees)
    {
        spin = (short) degrees;
    }
    public void setMirrored(final boolean mirrored)
    {
        this.mirrored = mirrored;
    }
    /**
     * Writes into t the transform of point index at level of this mesh's point tables, using the
     * stored placement without dividing positions by unitScale. savePos records the resulting
     * translation in lastPosX to lastPosZ, and billboard rebuilds t at that position facing the
     * camera heading. With neither set, two fixed quarter turns finish the transform; with savePos
     * and no billboard, those turns are skipped.
     */
    public void buildTransform(final Transform t, final int level, final int index, final boolean savePos, final boolean billboard)
    {
        t.setIdentity();
        t.postTranslate(posX, posY, posZ);
        if (eulerPlacement)
        {
            t.postRotate(yaw / 11.37f - 90.0f, 0.0f, 0.0f, 1.0f);
            if (pitch != 0)
            {
                t.postRotate(pitch / 11.37f, 1.0f, 0.0f, 0.0f);
            }
            if (rollAngle != 0)
            {
                t.postRotate(rollAngle / 11.37f, 0.0f, 1.0f, 0.0f);
            }
            // The Euler form negates the point's y, while the axis form below does not.
            t.postTranslate(MeshModel.coordX[meshIndex][level][index], -MeshModel.coordY[meshIndex][level][index], MeshModel.coordZ[meshIndex][level][index]);
        }
        else
        {
            if (axisAngle != 0)
            {
                t.postRotate(axisAngle / 11.37f, axisX, axisY, axisZ);
            }
            t.postTranslate(MeshModel.coordX[meshIndex][level][index], MeshModel.coordY[meshIndex][level][index], MeshModel.coordZ[meshIndex][level][index]);
        }
        // For example, in the axis form with angle 0, position (100, 50, 0) and point (10, 20, 5)
        // give lastPos (110, 70, 5).
        if (savePos)
        {
            t.get(MeshModel.matrixBuf);
            MeshModel.lastPosX = (short) MeshModel.matrixBuf[3];
            MeshModel.lastPosY = (short) MeshModel.matrixBuf[7];
            MeshModel.lastPosZ = (short) MeshModel.matrixBuf[11];
        }
        if (billboard)
        {
            t.get(MeshModel.matrixBuf);
            t.setIdentity();
            // The billboard keeps only the world position and then faces along the camera heading
            // (camYaw), dropping the model's own rotation.
            t.postTranslate(MeshModel.matrixBuf[3] / GameConfig.unitScale, MeshModel.matrixBuf[7] / GameConfig.unitScale, MeshModel.matrixBuf[11] / GameConfig.unitScale);
            t.postRotate(ResourceLoader.camYaw / 11.37f, 0.0f, 0.0f, 1.0f);
            t.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        }
        else if (!savePos)
        {
            // Reached only when neither billboard nor savePos is set.
            t.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
            t.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        }
    }
    /**
     * Draws the shared vertex buffer and strips of meshIndex with this instance's appearance and
     * transform; nothing is drawn when visible is false.
     */
    @Override
    public void render(final Graphics3D g3d)
    {
        if (!visible)
        {
            return;
        }
        Transform xform = null;
        // The spin and the mirror are applied to a shared scratch transform so the stored placement
        // is left unchanged.
        if (spin != 0 || mirrored)
        {
            // A mirrored model with zero spin still takes this branch, and the zero rotation
            // leaves the copy as it was.
            xform = MeshModel.tempTransform;
            xform.set(transform);
            xform.postRotate(spin / 11.37f, 0.0f, 1.0f, 0.0f);
        }
        else
        {
            xform = transform;
        }
        if (mirrored)
        {
            // A negative X scale mirrors the model across its local YZ plane.
            xform.postScale(-1.0f, 1.0f, 1.0f);
        }
        g3d.render(vertexBuffers[meshIndex], stripArrays[meshIndex], appearance, xform);
    }
    /**
     * Rebuilds this instance's own transform, replacing any placeAt result, to draw the mesh at
     * (px, py, pz) with a yaw, a pitch, a turn toward (targetX, targetY) and a scale. It draws
     * with colorOverride as the shared default colour and does not restore it, so other instances
     * of the mesh draw with that colour until it is set again.
     */
    public void renderScaled(final Graphics3D g3d, final int px, final int py, final int pz, final int yawAngle, final int pitchAngle, final int targetX, final int targetY, final float scaleX, final float scaleY, final float scaleZ, final int colorOverride)
    {
        if (!visible)
        {
            return;
        }
        // The atan2 result minus the yaw plus 1024 in TrigMath's angle units; its cosine and sine
        // feed buildMatrix.
        final int angleToTarget = TrigMath.atan2(px - targetX, py - targetY) - yawAngle + 1024;
        final int cosAngle = TrigMath.cos(angleToTarget);
        final int sinAngle = TrigMath.sin(angleToTarget);
        transform.setIdentity();
        transform.postTranslate(px / GameConfig.unitScale, py / GameConfig.unitScale, (pz + 0) / GameConfig.unitScale);
        transform.postRotate(yawAngle / 11.37f - 90.0f, 0.0f, 0.0f, 1.0f);
        if (pitchAngle != 0)
        {
            transform.postRotate(pitchAngle / 11.37f, 1.0f, 0.0f, 0.0f);
        }
        TrigMath.buildMatrix(1, cosAngle, sinAngle, MeshModel.matrixBuf);
        // The matrix passes through the shared tempTransform and is post-multiplied after the yaw
        // and pitch.
        tempTransform.set(MeshModel.matrixBuf);
        transform.postMultiply(tempTransform);
        // GameConfig.disableScaling skips the scale and leaves the mesh at unit size.
        if (!GameConfig.disableScaling)
        {
            transform.postScale(scaleX, scaleY, scaleZ);
        }
        transform.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        vertexBuffers[meshIndex].setDefaultColor(colorOverride);
        g3d.render(vertexBuffers[meshIndex], stripArrays[meshIndex], appearance, transform);
    }
    /**
     * Draws the mesh as a flat-coloured, untextured copy 20 units above the stored position,
     * turned toward (lightX, lightY), using the axis-angle fields rather than yaw, pitch or roll.
     * The instance's own transform is not touched, because TrigMath.tempTransformB holds the
     * result.
     */
    public void renderShadow(final Graphics3D g3d, final int lightX, final int lightY, final int colorOverride)
    {
        if (!visible)
        {
            return;
        }
        // The angle is offset by -1024 here, where renderScaled adds 1024.
        final int angleToTarget = TrigMath.atan2(posX - lightX, posY - lightY) - 1024;
        final int cosAngle = TrigMath.cos(angleToTarget);
        final int sinAngle = TrigMath.sin(angleToTarget);
        TrigMath.tempTransformB.setIdentity();
        TrigMath.tempTransformB.postTranslate(posX / GameConfig.unitScale, posY / GameConfig.unitScale, (posZ + 20) / GameConfig.unitScale);
        if (axisAngle != 0)
        {
            TrigMath.tempTransformB.postRotate(axisAngle / 11.37f, axisX, axisY, axisZ);
        }
        TrigMath.buildMatrix(1, cosAngle, sinAngle, MeshModel.matrixBuf);
        MeshModel.tempTransform.set(MeshModel.matrixBuf);
        TrigMath.tempTransformB.postMultiply(MeshModel.tempTransform);
        TrigMath.tempTransformB.postRotate(180.0f, 0.0f, 0.0f, 1.0f);
        TrigMath.tempTransformB.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        // The appearance is temporarily switched to alpha blending, no culling and no texture, and
        // restored after drawing, as is the mesh's shared default colour. Depth test is saved and
        // restored even though it is not changed here.
        final boolean prevDepthTest = appearance.getCompositingMode().isDepthTestEnabled();
        final int prevBlend = appearance.getCompositingMode().getBlending();
        appearance.getCompositingMode().setBlending(64);
        final int prevCull = appearance.getPolygonMode().getCulling();
        appearance.getPolygonMode().setCulling(PolygonMode.CULL_NONE);
        final Texture2D prevTex = appearance.getTexture(0);
        appearance.setTexture(0, null);
        // The default colour lives on the shared vertex buffer, so it is read back before the draw
        // and restored after it.
        final int prevColor = vertexBuffers[meshIndex].getDefaultColor();
        vertexBuffers[meshIndex].setDefaultColor(colorOverride);
        g3d.render(vertexBuffers[meshIndex], stripArrays[meshIndex], appearance, TrigMath.tempTransformB);
        vertexBuffers[meshIndex].setDefaultColor(prevColor);
        appearance.getPolygonMode().setCulling(prevCull);
        appearance.getCompositingMode().setBlending(prevBlend);
        appearance.getCompositingMode().setDepthTestEnable(prevDepthTest);
        appearance.setTexture(0, prevTex);
    }
}
