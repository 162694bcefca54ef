/*
 * Checks how the queue manager maps JMS failures to HTTP statuses, and how many sessions it takes
 * to get there. The manager is subclassed so that getSession returns dynamic-proxy sessions, which
 * answer only createQueue, hashCode and equals and throw the chosen failure from every other
 * method. Each case runs get and then browse on queue "Q", checks the status of both, and checks
 * the total number of sessions taken.
 */
package com.ibm.micro.http.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.mq.http.HTTPRequest;
import com.ibm.mq.http.exception.MQHTTPException;

import java.lang.reflect.Proxy;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.servlet.http.HttpServletRequest;

import org.apache.activemq.command.ActiveMQQueue;
import org.junit.Test;

/**
 * The queue manager's mapping of JMS failures, with sessions that throw a given exception.
 */
public class MicroQueueConnectionManagerTest {

  private JMSException failure;
  private int sessions;

  /**
   * hashCode and equals go by proxy identity, so each session acts as a distinct key; every call
   * counts one more session taken.
   */
  private Session throwingSession() {
    sessions++;
    return (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class },
      (proxy, method, args) -> {
        switch (method.getName()) {
          case "createQueue":
            return new ActiveMQQueue((String) args[0]);
          case "hashCode":
            return System.identityHashCode(proxy);
          case "equals":
            return proxy == args[0];
          default:
            throw failure;
        }
      });
  }

  /**
   * sessionsUsed is the total over both calls, so 2 means one session for each call and no retry.
   */
  private void assertStatus(int status, int sessionsUsed, JMSException e) throws Exception {
    failure = e;
    sessions = 0;
    // The factory is null because getSession is overridden, so no connection is ever made.
    MicroQueueConnectionManager manager = new MicroQueueConnectionManager(null) {
      protected Session getSession() {
        return throwingSession();
      }
    };
    // Every request method answers null, so there is no x-msg-wait and no selector: the calls poll
    // once.
    HTTPRequest request = new HTTPRequest((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null), "Q");
    for (int browse = 0; browse < 2; browse++) {
      try {
        if (browse == 0) {
          manager.get(request);
        } else {
          manager.browse(request);
        }
        fail();
      } catch (MQHTTPException mqe) {
        assertEquals(status, mqe.getStatusCode());
      }
    }
    assertEquals(sessionsUsed, sessions);
  }

  @Test
  public void jmsExceptionsMapToHttpStatuses() throws Exception {
    // A JMSException with an error code and a linked exception must give 403; an
    // InvalidDestinationException must give 404; neither is retried.
    JMSException forbidden = new JMSException("not authorized", "MQJMS2008");
    forbidden.setLinkedException(new Exception("MQJE001: Completion Code 2, Reason 2035"));
    assertStatus(403, 2, forbidden);
    assertStatus(404, 2, new InvalidDestinationException("no such queue"));
    // No error code: retried on five fresh sessions after the first, then 502.
    assertStatus(502, 12, new JMSException("connection dropped"));
  }
}
