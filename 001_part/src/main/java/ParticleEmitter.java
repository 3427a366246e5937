/*
 * Runs a small pool of particles for one of five effect types, with configTable setting its sprite
 * layers and burst timing. Each frame calls updateParticles, which first runs tickEmitter to fix
 * how many particles may spawn this tick and rebuild the emitter transform, then ages each active
 * particle, respawning expired ones in place while the quota lasts and moving live ones by type.
 * renderParticles then draws the visible particles, as 3D sprites through the Effect chosen by
 * spriteIndex or, for type 2, as 2D image frames at a projected screen point. The dirty flag is
 * cleared at the end of each tick, set when any particle lives or spawns, and gates both rendering
 * and the next transform rebuild.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public class ParticleEmitter {
    /**
     * Fixed pool of 20 particles reused in place; startEmission must not ask for more than this.
     */
    private Pose[] particles = new Pose[20];
    /**
     * Only the first activeCount pool entries are updated and rendered.
     */
    private short activeCount = 0;
    public short type = 0;
    public short posX = 0;
    public short posY = 0;
    public short posZ = 0;
    public short offsetX = 0;
    public short offsetY = 0;
    public short offsetZ = 0;
    public short anchorX = 0;
    public short anchorY = 0;
    public short anchorZ = 0;
    public short prevAnchorX = 0;
    public short prevAnchorY = 0;
    public short prevAnchorZ = 0;
    public short yaw = 1024;
    public short pitch = 0;
    public short roll = 0;
    public short spawnX = 1024;
    public short spawnY = 0;
    public short burstMin;
    public short burstSize;
    public short cycleMask;
    public short cycleStart;
    /**
     * spawnedInBurst counts spawns since the cycle's start phase, quota caps spawns in the current
     * tick and spawnedThisTick counts them; tickEmitter resets the last two every tick.
     */
    private short spawnedInBurst = 0;
    private short quota = 0;
    private short spawnedThisTick = 0;
    /**
     * Stays set across ticks until updateParticle finds the quota or burst used up; tickEmitter
     * sets it again whenever the burst has room left.
     */
    private boolean emitting = false;
    private short tick = 0;
    public short layerCount = 1;
    public short spriteIndex = 0;
    public Effect[] sprites = null;
    public ScrollLayer bounds = null;
    public Image image = null;
    public Transform transform = new Transform();
    /**
     * Scratch buffer shared by every emitter and overwritten by each transform read, so its values
     * must be used before the next get.
     */
    public static float[] matrixBuffer = new float[16];
    public boolean paused = false;
    public boolean dirty = false;
    public int[] colors = null;
    // Per type: layer count, a pair of sprite parameters per layer, then burstMin, burstSize, cycleMask, cycleStart
    public static int[][] configTable = {
        {3, 3, 6, 4, 6, 5, 6, 1, 1, 1, 0},  // type 0: 3 layers
        {1, 6, -1, 3, 4, 3, 2},              // type 1: single layer
        {1, 1, 4, 7, 10, 3, 0},              // type 2: single layer
        {1, 7, -1, 3, 4, 3, 0},              // type 3: single layer
        {1, 6, -1, 3, 4, 3, 2}               // type 4: same as type 1
    };

    /**
     * Types 1 and 4 start with two preset opaque colours, type 3 with two zero colours for
     * setColor to fill, and type 2 takes ResourceLoader.particleImage; types 0 and 2 get no colour
     * array. Each configTable row then supplies the layer count, one Effect per layer built from a
     * pair of values, and the four burst values.
     */
    public ParticleEmitter(int emitterType) {
        int column = 0;
        switch(emitterType) {
        case 1:
            this.colors = new int[2];
            this.colors[0] = -256;
            this.colors[1] = -14848;
            break;
        case 2:
            this.image = ResourceLoader.particleImage;
            break;
        case 3:
            this.colors = new int[2];
            break;
        case 4:
            this.colors = new int[2];
            this.colors[0] = -256;
            this.colors[1] = -14848;
        }

        for(int index = 0; index < this.particles.length; ++index) {
            this.particles[index] = new Pose();
        }

        this.layerCount = (short)configTable[emitterType][0];
        ++column;
        this.sprites = new Effect[this.layerCount];

        for(int layer = 0; layer < this.layerCount; ++layer) {
            this.sprites[layer] = new Effect(configTable[emitterType][column + (layer * 2 + 0)],
                configTable[emitterType][column + (layer * 2 + 1)]);
        }

        // Skips past all sprite pairs. For type 0, 1 + 3 * 2 = 7, so burstMin reads 1, burstSize
        // 1, cycleMask 1 and cycleStart 0.
        column += this.layerCount * 2;
        this.burstMin = (short)configTable[emitterType][column + 0];
        this.burstSize = (short)configTable[emitterType][column + 1];
        this.cycleMask = (short)configTable[emitterType][column + 2];
        this.cycleStart = (short)configTable[emitterType][column + 3];
        this.type = (short)emitterType;
    }

    /**
     * Leaves the pool and sprites null, so no other method may be called on the emitter
     * afterwards.
     */
    public void dispose() {
        this.image = null;
        this.colors = null;

        for(int index = 0; index < this.particles.length; ++index) {
            this.particles[index] = null;
        }

        this.particles = null;

        for(int layer = 0; layer < this.layerCount; ++layer) {
            this.sprites[layer].dispose();
            this.sprites[layer] = null;
        }

        this.sprites = null;
    }

    /**
     * Must stay below layerCount, which is 3 for type 0 and 1 for all other types.
     */
    public void setSpriteIndex(int index) {
        this.spriteIndex = (short)index;
    }

    public void setOrientation(int yaw, int pitch, int roll, int spawnX, int spawnY) {
        this.yaw = (short)yaw;
        this.pitch = (short)pitch;
        this.roll = (short)roll;
        this.spawnX = (short)spawnX;
        this.spawnY = (short)spawnY;
    }

    public void setOffset(int posX, int posY, int posZ, int offsetX, int offsetY, int offsetZ) {
        this.posX = (short)posX;
        this.posY = (short)posY;
        this.posZ = (short)posZ;
        this.offsetX = (short)offsetX;
        this.offsetY = (short)offsetY;
        this.offsetZ = (short)offsetZ;
    }

    /**
     * Keeps the low 8 bits of each channel, so (255, 255, 0, 0) gives 0xFFFF0000; only types 1, 3
     * and 4 have a colour array, and it has slots 0 and 1.
     */
    public void setColor(int slot, int alpha, int red, int green, int blue) {
        this.colors[slot] = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
    }

    /**
     * Translates to pos, rotates by yaw about Z, negated pitch about Y and roll about X, then
     * translates by offset; a zero angle skips its rotation.
     */
    public void updateTransform() {
        this.transform.setIdentity();
        this.transform.postTranslate(this.posX, this.posY, this.posZ);

        if(this.yaw != 0) {
            this.transform.postRotate(this.yaw / 11.37F, 0.0F, 0.0F, 1.0F);
        }

        if(this.pitch != 0) {
            this.transform.postRotate(-this.pitch / 11.37F, 0.0F, 1.0F, 0.0F);
        }

        if(this.roll != 0) {
            this.transform.postRotate(this.roll / 11.37F, 1.0F, 0.0F, 0.0F);
        }

        this.transform.postTranslate(this.offsetX, this.offsetY, this.offsetZ);

        // Elements 3, 7 and 11 of the row-major matrix are its translation; type 2 keeps this
        // tick's and last tick's world position so advanceParticle can drag live particles along.
        if(this.type == 2) {
            this.prevAnchorX = this.anchorX;
            this.prevAnchorY = this.anchorY;
            this.prevAnchorZ = this.anchorZ;
            this.transform.get(matrixBuffer);
            this.anchorX = (short)matrixBuffer[3];
            this.anchorY = (short)matrixBuffer[7];
            this.anchorZ = (short)matrixBuffer[11];
        }
    }

    /**
     * tickEmitter must set the quota and clear dirty before particles are aged, since
     * updateParticle spends the quota and sets dirty again.
     */
    public void updateParticles() {
        this.tickEmitter();

        for(int index = 0; index < this.activeCount; ++index) {
            this.updateParticle(this.particles[index]);
        }
    }

    public void renderParticles(Graphics3D g3d) {
        if(!this.dirty) {
            return;
        } else {
            for(int index = 0; index < this.activeCount; ++index) {
                if(this.particles[index].getVisible()) {
                    this.renderParticle(this.particles[index], g3d);
                }
            }

        }
    }

    /**
     * Every particle is hidden and its index set to -1 so that, with a non-negative scaleFactor,
     * the next update treats it as expired and may respawn it.
     */
    public void startEmission(int count) {
        this.activeCount = (short)count;

        for(int index = 0; index < this.particles.length; ++index) {
            this.deactivateParticle(this.particles[index]);
            this.particles[index].index = -1;
        }

        this.tick = 0;
        this.emitting = false;
        this.spawnedInBurst = 0;
        this.dirty = false;
    }

    public void tickEmitter() {
        // With cycleMask 3, as in types 1, 3 and 4, phase runs 0, 1, 2, 3 and repeats.
        int phase = this.tick & this.cycleMask;
        this.spawnedThisTick = 0;
        this.quota = 0;

        if(!this.paused) {
            // For type 1 (burstMin 3, burstSize 4, cycleMask 3, cycleStart 2), phases 0 and 1
            // spawn nothing, phase 2 starts a burst with a random quota, and at phase 3 a burst
            // that has produced fewer than 3 gets a quota of exactly the shortfall.
            if(phase >= this.cycleStart) {
                if(phase == this.cycleStart) {
                    this.spawnedInBurst = 0;
                    this.emitting = true;
                }

                int remaining = this.burstSize - this.spawnedInBurst;

                if(remaining > 0) {
                    this.emitting = true;
                    this.quota = (short) TrigMath.randomRange(0, remaining);

                    // On the last phase of a cycle, the quota is raised so that at least
                    // burstMin particles are spawned in the burst.
                    if(phase == this.cycleMask && this.spawnedInBurst < this.burstMin) {
                        this.quota = (short)(this.burstMin - this.spawnedInBurst);
                    }
                }
            }
        } else {
            this.emitting = false;
        }

        // A particle alive last tick also keeps the transform current, so it follows the emitter
        // after emission stops.
        if(this.emitting || this.dirty) {
            this.updateTransform();
        }

        ++this.tick;
        // updateParticle sets this again, so after a full update dirty tells whether this tick
        // touched any particle.
        this.dirty = false;
    }

    public void spawnParticle(Pose particle) {
        // index serves as remaining life, reduced by scaleFactor each update; for type 0, with 6,
        // it runs 64, 58, ... 4, then -2, so the particle advances 10 times and expires on the
        // 11th update.
        particle.index = 64;

        switch(this.type) {
        case 0:
            particle.setRotation(0, 0, 0);
            particle.scaleFactor = 6;
            break;
        case 1: {
            particle.setRotation(0, 0, 10 - TrigMath.randomRange(0, 20));
            int speed = TrigMath.randomRange(20, 25);
            particle.setSpherical(speed, this.spawnX + 128 - TrigMath.randomRange(0, 256),
                this.spawnY + 256 - TrigMath.randomRange(0, 512));
            particle.setOffsetPolar(TrigMath.randomRange(0, 1), 0, 2048 - TrigMath.randomRange(0, 1024));
            // Faster particles age faster: speed 22 gives scaleFactor 11, so the life of 64 runs
            // out on the 6th update.
            particle.scaleFactor = (short)(speed >> 1);
            particle.scaleX = 4096;
            particle.scaleY = TrigMath.randomRange(3, 4) * 4096;
            particle.scaleZ = 4096;
            // Random values 0 to 3 pick colors[0] and 4 to 7 pick colors[1].
            particle.color = this.colors[TrigMath.randomRange(0, 8) >> 2];
            break;
        }
        case 2: {
            // Starts at the emitter's world position from updateTransform; rotationX to rotationZ
            // are used as a position by advanceParticle and renderParticle.
            particle.setRotation(this.anchorX, this.anchorY, this.anchorZ);
            int speed = TrigMath.randomRange(3, 8);
            particle.setSpherical(speed, this.spawnX + this.yaw, this.spawnY + this.pitch);
            particle.setOffsetPolar(TrigMath.randomRange(0, 1), 0, 1024);
            particle.scaleFactor = (short)speed;
            int scale = TrigMath.randomRange(1, 3) * 4096;
            particle.scaleX = scale;
            particle.scaleY = scale;
            particle.scaleZ = scale;
            break;
        }
        case 3: {
            particle.setRotation(0, 200 - TrigMath.randomRange(0, 400), TrigMath.randomRange(0, 200));
            int speed = TrigMath.randomRange(20, 25);
            particle.setSpherical(speed, this.spawnX, this.spawnY);
            particle.setOffsetPolar(0, 0, 0);
            particle.scaleFactor = (short)(speed >> 1);
            particle.scaleX = 4096;
            particle.scaleY = TrigMath.randomRange(3, 4) * 4096;
            particle.scaleZ = 4096;
            particle.color = this.colors[TrigMath.randomRange(0, 8) >> 2];
            break;
        }
        case 4: {
            particle.setRotation(0, 0, 10 - TrigMath.randomRange(0, 20));
            int speed = TrigMath.randomRange(20, 25);
            particle.setSpherical(speed, this.spawnX + 128 - TrigMath.randomRange(0, 256),
                this.spawnY + 256 - TrigMath.randomRange(0, 512));
            particle.setOffsetPolar(TrigMath.randomRange(0, 1), 0, 2048 - TrigMath.randomRange(0, 1024));
            particle.scaleFactor = (short)(speed >> 1);
            particle.scaleX = 4096;
            particle.scaleY = TrigMath.randomRange(3, 4) * 4096;
            particle.scaleZ = 4096;
            particle.color = this.colors[TrigMath.randomRange(0, 8) >> 2];
        }
        }

        particle.frame = 0;
        particle.setVisible(true);
    }

    public void updateParticle(Pose particle) {
        particle.index -= particle.scaleFactor;

        // An expired particle is respawned in the same slot only while this tick's quota and the
        // burst size both leave room; otherwise it stays hidden.
        if(particle.index < 0) {
            this.deactivateParticle(particle);

            if(this.spawnedThisTick >= this.quota || this.spawnedInBurst >= this.burstSize) {
                this.emitting = false;
            }

            if(this.emitting) {
                this.dirty = true;
                this.spawnParticle(particle);
                ++this.spawnedInBurst;
                ++this.spawnedThisTick;
            }
        } else {
            this.dirty = true;
            this.advanceParticle(particle);
        }
    }

    public void deactivateParticle(Pose particle) {
        particle.setVisible(false);
    }

    public void advanceParticle(Pose particle) {
        // 4096 is unit scale, since rendering divides scales by 4096; the targets 57344, 69632 and
        // 81920 are 14, 17 and 20 times that.
        int unitScale = 4096;
        int targetScaleY = 57344;

        switch(this.type) {
        case 0:
            // At index 58 frame is 4 * 6 >> 6 = 0 and at index 4 it is 4 * 60 >> 6 = 3, so type 0
            // steps through frames 0 to 3.
            particle.frame = (short)(4 * (64 - particle.index) >> 6);
            break;
        case 2: {
            // Scale eases toward 12288 by the fraction (64 - index) / 64 of life used, the same
            // value on all three axes.
            unitScale = particle.scaleX + ((12288 - particle.scaleX) * (64 - particle.index) >> 6);
            particle.scaleX = unitScale;
            particle.scaleY = unitScale;
            particle.scaleZ = unitScale;
            particle.frame = (short)(3 * (64 - particle.index) >> 6);
            particle.dirX += particle.offsetX;
            particle.dirY += particle.offsetY;
            particle.dirZ += particle.offsetZ;
            // dir acts as a velocity that gains offset each tick; shifting right by 12 adds a
            // 1/4096 share of it to the position.
            particle.rotationX += particle.dirX >> 12;
            particle.rotationY += particle.dirY >> 12;
            particle.rotationZ += particle.dirZ >> 12;
            // follow the emitter's anchor movement
            particle.rotationX += 7 * (this.anchorX - this.prevAnchorX) >> 3;
            particle.rotationY += 7 * (this.anchorY - this.prevAnchorY) >> 3;
            particle.rotationZ += 7 * (this.anchorZ - this.prevAnchorZ) >> 3;
            break;
        }
        // Type 1 sets its own target and falls through to the type 4 code, which changes the
        // target again only for type 4.
        case 1:
            targetScaleY = 69632;
        case 4: {
            if(this.type == 4) {
                targetScaleY = 81920;
            }

            // For type 1 with scaleY 12288 at index 53, growth is (69632 - 12288) * 11 >> 6 =
            // 9856, so scaleY becomes 22144; X and Z return to unit scale each tick.
            int growth = (targetScaleY - particle.scaleY) * (64 - particle.index) >> 6;
            particle.scaleX = unitScale;
            particle.scaleY += growth;
            particle.scaleZ = unitScale;
            particle.dirX += particle.offsetX;
            particle.dirY += particle.offsetY;
            particle.dirZ += particle.offsetZ;
            particle.rotationX += particle.dirX >> 12;
            particle.rotationY += particle.dirY >> 12;
            particle.rotationZ += particle.dirZ >> 12;
            break;
        }
        // Type 3 keeps the default target 57344 and otherwise shares the type 1 and 4 growth and
        // motion.
        case 3: {
            int growth = (targetScaleY - particle.scaleY) * (64 - particle.index) >> 6;
            particle.scaleX = unitScale;
            particle.scaleY += growth;
            particle.scaleZ = unitScale;
            particle.dirX += particle.offsetX;
            particle.dirY += particle.offsetY;
            particle.dirZ += particle.offsetZ;
            particle.rotationX += particle.dirX >> 12;
            particle.rotationY += particle.dirY >> 12;
            particle.rotationZ += particle.dirZ >> 12;
        }
        }
    }

    public void renderParticle(Pose particle, Graphics3D g3d) {
        if(!particle.getVisible()) {
            return;
        } else {
            Effect effect = this.sprites[this.spriteIndex];

            switch(this.type) {
            case 0: {
                // Type 0 draws at the emitter's own world position divided by
                // GameConfig.worldScale, so its particles differ only in frame; the sprite is
                // turned by the emitter heading and then by an angle from that heading to the
                // camera via TrigMath.atan2.
                this.transform.get(matrixBuffer);
                effect.transform.setIdentity();
                effect.transform.postTranslate(matrixBuffer[3] / GameConfig.worldScale,
                    matrixBuffer[7] / GameConfig.worldScale,
                    matrixBuffer[11] / GameConfig.worldScale);
                int dx = ResourceLoader.cameraPosX - (int)matrixBuffer[3];
                int dy = ResourceLoader.cameraPosY - (int)matrixBuffer[7];
                int dz = ResourceLoader.cameraPosZ - (int)matrixBuffer[11];
                int facing = TrigMath.normalizeAngle(TrigMath.normalizeAngle(this.yaw + this.spawnX) + 4096 - TrigMath.atan2(dx, dy));
                effect.transform.postRotate((float)(this.yaw + this.spawnX) / 11.37F, 0.0F, 0.0F, 1.0F);
                effect.transform.postRotate(90.06157F, 0.0F, 1.0F, 0.0F);

                if(facing != 0) {
                    effect.transform.postRotate((float)facing / 11.37F, 0.0F, 0.0F, 1.0F);
                }

                effect.renderSequence(g3d, 0, particle.frame);
                break;
            }
            case 1:
            case 4:
                // The particle position goes through the emitter transform, then only the
                // resulting translation is kept, so the emitter's rotation moves the particle
                // without turning the sprite; orientation comes from the yaw values and size from
                // scale over 4096.
                effect.transform.set(this.transform);
                effect.transform.postTranslate((float)particle.rotationX, (float)particle.rotationY, (float)particle.rotationZ);
                effect.transform.get(matrixBuffer);
                effect.transform.setIdentity();
                effect.transform.postTranslate(matrixBuffer[3] / GameConfig.worldScale,
                    matrixBuffer[7] / GameConfig.worldScale,
                    matrixBuffer[11] / GameConfig.worldScale);
                effect.transform.postRotate((float)(this.yaw + particle.yaw - 1024) / 11.37F, 0.0F, 0.0F, 1.0F);
                effect.transform.postScale((float)particle.scaleX / 4096.0F, (float)particle.scaleY / 4096.0F,
                    (float)particle.scaleZ / 4096.0F);
                effect.model.setDefaultColor(particle.color);
                effect.render(g3d);
                break;
            case 2: {
                // Type 2 has no 3D model: it draws an image frame at the screen centre shifted by
                // TrigMath.offsetX and offsetY as they stand after computeSteering, lowered by
                // bandHeight, with anchor 3, HCENTER | VCENTER, centring the frame there.
                TrigMath.computeSteering(ResourceLoader.cameraScale, ResourceLoader.projW, ResourceLoader.projH, ResourceLoader.viewportWidth, ResourceLoader.viewportHeight,
                    ResourceLoader.camFwdX, ResourceLoader.camFwdZ, ResourceLoader.camSinPitch, ResourceLoader.camUpX, ResourceLoader.camUpY, ResourceLoader.camUpZ, ResourceLoader.camSinYaw, ResourceLoader.camNegCosYaw, ResourceLoader.camZero, ResourceLoader.cameraPosX, ResourceLoader.cameraPosY,
                    ResourceLoader.cameraPosZ, particle.rotationX, particle.rotationY, particle.rotationZ);

                if(this.image != null) {
                    // frame selects a 32x32 frame in a 2-column sheet: bit 0 picks the column and
                    // the remaining bits pick the row.
                    ResourceLoader.graphics.drawRegion(this.image, (particle.frame & 1) * 32, (particle.frame >> 1) * 32, 32, 32, 0, (ResourceLoader.screenWidth >> 1) + TrigMath.offsetX,
                        ResourceLoader.bandHeight + (ResourceLoader.view3DHeight >> 1) - TrigMath.offsetY, 3);
                }
                break;
            }
            case 3: {
                // Placement matches types 1 and 4, but the camera-facing angle is applied negated
                // about the Y axis before scaling.
                effect.transform.set(this.transform);
                effect.transform.postTranslate((float)particle.rotationX, (float)particle.rotationY, (float)particle.rotationZ);
                effect.transform.get(matrixBuffer);
                effect.transform.setIdentity();
                effect.transform.postTranslate(matrixBuffer[3] / GameConfig.worldScale,
                    matrixBuffer[7] / GameConfig.worldScale,
                    matrixBuffer[11] / GameConfig.worldScale);
                int dx = ResourceLoader.cameraPosX - (int)matrixBuffer[3];
                int dy = ResourceLoader.cameraPosY - (int)matrixBuffer[7];
                int dz = ResourceLoader.cameraPosZ - (int)matrixBuffer[11];
                int facing = TrigMath.normalizeAngle(TrigMath.normalizeAngle(this.yaw + particle.yaw) + 4096 - TrigMath.atan2(dx, dy));
                effect.transform.postRotate((float)(this.yaw + particle.yaw - 1024) / 11.37F, 0.0F, 0.0F, 1.0F);

                if(facing != 0) {
                    effect.transform.postRotate((float)(-facing) / 11.37F, 0.0F, 1.0F, 0.0F);
                }

                effect.transform.postScale((float)particle.scaleX / 4096.0F, (float)particle.scaleY / 4096.0F,
                    (float)particle.scaleZ / 4096.0F);
                effect.model.setDefaultColor(particle.color);
                effect.render(g3d);
            }
            }

        }
    }
}
