package io.cso.compiler.analysis

import io.cso.compiler.CSOCompilerException

/**
 * Weaves the pausable methods of one class.
 */
class ClassRewriter(bytes: Array[Byte]) {
  private var classInfos = Seq.empty[ClassInfo]

  @throws[CSOCompilerException]
  def weave(): Unit = {
    val name = new org.objectweb.asm.ClassReader(bytes).getClassName
    classInfos = Seq(ClassInfo(name, bytes))
  }

  /** The classes to write: after weave, the class itself. */
  def getClassInfos: Seq[ClassInfo] = classInfos
}
