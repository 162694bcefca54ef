/*
 * Creates a JMS connection factory that speaks MQTT to the broker named by the static BROKER_URI,
 * and opens connections from it for the inherited session handling. The static fields are read at
 * different times: BROKER_URI when a manager is built, and CLIENT_SECURITY_PROVIDER each time a
 * connection is opened, so each needs to be set before that point. Every connection gets its
 * client ID from one counter held across all instances.
 */
package com.ibm.micro.http.conn;

import com.ibm.micro.http.spi.ClientSecurityProvider;
import com.ibm.mq.http.BaseConnectionManager;
import com.ibm.mq.http.MQHTTPServlet;
import com.ibm.mq.http.exception.MQHTTPException;
import com.ibm.mq.http.exception.server.InternalServerException;
import com.ibm.msg.client.jms.JmsConnectionFactory;
import com.ibm.msg.client.jms.JmsFactoryFactory;

import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.JMSException;

public class MicroBaseConnectionManager extends BaseConnectionManager {

	private static final String class_copyright =
		"Licensed Materials - Property of IBM\n\n" +
		"MA0Y\n\n" +
		"Copyright IBM Corp. 2010 All Rights Reserved.\n\n" +
		"US Government Users Restricted Rights - Use, duplication or\n\n" +
		"disclosure restricted by GSA ADP Schedule Contract with\n\n" +
		"IBM Corp.";

	public static String BROKER_URI = null;
	public static ClientSecurityProvider CLIENT_SECURITY_PROVIDER = null;
	
	private static final AtomicInteger clientCount = new AtomicInteger();
	
	protected MicroBaseConnectionManager(String connectionFactoryJndiName) throws MQHTTPException {
		super();
		
		setServerName(MQHTTPServlet.serverName);

		// The default is written into the static field itself, so every manager built afterwards
		// sees it as already set.
		if (BROKER_URI == null) {
			BROKER_URI = "tcp://localhost:1883";
		}
		
		try {
            JmsConnectionFactory connFactory = JmsFactoryFactory.getInstance("com.ibm.msg.client.mqtt").createConnectionFactory();
            connFactory.setStringProperty("url", BROKER_URI);
            
			this.connectionFactory = connFactory;
		} catch (JMSException e) {
			throw new InternalServerException(e);
		}
		// Subclasses retry a failed operation only while this count is below 5.
		this.retries = 0;
	}
	

	/**
	 * clientCount is static and shared by every manager, so client IDs run HTTP_1, HTTP_2 and so on,
	 * unique on the broker across the queue and topic managers.
	 */
	protected synchronized Connection getConnection() throws JMSException {
		Connection connection;
		if (CLIENT_SECURITY_PROVIDER != null) {
			connection = connectionFactory.createConnection(CLIENT_SECURITY_PROVIDER.getUsername(), CLIENT_SECURITY_PROVIDER.getPassword());
		} else {
			connection = connectionFactory.createConnection();			
		}
		
		String clientId = "HTTP_" + Integer.toString(clientCount.incrementAndGet());
		
		try {
			connection.setClientID(clientId);
		} catch (JMSException e) {
			// Closing here keeps a connection whose ID could not be set from being left open. The
			// counter value is still used up, so the numbering has a gap.
			connection.close();
			throw e;
		}
		return connection;
	}

}
