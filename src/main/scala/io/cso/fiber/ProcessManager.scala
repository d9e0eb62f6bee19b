package io.cso.fiber

import io.cso.annotation.Pausable

/**
 * A process: its pausable body is execute.
 */
abstract class ProcessManager[T] {
  @throws[Pausable]
  def execute(): T
}
