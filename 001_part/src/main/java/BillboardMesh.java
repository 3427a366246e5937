/*
 * Builds and draws flat textured meshes for a 3D scene through the M3G API. A caller constructs a
 * mesh with its size and offset flags. It then fills in the sheet and frame data with setSize and,
 * for mesh types 1 and 2, with setUv or setFrameScale. buildMesh runs one of three builders into
 * the static scratch arrays and copies them into a VertexBuffer; initAppearance comes after it
 * because it needs that buffer. Meshes of one type share a TriangleStripArray in the static meshes
 * table. Drawing goes through renderPosed, renderWith or renderBetween, and setTextureOffset
 * shifts the texture to one frame of the sheet between draws.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class BillboardMesh
{

    /**
     * Indexed by mesh type 0 to 2 and filled lazily by buildMesh. Each entry is created with the
     * vertex count of the first mesh built for that slot and is reused by later ones. This works
     * because each builder always returns the same count: 4, 9 or 6.
     */
    public static TriangleStripArray[] meshes = null;

    private byte type;
    private short width;
    private short height;
    private short flags = 0;
    /**
     * Shift added to the horizontal (Y) coordinate of the quad corners. It is half the width when
     * flags bit 2 is set, which puts one vertical edge on the origin.
     */
    private short offsetX = 0;
    /**
     * Same shift for the vertical (Z) coordinate, set by flags bit 1; only buildQuads reads either
     * offset.
     */
    private short offsetY = 0;
    /**
     * Frame rectangle inside the texture sheet, in sheet pixels; the builders turn it into texture
     * coordinates through uvScaleX and uvScaleY.
     */
    private short frameX;
    private short frameY;
    private short frameWidth;
    private short frameHeight;
    /**
     * Sheet size in pixels. If both are 0, uvRange stays 0 and buildMesh adds no texture
     * coordinates.
     */
    private short sheetWidth;
    private short sheetHeight;
    /**
     * Distance of the inner centre-line points from the bottom and top edges in buildFan.
     */
    private short depth;
    /**
     * Sheet pixel positions for the last three buildFan vertices: uvWidth/uvHeight for the
     * seventh, uvX/uvY for the eighth, uvEndX/uvEndY for the ninth.
     */
    private short uvX;
    private short uvY;
    private short uvWidth;
    private short uvHeight;
    private short uvEndX;
    private short uvEndY;
    /**
     * Pixel position of the pivot point inside the frame, used only by buildPivotQuads.
     */
    private short scaleX;
    private short scaleY;
    /**
     * Static scratch shared by all instances: a builder fills it, and buildMesh copies it into a
     * VertexArray and clears it. One mesh's build must therefore finish before another mesh starts
     * one.
     */
    private static short[] vertexData;
    private static short[] uvData;
    /**
     * Larger of the two sheet sides, used as the divisor that brings texture coordinates into
     * 0..1; a 64x32 sheet gives 64.
     */
    private int uvRange;
    /**
     * Integer factors that stretch the shorter sheet side to uvRange. A 64x32 sheet gives 1 and 2,
     * so pixel row 32 becomes 64, and 64/64 gives 1.0.
     */
    private int uvScaleX = 1;
    private int uvScaleY = 1;
    static float[] matrixScratch = new float[16];
    private Transform cachedTransform;
    private Transform transform = new Transform();
    private static Transform scratchTransform = new Transform();
    public VertexBuffer vertexBuffer = null;
    public IndexBuffer indexBuffer = null;
    public Appearance appearance = null;
    /**
     * Written to the vertex buffer by initAppearance only when there is no texture;
     * setDefaultColor can change it before or after buildMesh.
     */
    public int defaultColor = 0xffffff00;
    public TextureSlot texSlot = null;

    public BillboardMesh()
    {
    }

    /**
     * Releases the texture slot and detaches every component from the appearance and the vertex
     * buffer. Afterwards transform is null, so renderPosed must not be called again. Calling
     * dispose twice is allowed, since each branch checks for null first.
     */
    public void dispose()
    {
        if (texSlot != null)
        {
            texSlot.release();
            texSlot = null;
        }
        if (appearance != null)
        {
            appearance.setCompositingMode(null);
            appearance.setPolygonMode(null);
            appearance.setMaterial(null);
            appearance.setTexture(0, null);
            appearance = null;
        }
        if (vertexBuffer != null)
        {
            vertexBuffer.setNormals(null);
            vertexBuffer.setColors(null);
            vertexBuffer.setPositions(null, 0.0F, null);
            vertexBuffer.setTexCoords(0, null, 0.0F, null);
            vertexBuffer = null;
        }
        transform = null;
        cachedTransform = null;
    }

    /**
     * Example: width 300, height 600 and flags 1 give offsetY 300, so buildQuads spans Z from 0 to
     * 600 and the bottom edge sits on the origin.
     */
    public BillboardMesh(int type, int width, int height, int flags)
    {
        this.type = (byte) type;
        this.width = (short) width;
        this.height = (short) height;
        this.flags = (short) flags;
        if ((flags & 2) != 0)
        {
            offsetX = (short) (this.width >> 1);
        }
        if ((flags & 1) != 0)
        {
            offsetY = (short) (this.height >> 1);
        }
    }

    public int getType()
    {
        return type;
    }

    /**
     * Must run before buildMesh, because the builders read the frame and sheet fields and uvRange.
     * uvRange becomes the larger sheet side; when the sides are equal it keeps sheetWidth.
     */
    public void setSize(int frameX, int frameY, int frameWidth, int frameHeight, int sheetWidth, int sheetHeight)
    {
        this.frameX = (short) frameX;
        this.frameY = (short) frameY;
        this.frameWidth = (short) frameWidth;
        this.frameHeight = (short) frameHeight;
        this.sheetWidth = (short) sheetWidth;
        this.sheetHeight = (short) sheetHeight;
        uvRange = this.sheetWidth;
        if (sheetWidth > sheetHeight)
        {
            uvRange = sheetWidth;
        }
        else if (sheetWidth < sheetHeight)
        {
            uvRange = sheetHeight;
        }
    }

    /**
     * Only read by buildFan (mesh type 1).
     */
    public void setUv(int depth, int uvX, int uvY, int uvWidth, int uvHeight, int uvEndX, int uvEndY)
    {
        this.depth = (short) depth;
        this.uvX = (short) uvX;
        this.uvY = (short) uvY;
        this.uvWidth = (short) uvWidth;
        this.uvHeight = (short) uvHeight;
        this.uvEndX = (short) uvEndX;
        this.uvEndY = (short) uvEndY;
    }

    /**
     * Only read by buildPivotQuads (mesh type 2).
     */
    public void setFrameScale(int scaleX, int scaleY)
    {
        this.scaleX = (short) scaleX;
        this.scaleY = (short) scaleY;
    }

    /**
     * Picks a builder by type and copies its vertices into a new VertexBuffer. Positions are 3
     * short components scaled by 1/GameConfig.unitScale. Texture coordinates are 2 shorts scaled
     * by 1/uvRange, so sheet pixel times uvScale over uvRange lands in 0..1. Each call makes a
     * fresh buffer, so calling it again rebuilds the geometry.
     */
    public void buildMesh()
    {
        int vertexCount;
        switch (type)
        {
            default:
            case 0:
                vertexCount = buildQuads();
                break;

            case 1:
                vertexCount = buildFan();
                break;

            case 2:
                vertexCount = buildPivotQuads();
                break;
        }
        vertexBuffer = new VertexBuffer();
        VertexArray positions = new VertexArray(vertexCount, 3, 2);
        positions.set(0, vertexCount, vertexData);
        vertexBuffer.setPositions(positions, 1.0F / GameConfig.unitScale, null);
        vertexData = null;
        // With no sheet size, uvRange is 0, so texture coordinates are skipped rather than scaled
        // by 1/0. uvData then stays allocated until the next build.
        if (uvRange > 0)
        {
            VertexArray texCoords = new VertexArray(vertexCount, 2, 2);
            texCoords.set(0, vertexCount, uvData);
            vertexBuffer.setTexCoords(0, texCoords, 1.0F / uvRange, null);
            uvData = null;
        }
        // No per-vertex colours, so the buffer's default colour applies; initAppearance sets it
        // when there is no texture.
        vertexBuffer.setColors(null);
        // One slot per mesh type 0..2; any other type builds the plain quad and shares slot 0.
        if (meshes == null)
        {
            meshes = new TriangleStripArray[3];
        }
        byte slot = type;
        if ((type < 0) || (type > 2))
        {
            slot = 0;
        }
        // one shared strip layout per mesh type
        if (meshes[slot] == null)
        {
            int[] stripLengths = new int[1];
            stripLengths[0] = vertexCount;
            // Offset 0 with a single strip length means implicit indices 0 to vertexCount-1, drawn
            // as one strip.
            meshes[slot] = new TriangleStripArray(0, stripLengths);
        }
        indexBuffer = meshes[slot];
        transform.setIdentity();
    }

    /**
     * Writes four vertices in the X=0 plane, with Y horizontal and Z vertical. The order is
     * top-right, bottom-right, top-left, bottom-left, so the strip forms two triangles covering
     * the quad. The arrays have room for 10 vertices and 4 are used; the return value is the
     * vertex count.
     */
    public int buildQuads()
    {
        // The scale factors are recomputed here from uvRange; a zero sheet side sets them to 0
        // instead of dividing by zero.
        if (sheetWidth > 0 && sheetHeight > 0)
        {
            uvScaleX = uvRange / sheetWidth;
            uvScaleY = uvRange / sheetHeight;
        }
        else
        {
            uvScaleX = 0;
            uvScaleY = 0;
        }
        int index = 0;
        vertexData = null;
        uvData = null;
        vertexData = new short[30];
        uvData = new short[20];
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = (short) ((width >> 1) + offsetX);
        vertexData[index * 3 + 2] = (short) ((height >> 1) + offsetY);
        // The top edge maps to frameY and the right edge to frameX + frameWidth. A frame at x 32
        // with width 32 on a 64x32 sheet gives u = 64 * 1, which the 1/64 scale turns into 1.0.
        uvData[index * 2 + 0] = (short) ((frameX + frameWidth) * uvScaleX);
        uvData[index * 2 + 1] = (short) (frameY * uvScaleY);
        index++;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = (short) ((width >> 1) + offsetX);
        vertexData[index * 3 + 2] = (short) (-(height >> 1) + offsetY);
        uvData[index * 2 + 0] = (short) ((frameX + frameWidth) * uvScaleX);
        uvData[index * 2 + 1] = (short) ((frameY + frameHeight) * uvScaleY);
        index++;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = (short) (-(width >> 1) + offsetX);
        vertexData[index * 3 + 2] = (short) ((height >> 1) + offsetY);
        uvData[index * 2 + 0] = (short) (frameX * uvScaleX);
        uvData[index * 2 + 1] = (short) (frameY * uvScaleY);
        index++;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = (short) (-(width >> 1) + offsetX);
        vertexData[index * 3 + 2] = (short) (-(height >> 1) + offsetY);
        uvData[index * 2 + 0] = (short) (frameX * uvScaleX);
        uvData[index * 2 + 1] = (short) ((frameY + frameHeight) * uvScaleY);
        index++;
        return index;
    }

    /**
     * Nine vertices: the four corners of buildQuads without the offsets, then the last corner
     * again, so the strip's next triangles have zero area. Next come points on the vertical centre
     * line and one point pushed 10 units along -X. For Effect type 8 (height 80, depth 35) the
     * centre-line points sit at Z = -40 + 35 = -5 and 40 - 35 = 5.
     */
    public int buildFan()
    {
        if (sheetWidth > 0 && sheetHeight > 0)
        {
            uvScaleX = uvRange / sheetWidth;
            uvScaleY = uvRange / sheetHeight;
        }
        else
        {
            uvScaleX = 0;
            uvScaleY = 0;
        }
        short depth = this.depth;
        vertexData = null;
        uvData = null;
        vertexData = new short[30];
        uvData = new short[20];
        int index = 0;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = (short) (width >> 1);
        vertexData[index * 3 + 2] = (short) (height >> 1);
        uvData[index * 2 + 0] = (short) ((frameX + frameWidth) * uvScaleX);
        uvData[index * 2 + 1] = (short) (frameY * uvScaleY);
        index++;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = (short) (width >> 1);
        vertexData[index * 3 + 2] = (short) -(height >> 1);
        uvData[index * 2 + 0] = (short) ((frameX + frameWidth) * uvScaleX);
        uvData[index * 2 + 1] = (short) ((frameY + frameHeight) * uvScaleY);
        index++;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = (short) -(width >> 1);
        vertexData[index * 3 + 2] = (short) (height >> 1);
        uvData[index * 2 + 0] = (short) (frameX * uvScaleX);
        uvData[index * 2 + 1] = (short) (frameY * uvScaleY);
        index++;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = (short) -(width >> 1);
        vertexData[index * 3 + 2] = (short) -(height >> 1);
        uvData[index * 2 + 0] = (short) (frameX * uvScaleX);
        uvData[index * 2 + 1] = (short) ((frameY + frameHeight) * uvScaleY);
        index++;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = (short) -(width >> 1);
        vertexData[index * 3 + 2] = (short) -(height >> 1);
        uvData[index * 2 + 0] = (short) (frameX * uvScaleX);
        uvData[index * 2 + 1] = (short) ((frameY + frameHeight) * uvScaleY);
        index++;
        // This vertex and the next share a position but take different texture coordinates: the
        // bottom middle of the frame, then the uvWidth/uvHeight pixel.
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = 0;
        vertexData[index * 3 + 2] = (short) (-(height >> 1) + depth);
        uvData[index * 2 + 0] = (short) ((frameX + (frameWidth >> 1)) * uvScaleX);
        uvData[index * 2 + 1] = (short) ((frameY + frameHeight) * uvScaleY);
        index++;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = 0;
        vertexData[index * 3 + 2] = (short) (-(height >> 1) + depth);
        uvData[index * 2 + 0] = (short) (uvWidth * uvScaleX);
        uvData[index * 2 + 1] = (short) (uvHeight * uvScaleY);
        index++;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = 0;
        vertexData[index * 3 + 2] = (short) ((height >> 1) - depth);
        uvData[index * 2 + 0] = (short) (uvX * uvScaleX);
        uvData[index * 2 + 1] = (short) (uvY * uvScaleY);
        index++;
        // The last vertex lies on the centre line but 10 units out along -X, so it alone leaves
        // the quad's plane.
        vertexData[index * 3 + 0] = -10;
        vertexData[index * 3 + 1] = 0;
        vertexData[index * 3 + 2] = 0;
        uvData[index * 2 + 0] = (short) (uvEndX * uvScaleX);
        uvData[index * 2 + 1] = (short) (uvEndY * uvScaleY);
        index++;
        return index;
    }

    /**
     * Six vertices: three corners, then a pivot point placed inside the quad where pixel (scaleX,
     * scaleY) sits inside the frame. The bottom-left corner follows, moved 10 units along -X, then
     * the bottom-right corner again.
     */
    public int buildPivotQuads()
    {
        // For Effect type 0 (width 100, 32x32 frame, setFrameScale(3, 12)), px = -50 +
        // (int)(300/32.0) = -41 and py = 50 - (int)(1200/32.0) = 13. The pivot takes texture pixel
        // (frameX + 3, frameY + 12).
        int px = -(width >> 1) + (int) (((float) (scaleX * width)) / frameWidth);
        int py = (height >> 1) - (int) (((float) (scaleY * height)) / frameHeight);
        if (sheetWidth > 0 && sheetHeight > 0)
        {
            uvScaleX = uvRange / sheetWidth;
            uvScaleY = uvRange / sheetHeight;
        }
        else
        {
            uvScaleX = 0;
            uvScaleY = 0;
        }
        vertexData = null;
        uvData = null;
        vertexData = new short[30];
        uvData = new short[20];
        int index = 0;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = (short) (width >> 1);
        vertexData[index * 3 + 2] = (short) (height >> 1);
        uvData[index * 2 + 0] = (short) ((frameX + frameWidth) * uvScaleX);
        uvData[index * 2 + 1] = (short) (frameY * uvScaleY);
        index++;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = (short) (width >> 1);
        vertexData[index * 3 + 2] = (short) -(height >> 1);
        uvData[index * 2 + 0] = (short) ((frameX + frameWidth) * uvScaleX);
        uvData[index * 2 + 1] = (short) ((frameY + frameHeight) * uvScaleY);
        index++;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = (short) -(width >> 1);
        vertexData[index * 3 + 2] = (short) (height >> 1);
        uvData[index * 2 + 0] = (short) (frameX * uvScaleX);
        uvData[index * 2 + 1] = (short) (frameY * uvScaleY);
        index++;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = (short) px;
        vertexData[index * 3 + 2] = (short) py;
        uvData[index * 2 + 0] = (short) ((frameX + scaleX) * uvScaleX);
        uvData[index * 2 + 1] = (short) ((frameY + scaleY) * uvScaleY);
        index++;
        // Only this vertex leaves the X=0 plane, so the X scale in Effect.aimAtTarget stretches
        // this corner out while the others stay put.
        vertexData[index * 3 + 0] = -10;
        vertexData[index * 3 + 1] = (short) -(width >> 1);
        vertexData[index * 3 + 2] = (short) -(height >> 1);
        uvData[index * 2 + 0] = (short) (frameX * uvScaleX);
        uvData[index * 2 + 1] = (short) ((frameY + frameHeight) * uvScaleY);
        index++;
        vertexData[index * 3 + 0] = 0;
        vertexData[index * 3 + 1] = (short) (width >> 1);
        vertexData[index * 3 + 2] = (short) -(height >> 1);
        uvData[index * 2 + 0] = (short) ((frameX + frameWidth) * uvScaleX);
        uvData[index * 2 + 1] = (short) ((frameY + frameHeight) * uvScaleY);
        index++;
        return index;
    }

    /**
     * Must run after buildMesh, because without a texture it writes defaultColor into
     * vertexBuffer. M3G CompositingMode enables depth test and depth write by default, so only the
     * disabling calls are made, and depth write is touched only while the test stays on. blendMode
     * and cullingMode go straight to CompositingMode.setBlending and PolygonMode.setCulling, so
     * they must be those classes' constants.
     */
    public void initAppearance(int blendMode, int cullingMode, boolean perspectiveCorrect, boolean depthTest, boolean depthWrite)
    {
        appearance = new Appearance();
        PolygonMode polygonMode = new PolygonMode();
        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setBlending(blendMode);
        if (depthTest == false)
        {
            compositingMode.setDepthTestEnable(depthTest);
        }
        if (depthTest && depthWrite == false)
        {
            compositingMode.setDepthWriteEnable(depthWrite);
        }
        polygonMode.setPerspectiveCorrectionEnable(perspectiveCorrect);
        polygonMode.setCulling(cullingMode);
        appearance.setCompositingMode(compositingMode);
        appearance.setPolygonMode(polygonMode);
        appearance.setMaterial(null);
        appearance.setFog(null);
        if (texSlot != null && texSlot.texture != null)
        {
            appearance.setTexture(0, texSlot.texture);
        }
        else
        {
            vertexBuffer.setDefaultColor(defaultColor);
        }
    }

    /**
     * Stores the colour for initAppearance and, once buildMesh has made a buffer, applies it at
     * once.
     */
    public void setDefaultColor(int color)
    {
        defaultColor = color;
        if (vertexBuffer != null)
        {
            vertexBuffer.setDefaultColor(defaultColor);
        }
    }

    /**
     * Shifts the texture by a pixel offset using the vertices' scaling. On a 64x32 sheet, offset
     * (32, 16) becomes translation (32*1/64, 16*2/64) = (0.5, 0.5). Without a texture it does
     * nothing.
     */
    public void setTextureOffset(int texOffsetX, int texOffsetY)
    {
        if (texSlot != null && texSlot.texture != null)
        {
            texSlot.texture.setTranslation((float) (texOffsetX * uvScaleX) / uvRange, (float) (texOffsetY * uvScaleY) / uvRange, 0.0F);
            appearance.setTexture(0, texSlot.texture);
        }
    }

    /**
     * Overwrites the texture's whole transform with TrigMath.tempTransformA, replacing the
     * translation from setTextureOffset; Effect calls it after each frame draw.
     */
    public void resetTextureTransform()
    {
        if (texSlot != null && texSlot.texture != null)
        {
            texSlot.texture.setTransform(TrigMath.tempTransformA);
        }
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * Rebuilds the stored transform on each call. M3G post-multiplies, so the rotations act on the
     * mesh first, in X, Y, Z order, and the translation places it last. The Y angle is negated,
     * and zero X or Y angles skip their rotation. Example: rotZ 1024 turns the mesh about 90
     * degrees about Z.
     */
    public void renderPosed(Graphics3D g3d, int posX, int posY, int posZ, int rotY, int rotZ, int rotX)
    {
        transform.setIdentity();
        transform.postTranslate(posX / GameConfig.unitScale, posY / GameConfig.unitScale, posZ / GameConfig.unitScale);
        // angles use 4096 units per turn; 11.37 converts them to degrees
        transform.postRotate(rotZ / 11.37F, 0.0F, 0.0F, 1.0F);
        if (rotY != 0)
        {
            transform.postRotate(-rotY / 11.37F, 0.0F, 1.0F, 0.0F);
        }
        if (rotX != 0)
        {
            transform.postRotate(rotX / 11.37F, 1.0F, 0.0F, 0.0F);
        }
        g3d.render(vertexBuffer, indexBuffer, appearance, transform);
    }

    /**
     * Draws with the caller's transform and leaves the stored one untouched. Effect passes its own
     * per-instance transform here, so many effects can share one mesh.
     */
    public void renderWith(Graphics3D g3d, Transform transform)
    {
        g3d.render(vertexBuffer, indexBuffer, appearance, transform);
    }

    /**
     * Points the mesh from (x1,y1,z1) towards the second point. Yaw comes from the x/y delta, pitch
     * from the horizontal distance and the height difference. The squared sum can overflow int
     * when the distances exceed about 32000 units.
     */
    public void renderBetween(Graphics3D g3d, int x1, int y1, int z1, int x2, int y2, int z2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dz = z2 - z1;
        int yaw = TrigMath.atan2(dx, dy);
        // The pitch goes into renderPosed's rotY slot and the yaw into rotZ, with no X rotation.
        renderPosed(g3d, x1, y1, z1, TrigMath.atan2(TrigMath.intSqrt(dx * dx + dy * dy), dz), yaw, 0);
    }
}
