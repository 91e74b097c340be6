/*
 * Factory whose getInstrumenter builds a new CallInstrumenter for every call, passing the helper
 * through.
 */
package com.renvolin.javaagent;

/*
	File: CallInstrumenterFactory.java
		Returns a new CallInstrumenter on each call.

*/

class CallInstrumenterFactory extends InstrumenterFactory
{
	private final static String LOG_TAG = "CallInstrumenterFactory";

	protected Instrumenter getInstrumenter( InstrumenterHelper instHelper )
	{
		return( new CallInstrumenter( instHelper ) );
	}

}
