// Stands in for smackx's XMPP Ping (XEP-0199), which smack 3.2.1 lacks: reads <ping xmlns='urn:xmpp:ping'/>
// in an IQ as a Ping.
package org.jivesoftware.smackx.ping.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		return new Ping(); // an empty element: nothing more to read
	}
}
