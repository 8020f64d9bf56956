package com.dravitix.mycenter.header;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.dravitix.R;

public class SpinnerProgressDialoag extends ProgressDialog {

	/**
	 * Theme 0 lets the platform pick its default dialog theme.
	 */
	public SpinnerProgressDialoag(Context context) {
		this(context, 0);
	}

	public SpinnerProgressDialoag(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.progressdialoag);

		// The dialog can be closed only from code: neither an outside tap nor the back key
		// dismisses it.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}

}
