/*
 * Stores one SVG-style path command, a verb letter and its float arguments, and replays arrays of
 * these onto an android.graphics.Path. toPath walks the nodes in order. It carries the current
 * point, the last control point and the start of the current subpath from one node to the next,
 * and runs the verb once for each group of arguments. Upper-case verbs take absolute coordinates
 * and lower-case verbs take offsets from the current point. Arc verbs go through drawArc, which
 * turns an elliptical arc given by its endpoints, radii, rotation and two flags into a series of
 * cubic Bezier segments.
 */
package pathdata;

import android.graphics.Path;
import android.util.Log;

import app.arrays.ArrayUtils;

public final class PathDataNode {
    /**
     * The command letter; toPath chooses absolute or relative handling by its case.
     */
    public char verb;
    /**
     * Arguments for one or more repetitions of the verb, placed back to back; for example 'L' with
     * {1, 2, 3, 4} draws two lines. The length must be a multiple of the verb's group size in
     * toPath, or indexing runs past the end and throws.
     */
    public final float[] params;

    public PathDataNode(char verb, float[] params) {
        this.verb = verb;
        this.params = params;
    }

    // Approximates an elliptical arc from (x0, y0) to (x1, y1) with cubic Bezier segments.
    public static void drawArc(Path p, float x0, float y0, float x1, float y1, float a, float b, float theta, boolean isMoreThanHalf, boolean isPositiveArc) {
        // a and b are the radii, theta is the ellipse's rotation in degrees, and the two flags
        // pick which of the possible arcs is drawn.
        double thetaD = Math.toRadians((double) theta);
        double cosTheta = Math.cos(thetaD);
        double sinTheta = Math.sin(thetaD);
        // Both endpoints are rotated by -theta and divided by the radii, which maps the ellipse
        // onto a unit circle so the centre can be found with circle geometry.
        double x0p = ((((double) x0) * cosTheta) + (((double) y0) * sinTheta)) / ((double) a);
        double y0p = (((-((double) x0)) * sinTheta) + (((double) y0) * cosTheta)) / ((double) b);
        double x1p = ((((double) x1) * cosTheta) + (((double) y1) * sinTheta)) / ((double) a);
        double y1p = (((-((double) x1)) * sinTheta) + (((double) y1) * cosTheta)) / ((double) b);
        double dx = x0p - x1p;
        double dy = y0p - y1p;
        double xm = (x0p + x1p) / 2.0d;
        double ym = (y0p + y1p) / 2.0d;
        double dsq = (dx * dx) + (dy * dy);
        // Equal endpoints give no arc, so nothing is added and the path's current point stays
        // where it is.
        if (dsq == 0.0d) {
            Log.w("PathParser", " Points are coincident");
            return;
        }
        // For chord length d in unit space, the centre lies sqrt(1 - d*d/4) from the chord
        // midpoint, which is s*d with s = sqrt(1/d^2 - 1/4); a negative value means the chord is
        // longer than the unit circle's diameter of 2.
        double disc = (1.0d / dsq) - 0.25d;
        if (disc < 0.0d) {
            Log.w("PathParser", "Points are too far apart " + dsq);
            // The radii are scaled so the unit-space chord becomes 1.99999, just under the
            // diameter, and the retry then passes; for example dsq = 16 (d = 4) gives adjust of
            // about 2.00001, which doubles the radii.
            float adjust = (float) (Math.sqrt(dsq) / 1.99999d);
            drawArc(p, x0, y0, x1, y1, a * adjust, b * adjust, theta, isMoreThanHalf, isPositiveArc);
            return;
        }
        double s = Math.sqrt(disc);
        double sdx = s * dx;
        double sdy = s * dy;
        double cx;
        double cyOrig;
        // Two centres are possible, one on each side of the chord; matching large-arc and sweep
        // flags take one side, and differing flags take the other.
        if (isMoreThanHalf == isPositiveArc) {
            cx = xm - sdy;
            cyOrig = ym + sdx;
        } else {
            cx = xm + sdy;
            cyOrig = ym - sdx;
        }
        double eta0 = Math.atan2(y0p - cyOrig, x0p - cx);
        double sweep = Math.atan2(y1p - cyOrig, x1p - cx) - eta0;
        boolean sweepPositive = sweep >= 0.0d;
        // Adds or subtracts a full turn so the sweep direction matches isPositiveArc; for example
        // a sweep of -pi/2 with a positive arc becomes 3*pi/2.
        if (isPositiveArc != sweepPositive) {
            sweep = sweep > 0.0d ? sweep - 6.283185307179586d : sweep + 6.283185307179586d;
        }
        // The centre is scaled back by the radii and rotated by theta, returning it to the path's
        // coordinates.
        double cx2 = cx * ((double) a);
        double cy = cyOrig * ((double) b);
        double cx3 = (cx2 * cosTheta) - (cy * sinTheta);
        double cy2 = (cx2 * sinTheta) + (cy * cosTheta);
        // Splits the sweep into quarter-pi pieces so each cubic spans at most 45 degrees: 3*pi/2
        // gives 6 segments and pi/3 gives ceil(1.33) = 2. A zero sweep gives 0 segments and draws
        // nothing.
        double ar = (sweep * 4.0d) / 3.141592653589793d;
        int segments = (int) Math.ceil(Math.abs(ar));
        double cosTheta2 = Math.cos(thetaD);
        double sinTheta2 = Math.sin(thetaD);
        double cosEta1 = Math.cos(eta0);
        double sinEta1 = Math.sin(eta0);
        // Derivative of the ellipse point with respect to eta at the start angle, which is the
        // tangent direction the first control point is placed along.
        double ep1x = ((((double) (-a)) * cosTheta2) * sinEta1) - ((((double) b) * sinTheta2) * cosEta1);
        double ep1y = (((double) (-a)) * sinTheta2 * sinEta1) + (((double) b) * cosTheta2 * cosEta1);
        double anglePerSegment = sweep / ((double) segments);
        int i = 0;
        double e1x = ep1x;
        double e1y = ep1y;
        double x02 = x0;
        double y02 = y0;
        double eta1 = eta0;
        while (i < segments) {
            double eta2 = eta1 + anglePerSegment;
            double sinEta2 = Math.sin(eta2);
            double cosEta2 = Math.cos(eta2);
            // The end point of this segment on the rotated, translated ellipse at angle eta2.
            double e2x = cx3 + (((double) a) * cosTheta2 * cosEta2) + (((double) (-b)) * sinTheta2 * sinEta2);
            double e2y = cy2 + (((double) a) * sinTheta2 * cosEta2) + (((double) b) * cosTheta2 * sinEta2);
            double ep2x = ((((double) (-a)) * cosTheta2) * sinEta2) - ((((double) b) * sinTheta2) * cosEta2);
            double ep2y = (((double) (-a)) * sinTheta2 * sinEta2) + (((double) b) * cosTheta2 * cosEta2);
            double tanDiff2 = Math.tan((eta2 - eta1) / 2.0d);
            // Length factor for the control arms. For a 45-degree segment, tan(pi/8)^2 * 3 + 4 =
            // 4.515, whose root minus 1 is 1.125; times sin(pi/4) and divided by 3 this gives
            // about 0.265.
            double alpha = (Math.sin(eta2 - eta1) * (Math.sqrt(((tanDiff2 * 3.0d) * tanDiff2) + 4.0d) - 1.0d)) / 3.0d;
            // The first control point moves forward along the start tangent and the second moves
            // back along the end tangent, both scaled by alpha.
            double q1x = x02 + (alpha * e1x);
            double q1y = y02 + (alpha * e1y);
            p.rLineTo(0.0f, 0.0f);
            p.cubicTo((float) q1x, (float) q1y, (float) (e2x - (alpha * ep2x)), (float) (e2y - (alpha * ep2y)), (float) e2x, (float) e2y);
            i++;
            // The end point and end tangent of this segment become the start of the next, so the
            // segments join smoothly.
            eta1 = eta2;
            e1y = ep2y;
            e1x = ep2x;
            x02 = e2x;
            y02 = e2y;
        }
    }

    // Replays the nodes onto the path, carrying the current point, control point and segment start between nodes.
    public static void toPath(PathDataNode[] nodes, Path path) {
        // Holds, in order, the current x and y, the last control point x and y, and the subpath
        // start x and y; all start at zero, so relative commands in the first node are offsets
        // from the origin.
        float[] current = new float[6];
        // Starting with 'm' means a leading S, s, T or t finds no earlier curve and uses the
        // current point as its first control point.
        char previousCmd = 'm';
        for (PathDataNode node : nodes) {
            char cmd = node.verb;
            float[] values = node.params;
            float currentX = current[0];
            float currentY = current[1];
            float ctrlPointX = current[2];
            float ctrlPointY = current[3];
            float segmentStartX = current[4];
            float segmentStartY = current[5];
            int incr;
            // incr is the number of floats used by one repetition of the verb; M, m, L, l, T, t, Z
            // and any unlisted letter take the default of 2.
            switch (cmd) {
                case 'A':
                case 'a':
                    incr = 7;
                    break;
                case 'C':
                case 'c':
                    incr = 6;
                    break;
                case 'H':
                case 'V':
                case 'h':
                case 'v':
                    incr = 1;
                    break;
                case 'Q':
                case 'S':
                case 'q':
                case 's':
                    incr = 4;
                    break;
                case 'Z':
                case 'z':
                    // Z closes the contour, moves to the subpath start and resets the current
                    // point and control point there, so the next command starts from the contour's
                    // first point; any values Z carries are passed over by the inner switch's
                    // default.
                    path.close();
                    path.moveTo(segmentStartX, segmentStartY);
                    currentX = segmentStartX;
                    ctrlPointX = currentX;
                    currentY = segmentStartY;
                    ctrlPointY = currentY;
                    // falls through to the default step size
                default:
                    incr = 2;
                    break;
            }
            // Each pass uses incr floats, so one node can repeat its verb; 'l' with {10, 0, 0, 10}
            // draws two relative lines and ends at the current point plus (10, 10).
            for (int k = 0; k < values.length; k += incr) {
                switch (cmd) {
                    case 'A':
                        // Arc groups are rx, ry, rotation, large-arc flag, sweep flag, end x and
                        // end y, and any nonzero flag counts as true; the control point is reset
                        // to the end point.
                        drawArc(path, currentX, currentY, values[k + 5], values[k + 6], values[k], values[k + 1], values[k + 2], values[k + 3] != 0.0f, values[k + 4] != 0.0f);
                        currentX = values[k + 5];
                        currentY = values[k + 6];
                        ctrlPointX = currentX;
                        ctrlPointY = currentY;
                        break;
                    case 'a':
                        // drawArc works in absolute coordinates, so the relative end offset is
                        // added to the current point first.
                        drawArc(path, currentX, currentY, values[k + 5] + currentX, values[k + 6] + currentY, values[k], values[k + 1], values[k + 2], values[k + 3] != 0.0f, values[k + 4] != 0.0f);
                        currentX += values[k + 5];
                        currentY += values[k + 6];
                        ctrlPointX = currentX;
                        ctrlPointY = currentY;
                        break;
                    case 'C':
                        path.cubicTo(values[k], values[k + 1], values[k + 2], values[k + 3], values[k + 4], values[k + 5]);
                        currentX = values[k + 4];
                        currentY = values[k + 5];
                        ctrlPointX = values[k + 2];
                        ctrlPointY = values[k + 3];
                        break;
                    case 'c':
                        path.rCubicTo(values[k], values[k + 1], values[k + 2], values[k + 3], values[k + 4], values[k + 5]);
                        // The control point is stored as an absolute position, so it is computed
                        // from the current point before the current point moves.
                        ctrlPointX = values[k + 2] + currentX;
                        ctrlPointY = values[k + 3] + currentY;
                        currentX += values[k + 4];
                        currentY += values[k + 5];
                        break;
                    case 'H':
                        path.lineTo(values[k], currentY);
                        currentX = values[k];
                        break;
                    case 'h':
                        path.rLineTo(values[k], 0.0f);
                        currentX += values[k];
                        break;
                    case 'V':
                        path.lineTo(currentX, values[k]);
                        currentY = values[k];
                        break;
                    case 'v':
                        path.rLineTo(0.0f, values[k]);
                        currentY += values[k];
                        break;
                    case 'L':
                        path.lineTo(values[k], values[k + 1]);
                        currentX = values[k];
                        currentY = values[k + 1];
                        break;
                    case 'l':
                        path.rLineTo(values[k], values[k + 1]);
                        currentX += values[k];
                        currentY += values[k + 1];
                        break;
                    case 'M':
                        currentX = values[k];
                        currentY = values[k + 1];
                        // Only the first pair of an M node moves the pen and sets the subpath
                        // start; later pairs in the same node draw lines to each point.
                        if (k > 0) {
                            path.lineTo(currentX, currentY);
                        } else {
                            path.moveTo(currentX, currentY);
                            segmentStartX = currentX;
                            segmentStartY = currentY;
                        }
                        break;
                    case 'm':
                        // The current point moves first, so the subpath start recorded below is an
                        // absolute position even though the command is relative.
                        currentX += values[k];
                        currentY += values[k + 1];
                        if (k > 0) {
                            path.rLineTo(values[k], values[k + 1]);
                        } else {
                            path.rMoveTo(values[k], values[k + 1]);
                            segmentStartX = currentX;
                            segmentStartY = currentY;
                        }
                        break;
                    case 'Q':
                        path.quadTo(values[k], values[k + 1], values[k + 2], values[k + 3]);
                        ctrlPointX = values[k];
                        ctrlPointY = values[k + 1];
                        currentX = values[k + 2];
                        currentY = values[k + 3];
                        break;
                    case 'q':
                        path.rQuadTo(values[k], values[k + 1], values[k + 2], values[k + 3]);
                        ctrlPointX = values[k] + currentX;
                        ctrlPointY = values[k + 1] + currentY;
                        currentX += values[k + 2];
                        currentY += values[k + 3];
                        break;
                    case 'S': {
                        float reflectiveCtrlPointX = currentX;
                        float reflectiveCtrlPointY = currentY;
                        // After a cubic, the previous second control point is reflected through
                        // the current point: current (10, 10) with control (8, 6) gives (12, 14);
                        // otherwise the current point itself is used.
                        if (previousCmd == 'c' || previousCmd == 's' || previousCmd == 'C' || previousCmd == 'S') {
                            reflectiveCtrlPointX = (currentX * 2.0f) - ctrlPointX;
                            reflectiveCtrlPointY = (currentY * 2.0f) - ctrlPointY;
                        }
                        path.cubicTo(reflectiveCtrlPointX, reflectiveCtrlPointY, values[k], values[k + 1], values[k + 2], values[k + 3]);
                        ctrlPointX = values[k];
                        ctrlPointY = values[k + 1];
                        currentX = values[k + 2];
                        currentY = values[k + 3];
                        break;
                    }
                    case 's': {
                        float reflectiveCtrlPointX = 0.0f;
                        float reflectiveCtrlPointY = 0.0f;
                        if (previousCmd == 'c' || previousCmd == 's' || previousCmd == 'C' || previousCmd == 'S') {
                            // The relative form stores the reflection as an offset from the
                            // current point, (2, 4) in the same example, and uses 0, 0 when there
                            // is no earlier cubic.
                            reflectiveCtrlPointX = currentX - ctrlPointX;
                            reflectiveCtrlPointY = currentY - ctrlPointY;
                        }
                        path.rCubicTo(reflectiveCtrlPointX, reflectiveCtrlPointY, values[k], values[k + 1], values[k + 2], values[k + 3]);
                        ctrlPointX = values[k] + currentX;
                        ctrlPointY = values[k + 1] + currentY;
                        currentX += values[k + 2];
                        currentY += values[k + 3];
                        break;
                    }
                    case 'T': {
                        float reflectiveCtrlPointX = currentX;
                        float reflectiveCtrlPointY = currentY;
                        if (previousCmd == 'q' || previousCmd == 't' || previousCmd == 'Q' || previousCmd == 'T') {
                            reflectiveCtrlPointX = (currentX * 2.0f) - ctrlPointX;
                            reflectiveCtrlPointY = (currentY * 2.0f) - ctrlPointY;
                        }
                        path.quadTo(reflectiveCtrlPointX, reflectiveCtrlPointY, values[k], values[k + 1]);
                        // The reflected point becomes the new control point, so a chain of T
                        // commands keeps reflecting from each one.
                        ctrlPointX = reflectiveCtrlPointX;
                        ctrlPointY = reflectiveCtrlPointY;
                        currentX = values[k];
                        currentY = values[k + 1];
                        break;
                    }
                    case 't': {
                        float reflectiveCtrlPointX = 0.0f;
                        float reflectiveCtrlPointY = 0.0f;
                        if (previousCmd == 'q' || previousCmd == 't' || previousCmd == 'Q' || previousCmd == 'T') {
                            reflectiveCtrlPointX = currentX - ctrlPointX;
                            reflectiveCtrlPointY = currentY - ctrlPointY;
                        }
                        path.rQuadTo(reflectiveCtrlPointX, reflectiveCtrlPointY, values[k], values[k + 1]);
                        ctrlPointX = reflectiveCtrlPointX + currentX;
                        ctrlPointY = reflectiveCtrlPointY + currentY;
                        currentX += values[k];
                        currentY += values[k + 1];
                        break;
                    }
                    default:
                        break;
                }
                // Updated after each repetition, so a second group inside the same S or T node
                // reflects from the first group.
                previousCmd = cmd;
            }
            // Written back so the next node continues from this node's end state.
            current[0] = currentX;
            current[1] = currentY;
            current[2] = ctrlPointX;
            current[3] = ctrlPointY;
            current[4] = segmentStartX;
            current[5] = segmentStartY;
            previousCmd = node.verb;
        }
    }

    /**
     * Takes the other node's verb and ArrayUtils.copyOf of its params at full length; other and
     * its params must not be null.
     */
    public PathDataNode(PathDataNode other) {
        this.verb = other.verb;
        float[] fArr = other.params;
        this.params = ArrayUtils.copyOf(fArr, fArr.length);
    }
}
