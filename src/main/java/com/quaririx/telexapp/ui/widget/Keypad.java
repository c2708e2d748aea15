/*
 * A dial pad of twelve image keys, built by inflating the keypad layout into this table, with this
 * object as every key's click listener. onClick maps the clicked view's id to a key code.
 * keyPressed wraps that code in an ACTION_DOWN KeyEvent and hands it to the registered listener.
 * The star and pound views send leftKeycode and rightKeycode, which the setters can change. Key
 * images are read from styled attributes only in the constructor that receives an AttributeSet.
 */
package com.quaririx.telexapp.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.quaririx.telexapp.R;

public class Keypad extends TableLayout implements View.OnClickListener {

	/**
	 * Stays null until setKeyListener is called. Clicks made before then are dropped in
	 * keyPressed.
	 */
	private KetPressedListener keyListener;
	private ImageView one;
	private ImageView two;
	private ImageView three;
	private ImageView four;
	private ImageView five;
	private ImageView six;
	private ImageView seven;
	private ImageView eight;
	private ImageView nine;
	private ImageView zero;
	private ImageView left;
	private ImageView right;
	/**
	 * The left key sits on the star view and sends star by default, and the right key sends
	 * pound; both can be changed by the setters.
	 */
	private int leftKeycode = KeyEvent.KEYCODE_STAR;
	private int rightKeycode = KeyEvent.KEYCODE_POUND;

	/**
	 * This constructor skips initAttributes, so keys show whatever images the keypad layout gives
	 * them.
	 */
	public Keypad(Context context) {
		super(context);
		init();
	}

	public Keypad(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		// Must run after init, because it writes into the ImageViews that init looks up. If an
		// attribute is missing, getDrawable returns null and that key's image is cleared.
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.keypad);
		one.setImageDrawable(a.getDrawable(R.styleable.keypad_keyOne));
		two.setImageDrawable(a.getDrawable(R.styleable.keypad_keyTwo));
		three.setImageDrawable(a.getDrawable(R.styleable.keypad_keyThree));
		four.setImageDrawable(a.getDrawable(R.styleable.keypad_keyFour));
		five.setImageDrawable(a.getDrawable(R.styleable.keypad_keyFive));
		six.setImageDrawable(a.getDrawable(R.styleable.keypad_keySix));
		seven.setImageDrawable(a.getDrawable(R.styleable.keypad_keySeven));
		eight.setImageDrawable(a.getDrawable(R.styleable.keypad_keyEight));
		nine.setImageDrawable(a.getDrawable(R.styleable.keypad_keyNine));
		zero.setImageDrawable(a.getDrawable(R.styleable.keypad_keyZero));
		left.setImageDrawable(a.getDrawable(R.styleable.keypad_keyLeft));
		right.setImageDrawable(a.getDrawable(R.styleable.keypad_keyRight));
		// Returns the TypedArray to the shared pool. It must not be read after this call.
		a.recycle();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's children to this table, so the
		// findViewById calls below find them.
		inflater.inflate(R.layout.keypad, this);

		one = (ImageView) findViewById(R.id.one);
		one.setOnClickListener(this);

		two = (ImageView) findViewById(R.id.two);
		two.setOnClickListener(this);

		three = (ImageView) findViewById(R.id.three);
		three.setOnClickListener(this);

		four = (ImageView) findViewById(R.id.four);
		four.setOnClickListener(this);

		five = (ImageView) findViewById(R.id.five);
		five.setOnClickListener(this);

		six = (ImageView) findViewById(R.id.six);
		six.setOnClickListener(this);

		seven = (ImageView) findViewById(R.id.seven);
		seven.setOnClickListener(this);

		eight = (ImageView) findViewById(R.id.eight);
		eight.setOnClickListener(this);

		nine = (ImageView) findViewById(R.id.nine);
		nine.setOnClickListener(this);

		zero = (ImageView) findViewById(R.id.zero);
		zero.setOnClickListener(this);

		// The left and right keys are the star and pound views. What they send depends on the
		// keycode fields, not on their ids.
		left = (ImageView) findViewById(R.id.star);
		left.setOnClickListener(this);

		right = (ImageView) findViewById(R.id.pound);
		right.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		// Any other view id falls to default and is ignored. For example, after
		// setLeftKeycode(KeyEvent.KEYCODE_PLUS), tapping the star view sends KEYCODE_PLUS instead
		// of KEYCODE_STAR.
		switch (view.getId()) {
		case R.id.one:
			keyPressed(KeyEvent.KEYCODE_1);
			break;

		case R.id.two:
			keyPressed(KeyEvent.KEYCODE_2);
			break;

		case R.id.three:
			keyPressed(KeyEvent.KEYCODE_3);
			break;

		case R.id.four:
			keyPressed(KeyEvent.KEYCODE_4);
			break;

		case R.id.five:
			keyPressed(KeyEvent.KEYCODE_5);
			break;

		case R.id.six:
			keyPressed(KeyEvent.KEYCODE_6);
			break;

		case R.id.seven:
			keyPressed(KeyEvent.KEYCODE_7);
			break;

		case R.id.eight:
			keyPressed(KeyEvent.KEYCODE_8);
			break;

		case R.id.nine:
			keyPressed(KeyEvent.KEYCODE_9);
			break;

		case R.id.star:
			keyPressed(leftKeycode);
			break;

		case R.id.zero:
			keyPressed(KeyEvent.KEYCODE_0);
			break;

		case R.id.pound:
			keyPressed(rightKeycode);
			break;

		default:
			break;
		}
	}

	private void keyPressed(int keyCode) {
		if (keyListener != null) {
			// Only a down event is sent and no matching up event follows. The listener gets both
			// the code and this event.
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
			keyListener.onKeypadKeyDown(keyCode, event);
		}
	}

	public void setKeyListener(KetPressedListener listener) {
		this.keyListener = listener;
	}

	/**
	 * Changes only the code sent for the star view, not the image it shows.
	 */
	public void setLeftKeycode(int keyCode) {
		leftKeycode = keyCode;
	}

	public void setRightKeycode(int keyCode) {
		rightKeycode = keyCode;
	}
}
