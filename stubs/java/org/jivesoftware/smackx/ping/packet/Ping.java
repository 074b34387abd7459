// Stands in for smackx's XMPP Ping (XEP-0199), which smack 3.2.1 lacks: the ping IQ,
// <iq type='get'><ping xmlns='urn:xmpp:ping'/></iq>.
package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

public class Ping extends IQ {
	public static final String ELEMENT = "ping";
	public static final String NAMESPACE = "urn:xmpp:ping";

	/** A ping as parsed off the stream. */
	public Ping() {
	}

	public Ping(String from, String to) {
		setType(IQ.Type.GET);
		setFrom(from);
		setTo(to);
	}

	@Override
	public String getChildElementXML() {
		return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
	}
}
