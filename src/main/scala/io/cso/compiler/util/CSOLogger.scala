/*
 * A four-level logging interface with by-name messages, plus an adapter that wraps any object
 * having matching String-taking methods.
 */
package io.cso.compiler.util

trait CSOLogger {

  def error(msg: => String): Unit

  def info(msg: => String): Unit

  def debug(msg: => String): Unit

  def verbose(msg: => String): Unit
}

object CSOLogger {
  /**
   * ext is structurally typed, so Scala resolves these calls reflectively, and each message is
   * evaluated when it is forwarded.
   */
  def apply(ext: {
    def error(msg: String): Unit

    def info(msg: String): Unit

    def verbose(msg: String): Unit

    def debug(msg: String): Unit
  }): CSOLogger = new CSOLogger {
    override def error(msg: => String): Unit = ext.error(msg)

    override def info(msg: => String): Unit = ext.info(msg)

    override def verbose(msg: => String): Unit = ext.verbose(msg)

    override def debug(msg: => String): Unit = ext.debug(msg)
  }
}
