package com.ibm.mq.http;

import com.ibm.mq.http.exception.MQHTTPException;

/**
 * Makes the managers that the servlet uses; MQHTTPServlet creates it from the class named by the
 * init-param ConnectionManagerFactoryClass.
 */
public abstract class BaseConnectionManagerFactory {

	public abstract QueueConnectionManager getQueueConnectionManager(String connectionFactoryJndiName) throws MQHTTPException;

	public abstract TopicConnectionManager getTopicConnectionManager(String connectionFactoryJndiName) throws MQHTTPException;
}
