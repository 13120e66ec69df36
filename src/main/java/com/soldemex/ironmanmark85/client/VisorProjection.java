package com.soldemex.ironmanmark85.client;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Maps a camera-relative world point to GUI pixel coordinates; null means the point cannot be
 * placed on screen.
 */
public final class VisorProjection {
    public record Point(float x, float y, boolean behind) {}
    public static Point project(Matrix4f viewProjection,float x,float y,float z,int width,int height){
        Vector4f clip=new Vector4f(x,y,z,1).mul(viewProjection);
        // Rejects non-finite clip values and w near zero, where the divide would blow up.
        if(!Float.isFinite(clip.x)||!Float.isFinite(clip.y)||!Float.isFinite(clip.w)||Math.abs(clip.w)<1.0E-5F)return null;
        boolean behind=clip.w<0;
        // Divide by |w| so points behind the camera still map to a finite screen position; the caller
        // uses the behind flag to draw an edge arrow instead of a bracket.
        float inverse=1/Math.abs(clip.w);
        // NDC x of -1..1 maps to 0..width, and y is flipped because screen y grows downward; NDC
        // (0.5, 0.5) on 1600x900 gives (1200, 225).
        return new Point(width*(0.5F+clip.x*inverse*0.5F),height*(0.5F-clip.y*inverse*0.5F),behind);
    }
    private VisorProjection(){}
}
