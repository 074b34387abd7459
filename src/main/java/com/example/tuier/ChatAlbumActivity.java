/*
 * Shows one chat image. It reads the small and big image URLs from the launching intent's extras
 * under IMG_SMALL_URL and IMG_BIG_URL, then places an AlbumFragment built from them into
 * option_layout. The back button finishes the activity.
 */
package com.example.tuier;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.example.fragment.AlbumFragment;

public class ChatAlbumActivity extends FragmentActivity {

	public static final String IMG_SMALL_URL = "img_small_url";
	public static final String IMG_BIG_URL = "img_big_url";

	private AlbumFragment albumFragment;

	private Button back;

	private String imgSmallUrl;
	private String imgBigUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_album);

		initValues();
	}

	private void initValues() {
		FragmentTransaction fragmentManager = getSupportFragmentManager()
				.beginTransaction();

		// If the intent carries no extras, getExtras returns null, the exception is caught, and
		// both URLs reach the fragment as null.
		try {
			imgSmallUrl = this.getIntent().getExtras().getString(IMG_SMALL_URL);
			imgBigUrl = this.getIntent().getExtras().getString(IMG_BIG_URL);
		} catch (Exception e) {
			e.printStackTrace();
		}

		back = (Button) this.findViewById(R.id.back);

		back.setOnClickListener(listenerBack);

		System.out.println(imgSmallUrl);
		// The fragment is created directly with the URLs and 0 as constructor arguments, not from
		// an arguments bundle.
		albumFragment = new AlbumFragment(imgSmallUrl, imgBigUrl, 0);
		fragmentManager.replace(R.id.option_layout, albumFragment);
		fragmentManager.commit();
	}

	private android.view.View.OnClickListener listenerBack = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
