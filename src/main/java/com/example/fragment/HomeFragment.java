/*
 * Hosts three tabs for either the nearby or the recommended feed; each tab's child list loads from
 * a base URL plus the suffix distance, good_rate or service_count. The type constructor stores
 * type and the base URL in the arguments, onCreateView reads them back, and initValues creates the
 * three HomeScreenFragment children. A tab button shows its child, hides the others, slides the
 * cursor via changeCurentLine and refreshes that child. currIndex records the visible tab and is
 * shared by these listeners, refreshList and the map button, which opens NearbySellersActivity
 * with an order_by code for the current feed and tab.
 */
package com.example.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.example.tuier.NearbySellersActivity;
import com.example.tuier.R;

@SuppressLint("ValidFragment")
public class HomeFragment extends Fragment{
	private HomeScreenFragment distanceFragment;
	private HomeScreenFragment goodRateFragment;
	private HomeScreenFragment serviceCountFragment;
	
	private Button distanceButton;
	private Button goodRateButton;
	private Button serviceCountButton;
	private ImageView mapImageView;
	public static final String URL_NEARBY = "/api1/main/index/";
	public static final String URL_RECOMMENT = "/api1/main/recommend/";
	public final String URL_DISTANCE = "distance";
	public final String URL_GOOD_RATE = "good_rate";
	public final String URL_SERVICE_COUNT = "service_count";
	private View rootView;
	private Context context;
	private ImageView cursor;
	private int cursorWidth;
	private int offset = 0;
	private int currIndex = 0;
	private int type;
	public static final int TYPE_NEARBY = 0;
	public static final int TYPE_RECOMMENT = 1;
	private String baseUrl;
	public HomeFragment(){
		
	}
	
	/**
	 * Putting type and baseUrl into the arguments lets onCreateView recover them when the system
	 * recreates this fragment through the no-argument constructor. Example: TYPE_NEARBY gives the
	 * host plus URL_NEARBY, and the distance child then gets that string plus distance.
	 */
	public HomeFragment(int type){
		switch (type){
		case TYPE_NEARBY:
			baseUrl = "http://api.example"+URL_NEARBY;
			break;
		case TYPE_RECOMMENT:
			baseUrl = "http://api.example"+URL_RECOMMENT;
			break;
		}
		this.type = type;
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("baseUrl", baseUrl);
		setArguments(args);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reading the arguments rather than the fields keeps type and baseUrl set after
		// recreation, when the fields start at zero and null.
		type = getArguments().getInt("type");
		baseUrl = getArguments().getString("baseUrl");
		rootView = inflater.inflate(R.layout.fragment_home, container, false);	
		initValues();
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the map button that listenerMap disabled, then reloads only the tab that was
		// visible.
		mapImageView.setEnabled(true);
		refreshList();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void initValues(){
		context = getActivity();
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Child ids 1–3 belong to the nearby feed and 4–6 to the recommended one; any other type
		// falls through to the default and uses 4–6.
		switch (type){
		//附近
		case TYPE_NEARBY:
			distanceFragment = new HomeScreenFragment(1, baseUrl+URL_DISTANCE);
			goodRateFragment = new HomeScreenFragment(2, baseUrl+URL_GOOD_RATE);
			serviceCountFragment = new HomeScreenFragment(3, baseUrl+URL_SERVICE_COUNT);
			break;
		//推荐
		case TYPE_RECOMMENT:
			default:
				distanceFragment = new HomeScreenFragment(4, baseUrl+URL_DISTANCE);
				goodRateFragment = new HomeScreenFragment(5, baseUrl+URL_GOOD_RATE);
				serviceCountFragment = new HomeScreenFragment(6, baseUrl+URL_SERVICE_COUNT);
		}
		
		distanceButton = (Button)rootView.findViewById(R.id.distance_button);
		goodRateButton = (Button)rootView.findViewById(R.id.good_rate_button);
		serviceCountButton = (Button)rootView.findViewById(R.id.service_count_button);
		mapImageView = (ImageView)rootView.findViewById(R.id.map);
		
		// All three children share one container and are switched with show/hide, so each keeps
		// its view and state instead of being recreated; distance is the first visible tab. Replace
		// first removes the children that the child manager restored after a rotation.
		ft.replace(R.id.home_screen, distanceFragment);
		ft.add(R.id.home_screen, goodRateFragment);
		ft.add(R.id.home_screen, serviceCountFragment);
		ft.show(distanceFragment);
		ft.hide(goodRateFragment);
		ft.hide(serviceCountFragment);
		ft.commit();
		
		distanceButton.setOnClickListener(listenerDistance);
		goodRateButton.setOnClickListener(listenerGoodRate);
		serviceCountButton.setOnClickListener(listenerServiceCount);
		mapImageView.setOnClickListener(listenerMap);
		
		initImageView();
	}
	
	/**
	 * Refreshes only the child at currIndex; the null checks skip a child that has not been
	 * created yet.
	 */
	public void refreshList(){
		switch(currIndex){
		case 0:
			if(null!=distanceFragment)	distanceFragment.refresh();
			break;
		case 1:
			if(null!=goodRateFragment)	goodRateFragment.refresh();
			break;
		case 2:
			if(null!=serviceCountFragment)	serviceCountFragment.refresh();
			break;
		}
	}
	private void initImageView(){
		cursor = (ImageView) rootView.findViewById(R.id.cursor);
		RelativeLayout.LayoutParams cursorParam = (RelativeLayout.LayoutParams) cursor.getLayoutParams();
		LinearLayout.LayoutParams distanceParams = (LinearLayout.LayoutParams) distanceButton.getLayoutParams();
		LinearLayout.LayoutParams goodRateParams = (LinearLayout.LayoutParams) goodRateButton.getLayoutParams();
		LinearLayout.LayoutParams serviceCountParams = (LinearLayout.LayoutParams) serviceCountButton.getLayoutParams();
		
		WindowManager wm = getActivity().getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        
        float density = context.getResources().getDisplayMetrics().density;
        // Each tab and the cursor get a third of the screen width after 45dp, converted to pixels
        // with rounding, is subtracted. Example: 1080 px at density 3 gives (1080 - 135.5) / 3 =
        // 314.8, truncated to 314.
        cursorWidth = (int)((width-(45*density+0.5f))/3); //计算控件宽度
       
        distanceParams.width = cursorWidth;
        goodRateParams.width = cursorWidth;
        serviceCountParams.width = cursorWidth;
        cursorParam.width = cursorWidth;
        distanceButton.setLayoutParams(distanceParams);
        goodRateButton.setLayoutParams(goodRateParams);
        serviceCountButton.setLayoutParams(serviceCountParams);
        cursor.setLayoutParams(cursorParam);
	}
	
	private View.OnClickListener listenerDistance = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			// changeCurentLine must run before currIndex changes, because it compares the old
			// index with the clicked one to pick the animation's start.
			changeCurentLine(0);
			currIndex = 0;
			ft.show(distanceFragment);
			ft.hide(goodRateFragment);
			ft.hide(serviceCountFragment);
			ft.commit();
			distanceFragment.refresh();
		}
		
	};
	
	private View.OnClickListener listenerGoodRate = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			changeCurentLine(1);
			currIndex = 1;
			ft.hide(distanceFragment);
			ft.show(goodRateFragment);
			ft.hide(serviceCountFragment);
			ft.commit();
			goodRateFragment.refresh();
		}
		
	};
	
	private View.OnClickListener listenerServiceCount = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			changeCurentLine(2);
			currIndex = 2;
			ft.hide(distanceFragment);
			ft.hide(goodRateFragment);
			ft.show(serviceCountFragment);
			ft.commit();
			serviceCountFragment.refresh();
		}
		
	};
	
	private View.OnClickListener listenerMap = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), NearbySellersActivity.class);
			// Disabled until onResume re-enables it, so further taps before the new activity
			// appears start nothing.
			mapImageView.setEnabled(false);
			switch (type){
			// Any other type sends no order_by.
			case TYPE_NEARBY:
				// order_by carries the same number as the visible child's first constructor
				// argument: 1–3 for nearby, 4–6 for recommended.
				switch (currIndex){
				case 0:
					intent.putExtra("order_by", 1);
					break;
				case 1:
					intent.putExtra("order_by", 2);
					break;
				case 2:
					intent.putExtra("order_by", 3);
					break;
				}
				break;
			case TYPE_RECOMMENT:
				switch (currIndex){
				case 0:
					intent.putExtra("order_by", 4);
					break;
				case 1:
					intent.putExtra("order_by", 5);
					break;
				case 2:
					intent.putExtra("order_by", 6);
					break;
				}
				break;
			}
			startActivity(intent);
		}
		
	};
	
	/**
	 * Slides the cursor from the old tab to the clicked one and does nothing when they are equal.
	 * Offsets are measured from the cursor's laid-out position under the first tab, and one tab
	 * step is cursorWidth + 2 px. Example: cursorWidth 314 gives one = 316 and two = 632, so going
	 * from tab 0 to tab 2 animates x from offset (0) to 632.
	 */
	public void changeCurentLine(int clickIndex){
		int one = cursorWidth+2;
		int two = one*2;
		Animation animation = null;
		
		if(currIndex != clickIndex){
				
			switch(clickIndex){
				case 0:
					if(currIndex == 1){
						animation = new TranslateAnimation(one, 0, 0, 0);
					}else if(currIndex == 2){
						animation = new TranslateAnimation(two, 0, 0, 0);
					}
					break;
				case 1:
					if(currIndex == 0){
						animation = new TranslateAnimation(offset, one, 0, 0);
					}else if(currIndex == 2){
						animation = new TranslateAnimation(two, one, 0, 0);
					}
					break;
				case 2:
					if(currIndex == 0){
						animation = new TranslateAnimation(offset, two, 0, 0);
					}else if(currIndex == 1){
						animation = new TranslateAnimation(one, two, 0, 0);
					}
					break;
	        }
			currIndex = clickIndex;
			// A TranslateAnimation does not move the view's layout, so setFillAfter holds the
			// cursor at its end position after the 300 ms run; the next animation then starts from
			// the matching offset.
			animation.setFillAfter(true);
	        animation.setDuration(300);
	        cursor.startAnimation(animation);
		}
    }
}
