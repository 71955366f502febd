/*
 * Mixin config plugin that lets only the marker mixin apply, and only to the render context class.
 * After that mixin is merged, postApply hands the class node to ScenaHandlerPatcher and logs one
 * message for whichever result comes back. The other callbacks are left empty or return null, so
 * no extra mixins are added.
 */
package dev.gage.cbshadercompat.transform;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class PatchMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOG = LogManager.getLogger("C&B Shader Compat [Unofficial]");
    private static final String TARGET = "net.caffeinemc.mods.sodium.client.render.frapi.render.AbstractBlockRenderContext";
    private static final String MARKER = "dev.gage.cbshadercompat.mixin.ScenaShaderHookMixin";

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Any other target or mixin pairing is refused, so the marker never lands on an unrelated
        // class.
        return TARGET.equals(targetClassName) && MARKER.equals(mixinClassName);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // postApply runs for every applied mixin, so this guard keeps the patcher to the one
        // expected pairing.
        if (!TARGET.equals(targetClassName) || !MARKER.equals(mixinClassName)) {
            return;
        }

        // The empty marker mixin only serves to get a hook after Scena's handler has been merged
        switch (ScenaHandlerPatcher.patch(targetClass)) {
            case APPLIED -> LOG.info("Patched Scena's C&B shader hook to use Iris's Sodium terrain encoder");
            case NO_HANDLER -> LOG.info("Scena's affected shader hook was not present; compatibility patch is inactive");
            case NO_STALE_PATH -> LOG.info("Scena's shader hook does not use the stale buffer path; compatibility patch is inactive");
            case BAD_SHAPE -> LOG.warn("Scena's shader hook did not match the tested 21.1.20 shape and was left untouched. "
                    + "Check the installed C&B, Scena, Iris, and Sodium versions; the original rendering issue may remain");
        }
    }
}
