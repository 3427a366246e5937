/**
 * Carries placement data for one object: an index, short rotation angles, 12-bit scale factors
 * defaulting to 4096 (1.0), a colour, a frame field and a visibility flag. setSpherical and
 * setOffsetPolar turn polar inputs into Cartesian parts with TrigMath, so TrigMath.loadTables must
 * have run first.
 */
public class Pose {

	public static int count = 0;
	public short index = -1;
	public short scaleFactor = 1;
	public short rotationX = 0;
	public short rotationY = 0;
	public short rotationZ = 0;
	public short flagA = 0;
	public short flagB = 0;
	public short flagC = 0;
	public int yaw = 0;
	public int pitch = 0;
	public int length = 0;
	public int dirX = 0;
	public int dirY = 0;
	public int dirZ = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	public int offsetZ = 0;
	public short extraA = 0;
	public short frame = 0;
	public int scaleX = 4096;
	public int scaleY = 4096;
	public int scaleZ = 4096;
	public int color = 0;
	public boolean visible = false;

	public void setRotation(int x, int y, int z) {
		this.rotationX = (short) x;
		this.rotationY = (short) y;
		this.rotationZ = (short) z;
	}

	/**
	 * Each component is radius times a 12-bit TrigMath value, so it carries a factor of 4096. dirZ
	 * depends on elevation alone.
	 */
	public void setSpherical(int radius, int azimuth, int elevation) {
		this.length = radius;
		this.yaw = azimuth;
		this.pitch = elevation;
		this.dirX = radius * TrigMath.cos(azimuth);
		this.dirY = radius * TrigMath.sin(azimuth);
		this.dirZ = radius * TrigMath.sin(elevation);
	}

	public void setOffsetPolar(int dist, int angle, int height) {
		this.offsetX = dist * TrigMath.cos(angle);
		this.offsetY = dist * TrigMath.sin(angle);
		this.offsetZ = dist * TrigMath.sin(height);
	}

	public void setVisible(boolean visible) { this.visible = visible; }

	public boolean getVisible() { return this.visible; }

}
