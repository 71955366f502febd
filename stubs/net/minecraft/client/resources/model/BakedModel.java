// Empty stand-in for Minecraft's BakedModel, named by the handler's descriptor.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
