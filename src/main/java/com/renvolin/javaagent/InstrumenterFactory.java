/*
 * Base of the <N>InstrumenterFactory classes that ClassPrep finds by name for each entry of
 * ClassPrep.Instrumenters and creates through their no-argument constructors.
 */
package com.renvolin.javaagent;

abstract class InstrumenterFactory {

	Instrumenter getInstance(InstrumenterHelper instHelper) {
		return getInstrumenter(instHelper);
	}

	protected abstract Instrumenter getInstrumenter(InstrumenterHelper instHelper);
}
