/*
 * Final guide page: its button saves version code 14 through VersionCodeShared and finishes the
 * host activity, ending the guide.
 */
package com.example.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.example.shared_prefs.VersionCodeShared;
import com.example.tuier.R;

public class Guide3Fragment extends Fragment{
	private View rootView;
	private Button begin;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_guide_3, container, false);	
		initValues();
		return rootView;
	}
	
	private void initValues(){
		begin=(Button)rootView.findViewById(R.id.begin);
		begin.setOnClickListener(listenerBegin);
	}
	
	private View.OnClickListener listenerBegin = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			VersionCodeShared versionCodeShared = new VersionCodeShared(getActivity());
			// 14 is a fixed literal, not read from the package, so the stored value changes only
			// when this line is edited.
			versionCodeShared.setVersionCode(14);
			getActivity().finish();
		}
		
	};
}
