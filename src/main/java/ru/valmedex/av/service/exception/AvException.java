package ru.valmedex.av.service.exception;

/**
 * Thrown when a file can't be scanned; the controller answers it with 500.
 */
public class AvException extends RuntimeException {

	public AvException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause so its stack trace survives.
	 */
	public AvException(String message, Throwable cause) {
		super(message, cause);
	}
}
