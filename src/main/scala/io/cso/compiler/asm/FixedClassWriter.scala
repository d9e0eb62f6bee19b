package io.cso.compiler.asm

import org.objectweb.asm.{Opcodes, ClassWriter, ClassVisitor}
import Opcodes._
import io.cso.compiler.util.ClassLoadUtils._

/** Writes classes through a ClassWriter whose common super class lookup goes through ClassLoadUtils,
  * raising the class file version to at least Java 8.
  */
class FixedClassWriter(flags: Int) extends ClassVisitor(ASM5, new ClassWriter(flags)  {
  override protected def getCommonSuperClass(type1: String, type2: String): String =
    leastCommonSuperType(type1, type2)
}) {

  override def visit(version: Int, access: Int, name: String, signature: String, superName: String, interfaces:
  Array[String]):Unit = {
    // Versions below Java 8 are raised to V1_8, and newer versions are kept.
    super.visit(version.max(V1_8), access, name, signature, superName, interfaces)
  }

  /**
   * cv is the ClassWriter built in the constructor, so the cast holds.
   */
  def toByteArray: Array[Byte] = cv.asInstanceOf[ClassWriter].toByteArray

}
