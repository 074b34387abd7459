package com.example.tuier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.service.ChatService;
import com.example.smack.SmackOption;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chat between two users: the app is one of them; the other is a plain XMPP connection that speaks the app's wire
 * format (a chat message whose "user_info" subject carries the sender's JSON).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private static final String PWD = "123456";
	private static final String CHAT_PWD = "CHAT_PASSWORD_PLACEHOLDER"; // the one chat password of the code
	private final List<XMPPConnection> others = new ArrayList<>();

	/** SmackOption is a process-wide singleton; each test is a fresh app, so it starts without one. */
	@Before
	@After
	public void noChatSession() throws Exception {
		Field single = SmackOption.class.getDeclaredField("smackOption");
		single.setAccessible(true);
		SmackOption old = (SmackOption) single.get(null);
		if (old != null) {
			Field connection = SmackOption.class.getDeclaredField("mXMPPConnection");
			connection.setAccessible(true);
			((XMPPConnection) connection.get(old)).disconnect();
			single.set(null, null);
		}
		ChatActivity.OTHER_MOBILE = "";
		for (XMPPConnection other : others) {
			other.disconnect();
		}
	}

	/** A new seller set up through the backend: {mobile, uid}. */
	private static String[] seller(String nickname) throws Exception {
		String mobile = App.register(PWD);
		JSONObject data = App.api("/api1/login?mobile=" + mobile + "&pwd=" + PWD).getJSONObject("data");
		App.api("/api1/seller/set_service?if_open=1&nickname=" + URLEncoder.encode(nickname, "UTF-8") + "&sessionid="
				+ data.getString("sessionid"));
		return new String[] { mobile, data.getString("uid") };
	}

	/** The other user's chat client, online (it sends its presence on login). */
	private XMPPConnection chat(String mobile, String resource) throws Exception {
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("public.chat.example", 5222));
		others.add(connection);
		connection.connect();
		connection.login(mobile, CHAT_PWD, resource);
		return connection;
	}

	/** Sends as SmackOption.sendMessage does; info null sends a plain message, as any XMPP client might. */
	private static void send(XMPPConnection from, String toMobile, String body, JSONObject info) {
		Message message = new Message(toMobile + "@public.chat.example", Message.Type.chat);
		message.setBody(body);
		if (info != null) {
			message.addSubject("user_info", info.toString());
		}
		from.sendPacket(message);
	}

	private static ChatService chatService() {
		return (ChatService) HostContext.running.get(ChatService.class.getName());
	}

	/** The texts of the list's rows, as its adapter draws them. */
	private static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(App.texts(list.getAdapter().getView(i, null, list)));
		}
		return out.toString();
	}

	@Test
	public void chatOpensFromTheSellersPageAndTextGoesBothWays() throws Exception {
		String[] seller = seller("周师傅");
		String buyer = App.register(PWD);
		XMPPConnection sellerChat = chat(seller[0], "phone");
		PacketCollector toSeller = sellerChat.createPacketCollector(new PacketTypeFilter(Message.class));
		App.logIn(buyer, PWD);
		App.waitFor("the chat login", () -> chatService().isAuthenticated());

		SellerHomePageActivity page = App.open(SellerHomePageActivity.class,
				new Intent().putExtra("uid", seller[1]).putExtra("seller_name", "周师傅"));
		App.waitFor("the seller's page", () -> App.texts(page).contains("咨询留言"));
		App.click(page, R.id.call_by_messge);
		ChatActivity chat = App.follow(page, ChatActivity.class);
		assertEquals("周师傅", App.<TextView>view(chat, R.id.name_text).getText().toString());

		App.type(chat, R.id.chat_edit, "明天上午有空吗");
		App.click(chat, R.id.send_button);
		Message sent = (Message) toSeller.nextResult(30000);
		assertEquals("明天上午有空吗", sent.getBody());
		JSONObject info = new JSONObject(sent.getSubject("user_info"));
		assertEquals(1, info.getInt("msg_type"));
		assertEquals(App.api("/api1/get_user_info?mobile=" + buyer).getJSONObject("data").getString("uid"), info.getString("uid"));
		assertEquals("", App.<TextView>view(chat, R.id.chat_edit).getText().toString());

		send(sellerChat, buyer, "有空，九点到",
				new JSONObject().put("msg_type", 1).put("uid", seller[1]).put("nickname", "周师傅").put("img", "/seed/avatar.png"));
		ListView list = App.view(chat, R.id.chat_list);
		App.waitFor("the reply in the open chat", () -> rows(list).contains("有空，九点到"));
		assertEquals("明天上午有空吗\n有空，九点到\n", rows(list));
	}
}
