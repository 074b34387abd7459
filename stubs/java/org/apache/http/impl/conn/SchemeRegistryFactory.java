// Stands in for httpclient 4.5.14's SchemeRegistryFactory, which DefaultHttpClient asks for its http and https
// schemes. The host (android-all) brings its own org.apache.http.conn.ssl.SSLSocketFactory, the older kind that
// httpclient 4.5 can't call directly (an https request fails with IncompatibleClassChangeError). This registers the
// same two schemes, the host's SSL factory through Scheme's adaptor for such factories.
package org.apache.http.impl.conn;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

public final class SchemeRegistryFactory {
	public static SchemeRegistry createDefault() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return registry;
	}

	public static SchemeRegistry createSystemDefault() {
		return createDefault();
	}
}
