package io.cso.compiler

import java.io._
import java.nio.file.{DirectoryStream, Files, Path}

import io.cso.compiler.analysis.ClassInfo
import io.cso.compiler.asm.CallGraphHierarchyModel
import io.cso.compiler.util.CSOLogger
import io.cso.compiler.util.DynamicURLClassLoader
import io.cso.compiler.util.FileUtils

import scala.collection.mutable.ArrayBuffer

/**
 * Rewriter entry point. Class files are first read into [[ClassInfo]] objects, and then applied through multiple layers of Visitors
 * The methods in this class recursively read and write class files, and also determine the pathway in which class files are loaded.
 */
object RewriterEntryPoint {
  /**
   * Returns true only if every phase finishes. Any Throwable, including the Errors thrown here and
   * in writeClass, is logged with the arguments and its stack trace, and turns into false.
   */
  def recompile(logger:CSOLogger)(
    outputClassesDirectory: File,
    inputDirs: Array[File],
    classpathSearchDirs: Array[File],
    allowInPlace: Boolean = false): Boolean = {
    try {

      val inputFiles = new ArrayBuffer[File]

      // Collects every class file below the given directory into inputFiles
      def recursiveDescent(path: Path): Unit = {
        val stream: DirectoryStream[Path] = Files.newDirectoryStream(path)
        import scala.collection.JavaConverters._
        for (p: Path <- stream.asScala) {
          val file: File = p.toFile
          if (file.isDirectory) {
            recursiveDescent(p)
          } else {
            if (FileUtils.hasClassExtension(file)) {
              inputFiles += file
            }
          }
        }
        stream.close()
      }

      // Classpath directories go on the loader before any class is read, so later steps can
      // resolve classes that are not transformed. Only inputDirs are scanned for class files.
      for (d <- inputDirs ++ classpathSearchDirs) DynamicURLClassLoader.addFile(logger)(d)
      for (dir <- inputDirs) {
        // This Error is caught below, so a non-directory input makes recompile return false rather
        // than throw.
        if (! dir.isDirectory) throw new Error(s"Each input file must be a directory of class files. '$dir' is not a directory.")
        // For each class file, populate inputFiles
        recursiveDescent(dir.toPath)
      }
      // For each class file, perform Pausable Method Analysis
      val classesToTransform: ArrayBuffer[ClassTransformer] = inputFiles.map((classFile: File) => {
        // The class reader reads the whole file when it is made, so the stream is closed then.
        val is = new BufferedInputStream(new FileInputStream(classFile))
        try new ClassTransformer(
          outputClassesDirectory,
          classFile.getName,
          allowInPlace,
          is
        ) finally is.close()
      })

      logger.info("Computing the call graph...")
      // Every class must be visited before the closure runs, because a method is pausable if
      // anything it reaches in any class is pausable.
      classesToTransform.foreach(_.runCallGraphVisitor)

      logger.info("Determining reachability of pausable methods...")
      // Must finish before markPausable, which reads the closed set.
      CallGraphHierarchyModel.computeTransitiveClosureOfPausableMethods

      logger.info("Marking pausable methods...")
      classesToTransform.foreach(_.markPausable)

      //process main method anonymous inner class
      val additionalClassesToTransform = CallGraphHierarchyModel.mainMethodAnonymousClassEntry.map((ci: ClassInfo) =>
        new ClassTransformer(
          outputClassesDirectory,
          "auxClass",
          allowInPlace,
          ci.bytes
        )
      )

      // Auxiliary classes are not visited for the call graph. Their bytes are only passed into the
      // writer so that weave has output to work on.
      additionalClassesToTransform.foreach(_.doAuxClass)

      logger.info("Transforming classes...")
      // For each pausable statement, construct a FrameNode
      // For each  pausable method, modify instructions and insert FrameNode
      (classesToTransform ++ additionalClassesToTransform).foreach(_.weave(logger))

      logger.info("Verifying bytecode...")
      (classesToTransform ++ additionalClassesToTransform).foreach(_.runByteCodeVerifier)

      logger.info("Outputting transformed classes...")
      (classesToTransform ++ additionalClassesToTransform).foreach(_.writeBack)

      // Copy untransformed files.
      logger.info("Outputting unchanged classes...")
      // Runs after writeBack so transformed classes stay in place. Only files still missing from
      // the output are copied.
      inputDirs.foreach(i => FileUtils.copyDirWithoutOverwrite(i.toPath, outputClassesDirectory.toPath))

      logger.info("Bytecode transformation phase complete.")
      true
    } catch {
      case t : Throwable =>
        val writer = new StringWriter()
        val printWriter = new PrintWriter(writer)
        t.printStackTrace(printWriter)
        printWriter.flush()
        val stackTrace = writer.toString
        logger.error(
          s"""FATAL: recompile crashed with exception.
           |outputClassesDirectory = $outputClassesDirectory
           |inputDirs              = ${inputDirs.toSeq}
           |classpathSearchDirs    = ${classpathSearchDirs.toSeq}
           |$t
           |$stackTrace""".stripMargin)

        false
    }
  }
}
