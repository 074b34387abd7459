package com.example.smack;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SocketAccess;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * 软件包: com.example.smack
 * 类描述: XEP-0198 流管理 for smack 3.2.1, which has none.
 * After the first login it enables stream management on the stream (resumable when asked), counts the
 * stanzas received, answers the server's &lt;r/&gt; with &lt;a h='..'/&gt;, asks for an ack after each
 * message sent and hands each &lt;a/&gt; to the ack listeners. These elements are no stanzas, so smack's
 * parser skips them: Inbound reads them off the stream, which every reader of an ExtXMPPConnection
 * passes through before smack's parser.
 */
public class XmppStreamHandler {
	private static final String SM = "urn:xmpp:sm:3";
	private static final Pattern ATTRIBUTE = Pattern.compile("\\s([\\w:]+)\\s*=\\s*['\"]([^'\"]*)['\"]");

	/**
	 * 类描述: 确认监听
	 * id: how many stanzas had been sent when the ack was asked for; h: how many of them the server has.
	 */
	public interface AckReceivedListener {
		void ackReceived(long id, long h);
	}

	/**
	 * 类描述: 可管理流的连接
	 */
	public static class ExtXMPPConnection extends XMPPConnection {
		private XmppStreamHandler streamHandler;

		public ExtXMPPConnection(ConnectionConfiguration config) {
			super(config);
		}

		/**
		 * 方法描述：重新连接
		 * 参数描述：newSession false asks to resume the dropped session. Smack 3.2.1 binds a resource inside
		 * login, where a resumed stream must not, so both open a fresh stream: smack logs in again on it
		 * when this connection was logged in, and stream management is enabled anew.
		 */
		public void connect(boolean newSession) throws XMPPException {
			connect();
		}

		/**
		 * 方法描述：立即关闭一个已断开的流 (no unavailable presence, no error reported)
		 */
		public void quickShutdown() {
			SocketAccess.stop(this);
			shutdown(new Presence(Presence.Type.unavailable));
		}

		public boolean isSocketClosed() {
			return SocketAccess.isSocketClosed(this);
		}

		/**
		 * Smack 3.2.1 refuses listeners before connect(), which is where SmackOption adds them.
		 */
		@Override
		public void addConnectionListener(ConnectionListener connectionListener) {
			if (connectionListener != null && !connectionListeners.contains(connectionListener)) {
				connectionListeners.add(connectionListener);
			}
		}

		/**
		 * Called for every new reader (connect, TLS): the stream handler reads along.
		 */
		@Override
		protected void initDebugger() {
			super.initDebugger();
			if (streamHandler != null) {
				reader = streamHandler.new Inbound(reader);
			}
		}

		/**
		 * A closed stream ends the session: there is nothing to resume.
		 */
		@Override
		public synchronized void disconnect(Presence unavailablePresence) {
			super.disconnect(unavailablePresence);
			if (streamHandler != null) {
				streamHandler.resumeId = null;
			}
		}
	}

	private final ExtXMPPConnection connection;
	private final boolean resume;
	private final List<AckReceivedListener> ackListeners = new CopyOnWriteArrayList<AckReceivedListener>();
	private final Queue<Long> ackRequests = new ConcurrentLinkedQueue<Long>();
	private final AtomicLong outbound = new AtomicLong();
	private volatile boolean offered; // the current stream offers urn:xmpp:sm:3
	private volatile boolean wanted; // enabled after the first login, so again after each new login
	private volatile boolean counting; // <enable/> sent: the server counts what we send
	private volatile boolean enabled; // <enabled/> received
	private volatile String resumeId;
	private long inbound; // stanzas received since <enabled/>; reader thread only

	public XmppStreamHandler(ExtXMPPConnection connection, boolean resume) {
		this.connection = connection;
		this.resume = resume;
		connection.streamHandler = this;
		connection.addConnectionListener(new ConnectionListener() {
			public void connectionClosed() {
			}

			public void connectionClosedOnError(Exception e) {
			}

			public void reconnectingIn(int seconds) {
			}

			public void reconnectionFailed(Exception e) {
			}

			/** Smack logged in again on a fresh stream. */
			public void reconnectionSuccessful() {
				if (wanted) {
					enable();
				}
			}
		});
	}

	/**
	 * SM elements are top-level stream elements that smack's providers never see (Inbound reads them),
	 * so there is nothing to register.
	 */
	public static void addExtensionProviders() {
	}

	public void addAckReceivedListener(AckReceivedListener listener) {
		ackListeners.add(listener);
	}

	/**
	 * 方法描述：首次登录后开启流管理
	 */
	public void notifyInitialLogin() {
		wanted = true;
		// a disconnect drops the sending listeners, so it is added on each login
		connection.addPacketSendingListener(sent, null);
		enable();
	}

	/**
	 * 方法描述：服务器保留了可恢复的会话且流已断开
	 */
	public boolean isResumePossible() {
		return resumeId != null && !connection.isConnected();
	}

	private void enable() {
		enabled = false;
		resumeId = null;
		ackRequests.clear();
		outbound.set(0);
		counting = offered;
		if (offered) {
			send("<enable xmlns='" + SM + "'" + (resume ? " resume='true'" : "") + "/>");
		}
	}

	private final PacketListener sent = new PacketListener() {
		public void processPacket(Packet packet) {
			if (!counting || packet instanceof Nonza) {
				return;
			}
			long count = outbound.incrementAndGet();
			if (enabled && packet instanceof Message) {
				ackRequests.add(count);
				send("<r xmlns='" + SM + "'/>");
			}
		}
	};

	/** A top-level element of the stream, as Inbound met it (reader thread). */
	private void received(String name, String tag) {
		if (name.equals("message") || name.equals("iq") || name.equals("presence")) {
			if (enabled) {
				inbound++;
			}
		} else if (tag.contains(SM)) {
			if (name.equals("enabled")) {
				inbound = 0;
				enabled = true;
				String canResume = attribute(tag, "resume");
				resumeId = "true".equals(canResume) || "1".equals(canResume) ? attribute(tag, "id") : null;
			} else if (name.equals("failed")) {
				enabled = false;
				counting = false;
				resumeId = null;
			} else if (name.equals("r") && enabled) {
				send("<a xmlns='" + SM + "' h='" + inbound + "'/>");
			} else if (name.equals("a")) {
				long h = Long.parseLong(attribute(tag, "h"));
				Long id = ackRequests.poll();
				for (AckReceivedListener listener : ackListeners) {
					listener.ackReceived(id == null ? outbound.get() : id, h);
				}
			}
		}
	}

	private void send(String xml) {
		try {
			connection.sendPacket(new Nonza(xml));
		} catch (IllegalStateException e) {
			// the stream is gone already
		}
	}

	private static String attribute(String tag, String name) {
		Matcher m = ATTRIBUTE.matcher(tag);
		while (m.find()) {
			if (m.group(1).equals(name)) {
				return m.group(2);
			}
		}
		return null;
	}

	/** An SM element written to the stream as it is. */
	private static class Nonza extends Packet {
		private final String xml;

		Nonza(String xml) {
			this.xml = xml;
		}

		@Override
		public String toXML() {
			return xml;
		}
	}

	/**
	 * Reads along with smack's parser: follows the tags of the stream to see the SM feature
	 * (stream:features/sm) and the top-level elements.
	 */
	class Inbound extends FilterReader {
		private final StringBuilder tag = new StringBuilder();
		private boolean inTag;
		private char quote;
		private int depth;

		Inbound(Reader in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int c = super.read();
			if (c >= 0) {
				scan((char) c);
			}
			return c;
		}

		@Override
		public int read(char[] buffer, int offset, int length) throws IOException {
			int n = super.read(buffer, offset, length);
			for (int i = 0; i < n; i++) {
				scan(buffer[offset + i]);
			}
			return n;
		}

		private void scan(char c) {
			if (!inTag) {
				if (c == '<') {
					inTag = true;
					tag.setLength(0);
				}
				return;
			}
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '>') {
				inTag = false;
				tag(tag.toString());
				return;
			}
			tag.append(c);
		}

		private void tag(String text) {
			if (text.startsWith("?") || text.startsWith("!")) {
				return;
			}
			if (text.startsWith("/")) {
				depth--;
				return;
			}
			String name = text.split("[\\s/]", 2)[0];
			if (name.equals("stream:stream")) { // a new stream (after connecting, TLS, login): SM is off
				depth = 1;
				offered = false;
				counting = false;
				enabled = false;
				return;
			}
			if (depth == 1) {
				received(name, text);
			} else if (depth == 2 && name.equals("sm") && text.contains(SM)) {
				offered = true;
			}
			if (!text.endsWith("/")) {
				depth++;
			}
		}
	}
}
