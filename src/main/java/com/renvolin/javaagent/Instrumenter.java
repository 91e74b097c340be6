/*
 * A bytecode instrumenter that a RuleProcessor runs over the classes its rules select. One
 * instance per configured name, built by the matching InstrumenterFactory.
 */
package com.renvolin.javaagent;

import org.apache.bcel.classfile.JavaClass;

interface Instrumenter {

	/**
	 * True asks ClassPrep to parse each class into request.javaClass before the processors run.
	 */
	boolean needsJavaClass();

	/**
	 * Called for each class registered in the class hierarchy that this processor does not skip.
	 */
	void registerClass(String className, JavaClass javaClass);

	/**
	 * The "parse" action.
	 */
	void parseClass(InstrumentationRequest request, String loaderDesc);

	/**
	 * The "hook" action: returns the new bytecode, or null when the class is left unchanged.
	 */
	byte[] hookClass(InstrumentationRequest request, LoaderHelper loadHelper);
}
