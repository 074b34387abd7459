/*
 * Shows the second guide page. The view is inflated without attaching it to the container, because
 * the fragment manager adds it itself.
 */
package com.example.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.tuier.R;

public class Guide2Fragment extends Fragment{
	private View rootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_guide_2, container, false);
		return rootView;
	}
}
