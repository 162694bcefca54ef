/*
 * Maps HTTP requests under the servlet's path onto JMS operations on a queue or topic. init loads
 * the factory class by name and builds one queue manager and one topic manager, which every
 * request then shares. doPost, doGet and doDelete each pass an operation code to handle. handle
 * parses the path, refuses bad paths and topic browses, calls the matching manager method, and
 * turns the returned message into a response body or a status. Failures become error responses: an
 * MQHTTPException with its own status, and a JMSException with 500.
 */
package com.ibm.mq.http;

import com.ibm.mq.http.exception.MQHTTPException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Maps HTTP onto JMS for paths queue/NAME and topic/NAME: POST puts, GET browses (queues only) and
 * DELETE gets. The managers come from the factory class named by the init-param
 * ConnectionManagerFactoryClass.
 */
public class MQHTTPServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Operation codes that handle dispatches on; GET is the destructive JMS get, reached by HTTP
	 * DELETE, while HTTP GET browses.
	 */
	private static final int PUT = 0;
	private static final int BROWSE = 1;
	private static final int GET = 2;

	/**
	 * The container's server info, set by init before any manager is made.
	 */
	public static String serverName;

	private QueueConnectionManager queueManager;
	private TopicConnectionManager topicManager;

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		serverName = servletConfig.getServletContext().getServerInfo();
		String jndiName = servletConfig.getInitParameter("ConnectionFactoryJndiName");
		try {
			// Any failure here, including a class that can't be found, is rethrown as a
			// ServletException, so the servlet does not start.
			BaseConnectionManagerFactory factory = (BaseConnectionManagerFactory) Class.forName(
				servletConfig.getInitParameter("ConnectionManagerFactoryClass")).getDeclaredConstructor().newInstance();
			queueManager = factory.getQueueConnectionManager(jndiName);
			topicManager = factory.getTopicConnectionManager(jndiName);
		} catch (Exception e) {
			throw new ServletException("The connection managers could not be created.", e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handle(request, response, PUT);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handle(request, response, BROWSE);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handle(request, response, GET);
	}

	private void handle(HttpServletRequest request, HttpServletResponse response, int operation) throws IOException {
		// A null path info becomes "null", which has no second slash, so it is refused with 400.
		// For example, "/queue/orders" gives slash 6, type "queue" and name "orders". Everything
		// after the second slash is the name, so "/queue/wait/GET" names the queue "wait/GET".
		String path = String.valueOf(request.getPathInfo());
		int slash = path.indexOf('/', 1);
		String type = slash > 0 ? path.substring(1, slash) : "";
		String name = slash > 0 ? path.substring(slash + 1) : "";
		if (name.isEmpty() || !(type.equals("queue") || type.equals("topic"))) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The path must be queue/NAME or topic/NAME.");
			return;
		}
		if (type.equals("topic") && operation == BROWSE) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "A topic can't be browsed.");
			return;
		}
		HTTPRequest httpRequest = new HTTPRequest(request, name);
		try {
			Message message;
			if (type.equals("queue")) {
				message = operation == PUT ? queueManager.put(httpRequest)
					: operation == BROWSE ? queueManager.browse(httpRequest) : queueManager.get(httpRequest);
			} else {
				message = operation == PUT ? topicManager.put(httpRequest) : topicManager.get(httpRequest);
			}
			// A put answers 200 with no body, whatever message the manager returned.
			if (operation == PUT) {
				response.setStatus(HttpServletResponse.SC_OK);
			} else if (message == null) {
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			} else if (message instanceof TextMessage) {
				// Text is always sent as UTF-8, whatever charset the message was put with.
				response.setContentType("text/plain; charset=UTF-8");
				response.getOutputStream().write(((TextMessage) message).getText().getBytes(StandardCharsets.UTF_8));
			} else if (message instanceof BytesMessage) {
				BytesMessage bytesMessage = (BytesMessage) message;
				// The array is sized from the body length, so one readBytes call fills the whole
				// array.
				byte[] body = new byte[(int) bytesMessage.getBodyLength()];
				bytesMessage.readBytes(body);
				response.setContentType("application/octet-stream");
				response.getOutputStream().write(body);
			}
		} catch (MQHTTPException e) {
			// The exception carries its own status, for example 400 for a bad x-msg-wait, 404 for
			// a missing destination or 502 for a broker failure.
			response.sendError(e.getStatusCode(), e.getMessage());
		} catch (JMSException e) {
			// Reached when reading the body of the returned message fails.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
		}
	}
}
