package io.cso.compiler.asm

import io.cso.compiler.InternalClassNameConstants.{PAUSABLE_CLASS, TASK_CLASS}
import io.cso.compiler.analysis.ClassInfo
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes._
import org.objectweb.asm.tree.{InsnList, InsnNode, MethodInsnNode, TypeInsnNode, VarInsnNode}

/**
 * The class that starts a pausable static main: a ProcessManager whose constructor takes the arguments and
 * whose execute calls that main with them. The woven main creates it and runs it to the end.
 */
object MainClass {
  private val MAIN_DESC = "([Ljava/lang/String;)V"
  private val ARGS_DESC = "[Ljava/lang/String;"

  def isEntry(access: Int, name: String, desc: String): Boolean =
    name == "main" && desc == MAIN_DESC && (access & ACC_STATIC) != 0

  /** scalac and javac give "$$" only to names of their own (Main$$anon$1), and never this one. */
  def name(owner: String): String = owner + "$$PausableMain"

  def apply(owner: String): ClassInfo = {
    val cw = new ClassWriter(ClassWriter.COMPUTE_MAXS)
    cw.visit(V1_8, ACC_PUBLIC | ACC_FINAL | ACC_SYNTHETIC, name(owner), null, TASK_CLASS, null)
    cw.visitField(ACC_PRIVATE | ACC_FINAL, "args", ARGS_DESC, null, null).visitEnd()

    val init = cw.visitMethod(ACC_PUBLIC, "<init>", MAIN_DESC, null, null)
    init.visitVarInsn(ALOAD, 0)
    init.visitMethodInsn(INVOKESPECIAL, TASK_CLASS, "<init>", "()V", false)
    init.visitVarInsn(ALOAD, 0)
    init.visitVarInsn(ALOAD, 1)
    init.visitFieldInsn(PUTFIELD, name(owner), "args", ARGS_DESC)
    init.visitInsn(RETURN)
    init.visitMaxs(0, 0)
    init.visitEnd()

    val execute = cw.visitMethod(ACC_PUBLIC, "execute", "()Ljava/lang/Object;", null, Array(PAUSABLE_CLASS))
    execute.visitVarInsn(ALOAD, 0)
    execute.visitFieldInsn(GETFIELD, name(owner), "args", ARGS_DESC)
    execute.visitMethodInsn(INVOKESTATIC, owner, "main", MAIN_DESC, false)
    execute.visitInsn(ACONST_NULL)
    execute.visitInsn(ARETURN)
    execute.visitMaxs(0, 0)
    execute.visitEnd()

    cw.visitEnd()
    ClassInfo(name(owner), cw.toByteArray)
  }

  /** The woven main's body: runs the class above with the arguments to its end. */
  def start(owner: String): InsnList = {
    val body = new InsnList
    body.add(new TypeInsnNode(NEW, name(owner)))
    body.add(new InsnNode(DUP))
    body.add(new VarInsnNode(ALOAD, 0))
    body.add(new MethodInsnNode(INVOKESPECIAL, name(owner), "<init>", MAIN_DESC, false))
    body.add(new MethodInsnNode(INVOKEVIRTUAL, TASK_CLASS, "run", "()Ljava/lang/Object;", false))
    body.add(new InsnNode(POP))
    body.add(new InsnNode(RETURN))
    body
  }
}
