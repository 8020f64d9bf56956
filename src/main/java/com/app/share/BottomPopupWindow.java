/*
 * Shows a full-width popup at the bottom of the screen. It holds one caller-supplied view inside a
 * panel from the inflated layout, plus a close button. toggle shows or hides it. When dimming is
 * on, the first show caches the Activity's window attributes and installs a dismiss listener that
 * restores full opacity. Because of that cast, the context must be an Activity.
 */
package com.app.share;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dravitix.R;

public class BottomPopupWindow extends PopupWindow implements View.OnClickListener
{
	public interface CloseListener
	{
		public void onClose();
	}
	
	private View rootView = null;
	private LinearLayout panel = null;
	private TextView closeButton = null;
	private Context context = null;
	/**
	 * Cached attributes of the host Activity's window. It is null until the first dimmed show, so
	 * it also marks whether the restoring dismiss listener is installed.
	 */
	private WindowManager.LayoutParams windowParams = null;
	private boolean dimEnabled = true;
	private CloseListener closeListener = null;
	
	public BottomPopupWindow(Context context)
	{
		super(context);
		this.context = context;
		rootView = LayoutInflater.from(context).inflate(R.layout.view_popupwindow,null);
		
		setContentView(rootView);
		panel = rootView.findViewById(R.id.popup_panel);
		closeButton = rootView.findViewById(R.id.popup_close);
		closeButton.setOnClickListener(this);
		
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setTouchable(true);
		setFocusable(false);
		// The popup is neither focusable nor outside-touchable, so touches outside it do not
		// dismiss it; it hides through the close button, toggle or close.
		setOutsideTouchable(false);
		setAnimationStyle(R.style.mypopwindow_anim_style);
		
		update();
	}

	public void onClick(View v)
	{
		if(v.getId() == R.id.popup_close)
		{
			dismiss();
			// The close listener is told only when the close button is used, not when toggle or
			// close() dismiss the popup.
			if(closeListener != null)
				closeListener.onClose();
		}
	}
	
	public void setPanelView(View view)
	{
		// A view can have only one parent, so it is detached from any earlier one first. The panel
		// is then cleared so it holds just this view.
		if(view.getParent() != null)
		{
			ViewGroup parent = (ViewGroup)view.getParent();
			parent.removeView(view);
		}
		panel.removeAllViews();
		panel.addView(view,new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	public void close()
	{
		dismiss();
	}
	
	public void toggle()
	{
		if(!isShowing())
		{
			if(dimEnabled)
				dimBackground();
			
			showAtLocation(rootView, Gravity.BOTTOM,0, 0);
		}
		else
			dismiss();
	}
	
	// 弹出时调暗背景，关闭时恢复
	private void dimBackground()
	{
		if(windowParams == null)
		{
			// getAttributes returns the window's params object. Setting its alpha and passing it
			// back dims the whole Activity: 0.60f on show, 1f on dismiss.
			windowParams = ((Activity)context).getWindow().getAttributes(); 
			setOnDismissListener(new OnDismissListener()
			{
				public void onDismiss()
				{
					windowParams.alpha=1f;
					((Activity)context).getWindow().setAttributes(windowParams);
				}
			});
		}
		
		windowParams.alpha=0.60f;
        ((Activity)context).getWindow().setAttributes(windowParams); 
	}
	
}
