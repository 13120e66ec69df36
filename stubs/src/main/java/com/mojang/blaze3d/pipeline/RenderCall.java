package com.mojang.blaze3d.pipeline;

/** Stand-in for the host class com.mojang.blaze3d.pipeline.RenderCall. */
@FunctionalInterface
public interface RenderCall {
    void execute();
}
