/*
 * Checked exception that handlers throw when an event's data cannot be used.
 */
package com.bratador.push;

public class AppEventHandlingException extends Exception {
	private static final long serialVersionUID = 1L;

	public AppEventHandlingException(String detailMessage) {
		super(detailMessage);
	}

}
