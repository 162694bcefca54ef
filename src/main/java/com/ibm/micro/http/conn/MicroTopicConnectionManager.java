/*
 * Carries HTTP get and publish requests to topics over the MQTT connections set up by the base
 * class. Each operation borrows a session from the inherited pool, builds a topic from the
 * request's resource name, and does one receive or send. It then closes its consumer or producer
 * and hands the session back. When returnSession(session, e) returns true for a JMS failure, the
 * session is dropped and the whole call repeats, up to five times. That count lives in the shared
 * retries field, which each call's finally resets to zero.
 */
package com.ibm.micro.http.conn;

import com.ibm.mq.http.HTTPRequest;
import com.ibm.mq.http.TopicConnectionManager;
import com.ibm.mq.http.exception.MQHTTPException;
import com.ibm.mq.http.exception.client.DestinationNotFoundException;
import com.ibm.mq.http.exception.server.BadGatewayException;
import com.ibm.mq.http.exception.server.InternalServerException;
import com.ibm.mq.http.trace.TraceAdapter;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

public class MicroTopicConnectionManager
extends MicroBaseConnectionManager
implements TopicConnectionManager {

	private static final String class_copyright =
		"Licensed Materials - Property of IBM\n\n" +
		"MA0Y\n\n" +
		"Copyright IBM Corp. 2007 All Rights Reserved.\n\n" +
		"US Government Users Restricted Rights - Use, duplication or\n\n" +
		"disclosure restricted by GSA ADP Schedule Contract with\n\n" +
		"IBM Corp.";

	public MicroTopicConnectionManager(String topicConnectionFactoryJndiName) throws MQHTTPException {
		super(topicConnectionFactoryJndiName);
	}

	/**
	 * Get (Read/Dequeue) a message for a resource.
   *
	 * @param httpRequest
	 * @return A JMS message containing the message payload,
	 * or null if no message could be retrieved
	 * @throws BadGatewayException
	 */
	public Message get(HTTPRequest httpRequest) throws MQHTTPException {

	  int waitTime = httpRequest.getWaitTime();
	  String messageSelector = httpRequest.getMessageSelector();

	  Message message = null;
	  MessageConsumer messageConsumer = null;

	  Session session = getSession();

	  try {
	    // The false flag is noLocal, so messages published on this same connection are not
	    // filtered out.
	    messageConsumer = session.createConsumer(createDestination(session, httpRequest), messageSelector, false);
	    // A JMS receive of 0 would block with no limit, so a zero wait time maps to receiveNoWait,
	    // which returns null at once if nothing is waiting.
	    if (waitTime == 0) {
	      message = messageConsumer.receiveNoWait();
	    } else {
	      message = messageConsumer.receive(waitTime);
	    }
    }
    catch (JMSException e) {
      // The recursive call runs before this frame's finally, so retries climbs from 1 to 5 across
      // nested calls. Setting session to null keeps the finally from handing back a session that
      // was already returned here.
      if (returnSession(session, e)) {
        session = null;
        if (this.retries < 5) {
          this.retries++;
          return get(httpRequest);
        }
      }
      session = null;
      throw new BadGatewayException(e);
    } catch (MQHTTPException mqHTTPException) {
      returnSession(session, mqHTTPException);
      session = null;
      throw mqHTTPException;
    } finally {
      this.retries = 0;
      if (messageConsumer != null) {
        try {
          messageConsumer.close();
        } catch (JMSException e1) {
          TraceAdapter.traceWarning("Exception caught but not re-thrown.", e1);
        }
      }
      returnSession(session);
    }
	  return message;
	}

	/**
	 * Put an object to a JMS Topic (publish)
   *
	 * @param httpRequest
	 * @return the published message
	 * @throws BadGatewayException
	 */
	public Message put(HTTPRequest httpRequest) throws MQHTTPException {

	  Session session = getSession();

	  MessageProducer messageProducer = null;
	  Destination destination = null;
	  Message message = null;

	  try {
	    message = constructJMSMessage(session, httpRequest);
	    destination = createDestination(session, httpRequest);
	    messageProducer = getMessageProducer(session, destination, httpRequest);
	    messageProducer.send(message);
	  } catch (JMSException e) {
      // This case is matched by exception text. The session is not returned here but stays set, so
      // the finally returns it. If createDestination itself failed, destination is null and the
      // retry path is taken instead.
      if (e.toString().indexOf("InvalidDestinationException") >= 0) {
        if (destination instanceof Topic) {
          String name = httpRequest.getResourceObjectName();
          throw new DestinationNotFoundException(name);
        }
      }
	    if (returnSession(session, e)) {
	      session = null;
	      if (this.retries < 5) {
	        this.retries++;
	        return put(httpRequest);
	      }
	    }
	    session = null;
	    throw new BadGatewayException(e);
	  } catch (MQHTTPException mqHTTPException) {
	    returnSession(session, mqHTTPException);
	    session = null;
	    throw mqHTTPException;
	  } finally {
	    this.retries = 0;
	    if (messageProducer != null) {
	      try {
	        messageProducer.close();
	      } catch (JMSException e1) {
	        TraceAdapter.traceWarning("Exception caught but not re-thrown.", e1);
	      }
	    }
	    returnSession(session);
	  }
	  return message;
	}

  protected Destination createDestination(Session session,
                                          HTTPRequest httpRequest) throws MQHTTPException, JMSException {
    Destination destination = null;
    try {
      destination = session.createTopic(httpRequest.getResourceObjectName());
    } catch (ClassCastException e) {
      throw new InternalServerException(e);
    }
    return destination;
  }

}
