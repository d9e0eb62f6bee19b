/*
 * Keeps a registry of classes, their declared methods and the calls those methods make. The
 * registry is filled through addClass, addMethod and addMethodCall while classes are read, then
 * closed over by computeTransitiveClosureOfPausableMethods. That step first links each class to
 * all its registered ancestors, then links callees back to their callers and walks pausability
 * backward from callee to caller and from a method to its implementations in the hierarchy. The
 * query methods read the registry afterward; those using the map's apply throw for an unregistered
 * class name.
 */
package io.cso.compiler.asm

import java.util.NoSuchElementException

import io.cso.compiler.analysis.ClassInfo
import io.cso.compiler.model.{ClassCache, MethodCache}

import scala.collection.mutable

object CallGraphHierarchyModel {

  //indexed by class name
  val classCacheRegistry: mutable.Map[String, ClassCache] = new mutable.HashMap[String, ClassCache]

  val mainMethodAnonymousClassEntry = mutable.Set.empty[ClassInfo]

  //-------------------------------------------------------------------------------------------------------------------
  //  These functions form an interface to build the CCG

  def addClass(className: String, superClassName: String, interfaces: Array[String]) = {
    assert(superClassName != null && className != null)

    val supertypes: Set[String] = {
      if (interfaces != null) {
        Set(superClassName +: interfaces: _*)
      }
      else
        Set[String](superClassName)
    }

    val classCache = new ClassCache(className, supertypes)
    classCacheRegistry.put(className, classCache)

    classCache
  }

  def addMethod(declarationClass: ClassCache, methodName: String, typeDescriptor: String, isDeclaredPausable: Boolean) =
    declarationClass.addMethodDeclaration(methodName, typeDescriptor, isDeclaredPausable)

  def addMethodCall(invoker: MethodCache, ownerClassName: String, methodName: String, typeDescriptor: String) =
    invoker.addInvokedMethod(ownerClassName, methodName, typeDescriptor)

  //-------------------------------------------------------------------------------------------------------------------

  def computeTransitiveClosureOfPausableMethods: Unit = {
    // Runs first so that superTypes and knownSubTypes hold every registered ancestor and
    // descendant before the method-level steps below.
    computeHierarchyTransitiveClosure

    //invert the call graph
    val allMethods = for {
      classCache <- classCacheRegistry.values
      m <- classCache.methodsDeclared
    } yield m

    // Each edge u→v in a method's calledMethods gets the reverse edge v→u, so the walk below can
    // move from a callee to its callers.
    for {
      u <- allMethods
      v <- u.calledMethods
    } v.addCallerMethod(u)

    //Do a backward propagation of pausable methods in callgraph

    val toProcess = new scala.collection.mutable.Queue[MethodCache]()
    // Seeds the worklist with methods already known as pausable, either marked so or linked to
    // pausable code on the classpath.
    toProcess ++= allMethods.filter { m => m.isPausable || m.callsPausableMethodsOnClasspath || m.overridesPausableMethodOnClasspath }
    while (toProcess.nonEmpty) {
      val currentMethod = toProcess.dequeue()

      // Visits the callers and hierarchy implementations of the current method that aren't yet
      // pausable; such a method is enqueued only when its callsPausableMethod check is true, and
      // methods already pausable are filtered out here.
      for (m <- (currentMethod.callerMethods ++ currentMethod.allImplementationsOfThisMethodInHierarchy)
           if !m.isPausable) {
        if (m.callsPausableMethod) {
          toProcess.enqueue(m)
        }
      }
    }
  }

  //-------------------------------------------------------------------------------------------------------------------
  //  These functions form an interface to query the CCG
  //-------------------------------------------------------------------------------------------------------------------

  def isMethodPausable(declarationClassName: String, methodName: String, typeDescriptor: String) =
    // Throws NoSuchElementException from the map's apply when the class isn't registered.
    classCacheRegistry(declarationClassName).isMethodPausable(methodName, typeDescriptor)

  /**
   * Uses the pausability lookup only as an existence probe: either caught exception means the
   * class or method isn't known, and any other exception propagates.
   */
  def doesMethodExist(declarationClassName: String, methodName: String, typeDescriptor: String): Boolean = {
    try {
      isMethodPausable(declarationClassName, methodName, typeDescriptor)
      true
    }
    catch {
      case iae: IllegalArgumentException => false
      case nse: NoSuchElementException => false
    }
  }

  def shouldClassExtendPausableAbstractFunction0(declarationClassName: String) =
    classCacheRegistry(declarationClassName).shouldClassExtendPausableAbstractFunction0

  def shouldClassExtendPausableAbstractFunction1(declarationClassName: String) =
    classCacheRegistry(declarationClassName).shouldClassExtendPausableAbstractFunction1

  def getSuperTypesOfClass(className: String) = classCacheRegistry(className).getSuperTypes

  /**
   * Unregistered names give false, as do classes whose cache reports being a library class.
   */
  def isClassInBatchToBeProcessed(className: String) = classCacheRegistry.get(className) match {
    case Some(classCache) => !classCache.isLibraryClass
    case None => false
  }

  //-------------------------------------------------------------------------------------------------------------------
  //-------------------------------------------------------------------------------------------------------------------

  /***
    * Links every registered class with its registered direct super types (and records it as their
    * sub type), then adds the super types of each known super type to the class.
    */
  private def computeHierarchyTransitiveClosure: Unit = {
    classCacheRegistry.values.foreach(subType => {
      for (superType <- subType.directSuperTypes) {
        // Super types with no registry entry are skipped, so links are only made between
        // registered classes.
        classCacheRegistry.get(superType).foreach(superType => {
          subType.superTypes += superType
          superType.knownSubTypes += subType
        })
      }
    })

    // Adds the super types of each super type, until a pass adds none. Each pass nests the
    // registry three deep, so it can take up to n³ checks for n classes.
    var added = true
    while (added) {
      added = false
      // Example: with A→B and B→C after the direct pass, the first pass adds C to A's supertypes
      // and A to C's subtypes, and the next pass adds nothing, which ends the loop.
      for {
        subType <- classCacheRegistry.values
        possibleSuperType <- classCacheRegistry.values
        if subType.superTypes.contains(possibleSuperType)
        otherType <- classCacheRegistry.values
        if possibleSuperType.superTypes.contains(otherType) && !subType.superTypes.contains(otherType)
      } {
        subType.superTypes += otherType
        otherType.knownSubTypes += subType
        added = true
      }
    }
  }
}
