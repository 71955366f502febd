// Stand-in for the game's client launch, which can't run here: it does NeoForge's and Mixin's part
// for this mod and no more, through the mod's own resources and classes.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

public final class ClientLaunch {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final Path OUT = Path.of("target", "mixin.out");

    private ClientLaunch() {
    }

    public static void main(String[] args) throws Exception {
        // Set before anything logs, so INFO lines show as in the game's log.
        System.setProperty("org.apache.logging.log4j.level", "INFO");
        var loader = ClientLaunch.class.getClassLoader();
        var tomlUrl = loader.getResource("META-INF/neoforge.mods.toml");
        Config toml;
        try (var reader = new InputStreamReader(tomlUrl.openStream(), StandardCharsets.UTF_8)) {
            toml = new TomlParser().parse(reader);
        }
        String modId = toml.<List<Config>>get("mods").get(0).get("modId");
        String mixinConfig = toml.<List<Config>>get("mixins").get(0).get("config");

        // NeoForge scans the mod file for the entry class, so only the classes beside the toml count.
        try (var files = Files.walk(Path.of(tomlUrl.toURI()).getParent().getParent())) {
            for (var file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                var node = read(Files.newInputStream(file));
                if (node.visibleAnnotations == null
                        || node.visibleAnnotations.stream().noneMatch(annotation -> MOD.equals(annotation.desc))) {
                    continue;
                }
                var entry = Class.forName(Type.getObjectType(node.name).getClassName(), false, loader);
                var mod = entry.getAnnotation(Mod.class);
                if (modId.equals(mod.value()) && Arrays.asList(mod.dist()).contains(Dist.CLIENT)) {
                    // NeoForge can also construct entry classes with arguments such as the mod
                    // event bus or container; this launcher tries only a no-argument constructor.
                    entry.getDeclaredConstructor().newInstance();
                }
            }
        }

        JsonObject config;
        try (var reader = new InputStreamReader(loader.getResourceAsStream(mixinConfig), StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, JsonObject.class);
        }
        var mixinPackage = config.get("package").getAsString();
        var plugin = (IMixinConfigPlugin) Class.forName(config.get("plugin").getAsString(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.onLoad(mixinPackage);
        for (var element : config.getAsJsonArray("client")) {
            var mixin = mixinPackage + "." + element.getAsString();
            for (var target : targets(read(loader.getResourceAsStream(mixin.replace('.', '/') + ".class")))) {
                if (!plugin.shouldApplyMixin(target, mixin)) {
                    continue;
                }
                var node = read(loader.getResourceAsStream(target.replace('.', '/') + ".class"));
                // In Mixin the mixin's members are merged into the target between preApply and
                // postApply, and the mixin's IMixinInfo is passed in. Here nothing is merged and
                // null is passed, so postApply sees the target just as its bytes were read.
                plugin.preApply(target, node, mixin, null);
                plugin.postApply(target, node, mixin, null);
                var writer = new ClassWriter(0);
                node.accept(writer);
                var out = OUT.resolve(node.name + ".class");
                Files.createDirectories(out.getParent());
                Files.write(out, writer.toByteArray());
            }
        }
    }

    // @Mixin is kept in the class file only, so its targets come from the bytes, as Mixin reads them.
    private static List<String> targets(ClassNode mixin) {
        var targets = new ArrayList<String>();
        for (var annotation : mixin.invisibleAnnotations) {
            if (!MIXIN.equals(annotation.desc)) {
                continue;
            }
            for (var i = 0; i < annotation.values.size(); i += 2) {
                var name = annotation.values.get(i);
                if ("value".equals(name) || "targets".equals(name)) {
                    for (var value : (List<?>) annotation.values.get(i + 1)) {
                        targets.add(value instanceof Type type ? type.getClassName() : ((String) value).replace('/', '.'));
                    }
                }
            }
        }
        return targets;
    }

    private static ClassNode read(InputStream in) throws IOException {
        try (in) {
            var node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }
}
