/*
 * Draws a flat ribbon that trails back along a run of points held in the parallel xs, ys and zs
 * arrays. renderRibbon walks from endIndex toward startIndex, wrapping past the array end when
 * startIndex is not below endIndex, and turns each point into a pair of vertices offset sideways
 * by half the width. It pads the unused pairs up to 18, loads the positions into static vertex
 * storage that every call reuses, and draws the ribbon as one strip in a single color.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

class RibbonRenderer {

	static short[] quadIndices = new short[6 * 2];
	static VertexArray quadVertices;
	static VertexBuffer quadBuffer;
	static Appearance quadAppearance;
	static TriangleStripArray quadStrip;

	/**
	 * Holds 18 vertex pairs of x, y, z shorts (108 values). Each call overwrites it from the
	 * start, so a call may emit at most 18 pairs.
	 */
	static short[] ribbonPositions;
	static VertexArray ribbonVertices;
	static VertexBuffer ribbonBuffer;
	static Appearance ribbonAppearance;
	static TriangleStripArray ribbonStrip;
	
	static {
	
		quadAppearance = null;
		quadStrip = null;

		quadVertices = new VertexArray(4, 3, 2);
		quadBuffer = new VertexBuffer();
		
		ribbonPositions = new short[(18 + 18) * 3];
		ribbonVertices = new VertexArray(36, 3, 2);
		ribbonBuffer = new VertexBuffer();
		ribbonAppearance = null;
		ribbonStrip = null;
	}

	/**
	 * Example without wrap: startIndex 3 and endIndex 8 visit points 7, 6 and 5, giving three
	 * pairs. Example with wrap, for length 20, startIndex 17 and endIndex 3: points 2 and 1, then
	 * 0 paired with 19, then 19 and 18, giving five pairs.
	 */
	public static void renderRibbon(Graphics3D g3d, int startIndex, int endIndex,
		short[] xs, short[] ys, short[] zs, int width, int color) {
	
		int dirY = 0;
		int dirZ = 0;
		int dirX = 0;

        short curX = 0, curY = 0, curZ = 0;
        short prevX = 0, prevY = 0, prevZ = 0;
		int a = 0;
        int index = 0;

		int halfWidth = width >> 1;
		
		if (startIndex < endIndex) {
			for (int i = endIndex - 1; i > startIndex + 1; i--) {
				curX = xs[i]; curY = ys[i]; curZ = zs[i];
				prevX = xs[i - 1]; prevY = ys[i - 1]; prevZ = zs[i - 1];

				// The angle points from the current point toward the one before it. The two
				// vertices sit halfWidth away along a + 1024 and a - 1024 and keep the current z.
				a = TrigMath.atan2(prevX - curX, prevY - curY);

				ribbonPositions[index * 6] = (short)(curX + (TrigMath.cos(a + 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 1] = (short)(curY + (TrigMath.sin(a + 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 2] = (short)curZ;
				ribbonPositions[index * 6 + 3] = (short)(curX + (TrigMath.cos(a - 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 4] = (short)(curY + (TrigMath.sin(a - 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 5] = (short)curZ;

				index++;
			}
		} else {
			for (int i = endIndex - 1; i > 0; i--) {
				curX = xs[i]; curY = ys[i]; curZ = zs[i];
				prevX = xs[i - 1]; prevY = ys[i - 1]; prevZ = zs[i - 1];

				a = TrigMath.atan2(prevX - curX, prevY - curY);

				ribbonPositions[index * 6] = (short)(curX + (TrigMath.cos(a + 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 1] = (short)(curY + (TrigMath.sin(a + 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 2] = (short)curZ;
				ribbonPositions[index * 6 + 3] = (short)(curX + (TrigMath.cos(a - 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 4] = (short)(curY + (TrigMath.sin(a - 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 5] = (short)curZ;

				index++;
			}

			// Bridges the wrap: point 0 takes the last array element as its previous point, so the
			// ribbon carries on across the array boundary.
			if (startIndex < xs.length - 1 && endIndex > 0) {
				curX = xs[0]; curY = ys[0]; curZ = zs[0];
				prevX = xs[xs.length - 1]; prevY = ys[xs.length - 1]; prevZ = zs[xs.length - 1];

				a = TrigMath.atan2(prevX - curX, prevY - curY);

				ribbonPositions[index * 6] = (short)(curX + (TrigMath.cos(a + 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 1] = (short)(curY + (TrigMath.sin(a + 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 2] = (short)curZ;
				ribbonPositions[index * 6 + 3] = (short)(curX + (TrigMath.cos(a - 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 4] = (short)(curY + (TrigMath.sin(a - 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 5] = (short)curZ;

				index++;
			}

			for (int i = xs.length - 1; i > startIndex + 1; i--) {
				curX = xs[i]; curY = ys[i]; curZ = zs[i];
				prevX = xs[i - 1]; prevY = ys[i - 1]; prevZ = zs[i - 1];

				a = TrigMath.atan2(prevX - curX, prevY - curY);

				ribbonPositions[index * 6] = (short)(curX + (TrigMath.cos(a + 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 1] = (short)(curY + (TrigMath.sin(a + 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 2] = (short)curZ;
				ribbonPositions[index * 6 + 3] = (short)(curX + (TrigMath.cos(a - 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 4] = (short)(curY + (TrigMath.sin(a - 1024) * halfWidth >> 12));
				ribbonPositions[index * 6 + 5] = (short)curZ;

				index++;
			}
		}

		// When no pair was emitted, the padding collapses onto the point at endIndex with angle 0.
		if (index == 0) {				
			a = 0;
			prevX = xs[endIndex]; prevY = ys[endIndex]; prevZ = zs[endIndex];
		}

		// Otherwise prev and a still hold the last previous point and its angle. The padding
		// therefore extends the final segment to that point, and the pairs after it repeat it, so
		// their triangles have zero area.
		int off1x = TrigMath.cos(a + 1024) * halfWidth >> 12;
		int off1y = TrigMath.sin(a + 1024) * halfWidth >> 12;
		int off2x = TrigMath.cos(a - 1024) * halfWidth >> 12;
		int off2y = TrigMath.sin(a - 1024) * halfWidth >> 12;

		// pad the remaining strip segments with the last point
		for (; index < 18; index++) {
			ribbonPositions[index * 6] = (short)(prevX + off1x);
			ribbonPositions[index * 6 + 1] = (short)(prevY + off1y);
			ribbonPositions[index * 6 + 2] = (short)prevZ;
			ribbonPositions[index * 6 + 3] = (short)(prevX + off2x);
			ribbonPositions[index * 6 + 4] = (short)(prevY + off2y);
			ribbonPositions[index * 6 + 5] = (short)prevZ;
		}

		// All 36 vertices are uploaded on every call, padded ones included, and the short
		// coordinates are scaled by 1 / GameConfig.worldScale with no bias.
		ribbonVertices.set(0, 18 * 2, ribbonPositions);
		ribbonBuffer.setPositions(ribbonVertices, 1.0f / GameConfig.worldScale, null);
		// No per-vertex colors are set, so every vertex takes this default color.
		ribbonBuffer.setDefaultColor(color);

		// Depth testing is off, so the ribbon draws regardless of depth, and culling is off, so
		// both faces show.
		if (ribbonAppearance == null) {
			ribbonAppearance = new Appearance();
			ribbonAppearance.setCompositingMode(new CompositingMode());
			ribbonAppearance.getCompositingMode().setDepthTestEnable(false);
			ribbonAppearance.getCompositingMode().setBlending(CompositingMode.REPLACE);
			ribbonAppearance.setPolygonMode(new PolygonMode());
			ribbonAppearance.getPolygonMode().setCulling(PolygonMode.CULL_NONE);
			ribbonAppearance.getPolygonMode().setPerspectiveCorrectionEnable(false);
		}
		
		// A single strip of 36 vertices starting at vertex 0, which M3G draws as 34 triangles.
		if (ribbonStrip == null) {
			int[] s = new int[1];
			s[0] = 18 * 2;
			ribbonStrip = new TriangleStripArray(0, s);
		}
		
		g3d.render(ribbonBuffer, ribbonStrip, ribbonAppearance, null);
	}

}
