package io.cso.compiler.util

import java.io.File
import java.net.{URL, URLClassLoader}

/**
 * Exposes `addURL` as public and allows to add files at runtime.
 */
object DynamicURLClassLoader extends URLClassLoader(Array.empty[URL], null) {
  // The parent ClassLoader is null, so only the bootstrap loader is consulted
  // before the URLs added to this loader.
  override def addURL(url: URL): Unit = super.addURL(url)

  /**
   * Entries are compared by URI, so the same file is never added twice.
   */
  private[this] def contains(file: File): Boolean = getURLs.exists(_.toURI == file.toURI)

  /**
   * A file that is already present is skipped without logging.
   */
  def addFile(logger: CSOLogger)(file: File): Unit = if(!contains(file)) {
    logger.debug(s"Added to classpath at runtime: $file")
    addURL(file.toURI.toURL)
  }
}
