package io.cso.compiler

import java.io._

import io.cso.compiler.analysis.{ClassInfo, ClassRewriter}
import io.cso.compiler.asm._
import io.cso.compiler.util.{CSOLogger, DynamicURLClassLoader}
import org.objectweb.asm.tree.analysis.{Analyzer, SimpleVerifier}
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.util.CheckClassAdapter
import org.objectweb.asm.{ClassReader, ClassVisitor, ClassWriter, Opcodes, Type}

import scala.collection.JavaConverters._

/**
 * Class Transformer holds the visitor chain to modify the byte-code of pausable methods.
 *
 * @param outputClassesDirectory The directory to output the transformed files to. (e.g. /target/classes)
 * @param fileName The name of the file being modified
 * @param cr The reader of the class file's bytes
 */
class ClassTransformer private(outputClassesDirectory: File, val fileName: String, allowInPlace: Boolean, cr: ClassReader) {
  /**
   * Auxiliary constructors so we can pass either
   * an input stream or a byte array.
   */
  def this(outputClassesDirectory: File, fileName: String, allowInPlace: Boolean, is: InputStream) =
    // Wraps any read failure with the file name, so a bad class file reports which file it was.
    this(outputClassesDirectory, fileName, allowInPlace,
      try {
        new ClassReader(is)
      } catch {
        case t : Throwable =>
          throw new CSOCompilerException(s"Failed on file $fileName with error $t")
      })

  def this(outputClassesDirectory: File, fileName: String, allowInPlace: Boolean, bytes : Array[Byte]) =
    this(outputClassesDirectory, fileName, allowInPlace, try {
      new ClassReader(bytes)
    } catch {
      case t : Throwable =>
        throw new CSOCompilerException(s"Failed on file $fileName with error $t")
    })

  //todo -- do we need Compute maxes?
  private val cw = new FixedClassWriter(ClassWriter.COMPUTE_FRAMES)

  //preprocessor visitors
  private val cgv = new CallGraphVisitor()

  //uses call graph to process pausable
  private val visitorChain: ClassVisitor =
    new PausableAbstractFunctionRewriter(
      new ThrowsDeclarationAnnotatorVisitor(
        new CheckClassAdapter(cw) /*used to validate */
      )
    )

  /**
   * Sends the class through the validating adapter only, with no pausable rewriting. Flag 0 keeps
   * frames, unlike the SKIP_FRAMES passes.
   */
  def doAuxClass = cr.accept(new CheckClassAdapter(cw), 0)

  private[this] var weaver : ClassRewriter = null

  def weave(logger:CSOLogger): Unit = {
    if(! cgv.isLibraryClass) {
      try {
        // cw holds what markPausable or doAuxClass wrote, so one of them must run first.
        val bytes = cw.toByteArray
        weaver = new ClassRewriter(bytes)
        weaver.weave()
      } catch {
        // A CSOCompilerException is logged and this class is left unwoven so the others continue.
        // Any other Throwable ends recompile.
        case e : CSOCompilerException => logger.error(s"Error weaving ${fileName}. ${e.msg}")
        case t : Throwable =>
          throw t
      }
    }
  }

  @throws[IOException]
  def writeBack: Unit = { //write out from the cso rewriter, if performed
    if (weaver != null) weaver.getClassInfos.foreach((ci: ClassInfo) => {
      ClassTransformer.writeClass(outputClassesDirectory, ci, allowInPlace)
    })
  }

  def runCallGraphVisitor = {
    // Frames are not needed to build the call graph.
    cr.accept(cgv, ClassReader.SKIP_FRAMES)
  }

  def markPausable: Unit = {
    if(! cgv.isLibraryClass) {
      // Frames can be skipped because cw uses COMPUTE_FRAMES and rebuilds them.
      cr.accept(visitorChain, ClassReader.SKIP_FRAMES)
    }
  }

  def runByteCodeVerifier : Unit = {
    // Checks the bytes read at construction, not the woven output. Problems are printed to
    // System.err.
    CheckClassAdapter.verify( cr, DynamicURLClassLoader, false, new PrintWriter(System.err) )
  }

  private def typeCheck(cr : ClassReader) = {
    val cn = new ClassNode(Opcodes.ASM5)
    cr.accept(new CheckClassAdapter(cn, true), 0)

    val superType = if (cn.superName == null) null else Type.getObjectType(cn.superName)
    val interfaces = cn.interfaces.asScala.map(Type.getObjectType)

    for (method <- cn.methods.asScala;
         if method != null) {
      val verifier = new SimpleVerifier(Type.getObjectType(cn.name), superType, interfaces.asJava, (cn.access & Opcodes.ACC_INTERFACE) != 0)
      val analyzer = new Analyzer(verifier)
      analyzer.analyze(cn.name, method)
    }
  }
}

object ClassTransformer {
  @throws[IOException]
  def writeClass(outputClassesDirectory: File, ci: ClassInfo, allowInPlace: Boolean) : Unit = {
    // For example, internal name "a/b/C" becomes "a/b/C.class" under the output directory, and its
    // directory "a/b" is created first.
    val className = ci.internalName.replace('/', java.io.File.separatorChar)
    val dir = outputClassesDirectory.toString + File.separator + getDirName(className)
    mkdir(dir)//we could be outputting a newly supported file hierarchy. ensure the directory exists.
    val fqClassName = outputClassesDirectory.toString + File.separator + className + ".class"
    // State classes are also inputs, so a file already there is kept and not written twice.
    if(ci.internalName.startsWith(InternalClassNameConstants.STATE_CLASS)) { //todo: HACK!!! the input classes are the StateX.class files
      if(new File(fqClassName).exists())
        return; //because this is also an input, we might end up getting double-output. abort to prevent that.
    } else { //only state classes can overwrite themselves
      val f = new File(fqClassName)
      if (f.exists) {
        // Any other existing class is an error unless allowInPlace is set, in which case the file
        // is deleted and rewritten.
        if (!allowInPlace) {
          throw new Error(s"Cannot overwrite non-state class '$ci'.")
        } else {
          f.delete()
        }
      }
    }
    val fos = new FileOutputStream(fqClassName)
    fos.write(ci.bytes)
    fos.close()
  }

  @throws[IOException]
  private def mkdir(dir: String): Unit = {
    val f = new File(dir)
    if (!f.exists() && (!f.mkdirs)) throw new IOException("Unable to create directory: " + dir)
  }

  private def getDirName(className: String) = {
    val end = className.lastIndexOf(File.separatorChar)
    // A class in the default package has no separator, so it goes directly in the output
    // directory.
    if (end == -1) ""
    else className.substring(0, end)
  }
}
