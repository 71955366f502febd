/*
 * Rewrites one merged mixin handler in the render context class node. It finds the single handler
 * whose name ends in the beforeEmitVanillaQuad suffix and checks its bytecode. There must be
 * exactly two BlockSensitiveBufferBuilder calls, endBlock then beginBlock, each receiving local
 * slot 5 routed through a BuffersAccessor cast and getBuffers. If every check passes, each chain
 * is shortened so slot 5 is cast straight to VertexEncoderInterface, and the calls are redirected
 * to that interface. The method is only modified after all checks have passed; any mismatch
 * returns BAD_SHAPE with nothing changed.
 */
package dev.gage.cbshadercompat.transform;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

final class ScenaHandlerPatcher {
    static final String TARGET_CLASS =
            "net/caffeinemc/mods/sodium/client/render/frapi/render/AbstractBlockRenderContext";
    static final String BLOCK_SENSITIVE =
            "net/irisshaders/iris/vertices/BlockSensitiveBufferBuilder";
    static final String VERTEX_ENCODER =
            "net/irisshaders/iris/vertices/sodium/terrain/VertexEncoderInterface";
    /**
     * Handler takes BakedModel, BlockState, CallbackInfo and BakedQuad and returns void; this
     * fixes the local slot layout relied on below.
     */
    static final String HANDLER_DESC = "(Lnet/minecraft/client/resources/model/BakedModel;"
            + "Lnet/minecraft/world/level/block/state/BlockState;"
            + "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;"
            + "Lnet/minecraft/client/renderer/block/model/BakedQuad;)V";

    private static final String HANDLER_SUFFIX = "$scena$beforeEmitVanillaQuad";
    private static final String BUFFERS_ACCESSOR =
            "com/communi/suggestu/scena/forge/compat/shaders/sodium/BuffersAccessor";
    private static final String BUFFERS_DESC =
            "()Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildBuffers;";
    /**
     * Descriptor of beginBlock (int, byte, byte, int, int, int), reused for the replacement call
     * so its six arguments stay valid.
     */
    private static final String BEGIN_DESC = "(IBBIII)V";

    enum Result {
        APPLIED,
        NO_HANDLER,
        NO_STALE_PATH,
        BAD_SHAPE
    }

    private ScenaHandlerPatcher() {
    }

    static Result patch(ClassNode target) {
        if (!TARGET_CLASS.equals(target.name)) {
            return Result.BAD_SHAPE;
        }

        // Handlers are picked by a name that starts with handler$ and ends with the suffix, so any
        // prefix between them is accepted.
        var handlers = target.methods.stream()
                .filter(method -> method.name.startsWith("handler$"))
                .filter(method -> method.name.endsWith(HANDLER_SUFFIX))
                .toList();
        if (handlers.isEmpty()) {
            return Result.NO_HANDLER;
        }
        // Two or more matches are rejected rather than guessing which one to patch.
        if (handlers.size() != 1) {
            return Result.BAD_SHAPE;
        }
        return patch(handlers.get(0));
    }

    private static Result patch(MethodNode method) {
        // It must be a private instance method: slot 0 is this and the four parameters take slots
        // 1 to 4, so slot 5 is the first body local.
        if (!HANDLER_DESC.equals(method.desc)
                || (method.access & Opcodes.ACC_PRIVATE) == 0
                || (method.access & Opcodes.ACC_STATIC) != 0) {
            return Result.BAD_SHAPE;
        }

        var staleCasts = new ArrayList<TypeInsnNode>();
        var staleCalls = new ArrayList<MethodInsnNode>();
        var accessorCasts = 0;
        var getBuffersCalls = 0;

        // One pass counts every cast to and call on the stale builder type, plus the accessor
        // casts and getBuffers calls, whatever their order.
        for (var insn : method.instructions) {
            if (insn instanceof TypeInsnNode cast && cast.getOpcode() == Opcodes.CHECKCAST
                    && BLOCK_SENSITIVE.equals(cast.desc)) {
                staleCasts.add(cast);
            }
            if (insn instanceof TypeInsnNode cast && cast.getOpcode() == Opcodes.CHECKCAST
                    && BUFFERS_ACCESSOR.equals(cast.desc)) {
                accessorCasts++;
            }
            if (insn instanceof MethodInsnNode call && BLOCK_SENSITIVE.equals(call.owner)) {
                staleCalls.add(call);
            }
            if (insn instanceof MethodInsnNode call
                    && BUFFERS_ACCESSOR.equals(call.owner)
                    && "getBuffers".equals(call.name)
                    && BUFFERS_DESC.equals(call.desc)) {
                getBuffersCalls++;
            }
        }

        if (staleCasts.isEmpty() && staleCalls.isEmpty()) {
            return Result.NO_STALE_PATH;
        }
        // Each of the two chains contributes one of each, so anything other than exactly two of
        // every kind (for example, three stale casts) means an unknown layout.
        if (staleCasts.size() != 2 || staleCalls.size() != 2
                || accessorCasts != 2 || getBuffersCalls != 2) {
            return Result.BAD_SHAPE;
        }

        var end = findCall(staleCalls, "endBlock", "()V");
        var begin = findCall(staleCalls, "beginBlock", BEGIN_DESC);
        if (!isInterfaceCall(end) || !isInterfaceCall(begin)) {
            return Result.BAD_SHAPE;
        }

        // If nothing sits directly before endBlock, endCast is null, and receiverBefore then
        // returns null, which leads to BAD_SHAPE.
        var endCast = castBefore(staleCasts, end);
        // The remaining cast is assumed to feed beginBlock; isCallReceiver confirms this below.
        var beginCast = staleCasts.get(0) == endCast ? staleCasts.get(1) : staleCasts.get(0);
        var endChain = receiverBefore(endCast);
        var beginChain = receiverBefore(beginCast);
        if (endChain == null || beginChain == null) {
            return Result.BAD_SHAPE;
        }
        // endBlock must be immediately followed by the receiver chain of beginBlock
        if (nextCode(endCast) != end || nextCode(end) != beginChain.load) {
            return Result.BAD_SHAPE;
        }
        if (endChain.load.var != 5 || beginChain.load.var != 5) {
            return Result.BAD_SHAPE;
        }
        // beginBlock's six arguments are pushed between its cast and the call, so adjacency alone
        // cannot prove which value is the receiver.
        if (!isCallReceiver(method, end, endCast) || !isCallReceiver(method, begin, beginCast)) {
            return Result.BAD_SHAPE;
        }

        // Drop the accessor cast and getBuffers call so the loaded value is cast straight to the encoder
        method.instructions.remove(endChain.accessorCast);
        method.instructions.remove(endChain.getBuffers);
        endChain.bufferCast.desc = VERTEX_ENCODER;
        // set swaps the node in place, so the surrounding instructions and labels stay where they
        // were.
        method.instructions.set(end, new MethodInsnNode(
                Opcodes.INVOKEINTERFACE, VERTEX_ENCODER,
                "restoreBlock", "()V", true
        ));

        method.instructions.remove(beginChain.accessorCast);
        method.instructions.remove(beginChain.getBuffers);
        beginChain.bufferCast.desc = VERTEX_ENCODER;
        method.instructions.set(begin, new MethodInsnNode(
                Opcodes.INVOKEINTERFACE, VERTEX_ENCODER,
                "beginBlock", BEGIN_DESC, true
        ));
        return Result.APPLIED;
    }

    // Returns the single call with the given name and descriptor, or null if none or several match
    private static MethodInsnNode findCall(List<MethodInsnNode> calls, String name, String desc) {
        MethodInsnNode match = null;
        for (var call : calls) {
            if (name.equals(call.name) && desc.equals(call.desc)) {
                if (match != null) {
                    return null;
                }
                match = call;
            }
        }
        return match;
    }

    /**
     * The lookup is by identity: the instruction directly before the call must be one of the
     * collected stale casts.
     */
    private static TypeInsnNode castBefore(List<TypeInsnNode> casts, MethodInsnNode call) {
        var previous = previousCode(call);
        for (var cast : casts) {
            if (cast == previous) {
                return cast;
            }
        }
        return null;
    }

    // Matches the sequence ALOAD, CHECKCAST BuffersAccessor, INVOKEINTERFACE getBuffers before the given cast
    private static ReceiverChain receiverBefore(TypeInsnNode bufferCast) {
        if (bufferCast == null) {
            return null;
        }

        var getBuffers = previousCode(bufferCast);
        var accessorCast = previousCode(getBuffers);
        var load = previousCode(accessorCast);
        if (!(getBuffers instanceof MethodInsnNode getBuffersCall)
                || getBuffersCall.getOpcode() != Opcodes.INVOKEINTERFACE
                || !getBuffersCall.itf
                || !"getBuffers".equals(getBuffersCall.name)
                || !BUFFERS_DESC.equals(getBuffersCall.desc)
                || !BUFFERS_ACCESSOR.equals(getBuffersCall.owner)) {
            return null;
        }
        // The accessor cast must name the same type that owns getBuffers.
        if (!(accessorCast instanceof TypeInsnNode accessorCastInsn)
                || accessorCastInsn.getOpcode() != Opcodes.CHECKCAST
                || !getBuffersCall.owner.equals(accessorCastInsn.desc)) {
            return null;
        }
        if (!(load instanceof VarInsnNode receiverLoad) || receiverLoad.getOpcode() != Opcodes.ALOAD) {
            return null;
        }
        return new ReceiverChain(receiverLoad, accessorCastInsn, getBuffersCall, bufferCast);
    }

    private static boolean isInterfaceCall(MethodInsnNode call) {
        return call != null && call.getOpcode() == Opcodes.INVOKEINTERFACE && call.itf;
    }

    // Uses data-flow analysis to confirm the call's receiver comes only from the expected cast
    private static boolean isCallReceiver(MethodNode method, MethodInsnNode call, TypeInsnNode expectedCast) {
        try {
            // The analysis is rerun for each call; frames are indexed by instruction position, and
            // unreachable instructions get a null frame.
            var frames = new Analyzer<SourceValue>(new SourceInterpreter())
                    .analyze(TARGET_CLASS, method);
            var frame = frames[method.instructions.indexOf(call)];
            if (frame == null) {
                return false;
            }
            int argumentCount = Type.getArgumentTypes(call.desc).length;
            // The receiver sits under the arguments; for example, with a stack size of 9,
            // beginBlock's receiver is at 9 - 6 - 1 = 2, and endBlock's is at 9 - 0 - 1 = 8.
            int receiverIndex = frame.getStackSize() - argumentCount - 1;
            if (receiverIndex < 0) {
                return false;
            }
            var receiver = frame.getStack(receiverIndex);
            // A single source equal to the cast rules out values merged from other branches.
            return receiver.insns.size() == 1 && receiver.insns.contains(expectedCast);
        } catch (AnalyzerException | RuntimeException ignored) {
            return false;
        }
    }

    // Skips labels, line numbers and frames
    private static AbstractInsnNode previousCode(AbstractInsnNode insn) {
        if (insn == null) {
            return null;
        }
        insn = insn.getPrevious();
        // Labels, line numbers and frames report opcode -1, so the loop stops only at a real
        // instruction.
        while (insn != null && insn.getOpcode() < 0) {
            insn = insn.getPrevious();
        }
        return insn;
    }

    /**
     * Forward counterpart of previousCode; callers pass an instruction that is already known to be
     * non-null.
     */
    private static AbstractInsnNode nextCode(AbstractInsnNode insn) {
        insn = insn.getNext();
        while (insn != null && insn.getOpcode() < 0) {
            insn = insn.getNext();
        }
        return insn;
    }

    /**
     * The four instructions of one chain, in execution order: the slot load, the accessor cast,
     * the getBuffers call and the cast to the builder.
     */
    private record ReceiverChain(VarInsnNode load, TypeInsnNode accessorCast,
                                 MethodInsnNode getBuffers, TypeInsnNode bufferCast) {
    }
}
