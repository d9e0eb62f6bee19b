package io.cso.compiler.util

import java.io.{File, IOException}
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file._

object FileUtils {

  /**
   * Recursively copies the content of the source directory to a given target directory
   * without overwriting any already existing files in the specified target directory.
   */
  def copyDirWithoutOverwrite(source: Path, target: Path): Unit = 
    Files.walkFileTree(source, new CopyDirVisitor(source, target))

  /**
   * Retrieves the file extension for the given file.
   * By convention, the returned file extension does NOT include a leading `.` dot.
   * For example, for a file named `example.txt`, the returned file extension will be `txt`.
   */
  private[this] def getFileExtension(file: File): String = {
    require(file != null)
    val fileName = file.getName
    val dotIndex = fileName.lastIndexOf('.')

    // A name without a dot gives an empty string. "archive.tar.gz" gives "gz", and a trailing dot
    // also gives an empty string.
    if(dotIndex == -1) "" else fileName.substring(dotIndex + 1)
  }

  /**
   * Determines whether the given file has a `.class` file extension.
   */
  def hasClassExtension(file: File): Boolean = {
    val fileExtension = getFileExtension(file)
    fileExtension == "class"
  }
}

private class CopyDirVisitor(fromPath: Path, toPath: Path) extends SimpleFileVisitor[Path] {
  @throws[IOException]
  override def preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult = {
    // Relativize then resolve maps source/a/b to target/a/b.
    val targetDir = toPath.resolve(fromPath.relativize(dir))
    // Copying a directory creates only the directory, not its contents. An existing target
    // directory is reused, and only a non-directory in its place aborts the walk.
    try Files.copy(dir, targetDir)
    catch {
      case ex: FileAlreadyExistsException =>
        if (!Files.isDirectory(targetDir))
          throw ex
    }
    FileVisitResult.CONTINUE
  }

  @throws[IOException]
  override def visitFile(sourceFile: Path, attrs: BasicFileAttributes): FileVisitResult = {
    val targetFile = toPath.resolve(fromPath.relativize(sourceFile))
    // An existing regular file at the target is left untouched, which is what prevents
    // overwriting.
    try Files.copy(sourceFile, targetFile)
    catch {
      case ex: FileAlreadyExistsException =>
        if(!Files.isRegularFile(targetFile))
          throw ex
    }
    FileVisitResult.CONTINUE
  }
}
