package com.solrevex.extension.remote.repository.remote;

/**
 * Thrown when storing to a remote repository fails for various reasons.
 *
 */
public class RemoteStoringException extends RuntimeException {

	/**
	 * Creates a {@link RemoteStoringException} without detail message.
	 */
	public RemoteStoringException() {
		super();
	}

	/**
	 * Constructs an {@link RemoteStoringException} with the specified detail message.
	 *
	 * @param msg
	 * 		the detail message. The detail message is saved for later retrieval by the {@link #getMessage()} method.
	 */
	public RemoteStoringException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a new exception with the specified detail message and cause.
	 *
	 * @param msg
	 * 		the detail message (which is saved for later retrieval by the {@link
	 * 		Throwable#getMessage()} method).
	 * @param cause
	 * 		the cause (which is saved for later retrieval by the {@link Throwable#getCause()}
	 *        method). (A {@code null} value is permitted, and indicates that the cause is nonexistent
	 *        or unknown.)
	 */
	public RemoteStoringException(String msg, Exception cause) {
		// Only Exception causes are accepted, not other Throwables such as Errors.
		super(msg, cause);
	}

	/**
	 * Constructs a new exception with the specified detail cause.
	 *
	 * @param cause
	 * 		the cause (which is saved for later retrieval by the {@link Throwable#getCause()} method).
	 *        (A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public RemoteStoringException(Exception cause) {
		// The detail message becomes the cause's toString, or null when the cause is null.
		super(cause);
	}
}
