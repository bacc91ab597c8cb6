package com.bratador.exceptions;

/**
* <summary>
* PermissionDeniedException class is an exception that gets thrown when the given authenticated user
* does not have the permission to perform the requested operation.
* </summary>
*/
public class PermissionDeniedException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message or cause; the exception type alone signals the condition.
	 */
	public PermissionDeniedException() {

	}
}
