package io.cso.compiler.analysis

/**
 * A class file's internal name (e.g. "a/b/C") and its bytes.
 */
case class ClassInfo(internalName: String, bytes: Array[Byte])
