package io.cso.example

import io.cso.annotation.Pausable
import io.cso.fiber.ProcessManager

/** Counts to `n`, pausing after each step. */
class Counter(name: String, n: Int) extends ProcessManager[Int] {
  @throws[Pausable]
  def step(i: Int): Unit = {
    println(s"$name: step $i")
    ProcessManager.pause()
  }

  def execute(): Int = {
    var i = 1
    while (i <= n) {
      step(i)
      i += 1
    }
    n
  }
}

object Demo {
  /** Pausable, since it calls pause: once woven, it runs in a process of its own. */
  def main(args: Array[String]): Unit = {
    val a = new Counter("a", 3)
    val b = new Counter("b", 2)
    var round = 1
    var done = false
    while (!done) {
      println(s"round $round")
      done = a.resume() & b.resume()
      round += 1
    }
    ProcessManager.pause()
    println(s"a counted to ${a.run()}, b to ${b.run()}")
  }
}
