/*
 * Runs the servlet in embedded Jetty against in-process brokers and drives it over HTTP with
 * java.net.http. start makes one broker and servlet, which most tests share through base. Some
 * tests start their own broker and servlet pairs. Every server and broker is recorded, so stop
 * shuts down all servers first and then all brokers. Port 0 lets the OS pick free ports, and the
 * actual URIs are read back after start.
 */
package com.ibm.micro.http.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import broker.Broker;
import com.ibm.micro.http.conn.MicroConnectionManagerFactory;
import com.ibm.micro.http.spi.ClientSecurityProvider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ServletException;

import org.apache.activemq.broker.BrokerService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MicroServlet in embedded Jetty with the init-params of web.xml, against brokers on free ports.
 */
public class MicroServletTest {

    private static final List<Server> servers = new ArrayList<Server>();
    private static final List<BrokerService> brokers = new ArrayList<BrokerService>();
    private static String base;

    /** The username and password that the secured broker accepts. */
    public static class Credentials implements ClientSecurityProvider {
        /**
         * These match the user and password that the credentials test gives its secured broker.
         */
        public String getUsername() {
            return "user";
        }

        public String getPassword() {
            return "secret";
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // A null security provider class leaves ClientSecurityProviderClass unset.
        base = startServlet(startBroker("tcp://localhost:0"), null);
    }

    @AfterClass
    public static void stop() throws Exception {
        for (Server server : servers) {
            server.stop();
        }
        for (BrokerService broker : brokers) {
            broker.stop();
        }
    }

    /**
     * The first connector's connect URI carries the port actually bound, so it can be reused to
     * restart a broker on the same port.
     */
    private static String startBroker(String... args) throws Exception {
        BrokerService broker = Broker.start(args);
        brokers.add(broker);
        return broker.getTransportConnectors().get(0).getConnectUri().toString();
    }

    private static String startServlet(String brokerUri, String securityProviderClass) throws Exception {
        Server server = new Server(0);
        servers.add(server);
        ServletHolder holder = new ServletContextHandler(server, "/").addServlet(MicroServlet.class, "/msg/*");
        holder.setInitParameter("BrokerURI", brokerUri);
        holder.setInitParameter("ConnectionManagerFactoryClass", MicroConnectionManagerFactory.class.getName());
        if (securityProviderClass != null) {
            holder.setInitParameter("ClientSecurityProviderClass", securityProviderClass);
        }
        holder.setInitOrder(1);
        server.start();
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/msg/";
    }

    /**
     * Headers come as name, value pairs, and headers() is only called when some are given. Each
     * call uses a new client.
     */
    private static HttpResponse<String> send(String method, String url, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
            .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString());
    }

    private static void assertAnswer(int status, String body, HttpResponse<String> response) {
        assertEquals(status, response.statusCode());
        assertEquals(body, response.body());
    }

    @Test
    public void postPutsOnTheQueueAndGetBrowsesWithoutRemoving() throws Exception {
        // The text/plain type makes a text message. Two browses return the same body, which shows
        // that a browse leaves the message on the queue.
        assertEquals(200, send("POST", base + "queue/browse", "one", "Content-Type", "text/plain").statusCode());
        assertAnswer(200, "one", send("GET", base + "queue/browse", null));
        assertAnswer(200, "one", send("GET", base + "queue/browse", null));
    }

    @Test
    public void deleteGetsAndRemovesFromTheQueue() throws Exception {
        // With no Content-Type the body becomes a bytes message, so it comes back as
        // application/octet-stream. The second DELETE finds the queue empty and answers 204 with
        // an empty body.
        send("POST", base + "queue/get", "two");
        HttpResponse<String> response = send("DELETE", base + "queue/get", null);
        assertAnswer(200, "two", response);
        assertEquals("application/octet-stream", response.headers().firstValue("Content-Type").get());
        assertAnswer(204, "", send("DELETE", base + "queue/get", null));
    }

    @Test
    public void waitHeaderWaitsForALaterMessageAndSelectorFilters() throws Exception {
        // Each method uses its own queue, so the message from the GET round can't satisfy the
        // DELETE round. The POST comes about 500 ms into a wait of up to 5000 ms.
        for (String method : new String[] { "GET", "DELETE" }) {
            String url = base + "queue/wait/" + method;
            CompletableFuture.runAsync(() -> {
                try {
                    Thread.sleep(500);
                    send("POST", url, "late");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            assertAnswer(200, "late", send(method, url, null, "x-msg-wait", "5000"));
        }
        // The message is sent at the JMS default priority of 4. A selector of "> 4" matches
        // nothing, for both browse and get, and leaves the message in place, so "= 4" then removes
        // it.
        send("POST", base + "queue/selector", "picked");
        assertAnswer(204, "", send("GET", base + "queue/selector", null, "x-msg-selector", "JMSPriority > 4"));
        assertAnswer(204, "", send("DELETE", base + "queue/selector", null, "x-msg-selector", "JMSPriority > 4"));
        assertAnswer(200, "picked", send("DELETE", base + "queue/selector", null, "x-msg-selector", "JMSPriority = 4"));
    }

    @Test
    public void deleteOnATopicAnswersAMessagePublishedWhileItWaits() throws Exception {
        // The DELETE returns only a message published while it waits, so the loop keeps publishing
        // every 100 ms until the DELETE returns. This covers a first publish that comes before the
        // subscription exists.
        CompletableFuture<HttpResponse<String>> received = CompletableFuture.supplyAsync(() -> {
            try {
                return send("DELETE", base + "topic/news", null, "x-msg-wait", "5000");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        while (!received.isDone()) {
            assertEquals(200, send("POST", base + "topic/news", "flash", "Content-Type", "text/plain").statusCode());
            Thread.sleep(100);
        }
        assertAnswer(200, "flash", received.get());
    }

    @Test
    public void pathsOtherThanQueueOrTopicAreRefused() throws Exception {
        // In order: an unknown type, an empty name, a topic browse, and a wait that is not a
        // number.
        assertEquals(400, send("GET", base + "other/X", null).statusCode());
        assertEquals(400, send("DELETE", base + "queue/", null).statusCode());
        assertEquals(405, send("GET", base + "topic/news", null).statusCode());
        assertEquals(400, send("DELETE", base + "queue/get", null, "x-msg-wait", "soon").statusCode());
    }

    @Test
    public void credentialsComeFromTheClientSecurityProviderClass() throws Exception {
        // The secured broker accepts only user and secret, which the servlet gets from the
        // Credentials class.
        String url = startServlet(startBroker("tcp://localhost:0", "user", "secret"), Credentials.class.getName()) + "queue/secured";
        assertEquals(200, send("POST", url, "private").statusCode());
        assertAnswer(200, "private", send("DELETE", url, null));
        try {
            // The unknown provider class fails the servlet's start before the broker URI is used;
            // the cause of the exception must be ClassNotFoundException.
            startServlet("unused", "no.such.Provider");
            fail();
        } catch (ServletException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }

    @Test
    public void aRestartedBrokerIsReachedOnAFreshSession() throws Exception {
        String brokerUri = startBroker("tcp://localhost:0");
        String url = startServlet(brokerUri, null) + "queue/restart";
        assertEquals(200, send("POST", url, "before").statusCode());
        // The broker is removed from the list so that stop does not stop it a second time. The new
        // broker listens on the same URI and port.
        BrokerService broker = brokers.remove(brokers.size() - 1);
        broker.stop();
        broker.waitUntilStopped();
        startBroker(brokerUri);
        // The pooled session's connection points to the stopped broker, so this put must succeed
        // through a new connection. The brokers are not persistent, so "before" is lost and the
        // DELETE returns "after".
        assertEquals(200, send("POST", url, "after").statusCode());
        assertAnswer(200, "after", send("DELETE", url, null));
    }
}
