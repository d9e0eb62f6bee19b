package io.cso.runtime

class Errors

object Errors {
  /** Called by the original-signature body of every woven method. */
  def errNoFiber(): Unit =
    throw new IllegalStateException("A pausable method was called without a fiber: run it through a ProcessManager.")
}
