package com.ibm.msg.client.jms;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Stand-in for the MQTT JMS provider's connection factory, which can't be had: an ActiveMQ
 * connection factory whose "url" property is the broker URL.
 */
public class JmsConnectionFactory extends ActiveMQConnectionFactory {

	public JmsConnectionFactory() {
		// A consumer with a prefetch of 0 pulls from the broker, so receiveNoWait on a new consumer
		// sees the messages that a queue already holds.
		getPrefetchPolicy().setQueuePrefetch(0);
	}

	public void setStringProperty(String name, String value) throws JMSException {
		if (!"url".equals(name)) {
			throw new JMSException("No such property: " + name);
		}
		setBrokerURL(value);
	}
}
