// Stand-in for Scena's BuffersAccessor: the one call its handler makes.
package com.communi.suggestu.scena.forge.compat.shaders.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;

public interface BuffersAccessor {
    ChunkBuildBuffers getBuffers();
}
