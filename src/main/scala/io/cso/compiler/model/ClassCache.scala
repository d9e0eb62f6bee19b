/*
 * Keeps one class's declared methods and its links to other ClassCache entries so pausability can
 * be checked across the hierarchy. Methods are keyed by name plus argument descriptor, so return
 * types are ignored. Lookups only follow the caches held in superTypes and knownSubTypes, so those
 * must be filled before querying.
 */
package io.cso.compiler.model

import io.cso.compiler.CSOCompilerException

import scala.collection.mutable

object ClassCache {
  /**
   * Takes the text between the parentheses, e.g. "(ILjava/lang/String;)V" gives
   * "ILjava/lang/String;".
   */
  private def extractArgumentTypeDescriptorFromTypeDescriptor(typeDesc: String): String =
    typeDesc.substring(typeDesc.indexOf('(') + 1, typeDesc.indexOf(')'))

  /**
   * For example, "run" with "()V" gives the key "run", and "apply" with "(I)I" gives "applyI".
   */
  private def buildMethodsDeclaredMapKey(methodName: String, typeDescriptor: String): String =
    methodName ++ extractArgumentTypeDescriptorFromTypeDescriptor(typeDescriptor)
}

class ClassCache(val className: String, val directSuperTypes: Set[String]) {
  import ClassCache._

  // Known related classes in the hierarchy
  protected[cso] val superTypes: mutable.ArrayBuffer[ClassCache] = mutable.ArrayBuffer()
  protected[cso] val knownSubTypes: mutable.ArrayBuffer[ClassCache] = mutable.ArrayBuffer()

  /**
   * Several methods can share a key, hence the multimap; the default of an empty set makes unknown
   * keys yield nothing instead of throwing.
   */
  protected val methodsDeclaredMap
    : mutable.MultiMap[String, MethodCache] = new mutable.HashMap[String, mutable.Set[MethodCache]]
    with mutable.MultiMap[String, MethodCache] {
    override def default(key: String): mutable.Set[MethodCache] = mutable.Set.empty
  }

  lazy val isSubClassOfFunction0 = directSuperTypes.exists(
    t => t.startsWith("scala/runtime/AbstractFunction0") || t.startsWith("scala/Function0")
  )

  lazy val isSubClassOfFunction1 = directSuperTypes.exists(
    t => t.startsWith("scala/runtime/AbstractFunction1") || t.startsWith("scala/Function1")
  )

  lazy val isLibraryClass: Boolean =
    className.startsWith("scala/") || className.startsWith("java/") || className.startsWith("javax/")

  def addMethodDeclaration(methodName: String, typeDescriptor: String, isDeclaredPausable: Boolean): MethodCache = {
    val mc = new MethodCache(this, methodName, typeDescriptor, isDeclaredPausable)
    val key = buildMethodsDeclaredMapKey(methodName, typeDescriptor)

    methodsDeclaredMap.addBinding(key, mc)

    mc
  }

  def methodsDeclared: Set[MethodCache] = methodsDeclaredMap.values.flatten.toSet

  def getSuperTypes: Seq[String] = superTypes.map(sup => sup.className)

  /**
   * Combines matches from this class with those of each listed super and known subtype cache,
   * without going further up or down.
   */
  def getMethodImplementations(methodName: String, typeDescriptor: String): Set[MethodCache] = {
    val key = buildMethodsDeclaredMapKey(methodName, typeDescriptor)

    (methodsDeclaredMap(key) ++ (superTypes ++ knownSubTypes).map(c => c.methodsDeclaredMap(key)).flatten).toSet
  }

  /** Determines pausability of this method defined in this class */
  def isMethodPausable(methodName: String, typeDescriptor: String): Boolean = {
    val mc = getMethodImplementations(methodName, typeDescriptor);
    // With no declaration anywhere in reach, an IllegalArgumentException is thrown.
    if (mc.isEmpty) {
      throw new IllegalArgumentException();
    }
    val result = mc.exists(_.isPausable);
    // Matches both "<init>" and "<clinit>", so a pausable constructor or static initializer is
    // rejected.
    if (methodName.contains("init>") && result) {
      throw new CSOCompilerException("Constructor calls pausable method")
    }
    return result
  }

  /**
   * True when any declared method reports isPausableAbstractFunction0.
   */
  def shouldClassExtendPausableAbstractFunction0: Boolean = {
    methodsDeclaredMap.values.exists(_.exists(_.isPausableAbstractFunction0))
  }

  def shouldClassExtendPausableAbstractFunction1: Boolean = {
    methodsDeclaredMap.values.exists(_.exists(_.isPausableAbstractFunction1))
  }
}
