/*
 * The weaver's world for AspectJInstrumenter. Besides the static class path it finds types
 * through the loaders of the class being woven: a type the class path lacks is read through the
 * LoaderHelper given with that class. The class to weave is pushed as a source type before the
 * weave and popped afterwards, so the world does not keep every woven class. The weaver has its
 * own copy of BCEL, so each class is parsed again from its bytes for it. One class is woven at a
 * time (AspectJInstrumenter locks around push, weave and pop), so one current LoaderHelper will do.
 */
package com.renvolin.javaagent;

import com.renvolin.util.Debug;
import com.renvolin.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.bcel.classfile.JavaClass;
import org.aspectj.apache.bcel.classfile.ClassParser;
import org.aspectj.bridge.IMessageHandler;
import org.aspectj.weaver.ReferenceType;
import org.aspectj.weaver.ReferenceTypeDelegate;
import org.aspectj.weaver.UnresolvedType;
import org.aspectj.weaver.bcel.BcelObjectType;
import org.aspectj.weaver.bcel.BcelWorld;

class FakeBcelWorld extends BcelWorld {

	private final static String LOG_TAG = "FakeBcelWorld";

	/**
	 * The loaders of the class being woven; null between weaves.
	 */
	private LoaderHelper _loadHelper;
	private int _loaderHits;
	private int _loaderMisses;

	FakeBcelWorld(List classPath, IMessageHandler handler) {
		super(addJdkClassPath(classPath), handler, null);
	}

	/**
	 * Since Java 9 the JDK's classes are in no jar on the class path; the weaver reads them
	 * through the jrt file system when its class path names jrt-fs.jar. Without them even
	 * java.lang.Object is missing and every weave aborts. The caller's list is reused for other
	 * worlds, so it is copied.
	 */
	private static List addJdkClassPath(List classPath) {
		List list = new ArrayList(classPath);
		list.add(System.getProperty("java.home") + File.separator + "lib" + File.separator + "jrt-fs.jar");
		return list;
	}

	/**
	 * Makes the class a source type of the world, to be woven, and makes its loaders the source
	 * of types the class path lacks until popWovenClass.
	 */
	BcelObjectType pushClassToWeave(String className, JavaClass javaClass, LoaderHelper loadHelper) {
		_loadHelper = loadHelper;
		org.aspectj.apache.bcel.classfile.JavaClass weaverClass = parse(className, javaClass.getBytes());
		if (weaverClass == null) {
			return null;
		}
		return addSourceObjectType(weaverClass, false);
	}

	void popWovenClass(String className, BcelObjectType bcelObjectType) {
		typeMap.remove(UnresolvedType.forName(className).getSignature());
		_loadHelper = null;
	}

	BcelObjectType addSourceObjectType(org.aspectj.apache.bcel.classfile.JavaClass javaClass) {
		return addSourceObjectType(javaClass, false);
	}

	void logStats(int parsed, int woven) {
		Debug.info.msg(LOG_TAG, "parsed ", parsed, " woven ", woven,
				" types ", typeMap.getMainMap().size(), " + ", typeMap.getExpendableMap().size(), " expendable",
				" loader reads ", _loaderHits, " found ", _loaderMisses, " not found");
	}

	/**
	 * Types read through the loaders are not exposed to the weaver, so the world may drop them
	 * when memory is short.
	 */
	protected ReferenceTypeDelegate resolveDelegate(ReferenceType ty) {
		ReferenceTypeDelegate delegate = super.resolveDelegate(ty);
		if ((delegate != null) || (_loadHelper == null)) {
			return delegate;
		}
		String name = ty.getName();
		byte[] bytes = _loadHelper.readBytes(name);
		if (bytes == null) {
			_loaderMisses++;
			return null;
		}
		_loaderHits++;
		org.aspectj.apache.bcel.classfile.JavaClass weaverClass = parse(name, bytes);
		if (weaverClass == null) {
			return null;
		}
		return buildBcelDelegate(ty, weaverClass, false, false);
	}

	private org.aspectj.apache.bcel.classfile.JavaClass parse(String className, byte[] bytes) {
		try {
			return new ClassParser(new ByteArrayInputStream(bytes), className).parse();
		}
		catch (IOException ioe) {
			Log.recordException(ioe, className);
			return null;
		}
	}
}
