/*
 * Weaves the weave fixtures and loads the output through class loaders whose parent is the test's
 * own, so ProcessManager is one class on both sides. The woven processes are then stepped through
 * resume and run.
 */
package io.cso.compiler

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.nio.file.Files

import io.cso.fiber.ProcessManager
import org.junit.Assert._
import org.junit.Test

/** Weaves the fixtures in io.cso.fixtures.weave, then runs the woven classes. */
class WeavingTest {
  /**
   * JUnit makes a new instance for each test, so these lines weave into a new folder before every
   * test.
   */
  private val out = Fixtures.tempDir()
  assertTrue(Fixtures.weave(Fixtures.input("weave/"), out))

  private def load(dir: File) = new URLClassLoader(Array(dir.toURI.toURL), getClass.getClassLoader)

  private def create(loader: ClassLoader, name: String, args: AnyRef*): AnyRef =
    loader.loadClass("io.cso.fixtures.weave." + name).getConstructors.head.newInstance(args: _*).asInstanceOf[AnyRef]

  private def make[T](loader: ClassLoader, name: String, args: AnyRef*): ProcessManager[T] =
    create(loader, name, args: _*).asInstanceOf[ProcessManager[T]]

  /** Steps `p` to its end; returns how many times it paused. */
  private def pauses(p: ProcessManager[_]): Int = {
    // resume returns false at each pause and true on the call that finishes. A process that pauses
    // four times gives false four times and then true, so n is 4.
    var n = 0
    while (!p.resume()) n += 1
    n
  }

  private def runSteps(loader: ClassLoader): Unit = {
    val p = make[String](loader, "Steps")
    assertEquals(4, pauses(p))
    // pauses has already finished p, so run's first resume returns true at once. run then returns
    // the stored result without running execute again.
    assertEquals("33 8 3.5 2.0 s 4,2 null after int[][]", p.run())
  }

  @Test def pausesAndResumesWithEveryValue(): Unit = runSteps(load(out))

  @Test def processesInterleave(): Unit = {
    val loader = load(out)
    val sb = new java.lang.StringBuilder
    val a = make[Int](loader, "Ticker", "a", Int.box(2), sb)
    val b = make[Int](loader, "Ticker", "b", Int.box(3), sb)
    var done = (false, false)
    // Each round calls a.resume() before b.resume(). A finished process only returns true, so a's
    // two steps and b's three interleave.
    while (done != ((true, true))) done = (a.resume(), b.resume())
    assertEquals("a0 b0 a1 b1 b2 ", sb.toString)
    assertEquals(2, a.run())
  }

  @Test def dispatchReachesWovenOverrides(): Unit = {
    val loader = load(out)
    val p = make[Int](loader, "Dispatch", create(loader, "Square", Int.box(3)), create(loader, "Derived"))
    assertEquals(2, pauses(p))
    assertEquals(24, p.run())
  }

  @Test def originalMethodNeedsAFiber(): Unit = {
    val steps = make[String](load(out), "Steps")
    try {
      steps.getClass.getMethod("middle", classOf[Int]).invoke(steps, Int.box(1))
      fail("no error")
    } catch {
      // Reflection wraps errNoFiber's IllegalStateException in InvocationTargetException. The
      // AssertionError from fail is not caught here.
      case e: InvocationTargetException => assertTrue(e.getCause.getMessage.contains("without a fiber"))
    }
  }

  @Test def methodThatCannotBeWovenLeavesItsClassUnwoven(): Unit = {
    val in = Fixtures.input("refuse/")
    val out = Fixtures.tempDir()
    val log = new Fixtures.Log
    assertTrue(Fixtures.weave(in, out, log))
    assertTrue(log.errors.toString, log.errors.exists(_.contains("between NEW and its constructor")))
    val maker = "io/cso/fixtures/refuse/Maker.class"
    assertArrayEquals(Files.readAllBytes(new File(in, maker).toPath), Files.readAllBytes(new File(out, maker).toPath))
  }

  @Test def weavingInPlaceAgainKeepsTheProgram(): Unit = {
    // ClassRewriter keeps the bytes of a class that already has a method taking the fiber, so
    // Steps must run just as before.
    assertTrue(Fixtures.weave(out, out, allowInPlace = true))
    runSteps(load(out))
  }
}
