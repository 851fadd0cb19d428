/*
 * Builds a fresh GlobalSearchView for the host activity each time its view is created, and asks
 * GlobalSearchView to raise the soft keyboard.
 */
package com.lanteria.eduapp.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanteria.eduapp.fragments.BaseFragment;
import com.lanteria.eduapp.views.GlobalSearchView;

public class MobileGlobalSearchFragment extends BaseFragment {
	Activity _context = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_context = getActivity();
		GlobalSearchView view = new GlobalSearchView(_context);
		GlobalSearchView.ShowKeyBoard(_context);
		return view;
	}
}
