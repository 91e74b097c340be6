/*
 * One class on its way through the rule processors. ClassPrep creates it and replaces bytecode
 * with each processor's output, so every processor reads the bytes the previous one left. The
 * RuleProcessor fills in the rule that selected the class before it calls the instrumenter.
 */
package com.renvolin.javaagent;

import org.apache.bcel.classfile.JavaClass;

class InstrumentationRequest {

	final String className;
	/**
	 * Parsed once from the original bytes; null only when no processor needs it and ClassPrep
	 * skips hierarchy registration (no derived rules and JavaAgent.IgnoreDerivedRules set).
	 */
	JavaClass javaClass;
	byte[] bytecode;
	final long classCRC;
	/**
	 * Printable form of the CRC, to tell versions of a class apart in the logs.
	 */
	final String classCodeID;

	/**
	 * The matching rule's text without any "#methods" part, and the ActionRule it came from,
	 * which answers the per-method questions about that rule.
	 */
	String propFileRule;
	ActionRule actionRule;

	/**
	 * The two ints are ignored: ClassPrep passes 0, 0 and a request always covers the whole array.
	 */
	InstrumentationRequest(String className, JavaClass javaClass, byte[] bytecode, int off, int len, long classCRC) {
		this.className = className;
		this.javaClass = javaClass;
		this.bytecode = bytecode;
		this.classCRC = classCRC;
		this.classCodeID = "0x" + Long.toHexString(classCRC);
	}
}
