/*
 * Helpers on parsed classes and class bytes: the CRC of the bytes, a dump of bytes that failed
 * to parse, and the classes a class refers to.
 */
package com.renvolin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.CRC32;

import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

public class JavaClassHelper {
	private final static JavaClassHelper _instance = new JavaClassHelper();

	public static JavaClassHelper getInstance() {
		return _instance;
	}

	public long getClassCRC(byte[] b, int off, int len) {
		CRC32 crc = new CRC32();
		crc.update(b, off, len);
		return crc.getValue();
	}

	/**
	 * Writes bytes to dir/<className><suffix>, creating dir.
	 */
	public void dumpClassBytesToFile(File dir, byte[] bytes, String className, String suffix) throws IOException {
		dir.mkdirs();
		OutputStream out = new FileOutputStream(new File(dir, className + suffix));
		try {
			out.write(bytes);
		}
		finally {
			out.close();
		}
	}

	/**
	 * The dotted names of the classes in the constant pool (arrays give their element class).
	 * The caller may add to the returned set.
	 */
	public SortedSet getReferencedClasses(String className, JavaClass jc) {
		SortedSet set = new TreeSet();
		ConstantPool cp = jc.getConstantPool();
		for (int k = 0; k < cp.getLength(); k++) {
			Constant c = cp.getConstant(k);
			if (c instanceof ConstantClass) {
				String name = ((ConstantClass) c).getBytes(cp);
				if (name.startsWith("[")) {
					addClass(set, Type.getType(name));
				}
				else {
					set.add(name.replace('/', '.'));
				}
			}
		}
		return set;
	}

	/**
	 * The dotted names of the classes among the methods' argument types.
	 */
	public SortedSet getArgumentClasses(String className, JavaClass jc) {
		SortedSet set = new TreeSet();
		Method[] methods = jc.getMethods();
		for (int k = 0; k < methods.length; k++) {
			Type[] argTypes = methods[k].getArgumentTypes();
			for (int a = 0; a < argTypes.length; a++) {
				addClass(set, argTypes[a]);
			}
		}
		return set;
	}

	private static void addClass(SortedSet set, Type type) {
		if (type instanceof ArrayType) {
			type = ((ArrayType) type).getBasicType();
		}
		if (type instanceof ObjectType) {
			set.add(((ObjectType) type).getClassName());
		}
	}
}
