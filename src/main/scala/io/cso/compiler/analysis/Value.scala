package io.cso.compiler.analysis

import org.objectweb.asm.Opcodes._
import org.objectweb.asm.Type
import io.cso.compiler.TypeDescriptorConstants._
import io.cso.compiler.util.ClassLoadUtils

/**
 * An abstraction over the JVM's computational types, grouping type descriptors by the instructions that load, store,
 * return and produce constants of them. Instances of this class know some basic properties of the virtual machine
 * mapping for each type.
 */
sealed trait VMType extends Ordered[VMType] {
  /** @return The instruction that loads a constant of the type */
  def constInsn: Int

  /** @return The x-load instruction that corresponds to the basic type */
  def loadInsn: Int

  /** @return The x-return instruction that corresponds to the basic type */
  def retInsn: Int

  /** @return The x-store instruction that corresponds to the basic type */
  def storeInsn: Int

  /** @return The safe type descriptor for a field of this type */
  def fieldDesc: String

  /** @return The safe type descriptor abbreviation for this type */
  def abbrev: String

  /** @return Whether values of this type use two units of storage, rather than just one */
  def isDoubleWord: Boolean

  /** Comparison for ordering VMTypes, uses String comparisons over fieldDesc */
  final override def compare(that: VMType): Int =
    // Equal only when the two fieldDesc strings are equal; the order carries no meaning beyond the
    // string comparison.
    this.fieldDesc.compare(that.fieldDesc)
}

/** VMType representing object and array types (tags A, L, N, [) */
case object VMObject extends VMType {
  val constInsn = ACONST_NULL
  val loadInsn = ALOAD
  val retInsn = ARETURN
  val storeInsn = ASTORE
  val fieldDesc: String = D_OBJECT
  val abbrev: String = "O"
  val isDoubleWord = false
}

/** VMType representing integer types (tags B, C, I, S, Z) */
case object VMInt extends VMType {
  val constInsn = ICONST_0
  val loadInsn = ILOAD
  val retInsn = IRETURN
  val storeInsn = ISTORE
  val fieldDesc = D_INT
  val abbrev: String = "I"
  val isDoubleWord = false
}

/** VMType representing long types (tag J) */
case object VMLong extends VMType {
  val constInsn = LCONST_0
  val loadInsn = LLOAD
  val retInsn = LRETURN
  val storeInsn = LSTORE
  val fieldDesc = D_LONG
  val abbrev: String = "L"
  val isDoubleWord = true
}

/** VMType representing double types (tag D) */
case object VMDouble extends VMType {
  val constInsn = DCONST_0
  val loadInsn = DLOAD
  val retInsn = DRETURN
  val storeInsn = DSTORE
  val fieldDesc = D_DOUBLE
  val abbrev: String = "D"
  val isDoubleWord = true
}

/** VMType representing float types (tag F) */
case object VMFloat extends VMType {
  val constInsn = FCONST_0
  val loadInsn = FLOAD
  val retInsn = FRETURN
  val storeInsn = FSTORE
  val fieldDesc = D_FLOAT
  val abbrev: String = "F"
  val isDoubleWord = false
}

/**
 * Companion containing the function for converting org.objectweb.asm.Type instances into VMTypes
 */
object VMType {
  /**
   * Transforms an object of Type into a VMType. Handles basic, array and object types, any other kind of type (e.g. a
   * method type) will cause a java.lang.Error
   */
  def toVmType(aType: Type): VMType = {
    // Only the first descriptor character is inspected. A method descriptor starts with '(' and so
    // reaches the Error case.
    aType.getDescriptor.head match {
      case 'A' | 'L' | 'N' | '[' => VMObject
      case 'B' => VMInt // byte
      case 'C' => VMInt // char
      case 'D' => VMDouble
      case 'F' => VMFloat
      case 'I' => VMInt
      case 'J' => VMLong
      case 'S' => VMInt // short
      case 'Z' => VMInt // bool
      case _ => throw new Error("Type " + aType + " not handled")
    }
  }
}

/**
 * Companion object for the Value class
 */
object Value {

  /**
   * Creates a merged type for two input types.
   * @return the most precise type that can describe both input types
   * @throws IncompatibleTypesException if the two types cannot be merged
   */
  @throws[IncompatibleTypesException]
  def mergeType(a: Type, b: Type): Type = {
    val (ac, bc) = (a.getDescriptor.head, b.getDescriptor.head)
    // The null checks come before the equality test, so null merged with a reference type yields
    // that reference type. The asserts only reject primitives while assertions are enabled.
    if (a == NULL_TYPE) {
      assert(b == NULL_TYPE || bc == 'L' || bc == '[', "merging NULL type with non ref type: " + b)
      b
    } else if (b == NULL_TYPE) {
      assert(a == NULL_TYPE || ac == 'L' || ac == '[', "merging NULL type with non ref type: " + a)
      a
    } else if (a == b) {
      a
    } else {
      (ac, bc) match {
        // byte, char, int, short and boolean all merge to int
        case ('B' | 'C' | 'I' | 'S' | 'Z', 'B' | 'C' | 'I' | 'S' | 'Z') => Type.INT_TYPE
        // This loads classes to find the common superclass and may throw ClassNotFoundException.
        case ('L', 'L') => commonSuperType(a, b)
        case ('L', 'N') => a
        case ('N', 'L') => b
        case ('[', '[') =>
          try {
            // One dimension is taken off each and the component types are merged recursively, so
            // two object arrays merge to an array of their common component supertype. Arrays of
            // two different primitive types have only Object above them.
            val (ca, cb) = (Type.getType(a.getDescriptor.substring(1)), Type.getType(b.getDescriptor.substring(1)))
            if (ca.getSort < Type.ARRAY) OBJECT_TYPE else Type.getType("[" + mergeType(ca, cb))
          }catch {
            // Incompatible component types, for example String and int arrays, fall back to Object
            // rather than failing the merge.
            case _ : IncompatibleTypesException =>
              OBJECT_TYPE
          }
        case ('[', 'L') =>
          OBJECT_TYPE
        case ('L' , '[') =>
          OBJECT_TYPE
        // This is reached for a primitive merged with a reference, or for primitives of different
        // kinds such as int and long.
        case _ =>
          val typeString = "[" + a + "," + b + "]"
          throw new IncompatibleTypesException(typeString)
      }
    }
  }

  /** @return the types of class or interface that represents the most precise common supertype of oa and ob */
  @throws[ClassNotFoundException]
  def commonSuperType(oa: Type, ob: Type): Type = {
    val ca = oa.getInternalName
    val cb = ob.getInternalName
    val leastSuper = ClassLoadUtils.leastCommonSuperType(ca, cb)
    Type.getObjectType(leastSuper)
  }
}

/**
 * Abstract representation of a value on a virtual machine stack.
 * @param sites The creation sites of the Value
 * @param theType The asm Type of the value
 * @param constVal The value's constant payload (None if the value is not constant)
 */
case class Value private (private val sites: Set[Int], theType: Type, constVal: Option[Any]) extends org.objectweb.asm.tree.analysis.Value {
  /**
   * Builds a value with exactly one creation site.
   */
  def this(position: Int, typeDesc: Type, constVal: Option[Any] = None) = this(Set[Int](position), typeDesc, constVal)

  // This check runs before vmt is computed, so a null type fails here with
  // IllegalArgumentException.
  require(theType != null)

  /** @return The type of this value as a VMType */
  val vmt: VMType = VMType.toVmType(theType)

  /** @return The number of creation sites this value possesses */
  protected[cso] def numberOfSites: Int = sites.size

  /** @return The set of this value's creation sites. */
  protected[cso] def getCreationSites: Set[Int] = sites

  /**
   * Merges this Value with another Value
   * @param other The value to merge with
   * @return a new Value with the merged creation sites (the union), with a merged type (the most precise type that
   *         can express both input types), and with a constant value if and only if both Values had the same constant
   *         value, and None otherwise
   */
  def merge(other: Value): Value = {
    val mergedSites = sites.union(other.sites)
    val newType = Value.mergeType(theType, other.theType)
    // Option equality: Some(5) with Some(5) keeps Some(5); Some(5) with Some(6) or None gives
    // None.
    val newConst = if(constVal == other.constVal) constVal else None
    Value(mergedSites, newType, newConst)
  }

  /**
   * Convenience function for determining whether this Value has type long or double, which are the only two types to
   * use two words
   * @return Whether this Value is a longVal or a doubleVal
   */
  def isDoubleWord = {
    // Only long and double have size 2.
    if(theType.getSize == 2) {
      true
    }else{
      false
    }
  }

  /** @return The number of words the value takes, as ASM's analysis asks */
  def getSize: Int = theType.getSize

  /** Inverse of isDoubleWord */
  def isSingleWord = !isDoubleWord

  /** @return whether this Value has a constant value */
  def isConstant = {
    // The null type counts as constant even though it has no payload.
    if(constVal.isDefined || theType == NULL_TYPE) {
      true
    }else{
      false
    }
  }

  /** Simple stringification of Value: descriptor, sorted creation sites and the constant value, if any */
  override def toString: String = {
    val constString =
      if(constVal.isDefined) {
        " == " + constVal.get.toString
      }else{
        ""
      }

    // Sites are sorted so output is deterministic; int sites {7, 3} with constant 5 print as "I[3
    // 7] == 5".
    theType.getDescriptor + sites.toSeq.sorted.mkString("[", " ", "]") + constString
  }
}
