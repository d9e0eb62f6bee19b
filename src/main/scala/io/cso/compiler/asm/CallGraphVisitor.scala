/*
 * Reads class files with ASM and feeds each class, its methods and the calls in their bodies into
 * CallGraphHierarchyModel. visit registers the class and keeps its cache, which visitMethod then
 * uses, so visit must come first. Each method gets a MethodCallVisitor that records its invoke
 * instructions against that method.
 */
package io.cso.compiler.asm

import org.objectweb.asm.{ ClassVisitor, MethodVisitor }
import org.objectweb.asm.Opcodes._
import io.cso.compiler.CSOCompilerException
import io.cso.compiler.InternalClassNameConstants
import io.cso.compiler.model.{ClassCache, MethodCache}

class CallGraphVisitor extends ClassVisitor(ASM5) {

  protected var classCache: ClassCache = _

  override def visit(version: Int, access: Int, name: String, signature: String, superName: String, interfaces: Array[String]): Unit =
    classCache = CallGraphHierarchyModel.addClass(name, superName, interfaces)

  override def visitMethod(access: Int, name: String, desc: String, signature: String, exceptions: Array[String]): MethodVisitor = {
    // Pausability markers are read from the throws clause: a listed PAUSABLE_CLASS marks the
    // method, while a listed NOT_PAUSABLE_CLASS here only serves to reject conflicting marks.
    val isMarkedPausable: Boolean = {
      exceptions != null &&
        exceptions.contains(InternalClassNameConstants.PAUSABLE_CLASS)
    }

    val isMarkedNotPausable: Boolean = {
      exceptions != null &&
        exceptions.contains(InternalClassNameConstants.NOT_PAUSABLE_CLASS)
    }

    if (isMarkedPausable && isMarkedNotPausable)
      throw new CSOCompilerException(s"Method ${name} marked as both Pausable and NotPausable in the source.")
    else {
      val mc = CallGraphHierarchyModel.addMethod(classCache, name, desc, isMarkedPausable)
      new MethodCallVisitor(mc)
    }
  }

  def isLibraryClass = {
    if (classCache != null && classCache.isLibraryClass)
      true
    else
      false
  }

  protected class MethodCallVisitor(mc: MethodCache) extends MethodVisitor(ASM5) {
    require(mc != null)
    /**
     * Called for each method invoke instruction regardless of opcode or interface flag, adding the
     * owner, name and descriptor as a call.
     */
    override def visitMethodInsn(opcode: Int, owner: String, name: String, desc: String, itf: Boolean): Unit = {
      CallGraphHierarchyModel.addMethodCall(mc, owner, name, desc)
    }
  }
}
