/*
 * Builds a title bar in code: a back TextView pinned to the left and a single-line title centered
 * in the parent, both using one resource color and text size. Clicking back runs the CloseCallback
 * if one is set. Otherwise it walks the context chain to the hosting Activity and finishes it.
 * setTitleLeft replaces the title's layout rules so it sits right of the back view, which is why
 * the back view gets a generated id.
 */
package com.app.share;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitix.R;

/**
 * 标题栏：左侧返回按钮，中间标题文字。
 * 返回按钮默认关闭所在的Activity；设置了CloseCallback时改为回调。
 */
public class ViewTitle extends RelativeLayout implements View.OnClickListener {

	private TextView backView;
	private TextView titleView;
	private CloseCallback closeCallback;

	public ViewTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFFFFFFF);
		// This is only a minimum height; the back view fills the parent's height and the title is
		// centered, so a taller layout stretches the bar.
		setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.title_height));

		// 12 dp converted to pixels, used as horizontal padding that widens the back tap area.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		int color = getResources().getColor(R.color.main_tab_font);

		backView = new TextView(context);
		// A generated id is needed because RIGHT_OF in setTitleLeft refers to this view by its id.
		backView.setId(View.generateViewId());
		backView.setText("〈 返回");
		backView.setTextColor(color);
		// The dimension is already in pixels, so the size is set with COMPLEX_UNIT_PX to avoid
		// scaling it a second time.
		backView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_tab_font));
		backView.setGravity(Gravity.CENTER_VERTICAL);
		backView.setPadding(pad, 0, pad, 0);
		backView.setOnClickListener(this);
		LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		backParams.addRule(ALIGN_PARENT_LEFT);
		addView(backView, backParams);

		titleView = new TextView(context);
		titleView.setTextColor(color);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_tab_font));
		titleView.setSingleLine(true);
		titleView.setGravity(Gravity.CENTER);
		LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(CENTER_IN_PARENT);
		addView(titleView, titleParams);
	}

	@Override
	public void onClick(View v) {
		// A callback, when set, replaces finishing the Activity entirely.
		if (closeCallback != null) {
			closeCallback.closeView();
			return;
		}
		// getContext may be a wrapper such as a themed context rather than the Activity itself.
		Activity activity = findActivity(getContext());
		if (activity != null) {
			activity.finish();
		}
	}

	private static Activity findActivity(Context context) {
		// Unwraps ContextWrapper layers until an Activity is found. A context that is not a
		// wrapper ends the loop with null, and the click then does nothing.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	public void setReturnCallBack(CloseCallback callback) {
		closeCallback = callback;
	}

	public void setText(String text) {
		titleView.setText(text);
	}

	public String getText() {
		return titleView.getText().toString();
	}

	/**
	 * 标题栏背景色，0为透明
	 */
	public void setTitleBack(int color) {
		// Replaces the white background set in the constructor.
		setBackgroundColor(color);
	}

	public void setTxtColor(int color) {
		// Overrides the shared resource color on both texts.
		backView.setTextColor(color);
		titleView.setTextColor(color);
	}

	/**
	 * 标题靠左，紧跟返回按钮
	 */
	public void setTitleLeft() {
		LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The new params drop CENTER_IN_PARENT, so the title sits left-aligned next to the back
		// view. Calling this again gives the same result.
		titleParams.addRule(RIGHT_OF, backView.getId());
		titleParams.addRule(CENTER_VERTICAL);
		titleView.setLayoutParams(titleParams);
	}

	public static interface CloseCallback {
		void closeView();
	}
}
