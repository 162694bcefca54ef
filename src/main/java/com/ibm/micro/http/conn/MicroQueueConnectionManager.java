package com.ibm.micro.http.conn;

import com.ibm.mq.http.HTTPRequest;
import com.ibm.mq.http.QueueConnectionManager;
import com.ibm.mq.http.exception.MQHTTPException;
import com.ibm.mq.http.exception.client.DestinationNotFoundException;
import com.ibm.mq.http.exception.client.ForbiddenDestinationException;
import com.ibm.mq.http.exception.server.BadGatewayException;
import com.ibm.mq.http.trace.TraceAdapter;

import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

/**
 * Point-to-point manager. Each operation borrows a session, uses a short-lived consumer, browser
 * or producer, closes it and then gives the session back.
 */
public class MicroQueueConnectionManager
  extends MicroBaseConnectionManager
  implements QueueConnectionManager {

  private static final String class_copyright =
    "Licensed Materials - Property of IBM\n\n" +
    "MA0Y\n\n" +
    "Copyright IBM Corp. 2007 All Rights Reserved.\n\n" +
    "US Government Users Restricted Rights - Use, duplication or\n\n" +
    "disclosure restricted by GSA ADP Schedule Contract with\n\n" +
    "IBM Corp.";

  public MicroQueueConnectionManager(String queueConnectionFactoryJndiName)
    throws MQHTTPException {
    super(queueConnectionFactoryJndiName);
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

    Session session = getSession();

    Message message = null;
    MessageConsumer messageConsumer = null;
    Destination destination = null;

    try {
      destination = createDestination(session, httpRequest);
      messageConsumer = session.createConsumer(destination, messageSelector);
      // A wait of zero means poll. JMS receive(0) blocks indefinitely, so zero must go to
      // receiveNoWait.
      if (waitTime == 0) {
        message = messageConsumer.receiveNoWait();
      } else {
        message = messageConsumer.receive(waitTime);
      }
    } catch (JMSException e) {
      // Could be an authorization or "destination not found" error.
      if ("MQJMS2008".equals(e.getErrorCode())) {
        Exception linkedException = e.getLinkedException();
        // Only this exact linked message text maps to ForbiddenDestinationException; any other
        // text falls through to the checks below.
        if (linkedException != null && "MQJE001: Completion Code 2, Reason 2035".equals(linkedException.getMessage())) {
          throw new ForbiddenDestinationException(destination.toString());
        }
      }
      // Matched on the exception text rather than its type, so a wrapping exception whose text
      // names it also matches.
      if (e.toString().indexOf("InvalidDestinationException") >= 0) {
        String name = httpRequest.getResourceObjectName();
        throw new DestinationNotFoundException(name);
      }
      // On a true result the session is nulled so the finally block does not pass it to
      // returnSession again, and the call retries on a fresh session.
      if (returnSession(session, e)) {
        session = null;
        // At most 5 retries, so 6 attempts in all; after that the error surfaces as
        // BadGatewayException.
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
      // Runs on every exit, so the next request starts counting retries from zero.
      this.retries = 0;
      if (messageConsumer != null) {
        try {
          messageConsumer.close();
        } catch (JMSException e1) {
          TraceAdapter.traceWarning("Exception caught but not re-thrown.", e1);
        }
      }
      // Only the normal path reaches here with a session; the error paths have already nulled it.
      returnSession(session);
    }
    return message;
  }

  /**
   * Browse a message for a resource.  The given timeout is only applied
   * if we get an empty enumeration.  Ie. if there are no messages we will
   * continue to wait until the timeout is exhausted, a message is found or
   * the thread is interrupted.
   *
   * @param httpRequest
   * @return A JMS message containing the message payload,
   * or null if no message could be retrieved
   * @throws BadGatewayException
   */
  public Message browse(HTTPRequest httpRequest) throws MQHTTPException {

    Message message = null;
    int waitTime = httpRequest.getWaitTime();
    String messageSelector = httpRequest.getMessageSelector();
    // A wait of 100ms is used so that we don't make this thread spin with no wait
    int timePeriod = 100;

    Session session = getSession();

    QueueBrowser queueBrowser = null;
    Destination destination = null;

    try {
      destination = createDestination(session, httpRequest);
      queueBrowser = session.createBrowser((Queue)destination, messageSelector);
      // The deadline is checked only after an empty browse, so at least one browse always happens.
      // With waitTime 250 the queue is browsed about every 100 ms, roughly three or four times.
      long finalTime = System.currentTimeMillis() + waitTime;
      boolean finishedWaiting = false;

      // Only wait if we get an empty enumeration
      while (message == null && finishedWaiting == false) {
        // A new enumeration on each pass browses the queue again, so messages arriving during the
        // wait can be seen.
        Enumeration enumeration = queueBrowser.getEnumeration();
        if (enumeration.hasMoreElements()) {
          // Only the first matching message is returned, and browsing leaves it on the queue.
          message = (Message)enumeration.nextElement();
          // message found, so wait ends now.
        } else {
          if (System.currentTimeMillis() > finalTime) {
            finishedWaiting = true;
          } else {
            try {
              Thread.sleep(timePeriod);
            } catch (InterruptedException e) {
              // Keep the interrupt for the caller and stop waiting
              Thread.currentThread().interrupt();
              finishedWaiting = true;
            }
          }
        }
      }
    } catch (JMSException e) {
      // Could be an authorization or "destination not found" error.
      if ("MQJMS2008".equals(e.getErrorCode())) {
        Exception linkedException = e.getLinkedException();
        if (linkedException != null && "MQJE001: Completion Code 2, Reason 2035".equals(linkedException.getMessage())) {
          throw new ForbiddenDestinationException(destination.toString());
        }
      }
      if (e.toString().indexOf("InvalidDestinationException") >= 0) {
        // If createDestination threw, destination is still null. That case is not mapped and goes
        // on to the retry path.
        if (destination instanceof Queue) {
          String name = httpRequest.getResourceObjectName();
          throw new DestinationNotFoundException(name);
        }
      }
      if (returnSession(session, e)) {
        session = null;
        if (this.retries < 5) {
          this.retries++;
          return browse(httpRequest);
        }
      }
      session = null;
      throw new BadGatewayException(e);
    } finally {
      this.retries = 0;
      if (queueBrowser != null) {
        try {
          queueBrowser.close();
        } catch (JMSException e1) {
          TraceAdapter.traceWarning("Exception caught but not re-thrown.", e1);
        }
      }
      returnSession(session);
    }
    return message;
  }

  /**
   * Put an object to a JMS Queue
   *
   * @param httpRequest
   * @return the sent message
   * @throws BadGatewayException
   */
  public Message put(HTTPRequest httpRequest) throws MQHTTPException {

    Session session = getSession();

    Destination destination = null;
    MessageProducer messageProducer = null;
    Message message = null;

    try {
      // The message is built before the destination, so a failure here leaves destination null and
      // skips the not-found mapping.
      message = constructJMSMessage(session, httpRequest);
      destination = createDestination(session, httpRequest);
      messageProducer = getMessageProducer(session, destination, httpRequest);
      messageProducer.send(message);
    } catch (JMSException e) {
      // Could be an authorization or "destination not found" error.
      if ("MQJMS2008".equals(e.getErrorCode())) {
        Exception linkedException = e.getLinkedException();
        if (linkedException != null && "MQJE001: Completion Code 2, Reason 2035".equals(linkedException.getMessage())) {
          throw new ForbiddenDestinationException(destination.toString());
        }
      }
      if (e.toString().indexOf("InvalidDestinationException") >= 0) {
        if (destination instanceof Queue) {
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
                                          HTTPRequest request) throws MQHTTPException, JMSException {
    String queueName = request.getResourceObjectName();
    // The queue is named by the request's resource object name.
    return session.createQueue(queueName);
  }
}
