/*
 * Checks that the mod's packaging fits together: the @Mod annotation on the entry class carries
 * the id of the first mod in neoforge.mods.toml and names the client as its only side. The Mixin
 * config named by the toml's first mixins entry must name PatchMixinPlugin, and its first client
 * mixin must load as a class.
 */
package dev.gage.cbshadercompat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import dev.gage.cbshadercompat.transform.PatchMixinPlugin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import org.junit.jupiter.api.Test;

final class CbShaderCompatTest {
    @Test
    void loadsOnTheClientWithItsMixinConfig() throws Exception {
        var loader = getClass().getClassLoader();
        Config toml;
        // A missing resource makes getResourceAsStream return null, and the reader then throws
        // NullPointerException, so the test fails here rather than at an assertion.
        try (var reader = new InputStreamReader(loader.getResourceAsStream("META-INF/neoforge.mods.toml"),
                StandardCharsets.UTF_8)) {
            toml = new TomlParser().parse(reader);
        }
        var mod = CbShaderCompat.class.getAnnotation(Mod.class);
        // The toml value is the expected one, so a failure reports the annotation's id as the
        // wrong side.
        assertEquals(toml.<List<Config>>get("mods").get(0).<String>get("modId"), mod.value());
        // The array must be exactly {CLIENT}, so adding any other side to the annotation fails the
        // test.
        assertArrayEquals(new Dist[] {Dist.CLIENT}, mod.dist());

        JsonObject config;
        try (var reader = new InputStreamReader(loader.getResourceAsStream(
                toml.<List<Config>>get("mixins").get(0).<String>get("config")), StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, JsonObject.class);
        }
        assertEquals(PatchMixinPlugin.class.getName(), config.get("plugin").getAsString());
        // Class.forName throws if the config's package and client entry don't join to a loadable
        // class, and its name is then passed to the plugin.
        var marker = Class.forName(config.get("package").getAsString() + "."
                + config.getAsJsonArray("client").get(0).getAsString()).getName();
        // The plugin declines any mixin other than the marker that the config lists.
        assertTrue(new PatchMixinPlugin().shouldApplyMixin(
                "net.caffeinemc.mods.sodium.client.render.frapi.render.AbstractBlockRenderContext", marker));
    }
}
