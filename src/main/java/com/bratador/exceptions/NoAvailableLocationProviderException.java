package com.bratador.exceptions;

/**
* <summary>
* NoAvailableLocationProviderException class is an exception that gets thrown when none of the
* location providers are available.
* </summary>
*/
public class NoAvailableLocationProviderException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message or cause; the exception type alone signals the condition.
	 */
	public NoAvailableLocationProviderException() {

	}
}
