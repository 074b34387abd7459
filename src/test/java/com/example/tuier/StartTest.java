/*
 * Drives the app's start under Robolectric. It builds MainActivity from the package's own launcher
 * intent, follows it into the guide, and finishes the guide from page index 2. It then waits for
 * the home list to fill and checks the screen against a direct backend call. A second launch in
 * the same test must start nothing, so it depends on the state the first run left behind.
 * sellerCards is the shared measure, used both for waiting and for the final comparison.
 */
package com.example.tuier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.item.HomeItem;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the launcher opens MainActivity; the first run shows the guide, whose last page stores the version and
 * returns; the home list fills from the backend. Run alone (the README's start command), it prints the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static MainActivity launch() {
		// The intent comes from the package manager for this app's own package, so MainActivity
		// starts as the home screen would start it, not from a bare explicit intent.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() runs create, start, resume and visible, so the activity has already begun its
		// startup work when it is returned.
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	/** The seller cards the home list shows. */
	static int sellerCards(MainActivity main) {
		// The pull-to-refresh wrapper is unwrapped to reach the plain ListView whose adapter holds
		// the rows.
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.seller_list)).getRefreshableView();
		int cards = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Only HomeItem rows whose type is 1 are counted; the instanceof check skips rows of
			// any other class.
			if (item instanceof HomeItem && ((HomeItem) item).getType() == 1) {
				cards++;
			}
		}
		return cards;
	}

	@Test
	public void startsWithTheGuideOnceThenTheHomeList() throws Exception {
		MainActivity main = launch();
		GuideViewActivity guide = App.follow(main, GuideViewActivity.class);
		((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(2, false);
		App.click(guide, R.id.begin);
		assertTrue(guide.isFinishing());

		// The list is waited for rather than checked once, because it fills from the backend after
		// the activity is already set up.
		App.waitFor("the home list", () -> sellerCards(main) > 0);
		App.waitFor("the splash to hide", () -> !main.findViewById(R.id.start_page_img).isShown());
		System.out.println("First screen:\n" + App.texts(main) + "Seller cards: " + sellerCards(main));
		assertEquals("上海", App.<TextView>view(main, R.id.city_text).getText().toString());
		// Each of the three views must have a nonzero width and end within the decor view's width,
		// so none spills past the right edge.
		for (int id : new int[] {R.id.search, R.id.message, R.id.seller}) {
			View view = main.findViewById(id);
			int[] at = new int[2];
			view.getLocationOnScreen(at);
			assertTrue(main.getResources().getResourceEntryName(id) + " within the screen", view.getWidth() > 0
					&& at[0] + view.getWidth() <= main.getWindow().getDecorView().getWidth());
		}
		// The card count must equal the length of the data array the backend's index endpoint
		// returns for this query.
		assertEquals(App.api("/api1/main/index?city=%E4%B8%8A%E6%B5%B7&longitude=121.4737&latitude=31.2304")
				.getJSONArray("data").length(), sellerCards(main));

		// This launch comes after the guide was finished, so no activity may be started next and
		// the list loads straight away.
		MainActivity again = launch();
		assertNull(shadowOf(again).getNextStartedActivity());
		App.waitFor("the home list again", () -> sellerCards(again) > 0);
	}
}
