package io.cso.fiber

/**
 * One process's pausing state: the saved states of its woven methods (innermost first in, so
 * the outermost comes out first on resume) and whether it is pausing or resuming.
 */
class Fiber[T] {
  private var states: List[State[T]] = Nil

  /** Set by the pause primitive; each woven caller then saves its state and returns. */
  var pausing = false

  /** Set while the woven methods re-enter the calls they paused in, down to the pause primitive. */
  var resuming = false

  def hasStates: Boolean = states.nonEmpty

  def pushState(s: State[T]): Unit = states = s :: states

  /** The state of the woven method being re-entered, or null when not resuming. */
  def popState(): State[T] =
    if (!resuming) null
    else {
      val s = states.head
      states = states.tail
      s
    }
}
