package com.example.tuier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import com.example.smack.SmackOption;
import com.example.smack.XmppStreamHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The part of the Android host that Robolectric leaves out: it creates the app's services when they are started or
 * bound, delivers onStartCommand and the binder, and destroys them when stopped, as the system would.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContext extends ShadowContextImpl {
	private static final Map<String, Service> running = new HashMap<>();
	private static Application app;
	private static int startId;

	/** The service of the type that runs in this test's app, if any. */
	static <T extends Service> T running(Class<T> type) {
		return type.cast(services().get(type.getName()));
	}

	/**
	 * Each test runs a new app, as a new process: the last one's services are gone with it, and so are the statics
	 * that outlive a test in Robolectric's one JVM: the chat connection's singleton and the open chat's partner.
	 */
	private static Map<String, Service> services() {
		if (app != RuntimeEnvironment.getApplication()) {
			running.clear();
			app = RuntimeEnvironment.getApplication();
			try {
				Field single = SmackOption.class.getDeclaredField("smackOption");
				Field connection = SmackOption.class.getDeclaredField("mXMPPConnection");
				single.setAccessible(true);
				connection.setAccessible(true);
				Object old = single.get(null) == null ? null : connection.get(single.get(null));
				single.set(null, null);
				if (old != null && ((XmppStreamHandler.ExtXMPPConnection) old).isConnected()) {
					((XmppStreamHandler.ExtXMPPConnection) old).quickShutdown();
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			ChatActivity.OTHER_MOBILE = "";
		}
		return running;
	}

	@Implementation
	@Override
	protected ComponentName startService(final Intent intent) {
		ComponentName name = super.startService(intent);
		final Service service = service(intent, true);
		final int id = ++startId;
		new Handler(Looper.getMainLooper()).post(() -> service.onStartCommand(intent, 0, id));
		return name;
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent) {
		Service service = services().remove(component(intent).getClassName());
		if (service != null) {
			service.onDestroy();
		}
		return super.stopService(intent);
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		Service service = service(intent, true);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				component(intent), service.onBind(intent));
		return super.bindService(intent, connection, flags);
	}

	/** The running service the intent names, created as the system would when asked to. */
	static Service service(Intent intent, boolean create) {
		String name = component(intent).getClassName();
		Service service = services().get(name);
		if (service == null && create) {
			try {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			running.put(name, service);
		}
		return service;
	}

	private static ComponentName component(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}
}
