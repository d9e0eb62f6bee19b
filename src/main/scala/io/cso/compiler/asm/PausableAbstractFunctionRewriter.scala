package io.cso.compiler.asm

import io.cso.compiler.CSOCompilerException
import org.objectweb.asm._

/**
  * Rejects classes that would have to extend a pausable AbstractFunction0 or AbstractFunction1, reporting the
  * source position of the offending closure.
  *
  * @param cv The proxy class visitor.
  */
class PausableAbstractFunctionRewriter(cv: ClassVisitor) extends ClassVisitor(Opcodes.ASM5, cv) {
  // What error message to provide
  private[this] var errorMsg: Option[String] = None

  // Source file name, if reported
  private[this] var source: Option[String] = None

  // First line number seen in the class's methods
  private[this] var applyLine: Option[Int] = None

  // Debug info, if reported
  private[this] var debug: Option[String] = None

  override def visit(
      version: Int,
      access: Int,
      name: String,
      signature: String,
      superName: String,
      interfaces: Array[String]
  ): Unit = {
    // If this class would need to extend a pausable AbstractFunction0|1,
    // record the error; it is thrown in visitEnd once the source info is known
    if (CallGraphHierarchyModel.shouldClassExtendPausableAbstractFunction0(name)) {
      // The zero-argument check runs first, so a class matching both checks reports only the
      // zero-argument message.
      errorMsg = Some("Unable to transform closure with zero arguments.")
    } else if (CallGraphHierarchyModel.shouldClassExtendPausableAbstractFunction1(name)) {
      errorMsg = Some("Unable to transform closure with one argument.")
    }

    // The header is always forwarded. The error is raised only in visitEnd, after the source
    // attribute and the method bodies have been read.
    super.visit(version, access, name, signature, superName, interfaces)
  }

  // Pass these along and remember them for the error message
  override def visitSource(source: String, debug: String): Unit = {
    super.visitSource(source, debug)
    // A null source or debug value leaves the field at None, which selects a shorter message in
    // visitEnd.
    if (source != null) {
      this.source = Some(source)
    }
    if (debug != null) {
      this.debug = Some(debug)
    }
  }

  override def visitMethod(
      access: Int,
      name: String,
      desc: String,
      signature: String,
      exceptions: Array[String]
  ): MethodVisitor = {
    // For a rejected class, each method gets a standalone visitor that is not chained to the
    // delegate, so no method body is passed on.
    if (errorMsg.isDefined) {
      // Get the line number from the Apply body
      new MethodVisitor(Opcodes.ASM5) {
        override def visitLineNumber(line: Int, start: Label): Unit = {
          // Only the first line number is kept, from whichever method is visited first, so later
          // methods cannot overwrite it.
          if (applyLine.isEmpty) {
            applyLine = Some(line)
          }
        }
      }
    } else {
      super.visitMethod(access, name, desc, signature, exceptions)
    }
  }

  override def visitEnd(): Unit = {
    // Make sure to do all this AFTER everything has been read from source.
    (errorMsg, source, applyLine, debug) match {
      case (Some(msg), Some(src), Some(line), Some(dbg)) => throw new CSOCompilerException(s"$msg ($src:$line:$dbg)")
      // Without a source file the line number is ignored, even if one was recorded.
      case (Some(msg), None, _, Some(dbg)) => throw new CSOCompilerException(s"$msg ([no source info available]:$dbg)")
      case (Some(msg), Some(src), Some(line), None) => throw new CSOCompilerException(s"$msg ($src:$line)")
      // Source is known but no method carried line numbers.
      case (Some(msg), Some(src), None, Some(dbg)) => throw new CSOCompilerException(s"$msg ($src:$dbg)")
      case (Some(msg), Some(src), None, None) => throw new CSOCompilerException(s"$msg ($src)")
      case (Some(msg), None, _, None) =>
        throw new CSOCompilerException(s"$msg (no source or debug info available)")
      case _ => super.visitEnd() // No problem, continue as normal
    }
  }
}
