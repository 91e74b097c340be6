/*
 * Creates the AspectJ-based instrumenter and keeps the last supplied helper in a static field,
 * readable through the package-level getter.
 */
package com.renvolin.javaagent;

class AspectJInstrumenterFactory extends InstrumenterFactory {

    private final static String LOG_TAG = "AspectJInstrumenterFactory";

    private static InstrumenterHelper _instHelper;

    static InstrumenterHelper getInstrumenterHelper() {
        return _instHelper;
    }

    protected Instrumenter getInstrumenter(InstrumenterHelper instHelper) {
        _instHelper = instHelper;
        return new AspectJInstrumenter(instHelper);
    }
}
