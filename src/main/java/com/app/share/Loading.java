/*
 * A progress dialog that shows its own layout and cannot be closed by the back key or by a touch
 * outside it.
 */
package com.app.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.dravitix.R;

public class Loading extends ProgressDialog {

	public Loading(Context context) {
		this(context, 0);
	}

	public Loading(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.progressdialoag);

		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}

}
