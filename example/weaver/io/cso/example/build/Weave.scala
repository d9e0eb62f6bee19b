package io.cso.example.build

import java.io.File

import io.cso.compiler.RewriterEntryPoint
import io.cso.compiler.util.DefaultCSOLogger

/** The build tool's part: Weave CLASSES OUTPUT CLASSPATH... weaves the compiled classes into OUTPUT. */
object Weave {
  def main(args: Array[String]): Unit = {
    val ok = RewriterEntryPoint.recompile(DefaultCSOLogger)(new File(args(1)), Array(new File(args(0))), args.drop(2).map(new File(_)))
    if (!ok) sys.exit(1)
  }
}
