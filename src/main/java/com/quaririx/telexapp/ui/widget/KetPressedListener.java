/*
 * Callback that Keypad calls with a key code and a key-down event it builds itself.
 */
package com.quaririx.telexapp.ui.widget;

import android.view.KeyEvent;

public interface KetPressedListener {

	void onKeypadKeyDown(final int key, final KeyEvent event);
}
