// Not part of smack: a helper placed in smack 3.2.1's package to reach what XMPPConnection keeps
// package-private (its socket, packet reader and writer), for com.example.smack.XmppStreamHandler's
// ExtXMPPConnection: whether the socket is closed, and stopping a dead stream without an error report.
package org.jivesoftware.smack;

import java.io.IOException;

public final class SocketAccess {
	private SocketAccess() {
	}

	public static boolean isSocketClosed(XMPPConnection connection) {
		return connection.socket == null || connection.socket.isClosed();
	}

	/** Stops reader and writer first, so that closing the socket is not reported as a connection error. */
	public static void stop(XMPPConnection connection) {
		if (connection.packetReader != null) {
			connection.packetReader.shutdown();
		}
		if (connection.packetWriter != null) {
			connection.packetWriter.shutdown();
		}
		try {
			if (connection.socket != null) {
				connection.socket.close();
			}
		} catch (IOException e) {
			// already gone
		}
	}
}
