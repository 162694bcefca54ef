package com.ibm.mq.http;

import com.ibm.mq.http.exception.MQHTTPException;

import javax.jms.Message;

/**
 * Point-to-point operations on the queue named by a request.
 */
public interface QueueConnectionManager {

	/**
	 * Removes and returns the first message, or null when there is none.
	 */
	Message get(HTTPRequest httpRequest) throws MQHTTPException;

	/**
	 * Returns the first message and leaves it on the queue, or null when there is none.
	 */
	Message browse(HTTPRequest httpRequest) throws MQHTTPException;

	/**
	 * Puts the request body on the queue and returns the sent message.
	 */
	Message put(HTTPRequest httpRequest) throws MQHTTPException;
}
