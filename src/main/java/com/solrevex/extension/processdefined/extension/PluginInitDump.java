/*
 * Generates, with the ASM library, the bytes of a Java 8 class named from its two arguments, with
 * no source needed. The class is final, has a private constructor that only calls Object's, and
 * has a static initPlugin that passes its own Class object to ProcessDefinedOperators.registerAll.
 * The static hooks initGui, initFinalChecks and initPluginManager are generated as empty methods.
 */
package com.solrevex.extension.processdefined.extension;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Helper class to generate the PluginInit class bytecode for custom extensions.
 */
class PluginInitDump implements Opcodes {

	/**
	 * Builds class com/solrevex/extension/<packageEnding>/PluginInit<nameEnding>. For example,
	 * "foo" and "Foo" give com.solrevex.extension.foo.PluginInitFoo. Neither argument is
	 * checked.
	 */
	static byte[] dump(String nameEnding, String packageEnding) {
		// Flag 0 turns off automatic computation, so every visitMaxs call below must give exact
		// stack and local sizes. No method has branches, so no stack map frames are needed.
		ClassWriter classWriter = new ClassWriter(0);
		MethodVisitor methodVisitor;

		// Internal names use slashes. The same name is also built in 361 and 371, and all three
		// must stay the same.
		classWriter.visit(V1_8, ACC_PUBLIC | ACC_FINAL | ACC_SUPER, "com/solrevex/extension/"+ packageEnding + "/PluginInit" + nameEnding, null, "java/lang/Object", null);

		classWriter.visitSource("PluginInit" + nameEnding + ".java", null);

		{
			methodVisitor = classWriter.visitMethod(ACC_PRIVATE, "<init>", "()V", null, null);
			methodVisitor.visitCode();
			Label label0 = new Label();
			methodVisitor.visitLabel(label0);
			// Line numbers are debug data that point into the source name set in 345.
			methodVisitor.visitLineNumber(7, label0);
			methodVisitor.visitVarInsn(ALOAD, 0);
			methodVisitor.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
			Label label1 = new Label();
			methodVisitor.visitLabel(label1);
			methodVisitor.visitLineNumber(8, label1);
			methodVisitor.visitInsn(RETURN);
			Label label2 = new Label();
			methodVisitor.visitLabel(label2);
			methodVisitor.visitLocalVariable("this", "Lcom/solrevex/extension/"+ packageEnding + "/PluginInit" + nameEnding + ";", null, label0, label2, 0);
			// One stack slot for the pushed this reference and one local slot holding this.
			methodVisitor.visitMaxs(1, 1);
			methodVisitor.visitEnd();
		}
		{
			methodVisitor = classWriter.visitMethod(ACC_PUBLIC + ACC_STATIC, "initPlugin", "()V", null, null);
			methodVisitor.visitCode();
			Label label0 = new Label();
			methodVisitor.visitLabel(label0);
			methodVisitor.visitLineNumber(11, label0);
			// Pushes the generated class's own Class object as the single argument to registerAll,
			// which is why visitMaxs below uses one stack slot and no locals.
			methodVisitor.visitLdcInsn(Type.getType("Lcom/solrevex/extension/"+ packageEnding + "/PluginInit" + nameEnding + ";"));
			methodVisitor.visitMethodInsn(INVOKESTATIC, "com/solrevex/extension/processdefined/ProcessDefinedOperators", "registerAll", "(Ljava/lang/Class;)V", false);
			Label label1 = new Label();
			methodVisitor.visitLabel(label1);
			methodVisitor.visitLineNumber(12, label1);
			methodVisitor.visitInsn(RETURN);
			methodVisitor.visitMaxs(1, 0);
			methodVisitor.visitEnd();
		}
		{
			// empty method
			methodVisitor = classWriter.visitMethod(ACC_PUBLIC + ACC_STATIC, "initGui", "(Lcom/solrevex/gui/MainFrame;)V", null, null);
			methodVisitor.visitCode();
			Label label0 = new Label();
			methodVisitor.visitLabel(label0);
			methodVisitor.visitLineNumber(15, label0);
			methodVisitor.visitInsn(RETURN);
			Label label1 = new Label();
			methodVisitor.visitLabel(label1);
			// In a static method the parameter takes local slot 0, which gives visitMaxs(0, 1).
			methodVisitor.visitLocalVariable("mainframe", "Lcom/solrevex/gui/MainFrame;", null, label0, label1, 0);
			methodVisitor.visitMaxs(0, 1);
			methodVisitor.visitEnd();
		}
		{
			// empty method
			methodVisitor = classWriter.visitMethod(ACC_PUBLIC + ACC_STATIC, "initFinalChecks", "()V", null, null);
			methodVisitor.visitCode();
			Label label0 = new Label();
			methodVisitor.visitLabel(label0);
			methodVisitor.visitLineNumber(18, label0);
			methodVisitor.visitInsn(RETURN);
			// No arguments and nothing pushed, so both sizes are zero.
			methodVisitor.visitMaxs(0, 0);
			methodVisitor.visitEnd();
		}
		{
			// empty method
			methodVisitor = classWriter.visitMethod(ACC_PUBLIC + ACC_STATIC, "initPluginManager", "()V", null, null);
			methodVisitor.visitCode();
			Label label0 = new Label();
			methodVisitor.visitLabel(label0);
			methodVisitor.visitLineNumber(21, label0);
			methodVisitor.visitInsn(RETURN);
			methodVisitor.visitMaxs(0, 0);
			methodVisitor.visitEnd();
		}
		classWriter.visitEnd();

		// The result is a full class file as a byte array.
		return classWriter.toByteArray();
	}

}
