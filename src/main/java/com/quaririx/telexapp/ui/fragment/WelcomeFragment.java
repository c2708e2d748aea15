/*
 * One page of a welcome sequence whose layout, image, title and text are resource ids. setData
 * sets these ids before the view is built, and the fourth page is the default. The ids are written
 * in onSaveInstanceState and read back in onCreateView, so a recreated fragment shows the same
 * page. On restore, any missing key falls back to the fourth-page defaults. Only the fourth-page
 * layout gets a done button, which finishes the host activity.
 */
package com.quaririx.telexapp.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaririx.telexapp.R;

public class WelcomeFragment extends Fragment {

    private static final String LAYOUT = "layout";
    private static final String TITLE = "title";
    private static final String TEXT = "text";
    private static final String IMAGE = "image";

    /**
     * These fields hold resource ids, not text or images. init resolves them into the views.
     */
    private int text = R.string.welcome_4_text;
    private int title = R.string.welcome_4_title;
    private int image = R.drawable.welcome_1;
    private int layout = R.layout.welcome_fragment_4;

    private ImageView imageView;
    private TextView titleView;
    private TextView textView;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(TEXT, text);
        outState.putInt(TITLE, title);
        outState.putInt(IMAGE, image);
        outState.putInt(LAYOUT, layout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A recreated fragment is a new instance, so values set through setData would be lost
        // without this restore. The restore overwrites whatever the fields hold.
        if (savedInstanceState != null) {
            image = savedInstanceState.getInt(IMAGE, R.drawable.welcome_1);
            title = savedInstanceState.getInt(TITLE, R.string.welcome_4_title);
            text = savedInstanceState.getInt(TEXT, R.string.welcome_4_text);
            layout = savedInstanceState.getInt(LAYOUT,
                    R.layout.welcome_fragment_4);
        }

        View rootView = inflater.inflate(layout, container, false);

        imageView = (ImageView) rootView.findViewById(R.id.image);
        titleView = (TextView) rootView.findViewById(R.id.welcomeTitle);
        textView = (TextView) rootView.findViewById(R.id.welcomeText);

        // Only this layout is searched for doneButton, so other page layouts need not contain one.
        if (layout == R.layout.welcome_fragment_4) {
            Button doneButton = (Button) rootView.findViewById(R.id.doneButton);
            doneButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    WelcomeFragment.this.getActivity().finish();
                }
            });
        }

        // init needs the three views found above. All three must exist in every layout passed to
        // setData.
        init();

        return rootView;
    }

    private void init() {
        imageView.setImageResource(image);
        titleView.setText(getString(title));
        textView.setText(getString(text));
    }

    /**
     * Must be called before onCreateView. A later call updates only the fields, not views that are
     * already shown.
     */
    public void setData(int image, int title, int text, int layout) {
        this.image = image;
        this.title = title;
        this.text = text;
        this.layout = layout;
    }

}
