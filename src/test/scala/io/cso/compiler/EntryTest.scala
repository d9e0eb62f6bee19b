/*
 * Weaves the entry fixtures, calls each fixture's static main by reflection with the argument "x"
 * as the launcher would, and compares what it printed.
 */
package io.cso.compiler

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.net.URLClassLoader

import org.junit.Assert._
import org.junit.Test

/** A woven program whose main pauses starts as the java launcher starts it. */
class EntryTest {
  @Test def pausableMainRunsInAProcess(): Unit = {
    val out = Fixtures.tempDir()
    assertTrue(Fixtures.weave(Fixtures.input("entry/"), out))
    val loader = new URLClassLoader(Array(out.toURI.toURL), getClass.getClassLoader)

    def launch(cls: String): String = {
      // In the s-interpolator "$$" is one dollar, so "$$$$" gives the "$$PausableMain" suffix that
      // MainClass.name adds.
      assertTrue(new File(out, s"io/cso/fixtures/entry/$cls$$$$PausableMain.class").exists)
      val bytes = new ByteArrayOutputStream
      val stdout = System.out
      System.setOut(new PrintStream(bytes, true))
      // Scala's println writes to Console.out rather than System.out, so both point at the buffer.
      try Console.withOut(System.out) {
        loader.loadClass("io.cso.fixtures.entry." + cls).getMethod("main", classOf[Array[String]]).invoke(null, Array("x"))
      } finally System.setOut(stdout)
      bytes.toString
    }

    assertEquals("before x\nafter x\ndone\n", launch("Main"))
    assertEquals("before x!\nafter x!\n", launch("Plain"))
    assertFalse(new File(out, "io/cso/fixtures/entry/Main$$$PausableMain.class").exists)
  }
}
