package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the camera QR scanner (a device here): the scanned text is typed into one field,
 * and OK returns it as "SCAN_RESULT" with RESULT_OK. Back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {
	private EditText _text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		_text = new EditText(this);
		_text.setHint("Scanned text");
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", _text.getText().toString()));
				finish();
			}
		});
		layout.addView(_text);
		layout.addView(ok);
		setContentView(layout);
		setResult(RESULT_CANCELED);
	}
}
