package io.cso.compiler

import java.io.File
import java.nio.file.{Files, Path}

import io.cso.compiler.asm.CallGraphHierarchyModel
import io.cso.compiler.util.CSOLogger

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

/** Weaves the fixtures (compiled by the build into target/fixtures) as a build tool would. */
object Fixtures {
  val dir: Path = new File(System.getProperty("fixtures.dir", "target/fixtures")).toPath

  /** What a build tool hands in: the runtime classes and scala-library. */
  val classpath: Array[File] =
    Array(classOf[io.cso.fiber.Fiber[_]], classOf[scala.Option[_]]).map(c => new File(c.getProtectionDomain.getCodeSource.getLocation.toURI))

  class Log extends CSOLogger {
    val errors = new ArrayBuffer[String]
    def error(msg: => String): Unit = errors += msg
    def info(msg: => String): Unit = ()
    def debug(msg: => String): Unit = ()
    def verbose(msg: => String): Unit = ()
  }

  /** A fresh input folder holding the fixture classes below io/cso/fixtures whose path starts with one of `prefixes`. */
  def input(prefixes: String*): File = {
    val root = Files.createTempDirectory("cso-in")
    for (p <- Files.walk(dir).iterator.asScala if Files.isRegularFile(p)) {
      val rel = dir.relativize(p)
      if (prefixes.exists(x => rel.toString.startsWith("io/cso/fixtures/" + x))) {
        Files.createDirectories(root.resolve(rel).getParent)
        Files.copy(p, root.resolve(rel))
      }
    }
    root.toFile
  }

  /** Weaves `in` into `out` with recompile; the model is global, so earlier batches are forgotten first. */
  def weave(in: File, out: File, log: Log = new Log, allowInPlace: Boolean = false): Boolean = {
    CallGraphHierarchyModel.classCacheRegistry.clear()
    CallGraphHierarchyModel.mainMethodAnonymousClassEntry.clear()
    RewriterEntryPoint.recompile(log)(out, Array(in), classpath, allowInPlace)
  }

  def tempDir(): File = Files.createTempDirectory("cso-out").toFile
}
