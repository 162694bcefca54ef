package com.ibm.mq.http;

import com.ibm.mq.http.exception.MQHTTPException;
import com.ibm.mq.http.exception.server.InternalServerException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * One HTTP request to the bridge: the destination named by its path and the headers and body that
 * the managers read.
 */
public class HTTPRequest {

	private final HttpServletRequest request;
	private final String resourceObjectName;
	private byte[] body;

	public HTTPRequest(HttpServletRequest request, String resourceObjectName) {
		this.request = request;
		this.resourceObjectName = resourceObjectName;
	}

	/**
	 * The queue or topic name, the part of the path after queue/ or topic/.
	 */
	public String getResourceObjectName() {
		return resourceObjectName;
	}

	/**
	 * Milliseconds to wait from the x-msg-wait header; 0, meaning poll, when it is absent.
	 */
	public int getWaitTime() throws MQHTTPException {
		String wait = request.getHeader("x-msg-wait");
		try {
			return wait == null ? 0 : Integer.parseInt(wait.trim());
		} catch (NumberFormatException e) {
			throw new MQHTTPException(400, "x-msg-wait is not a number of milliseconds: " + wait, e);
		}
	}

	/**
	 * The JMS message selector from the x-msg-selector header, or null.
	 */
	public String getMessageSelector() {
		return request.getHeader("x-msg-selector");
	}

	public String getContentType() {
		return request.getContentType();
	}

	/**
	 * The charset of a text body, UTF-8 when the request names none.
	 */
	public String getCharacterEncoding() {
		String encoding = request.getCharacterEncoding();
		return encoding == null ? "UTF-8" : encoding;
	}

	/**
	 * The request body, read once and kept, so that a put retried on a fresh session sends it again.
	 */
	public byte[] getBody() throws MQHTTPException {
		if (body == null) {
			try {
				body = request.getInputStream().readAllBytes();
			} catch (IOException e) {
				throw new InternalServerException(e);
			}
		}
		return body;
	}
}
