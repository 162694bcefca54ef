package com.ibm.mq.http.exception;

/**
 * A failure that the servlet answers with its own HTTP status code and message.
 */
public class MQHTTPException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public MQHTTPException(int statusCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
