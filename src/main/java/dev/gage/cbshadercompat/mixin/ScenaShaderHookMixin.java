/*
 * Empty pseudo mixin on Sodium's block render context, present only so the config plugin gets a
 * postApply callback for that class.
 */
package dev.gage.cbshadercompat.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(
        targets = "net.caffeinemc.mods.sodium.client.render.frapi.render.AbstractBlockRenderContext",
        priority = 900,
        remap = false
)
abstract class ScenaShaderHookMixin {
}
