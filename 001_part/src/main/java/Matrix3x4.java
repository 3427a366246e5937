/**
 * Holds an affine transform in 12-bit fixed point, where 4096 stands for 1.0: nine rotation-scale
 * entries and a translation column. setScale, setTranslation and setRotationX/Y overwrite every
 * field. scale, rotateX and rotateY build their step in the static scratch matrix and
 * post-multiply it into this one, so the new step acts on points before the existing transform.
 * scratch is a single static object shared by every instance.
 */
public class Matrix3x4 {

	static Matrix3x4 scratch = new Matrix3x4();
	public int m00;
	public int m10;
	public int m20;
	public int m01;
	public int m11;
	public int m21;
	public int m02;
	public int m12;
	public int m22;
	public int tx;
	public int ty;
	public int tz;

	Matrix3x4() { reset(); }

	void reset() {
		this.m00 = 4096;
		this.m10 = 0;
		this.m20 = 0;
		this.m01 = 0;
		this.m11 = 4096;
		this.m21 = 0;
		this.m02 = 0;
		this.m12 = 0;
		this.m22 = 4096;
		this.tx = 0;
		this.ty = 0;
		this.tz = 0;
	}

	/**
	 * Computes this = this × other row by row. Each row's old entries are cached in r0..r2 because
	 * the row is overwritten while still needed. Sums are shifted right 12, so 4096*4096 >> 12
	 * keeps 1.0 × 1.0 at 4096.
	 */
	void multiply(Matrix3x4 other) {
		int o00 = other.m00;
		int o10 = other.m10;
		int o20 = other.m20;
		int o01 = other.m01;
		int o11 = other.m11;
		int o21 = other.m21;
		int o02 = other.m02;
		int o12 = other.m12;
		int o22 = other.m22;
		int otx = other.tx;
		int oty = other.ty;
		int otz = other.tz;
		int r0 = this.m00;
		int r1 = this.m01;
		int r2 = this.m02;
		this.m00 = r0 * o00 + r1 * o10 + r2 * o20 >> 12;
		this.m01 = r0 * o01 + r1 * o11 + r2 * o21 >> 12;
		this.m02 = r0 * o02 + r1 * o12 + r2 * o22 >> 12;
		// The new translation is this rotation applied to other's translation, plus the old
		// translation.
		this.tx = (r0 * otx + r1 * oty + r2 * otz >> 12)
				+ this.tx;
		r0 = this.m10;
		r1 = this.m11;
		r2 = this.m12;
		this.m10 = r0 * o00 + r1 * o10 + r2 * o20 >> 12;
		this.m11 = r0 * o01 + r1 * o11 + r2 * o21 >> 12;
		this.m12 = r0 * o02 + r1 * o12 + r2 * o22 >> 12;
		this.ty = (r0 * otx + r1 * oty + r2 * otz >> 12)
				+ this.ty;
		r0 = this.m20;
		r1 = this.m21;
		r2 = this.m22;
		this.m20 = r0 * o00 + r1 * o10 + r2 * o20 >> 12;
		this.m21 = r0 * o01 + r1 * o11 + r2 * o21 >> 12;
		this.m22 = r0 * o02 + r1 * o12 + r2 * o22 >> 12;
		this.tz = (r0 * otx + r1 * oty + r2 * otz >> 12)
				+ this.tz;
	}

	void setScale(int sx, int sy, int sz) {
		this.m00 = sx;
		this.m20 = 0;
		this.m10 = 0;
		this.m01 = 0;
		this.m02 = 0;
		this.m11 = sy;
		this.m12 = 0;
		this.m21 = 0;
		this.m22 = sz;
		this.tx = 0;
		this.ty = 0;
		this.tz = 0;
	}

	void scale(int sx, int sy, int sz) {
		scratch.reset();
		// Inputs are 8-bit fixed point, and ×4096>>8 converts them to 12-bit. For example, 256
		// becomes 4096 and 128 becomes 2048.
		scratch.setScale(sx * 4096 >> 8, sy * 4096 >> 8, sz * 4096 >> 8);
		this.multiply(scratch);
	}

	void setTranslation(int x, int y, int z) {
		this.m00 = 4096;
		this.m10 = 0;
		this.m20 = 0;
		this.m01 = 0;
		this.m11 = 4096;
		this.m21 = 0;
		this.m02 = 0;
		this.m12 = 0;
		this.m22 = 4096;
		// Shifting left 4 stores translation at 16 times the given units, so x = 10 gives tx =
		// 160.
		this.tx = x << 4;
		this.ty = y << 4;
		this.tz = z << 4;
	}

	/**
	 * angle uses 4096 units per turn. cos and ±sin fill the y-z block, and x passes through
	 * unchanged.
	 */
	void setRotationX(int angle) {
		int sin = TrigMath.sin(angle);
		int cos = TrigMath.cos(angle);
		this.m00 = 4096;
		this.m10 = 0;
		this.m20 = 0;
		this.m01 = 0;
		this.m11 = cos;
		this.m21 = sin;
		this.m02 = 0;
		this.m12 = -sin;
		this.m22 = cos;
		this.tx = 0;
		this.ty = 0;
		this.tz = 0;
	}

	void setRotationY(int angle) {
		int sin = TrigMath.sin(angle);
		int cos = TrigMath.cos(angle);
		this.m00 = cos;
		this.m10 = sin;
		this.m20 = 0;
		this.m01 = -sin;
		this.m11 = cos;
		this.m21 = 0;
		this.m02 = 0;
		this.m12 = 0;
		this.m22 = 4096;
		this.tx = 0;
		this.ty = 0;
		this.tz = 0;
	}

	void rotateX(int angle) {
		scratch.reset();
		scratch.setRotationX(angle);
		this.multiply(scratch);
	}

	void rotateY(int angle) {
		scratch.reset();
		scratch.setRotationY(angle);
		this.multiply(scratch);
	}
}
