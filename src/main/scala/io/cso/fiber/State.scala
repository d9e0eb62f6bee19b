package io.cso.fiber

/**
 * Base of the generated state classes, which add one field per saved value.
 */
class State[T]
