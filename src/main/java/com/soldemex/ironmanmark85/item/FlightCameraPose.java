/*
 * Turns a look direction and a body rotation into yaw, pitch and roll in degrees. stabilized adds
 * clamped shake offsets to the look angles, and head expresses the look in the body's local frame
 * with zero roll. compose places the body rotation between look yaw and look pitch and reads the
 * result back as YXZ Euler angles.
 */
package com.soldemex.ironmanmark85.item;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record FlightCameraPose(float yaw, float pitch, float roll) {

    /**
     * Yaw passes through unchanged, stun pitch is clamped to ±6, and roll is bank clamped to ±4
     * plus stun roll clamped to ±18, so roll never exceeds ±22.
     */
    public static FlightCameraPose stabilized(
            float lookYaw, float lookPitch, float bankRoll, float stunRoll, float stunPitch
    ) {
        return new FlightCameraPose(
                lookYaw,
                lookPitch + Math.max(-6.0F, Math.min(6.0F, stunPitch)),
                Math.max(-4.0F, Math.min(4.0F, bankRoll))
                        + Math.max(-18.0F, Math.min(18.0F, stunRoll))
        );
    }

    public static FlightCameraPose head(float lookYaw, float lookPitch, Quaternionf bodyLocalRotation) {
        float yaw = (float) Math.toRadians(lookYaw);
        float pitch = (float) Math.toRadians(lookPitch);
        Vector3f look = new Vector3f(
                (float) Math.sin(yaw) * (float) Math.cos(pitch),
                -(float) Math.sin(pitch),
                -(float) Math.cos(yaw) * (float) Math.cos(pitch)
        );
        // The copy leaves the caller's quaternion unchanged, and its conjugate, which is the
        // inverse of a unit rotation, maps the look vector into body space.
        new Quaternionf(bodyLocalRotation).conjugate().transform(look);
        // y is clamped before asin so that rounding just past ±1 cannot produce NaN.
        return new FlightCameraPose(
                (float) Math.toDegrees(Math.atan2(look.x, -look.z)),
                -(float) Math.toDegrees(Math.asin(Math.max(-1.0F, Math.min(1.0F, look.y)))),
                0.0F
        );
    }

    public static FlightCameraPose compose(float lookYaw, float lookPitch, Quaternionf bodyLocalRotation) {
        Quaternionf target = new Quaternionf()
                .rotationY((float) Math.toRadians(180.0F - lookYaw))
                .mul(bodyLocalRotation)
                .rotateX((float) Math.toRadians(-lookPitch));
        // With an identity body rotation the angles are 180 - yaw, -pitch and 0, so the mapping
        // below returns the input look unchanged.
        Vector3f euler = target.getEulerAnglesYXZ(new Vector3f());
        return new FlightCameraPose(
                180.0F - (float) Math.toDegrees(euler.y),
                -(float) Math.toDegrees(euler.x),
                -(float) Math.toDegrees(euler.z)
        );
    }
}
