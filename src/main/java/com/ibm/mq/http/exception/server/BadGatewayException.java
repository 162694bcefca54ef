package com.ibm.mq.http.exception.server;

import com.ibm.mq.http.exception.MQHTTPException;

/**
 * The broker could not be reached or failed the request: 502.
 */
public class BadGatewayException extends MQHTTPException {

	private static final long serialVersionUID = 1L;

	public BadGatewayException(Exception cause) {
		super(502, "Broker error: " + cause, cause);
	}
}
