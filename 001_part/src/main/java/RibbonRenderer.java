import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Builds a flat strip ribbon along a path of points and renders it with one shared vertex buffer.
 * All state is static, so calls are not reentrant and each call overwrites the previous geometry.
 */
class RibbonRenderer {

	static short[] quadIndices = new short[6 * 2];
	static VertexArray quadVertices;
	static VertexBuffer quadBuffer;
	static Appearance quadAppearance;
	static TriangleStripArray quadStrip;

	static short[] ribbonIndices;
	static VertexArray ribbonVertices;
	static VertexBuffer ribbonBuffer;
	static Appearance ribbonAppearance;
	static TriangleStripArray ribbonStrip;
	
	static {
	
		quadAppearance = null;
		quadStrip = null;

		quadVertices = new VertexArray(4, 3, 2);
		quadBuffer = new VertexBuffer();
		
		// Room for 36 vertices of 3 components each. The strip always draws 18 cross-sections of 2
		// vertices, so a path that yields more than 18 segments would overrun this array.
		ribbonIndices = new short[(18 + 18) * 3];
		ribbonVertices = new VertexArray(36, 3, 2);
		ribbonBuffer = new VertexBuffer();
		ribbonAppearance = null;
		ribbonStrip = null;
	}

	/**
	 * Walks the points from endIndex back toward startIndex. When startIndex >= endIndex the range
	 * wraps past the end of the arrays. At each point it emits two vertices, offset half the width
	 * to either side of the direction to the previous point.
	 */
	public static void renderRibbon(Graphics3D g3d, int startIndex, int endIndex,
		short[] xs, short[] ys, short[] zs, int width, int color) {
	
		int dirY = 0;
		int dirZ = 0;
		int dirX = 0;

        short vx3 = 0, vy3 = 0, vz3 = 0;
        short vx2 = 0, vy2 = 0, vz2 = 0;
		int a = 0;
        int index = 0;

		// Each side gets half the width, so the two edges end up width apart. For example, width
		// 20 gives offsets of 10 on each side.
		int halfWidth = width >> 1;
		
		if (startIndex < endIndex) {
			for (int i = endIndex - 1; i > startIndex + 1; i--) {
				vx3 = xs[i]; vy3 = ys[i]; vz3 = zs[i];
				vx2 = xs[i - 1]; vy2 = ys[i - 1]; vz2 = zs[i - 1];

				// This angle is the heading in the XY plane only. Z is carried unchanged, so the
				// ribbon always lies flat in Z at each point.
				a = TrigMath.atan2(vx2 - vx3, vy2 - vy3);

				// The 1024 steps turn the heading a quarter turn to each side. The trig results
				// are scaled by 4096, so the ">> 12" brings the offset back to world units.
				ribbonIndices[index * 6] = (short)(vx3 + (TrigMath.cos(a + 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 1] = (short)(vy3 + (TrigMath.sin(a + 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 2] = (short)vz3;
				ribbonIndices[index * 6 + 3] = (short)(vx3 + (TrigMath.cos(a - 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 4] = (short)(vy3 + (TrigMath.sin(a - 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 5] = (short)vz3;

				index++;
			}
		} else {
			for (int i = endIndex - 1; i > 0; i--) {
				vx3 = xs[i]; vy3 = ys[i]; vz3 = zs[i];
				vx2 = xs[i - 1]; vy2 = ys[i - 1]; vz2 = zs[i - 1];

				a = TrigMath.atan2(vx2 - vx3, vy2 - vy3);

				ribbonIndices[index * 6] = (short)(vx3 + (TrigMath.cos(a + 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 1] = (short)(vy3 + (TrigMath.sin(a + 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 2] = (short)vz3;
				ribbonIndices[index * 6 + 3] = (short)(vx3 + (TrigMath.cos(a - 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 4] = (short)(vy3 + (TrigMath.sin(a - 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 5] = (short)vz3;

				index++;
			}

			// This bridges the wrap seam by joining point 0 to the last point, so the strip stays
			// continuous across the array end.
			if (startIndex < xs.length - 1 && endIndex > 0) {
				vx3 = xs[0]; vy3 = ys[0]; vz3 = zs[0];
				vx2 = xs[xs.length - 1]; vy2 = ys[xs.length - 1]; vz2 = zs[xs.length - 1];

				a = TrigMath.atan2(vx2 - vx3, vy2 - vy3);

				ribbonIndices[index * 6] = (short)(vx3 + (TrigMath.cos(a + 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 1] = (short)(vy3 + (TrigMath.sin(a + 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 2] = (short)vz3;
				ribbonIndices[index * 6 + 3] = (short)(vx3 + (TrigMath.cos(a - 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 4] = (short)(vy3 + (TrigMath.sin(a - 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 5] = (short)vz3;

				index++;
			}

			for (int i = xs.length - 1; i > startIndex + 1; i--) {
				vx3 = xs[i]; vy3 = ys[i]; vz3 = zs[i];
				vx2 = xs[i - 1]; vy2 = ys[i - 1]; vz2 = zs[i - 1];

				a = TrigMath.atan2(vx2 - vx3, vy2 - vy3);

				ribbonIndices[index * 6] = (short)(vx3 + (TrigMath.cos(a + 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 1] = (short)(vy3 + (TrigMath.sin(a + 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 2] = (short)vz3;
				ribbonIndices[index * 6 + 3] = (short)(vx3 + (TrigMath.cos(a - 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 4] = (short)(vy3 + (TrigMath.sin(a - 1024) * halfWidth >> 12));
				ribbonIndices[index * 6 + 5] = (short)vz3;

				index++;
			}
		}

		// With no segments emitted, the padding below uses the end point with angle 0 and fills
		// the whole strip with one degenerate cross-section.
		if (index == 0) {				
			a = 0;
			vx2 = xs[endIndex]; vy2 = ys[endIndex]; vz2 = zs[endIndex];
		}

		int off1x = TrigMath.cos(a + 1024) * halfWidth >> 12;
		int off1y = TrigMath.sin(a + 1024) * halfWidth >> 12;
		int off2x = TrigMath.cos(a - 1024) * halfWidth >> 12;
		int off2y = TrigMath.sin(a - 1024) * halfWidth >> 12;

		// pad the remaining strip segments with the last point
		for (; index < 18; index++) {
			ribbonIndices[index * 6] = (short)(vx2 + off1x);
			ribbonIndices[index * 6 + 1] = (short)(vy2 + off1y);
			ribbonIndices[index * 6 + 2] = (short)vz2;
			ribbonIndices[index * 6 + 3] = (short)(vx2 + off2x);
			ribbonIndices[index * 6 + 4] = (short)(vy2 + off2y);
			ribbonIndices[index * 6 + 5] = (short)vz2;
		}

		ribbonVertices.set(0, 18 * 2, ribbonIndices);
		// Positions are stored as shorts in world units, and this scale converts them back to
		// float space.
		ribbonBuffer.setPositions(ribbonVertices, 1.0f / GameConfig.worldScale, null);
		ribbonBuffer.setDefaultColor(color);

		if (ribbonAppearance == null) {
			ribbonAppearance = new Appearance();
			ribbonAppearance.setCompositingMode(new CompositingMode());
			// Depth test is off and blending is replacement, so the ribbon paints over whatever is
			// already there regardless of depth.
			ribbonAppearance.getCompositingMode().setDepthTestEnable(false);
			ribbonAppearance.getCompositingMode().setBlending(CompositingMode.REPLACE);
			ribbonAppearance.setPolygonMode(new PolygonMode());
			ribbonAppearance.getPolygonMode().setCulling(PolygonMode.CULL_NONE);
			ribbonAppearance.getPolygonMode().setPerspectiveCorrectionEnable(false);
		}
		
		if (ribbonStrip == null) {
			int[] s = new int[1];
			s[0] = 18 * 2;
			ribbonStrip = new TriangleStripArray(0, s);
		}
		
		g3d.render(ribbonBuffer, ribbonStrip, ribbonAppearance, null);
	}

}
