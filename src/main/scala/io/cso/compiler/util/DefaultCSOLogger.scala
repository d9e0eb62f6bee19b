/*
 * Prints error and debug messages to standard error, and info and verbose ones to standard output,
 * with no filtering.
 */
package io.cso.compiler.util

object DefaultCSOLogger extends CSOLogger {
  override def error(msg: => String): Unit = System.err.println(msg)

  override def verbose(msg: => String): Unit = println(msg)

  override def debug(msg: => String): Unit = System.err.println(msg)

  override def info(msg: => String): Unit = println(msg)
}
