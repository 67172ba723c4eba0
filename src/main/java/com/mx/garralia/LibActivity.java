/*
 * Builds a bare screen with two buttons that drive a QuickDialWindow, runs the browser start-up,
 * and inflates and initialises a quick-dial drag layer whose open-URL callback opens links through
 * AppUtils. The "show" button only opens the window, while the "hide" button toggles it, closing
 * it when open and otherwise opening it against the tapped button.
 */
package com.mx.garralia;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mx.garralia.navigation.MxQuickDialDragLayer;
import com.mx.garralia.navigation.QuickDialWindow;
import com.mx.garralia.utils.AppUtils;

public class LibActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);

		// Declared final so both click listeners below can share the one window instance.
		final QuickDialWindow quickDial = new QuickDialWindow(this);

		Button button = new Button(this.getBaseContext());
		button.setText("show");

		Button button2 = new Button(this.getBaseContext());
		button2.setText("hide");

		layout.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(button2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Guard against a second show() while the window is already open; a tap in that
				// state does nothing.
				if (!quickDial.isShowing()) {
					quickDial.show(v);
				}
			}
		});

		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This button toggles: it dismisses an open window and otherwise shows it with the
				// tapped view as the anchor.
				if (quickDial.isShowing()) {
					quickDial.dimiss();
					
				} else {
					quickDial.show(v);

				}
			}
		});

		// Application start-up runs here, before the quick-dial layer is inflated and initialised
		// below.
		MxBrowser.initCreate(this.getApplication());
		MxBrowser.initApplication(this.getApplication());

		MxQuickDialDragLayer mainQuickDial = (MxQuickDialDragLayer) LayoutInflater
				.from(this).inflate(R.layout.mainquickdial, null, false);
		mainQuickDial.init(this);
		// The layer reports a tapped quick-dial URL, and this activity opens it as a new URL.
		mainQuickDial.setQuickDialOpenUrlListener(new MxQuickDialDragLayer.QuickDialOpenUrlListener() {
			
			@Override
			public void openUrl(String url) {
				AppUtils.openNewUrl(LibActivity.this, url);
			}
		});

		setContentView(layout);
	}
}
