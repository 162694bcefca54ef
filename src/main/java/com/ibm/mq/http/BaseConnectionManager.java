package com.ibm.mq.http;

import com.ibm.mq.http.exception.MQHTTPException;
import com.ibm.mq.http.exception.server.BadGatewayException;
import com.ibm.mq.http.trace.TraceAdapter;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Holds the connection factory and a pool of idle sessions, each on its own connection, that the
 * managers borrow for one operation and give back.
 */
public abstract class BaseConnectionManager {

	protected ConnectionFactory connectionFactory;
	protected int retries;
	protected String serverName;

	private final ConcurrentLinkedDeque<Session> idleSessions = new ConcurrentLinkedDeque<Session>();
	private final Map<Session, Connection> connections = new ConcurrentHashMap<Session, Connection>();

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	protected Connection getConnection() throws JMSException {
		return connectionFactory.createConnection();
	}

	/**
	 * Takes an idle session, or opens a new connection and a non-transacted AUTO_ACKNOWLEDGE session
	 * on it.
	 */
	protected Session getSession() throws MQHTTPException {
		Session session = idleSessions.poll();
		if (session != null) {
			return session;
		}
		try {
			Connection connection = getConnection();
			connection.start();
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			connections.put(session, connection);
			return session;
		} catch (JMSException e) {
			throw new BadGatewayException(e);
		}
	}

	/**
	 * Puts a session back in the pool; null is ignored.
	 */
	protected void returnSession(Session session) {
		if (session != null) {
			idleSessions.push(session);
		}
	}

	/**
	 * Gives back a session after an exception. A JMSException closes the session's connection and
	 * answers true, so that the caller retries on a fresh session; any other exception puts the
	 * session back and answers false.
	 */
	protected boolean returnSession(Session session, Exception e) {
		if (!(e instanceof JMSException)) {
			returnSession(session);
			return false;
		}
		Connection connection = connections.remove(session);
		if (connection != null) {
			try {
				connection.close();
			} catch (JMSException closeException) {
				TraceAdapter.traceWarning("Exception caught but not re-thrown.", closeException);
			}
		}
		return true;
	}

	/**
	 * A TextMessage for a text/* body, a BytesMessage otherwise.
	 */
	protected Message constructJMSMessage(Session session, HTTPRequest request) throws JMSException, MQHTTPException {
		String contentType = request.getContentType();
		byte[] body = request.getBody();
		if (contentType != null && contentType.startsWith("text/")) {
			return session.createTextMessage(new String(body, Charset.forName(request.getCharacterEncoding())));
		}
		BytesMessage message = session.createBytesMessage();
		message.writeBytes(body);
		return message;
	}

	protected MessageProducer getMessageProducer(Session session, Destination destination, HTTPRequest request) throws JMSException {
		return session.createProducer(destination);
	}
}
