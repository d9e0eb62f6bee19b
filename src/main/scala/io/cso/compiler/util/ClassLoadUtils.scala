/*
 * Loads classes given slash-separated internal names through the dynamic URL loader, without
 * initializing them, and finds a shared superclass of two such names.
 */
package io.cso.compiler.util

import io.cso.compiler.CSOCompilerException

object ClassLoadUtils {

  def forName(internalName: String): Class[_] = {
    val binaryName = internalName.replace('/', '.')
    try {
      Class.forName(binaryName, false, DynamicURLClassLoader)
    } catch {
      case _: ClassNotFoundException =>
        throw new CSOCompilerException(s"Class loading of $internalName failed.")
    }
  }

  def leastCommonSuperType(type1: String, type2: String): String = {
    var c = forName(type1.replace('/', '.'))
    val d = forName(type2.replace('/', '.'))
    if (c.isAssignableFrom(d))
      type1
    else if (d.isAssignableFrom(c))
      type2
    else if (c.isInterface || d.isInterface)
      "java/lang/Object"
    else {
      // Climbs c's superclasses until one accepts d, and Object always does. For example,
      // java/lang/Integer and java/lang/Long give java/lang/Number.
      while (!c.isAssignableFrom(d))
        c = c.getSuperclass
      c.getName.replace('.', '/')
    }
  }
}
