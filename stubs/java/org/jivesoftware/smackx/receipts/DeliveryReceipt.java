// Stands in for smackx's Message Delivery Receipts (XEP-0184), which smack 3.2.1 lacks: the receipt
// <received xmlns='urn:xmpp:receipts' id='...'/> for the message with that id, and its provider.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceipt implements PacketExtension {
	public static final String ELEMENT = "received";
	public static final String NAMESPACE = "urn:xmpp:receipts";

	private final String id;

	public DeliveryReceipt(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'" + (id == null ? "" : " id='" + StringUtils.escapeForXML(id) + "'") + "/>";
	}

	public static class Provider implements PacketExtensionProvider {
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new DeliveryReceipt(parser.getAttributeValue("", "id"));
		}
	}
}
