package io.cso.fiber

/**
 * Base of the generated state classes, which add one field per saved value. `pc` is the call
 * site the method paused at.
 */
class State[T] {
  var pc: Int = 0
}
