/*
 * Uses ASM to build the bytes of a public final class
 * com/solrevex/extension/<packageEnding>/PluginInit<nameEnding> with a private constructor and
 * four public static no-result methods. Only initPlugin does work: it passes the generated class's
 * own Class object to ProcessDefinedOperators.register, while initGui, initFinalChecks and
 * initPluginManager just return. Both arguments are joined unchecked into the class name, the
 * source name and every descriptor, so they must form a valid internal name.
 */
package com.solrevex.extension.processdefined.extension;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Generates the bytecode of the PluginInit class for a created extension.
 */
class PluginInitDump implements Opcodes {

	/**
	 * Builds class com/solrevex/extension/<packageEnding>/PluginInit<nameEnding>. Both parts are
	 * inserted unchanged, e.g. "my_ext" and "MyExt" give
	 * com/solrevex/extension/my_ext/PluginInitMyExt.
	 */
	static byte[] dump(String nameEnding, String packageEnding) {

		// With flags 0, ASM computes neither maximum stack and locals nor frames, so each
		// visitMaxs below must match its body by hand; no body branches, so none needs frames.
		ClassWriter classWriter = new ClassWriter(0);
		MethodVisitor methodVisitor;

		// 52 is the Java 8 class-file major version; access 49 combines public, final and super;
		// superclass is Object, with no interfaces.
		classWriter.visit(52, 49,"com/solrevex/extension/"+packageEnding+"/PluginInit"+nameEnding, null, "java/lang/Object", null);

		classWriter.visitSource("PluginInit"+nameEnding+".java", null);

		{
			// Access 2 makes the constructor private; it loads this from slot 0 and invokes
			// Object's constructor, hence one stack slot and one local.
			methodVisitor = classWriter.visitMethod(2, "<init>", "()V", null, null);
			methodVisitor.visitCode();
			Label label0 = new Label();
			methodVisitor.visitLabel(label0);
			methodVisitor.visitLineNumber(7, label0);
			methodVisitor.visitVarInsn(25, 0);
			methodVisitor.visitMethodInsn(183, "java/lang/Object", "<init>", "()V", false);
			Label label1 = new Label();
			methodVisitor.visitLabel(label1);
			methodVisitor.visitLineNumber(8, label1);
			methodVisitor.visitInsn(177);
			Label label2 = new Label();
			methodVisitor.visitLabel(label2);
			methodVisitor.visitLocalVariable("this", "Lcom/solrevex/extension/"+packageEnding+"/PluginInit"+nameEnding+";", null, label0, label2, 0);
			methodVisitor.visitMaxs(1, 1);
			methodVisitor.visitEnd();
		}
		{
			// Access 9 is public static; pushing the class constant takes one stack slot, and with
			// no parameters there are zero locals.
			methodVisitor = classWriter.visitMethod(9, "initPlugin", "()V", null, null);
			methodVisitor.visitCode();
			Label label01 = new Label();
			methodVisitor.visitLabel(label01);
			methodVisitor.visitLineNumber(11, label01);
			methodVisitor.visitLdcInsn(Type.getType("Lcom/solrevex/extension/"+packageEnding+"/PluginInit"+nameEnding+";"));
			methodVisitor.visitMethodInsn(184, "com/solrevex/extension/processdefined/ProcessDefinedOperators", "register", "(Ljava/lang/Class;)V", false);
			Label label11 = new Label();
			methodVisitor.visitLabel(label11);
			methodVisitor.visitLineNumber(12, label11);
			methodVisitor.visitInsn(177);
			methodVisitor.visitMaxs(1, 0);
			methodVisitor.visitEnd();
		}
		{
			// Being static, the single MainFrame parameter sits in slot 0, giving one local; the
			// body only returns.
			methodVisitor = classWriter.visitMethod(9, "initGui", "(Lcom/solrevex/gui/MainFrame;)V", null, null);
			methodVisitor.visitCode();
			Label label02 = new Label();
			methodVisitor.visitLabel(label02);
			methodVisitor.visitLineNumber(15, label02);
			methodVisitor.visitInsn(177);
			Label label12 = new Label();
			methodVisitor.visitLabel(label12);
			methodVisitor.visitLocalVariable("mainframe", "Lcom/solrevex/gui/MainFrame;", null, label02, label12, 0);
			methodVisitor.visitMaxs(0, 1);
			methodVisitor.visitEnd();
		}
		{
			methodVisitor = classWriter.visitMethod(9, "initFinalChecks", "()V", null, null);
			methodVisitor.visitCode();
			Label label03 = new Label();
			methodVisitor.visitLabel(label03);
			methodVisitor.visitLineNumber(18, label03);
			methodVisitor.visitInsn(177);
			methodVisitor.visitMaxs(0, 0);
			methodVisitor.visitEnd();
		}
		{
			methodVisitor = classWriter.visitMethod(9, "initPluginManager", "()V", null, null);
			methodVisitor.visitCode();
			Label label04 = new Label();
			methodVisitor.visitLabel(label04);
			methodVisitor.visitLineNumber(21, label04);
			methodVisitor.visitInsn(177);
			methodVisitor.visitMaxs(0, 0);
			methodVisitor.visitEnd();
		}
		classWriter.visitEnd();

		return classWriter.toByteArray();
	}

}
