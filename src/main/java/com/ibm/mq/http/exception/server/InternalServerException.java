/*
 * Wraps an unexpected failure, such as a failed body read, so the servlet answers 500.
 */
package com.ibm.mq.http.exception.server;

import com.ibm.mq.http.exception.MQHTTPException;

/**
 * A failure inside the servlet: 500.
 */
public class InternalServerException extends MQHTTPException {

	private static final long serialVersionUID = 1L;

	public InternalServerException(Exception cause) {
		super(500, "Internal error: " + cause, cause);
	}
}
