/*
 * Reads a class's code for the classes it calls: the owners of its invoke instructions, for the
 * caller@callee instrumentation rules.
 */
package com.renvolin.util;

import java.util.Collection;

import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.INVOKEDYNAMIC;
import org.apache.bcel.generic.INVOKEINTERFACE;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.ReferenceType;

public class CallGraphHelper {
	private final static CallGraphHelper _instance = new CallGraphHelper();

	public static CallGraphHelper getInstance() {
		return _instance;
	}

	/**
	 * Adds to out the dotted owner class of every call in jc's methods, interfaces included.
	 */
	public void getCalledClasses(String className, JavaClass jc, Collection out) {
		addCallOwners(jc, out, false);
	}

	/**
	 * Adds to out the dotted owner of every interface call (INVOKEINTERFACE) in jc's methods.
	 */
	public void getCalledInterfaces(String className, JavaClass jc, Collection out) {
		addCallOwners(jc, out, true);
	}

	/**
	 * True when start or any instruction after it in its list is a call.
	 */
	public boolean hasCallees(JavaClass jc, InstructionHandle start) {
		for (InstructionHandle ih = start; ih != null; ih = ih.getNext()) {
			if (ih.getInstruction() instanceof InvokeInstruction) {
				return true;
			}
		}
		return false;
	}

	/**
	 * invokedynamic has no owner class and array receivers (e.g. clone) no class name; both are
	 * left out.
	 */
	private void addCallOwners(JavaClass jc, Collection out, boolean interfacesOnly) {
		ConstantPoolGen cpg = new ConstantPoolGen(jc.getConstantPool());
		Method[] methods = jc.getMethods();
		for (int k = 0; k < methods.length; k++) {
			Code code = methods[k].getCode();
			if (code == null) {
				continue;
			}
			InstructionList il = new InstructionList(code.getCode());
			for (InstructionHandle ih = il.getStart(); ih != null; ih = ih.getNext()) {
				Instruction inst = ih.getInstruction();
				if (!(inst instanceof InvokeInstruction) || inst instanceof INVOKEDYNAMIC) {
					continue;
				}
				if (interfacesOnly && !(inst instanceof INVOKEINTERFACE)) {
					continue;
				}
				ReferenceType owner = ((InvokeInstruction) inst).getReferenceType(cpg);
				if (owner instanceof ObjectType) {
					out.add(((ObjectType) owner).getClassName());
				}
			}
		}
	}
}
