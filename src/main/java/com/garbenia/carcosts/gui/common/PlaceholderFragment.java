/*
 * Gives a pane an empty FrameLayout built from the inflater's context. It uses no layout resource,
 * arguments or saved state, so newInstance is a plain constructor call.
 */
package com.garbenia.carcosts.gui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Leerer Bereich neben Verlauf oder Diagrammauswahl, solange nichts geöffnet ist.
 */
public class PlaceholderFragment extends Fragment {

	public static PlaceholderFragment newInstance() {
		return new PlaceholderFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}
}
