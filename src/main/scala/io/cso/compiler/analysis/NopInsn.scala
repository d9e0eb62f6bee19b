/*
 * An ASM tree node tagged with the NOP opcode that emits nothing and clones to a new instance.
 */
package io.cso.compiler.analysis

import java.util

import org.objectweb.asm._
import org.objectweb.asm.tree.{AbstractInsnNode, LabelNode}

/**
 * A pseudo-instruction that does nothing.
 */
class NopInsn extends AbstractInsnNode(Opcodes.NOP) {

  override def getType: Int = AbstractInsnNode.INSN
  /**
   * Calls nothing on the visitor, so no NOP byte reaches the written method.
   */
  override def accept(mv: MethodVisitor): Unit = {}
  override def clone(labels: util.Map[LabelNode, LabelNode]): AbstractInsnNode = new NopInsn()

  override def toString: String = "NOP"

}
