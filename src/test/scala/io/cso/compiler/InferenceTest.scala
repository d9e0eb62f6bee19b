/*
 * Weaves the infer fixtures and reads the woven class files back with ASM. It checks which methods
 * carry Pausable in their throws clause, and that every input file reaches the output.
 */
package io.cso.compiler

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.{ClassNode, MethodNode}

import scala.collection.JavaConverters._

class InferenceTest {
  /**
   * Keys are the method name plus its descriptor, such as "leaf()I". Looking up a missing key
   * throws, which fails the test.
   */
  private def throwsPausable(out: File, cls: String): Map[String, Boolean] = {
    val cn = new ClassNode
    new ClassReader(Files.readAllBytes(new File(out, cls + ".class").toPath)).accept(cn, 0)
    cn.methods.asScala.map { m: MethodNode =>
      (m.name + m.desc) -> m.exceptions.asScala.contains(InternalClassNameConstants.PAUSABLE_CLASS)
    }.toMap
  }

  @Test def pausabilitySpreadsToCallersAndOverrides(): Unit = {
    val in = Fixtures.input("infer/")
    val out = Fixtures.tempDir()
    assertTrue(Fixtures.weave(in, out))

    val calls = throwsPausable(out, "io/cso/fixtures/infer/Calls")
    assertTrue(calls("leaf()I"))
    assertTrue(calls("caller()I"))
    assertTrue(calls("callerOfCaller()I"))
    assertFalse(calls("plain()I"))
    assertTrue(throwsPausable(out, "io/cso/fixtures/infer/Proc")("execute()I"))
    assertTrue(throwsPausable(out, "io/cso/fixtures/infer/DeepUser")("go(Lio/cso/fixtures/infer/Deep5;)I"))

    // Each relative path, such as io/cso/fixtures/infer/Calls.class, must also exist under out,
    // whether or not that class was woven.
    val inputs = Files.walk(in.toPath).iterator.asScala.filter(Files.isRegularFile(_)).map(in.toPath.relativize(_)).toList
    assertTrue(inputs.nonEmpty)
    for (f <- inputs) assertTrue(s"$f is in the output", Files.exists(out.toPath.resolve(f)))
  }
}
