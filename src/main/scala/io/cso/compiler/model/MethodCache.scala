/*
 * Tracks one method during analysis: whether it is pausable, the methods it invokes and the
 * methods known to call it. Pausability starts from the constructor flag and can only switch from
 * false to true. Invoked methods are stored as name triples and turned into MethodCache objects
 * through classCacheRegistry only when calledMethods is first read. All invocations should
 * therefore be recorded before that value, or callsPausableMethodsOnClasspath, is forced.
 */
package io.cso.compiler.model

import scala.collection.mutable.{HashSet => MutableHashSet}

import io.cso.compiler.analysis.PausableDetector
import io.cso.compiler.asm.CallGraphHierarchyModel._

/**
  * A method of a class, together with its pausability and call hierarchy links.
  */
class MethodCache(val ownerClass: ClassCache, val methodName: String, val typeDescriptor: String, isMarkedPausable: Boolean) {
  
  // Interior mutability: these are updated as methods are discovered.
   
  private[this] var _isPausable = isMarkedPausable
  /**
   * A plain name triple lets an invocation be recorded without needing the callee's ClassCache,
   * and the set merges repeated calls to the same target.
   */
  private case class GloballyUniqueMethodID(ownerClassName: String, methodName: String, typeDescriptor: String)
  private val methodsInvoked = new MutableHashSet[GloballyUniqueMethodID]()
  private val _callerMethods = new MutableHashSet[MethodCache]()
  
  /**
   * Computed once from the same three fields that equals compares, so the mutable pausable flag
   * never changes a MethodCache's position in the hash sets.
   */
  override val hashCode = 7 * (ownerClass.hashCode + 7 * (methodName.hashCode + 7 * typeDescriptor.hashCode))
  
  // ===========================================================================
  // Mutators
  // ===========================================================================  
  
  /** Marks this method as pausable. */
  def callsPausableMethod: Boolean = {
    val before = _isPausable
    _isPausable = true
    // Returns true only on the first switch to pausable; a second call returns false, so a caller
    // can tell whether anything changed.
    if (before != _isPausable) true else false // Return value indicating whether this was a change
  }
  
  // ===========================================================================
  // Classification Helpers
  // ===========================================================================
  
  def isApplyMethod: Boolean = {
    // Only Function0 or Function1 subclasses qualify; names like "apply$mcV$sp" also count through
    // the "apply$" prefix.
    if (!ownerClass.isSubClassOfFunction0 && !ownerClass.isSubClassOfFunction1)
      false
    else
      methodName == "apply" || methodName.startsWith("apply$")
  }
  
  def isPausableAbstractFunction0: Boolean = _isPausable && isApplyMethod && ownerClass.isSubClassOfFunction0
  def isPausableAbstractFunction1: Boolean = _isPausable && isApplyMethod && ownerClass.isSubClassOfFunction1
  
  def isPausable = _isPausable
  
  // ===========================================================================
  // Call Hierarchy Mutators
  // ===========================================================================
  
  /**
   * Records a method invoked from this method, identified by its owner class name,
   * method name and type descriptor.
   */
  def addInvokedMethod(ownerClassName: String, methodName: String, typeDescriptor: String): Unit = {
    methodsInvoked.add(GloballyUniqueMethodID(ownerClassName, methodName, typeDescriptor))
  }
  
  def addCallerMethod(mc: MethodCache): Unit = {
    _callerMethods += mc
  }
  
  // ===========================================================================
  // Call Hierarchy Queries
  // ===========================================================================
  
  def callerMethods: Set[MethodCache] = _callerMethods.toSet
  
  /**
   * Lazy, so invocations added after the first read are never reflected here.
   */
  lazy val calledMethods: Set[MethodCache] = {
    methodsInvoked.map({
      case GloballyUniqueMethodID(ownerClassName, methodName, typeDescriptor) =>
        // An owner class missing from the registry yields None, which the first flatten drops; the
        // second flatten merges each owner's implementation set.
        classCacheRegistry.get(ownerClassName).map(_.getMethodImplementations(methodName, typeDescriptor))
    }).flatten.flatten.toSet
  }
  
  lazy val callsPausableMethodsOnClasspath: Boolean = {
    methodsInvoked.exists({
      case GloballyUniqueMethodID(ownerClassName, methodName, typeDescriptor) =>
        // Owners whose internal name starts with "io/cso/S_" are skipped regardless of what the
        // detector reports.
        !ownerClassName.startsWith("io/cso/S_") && PausableDetector.isPausable(ownerClassName, methodName, typeDescriptor)
    })
  }
  
  def overridesPausableMethodOnClasspath: Boolean = {
    // Only direct supertypes are checked, not the whole ancestry.
    ownerClass.directSuperTypes.exists(typeName => PausableDetector.isPausable(typeName, methodName, typeDescriptor))
  }
  
  /**
    * All of the implementations of this method, distributed through the call hierarchy.
    */
  lazy val allImplementationsOfThisMethodInHierarchy: Set[MethodCache] = {
    ownerClass.getMethodImplementations(methodName, typeDescriptor)
  }
  
  // ===========================================================================
  // Standards
  // ===========================================================================
  
  override def equals(other: Any): Boolean = {
    other match {
      case otherMC: MethodCache => ownerClass == otherMC.ownerClass && methodName == otherMC.methodName && typeDescriptor == otherMC.typeDescriptor
      case _ => false
    }
  }
  
  /**
   * For example, a pausable run method of class Foo prints as "Foo:run:P".
   */
  override def toString(): String = ownerClass.className + ":" + methodName + ":" + (if (isPausable) "P" else "NP") 
}
