/*
 * Holds the JVM internal names of the fiber, task, state and annotation classes, plus an ASM Type
 * for Errors and the descriptor of one of its methods, found by reflection.
 */
package io.cso.compiler

import java.lang.reflect.Method

import io.cso.annotation._
import io.cso.fiber._
import io.cso.runtime.Errors
import org.objectweb.asm.Type

object InternalClassNameConstants {
  val THROWABLE_CLASS = Type.getInternalName(classOf[Throwable])
  val FIBER_CLASS = Type.getInternalName(classOf[Fiber[Any]])
  val STATE_CLASS = Type.getInternalName(classOf[State[Any]])
  val TASK_CLASS = Type.getInternalName(classOf[ProcessManager[Any]])
  /**
   * A Type rather than a name string, unlike its neighbours.
   */
  val ERRORS_CLASS = Type.getType(classOf[Errors])
  val ERRORS_METHOD_NAME = "errNoFiber"
  /**
   * Takes the first public method named errNoFiber; if there is none, get throws while the object
   * initialises.
   */
  val ERRORS_METHOD_DESC = classOf[Errors].getMethods collectFirst {
    case m: Method if m.getName == ERRORS_METHOD_NAME => Type.getMethodDescriptor(m)
  } get

  val PAUSABLE_CLASS = Type.getInternalName(classOf[Pausable])
  val NOT_PAUSABLE_CLASS = Type.getInternalName(classOf[NotPausable])
}
