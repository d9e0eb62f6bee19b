package io.cso.compiler.analysis

import io.cso.compiler.InternalClassNameConstants
import io.cso.compiler.asm.FixedClassWriter
import org.objectweb.asm._
import org.objectweb.asm.Opcodes._

import scala.collection.mutable

/**
  * Generates and caches state classes.
  */
object StateClasses {

  /**
   * Keyed by generated class name, so equal type counts reuse one class.
   */
  private val stateClasses = new mutable.HashMap[String, ClassInfo]

  private def makeClassName(sortedCount: Seq[(VMType, Int)]): String = {
    val sb = new StringBuilder
    sb.append(InternalClassNameConstants.STATE_CLASS + "_")
    for ((vmt, count) <- sortedCount) {
      sb.append(vmt.abbrev)
      // A count of 1 adds only the abbreviation, e.g. (A,2),(B,1) gives A's abbrev, "2", B's
      // abbrev.
      if (count > 1) {
        sb.append(count)
      }
    }
    sb.result()
  }

  /** Generates a field name for the nth field of a given type. */
  def stateFieldName(fieldNum: Int): String = {
    s"f$fieldNum"
  }

  /**
    * Obtains a fully-fledged state class containing fields for the given set of types.
    * @return None if `counts` is empty, otherwise a class that has fields f0..f(n-1)
    *         where n is the sum of the Int fields in `counts` and where fi has the
    *         type specified by the counts.
    */
  def getStateClass(counts: Seq[(VMType, Int)]): Option[ClassInfo] = {
    if (counts.isEmpty) None else {
      // Sorting makes the name and field order independent of input order, so permutations share
      // one cache entry.
      val sortedCount = counts.sortBy(_._1) // sort by VMT
      val duplicate =
        (field: (VMType, Int)) => {
          val (vmt, count) = field
          Seq.fill(count)(vmt)
        }
      // this step ensures deterministic issuing of field names
      val fieldsInOrder = (sortedCount map duplicate).flatten.zipWithIndex

      val className = makeClassName(sortedCount)
      Some(stateClasses.getOrElseUpdate(className, {
        // Generates a state class with fields in the given order
        val cw = new FixedClassWriter(ClassWriter.COMPUTE_FRAMES)

        cw.visit(V1_7, ACC_PUBLIC + ACC_FINAL, className, null, InternalClassNameConstants.STATE_CLASS, null)
        val mw = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null)
        mw.visitVarInsn(ALOAD, 0)
        // Only chains to the base state class; fields keep JVM defaults.
        mw.visitMethodInsn(INVOKESPECIAL, InternalClassNameConstants.STATE_CLASS, "<init>", "()V", false)
        mw.visitInsn(RETURN)
        // Zeros are placeholders recomputed under COMPUTE_FRAMES.
        mw.visitMaxs(0, 0)
        mw.visitEnd()

        // Indices run across all types: (A,2),(B,1) give f0, f1 of A and f2 of B.
        for ((vmt, fieldId) <- fieldsInOrder) {
          cw.visitField(ACC_PUBLIC, stateFieldName(fieldId), vmt.fieldDesc, null, null)
        }

        val clazz = new ClassInfo(className, cw.toByteArray)
        stateClasses += className -> clazz
        clazz
      }))
    }
  }

}
