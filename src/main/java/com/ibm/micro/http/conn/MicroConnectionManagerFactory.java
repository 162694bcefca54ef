package com.ibm.micro.http.conn;

import com.ibm.mq.http.BaseConnectionManagerFactory;
import com.ibm.mq.http.QueueConnectionManager;
import com.ibm.mq.http.TopicConnectionManager;
import com.ibm.mq.http.exception.MQHTTPException;

/**
 * Hands out MQTT-backed managers. Each call builds a new manager and so a new connection factory;
 * the count behind client IDs is shared by every manager, so their names go on from the last one.
 */
public class MicroConnectionManagerFactory extends BaseConnectionManagerFactory {

	private static final String class_copyright =
		"Licensed Materials - Property of IBM\n\n" +
		"MA0Y\n\n" +
		"Copyright IBM Corp. 2007 All Rights Reserved.\n\n" +
		"US Government Users Restricted Rights - Use, duplication or\n\n" +
		"disclosure restricted by GSA ADP Schedule Contract with\n\n" +
		"IBM Corp.";

	public QueueConnectionManager getQueueConnectionManager(String connectionFactoryJndiName) throws MQHTTPException {
		return new MicroQueueConnectionManager(connectionFactoryJndiName);
	}

	public TopicConnectionManager getTopicConnectionManager(String connectionFactoryJndiName) throws MQHTTPException {
		return new MicroTopicConnectionManager(connectionFactoryJndiName);
	}
}
