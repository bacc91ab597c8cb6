package com.bratador.exceptions;

/**
* <summary>
* EmailAlreadyExistsException class is an exception that gets thrown when a given email address
* already exists against another user in the system.
* </summary>
*/
public class EmailAlreadyExistsException extends Exception {
	/**
	 * Fixed serial version; changing it breaks reading previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message or cause; the exception type alone signals the condition.
	 */
	public EmailAlreadyExistsException() {

	}
}
