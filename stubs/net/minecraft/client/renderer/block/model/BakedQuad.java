// Empty stand-in for Minecraft's BakedQuad, named by the handler's descriptor.
package net.minecraft.client.renderer.block.model;

public final class BakedQuad {
}
