package io.cso.compiler.analysis

import io.cso.compiler.{CSOCompilerException, InternalClassNameConstants => Names}
import io.cso.compiler.TypeDescriptorConstants.NULL_TYPE
import io.cso.compiler.analysis.ValueInterpreter.Unset
import io.cso.compiler.asm.{FixedClassWriter, MainClass}
import org.objectweb.asm.{ClassReader, ClassWriter, Type}
import org.objectweb.asm.Opcodes._
import org.objectweb.asm.tree._
import org.objectweb.asm.tree.analysis.{Analyzer, AnalyzerException, Frame}

import scala.collection.JavaConverters._

/**
 * Weaves the pausable methods of one class (those with Pausable in their throws clause). Each gets a twin
 * whose last parameter is the fiber and which holds the woven body; the original only calls errNoFiber
 * (a static main instead runs itself in a process, see MainClass).
 * After each pausable call the twin asks the fiber whether it is pausing: if so it saves its locals, the
 * operand stack below the call and the receiver into a state class, pushes that on the fiber and returns.
 * On entry, when the fiber resumes, it pops its state, restores all of it and calls the same callee again.
 */
class ClassRewriter(bytes: Array[Byte]) {
  import ClassRewriter._

  private var classInfos = Seq.empty[ClassInfo]

  @throws[CSOCompilerException]
  def weave(): Unit = {
    val cn = new ClassNode
    new ClassReader(bytes).accept(cn, ClassReader.SKIP_FRAMES)
    val methods = cn.methods.asScala.toList
    val pausable = methods.filter(m => m.exceptions.asScala.contains(Names.PAUSABLE_CLASS))
    if (pausable.isEmpty || methods.exists(_.desc.contains(FIBER_DESC + ")")))
      classInfos = Seq(ClassInfo(cn.name, bytes)) // nothing to weave, or woven already
    else {
      val states = pausable.flatMap(weaveMethod(cn, _))
      val cw = new FixedClassWriter(ClassWriter.COMPUTE_FRAMES)
      cn.accept(cw)
      classInfos = ClassInfo(cn.name, cw.toByteArray) +: states.distinct
    }
  }

  /** The classes to write: after weave, the class and the state classes it uses. */
  def getClassInfos: Seq[ClassInfo] = classInfos

  /** Adds the twin of `m` to `cn` and gives `m` the errNoFiber body; returns the state classes used. */
  private def weaveMethod(cn: ClassNode, m: MethodNode): Seq[ClassInfo] = {
    val twin = new MethodNode(m.access, m.name, withFiber(m.desc), null, m.exceptions.asScala.filter(_ != Names.PAUSABLE_CLASS).toArray)
    cn.methods.add(twin)
    if ((m.access & (ACC_ABSTRACT | ACC_NATIVE)) != 0) return Nil

    val frames = analyze(cn.name, m)
    val insns = m.instructions
    twin.instructions = insns
    twin.tryCatchBlocks = m.tryCatchBlocks
    twin.localVariables = m.localVariables
    m.instructions = new InsnList
    m.tryCatchBlocks = new java.util.ArrayList
    m.localVariables = null
    if (MainClass.isEntry(m.access, m.name, m.desc)) m.instructions.add(MainClass.start(cn.name))
    else {
      m.instructions.add(new MethodInsnNode(INVOKESTATIC, Names.ERRORS_CLASS.getInternalName, Names.ERRORS_METHOD_NAME, Names.ERRORS_METHOD_DESC, false))
      m.instructions.add(defaultReturn(m.desc))
    }

    // The fiber takes the first slot after the parameters; the locals above it move up by one.
    val fiber = (Type.getArgumentsAndReturnSizes(m.desc) >> 2) - (if ((m.access & ACC_STATIC) != 0) 1 else 0)
    def slot(local: Int) = if (local < fiber) local else local + 1
    insns.iterator.asScala.foreach {
      case v: VarInsnNode => v.`var` = slot(v.`var`)
      case v: IincInsnNode => v.`var` = slot(v.`var`)
      case _ =>
    }
    if (twin.localVariables != null) twin.localVariables.asScala.foreach(l => l.index = slot(l.index))
    var nextTemp = m.maxLocals + 1
    def temp(size: Int) = { nextTemp += size; nextTemp - size }
    val stateSlot = temp(1)

    val calls = insns.toArray.zipWithIndex.collect {
      case (c: MethodInsnNode, i) if frames(i) != null && PausableDetector.isPausable(c.owner, c.name, c.desc) => (c, frames(i))
    }
    val restores = for (((call, frame), pc) <- calls.toSeq.zipWithIndex) yield {
      val stack = (0 until frame.getStackSize).map(frame.getStack)
      if (((0 until frame.getLocals).map(frame.getLocal) ++ stack).exists(_.getCreationSites.exists(_ >= 0)))
        throw new CSOCompilerException(s"A pausable call between NEW and its constructor is not supported: " +
          s"${cn.name}.${m.name}${m.desc} calling ${call.owner}.${call.name}")
      val args = Type.getArgumentTypes(call.desc)
      val isStatic = call.getOpcode == INVOKESTATIC
      val below = stack.take(stack.size - args.length - (if (isStatic) 0 else 1))
      val belowSlots = below.map(v => temp(v.getSize))
      val argSlots = if (isStatic) Nil else args.toSeq.map(t => temp(t.getSize))
      val receiver = if (isStatic) None else {
        val t = stack(below.size).theType
        Some((if (t == NULL_TYPE) Type.getObjectType(call.owner) else t, temp(1)))
      }
      val locals = (0 until frame.getLocals).map(i => (frame.getLocal(i), slot(i))).filter(_._1 != Unset)
      // What goes into the state, ordered by VMType as StateClasses numbers the fields: (type, slot).
      val saved = (locals ++ below.zip(belowSlots)).collect { case (v, s) if !v.isConstant => (v.theType, s) } ++ receiver
      val fields = saved.sortBy(s => VMType.toVmType(s._1))
      val stateClass = StateClasses.getStateClass(fields.groupBy(s => VMType.toVmType(s._1)).mapValues(_.size).toSeq)
      val stateName = stateClass.fold(Names.STATE_CLASS)(_.internalName)
      def field(s: (Type, Int)) = {
        val i = fields.indexOf(s)
        new FieldInsnNode(GETFIELD, stateName, StateClasses.stateFieldName(i), VMType.toVmType(s._1).fieldDesc)
      }
      def load(s: (Type, Int)) = code(new VarInsnNode(ALOAD, stateSlot), new TypeInsnNode(CHECKCAST, stateName), field(s), cast(s._1))

      // Before the call: keep the receiver in its slot, then pass the fiber.
      val callSite = new LabelNode
      val before = new InsnList
      receiver.foreach { case (_, r) =>
        argSlots.zip(args).reverse.foreach { case (s, t) => before.add(new VarInsnNode(VMType.toVmType(t).storeInsn, s)) }
        before.add(code(new InsnNode(DUP), new VarInsnNode(ASTORE, r)))
        argSlots.zip(args).foreach { case (s, t) => before.add(new VarInsnNode(VMType.toVmType(t).loadInsn, s)) }
      }
      before.add(code(callSite, new VarInsnNode(ALOAD, fiber)))
      insns.insertBefore(call, before)
      call.desc = withFiber(call.desc)

      // After the call: when the fiber is pausing, save everything into a new state and return.
      val goOn = new LabelNode
      val after = code(new VarInsnNode(ALOAD, fiber), new MethodInsnNode(INVOKEVIRTUAL, Names.FIBER_CLASS, "pausing", "()Z", false),
        new JumpInsnNode(IFEQ, goOn), pop(Type.getReturnType(call.desc).getSize))
      below.zip(belowSlots).reverse.foreach { case (v, s) =>
        after.add(if (v.isConstant) pop(v.getSize) else new VarInsnNode(v.vmt.storeInsn, s))
      }
      after.add(code(new TypeInsnNode(NEW, stateName), new InsnNode(DUP), new MethodInsnNode(INVOKESPECIAL, stateName, "<init>", "()V", false),
        new InsnNode(DUP), new LdcInsnNode(pc), new MethodInsnNode(INVOKEVIRTUAL, Names.STATE_CLASS, "pc_$eq", "(I)V", false)))
      fields.foreach { s =>
        val f = field(s)
        f.setOpcode(PUTFIELD)
        after.add(code(new InsnNode(DUP), new VarInsnNode(VMType.toVmType(s._1).loadInsn, s._2), f))
      }
      after.add(code(new VarInsnNode(ALOAD, fiber), new InsnNode(SWAP),
        new MethodInsnNode(INVOKEVIRTUAL, Names.FIBER_CLASS, "pushState", s"(L${Names.STATE_CLASS};)V", false), defaultReturn(m.desc), goOn))
      insns.insert(call, after)

      // On resume: restore the locals, the stack and the receiver, pass default arguments, and call again.
      val restore = new LabelNode
      val back = code(restore)
      for ((v, s) <- locals) back.add(if (v.isConstant) code(new InsnNode(ACONST_NULL), new VarInsnNode(ASTORE, s))
                                      else code(load((v.theType, s)), new VarInsnNode(v.vmt.storeInsn, s)))
      below.zip(belowSlots).foreach { case (v, s) => back.add(if (v.isConstant) code(new InsnNode(ACONST_NULL)) else load((v.theType, s))) }
      receiver.foreach(r => back.add(code(load(r), new InsnNode(DUP), new VarInsnNode(ASTORE, r._2))))
      args.foreach(t => back.add(new InsnNode(VMType.toVmType(t).constInsn)))
      back.add(new JumpInsnNode(GOTO, callSite))
      (restore, back, stateClass)
    }

    if (restores.nonEmpty) {
      val start = new LabelNode
      val entry = code(new VarInsnNode(ALOAD, fiber), new MethodInsnNode(INVOKEVIRTUAL, Names.FIBER_CLASS, "popState", s"()L${Names.STATE_CLASS};", false),
        new VarInsnNode(ASTORE, stateSlot), new VarInsnNode(ALOAD, stateSlot), new JumpInsnNode(IFNULL, start),
        new VarInsnNode(ALOAD, stateSlot), new MethodInsnNode(INVOKEVIRTUAL, Names.STATE_CLASS, "pc", "()I", false),
        new TableSwitchInsnNode(0, restores.size - 1, start, restores.map(_._1): _*))
      restores.foreach(r => entry.add(r._2))
      entry.add(start)
      insns.insert(entry)
    }
    restores.flatMap(_._3)
  }
}

object ClassRewriter {
  private val FIBER_DESC = "L" + Names.FIBER_CLASS + ";"

  private def withFiber(desc: String) = desc.replace(")", FIBER_DESC + ")")

  private def code(parts: AnyRef*): InsnList = {
    val list = new InsnList
    parts.foreach {
      case l: InsnList => list.add(l)
      case i: AbstractInsnNode => list.add(i)
    }
    list
  }

  private def pop(size: Int): AbstractInsnNode = size match {
    case 0 => new NopInsn
    case 1 => new InsnNode(POP)
    case _ => new InsnNode(POP2)
  }

  private def cast(t: Type): AbstractInsnNode =
    if (t.getSort == Type.OBJECT || t.getSort == Type.ARRAY) new TypeInsnNode(CHECKCAST, t.getInternalName) else new NopInsn

  private def defaultReturn(desc: String): InsnList = {
    val t = Type.getReturnType(desc)
    if (t == Type.VOID_TYPE) code(new InsnNode(RETURN))
    else code(new InsnNode(VMType.toVmType(t).constInsn), new InsnNode(VMType.toVmType(t).retInsn))
  }

  /** The Value of every local and stack slot before each instruction of `m`. */
  private def analyze(owner: String, m: MethodNode): Array[Frame[Value]] = {
    val analyzer = new Analyzer[Value](new ValueInterpreter(m.instructions)) {
      override protected def newFrame(nLocals: Int, nStack: Int): Frame[Value] = new InitFrame(nLocals, nStack)
      override protected def newFrame(src: Frame[_ <: Value]): Frame[Value] =
        new InitFrame(src.getLocals, src.getMaxStackSize).init(src)
    }
    try analyzer.analyze(owner, m)
    catch { case e: AnalyzerException => throw new CSOCompilerException(s"Cannot analyze $owner.${m.name}${m.desc}: ${e.getMessage}") }
  }

  /** A frame in which a constructor call turns every copy of the new object into an initialized value. */
  private class InitFrame(nLocals: Int, nStack: Int) extends Frame[Value](nLocals, nStack) {
    override def execute(insn: AbstractInsnNode, interpreter: org.objectweb.asm.tree.analysis.Interpreter[Value]): Unit = insn match {
      case c: MethodInsnNode if c.name == "<init>" =>
        val obj = getStack(getStackSize - Type.getArgumentTypes(c.desc).length - 1)
        super.execute(insn, interpreter)
        val done = new Value(-1, obj.theType)
        for (i <- 0 until getLocals if getLocal(i) == obj) setLocal(i, done)
        val stack = (0 until getStackSize).map(getStack).map(v => if (v == obj) done else v)
        clearStack()
        stack.foreach(push)
      case _ => super.execute(insn, interpreter)
    }
  }
}
