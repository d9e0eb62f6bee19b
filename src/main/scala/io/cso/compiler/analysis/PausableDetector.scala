/*
 * Works out whether a called method may pause, giving one of three statuses. getPausableStatus
 * turns the slash-separated internal class name into a dotted one and loads the class. It throws
 * if any constructor declares the Pausable marker as an exception. Array classes, java./javax.
 * classes and initializer methods are then answered at once. Otherwise the call-graph model is
 * used whenever it knows the method. Only when it does not does the code fall back to reflection,
 * where findMethod locates the method and its declared exception types decide. isPausable reduces
 * the status to a boolean.
 */
package io.cso.compiler.analysis

import java.lang.reflect.Method
import org.objectweb.asm.Type
import io.cso.compiler.asm.CallGraphHierarchyModel
import io.cso.annotation.{NotPausable, Pausable}
import io.cso.compiler.CSOCompilerException
import io.cso.compiler.util.ClassLoadUtils.forName
import io.cso.compiler.util.DynamicURLClassLoader

object PausableDetector {
  sealed trait PausableStatus
  /**
   * Returned for excluded classes, for initializer methods and for methods that reflection cannot
   * locate; isPausable treats it as false.
   */
  case object MethodNotFoundOrPausable extends PausableStatus
  case object PausableMethodFound extends PausableStatus
  case object MethodNotPausable extends PausableStatus

  private val STANDARD_DONT_CHECK_LIST = Array[String]("java.", "javax.", "scala.")

  def isNonPausableClass(clazz: Class[_]): Boolean = {
    val className = clazz.getName
    // A leading '[' marks array class names such as "[I" or "[Ljava.lang.String;". Classes
    // starting with "scala." are not excluded here.
    if (className.charAt(0) == '[' || className.startsWith("java.")
        || className.startsWith("javax.")) true
    else false
  }

  def isNonPausableMethod(methodName: String): Boolean =
    // Matches both "<init>" and "<clinit>".
    methodName.endsWith("init>")

  def isPausable(className: String, methodName: String, desc: String): Boolean =
    getPausableStatus(className, methodName, desc) == PausableMethodFound

  /**
   * Compares classes by name rather than identity, so a marker class loaded by another class
   * loader still matches.
   */
  private[this] def classNamesEqual(c1: Class[_], c2: Class[_]): Boolean = c1.getName == c2.getName

  def getPausableStatus(internalClassName: String, methodName: String, desc: String): PausableStatus = {
    val className = internalClassName.replace('/', '.')
    val c1 = forName(className)
    for (ctor <- c1.getDeclaredConstructors())
      for (ex <- ctor.getExceptionTypes)
        if (classNamesEqual(ex, classOf[Pausable]))
          throw new CSOCompilerException(s"Constructor is marked pausable in original source (${className})")

    if (isNonPausableClass(c1) || isNonPausableMethod(methodName))
      MethodNotFoundOrPausable
    else {
      if (CallGraphHierarchyModel.doesMethodExist(internalClassName, methodName, desc)) {
        if (CallGraphHierarchyModel.isMethodPausable(internalClassName, methodName, desc)) {
          PausableMethodFound
        } else {
          MethodNotPausable
        }
      } else {
        val m = findMethod(c1, methodName, desc)
        if (m != null) {
          // Exception types from java./javax. are skipped. The first remaining exception that is
          // either marker decides the result, so any later markers are never looked at.
          for (ex <- m.getExceptionTypes if !isNonPausableClass(ex)) {
            val markedPausable = classNamesEqual(ex, classOf[Pausable])
            val markedNotPausable = classNamesEqual(ex, classOf[NotPausable])
            if (markedPausable && markedNotPausable)
              throw new CSOCompilerException("marked both pausabile and not pausable")
            else if (markedPausable)
              return PausableMethodFound
            else if (markedNotPausable)
              return MethodNotPausable
          }
          MethodNotPausable // no pausable marker among the declared exceptions
        } else {
          MethodNotFoundOrPausable // method not found
        }
      }
    }

  }

  @throws(classOf[ClassNotFoundException])
  private[this] def findMethod(cl: Class[_], methodName: String, desc: String): Method = {
    if (cl == null || isNonPausableClass(cl) || isNonPausableMethod(methodName))
      null
    else {
      val classLoader = cl.getClassLoader
      require((classLoader == DynamicURLClassLoader) || (classLoader == null)) // only the dynamic jar loader or the bootstrap loader (null)

      for ((om: Method) <- cl.getDeclaredMethods if om.getName == methodName) {
        // compare only the parameter part of the descriptors
        val omDesc = Type.getMethodDescriptor(om)
        // For example, "(ILjava/lang/String;)V" becomes "(ILjava/lang/String;", so only parameters
        // are compared and the return type is ignored.
        val s = omDesc.substring(0, omDesc.indexOf(")"))
        val s1 = desc.substring(0, desc.indexOf(")"))

        // Bridge methods are excluded so that a compiler-generated override with a different
        // return type is not picked instead of the real one.
        if (s == s1 && !om.isBridge()) {
          return om
        }
      }

      if (cl == classOf[java.lang.Object])
        return null

      val m = findMethod(cl.getSuperclass(), methodName, desc)
      if (m != null) {
        return m
      }

      // The search order is the class's own declared methods, then the whole superclass chain,
      // then each interface. The first match wins.
      for (ifname <- cl.getInterfaces() if !isNonPausableClass(ifname)) {
        val found = findMethod(ifname, methodName, desc)
        if (found != null) {
          return found
        }
      }
      null
    }
  }
}
