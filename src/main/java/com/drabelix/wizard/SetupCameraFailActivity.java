/*
 * Builds its screen in code: a centred vertical column holding a failure image, the localized Fail
 * text followed by the error code in brackets, and an OK button. The error code is read from the
 * launching intent, and tapping OK finishes the activity.
 */
package com.drabelix.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabelix.easyicamhd.R;

/**
 * Tells that adding the camera failed, with the wizard's int extra "errorCode"; its button closes it.
 */
public class SetupCameraFailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the extra is missing, the code defaults to 0 and the message ends in "(0)".
		int errorCode = getIntent().getIntExtra("errorCode", 0);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// The padding is 24 dp converted to pixels; at density 2.0 that is 48 px. The same value
		// also spaces the message above and below.
		int pad = (int) (24 * getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);

		ImageView image = new ImageView(this);
		image.setImageResource(R.drawable.icv_add_cam_failed);
		layout.addView(image);

		TextView message = new TextView(this);
		message.setGravity(Gravity.CENTER);
		message.setText(getString(R.string.Fail) + " (" + errorCode + ")");
		message.setPadding(0, pad, 0, pad);
		layout.addView(message);

		Button btnOk = new Button(this);
		btnOk.setText(R.string.ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set, so a caller waiting for a result gets the default
				// RESULT_CANCELED.
				finish();
			}
		});
		layout.addView(btnOk);

		setContentView(layout);
	}
}
