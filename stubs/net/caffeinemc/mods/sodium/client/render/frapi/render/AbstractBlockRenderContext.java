// Stand-in for Sodium's AbstractBlockRenderContext as Mixin leaves it once Scena's injector is
// merged: the launcher's input. javac gives the handler the shape that the patcher expects.
package net.caffeinemc.mods.sodium.client.render.frapi.render;

import com.communi.suggestu.scena.forge.compat.shaders.sodium.BuffersAccessor;
import net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public abstract class AbstractBlockRenderContext {
    private void handler$zza000$scena$beforeEmitVanillaQuad(BakedModel model, BlockState state, CallbackInfo ci,
                                                             BakedQuad quad) {
        // Slot 5, the first local after this and the four parameters.
        Object context = this;
        ((BlockSensitiveBufferBuilder) ((BuffersAccessor) context).getBuffers()).endBlock();
        ((BlockSensitiveBufferBuilder) ((BuffersAccessor) context).getBuffers())
                .beginBlock(1, (byte) 2, (byte) 3, 4, 5, 6);
    }
}
