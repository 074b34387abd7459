// Stands in for smackx's XMPP Ping (XEP-0199), which smack 3.2.1 lacks: one manager per connection that
// answers the server's pings (IQ get <ping/>) with an empty result IQ. The ping IQ provider
// (PingProvider) must be registered for the pings to be read as Ping.
package org.jivesoftware.smackx.ping;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ping.packet.Ping;

public class PingManager {
	private static final Map<Connection, PingManager> instances = new WeakHashMap<Connection, PingManager>();
	private static final PacketFilter PINGS = new AndFilter(new PacketTypeFilter(Ping.class), new IQTypeFilter(IQ.Type.GET));

	private final PacketListener pong;

	private PingManager(Connection connection) {
		final WeakReference<Connection> ref = new WeakReference<Connection>(connection); // the map holds it weakly
		pong = new PacketListener() {
			public void processPacket(Packet packet) {
				Connection connection = ref.get();
				if (connection != null) {
					connection.sendPacket(IQ.createResultIQ((IQ) packet));
				}
			}
		};
	}

	/** The connection's manager; its answering is (re)attached, as a disconnect drops a connection's listeners. */
	public static synchronized PingManager getInstanceFor(Connection connection) {
		PingManager manager = instances.get(connection);
		if (manager == null) {
			manager = new PingManager(connection);
			instances.put(connection, manager);
		}
		connection.addPacketListener(manager.pong, PINGS);
		return manager;
	}
}
