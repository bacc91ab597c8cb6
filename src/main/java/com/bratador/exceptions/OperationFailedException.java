/*
 * Wraps a failed operation as a checked exception that carries either a cause or a message with an
 * HTTP status code appended.
 */
package com.bratador.exceptions;

import java.util.Locale;

public class OperationFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public OperationFailedException() {
		super();
	}

	public OperationFailedException(int httpStatusCode) {
		super(FormatMessage("Operation failed", httpStatusCode));
	}

	public OperationFailedException(String detailMessage, int httpStatusCode) {
		super(FormatMessage(detailMessage, httpStatusCode));
	}

	public OperationFailedException(Exception innerException) {
		super(innerException);
	}

	public OperationFailedException(String detailMessage, Exception innerException) {
		super(detailMessage, innerException);
	}

	/**
	 * Example: ("Timeout", 504) gives "Timeout (HTTP 504)"; Locale.US keeps the number in ASCII
	 * digits whatever the device locale.
	 */
	private static String FormatMessage(String detailMessage, int httpStatusCode) {
		return String.format(Locale.US, "%s (HTTP %d)", detailMessage, httpStatusCode);
	}
}
