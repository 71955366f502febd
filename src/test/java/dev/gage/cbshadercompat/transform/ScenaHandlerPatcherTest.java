/*
 * Drives ScenaHandlerPatcher and PatchMixinPlugin with ClassNodes built by hand instead of read
 * from bytes. merged(true) builds the stale handler, where each receiver goes from local 5 through
 * BuffersAccessor.getBuffers to a BLOCK_SENSITIVE cast before endBlock and beginBlock.
 * merged(false) builds the patched form, which casts local 5 straight to VERTEX_ENCODER and calls
 * restoreBlock and beginBlock. Each test compares Textifier listings from code(), so an equal
 * listing means identical instructions. Any shape the patcher doesn't recognise must come back as
 * BAD_SHAPE with the listing unchanged.
 */
package dev.gage.cbshadercompat.transform;

import static dev.gage.cbshadercompat.transform.ScenaHandlerPatcher.BLOCK_SENSITIVE;
import static dev.gage.cbshadercompat.transform.ScenaHandlerPatcher.HANDLER_DESC;
import static dev.gage.cbshadercompat.transform.ScenaHandlerPatcher.TARGET_CLASS;
import static dev.gage.cbshadercompat.transform.ScenaHandlerPatcher.VERTEX_ENCODER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;
import java.util.stream.Stream;

import dev.gage.cbshadercompat.transform.ScenaHandlerPatcher.Result;
import org.junit.jupiter.api.Named;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceMethodVisitor;

final class ScenaHandlerPatcherTest {
    private static final String TARGET = "net.caffeinemc.mods.sodium.client.render.frapi.render.AbstractBlockRenderContext";
    private static final String MARKER = "dev.gage.cbshadercompat.mixin.ScenaShaderHookMixin";
    private static final String ACCESSOR = "com/communi/suggestu/scena/forge/compat/shaders/sodium/BuffersAccessor";

    @Test
    void postApplyPatchesTheMergedHandlerOnce() {
        var plugin = new PatchMixinPlugin();
        assertTrue(plugin.shouldApplyMixin(TARGET, MARKER));
        assertFalse(plugin.shouldApplyMixin(TARGET, "dev.gage.cbshadercompat.mixin.OtherMixin"));
        assertFalse(plugin.shouldApplyMixin("net.caffeinemc.mods.sodium.client.OtherTarget", MARKER));

        var node = merged(true);
        // A mixin other than the marker must not touch the class, so the listing still equals the
        // stale form.
        plugin.postApply(TARGET, node, "dev.gage.cbshadercompat.mixin.OtherMixin", null);
        assertEquals(code(merged(true)), code(node));
        plugin.postApply(TARGET, node, MARKER, null);
        assertEquals(code(merged(false)), code(node));
        // A second apply finds no stale path and must leave the patched code as it is, so repeated
        // postApply calls are harmless.
        plugin.postApply(TARGET, node, MARKER, null);
        assertEquals(code(merged(false)), code(node));
    }

    @Test
    void reportsAHandlerItHasNothingToPatchIn() {
        var node = merged(true);
        // Under the new name the patcher no longer finds the handler, so it reports NO_HANDLER.
        node.methods.get(0).name = "handler$zza000$scena$otherHook";
        assertEquals(Result.NO_HANDLER, ScenaHandlerPatcher.patch(node));
        // Code that is already patched has nothing stale left in it, which gives NO_STALE_PATH
        // rather than BAD_SHAPE.
        assertEquals(Result.NO_STALE_PATH, ScenaHandlerPatcher.patch(merged(false)));
    }

    // Code indices in merged(true): 0-3 and 5-8 the receiver chains, 4 endBlock, 15 beginBlock.
    static Stream<Arguments> unknownShapes() {
        return Stream.of(
                shape("another class", node -> node.name = "net/caffeinemc/mods/sodium/client/OtherTarget"),
                shape("two handlers", node -> node.methods.add(merged(true).methods.get(0))),
                shape("static handler", node -> node.methods.get(0).access |= Opcodes.ACC_STATIC),
                shape("another descriptor", node -> node.methods.get(0).desc = "()V"),
                shape("third stale call", node -> {
                    // Both inserts land right after beginBlock at 15, and the later one goes ahead
                    // of the earlier one, so the code reads ALOAD 5, otherCall, RETURN.
                    insns(node).insert(insns(node).get(15), new MethodInsnNode(
                            Opcodes.INVOKEINTERFACE, BLOCK_SENSITIVE, "otherCall", "()V", true));
                    insns(node).insert(insns(node).get(15), new VarInsnNode(Opcodes.ALOAD, 5));
                }),
                shape("non-interface call", node -> {
                    // The owner and name are kept; only the call kind changes, to a virtual
                    // non-interface call.
                    var end = (MethodInsnNode) insns(node).get(4);
                    end.setOpcode(Opcodes.INVOKEVIRTUAL);
                    end.itf = false;
                }),
                shape("instruction after endBlock", node -> insns(node).insert(
                        insns(node).get(4), new InsnNode(Opcodes.NOP))),
                shape("receiver in slot 4", node -> ((VarInsnNode) insns(node).get(0)).var = 4),
                shape("receiver not the cast", node -> {
                    // Inserting after the cast at 8 gives CHECKCAST, POP, ALOAD 0, so beginBlock's
                    // receiver becomes this in slot 0 instead of the cast chain.
                    insns(node).insert(insns(node).get(8), new VarInsnNode(Opcodes.ALOAD, 0));
                    insns(node).insert(insns(node).get(8), new InsnNode(Opcodes.POP));
                }));
    }

    /**
     * The {0} in the display name shows the Named label given by shape().
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("unknownShapes")
    void leavesAnUnknownShapeUntouched(Consumer<ClassNode> edit) {
        var node = merged(true);
        edit.accept(node);
        // The snapshot is taken after the edit, so the final check catches any partial rewrite the
        // patcher makes before it gives up.
        var before = code(node);
        assertEquals(Result.BAD_SHAPE, ScenaHandlerPatcher.patch(node));
        assertEquals(before, code(node));
    }

    private static Arguments shape(String name, Consumer<ClassNode> edit) {
        // Named shows the label in the report, while the test method still receives the bare
        // Consumer.
        return Arguments.of(Named.of(name, edit));
    }

    // The handler as Mixin merges it (stale) or as the patch should leave it.
    private static ClassNode merged(boolean stale) {
        var owner = stale ? BLOCK_SENSITIVE : VERTEX_ENCODER;
        // The name and HANDLER_DESC are the ones the patcher looks for, so a renamed copy is how
        // reportsAHandlerItHasNothingToPatchIn forces NO_HANDLER.
        var method = new MethodNode(Opcodes.ACC_PRIVATE, "handler$zza000$scena$beforeEmitVanillaQuad",
                HANDLER_DESC, null, null);
        // Six locals cover slot 5, the receiver's local, after this and the four parameters.
        method.maxLocals = 6;
        // beginBlock needs its receiver plus six ints on the stack at once: 1 + 6 = 7.
        method.maxStack = 7;
        var code = method.instructions;
        receiver(code, stale);
        code.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, owner, stale ? "endBlock" : "restoreBlock", "()V", true));
        receiver(code, stale);
        for (var i = 0; i < 6; i++) {
            // ICONST_0 to ICONST_5 are consecutive opcodes, so i from 0 to 5 pushes the six
            // arguments that (IBBIII)V takes.
            code.add(new InsnNode(Opcodes.ICONST_0 + i));
        }
        code.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, owner, "beginBlock", "(IBBIII)V", true));
        code.add(new InsnNode(Opcodes.RETURN));
        var node = new ClassNode();
        // TARGET_CLASS is an internal name, while postApply is given the dotted TARGET, so both
        // forms must name the same class.
        node.name = TARGET_CLASS;
        node.methods.add(method);
        return node;
    }

    private static void receiver(InsnList code, boolean stale) {
        // Both forms start from local 5; only the stale form adds the accessor cast and the
        // getBuffers call before the final cast.
        code.add(new VarInsnNode(Opcodes.ALOAD, 5));
        if (stale) {
            code.add(new TypeInsnNode(Opcodes.CHECKCAST, ACCESSOR));
            code.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, ACCESSOR, "getBuffers",
                    "()Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildBuffers;", true));
        }
        code.add(new TypeInsnNode(Opcodes.CHECKCAST, stale ? BLOCK_SENSITIVE : VERTEX_ENCODER));
    }

    private static InsnList insns(ClassNode node) {
        return node.methods.get(0).instructions;
    }

    // Every method's code as text, to compare before and after.
    private static String code(ClassNode node) {
        var printer = new Textifier();
        // One printer collects every method in turn, so an added or changed method shows up in the
        // text.
        node.methods.forEach(method -> method.accept(new TraceMethodVisitor(printer)));
        // getText returns a list of lines and fragments, and toString joins them into one
        // comparable string.
        return printer.getText().toString();
    }
}
