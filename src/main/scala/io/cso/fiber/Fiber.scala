package io.cso.fiber

/**
 * The stack of saved states of one process's woven methods.
 */
class Fiber[T]
