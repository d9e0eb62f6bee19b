/*
 * Builds a logger with CSOLogger from an anonymous object that has error, info, verbose and debug
 * methods. It checks that each call reaches the method of the same name, in the order the calls
 * were made.
 */
package io.cso.compiler.util

import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ArrayBuffer

class CSOLoggerTest {
  @Test def forwardsEachCall(): Unit = {
    val seen = new ArrayBuffer[String]
    val ext = new {
      def error(msg: String): Unit = seen += "error " + msg
      def info(msg: String): Unit = seen += "info " + msg
      def verbose(msg: String): Unit = seen += "verbose " + msg
      def debug(msg: String): Unit = seen += "debug " + msg
    }
    val logger = CSOLogger(ext)
    logger.error("a"); logger.info("b"); logger.verbose("c"); logger.debug("d")
    assertEquals(Seq("error a", "info b", "verbose c", "debug d"), seen)
  }
}
