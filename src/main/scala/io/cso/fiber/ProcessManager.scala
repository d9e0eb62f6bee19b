package io.cso.fiber

import io.cso.annotation.Pausable
import io.cso.runtime.Errors

/**
 * A process: its pausable body is execute, and resume steps it from one pause to the next.
 * Written by hand in woven form: each pausable method has a twin that takes the fiber.
 */
abstract class ProcessManager[T] {
  private val fiber = new Fiber[T]
  private var finished = false
  private var result: T = _

  @throws[Pausable]
  def execute(): T

  /** execute's twin: the weaver gives every subclass its own; this one is reached only by a class it did not weave. */
  def execute(fiber: Fiber[T]): T = {
    Errors.errNoFiber()
    null.asInstanceOf[T]
  }

  /** Runs until the next pause or the end; true once execute has returned. */
  def resume(): Boolean = {
    if (!finished) {
      fiber.resuming = fiber.hasStates
      val r = execute(fiber)
      if (fiber.pausing) fiber.pausing = false
      else {
        result = r
        finished = true
      }
    }
    finished
  }

  /** Runs to the end and returns what execute returned. */
  def run(): T = {
    while (!resume()) {}
    result
  }
}

object ProcessManager {
  /** Pauses the running process, from any depth of pausable calls. */
  @throws[Pausable]
  def pause(): Unit = Errors.errNoFiber()

  def pause(fiber: Fiber[_]): Unit =
    if (fiber.resuming) fiber.resuming = false
    else fiber.pausing = true
}
