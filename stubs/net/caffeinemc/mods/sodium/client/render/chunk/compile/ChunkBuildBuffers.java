// Empty stand-in for Sodium's ChunkBuildBuffers. Not final, so it casts to Iris's interface as in the handler.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

public class ChunkBuildBuffers {
}
