/*
 * A share panel with four tappable options, shown inside a CustomDialog by showTools. The option
 * ids sit in IDList; onTouch recolors an option's text while it is pressed, and onClick closes the
 * dialog and reports the option as a MENU_ constant through onMenuSelected. dialogBuilder links
 * showTools to closeDialog by holding the shown dialog until an option closes it. shareMsgInfo is
 * a public slot for the message to share.
 */
package com.dravitix.wxapi;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitix.R;
import com.app.share.CustomDialog;

/**
 * Share panel with four options. Subclasses override onMenuSelected to act on the choice and cleanShare
 * for the dialog's own button.
 */
public class WxToolsView extends LinearLayout implements View.OnClickListener,
		View.OnTouchListener {

	public static final int MENU_SESSION = 1;
	public static final int MENU_TIMELINE = 2;
	public static final int MENU_FAVORITE = 3;

	public static final int MENU_OTHER = 4;

	/**
	 * Sizes IDList and imgBack and bounds every loop over the options, so it must match the four
	 * ids set in initControl.
	 */
	private int optionCount = 4;
	private Drawable[][] imgBack;
	/**
	 * Index 0 is the released text color, index 1 the pressed one.
	 */
	private int[] colorBack;
	private int[] IDList;

	private Context myContext;

	public static class ShareMsgInfo {
		public String userid;
		public String title;
		public String text;
		public String icourl;
		public String httpurl;
		public Bitmap bmp;
	}

	public ShareMsgInfo shareMsgInfo = null;

	public WxToolsView(Context context) {

		super(context);

		imgBack = new Drawable[optionCount][2];
		colorBack = new int[2];
		IDList = new int[optionCount];
		// Null means no dialog is open, so closeDialog does nothing until showTools runs.
		dialogBuilder = null;

		myContext = context;
		// The layout is inflated into this view so findViewById in initControl can find the four
		// options; it must come first.
		LayoutInflater.from(context).inflate(R.layout.wx_shareselect, this);

		initControl();
		
		

	}

	@Override
	public void onClick(View v) {
		
		int vid = v.getId();
		
		 // IDList index 0 to 3 maps to MENU_SESSION through MENU_OTHER. The dialog is closed
		 // before onMenuSelected runs.
		 if (vid == IDList[0]) {
			closeDialog();
			onMenuSelected(WxToolsView.MENU_SESSION);
		} else if (vid == IDList[1]) {
			closeDialog();
			onMenuSelected(WxToolsView.MENU_TIMELINE);
		} else if (vid == IDList[2]) {
			closeDialog();
			onMenuSelected(WxToolsView.MENU_FAVORITE);
		} else if (vid == IDList[3]) {
			closeDialog();
			onMenuSelected(WxToolsView.MENU_OTHER);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 按下和抬起时切换文字颜色
		int n = 0;
		int colorIndex = 1;
		// Only down and up change the color; any other action returns without touching the text.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			colorIndex = 0;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			colorIndex = 1;
		} else {
			return false;
		}
		// indexOfOption gives the option's index in IDList, or -1 for an unknown id.
		n = indexOfOption(v.getId());
		if (n >= 0) {
			
			// The option view is cast to RelativeLayout, and only its direct TextView children are
			// recolored.
			RelativeLayout r = this.findViewById(IDList[n]);
			for (int i = 0; i < r.getChildCount(); i++) {
				if (r.getChildAt(i) instanceof TextView) {
					TextView tt = (TextView) r.getChildAt(i);
					tt.setTextColor(colorBack[colorIndex]);
				}
			}
		}
		// Returning false leaves the event unconsumed, so the tap still reaches onClick.
		return false;
	}

	private int indexOfOption(int id) {
		for (int i = 0; i < optionCount; i++) {
			if (id == IDList[i]) {
				return i;
			}
		}
		return -1;
	}

	private void initControl() {

		IDList[0] = R.id.wxpanel_session;
		IDList[1] = R.id.wxpanel_timeline;
		IDList[2] = R.id.wxpanel_favorite;
		IDList[3] = R.id.wxpanel_other;

		for (int i = 0; i < optionCount; i++) {
			this.findViewById(IDList[i]).setOnClickListener(this);
			this.findViewById(IDList[i]).setOnTouchListener(this);
		}

		colorBack[0] = getResources().getColor(R.color.main_tab_font);
		colorBack[1] = getResources().getColor(R.color.main_base);

	}
	
	private CustomDialog.Builder dialogBuilder;

	/**
	 * Shows this view in a dialog. dialogBuilder is kept so a tapped option can dismiss it. The dialog's
	 * listener dismisses it and calls cleanShare.
	 */
	public void showTools() {
		// The buttons read "share to", none, and "cancel".
		String[] btnName = { "分享给", null, "取消" };
		dialogBuilder = CustomDialog.messageBox(this.myContext, btnName,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cleanShare();
					}

				}, null, null, this);
	}
	
	private void closeDialog(){
		
		if(dialogBuilder != null){
			// Cleared after dismissing, so a second call does nothing.
			dialogBuilder.mDialog.dismiss();
			dialogBuilder = null;
		}
		
	}

	/**
	 * menuid is 1 to 4 from the MENU_ constants, not the 0 to 2 SHARETYPE_ scene values in
	 * WxShare, so an override must map one to the other.
	 */
	protected void onMenuSelected(int menuid) {

	}
	
	protected void cleanShare(){
		
	}

}
