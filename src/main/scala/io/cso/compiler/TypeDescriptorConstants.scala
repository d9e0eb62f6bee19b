package io.cso.compiler

import org.objectweb.asm.Type

object TypeDescriptorConstants {
  val D_OBJECT = "Ljava/lang/Object;"
  val D_INT = "I"
  val D_LONG = "J"
  val D_DOUBLE = "D"
  val D_FLOAT = "F"

  /** The type of the null constant; its descriptor starts with 'N'. */
  val NULL_TYPE: Type = Type.getType("NULL")
  val OBJECT_TYPE: Type = Type.getType(D_OBJECT)
}
