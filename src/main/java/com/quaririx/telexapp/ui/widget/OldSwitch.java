/*
 * A two-button on/off switch. A layout holding an on button and an off button is inflated into
 * this LinearLayout, and a tap on either button flips one boolean. updateView gives the on button
 * the on drawable and on text color while the switch is on, swaps both when it is off, and then
 * reports the state to the listener. Backgrounds, text colors and labels come from styled
 * attributes, with resource fallbacks, only in the constructor that takes an AttributeSet.
 * setSwitchOn goes through updateView too, so setting the state from code also notifies the
 * listener.
 */
package com.quaririx.telexapp.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quaririx.telexapp.R;

public class OldSwitch extends LinearLayout {

	public interface StatusChangeListener {
		public void onStatusChange(boolean status);
	}

	/**
	 * The switch starts on until setSwitchOn or a tap changes it.
	 */
	private boolean switchOn = true;
	private Drawable buttonOnDrawable;
	private Drawable buttonOffDrawable;
	private StatusChangeListener statusChangeListener;
	private int textOnColor;
	private int textOffColor;
	private Button offButton;
	private Button onButton;

	/**
	 * Both buttons share this listener. For example, tapping On while the switch is already on
	 * turns it off.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switchOn = !switchOn;
			updateView();
		}
	};

	/**
	 * Without attributes, both drawables stay null and both text colors stay zero, and updateView
	 * applies those values as they are.
	 */
	public OldSwitch(Context context) {
		super(context);
		init();
	}

	public OldSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		initAttributes(context, attrs);
		// Paints the first state. No listener can be set yet, so nothing is reported here.
		updateView();
	}

	private void updateView() {
		if (switchOn) {
			onButton.setBackgroundDrawable(buttonOnDrawable);
			offButton.setBackgroundDrawable(buttonOffDrawable);

			onButton.setTextColor(textOnColor);
			offButton.setTextColor(textOffColor);
		} else {
			onButton.setBackgroundDrawable(buttonOffDrawable);
			offButton.setBackgroundDrawable(buttonOnDrawable);

			onButton.setTextColor(textOffColor);
			offButton.setTextColor(textOnColor);
		}
		// Runs on every updateView, including setSwitchOn calls that leave the value unchanged.
		if (statusChangeListener != null) {
			statusChangeListener.onStatusChange(switchOn);
		}
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.OldSwitch);
		// These steps write into the buttons, so init must have run before initAttributes.
		initBackground(a);
		initTextColor(a);
		initText(a);

		a.recycle();
	}

	private void initTextColor(TypedArray a) {
		// When the attribute is absent, the color comes from the app's color resources.
		textOnColor = a.getColor(R.styleable.OldSwitch_textColorOn, getColorResource(R.color.switch_on_text_color));
		textOffColor = a.getColor(R.styleable.OldSwitch_textColorOff, getColorResource(R.color.switch_off_text_color));
	}

	private int getColorResource(int id) {
		return getResources().getColor(id);
	}

	private void initText(TypedArray a) {
		CharSequence textOn = a.getString(R.styleable.OldSwitch_textOn);
		// A missing label attribute falls back to the On or Off string resource.
		if (textOn == null) {
			textOn = getResources().getString(R.string.On);
		}
		CharSequence textOff = a.getString(R.styleable.OldSwitch_textOff);
		if (textOff == null) {
			textOff = getResources().getString(R.string.Off);
		}

		onButton.setText(textOn);
		offButton.setText(textOff);
	}

	private void initBackground(TypedArray a) {
		buttonOnDrawable = a.getDrawable(R.styleable.OldSwitch_backgroundOn);
		buttonOffDrawable = a.getDrawable(R.styleable.OldSwitch_backgroundOff);

		if (buttonOnDrawable == null) {
			// A color resource loaded through getDrawable gives a drawable filled with that color.
			buttonOnDrawable = getResources().getDrawable(R.color.switch_on_color);
		}
		if (buttonOffDrawable == null) {
			buttonOffDrawable = getResources().getDrawable(R.color.switch_off_color);
		}
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.old_switch, this);

		onButton = (Button) findViewById(R.id.button_on);
		onButton.setOnClickListener(listener);
		offButton = (Button) findViewById(R.id.button_off);
		offButton.setOnClickListener(listener);
	}

	public void setStatusChangeListener(StatusChangeListener statusChangeListener) {
		this.statusChangeListener = statusChangeListener;
	}

	public boolean isSwitchOn() {
		return switchOn;
	}

	/**
	 * Always calls updateView, so the listener fires even when switchOn keeps its current value.
	 */
	public void setSwitchOn(boolean switchOn) {
		this.switchOn = switchOn;
		updateView();
	}

}
