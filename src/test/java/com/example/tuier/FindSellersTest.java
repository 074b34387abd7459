package com.example.tuier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.item.CityItem;
import com.example.item.HomeItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.Places;

/** Finding sellers: the home list, the city, all sellers, the skill filter, search, the map, voice intros, follows. */
@RunWith(RobolectricTestRunner.class)
public class FindSellersTest {
	static final String SHANGHAI = "city=%E4%B8%8A%E6%B5%B7";

	@After
	public void backHome() {
		Places.setPosition(31.2304, 121.4737);
	}

	@Test
	public void homeListPullDownLocatesAgainAndReloads() {
		MainActivity main = StartTest.launch();
		PullToRefreshListView list = App.view(main, R.id.seller_list);
		App.waitFor("the home list", () -> !names(list).isEmpty());
		assertEquals("王师傅", names(list).get(0));

		Places.setPosition(31.2400, 121.4905);
		int sent = requests("/api1/main/index?");
		pull(list, true);
		App.waitFor("the list from the new place", () -> "小张".equals(names(list).get(0)));
		assertEquals(sent + 1, requests("/api1/main/index?"));
		assertFalse(list.isRefreshing());
		assertEquals("31.24", prefs("latitude"));
	}

	@Test
	public void homeListOfflineComesFromTheCacheAndPullDownSendsNothing() {
		MainActivity online = StartTest.launch();
		App.waitFor("the home list", () -> !names(App.view(online, R.id.seller_list)).isEmpty());
		List<String> shown = names(App.view(online, R.id.seller_list));

		offline();
		int sent = requests("/api1/");
		MainActivity main = StartTest.launch();
		PullToRefreshListView list = App.view(main, R.id.seller_list);
		assertEquals(shown, names(list));
		pull(list, true);
		App.settle(1000);
		assertEquals("网络不给力！", App.toast());
		assertFalse(list.isRefreshing());
		assertEquals(sent, requests("/api1/"));
	}

	@Test
	public void cityPickedBySpellingGoesBackToTheHomeListAndTheCityListIsCached() throws Exception {
		MainActivity main = StartTest.launch();
		PullToRefreshListView list = App.view(main, R.id.seller_list);
		App.waitFor("the home list", () -> !names(list).isEmpty());
		App.click(main, R.id.city_text);
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CityActivity.class.getName(), asked.intent.getComponent().getClassName());
		CityActivity picker = Robolectric.buildActivity(CityActivity.class, asked.intent).setup().get();
		ListView cities = App.view(picker, R.id.city_list);
		App.waitFor("the city list", () -> cities.getAdapter().getCount() > 2
				&& "上海".equals(((CityItem) cities.getAdapter().getItem(0)).getCity()));
		int rows = cities.getAdapter().getCount();
		List<String> hot = new ArrayList<>();
		for (CityItem item : ((CityItem) cities.getAdapter().getItem(1)).getHotCityList()) {
			hot.add(item.getCity());
		}
		assertEquals(Arrays.asList("上海", "北京", "广州", "深圳"), hot);
		View letters = App.view(picker, R.id.cityLetterListView);
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letters.getHeight() * 4.5f / 29, 0));
		App.waitFor("the B section on top", () -> "B".equals(((CityItem) cities.getAdapter()
				.getItem(cities.getFirstVisiblePosition())).getFirstSpell()));

		App.type(picker, R.id.search_edit, "bj");
		assertEquals(1, cities.getAdapter().getCount());
		cities.performItemClick(null, 0, 0);
		assertTrue(picker.isFinishing());
		shadowOf(main).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		List<String> beijing = apiNames("/api1/main/index?city=%E5%8C%97%E4%BA%AC&longitude=116.4074&latitude=39.9042");
		App.waitFor("the sellers in Beijing", () -> names(list).equals(beijing));
		assertEquals("北京", App.<TextView>view(main, R.id.city_text).getText().toString());
		assertEquals("北京", prefs("city"));
		assertEquals("116.4074", prefs("longitude"));

		int sent = requests("/api1/city_list_new");
		ListView cached = App.view(App.open(CityActivity.class), R.id.city_list);
		assertEquals(rows, cached.getAdapter().getCount());
		App.settle(500);
		assertEquals(sent, requests("/api1/city_list_new"));
	}

	// ---- support ----

	/** The nicknames on the seller cards of a list, top first. */
	static List<String> names(PullToRefreshListView list) {
		List<String> names = new ArrayList<>();
		ListView view = list.getRefreshableView();
		for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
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
		throw new AssertionError("no row of type " + type);
	}

	/** A pull on the list and its release, as the list reports it to the screen when the user pulls that way. */
	@SuppressWarnings("unchecked")
	static void pull(PullToRefreshListView list, boolean down) {
		PullToRefreshBase.Mode mode = list.getMode();
		assertTrue("the list lets the user pull " + (down ? "down" : "up"),
				down ? mode.showHeaderLoadingLayout() : mode.showFooterLoadingLayout());
		try {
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
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The requests the backend has had so far whose path starts with the given one. */
	static int requests(String path) {
		try {
			return (int) Files.readAllLines(Paths.get("target/services/backend.log")).stream()
					.filter(line -> line.contains("\"GET " + path) || line.contains("\"POST " + path)).count();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String prefs(String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString(key, null);
	}

	/** Opens the screen `from` started last, keeping its controller to move it through its life. */
	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup();
	}
}
