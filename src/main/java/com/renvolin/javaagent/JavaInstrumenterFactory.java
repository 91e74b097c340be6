/*
 * Supplies JavaInstrumenter instances, each built around the InstrumenterHelper it is given.
 */
package com.renvolin.javaagent;

/**
 * This is the factory which creates Instrumenter for a java class.
 */
class JavaInstrumenterFactory extends InstrumenterFactory {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "JavaInstrumenterFactory";
    
    protected Instrumenter getInstrumenter(InstrumenterHelper instHelper) {
        return new JavaInstrumenter(instHelper);  
    }
}
