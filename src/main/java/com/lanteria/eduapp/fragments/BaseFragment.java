/*
 * Fragment base that gives subclasses the hosting activity's application, cast to LanteriaApp.
 */
package com.lanteria.eduapp.fragments;

import android.support.v4.app.Fragment;

import com.lanteria.eduapp.LanteriaApp;

public class BaseFragment extends Fragment {

	public LanteriaApp getExtendedApplication() {
		return (LanteriaApp) getActivity().getApplication();
	}

}
