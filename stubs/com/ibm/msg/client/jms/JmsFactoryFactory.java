package com.ibm.msg.client.jms;

import javax.jms.JMSException;

/**
 * Stand-in for the MQTT JMS provider's factory lookup, which can't be had: the provider named
 * "com.ibm.msg.client.mqtt" gives connection factories that hand the work to ActiveMQ's JMS client.
 */
public class JmsFactoryFactory {

	private static final String MQTT_PROVIDER = "com.ibm.msg.client.mqtt";

	public static JmsFactoryFactory getInstance(String provider) throws JMSException {
		if (!MQTT_PROVIDER.equals(provider)) {
			throw new JMSException("No such JMS provider: " + provider);
		}
		return new JmsFactoryFactory();
	}

	public JmsConnectionFactory createConnectionFactory() throws JMSException {
		return new JmsConnectionFactory();
	}
}
