/*
 * Integer trigonometry and geometry helpers. sin, cos and atan2 read sineTable and atanTable,
 * which stay null until loadTables fills them from the "/math" archive, so loadTables must run
 * first. Interpolation, wrapping, a seeded xorshift generator and point-in-polygon tests work on
 * plain ints. computeSteering and computeOffsets return their results through the static fields
 * offsetX/offsetY and resultX/resultY/resultZ. Each call overwrites those fields, so they must be
 * read before the next call.
 */
import javax.microedition.m3g.Transform;

// Angles use 4096 units per full turn; trigonometric results are 12-bit fixed point.
class TrigMath {

	public static Transform tempTransformA = new Transform(), tempTransformB = new Transform();
	public static Matrix3x4 matrix = new Matrix3x4();
	public static int scratch[] = new int[1];
	public static short sineTable[] = null;
	public static byte atanTable[] = null;
	/**
	 * atan2 scales the smaller-to-larger ratio to 0..512 with this value, so atanTable must have
	 * at least 513 entries; the index is 512 when both components are equal.
	 */
	public static int atanScale = 512;
	static long rngState0;
	static long rngState1;
	static long rngState2;
	static long rngState3;

	/**
	 * The steps run in a fixed order: open the archive, point the read buffer at entry 0 and read
	 * shorts, clear the buffer, then do the same for entry 1 as bytes, and close the archive last.
	 */
	public static void loadTables() {
		ResourceLoader.loadArchive("/math", true);
		ResourceLoader.setReadBuffer(ResourceLoader.readArchiveEntry(0, false));
		sineTable = ResourceLoader.readShortArray();
		ResourceLoader.clearReadBuffer();
		ResourceLoader.setReadBuffer(ResourceLoader.readArchiveEntry(1, false));
		atanTable = ResourceLoader.readByteArray();
		ResourceLoader.clearReadBuffer();
		ResourceLoader.closeArchive();
	}

	/**
	 * Subtracting a quarter turn and masking makes sin read the same quarter-wave table as cos.
	 * The table is indexed 0..1024, so it needs 1025 entries. For example, sin(1024) reads
	 * sineTable[0], the same entry as cos(0).
	 */
	public static int sin(int angle) {
		angle = angle - 1024 & 4095;
		if (angle < 0)
			angle += 4096;
		if (angle <= 1024)
			return sineTable[angle];
		if (angle <= 2048)
			return -sineTable[2048 - angle];
		if (angle <= 3072)
			return -sineTable[angle - 2048];
		if (angle <= 4096)
			return sineTable[4096 - angle];
		else
			return 0;
	}

	public static int cos(int angle) {
		// The masked angle is folded into the first quadrant by symmetry. For example, cos(1500)
		// falls in the second branch and returns -sineTable[548].
		angle &= 4095;
		if (angle < 0)
			angle += 4096;
		if (angle <= 1024)
			return sineTable[angle];
		if (angle <= 2048)
			return -sineTable[2048 - angle];
		if (angle <= 3072)
			return -sineTable[angle - 2048];
		if (angle <= 4096)
			return sineTable[4096 - angle];
		else
			return 0;
	}

	/**
	 * Returns the direction of vector (x, y) in 4096 units per turn by picking the octant from the
	 * signs and the larger component, then looking up the ratio. For example, x = 100 and y = 50
	 * give index 50*512/100 = 256 and the result atanTable[256]*2. x = 0 gives exactly 1024 or
	 * 3072. The component times 512 must fit an int.
	 */
	public static int atan2(int x, int y) {
		if (x == 0) {
			if (y >= 0) {
				return 1024;
			} else {
				return 3072;
			}
		} else if (x > 0) {
			if (y >= 0) {
				if (x >= y) {
					y = y * atanScale / x;
					return (atanTable[y] & 0xff) << 1;
				} else {
					x = x * atanScale / y;
					return 1024 - ((atanTable[x] & 0xff) << 1);
				}
			} else {
				y = -y;
				if (x >= y) {
					y = y * atanScale / x;
					return 4096 - ((atanTable[y] & 0xff) << 1);
				} else {
					x = x * atanScale / y;
					return 3072 + ((atanTable[x] & 0xff) << 1);
				}
			}
		} else {
			x = -x;
			if (y >= 0) {
				if (x >= y) {
					y = y * atanScale / x;
					return 2048 - ((atanTable[y] & 0xff) << 1);
				} else {
					x = x * atanScale / y;
					return 1024 + ((atanTable[x] & 0xff) << 1);
				}
			} else {
				y = -y;
				if (x >= y) {
					y = y * atanScale / x;
					return 2048 + ((atanTable[y] & 0xff) << 1);
				} else {
					x = x * atanScale / y;
					return 3072 - ((atanTable[x] & 0xff) << 1);
				}
			}
		}
	}

	/**
	 * Adds or subtracts whole turns until the magnitude is at most 2048, giving a signed angle.
	 * For example, 3000 becomes -1096 and -5000 becomes -904.
	 */
	static int wrapAngle(int angle) {
		while ((angle >= 0 ? angle : -angle) > 2048) {
			angle += -1 * (angle >= 0 ? 1 : -1) * 4096;
		}
		return angle;
	}

	/**
	 * Returns the midpoint index going forward from from to to on a ring of size entries. For
	 * example, from 6 to 2 with size 8 gives (2+8+6)>>1 = 8, which wraps to 0, the middle of 7, 0,
	 * 1.
	 */
	static int wrapIndex(int from, int to, int size) {
		int unused = 0;
		if (to == from) {
			to = from;
		} else if (to > from) {
			to = to + from >> 1;
		} else {
			to = (to + size + from) >> 1;
		}

		if (to > size - 1) {
			to -= size;
		}
		if (to < 0) {
			to += size;
		}
		return to;
	}

	/**
	 * percent (0..100) is scaled by 10 against a 1024 denominator, and the angle moves the short
	 * way round. For example, from 100 to 4000 gives delta 196 with sign -1, and percent 50 yields
	 * 100 + (-98000 >> 10) = 4.
	 */
	static int interpolateAngle(int from, int to, int percent) {
		int low = from < to ? from : to;
		int high = from > to ? from : to;
		int sign = 1;
		int delta = high - low;
		if (delta > 2048) {
			delta = 4096 - delta;
			sign = -1;
		}
		percent *= 10;
		if (from == high) {
			percent = 1024 - percent;
		}
		return wrapAngle(low + (sign * (delta * percent) >> 10));
	}

	/**
	 * percent 100 gives 1000/1024 of the span. For example, lerp(0, 1024, 100) is 1000.
	 */
	static int lerp(int from, int to, int percent) {
		return from + ((to - from) * (percent * 10) >> 10);
	}

	/**
	 * fraction is 12-bit, so 4096 returns to and 2048 the midpoint.
	 */
	static int lerpFixed(int from, int to, int fraction) {
		return from + ((to - from) * fraction >> 12);
	}

	static int addAngles(int first, int second) { return wrapAngle(first + second); }

	static int subtractAngles(int first, int second) { return wrapAngle(first - second); }

	/**
	 * Returns the signed difference wrapped by wrapAngle. For example, (100, 4000) gives 196.
	 */
	static int angleDistance(int first, int second) {
		first = wrapAngle(first - second);
		return first > 2048 ? 4096 - first : first;
	}

	/**
	 * Unlike wrapAngle, the result lies in 0..4095. For example, -100 becomes 3996.
	 */
	static int normalizeAngle(int angle) {
		while (angle < 0)
			angle += 0x1000;
		return angle & 0xfff;
	}

	/**
	 * Subtracts successive counts from (value+1)/2 until the remainder no longer exceeds the
	 * count. For example, 16 gives 8, 8, 7, 5, 2 and stops at root 4. 10 gives 3, and 0 gives 0.
	 */
	public static int intSqrt(int value) {
		int root = 0;
		for (value = value + 1 >> 1; value > root; value -= root++) {
			;
		}
		return root;
	}

	/**
	 * Fills a row-major 4x4 float matrix whose third column is (scale*x, scale*y, scale)/4096. For
	 * example, scale 4096 and x = 10 give out[2] = 10. out needs at least 16 slots.
	 */
	public static void buildMatrix(int scale, int x, int y, float[] out) {
		out[0] = 1;
		out[1] = 0;
		out[2] = (float) (scale * x) / 4096;
		out[3] = 0;
		out[4] = 0;
		out[5] = 1;
		out[6] = (float) (scale * y) / 4096;
		out[7] = 0;
		out[8] = 0;
		out[9] = 0;
		out[10] = (float) scale / 4096;
		out[11] = 0;
		out[12] = 0;
		out[13] = 0;
		out[14] = 0;
		out[15] = 1;
	}

	/**
	 * Only the first state word comes from seed, so equal seeds replay the same sequence.
	 */
	static void seedRandom(int seed) {
		rngState0 = seed;
		rngState1 = 842502087L;
		rngState2 = 3579807591L;
		rngState3 = 273326509L;
	}

	// xorshift generator; retries when the masked result is 0x7fffffff
	static int nextRandom() {
		long t = rngState0 ^ rngState0 << 11;
		rngState0 = rngState1;
		rngState1 = rngState2;
		rngState2 = rngState3;
		rngState3 = rngState3 ^ rngState3 >> 19 ^ (t ^ t >> 8);
		// Masking to 31 bits keeps the result non-negative, in the range 0..0x7ffffffe.
		t = rngState3 & 2147483647L;
		return t == 2147483647L ? nextRandom() : (int) t;
	}

	/**
	 * The 31-bit value times the span, shifted right 31, lands in min..max-1. For example, 2^30
	 * over 10..20 gives 15. Equal bounds return min.
	 */
	static int randomRange(int min, int max) {
		if (min > max) {
			int swap = min;
			min = max;
			max = swap;
		}

		return (int) (min + ((long) nextRandom() * (max - min) >> 31));
	}

	// Tests whether (px, py) lies inside triangle a-b-c; near-degenerate cases use a crossing count.
	static boolean pointInTriangle(int px, int py, int ax, int ay, int bx, int by, int cx, int cy) {
		long crossAB = (py - ay) * (bx - ax) - (px - ax) * (by - ay);
		long crossBC = (py - by) * (cx - bx) - (px - bx) * (cy - by);
		long crossCA = (py - cy) * (ax - cx) - (px - cx) * (ay - cy);
		if ((crossCA >= 5000L || crossCA <= -5000L) && (crossAB >= 5000L || crossAB <= -5000L)
				&& (crossBC >= 5000L || crossBC <= -5000L)) {
			// Outside the near-edge band, the point counts as inside only when all three cross
			// products share a sign.
			if (crossAB * crossBC <= 0L) {
				return false;
			} else if (crossBC * crossCA <= 0L) {
				return false;
			} else {
				return true;
			}
		} else {
			// This is an even-odd test casting a ray toward +x. The half-open y ranges stop a
			// vertex from counting twice, and they also rule out a zero divisor.
			boolean inside = false;
			if ((ay <= py && py < cy || cy <= py && py < ay)
					&& px < (cx - ax) * (py - ay) / (cy - ay) + ax) {
				inside = !inside;
			}
			if ((by <= py && py < ay || ay <= py && py < by)
					&& px < (ax - bx) * (py - by) / (ay - by) + bx) {
				inside = !inside;
			}
			if ((cy <= py && py < by || by <= py && py < cy)
					&& px < (bx - cx) * (py - cy) / (by - cy) + cx) {
				inside = !inside;
			}
			return inside;
		}
	}

	/**
	 * Splits the quad into triangles a-b-c and b-d-c, so b-c must be a diagonal. The second
	 * triangle is tested only when the first misses.
	 */
	static boolean pointInQuad(int px, int py, int ax, int ay,
			int bx, int by, int cx, int cy, int dx, int dy) {
		boolean hit = pointInTriangle(px, py, ax, ay, bx, by,
				cx, cy);
		if (!hit) {
			hit = pointInTriangle(px, py, bx, by, dx, dy, cx,
					cy);
		}
		return hit;
	}

	public static int offsetX = 0;
	public static int offsetY = 0;

	/**
	 * Projects the target offset onto the 12-bit forward axis. At or inside radius, the outputs
	 * are fixed at -2*gain. Otherwise the up and side components left after removing the forward
	 * part are scaled by gain*radius*128/(distScale*dist). For example, perp_up 100, radius 10,
	 * gain 1, distScale 1 and dist 500 give 256.
	 */
	public static void computeSteering(int radius, int distScaleX,
			int distScaleY, int gainX, int gainY, int fwdX, int fwdY,
			int fwdZ, int sideX, int sideY, int sideZ, int upX, int upY,
			int upZ, int originX, int originY, int originZ, int targetX,
			int targetY, int targetZ) {
		int dx = 0;
		int dy = 0;
		int dz = 0;
		int dist = 0;
		int proj_x = 0;
		int proj_y = 0;
		int proj_z = 0;
		int perp_up = 0;
		int perp_side = 0;
		int rel_x = 0;
		int rel_y = 0;
		int rel_z = 0;
		int component = 1;
		int perp_x = 0;
		int perp_y = 0;
		int perp_z = 0;
		int steer_up = 0;
		int steer_side = 0;

		dx = targetX - originX;
		dy = targetY - originY;
		dz = targetZ - originZ;
		dist = (dx * fwdX >> 12) + (dy * fwdY >> 12) + (dz * fwdZ >> 12);

		if (dist <= radius) {
			offsetX = -(gainX << 1);
			offsetY = -(gainY << 1);
			return;
		}

		proj_x = fwdX * dist >> 12;
		proj_y = fwdY * dist >> 12;
		proj_z = fwdZ * dist >> 12;

		perp_up = (dx - proj_x) * upX >> 12;
		perp_up += (dy - proj_y) * upY >> 12;
		perp_up += (dz - proj_z) * upZ >> 12;

		perp_z = perp_up * upZ >> 12;
		perp_y = perp_up * upY >> 12;
		perp_x = perp_up * upX >> 12;

		perp_side = (dx - (proj_x + perp_x)) * sideX >> 12;
		perp_side += (dy - (proj_y + perp_y)) * sideY >> 12;
		perp_side += (dz - (proj_z + perp_z)) * sideZ >> 12;

		steer_up = gainX * perp_up * radius << 7;
		steer_up /= distScaleX * dist;

		steer_side = gainY * perp_side * radius << 7;
		steer_side /= distScaleY * dist;

		offsetX = steer_up;
		offsetY = steer_side;
	}

	public static int resultX = 0;
	public static int resultY = 0;
	public static int resultZ = 0;

	/**
	 * Places a point 100*distance along the 12-bit forward axis from the origin and adds the up
	 * axis scaled by amount_x and the side axis scaled by amount_y. For example, distance 10 with
	 * fwdX 4096 adds 1000 to resultX. rngX or rngY of 0 throws ArithmeticException.
	 */
	public static void computeOffsets(int distance, int distScaleX,
			int distScaleY, int rngX, int rngY, int fwdX, int fwdY, int fwdZ,
			int sideX, int sideY, int sideZ, int upX, int upY, int upZ,
			int originX, int originY, int originZ, int spreadX, int spreadY) {
		int scale = 100;
		int fwd_x = scale * distance;
		int fwd_y = scale * distance;
		int fwd_z = scale * distance;
		int amount_x = scale * spreadX * distScaleX / rngX >> 7;
		int amount_y = scale * spreadY * distScaleY / rngY >> 7;
		int offs_z = amount_x * upX >> 12;
		int offs_y = amount_x * upY >> 12;
		int offs_x = amount_x * upZ >> 12;
		int z_offs = amount_y * sideX >> 12;
		int y_offs = amount_y * sideY >> 12;
		int x_offs = amount_y * sideZ >> 12;

		resultX = originX + (fwd_x * fwdX >> 12) + offs_z + z_offs;
		resultY = originY + (fwd_y * fwdY >> 12) + offs_y + y_offs;
		resultZ = originZ + (fwd_z * fwdZ >> 12) + offs_x + x_offs;
	}

}
