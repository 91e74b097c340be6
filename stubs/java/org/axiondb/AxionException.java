/*
 * Stand-in replacement for the Axion parser classes (org.axiondb), with only the members the
 * agent calls: a parse failure, carrying the SQL parser's own exception.
 */
package org.axiondb;

public class AxionException extends Exception {
	private static final long serialVersionUID = 1L;

	private final Throwable _nested;

	public AxionException(Throwable nested) {
		super(nested.getMessage(), nested);
		_nested = nested;
	}

	public Throwable getNestedThrowable() {
		return _nested;
	}
}
