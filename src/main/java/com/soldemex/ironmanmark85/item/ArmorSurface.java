/*
 * Maps points on a unit box onto a box-unwrapped texture and decides which texture pixels show as
 * holes at a given damage level. project picks the face from the dominant axis, then offsets the
 * face into the strip layout using arm as the side strip size. damageBand rounds integrity into
 * steps of one sixth, and hole tests a pixel against a front and a back ellipse that grow with
 * damage.
 */
package com.soldemex.ironmanmark85.item;

public final class ArmorSurface {
    private ArmorSurface() {}

    public record Pixel(int u, int v) {}

    // Maps a point on a unit box to its pixel in a box-unwrapped texture layout.
    public static Pixel project(int width, int height, int arm, double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        int u;
        int v;
        // Top or bottom wins only when y strictly dominates; ties between z and x go to the z
        // faces through the >= below.
        if (ay > ax && ay > az) {
            // The bottom face sits one width to the right of the top face in the row that starts
            // at arm.
            u = arm + pixel(x + 0.5, width) + (y < 0 ? width : 0);
            v = pixel(0.5 - z, arm);
        } else if (az >= ax) {
            u = z >= 0 ? arm + pixel(0.5 - x, width) : 2 * arm + width + pixel(x + 0.5, width);
            v = arm + pixel(0.5 - y, height);
        } else {
            u = x >= 0 ? pixel(z + 0.5, arm) : arm + width + pixel(0.5 - z, arm);
            v = arm + pixel(0.5 - y, height);
        }
        return new Pixel(u, v);
    }

    private static int pixel(double ratio, int size) {
        // Clamps into 0..size-1 so edge points stay on the face: ratio 1.0 with size 8 gives 7,
        // not 8.
        return Math.max(0, Math.min(size - 1, (int) (ratio * size)));
    }

    public static float damageBand(float integrity) {
        // Missing integrity is rounded to sixths: integrity 0.6 gives round(2.4) = 2, so 2/6,
        // about 0.333.
        return Math.max(0, Math.min(6, Math.round((1F - integrity) * 6))) / 6F;
    }

    public static boolean hole(float damage, int width, int height, int arm, int u, int v) {
        if (damage >= 1) return true;
        if (damage < .45F) return false;
        // Wraps u into the strip of front, side and back faces, 2*(width+arm) wide.
        u = Math.floorMod(u, 2 * (width + arm));
        // Below 0.45 no pixel is a hole and at 1 every pixel is; for example, damage 0.6 with
        // width 8 and height 12 gives radius 0.2*12*0.75 = 1.8.
        double radius = (damage - .40) * Math.max(width, height) * .75;
        double frontX = u - (arm + width * .5 - .5);
        double frontY = v - (arm + height * .48);
        double front = frontX * frontX + frontY * frontY * .65;
        double backX = u - (2 * arm + width * 1.5 - .5);
        double backY = v - (arm + height * .70);
        double back = backX * backX + backY * backY;
        return front < radius * radius || back < radius * radius * .35;
    }
}
