/*
 * Checks the seller-finding screens against the backend by driving activities under Robolectric
 * and comparing what their lists show with what the backend API answers for the same query,
 * fetched by apiNames. names and notes read HomeItems out of a list's adapter, with type 1 being
 * seller cards and types 2 and 4 text rows. pull calls the list's registered refresh listener
 * directly instead of simulating a drag. requests counts matching lines in the backend log, so a
 * test can prove an offline or cached path sent nothing by comparing counts before and after.
 * Location comes from the Places stub, which the After hook puts back after each test, and the
 * app's stored state is read through prefs.
 */
package com.example.tuier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.example.etc.DownloadVoice;
import com.example.item.CityItem;
import com.example.item.HomeItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.Places;

/** Finding sellers: the home list, the city, all sellers, the skill filter, search, the map, voice intros, follows. */
@RunWith(RobolectricTestRunner.class)
public class FindSellersTest {
	/**
	 * URL-encoded city parameter that most list paths built in these tests start with.
	 */
	static final String SHANGHAI = "city=%E4%B8%8A%E6%B5%B7";
	/**
	 * Captured when JUnit creates the instance for a test, so deviceBack restores the stub to the
	 * position the test started from.
	 */
	private final double[] device = Places.position();

	@After
	public void deviceBack() {
		// Places.setPosition takes latitude first, then longitude, as the paths built after moving
		// the device show.
		Places.setPosition(device[0], device[1]);
	}

	@After
	public void noSessionIdOrPasswordInCleartext() throws Exception {
		assertEquals("", App.cleartext());
	}

	@Test
	public void homeListPullDownLocatesAgainAndReloads() throws Exception {
		MainActivity main = StartTest.launch();
		PullToRefreshListView list = App.view(main, R.id.seller_list);
		// The first launch must match the backend's list for the default coordinates.
		List<String> here = apiNames("/api1/main/index?" + SHANGHAI + "&longitude=121.4737&latitude=31.2304");
		App.waitFor("the home list", () -> names(list).equals(here));

		// The move to 31.24, 121.4905 must give a different list, which the next assertion guards
		// so the reload is really observed.
		Places.setPosition(31.2400, 121.4905);
		List<String> there = apiNames("/api1/main/index?" + SHANGHAI + "&longitude=121.4905&latitude=31.24");
		assertFalse(there.equals(here));
		pull(list, true);
		App.waitFor("the list from the new place", () -> names(list).equals(there));
		// The refreshing state must end once the new list has loaded.
		assertFalse(list.isRefreshing());
		// The new latitude is stored as a string and reads 31.24, the same form as in the request
		// path.
		assertEquals("31.24", prefs("latitude"));
	}

	@Test
	public void homeListOfflineComesFromTheCacheAndPullDownSendsNothing() {
		MainActivity online = StartTest.launch();
		// An online launch first, so the home list is cached before the device goes offline.
		App.waitFor("the home list", () -> !names(App.view(online, R.id.seller_list)).isEmpty());
		List<String> shown = names(App.view(online, R.id.seller_list));

		offline();
		// Request count taken before the offline launch; it must not grow afterwards.
		int sent = requests("/api1/main/index");
		MainActivity main = StartTest.launch();
		PullToRefreshListView list = App.view(main, R.id.seller_list);
		// Offline, the new home screen shows exactly the cached names.
		assertEquals(shown, names(list));
		pull(list, true);
		App.settle(1000);
		// The pull gives the network toast and ends the refreshing state without a request.
		assertEquals("网络不给力！", App.toast());
		assertFalse(list.isRefreshing());
		assertEquals(sent, requests("/api1/main/index"));
	}

	@Test
	public void cityPickedBySpellingGoesBackToTheHomeListAndTheCityListIsCached() throws Exception {
		MainActivity main = StartTest.launch();
		PullToRefreshListView list = App.view(main, R.id.seller_list);
		App.waitFor("the home list", () -> !names(list).isEmpty());
		App.click(main, R.id.city_text);
		// Tapping the city starts CityActivity for a result.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CityActivity.class.getName(), asked.intent.getComponent().getClassName());
		CityActivity picker = Robolectric.buildActivity(CityActivity.class, asked.intent).setup().get();
		ListView cities = App.view(picker, R.id.city_list);
		// Waits until the loading layout is gone and the first row is the current city.
		App.waitFor("the city list", () -> !App.view(picker, R.id.loading_layout).isShown()
				&& "上海".equals(((CityItem) cities.getAdapter().getItem(0)).getCity()));
		int rows = cities.getAdapter().getCount();
		List<String> hot = new ArrayList<>();
		// The second row carries the hot cities as a nested list.
		for (CityItem item : ((CityItem) cities.getAdapter().getItem(1)).getHotCityList()) {
			hot.add(item.getCity());
		}
		assertEquals(Arrays.asList("上海", "北京", "广州", "深圳"), hot);
		View letters = App.view(picker, R.id.cityLetterListView);
		// A touch partway down the letter bar must scroll the list so the B section is first on
		// screen.
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letters.getHeight() * 4.5f / 29, 0));
		App.waitFor("the B section on top", () -> "B".equals(((CityItem) cities.getAdapter()
				.getItem(cities.getFirstVisiblePosition())).getFirstSpell()));

		App.type(picker, R.id.search_edit, "bj");
		// Typing a spelling filters the list down to one row.
		assertEquals(1, cities.getAdapter().getCount());
		cities.performItemClick(null, 0, 0);
		assertTrue(picker.isFinishing());
		// The picker was built on its own, so its result code and intent are handed to the home
		// screen by hand.
		shadowOf(main).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		List<String> beijing = apiNames("/api1/main/index?city=%E5%8C%97%E4%BA%AC&longitude=116.4074&latitude=39.9042");
		App.waitFor("the sellers in Beijing", () -> names(list).equals(beijing));
		assertEquals("北京", App.<TextView>view(main, R.id.city_text).getText().toString());
		// Picking a city stores its name and coordinates in the preferences the home list is built
		// from.
		assertEquals("北京", prefs("city"));
		assertEquals("116.4074", prefs("longitude"));

		// Reopening the picker must show the same number of rows from the cache, with no new city
		// list request even after half a second.
		int sent = requests("/api1/city_list_new");
		ListView cached = App.view(App.open(CityActivity.class), R.id.city_list);
		assertEquals(rows, cached.getAdapter().getCount());
		App.settle(500);
		assertEquals(sent, requests("/api1/city_list_new"));
	}

	@Test
	public void allSellersFromTheSeeAllRowNearbyAndRecommendedBySort() throws Exception {
		// seeAll returns the home screen that started HomeActivity; follow opens it.
		HomeActivity all = App.follow(seeAll(), HomeActivity.class);
		assertEquals("筛选", App.<TextView>view(all, R.id.screen).getText().toString());
		String where = "?" + SHANGHAI + "&skill_name=&latitude=31.2304&longitude=121.4737&page=1";
		List<String> byDistance = apiNames("/api1/main/index/distance" + where);
		// Page 0 is nearby sellers, sorted by distance by default.
		App.waitFor("nearby sellers by distance", () -> names(shown(all, 0)).equals(byDistance));
		assertEquals(Arrays.asList("没有更多了"), notes(shown(all, 0)));
		// The nearby list only allows pulling down, since all its results fit in one page.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, shown(all, 0).getMode());

		// The good rate button re-sorts the nearby page, which must differ from the distance
		// order.
		tab(all, 0).findViewById(R.id.good_rate_button).performClick();
		List<String> byRate = apiNames("/api1/main/index/good_rate" + where);
		assertFalse(byRate.equals(byDistance));
		App.waitFor("nearby sellers by good rate", () -> names(shown(all, 0)).equals(byRate));

		// The recommend tab brings up pager page 1 with its own list.
		App.click(all, R.id.recommend_index);
		List<String> recommended = apiNames("/api1/main/recommend/distance" + where);
		assertFalse(recommended.equals(byDistance));
		App.waitFor("recommended sellers", () -> names(shown(all, 1)).equals(recommended));

		// After a rotation, page 1 must still show the recommended list and its header row of
		// three sort buttons.
		HomeActivity rotated = App.rotate(all);
		App.waitFor("recommended sellers after a rotation", () -> names(shown(rotated, 1)).equals(recommended));
		assertEquals(3, tab(rotated, 1).<ViewGroup>findViewById(R.id.home_screen).getChildCount());
	}

	@Test
	public void skillFilterFromAHotTileNarrowsTheListAndAllClearsIt() throws Exception {
		MainActivity main = StartTest.launch();
		App.waitFor("the home list", () -> !names(App.view(main, R.id.seller_list)).isEmpty());
		// A hot tile on the home screen starts HomeActivity with a skill already chosen; start
		// keeps the controller so the screen can be paused and resumed later.
		main.findViewById(R.id.furniture).performClick();
		ActivityController<HomeActivity> home = start(main, HomeActivity.class);
		HomeActivity all = home.get();
		String where = "?" + SHANGHAI + "&latitude=31.2304&longitude=121.4737&page=1&skill_name=";
		// The skill is sent as skill_name, appended after the empty parameter in where.
		List<String> fitters = apiNames("/api1/main/index/distance" + where + "%E5%AE%B6%E5%85%B7%E5%AE%89%E8%A3%85");
		assertEquals("家具安装", App.<TextView>view(all, R.id.screen).getText().toString());
		App.waitFor("the sellers who fit furniture", () -> names(shown(all, 0)).equals(fitters));

		ShadowActivity.IntentForResult asked = filter(all);
		ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class, asked.intent).setup().get();
		assertEquals("您当前选择的技能是——家具安装", App.<TextView>view(screen, R.id.screen_text).getText().toString());
		ListView groups = App.view(screen, R.id.skills_list);
		// Waits until there is more than one skill group, so group 1 can be opened.
		App.waitFor("the skill groups", () -> groups.getAdapter() != null && groups.getAdapter().getCount() > 1);
		groups.getChildAt(1).findViewById(R.id.skills_layout).performClick();
		ListView skills = App.view(screen, R.id.skill_name_list);
		App.waitFor("the skills of the second group", () -> skills.getAdapter() != null);
		assertEquals("各类维修", ((Map<?, ?>) skills.getAdapter().getItem(0)).get("skill_name"));
		// Row 1 of the second group's skills is picked; the test expects it to be computer repair.
		skills.performItemClick(null, 1, 1);
		assertTrue(screen.isFinishing());
		// The result is handed over by hand, then the screen goes through pause and resume before
		// the new list is expected.
		shadowOf(all).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		home.pause().resume();
		List<String> repairers = apiNames("/api1/main/index/distance" + where + "%E7%94%B5%E8%84%91%E7%BB%B4%E4%BF%AE");
		assertEquals("电脑维修", App.<TextView>view(all, R.id.screen).getText().toString());
		App.waitFor("the sellers who repair computers", () -> names(shown(all, 0)).equals(repairers));

		// The category list must be fetched only once: the second filter screen makes no new
		// request.
		int sent = requests("/api1/get_category_list");
		asked = filter(all);
		screen = Robolectric.buildActivity(ScreenActivity.class, asked.intent).setup().get();
		// The all-skills button clears the filter, so the button reads 筛选 again and the list is
		// unfiltered.
		App.click(screen, R.id.all_skills);
		shadowOf(all).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		home.pause().resume();
		List<String> everyone = apiNames("/api1/main/index/distance" + where);
		assertEquals("筛选", App.<TextView>view(all, R.id.screen).getText().toString());
		App.waitFor("all sellers again", () -> names(shown(all, 0)).equals(everyone));
		assertEquals(sent, requests("/api1/get_category_list"));
	}

	@Test
	public void nearbyMapShowsTheListedSellersAndACardOpensTheSellerPage() throws Exception {
		HomeActivity all = App.follow(seeAll(), HomeActivity.class);
		App.waitFor("nearby sellers", () -> names(shown(all, 0)).size() > 1);
		List<String> listed = names(shown(all, 0));
		tab(all, 0).findViewById(R.id.map).performClick();
		NearbySellersActivity nearby = App.follow(all, NearbySellersActivity.class);
		AMap map = App.<MapView>view(nearby, R.id.map_view).getMap();
		// One marker per seller listed on the nearby page.
		assertEquals(listed.size(), map.getMarkers().size());

		JSONObject seller = App.api("/api1/main/index?" + SHANGHAI).getJSONArray("data").getJSONObject(0);
		// Marker titles hold seller uids, which is how the first seller of the home list is found.
		Marker marker = map.getMarkers().stream().filter(m -> m.getTitle().equals(seller.optString("uid"))).findFirst().get();
		assertTrue(map.clickMarker(marker));
		assertEquals(View.VISIBLE, App.view(nearby, R.id.info_layout).getVisibility());
		assertEquals(seller.getString("nickname"), App.<TextView>view(nearby, R.id.nickname_text).getText().toString());
		// The card shows the price as a whole number of yuan per hour.
		assertEquals("￥" + seller.getLong("price") + "元/每小时", App.<TextView>view(nearby, R.id.price_text).getText().toString());
		App.click(nearby, R.id.detail_layout);
		Intent page = shadowOf(nearby).getNextStartedActivity();
		assertEquals(SellerHomePageActivity.class.getName(), page.getComponent().getClassName());
		// The card's detail opens the seller's page with that seller's uid.
		assertEquals(seller.getString("uid"), page.getStringExtra("uid"));
	}

	@Test
	public void searchShowsMatchingSellersSearchesAgainInPlaceAndKeepsTheKeywords() throws Exception {
		SearchActivity search = App.follow(homeThen(R.id.search), SearchActivity.class);
		App.type(search, R.id.search_edit, "维修");
		// With text in the field, the right-hand button reads 搜索 and starts the search.
		assertEquals("搜索", App.<TextView>view(search, R.id.clear_search_text).getText().toString());
		App.click(search, R.id.clear_search_text);
		SearchResultActivity result = App.follow(search, SearchResultActivity.class);
		PullToRefreshListView list = App.view(result, R.id.seller_list);
		// The expected results must hold more than one seller, so the comparison checks order as
		// well.
		List<String> found = apiNames("/api1/main/search?" + SHANGHAI + "&keyword=%E7%BB%B4%E4%BF%AE&page=1");
		assertTrue(found.size() > 1);
		App.waitFor("the sellers found", () -> names(list).equals(found));
		assertEquals(Arrays.asList("没有更多了"), notes(list));

		EditText keyword = App.view(result, R.id.search_edit);
		keyword.setText("潜水");
		// Focus is set in the shadow so the IME search action is handled as from the keyboard.
		shadowOf(result).setCurrentFocus(keyword);
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TextView error = App.view(result, R.id.error_text);
		// A keyword with no match shows the error text in place, without leaving the result
		// screen.
		App.waitFor("the empty state", () -> error.isShown());
		assertEquals("抱歉，未找到您想要的结果！", error.getText().toString());

		SearchActivity again = App.open(SearchActivity.class);
		ListView history = App.view(again, R.id.history_list);
		// History lists the newest keyword first; tapping row 1 searches the older keyword again.
		assertEquals("潜水\n维修\n", App.texts(history));
		history.performItemClick(null, 1, 1);
		assertEquals("维修", shadowOf(again).getNextStartedActivity().getStringExtra("message"));
	}

	@Test
	public void searchWithBlanksOrOfflineSendsNothingAndAnEmptyKeywordCancels() {
		SearchActivity search = App.follow(homeThen(R.id.search), SearchActivity.class);
		int sent = requests("/api1/main/search");
		// Blank-only text starts nothing.
		App.type(search, R.id.search_edit, "   ");
		App.click(search, R.id.clear_search_text);
		assertNull(shadowOf(search).getNextStartedActivity());

		offline();
		App.type(search, R.id.search_edit, "维修");
		App.click(search, R.id.clear_search_text);
		// Offline, a search shows the network toast, starts nothing and is not added to history.
		assertEquals("网络不给力！", App.toast());
		assertNull(shadowOf(search).getNextStartedActivity());
		assertEquals("", App.texts(App.view(App.open(SearchActivity.class), R.id.history_list)));

		App.type(search, R.id.search_edit, "");
		// With an empty field the button reads 取消 and closes the screen.
		assertEquals("取消", App.<TextView>view(search, R.id.clear_search_text).getText().toString());
		App.click(search, R.id.clear_search_text);
		assertTrue(search.isFinishing());
		App.settle(500);
		// Across all three cases no search request reached the backend.
		assertEquals(sent, requests("/api1/main/search"));
	}

	@Test
	public void voiceIntroIsFetchedAndPlaysWhileTheButtonAnimates() throws Exception {
		MainActivity main = StartTest.launch();
		App.waitFor("the home list", () -> !names(App.view(main, R.id.seller_list)).isEmpty());
		File saved = new File(DownloadVoice.VoicePath, "voice.mp3");
		List<MediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created is recorded, so the test can check exactly one was made and is
		// playing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Registers a 1000 ms duration for the saved path so the shadow player can prepare and
		// play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

		main.findViewById(R.id.voice_img).performClick();
		App.waitFor("the voice playing", () -> players.size() == 1 && players.get(0).isPlaying());
		// The downloaded file must equal the seed voice byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/seed/voice.mp3")), Files.readAllBytes(saved.toPath()));
		App.waitFor("the button animating", () -> main.findViewById(R.id.voice_image).getBackground() instanceof AnimationDrawable);
		assertTrue(((AnimationDrawable) main.findViewById(R.id.voice_image).getBackground()).isRunning());

		// Idling two seconds, past the 1000 ms duration, lets playback end so the button stops
		// animating.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		App.waitFor("the button still", () -> !(main.findViewById(R.id.voice_image).getBackground() instanceof AnimationDrawable));
	}

	@Test
	public void followingListShowsTheFollowedSellerItsEmptyTextAndOfflineSendsNothing() throws Exception {
		String mobile = App.register("123456");
		App.logIn(mobile, "123456");
		PersonalCenterActivity center = App.open(PersonalCenterActivity.class);
		App.click(center, R.id.attention_layout);
		AttentionActivity none = App.follow(center, AttentionActivity.class);
		// A new user's following list shows the empty text.
		App.waitFor("the empty text", () -> "您还没关注任何商家".equals(App.<TextView>view(none, R.id.loading_text).getText().toString()));

		JSONObject seller = App.api("/api1/main/index?" + SHANGHAI).getJSONArray("data").getJSONObject(0);
		// The follow is made through the API with the session id the app stored at login.
		App.api("/api1/main/follow/" + seller.getString("uid") + "?sessionid=" + prefs("sessionid"));
		App.click(center, R.id.attention_layout);
		AttentionActivity following = App.follow(center, AttentionActivity.class);
		PullToRefreshListView list = App.view(following, R.id.attention_list);
		App.waitFor("the followed seller", () -> names(list).equals(Arrays.asList(seller.optString("nickname"))));
		assertEquals(View.GONE, App.view(following, R.id.loading_layout).getVisibility());
		// One followed seller fits one page, so the end row shows.
		assertEquals(Arrays.asList("没有更多了"), notes(list));

		offline();
		int sent = requests("/api1/personal/get_following");
		AttentionActivity offline = App.open(AttentionActivity.class);
		// Offline, the following screen shows the network text and sends no request.
		assertEquals("网络不给力！", App.<TextView>view(offline, R.id.loading_text).getText().toString());
		App.settle(500);
		assertEquals(sent, requests("/api1/personal/get_following"));
	}

	@Test
	public void listsLoadTheNextPageOnPullUp() throws Exception {
		List<String> sellers = hangzhouSellers();
		// Sets the stored city and coordinates, so HomeActivity queries the Hangzhou sellers.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putString("city", "杭州")
				.putString("latitude", "30.2741").putString("longitude", "120.1551").commit();
		String where = "?city=%E6%9D%AD%E5%B7%9E&skill_name=&latitude=30.2741&longitude=120.1551&page=";
		List<String> byDistance = apiNames("/api1/main/index/distance" + where + 1);
		byDistance.addAll(apiNames("/api1/main/index/distance" + where + 2));
		// Page 1 and page 2 together must hold all thirteen sellers.
		assertEquals(sellers.size(), byDistance.size());
		HomeActivity all = App.open(HomeActivity.class);
		// The all-sellers list pages by ten: ten rows first, the other three after a pull up.
		App.waitFor("the first page", () -> names(shown(all, 0)).size() == 10);
		pull(shown(all, 0), false);
		App.waitFor("the second page", () -> names(shown(all, 0)).equals(byDistance));
		assertEquals(Arrays.asList("没有更多了"), notes(shown(all, 0)));

		SearchResultActivity found = App.open(SearchResultActivity.class, new Intent().putExtra("message", "陪练"));
		PullToRefreshListView list = App.view(found, R.id.seller_list);
		App.waitFor("the first page found", () -> names(list).size() == 10);
		pull(list, false);
		App.waitFor("the second page found", () -> names(list).size() == sellers.size());
		assertEquals(Arrays.asList("没有更多了"), notes(list));
		// After the last page, the search list disables pulling altogether.
		assertEquals(PullToRefreshBase.Mode.DISABLED, list.getMode());

		String mobile = App.register("123456");
		App.logIn(mobile, "123456");
		for (String uid : sellers) {
			App.api("/api1/main/follow/" + uid + "?sessionid=" + prefs("sessionid"));
		}
		ActivityController<AttentionActivity> following = Robolectric.buildActivity(AttentionActivity.class).setup();
		PullToRefreshListView followed = App.view(following.get(), R.id.attention_list);
		// The following list pages by twelve: twelve rows, then one more after a pull up.
		App.waitFor("the first page followed", () -> names(followed).size() == 12);
		pull(followed, false);
		App.waitFor("the second page followed", () -> names(followed).size() == sellers.size());
		assertEquals(Arrays.asList("没有更多了"), notes(followed));
		// Going back to the screen reloads page 1 and drops the end row, and paging works again
		// from there.
		following.pause().stop().restart().start().resume(); // back from a seller's page
		App.waitFor("the first page followed again", () -> names(followed).size() == 12 && notes(followed).isEmpty());
		pull(followed, false);
		App.waitFor("the second page followed again", () -> names(followed).size() == sellers.size());
	}

	// ---- support ----

	private static List<String> hangzhouUids;

	/** Thirteen sellers in Hangzhou named 陪练…, made through the backend's API once a run: over a page of any list. */
	static List<String> hangzhouSellers() throws Exception {
		// Static, so the sellers are made once per test run and shared by every test that asks.
		if (hangzhouUids == null) {
			hangzhouUids = new ArrayList<>();
			for (int i = 1; i <= 13; i++) {
				User seller = new User().seller("陪练" + i);
				// Seller i gets latitude 30.27 + i/1000, e.g. 30.271 for i = 1 up to 30.283 for i
				// = 13, so no two share a position.
				seller.call("/api1/seller/set_address?city=%E6%9D%AD%E5%B7%9E&location_desc=x&latitude="
						+ (30.27 + i / 1000.0) + "&longitude=120.15");
				hangzhouUids.add(seller.uid);
			}
		}
		return hangzhouUids;
	}

	/** The home screen with its list loaded, after a tap on one of its views. */
	static MainActivity homeThen(int view) {
		MainActivity main = StartTest.launch();
		App.waitFor("the home list", () -> !names(App.view(main, R.id.seller_list)).isEmpty());
		// Drains every activity started so far, including the first-run guide, so the next started
		// activity is the one the tap opens.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the first-run guide, left aside here
		}
		App.click(main, view);
		return main;
	}

	/** The home list's "查看全部" row tapped; returns the home screen that started the next one. */
	static MainActivity seeAll() {
		MainActivity main = StartTest.launch();
		PullToRefreshListView list = App.view(main, R.id.seller_list);
		// Waits for the 查看全部 row; it is the first item of type 4, which tapRow taps.
		App.waitFor("the home list", () -> notes(list).contains("查看全部"));
		tapRow(list, 4);
		return main;
	}

	/** The filter button tapped on the all-sellers screen; the screen it asked for a result. */
	static ShadowActivity.IntentForResult filter(HomeActivity all) {
		App.click(all, R.id.screen);
		ShadowActivity.IntentForResult asked = shadowOf(all).getNextStartedActivityForResult();
		assertEquals(ScreenActivity.class.getName(), asked.intent.getComponent().getClassName());
		return asked;
	}

	/** The view of the all-sellers pager's page (0 nearby, 1 recommended), or null before it is made. */
	static View tab(HomeActivity all, int page) {
		// FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so this
		// finds a page only once the pager has made it.
		Fragment tab = all.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page);
		return tab == null ? null : tab.getView();
	}

	/** The seller list the page shows (its sort tab that is not hidden). */
	static PullToRefreshListView shown(HomeActivity all, int page) {
		Fragment tab = all.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page);
		// getFragments may hold null entries; the first shown child fragment with a view is the
		// sort tab on screen.
		for (Fragment sort : tab == null ? new ArrayList<Fragment>() : tab.getChildFragmentManager().getFragments()) {
			if (sort != null && !sort.isHidden() && sort.getView() != null) {
				return sort.getView().findViewById(R.id.seller_list);
			}
		}
		return null;
	}

	/** The nicknames on the seller cards of a list, top first. */
	static List<String> names(PullToRefreshListView list) {
		List<String> names = new ArrayList<>();
		// A null list gives an empty list, so waits that call shown() before the page exists keep
		// waiting instead of throwing.
		if (list == null) {
			return names;
		}
		ListView view = list.getRefreshableView();
		for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
			// Only type 1 items are seller cards; the text rows are skipped here and read by
			// notes.
			if (item instanceof HomeItem && ((HomeItem) item).getType() == 1) {
				names.add(((HomeItem) item).getNickName());
			}
		}
		return names;
	}

	/** The nicknames of the sellers the backend answers for a list path. */
	static List<String> apiNames(String path) throws Exception {
		List<String> names = new ArrayList<>();
		JSONArray data = App.api(path).getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			names.add(data.getJSONObject(i).getString("nickname"));
		}
		return names;
	}

	/** The text rows (type 2, 4) of a list. */
	static List<String> notes(PullToRefreshListView list) {
		List<String> notes = new ArrayList<>();
		ListView view = list.getRefreshableView();
		for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
			if (item instanceof HomeItem && (((HomeItem) item).getType() == 2 || ((HomeItem) item).getType() == 4)) {
				notes.add(((HomeItem) item).getMsg());
			}
		}
		return notes;
	}

	/** Taps the first row of a list whose item has the type, as a user would. */
	static void tapRow(PullToRefreshListView list, int type) {
		ListView view = list.getRefreshableView();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
			if (item instanceof HomeItem && ((HomeItem) item).getType() == type) {
				view.performItemClick(null, i, i);
				return;
			}
		}
		// Fails the test when no row has the type, rather than tapping nothing.
		throw new AssertionError("no row of type " + type);
	}

	/** A pull on the list and its release, as the list reports it to the screen when the user pulls that way. */
	@SuppressWarnings("unchecked")
	static void pull(PullToRefreshListView list, boolean down) {
		PullToRefreshBase.Mode mode = list.getMode();
		// Fails unless the list's mode lets the user pull that way: pulling down needs a header,
		// pulling up a footer.
		assertTrue("the list lets the user pull " + (down ? "down" : "up"),
				down ? mode.showHeaderLoadingLayout() : mode.showFooterLoadingLayout());
		try {
			// The listener is private to the pull-to-refresh library, so it is read by reflection
			// and called as a real pull would call it.
			Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
			field.setAccessible(true);
			PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) field
					.get(list);
			list.setRefreshing(false);
			if (down) {
				listener.onPullDownToRefresh(list);
			} else {
				listener.onPullUpToRefresh(list);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The device loses its network. */
	static void offline() {
		// With no active network info, the app's connectivity check sees no network.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The requests the backend has had so far whose path starts with the given one. */
	static int requests(String path) {
		try {
			// Counts access-log lines whose quoted GET or POST starts with the path; it is a
			// prefix match, so /api1/main/index also counts /api1/main/index/distance requests.
			return (int) Files.readAllLines(Paths.get("target/services/backend.log")).stream()
					.filter(line -> line.contains("\"GET " + path) || line.contains("\"POST " + path)).count();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String prefs(String key) {
		// The app's userInfo preferences opened in private mode; a key that was never stored gives
		// null.
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString(key, null);
	}

	/** Opens the screen `from` started last, keeping its controller to move it through its life. */
	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> expected) {
		// Fails the test unless the last started activity is the expected screen, then builds it
		// from that intent and runs it through setup.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup();
	}
}
