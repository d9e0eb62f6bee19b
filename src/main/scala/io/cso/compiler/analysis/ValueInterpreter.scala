package io.cso.compiler.analysis

import io.cso.compiler.TypeDescriptorConstants.{NULL_TYPE, OBJECT_TYPE}
import org.objectweb.asm.Opcodes._
import org.objectweb.asm.Type
import org.objectweb.asm.tree.{AbstractInsnNode, InsnList, TypeInsnNode}
import org.objectweb.asm.tree.analysis.{BasicInterpreter, BasicValue, Interpreter}

/**
 * Gives each local and stack slot a Value with the type the JVM's verifier infers; the result types of the
 * instructions come from ASM's BasicInterpreter. A NEW makes a value whose creation site is that instruction,
 * until its constructor is called.
 */
class ValueInterpreter(insns: InsnList) extends Interpreter[Value](ASM5) {
  import ValueInterpreter._

  private val basic = new BasicInterpreter(ASM5) {
    override def newValue(t: Type): BasicValue =
      if (t != null && (t.getSort == Type.OBJECT || t.getSort == Type.ARRAY)) new BasicValue(t) else super.newValue(t)
  }

  private def of(b: BasicValue): Value =
    if (b == null) null
    else if (b.getType == null) Unset
    else new Value(-1, if (b.getType == ASM_NULL) NULL_TYPE else b.getType)

  override def newValue(t: Type): Value = of(basic.newValue(t))

  override def newOperation(insn: AbstractInsnNode): Value = insn match {
    case n: TypeInsnNode if n.getOpcode == NEW => new Value(insns.indexOf(n), Type.getObjectType(n.desc))
    case _ => of(basic.newOperation(insn))
  }

  override def copyOperation(insn: AbstractInsnNode, value: Value): Value = value

  override def unaryOperation(insn: AbstractInsnNode, value: Value): Value = of(basic.unaryOperation(insn, null))

  override def binaryOperation(insn: AbstractInsnNode, array: Value, index: Value): Value =
    if (insn.getOpcode != AALOAD) of(basic.binaryOperation(insn, null, null))
    else if (array.theType.getSort != Type.ARRAY) new Value(-1, OBJECT_TYPE)
    else new Value(-1, Type.getType(array.theType.getDescriptor.substring(1)))

  override def ternaryOperation(insn: AbstractInsnNode, v1: Value, v2: Value, v3: Value): Value = null

  override def naryOperation(insn: AbstractInsnNode, values: java.util.List[_ <: Value]): Value =
    of(basic.naryOperation(insn, null))

  override def returnOperation(insn: AbstractInsnNode, value: Value, expected: Value): Unit = ()

  override def merge(v: Value, w: Value): Value =
    if (v == w) v
    else if (v == Unset || w == Unset) Unset
    else try v.merge(w) catch { case _: IncompatibleTypesException | _: AssertionError => Unset }
}

object ValueInterpreter {
  /** A slot that holds no value to save: unset, or merged from values of incompatible types. */
  val Unset = new Value(-2, OBJECT_TYPE)

  private val ASM_NULL = Type.getObjectType("null")
}
