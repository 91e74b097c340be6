/*
 * Gives instrumenters access to the loader that defines the class being processed: its name in
 * ClassPrep's loader tree, and the bytes of classes the processed class refers to.
 * ClassPrep.BaseLoaderHelper implements it.
 */
package com.renvolin.javaagent;

interface LoaderHelper {

	ClassLoader getLoader();

	/**
	 * Dotted name of the defining loader, such as "1.2"; may be null.
	 */
	String getLoaderDesc();

	/**
	 * The class file bytes as the defining loader, its parents or its siblings find them; null if
	 * none does.
	 */
	byte[] readBytes(String className);
}
