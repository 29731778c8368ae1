/*
 * Finds where a ray from a point crosses the ellipse inscribed in a rectangle, by solving a
 * quadratic in the ray parameter t. The hit point is written into a PointF the caller supplies,
 * and that point is left untouched whenever no usable hit exists.
 */
package io.dcloud.uniappxv;

import android.graphics.PointF;

public final class EllipseGeometry {

    /**
     * Intersects the line from (cx, cy) toward (targetX, targetY) with the ellipse
     * bounded by the given rectangle and writes the hit point into {@code out}.
     */
    public static void computeEllipseIntersection(float left, float top, float right, float bottom, float cx, float cy, float targetX, float targetY, PointF out) {
        float ellipseCenterX = (left + right) / 2f;
        float ellipseCenterY = (top + bottom) / 2f;
        // Ray origin, measured relative to the ellipse centre.
        float odx = cx - ellipseCenterX;
        float ody = cy - ellipseCenterY;

        float ellipseRadiusX = Math.abs(right - left) / 2f;
        float ellipseRadiusY = Math.abs(bottom - top) / 2f;
        // A rectangle with zero width or height has no ellipse, so out stays unchanged.
        if (ellipseRadiusX == 0 || ellipseRadiusY == 0) {
            return;
        }

        // Works out to targetX - cx: the unnormalised ray direction, so t = 1 lands exactly on the
        // target.
        float dx = targetX - ellipseCenterX - odx;
        float dy = targetY - ellipseCenterY - ody;
        if (dx == 0 && dy == 0) {
            return;
        }

        float rx2 = ellipseRadiusX * ellipseRadiusX;
        float ry2 = ellipseRadiusY * ellipseRadiusY;
        // Putting origin + t*d into x²/rx² + y²/ry² = 1 gives A t² + B t + C = 0; C below zero
        // means the origin lies inside the ellipse.
        float quadraticA = (dx * dx) / rx2 + (dy * dy) / ry2;
        float quadraticB = 2.0f * ((odx * dx) / rx2 + (ody * dy) / ry2);
        float quadraticC = (odx * odx) / rx2 + (ody * ody) / ry2 - 1.0f;

        // A negative discriminant means the line misses the ellipse.
        float d2 = quadraticB * quadraticB - 4.0f * quadraticA * quadraticC;
        if (d2 < 0.0f) {
            return;
        }

        float sqrtD = (float) Math.sqrt(d2);
        float t1 = (-quadraticB - sqrtD) / (2.0f * quadraticA);
        float t2 = (-quadraticB + sqrtD) / (2.0f * quadraticA);

        float t;
        // Takes the nearest hit ahead of the origin, or the one closest behind it if both are
        // negative. For a 0..100 square from (50,50) toward (150,50): A = 4, B = 0, C = -1, roots
        // ±0.5, t = 0.5, hit (100,50).
        if (t1 >= 0 && t2 >= 0) {
            t = Math.min(t1, t2);
        } else if (t1 >= 0) {
            t = t1;
        } else if (t2 >= 0) {
            t = t2;
        } else {
            t = Math.max(t1, t2);
        }

        float newX = odx + t * dx + ellipseCenterX;
        float newY = ody + t * dy + ellipseCenterY;
        // Float overflow or underflow can produce NaN here; in that case out is not written.
        if (Float.isNaN(newX) || Float.isNaN(newY)) {
            return;
        }

        out.set(newX, newY);
    }
}
