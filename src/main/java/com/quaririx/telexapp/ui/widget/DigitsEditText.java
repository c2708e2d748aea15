/*
 * A text field that tells the system it is not a text editor, so no soft keyboard opens for it
 * automatically.
 */
package com.quaririx.telexapp.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class DigitsEditText extends EditText {

	public DigitsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return false;
	}

}
