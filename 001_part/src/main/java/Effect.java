/*
 * Places animated sprite effects in the 3D scene, each drawing a BillboardMesh shared by all
 * effects of its type. The constructor calls loadType, which creates the type's mesh and texture
 * slot in MODELS from its TYPE_DATA row. loadAll then builds geometry and appearance for every
 * created mesh, so it must run before the first render. On each draw, render advances a tick-based
 * animation through the FRAME_DATA tables and shows the current frame by shifting the mesh's
 * texture. For mesh type 2, aimAtTarget rebuilds the transform from the player's car.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * A scene object that draws one shared BillboardMesh model using its own transform and an optional frame
 * animation.
 */
public class Effect extends Scene
{

    public static float[] matrixScratch = new float[16];
    /**
     * Row in TYPE_DATA and slot in MODELS.
     */
    int typeIndex;
    /**
     * World position, set through setSpriteParams; aimAtTarget and the aims-at-player draw read
     * it.
     */
    public int x;
    public int y;
    public int z;
    public int angle;
    public int axisX;
    public int axisY;
    public int axisZ;
    public int fixedAngle;
    public BillboardMesh model;
    public Transform transform = null;
    public boolean aimsAtPlayer = false;
    /**
     * Only gates aimAtTarget for mesh type 2; frame playback runs regardless.
     */
    public boolean animating = true;
    /**
     * Set by setFrames. Without it, render draws the mesh with no texture offset and no frame
     * advance.
     */
    public boolean animated = false;
    /**
     * Each type row is {model params, extra params}. The model params are: mesh type, width,
     * height, offset flags, frame x, frame y, frame width, frame height, texture id, texture flag,
     * blend mode, culling mode, perspective flag, depth test flag and depth write flag. The extra
     * params are the setFrameScale pair for mesh type 2 and the setUv seven for mesh type 1. For
     * mesh type 0, the first extra value picks whether the mesh is aimed at the player's car.
     */
    public static final int[][][] TYPE_DATA =
    {
        {
            {
                2, 100, 100, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 1, 0
            },
            {
                3, 12
            }
        },
        {
            {
                0, 80, 80, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 0, 0
            },
            {
                0
            }
        },
        {
            {
                0, 300, 600, 1, 0, 0, 20, 32, 2, 0, 65, 162, 1, 0, 0
            },
            {
                1
            }
        },
        {
            {
                0, 50, 150, 1, 0, 0, 9, 16, 8, 0, 65, 162, 0, 0, 0
            },
            {
                0
            }
        },
        {
            {
                0, 50, 150, 1, 0, 0, 9, 16, 10, 0, 65, 162, 0, 0, 0
            },
            {
                0
            }
        },
        {
            {
                0, 50, 150, 1, 0, 0, 9, 16, 10, 0, 65, 162, 0, 0, 0
            },
            {
                0
            }
        },
        {
            {
                0, 10, 4, 2, 0, 0, 0, 0, -1, 0, 68, 162, 0, 0, 0
            },
            {
                0
            }
        },
        {
            {
                0, 50, 3, 2, 0, 0, 0, 0, -1, 0, 65, 162, 0, 0, 0
            },
            {
                0
            }
        },
        {
            {
                1, 80, 80, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 0, 0
            },
            {
                35, 15, 12, 15, 18, 0, 15
            }
        },
        {
            {
                0, 500, 250, 0, 0, 0, 64, 32, 11, 1, 64, 162, 1, 0, 0
            },
            {
                0
            }
        },
        {
            {
                0, 100, 100, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 1, 0
            },
            {
                0
            }
        },
        {
            {
                0, 10, 10, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 0, 0
            },
            {
                0
            }
        },
        {
            {
                0, 10, 10, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 0, 0
            },
            {
                0
            }
        }
    };
    /**
     * Twenty slots, of which only the first TYPE_DATA.length (13) are used. An entry is shared by
     * every Effect of its type, and it holds no geometry until loadAll runs.
     */
    public static BillboardMesh[] MODELS = new BillboardMesh[20];
    /**
     * Each set holds three arrays: pixel offsets as (x, y) pairs, a frame table of (offset index,
     * ticks) pairs, and sequences as (first frame, frame count) pairs. An offset index of -1, as
     * in set 5, makes renderFrame skip drawing, so that frame is a gap.
     */
    public static final int[][][] FRAME_DATA =
    {
        {
            {
                0, 0
            },
            {
                0, 5
            },
            {
                0, 1
            }
        },
        {
            {
                32, 0
            },
            {
                0, 5
            },
            {
                0, 1
            }
        },
        {
            {
                0, 0, 20, 0, 40, 0
            },
            {
                0, 1, 1, 1, 2, 1
            },
            {
                0, 3
            }
        },
        {
            {
                0, 0, 32, 0, 0, 32, 32, 32
            },
            {
                0, 1, 1, 1, 2, 1, 3, 1
            },
            {
                0, 4
            }
        },
        {
            {
                0, 0, 32, 0, 64, 0, 96, 0
            },
            {
                0, 1, 1, 1, 2, 1, 3, 1
            },
            {
                0, 4
            }
        },
        {
            {
                0, 0, 32, 0
            },
            {
                0, 15, -1, 15, 1, 20
            },
            {
                0, 3
            }
        },
        {
            {
                0, 0, 9, 0, 18, 0, 0, 16, 9, 16
            },
            {
                0, 1, 1, 1, 2, 1, 3, 1, 4, 1
            },
            {
                0, 5
            }
        },
        {
            {
                64, 0, 0, 32, 64, 32, 0, 0, 64, 64, 0, 96, 64, 96, 0, 64
            },
            {
                0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1, 7, 1
            },
            {
                0, 8
            }
        },
        {
            {
                0, 0, 32, 0
            },
            {
                0, 1, 1, 1
            },
            {
                0, 2
            }
        }
    };
    private int[] frameOffsets = null;
    private int[] frameDurations = null;
    private int[] sequences = null;
    /**
     * Never changed in this class, so render always plays sequence 0; renderSequence can draw
     * frames of other sequences.
     */
    private int sequenceIndex = 0;
    private int frameIndex = 0;
    /**
     * Ticks spent on the current frame; advanceFrame counts it up from 0 to the frame's duration.
     */
    private int frameTicks = 0;
    /**
     * scaleX and scaleZ stay 1 here and multiply aimAtTarget's X and Z scale.
     */
    private float scaleX = 1.0F;
    /**
     * +1 or -1; aimAtTarget uses it as the Y scale to mirror the mesh.
     */
    private float facing = 1.0F;
    private float scaleZ = 1.0F;
    private float scaleY = 1.0F;
    private float depthScale = 1.0F;
    private float spriteScale = 1.0F;
    /**
     * Eased value used as the X scale in aimAtTarget; it is kept at 0.01 or above.
     */
    private float smoothedDistance = 0.01F;
    /**
     * Target for smoothedDistance: four times the player's shown speed while in range, decaying
     * otherwise.
     */
    private float speed = 0.01F;
    private boolean moving = false;
    /**
     * Eased rotation about Z, in 4096-per-turn units.
     */
    private int heading = 0;
    private int pendingHeading = 0;

    /**
     * Loads the type first so that MODELS[typeIndex] exists before it is picked up; the mesh has
     * no geometry until loadAll runs. A negative frameSet leaves the effect without animation.
     */
    public Effect(int typeIndex, int frameSet)
    {
        super(1);
        loadType(typeIndex);
        transform = new Transform();
        transform.setIdentity();
        this.typeIndex = typeIndex;
        this.model = MODELS[this.typeIndex];
        // TYPE_DATA row 2 has 1 here, so effects of that type are drawn through renderBetween.
        if (TYPE_DATA[typeIndex][0][0] == 0)
        {
            setAimsAtPlayer(TYPE_DATA[typeIndex][1][0] != 0);
        }
        if (frameSet >= 0)
        {
            setFrames(FRAME_DATA[frameSet][0], FRAME_DATA[frameSet][1], FRAME_DATA[frameSet][2]);
        }
    }

    /**
     * Disposes the shared mesh of this type and clears its MODELS slot. A later effect of this
     * type then gets a new mesh from loadType, which needs loadAll again. model is normally the
     * same object, so its second dispose finds the fields already cleared.
     */
    public void dispose()
    {
        frameOffsets = null;
        frameDurations = null;
        sequences = null;
        transform = null;
        if (MODELS != null)
        {
            if (MODELS[typeIndex] != null)
            {
                MODELS[typeIndex].dispose();
            }
            MODELS[typeIndex] = null;
        }
        if (model != null)
        {
            model.dispose();
        }
        model = null;
    }

    public void setAimsAtPlayer(boolean aimsAtPlayer)
    {
        this.aimsAtPlayer = aimsAtPlayer;
    }

    /**
     * Rebuilds the transform as translate then rotate, so the mesh turns about its own origin
     * before being placed. Mesh type 2 overwrites this transform in aimAtTarget.
     */
    public void setSpriteParams(int x, int y, int z, int angle, int axisX, int axisY, int axisZ)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        transform.setIdentity();
        transform.postTranslate(this.x / GameConfig.unitScale, this.y / GameConfig.unitScale, this.z / GameConfig.unitScale);
        this.angle = angle;
        this.axisX = axisX;
        this.axisY = axisY;
        this.axisZ = axisZ;
        // With a negative axisZ, fixedAngle is 4096 - angle, so 1024 gives 3072; otherwise it
        // equals angle.
        if (axisZ < 0)
        {
            this.fixedAngle = 4096 - this.angle;
        }
        else
        {
            this.fixedAngle = this.angle;
        }
        // Skipping angle 0 also allows a zero axis, because M3G rejects a zero axis only with a
        // non-zero angle.
        if (angle != 0)
        {
            transform.postRotate(angle / 11.37F, axisX, axisY, axisZ);
        }
    }

    /**
     * Stores references to the tables, not copies, so edits to a FRAME_DATA set show up in every
     * effect using it. frameIndex is not reset.
     */
    public void setFrames(int[] offsets, int[] durations, int[] seqs)
    {
        this.frameOffsets = offsets;
        this.frameDurations = durations;
        this.sequences = seqs;
        animated = true;
    }

    public void setLevel(int level)
    {
    }

    public Transform getTransform()
    {
        return transform;
    }

    /**
     * Creates the type's mesh once; later calls find MODELS[typeIndex] set. A row whose model
     * params are not 15 long is cleared to null instead. Only the mesh type, size, offset flags,
     * texture id and texture flag are used here; loadAll reads the rest.
     */
    public static void loadType(int typeIndex)
    {
        if (TYPE_DATA[typeIndex][0].length == 15)
        {
            if (MODELS[typeIndex] == null)
            {
                MODELS[typeIndex] = new BillboardMesh(TYPE_DATA[typeIndex][0][0], TYPE_DATA[typeIndex][0][1], TYPE_DATA[typeIndex][0][2], TYPE_DATA[typeIndex][0][3]);
                boolean hasTexture = false;
                if (TYPE_DATA[typeIndex][0][9] != 0)
                {
                    hasTexture = true;
                }
                MODELS[typeIndex].texSlot = TextureSlot.create(2, TYPE_DATA[typeIndex][0][8], hasTexture, true, 241, 241, false, false);
            }
        }
        else
        {
            TYPE_DATA[typeIndex] = null;
        }
    }

    /**
     * Builds each created mesh in the order it needs: size (from the texture slot's width and
     * height, or 0 without a slot), the type-specific extras, buildMesh, then initAppearance,
     * which needs the vertex buffer. Each call rebuilds all created meshes from scratch.
     */
    public static void loadAll()
    {
        for (int typeIndex = 0; typeIndex < TYPE_DATA.length; ++typeIndex)
        {
            if (MODELS[typeIndex] != null)
            {
                MODELS[typeIndex].setSize(TYPE_DATA[typeIndex][0][4], TYPE_DATA[typeIndex][0][5], TYPE_DATA[typeIndex][0][6], TYPE_DATA[typeIndex][0][7], MODELS[typeIndex].texSlot == null ? 0 : MODELS[typeIndex].texSlot.width, MODELS[typeIndex].texSlot == null ? 0 : MODELS[typeIndex].texSlot.height);
                switch (MODELS[typeIndex].getType())
                {
                    case 1:
                        MODELS[typeIndex].setUv(TYPE_DATA[typeIndex][1][0], TYPE_DATA[typeIndex][1][1], TYPE_DATA[typeIndex][1][2], TYPE_DATA[typeIndex][1][3], TYPE_DATA[typeIndex][1][4], TYPE_DATA[typeIndex][1][5], TYPE_DATA[typeIndex][1][6]);
                        break;

                    case 2:
                        MODELS[typeIndex].setFrameScale(TYPE_DATA[typeIndex][1][0], TYPE_DATA[typeIndex][1][1]);
                        break;
                }
                MODELS[typeIndex].buildMesh();
                MODELS[typeIndex].initAppearance(TYPE_DATA[typeIndex][0][10], TYPE_DATA[typeIndex][0][11], TYPE_DATA[typeIndex][0][12] != 0, TYPE_DATA[typeIndex][0][13] != 0, TYPE_DATA[typeIndex][0][14] != 0);
            }
        }
    }

    /**
     * A frame stays for duration + 1 calls: the counter climbs from 0 and the frame changes on the
     * call where it reaches the duration. Set 2 gives each frame duration 1, so its three frames
     * change every second call and wrap after the third. frameIndex counts within the sequence,
     * and adding the sequence start gives the frame-table row.
     */
    public void advanceFrame()
    {
        int frame = frameIndex + sequences[sequenceIndex * 2 + 0];
        int duration = frameDurations[frame * 2 + 1];
        int count = sequences[sequenceIndex * 2 + 1];
        if (frameTicks >= duration)
        {
            ++frameIndex;
            if (frameIndex >= count)
            {
                frameIndex = 0;
            }
            frameTicks = 0;
        }
        else
        {
            ++frameTicks;
        }
    }

    /**
     * frame indexes the offset pairs, and anything outside them, such as -1, draws nothing. The
     * texture is shifted before drawing and reset afterwards. A later draw of this shared mesh
     * that sets no offset, such as render's unanimated branch, therefore does not inherit it.
     */
    public void renderFrame(Graphics3D g3d, int frame)
    {
        if (frame < 0 || frame >= frameOffsets.length / 2)
        {
            return;
        }
        if (model.getType() == 2 && animating)
        {
            aimAtTarget();
        }
        model.setTextureOffset(frameOffsets[frame * 2 + 0], frameOffsets[frame * 2 + 1]);
        if (aimsAtPlayer)
        {
            // In this mode the mesh is aimed from the effect's position towards the player's car
            // instead of using the stored transform.
            model.renderBetween(g3d, x, y, z, ResourceLoader.player.posX, ResourceLoader.player.posY, ResourceLoader.player.posZ);
        }
        else
        {
            model.renderWith(g3d, transform);
        }
        model.resetTextureTransform();
    }

    /**
     * Maps the current frame through the frame table's first column to an offset pair.
     */
    public void renderCurrent(Graphics3D g3d)
    {
        renderFrame(g3d, frameDurations[(frameIndex + sequences[sequenceIndex * 2 + 0]) * 2 + 0]);
    }

    /**
     * Same lookup for any sequence and frame, without advancing.
     */
    public void renderSequence(Graphics3D g3d, int sequence, int frame)
    {
        renderFrame(g3d, frameDurations[(frame + sequences[sequence * 2 + 0]) * 2 + 0]);
    }

    /**
     * Advances before drawing, so the very first call already counts one tick.
     */
    public void render(Graphics3D g3d)
    {
        if (animated)
        {
            advanceFrame();
            renderCurrent(g3d);
        }
        else
        {
            model.renderWith(g3d, transform);
        }
    }

    public int getRadius()
    {
        return GameConfig.highDetail ? 3000 : 2000;
    }

    /**
     * Rebuilds the transform from the player on each call. It eases a heading towards the
     * direction opposite the player's heading, and it stretches the mesh along X by a smoothed
     * speed. With buildPivotQuads, that stretch moves only the vertex at X = -10.
     */
    public void aimAtTarget()
    {
        int shownSpeed = ResourceLoader.player.displaySpeed;
        int dx = ResourceLoader.player.posX - x;
        int dy = ResourceLoader.player.posY - y;
        int dz = ResourceLoader.player.posZ - z + (model.getHeight() >> 1);
        // 2048 is half of a 4096-unit turn, so targetAngle points opposite the player's heading.
        int targetAngle = TrigMath.normalizeAngle(ResourceLoader.player.heading) + 2048;
        // Component of (dx, dy) along targetAngle. The + binds tighter than >>, so the whole sum
        // is shifted, which divides it by 4096.
        int along = dx * TrigMath.cos(targetAngle) + dy * TrigMath.sin(targetAngle) >> 12;
        // Inside the window -300 < along < 800, with a non-zero shown speed, the speed target
        // becomes four times the shown speed.
        if (along < 800 && along > -300 && shownSpeed > 0)
        {
            moving = true;
            speed = shownSpeed << 2;
        }
        else
        {
            // Decays by 5/8 per call: 40 becomes 25, then 15.6. After 8 calls it drops below 1,
            // where it resets to 0.01 and moving ends.
            speed = speed * 5.0F / 8.0F;
            if (speed < 1.0F)
            {
                speed = 0.01F;
                moving = false;
            }
        }
        // Weighted average with 10/16 weight on speed: from 0.01 with speed 40 it gives (0.06 +
        // 400) / 16, about 25.0.
        smoothedDistance = (smoothedDistance * 6.0F + speed * 10.0F) / 16.0F;
        // Closes 10/16 of the wrapped gap on each call, so a gap of 1600 adds 1000.
        heading += TrigMath.wrapAngle(targetAngle - heading) * 10 / 16;
        // facing is re-chosen only while stopped, so the mirrored side holds during movement. The
        // sign of the wrapped angle between the effect-to-player direction and targetAngle picks
        // +1 or -1.
        if (!moving)
        {
            if (TrigMath.wrapAngle(TrigMath.normalizeAngle(TrigMath.atan2(dx, dy)) + 4096 - TrigMath.normalizeAngle(TrigMath.normalizeAngle(ResourceLoader.player.heading) + 2048)) < 0)
            {
                facing = 1.0F;
            }
            else
            {
                facing = -1.0F;
            }
        }
        transform.setIdentity();
        transform.postTranslate(x / GameConfig.unitScale, y / GameConfig.unitScale, z / GameConfig.unitScale);
        transform.postRotate(heading / 11.37F, 0.0F, 0.0F, 1.0F);
        // Values under 1 drop to 0.01 before being used as the X scale.
        if (smoothedDistance < 1.0F)
        {
            smoothedDistance = 0.01F;
        }
        // The Y scale is facing, so -1 mirrors the mesh left to right.
        transform.postScale(smoothedDistance * scaleX, facing, scaleZ);
    }
}
