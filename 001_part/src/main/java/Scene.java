/*
 * Base object for 3D scene entries: it keeps a byte type tag and a visible flag, and its other
 * methods do nothing or return fixed values, with getRadius giving 12000 when
 * GameConfig.extendedView is set and 8500 otherwise.
 */
import javax.microedition.m3g.Graphics3D;

public class Scene {
    private byte type = 0;
    boolean visible = true;

    Scene(int type) {
        // Stored as a byte, so values outside -128 to 127 wrap; 200 reads back from getType as
        // -56.
        this.type = (byte) type;
    }

    int getType() {
        return this.type;
    }

    public void render(Graphics3D g3d) {
    }

    public void setSpriteParams(int x, int y, int z, int angle, int axisX, int axisY, int axisZ) {
    }

    public void setState(int state) {
    }

    public void setLevel(int level) {
    }

    public void setMeshData(int id, byte[] data) {
    }

    public void dispose() {
    }

    public int getDistance() {
        return 0;
    }

    public int getRadius() {
        return GameConfig.extendedView?12000:8500;
    }

    public int getLayer() {
        return 0;
    }

    public boolean isBillboard() {
        return false;
    }

    public void setSpin(int angle) {
    }

    public boolean isFinished() {
        return false;
    }

    public int getProgress() {
        return 0;
    }
}
