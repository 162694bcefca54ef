package com.ibm.mq.http;

import com.ibm.mq.http.exception.MQHTTPException;

import javax.jms.Message;

/**
 * Publish/subscribe operations on the topic named by a request.
 */
public interface TopicConnectionManager {

	/**
	 * Returns a message published while the call waits, or null when there is none.
	 */
	Message get(HTTPRequest httpRequest) throws MQHTTPException;

	/**
	 * Publishes the request body and returns the published message.
	 */
	Message put(HTTPRequest httpRequest) throws MQHTTPException;
}
