package broker;

import java.util.Collections;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;

/**
 * Stand-in for the MQTT broker that the servlet connects to: an ActiveMQ broker, not persistent,
 * listening on the URI in the first argument (tcp://localhost:1883 when none). Given a second and a
 * third argument, it accepts only that username and password.
 */
public class Broker {

	public static void main(String[] args) throws Exception {
		start(args).waitUntilStopped();
	}

	public static BrokerService start(String... args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(args.length > 0 ? args[0] : "tcp://localhost:1883");
		if (args.length > 2) {
			AuthenticationUser user = new AuthenticationUser(args[1], args[2], "users");
			broker.setPlugins(new BrokerPlugin[] { new SimpleAuthenticationPlugin(Collections.singletonList(user)) });
		}
		broker.start();
		return broker;
	}
}
