// Empty stand-in for Minecraft's BlockState, named by the handler's descriptor.
package net.minecraft.world.level.block.state;

public final class BlockState {
}
