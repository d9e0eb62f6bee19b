package io.cso.compiler

/**
 * Raised when a class or method cannot be rewritten; `msg` says why.
 */
class CSOCompilerException(val msg: String) extends Exception(msg)
