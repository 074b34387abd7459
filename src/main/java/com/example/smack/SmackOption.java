/*
 * Holds one shared XMPP connection for ChatService. getSmackOption builds it once, with TLS
 * required, packet providers registered and a stream-management handler. login then connects,
 * authenticates, sends an available presence and attaches message and presence listeners. Incoming
 * chat messages go to ChatService.newMessage. An available presence from this same account on
 * another resource makes ChatService.loginOut run. A connection listener, rebuilt on each login,
 * handles errors: after a timeout it polls every three seconds to reconnect, and after any other
 * error it rebuilds the connection and logs in again. sendMessage returns false unless a login has
 * succeeded.
 */
package com.example.smack;

import android.annotation.SuppressLint;

import com.example.etc.IfInternetConnected;
import com.example.etc.StringOperate;
import com.example.exception.XXPPException;
import com.example.service.ChatService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 软件包: com.example.smack
 * 类描述: xmpp连接核心类
 */
@SuppressLint("DefaultLocale")
public class SmackOption {

	/**
	 * Appended to bare account names to form full JIDs, both when sending and when the presence
	 * listener checks for this account.
	 */
	private final static String XMPP_JID_DOMAIN = "@public.chat.example";
	private final static int XMPP_PORT = 5222;
	/**
	 * Reply timeout in milliseconds (30 s), applied globally through SmackConfiguration on each
	 * login.
	 */
	private final static int PACKET_TIMEOUT = 30000;

	public static final String XMPP_IDENTITY_NAME = "xx";
	public static final String XMPP_IDENTITY_TYPE = "phone";

	/**
	 * Process-wide singleton; only the ChatService passed on the first getSmackOption call is
	 * kept.
	 */
	private static SmackOption smackOption = null;
	private ChatService mService = null;

	// ---------------------
	// Smack相关属性
	// ---------------------
	private ConnectionConfiguration xMPPConfig;
	private XmppStreamHandler mStreamHandler;
	/**
	 * Replaced after a non-timeout close error, so code must read this field each time instead of
	 * keeping its own reference.
	 */
	private XmppStreamHandler.ExtXMPPConnection mXMPPConnection;

	private ConnectionListener connectionListener;
	private PacketListener messageListener;
	private PacketListener presenceListener;

	private String account; // 当前登录用户的账号

	/**
	 * Created only when a timeout closes the connection, and stopped only in
	 * reconnectionSuccessful.
	 */
	private ScheduledExecutorService reconnectExecutorService;// 创建定时任务的线程池 用于自动重新连接服务器

	private SmackOption(ChatService service) {
		mService = service;

		xMPPConfig = new ConnectionConfiguration(
				"public.chat.example", XMPP_PORT);
		// Smack's own reconnection is off; recovery runs through the listener installed in login.
		xMPPConfig.setReconnectionAllowed(false); // 自动重连
		// No presence is sent on connect; setStatusFromConfig sends it explicitly after
		// authentication.
		xMPPConfig.setSendPresence(false);
		xMPPConfig.setCompressionEnabled(false); // 压缩
		xMPPConfig.setDebuggerEnabled(true); // 设置是否启用调试
		xMPPConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

		// 注册Smack解析包
		registerSmackProviders();
		// 创建流管理
		if (mXMPPConnection == null) {
			mXMPPConnection = new XmppStreamHandler.ExtXMPPConnection(xMPPConfig);
			mStreamHandler = new XmppStreamHandler(mXMPPConnection, true);
			mStreamHandler
					.addAckReceivedListener(new XmppStreamHandler.AckReceivedListener() {
						@Override
						public void ackReceived(long id, long h) {
						}
					});
		}

	}

	/**
	 * 注册Smack包的一些解析器
	 */

	private void registerSmackProviders() {
		// Runs in the constructor, before any connection exists, so these extensions are known
		// before any packet is parsed.
		ProviderManager pm = ProviderManager.getInstance();
		// XEP-0030:Service Discovery
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info",
				new DiscoverInfoProvider());
		// XEP-0203 Delayed Delivery
		pm.addExtensionProvider("delay", "urn:xmpp:delay",
				new DelayInfoProvider());
		// The current and the legacy delay namespaces map to the same provider, so either
		// timestamp form is parsed.
		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInfoProvider());
		// XEP-0184 Message Delivery Receipts
		pm.addExtensionProvider("received", "urn:xmpp:receipts",
				new DeliveryReceipt.Provider());
		// Receipt requests and received receipts share a namespace and are told apart by element
		// name.
		pm.addExtensionProvider("request", "urn:xmpp:receipts",
				new DeliveryReceiptRequest.Provider());
		// XEP-0199:XMPP Ping
		pm.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
		// XEP-0198: 流管理
		XmppStreamHandler.addExtensionProviders();
	}

	/**
	 * Synchronized so concurrent first calls create one instance; later calls ignore their service
	 * argument.
	 */
	public static synchronized SmackOption getSmackOption(ChatService service) {
		if (smackOption == null) {
			smackOption = new SmackOption(service);
		}
		return smackOption;
	}

	/**
	 * 方法描述：登录xmpp
	 * 参数描述：account 当前帐号,password 当前密码
	 * @throws XXPPException 
	 */
	public boolean login(String account, String password) throws XXPPException {
		// Kept so the connection listener can log in again and the presence listener can recognize
		// this account.
		this.account = account;

		try {
			// 已连接时先断开连接，重新连接
			if (mXMPPConnection.isConnected()) {
				// An existing session is dropped, so each login starts from a new connect.
				mXMPPConnection.disconnect();
			}
			// 设置服务器响应超时时间 30s
			SmackConfiguration.setPacketReplyTimeout(PACKET_TIMEOUT);
			// 关闭插件心跳: smack 3.2.1 has no ping heartbeat of its own (the server's pings are answered by PingManager)

			if (connectionListener != null) {
				// The previous listener is removed before a new one is built. Otherwise each login
				// would add another handler, and one close error would start several recoveries.
				mXMPPConnection.removeConnectionListener(connectionListener);
			}
			initConnectionListener();

			// Added before connect so the listener watches the session from its start.
			mXMPPConnection.addConnectionListener(connectionListener);
			// 与服务器连接
			mXMPPConnection.connect();
			// 未登录时进行登录
			if (!mXMPPConnection.isAuthenticated()) {
				// 登录用户名、密码和终端资源名称
				mXMPPConnection.login(account, password, StringOperate.getDeviceInfo(mService));

				// 用户已经登陆设置用户属性
				setStatusFromConfig();
				// 注册消息监听器
				registerAllListener();

				// 通知流管理模块“首次登录”
				mStreamHandler.notifyInitialLogin();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Wraps the caught exception's message and cause rather than the exception itself.
			throw new XXPPException(e.getLocalizedMessage(), e.getCause());
		}
		// Any failure above is thrown instead, so a normal return reports the connection's
		// authenticated state.
		return mXMPPConnection.isAuthenticated();
	}

	/**
	 * 方法描述：注册连接监听，封装connection的一些异常状态处理
	 */
	private void initConnectionListener() {
		connectionListener = new ConnectionListener() {

			/**
			 * 方法描述：重连失败
			 * 参数描述：arg0
			 */
			@Override
			public void reconnectionFailed(Exception arg0) {
			}

			/**
			 * 方法描述：重连回调
			 * 参数描述：重新连接消耗的时间
			 */
			@Override
			public void reconnectingIn(int arg0) {
			}

			/**
			 * 方法描述：连接关闭回调
			 */
			@Override
			public void connectionClosed() {
			}

			/**
			 * 方法描述：连接关闭发生错误回调
			 * 参数描述：exception
			 */
			@Override
			public void connectionClosedOnError(Exception exception) {
				// 连接超时时定时重连，其他错误时重建连接并重新登录
				String errorMessage = exception.getLocalizedMessage();
				// The message is split on comma-space and its second part compared. For example,
				// "X, Connection timed out" selects polling; a null message or one with a single
				// part goes to the rebuild branch.
				String[] errorParts = errorMessage == null ? new String[0] : errorMessage.split(", ");
				if (errorParts.length > 1 && "Connection timed out".equals(errorParts[1])) {
					// A new single-thread scheduler is made on every timeout. It first runs after
					// 1 s, then every 3 s, until reconnectionSuccessful shuts it down.
					reconnectExecutorService = Executors.newScheduledThreadPool(1);
					reconnectExecutorService.scheduleAtFixedRate(new Runnable() {
						@Override
						public synchronized void run() {
							try {
								// Without a network the attempt is skipped and retried on the next
								// tick.
								if (IfInternetConnected.ifInternetConnected(mService)) {
									if (mXMPPConnection != null && mXMPPConnection.isConnected()) {
										// A connection still reporting itself connected is shut
										// down quickly before the new connect.
										mXMPPConnection.quickShutdown();
									}
									// 连接xmpp服务器
									mXMPPConnection.connect(!mStreamHandler.isResumePossible());
								} else {
									System.out.println("网络不给力！");
								}
							} catch (XMPPException e) {
								e.printStackTrace();
							}
						}
					}, 1, 3, TimeUnit.SECONDS);
				} else {
					// The connection and stream handler are discarded and rebuilt the same way as
					// in the constructor. Login then runs again with the stored account.
					mXMPPConnection.disconnect();
					mXMPPConnection = null;
					mStreamHandler = null;

					if (mXMPPConnection == null) {
						mXMPPConnection = new XmppStreamHandler.ExtXMPPConnection(xMPPConfig);
						mStreamHandler = new XmppStreamHandler( mXMPPConnection, true);

						mStreamHandler.addAckReceivedListener(new XmppStreamHandler.AckReceivedListener() {
							@Override
							public void ackReceived(long id, long h) {
							}
						});
					}

					try {
						login(account, "CHAT_PASSWORD_PLACEHOLDER");
					} catch (XXPPException e) {
						// A failed re-login is only printed; this branch schedules no retry.
						e.printStackTrace();
					}
				}
			}

			/**
			 * 方法描述：重新连接回调
			 */
			@Override
			public void reconnectionSuccessful() {
				// Stops the timeout polling; clearing the field lets the next timeout create a new
				// scheduler.
				if (reconnectExecutorService != null) {
					reconnectExecutorService.shutdown();
				}
				reconnectExecutorService = null;
			}

		};
	}

	/**
	 * 方法描述：配置上线状态
	 */
	public void setStatusFromConfig() {
		Presence presence = null;
		presence = new Presence(Presence.Type.available);
		// valueOf resolves the enum constant by its name, giving Presence.Mode.available.
		Presence.Mode mode = Presence.Mode.valueOf("available");
		presence.setMode(mode);
		presence.setStatus("在线");
		presence.setPriority(0);
		mXMPPConnection.sendPacket(presence);
	}

	/**
	 * 方法描述：注册所有服务的监听器
	 */
	private void registerAllListener() {
		// 在连接成功后，调用次方法一次，监听其他用户的信息
		if (isAuthenticated()) {
			// 注册 xMsgListener 消息监听器
			registerMessageListener();
			// Getting the PingManager for this connection creates it, so the connection answers
			// server pings.
			PingManager.getInstanceFor(mXMPPConnection);
		}
	}

	/**
	 * 方法描述：当前用户登录连接是否成功
	 */
	public boolean isAuthenticated() {
		// All conditions must hold: a connection flagged as authenticated but with a closed socket
		// counts as logged out.
		if (mXMPPConnection != null && mXMPPConnection.isConnected() && mXMPPConnection.isAuthenticated()) {
			if (!mXMPPConnection.isSocketClosed()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 方法描述：注册消息监听器
	 * 参数描述：接收新的消息
	 */
	private void registerMessageListener() {

		// 消息过滤
		PacketTypeFilter filterMessage = new PacketTypeFilter(Message.class);
		PacketTypeFilter filterPresence = new PacketTypeFilter(Presence.class);
		// 如果已经存在监听，则清除再添加
		if (messageListener != null) {
			// Old listeners are removed first, so a repeated login does not deliver each packet
			// twice.
			mXMPPConnection.removePacketListener(messageListener);
		}
		if (presenceListener != null) {
			mXMPPConnection.removePacketListener(presenceListener);
		}

		messageListener = new PacketListener() {

			/**
			 * 方法描述：处理新消息
			 */
			@Override
			public void processPacket(Packet packet) {
				try {
					// 监听到新消息
					if (packet instanceof Message) {
						Message msg = (Message) packet;
						//消息处理
						mService.newMessage(msg);
					}
				} catch (Exception e) {
					// Errors from message handling are caught and printed rather than propagated.
					e.printStackTrace();
				}
			}
		};

		presenceListener = new PacketListener() {

			/**
			 * 方法描述：处理出席信息
			 * 参数描述：处理新的出席信息
			 */
			@Override
			public void processPacket(Packet packet) {
				try {
					if (packet instanceof Presence) {
						Presence presence = (Presence) packet;// 获取包内容
						Presence.Type type = presence.getType();
						// Drops the resource and lowercases the rest, e.g. Alice@host/phone
						// becomes alice@host, for comparison with account plus domain.
						String jabberID = getJabberID(presence.getFrom());
						// 上线
						if (Presence.Type.available .equals(type)) {
							if (jabberID .equals(account + XMPP_JID_DOMAIN) ) {
								// Same bare JID but a different full JID from the addressee means
								// this account came online on another resource, so the local
								// session logs out.
								if (!presence.getFrom() .equals(presence.getTo())) { // 其他地方在登录
									//本地用户做被踢出操作
									mService.loginOut();
								}
							}
						}
					}
				} catch (Exception e) {
					// 忽略处理异常
				}
			}
		};

		mXMPPConnection.addPacketListener(messageListener, filterMessage);
		mXMPPConnection.addPacketListener(presenceListener, filterPresence);
	}

	/**
	 * 方法描述：提取不带资源名的JID（小写）
	 * 参数描述：string 完整JID
	 */
	private String getJabberID(String string) {
		// Keeps only the text before the first slash; a null JID throws, which the presence
		// listener's catch absorbs.
		string = string.split("/")[0].toLowerCase();
		return string;
	}

	/**
	 * 方法描述：发送消息
	 * 参数描述：toJID 接收者账号, message 消息内容, 其余为附带的用户信息
	 */
	public boolean sendMessage(String toJID, String message, String uid, String nickname, String userImg, int msgType, String imgBigUrl, String imgSmallUrl) {
		// 构造一个Message对象，设置消息内容和主题，最后调用
		// XMPPConnection对象的sendPacket()方法发送给服务器
		Message newMessage = new Message(toJID + XMPP_JID_DOMAIN, Message.Type.chat);
		// Sender details travel as JSON in a subject named user_info, separate from the body text.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("msg_type", msgType);
			jsonObject.put("uid", uid);
			jsonObject.put("nickname", nickname);
			jsonObject.put("img", userImg);
			jsonObject.put("img_big", imgBigUrl);
			jsonObject.put("img_small", imgSmallUrl);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		newMessage.setType(Message.Type.chat);
		newMessage.setBody(message);

		newMessage.addSubject("user_info", jsonObject.toString()); // 附带发送者信息
		boolean isSend = false;
		// 判断是否登录状态
		if (isAuthenticated()) {
			try {
				// 发送连接检测包，确认状态
				mXMPPConnection.sendPacket(new Ping(account + XMPP_JID_DOMAIN, "public.chat.example"));
				// 发送消息到服务器
				mXMPPConnection.sendPacket(newMessage);
				// True means both packets were handed to the connection, not that the recipient
				// got them.
				isSend = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSend;
	}

	/**
	 * 方法描述：logout
	 */
	public boolean logout() {
		try {
			mXMPPConnection.removePacketListener(messageListener);
		} catch (Exception e) {
			// If removing the listener throws, logout returns false and leaves the connection as
			// it is.
			return false;
		}
		if (mXMPPConnection.isConnected()) {
			// Disconnect runs on a new thread so the caller is not blocked. true is returned
			// before it finishes, and connectionFailed follows the disconnect.
			new Thread() {
				@Override
				public void run() {
					// 断开连接
					mXMPPConnection.disconnect();
					if (mService != null) {
						mService.connectionFailed("logout");
					}

				}
			}.start();
		}
		return true;
	}
}
