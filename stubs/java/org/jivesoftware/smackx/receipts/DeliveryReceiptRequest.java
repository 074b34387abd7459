// Stands in for smackx's Message Delivery Receipts (XEP-0184), which smack 3.2.1 lacks: the request
// <request xmlns='urn:xmpp:receipts'/> that a message carries to ask for a receipt, and its provider.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceiptRequest implements PacketExtension {
	public static final String ELEMENT = "request";

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return DeliveryReceipt.NAMESPACE;
	}

	public String toXML() {
		return "<" + ELEMENT + " xmlns='" + DeliveryReceipt.NAMESPACE + "'/>";
	}

	public static class Provider implements PacketExtensionProvider {
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new DeliveryReceiptRequest();
		}
	}
}
