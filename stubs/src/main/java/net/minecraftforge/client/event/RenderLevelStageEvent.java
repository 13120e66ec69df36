package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;
import org.joml.Matrix4f;

/** Stand-in for the host class net.minecraftforge.client.event.RenderLevelStageEvent. */
public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f projection;
    private final float partialTick;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f projection, float partialTick, Camera camera) {
        this.stage = stage; this.poseStack = poseStack; this.projection = projection; this.partialTick = partialTick; this.camera = camera;
    }

    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public Matrix4f getProjectionMatrix() { return projection; }
    public float getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }

    public static final class Stage {
        /**
         * Only this stage exists here, unlike Forge, whose Stage defines many more, each named.
         */
        public static final Stage AFTER_PARTICLES = new Stage();
    }
}
