/*
 * Unchecked exception type whose four constructors just pass message and cause to
 * RuntimeException.
 */
package com.selmevia.dist.proc.model;

public class XformationException extends RuntimeException {

	/**
	 * Fixed serial version for Java serialization of the exception.
	 */
	private static final long serialVersionUID = 1L;

	public XformationException() {
		super();
	}

	public XformationException(String message) {
		super(message);
	}

	public XformationException(String message, Throwable cause) {
		super(message, cause);
	}

	public XformationException(Throwable cause) {
		super(cause);
	}

}
