// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

// A real 4x4 matrix, row-major (translation in elements 3, 7 and 11); post* multiplies on the right.
public class Transform {

    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1.0F : 0.0F;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        // An array shorter than 16 throws IndexOutOfBoundsException here, where M3G throws
        // IllegalArgumentException.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform transform) {
        multiply(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        multiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        multiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    // Rotates by angle degrees counter-clockwise about the axis (ax, ay, az); a zero-length axis means no rotation.
    public void postRotate(float angle, float ax, float ay, float az) {
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        // A nonzero angle with a zero-length axis returns silently here; M3G throws
        // IllegalArgumentException instead.
        if (angle == 0.0F || len == 0.0) {
            return;
        }
        float x = (float) (ax / len), y = (float) (ay / len), z = (float) (az / len);
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1.0F - c;
        multiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1});
    }

    private void multiply(float[] b) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0F;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * b[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }
}
