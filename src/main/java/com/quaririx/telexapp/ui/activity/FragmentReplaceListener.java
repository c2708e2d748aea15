package com.quaririx.telexapp.ui.activity;

/**
 * Told when the fragment shown in a tab is replaced.
 */
public interface FragmentReplaceListener {

	void onFragmentChange();
}
