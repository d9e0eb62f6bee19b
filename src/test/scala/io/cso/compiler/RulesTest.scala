/*
 * Hands broken inputs to Fixtures.weave and requires each one to be refused, with a logged error
 * that names the broken rule.
 */
package io.cso.compiler

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

/** Each broken input makes recompile return false and log why. */
class RulesTest {
  /**
   * Passes only if recompile returns false and at least one logged error contains `expected`. The
   * failure message lists every error logged.
   */
  private def refused(expected: String, in: File, out: File = Fixtures.tempDir()): Unit = {
    val log = new Fixtures.Log
    assertFalse(Fixtures.weave(in, out, log))
    assertTrue(s"'$expected' in ${log.errors}", log.errors.exists(_.contains(expected)))
  }

  @Test def methodMarkedBothWays(): Unit =
    refused("marked as both Pausable and NotPausable", Fixtures.input("rules/both/"))

  @Test def notPausableMethodFoundPausable(): Unit =
    // The second prefix also copies the classes under rules/ whose path starts with Leaf.
    refused("found to be Pausable but marked as NotPausable", Fixtures.input("rules/notpausable/", "rules/Leaf"))

  @Test def constructorCallingPausable(): Unit =
    refused("Constructor calls pausable method", Fixtures.input("rules/ctorcalls/", "rules/Leaf"))

  @Test def constructorDeclaringPausable(): Unit =
    refused("Constructor is marked pausable", Fixtures.input("rules/ctordeclares/"))

  @Test def pausableClosures(): Unit = {
    refused("closure with zero arguments", Fixtures.input("rules/fun0/", "rules/Leaf"))
    refused("closure with one argument", Fixtures.input("rules/fun1/", "rules/Leaf"))
  }

  @Test def inputThatIsNotADirectory(): Unit =
    refused("is not a directory", Files.createTempFile("cso", ".class").toFile)

  /**
   * The first weave fills out, and its result is not checked. The second weaves into the same
   * folder without allowInPlace, so it must meet the class the first wrote and refuse.
   */
  @Test def existingClassInOutput(): Unit = {
    val in = Fixtures.input("rules/Leaf")
    val out = Fixtures.tempDir()
    Fixtures.weave(in, out)
    refused("Cannot overwrite non-state class", in, out)
  }
}
