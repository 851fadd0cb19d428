package com.lanteria.eduapp.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanteria.eduapp.fragments.BaseFragment;
import com.lanteria.eduapp.views.MainMenuView;

public class MobileSettingsMenuFragment extends BaseFragment {
	Activity _context = null;

	/**
	 * Shared menu view; when set, it is returned instead of creating a new MainMenuView.
	 */
	public static MainMenuView sMainMenuView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// _context is captured only here, so it stays null until the view is first created.
		_context = getActivity();
		return (sMainMenuView == null) ? new MainMenuView(_context) : sMainMenuView;
	}
}
