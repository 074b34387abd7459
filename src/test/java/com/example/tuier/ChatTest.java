/*
 * Drives the app under Robolectric against the backend and the chat server, with a second XMPP
 * connection in each test acting as the other user. Each test registers and logs in a buyer
 * through the App helpers, then waits until the running ChatService reports it is authenticated
 * before touching any chat screen. Messages from the other user are built by send, with the
 * user_info subject the app reads. Messages from the app are read back through a PacketCollector
 * by next. Every connection opened by chat is recorded in others so the After hook can disconnect
 * it, and a second After hook checks App.cleartext after each test.
 */
package com.example.tuier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.etc.StringOperate;
import com.example.service.ChatService;
import com.example.shared_prefs.UserInfoShared;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Chat between two users: the app is one of them; the other is a plain XMPP connection that speaks the app's wire
 * format (a chat message whose "user_info" subject carries the sender's JSON).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Used to register and log in the buyer in every test; the backend login in the last test
	 * reuses it to log the same account in again.
	 */
	private static final String PWD = "123456";
	private static final String CHAT_PWD = "CHAT_PASSWORD_PLACEHOLDER"; // the one chat password of the code
	/**
	 * Filled by chat before connect is called, so a connection whose connect or login throws is
	 * still disconnected after the test.
	 */
	private final List<XMPPConnection> others = new ArrayList<>();

	/**
	 * Runs after each test so that no other-side session outlives the test that opened it.
	 */
	@After
	public void otherDevicesOff() {
		for (XMPPConnection other : others) {
			other.disconnect();
		}
	}

	/**
	 * Runs after every test, whatever the test itself checked, and fails it unless App.cleartext
	 * comes back empty.
	 */
	@After
	public void noSessionIdOrPasswordInCleartext() throws Exception {
		assertEquals("", App.cleartext());
	}

	/** The other user's chat client, online (it sends its presence on login). */
	private XMPPConnection chat(String mobile, String resource) throws Exception {
		// 5222 is the standard XMPP client port.
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("public.chat.example", 5222));
		others.add(connection);
		connection.connect();
		// The resource tells sessions of one account apart; the last test logs the buyer's own
		// account in as tablet and then as phone to get two different app reactions.
		connection.login(mobile, CHAT_PWD, resource);
		return connection;
	}

	/** Sends as SmackOption.sendMessage does; info null sends a plain message, as any XMPP client might. */
	private static void send(XMPPConnection from, String toMobile, String body, JSONObject info) {
		// Addressed to the mobile number's JID on the chat domain and typed chat, the same shape
		// the app itself sends.
		Message message = new Message(toMobile + "@public.chat.example", Message.Type.chat);
		message.setBody(body);
		// With no info, no user_info subject is added, so the app has only the sender's address to
		// go on; the stranger test relies on this to make the app look the sender up at the
		// backend.
		if (info != null) {
			message.addSubject("user_info", info.toString());
		}
		from.sendPacket(message);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The next message the other user's client receives, while the app runs. */
	private static Message next(PacketCollector in) {
		// A one-slot array lets the lambda hand the polled message out; pollResult gives null
		// while nothing has arrived, so waitFor keeps polling until a message is there.
		Message[] got = new Message[1];
		App.waitFor("a message to the other user", () -> (got[0] = (Message) in.pollResult()) != null);
		return got[0];
	}

	private static ChatService chatService() {
		return HostContext.running(ChatService.class);
	}

	/** The texts of the list's rows, as its adapter draws them. */
	private static String rows(ListView list) {
		// Each row is built fresh through getView with no recycled view, so the text reflects the
		// adapter's data rather than what is on screen; two text messages give both bodies, each
		// followed by a line break.
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(App.texts(list.getAdapter().getView(i, null, list)));
		}
		return out.toString();
	}

	/** The seller's page, as the home list opens it, and its message button. */
	private static ChatActivity chatFromThePage(User seller, String nickname) {
		// Opened with the seller's uid and the nickname as seller_name, the two extras the chat
		// title and the message address come from in these tests.
		SellerHomePageActivity page = App.open(SellerHomePageActivity.class,
				new Intent().putExtra("uid", seller.uid).putExtra("seller_name", nickname));
		// The page's text is polled until the consult label appears, so the button is not clicked
		// before the page has loaded.
		App.waitFor("the seller's page", () -> App.texts(page).contains("咨询留言"));
		App.click(page, R.id.call_by_messge);
		return App.follow(page, ChatActivity.class);
	}

	/**
	 * msg_type is 1 for text and 3 for a photo in these tests, matching what the app's own
	 * messages are asserted to carry; img is a fixed seed path.
	 */
	private static JSONObject info(User user, String nickname, int msgType) throws Exception {
		return new JSONObject().put("msg_type", msgType).put("uid", user.uid).put("nickname", nickname).put("img",
				"/seed/avatar.png");
	}

	private static byte[] get(String url) throws Exception {
		// try-with-resources closes the stream; the whole response body is read into memory.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** A photo in the phone's gallery (DCIM), by its id. */
	private static File photo(String id) {
		// The file lives at DCIM/<id>.jpg under external storage; the media provider in the photo
		// test maps a content id to this path.
		return new File(Environment.getExternalStorageDirectory(), "DCIM/" + id + ".jpg");
	}

	/** Picks a photo in the gallery, as the album button asks. */
	private static void pick(ChatActivity chat, String id) {
		// The album button must start an ACTION_PICK for a result; the answer is a media content
		// URI whose last segment is the photo id.
		App.click(chat, R.id.album);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/" + id)));
	}

	@Test
	public void chatOpensFromTheSellersPageAndTextGoesBothWays() throws Exception {
		// The seller's connection and its collector are set up before the buyer logs in, so every
		// message the app sends to the seller is caught.
		User seller = new User().seller("周师傅");
		String buyer = App.register(PWD);
		XMPPConnection sellerChat = chat(seller.mobile, "phone");
		PacketCollector toSeller = sellerChat.createPacketCollector(new PacketTypeFilter(Message.class));
		App.logIn(buyer, PWD);
		App.waitFor("the chat login", () -> chatService().isAuthenticated());

		ChatActivity chat = chatFromThePage(seller, "周师傅");
		// The chat title shows the nickname given to the seller's page as seller_name.
		assertEquals("周师傅", text(chat.getWindow().getDecorView(), R.id.name_text));

		App.type(chat, R.id.chat_edit, "明天上午有空吗");
		App.click(chat, R.id.send_button);
		Message sent = next(toSeller);
		assertEquals("明天上午有空吗", sent.getBody());
		// The app's message must carry msg_type 1 and the buyer's uid as the backend reports it
		// for the buyer's mobile.
		JSONObject info = new JSONObject(sent.getSubject("user_info"));
		assertEquals(1, info.getInt("msg_type"));
		assertEquals(App.api("/api1/get_user_info?mobile=" + buyer).getJSONObject("data").getString("uid"), info.getString("uid"));
		// After sending, the text field is cleared.
		assertEquals("", text(chat.getWindow().getDecorView(), R.id.chat_edit));

		send(sellerChat, buyer, "有空，九点到", info(seller, "周师傅", 1));
		ListView list = App.view(chat, R.id.chat_list);
		App.waitFor("the reply in the open chat", () -> rows(list).contains("有空，九点到"));
		// Both rows are in send order: the buyer's message first, then the seller's reply.
		assertEquals("明天上午有空吗\n有空，九点到\n", rows(list));
	}

	@Test
	public void aPickedPhotoIsUploadedSentAndTheOtherSidesPhotoShowsLarge() throws Exception {
		User seller = new User().seller("吴老师");
		String buyer = App.register(PWD);
		XMPPConnection sellerChat = chat(seller.mobile, "phone");
		PacketCollector toSeller = sellerChat.createPacketCollector(new PacketTypeFilter(Message.class));
		App.logIn(buyer, PWD);
		App.waitFor("the chat login", () -> chatService().isAuthenticated());
		ChatActivity chat = chatFromThePage(seller, "吴老师");
		App.provider("media", (uri, columns, selection, args, order) -> { // the gallery: the file of each photo by its id
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// A photo with no file gives an empty cursor; photo 8 is never written, so picking it
			// yields the refusal toast.
			if (photo(uri.getLastPathSegment()).exists()) {
				cursor.addRow(new Object[] { photo(uri.getLastPathSegment()).getPath() });
			}
			return cursor;
		});
		photo("7").getParentFile().mkdirs();
		// Writes a 1600x1200 black JPEG as photo 7, the only photo that exists.
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", photo("7"));

		// the text field has the focus (kept in the activity's shadow), as the platforms of the app's time gave it on start
		shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.chat_edit));
		App.click(chat, R.id.send_img);
		pick(chat, "8");
		// Photo 8 has no file behind it, so nothing is uploaded and the toast is shown.
		assertEquals("抱歉，无法上传该类图片", App.toast());
		pick(chat, "7");
		Message sent = next(toSeller);
		assertEquals("图片", sent.getBody());
		JSONObject photo = new JSONObject(sent.getSubject("user_info"));
		// A photo message has msg_type 3, and both uploaded paths, big and small, must be
		// downloadable from the API base.
		assertEquals(3, photo.getInt("msg_type"));
		assertTrue(get(App.API + photo.getString("img_big")).length > 0);
		assertTrue(get(App.API + photo.getString("img_small")).length > 0);

		// the seller sends the photo back: the open chat shows its thumbnail, and a tap shows it large
		send(sellerChat, buyer, "图片", info(seller, "吴老师", 3).put("img_big", photo.getString("img_big"))
				.put("img_small", photo.getString("img_small")));
		ListView list = App.view(chat, R.id.chat_list);
		// Two rows: the buyer's own photo and the seller's.
		App.waitFor("the seller's photo", () -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		ImageView thumbnail = row.findViewById(R.id.chat_image);
		// The thumbnail counts as loaded once ImageLoader has set its rounded drawable.
		App.waitFor("the thumbnail", () -> thumbnail.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		thumbnail.performClick();
		ChatAlbumActivity album = App.follow(chat, ChatAlbumActivity.class);
		App.waitFor("the large photo", () -> album.findViewById(R.id.img_big).getVisibility() == View.VISIBLE);
		// The large view must have saved img_big under StringOperate.TuierPath plus the same path,
		// byte for byte equal to the server's file.
		assertArrayEquals(get(App.API + photo.getString("img_big")),
				Files.readAllBytes(new File(StringOperate.TuierPath + photo.getString("img_big")).toPath()));
	}

	@Test
	public void unreadMessagesShowInTheListAndTheBadgeUntilTheChatIsOpened() throws Exception {
		User seller = new User().seller("郑阿姨");
		String buyer = App.register(PWD);
		XMPPConnection sellerChat = chat(seller.mobile, "phone");
		// The home screen is set up before login so its badge view exists when the first message
		// arrives.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		App.logIn(buyer, PWD);
		App.waitFor("the chat login", () -> chatService().isAuthenticated());
		// closing the settings screen leaves the chat running
		Robolectric.buildActivity(PersonalSettingActivity.class).setup().destroy();

		TextView badge = App.view(home.get(), R.id.notice_text);
		send(sellerChat, buyer, "您好", info(seller, "郑阿姨", 1));
		// The badge counts unread messages: one after the first, two after the second.
		App.waitFor("the badge", () -> "1".equals(badge.getText().toString()));
		send(sellerChat, buyer, "订单已确认", info(seller, "郑阿姨", 1));
		App.waitFor("the badge", () -> "2".equals(badge.getText().toString()));
		assertEquals(View.VISIBLE, badge.getVisibility());
		NotificationManager notices = (NotificationManager) home.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// The chat notification is looked up under the id the app posts it with.
		Notification notice = shadowOf(notices).getNotification(127001);
		// The title counts both messages; the text pairs the last sender's nickname with the last
		// body.
		assertEquals("您有2条新消息", shadowOf(notice).getContentTitle());
		assertEquals("郑阿姨 : 订单已确认", shadowOf(notice).getContentText());
		// Tapping the notification must resolve to ChatActivity.
		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(),
				home.get().getPackageManager().resolveActivity(tap, 0).activityInfo.name);

		App.click(home.get(), R.id.message);
		MessageActivity messages = App.follow(home.get(), MessageActivity.class);
		ListView list = App.view(messages, R.id.message_list);
		// One row per conversation, not per message: it shows the last message and an unread count
		// of 2.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("郑阿姨", text(row, R.id.user_name_text));
		assertEquals("订单已确认", text(row, R.id.message_text));
		assertEquals("2", text(row, R.id.notice_text));
		list.performItemClick(row, 0, 0);
		ChatActivity chat = App.follow(messages, ChatActivity.class);
		// Opening the chat shows both messages in order and removes the notification.
		assertEquals("您好\n订单已确认\n", rows(App.view(chat, R.id.chat_list)));
		assertNull(shadowOf(notices).getNotification(127001));

		// The badge is hidden only after the home screen passes through pause and resume.
		home.pause().resume();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void aMessageFromAStrangerShowsTheNameAndImageTheBackendHas() throws Exception {
		User stranger = new User();
		// The stranger gets a nickname at the backend but is not made a seller, and never appears
		// in any chat beforehand.
		stranger.call("/api1/seller/add_info?nickname=" + URLEncoder.encode("小林", "UTF-8"));
		String buyer = App.register(PWD);
		App.logIn(buyer, PWD);
		App.waitFor("the chat login", () -> chatService().isAuthenticated());
		MessageActivity messages = App.open(MessageActivity.class);
		// Before any chat, the message list shows its empty text.
		assertEquals("您没有聊天记录", text(messages.getWindow().getDecorView(), R.id.loading_text));

		// Sent from a pc resource with no user_info, so the name and image must come from the
		// backend's user info for the sender.
		send(chat(stranger.mobile, "pc"), buyer, "请问还接单吗", null);
		ListView list = App.view(messages, R.id.message_list);
		App.waitFor("the new conversation", () -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("小林", text(row, R.id.user_name_text));
		assertEquals("请问还接单吗", text(row, R.id.message_text));
		ImageView image = row.findViewById(R.id.user_image);
		App.waitFor("the sender's image", () -> image.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		String img = App.api("/api1/get_user_info?mobile=" + stranger.mobile).getJSONObject("data").getString("img");
		// The image must have been loaded through ImageLoader from the image host plus the
		// backend's img path, so it is found in the memory cache under that URI.
		assertFalse(MemoryCacheUtils.findCachedBitmapsForImageUri("http://img.example" + img,
				ImageLoader.getInstance().getMemoryCache()).isEmpty());
	}

	@Test
	public void aLoginOnAnotherDeviceLogsThisOneOut() throws Exception {
		String buyer = App.register(PWD);
		App.logIn(buyer, PWD);
		App.waitFor("the chat login", () -> chatService().isAuthenticated());
		// Built on the ChatService as context, it reads the session id the app stored at login.
		UserInfoShared user = new UserInfoShared(chatService());
		String session = user.getSessionId();

		// the account's chat online elsewhere while this session stays valid: nothing changes
		chat(buyer, "tablet");
		// Three seconds give the app time to react; the session id must stay and the chat must
		// stay logged in.
		App.settle(3000);
		assertEquals(session, user.getSessionId());
		assertTrue(chatService().isAuthenticated());

		// a login on another phone ends this session at the backend, and its chat comes online
		App.api("/api1/login?mobile=" + buyer + "&pwd=" + PWD);
		// The second online session is the phone resource, after the backend login has already
		// replaced the session.
		chat(buyer, "phone");
		App.waitFor("the notice", () -> App.dialog() != null
				&& App.texts(App.dialog().getWindow().getDecorView()).contains("腿儿帐号在其他设备上登陆"));
		// The stored session id is cleared and the chat logs out before the dialog is answered.
		assertEquals("", user.getSessionId());
		App.waitFor("the chat logout", () -> !chatService().isAuthenticated());
		// Answering yes on the dialog must start MainActivity from the application context.
		App.answer(true);
		assertEquals(MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
