package io.cso.compiler.asm

import io.cso.compiler.{CSOCompilerException, InternalClassNameConstants}
import org.objectweb.asm._

/**
  * Annotates methods as Pausable or not pausable. If the method is marked NotPausable, it is checked for correctness
  * and an exception is thrown if incorrect.
  *
  * @param cw The proxy class visitor.
  */
class ThrowsDeclarationAnnotatorVisitor(cw: ClassVisitor) extends ClassVisitor(Opcodes.ASM5, cw) {
  // Current class name
  private[this] var className: String = _

  override def visit(
      version: Int,
      access: Int,
      name: String,
      signature: String,
      superName: String,
      interfaces: Array[String]
  ): Unit = {
    className = name
    super.visit(version, access, name, signature, superName, interfaces)
  }

  override def visitMethod(
      access: Int,
      name: String,
      desc: String,
      signature: String,
      exceptions: Array[String]
  ): MethodVisitor = {
    val isMarkedPausable = exceptions != null && exceptions.contains(InternalClassNameConstants.PAUSABLE_CLASS)
    val isMarkedNotPausable = exceptions != null && exceptions.contains(InternalClassNameConstants.NOT_PAUSABLE_CLASS)

    // A method may not carry both markers. This is rejected before the model is consulted.
    if (isMarkedPausable && isMarkedNotPausable) {
      throw new CSOCompilerException(s"Method $name marked both Pausable and NotPausable in the source.")
    }

    // An explicit Pausable marker keeps the declared exceptions unchanged, and the model is not
    // asked.
    val newExceptions = if (isMarkedPausable) {
      exceptions
    } else if (CallGraphHierarchyModel.isMethodPausable(className, name, desc)) {
      // If not marked Pausable but determined to be pausable
      if (isMarkedNotPausable) {
        throw new CSOCompilerException(s"Method $name found to be Pausable but marked as NotPausable in the source.")
      }

      if (exceptions != null) {
        // Pausable is placed first in a new array, so ["X"] becomes [Pausable, "X"].
        InternalClassNameConstants.PAUSABLE_CLASS +: exceptions
      } else {
        // A method with no throws clause gets a one-element array.
        Array[String](InternalClassNameConstants.PAUSABLE_CLASS)
      }
    } else {
      exceptions
    }

    // A pausable static main needs a process to run in: generate the class that starts it.
    if (MainClass.isEntry(access, name, desc) && newExceptions != null && newExceptions.contains(InternalClassNameConstants.PAUSABLE_CLASS))
      CallGraphHierarchyModel.mainMethodAnonymousClassEntry += MainClass(className)

    super.visitMethod(access, name, desc, signature, newExceptions)
  }
}
