/*
 * Client-only mod entry point whose constructor logs that the mod loaded; whether the renderer
 * patch activates is reported separately by the mixin plugin.
 */
package dev.gage.cbshadercompat;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(value = CbShaderCompat.MOD_ID, dist = Dist.CLIENT)
public final class CbShaderCompat {
    public static final String MOD_ID = "cbshadercompat";
    public static final Logger LOG = LogManager.getLogger("C&B Shader Compat [Unofficial]");

    public CbShaderCompat() {
        LOG.info("C&B Shader Compat loaded; the renderer patch will report when it activates");
    }
}
