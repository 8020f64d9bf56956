/*
 * Drives a file-browser bottom bar built from views already in the activity's layout: twelve
 * tappable cells, an expandable menu area and a paste/move panel. Each cell click becomes an
 * integer action code passed to onMenuAction, which subclasses override, and most clicks also
 * collapse the menu. Touch events swap each cell's icon and text color between a normal and a
 * pressed state. setPanelVisible and hideButton let the owner show the paste/move panel and drop
 * optional cells. All views are looked up during construction, so the activity's content view must
 * be set before this object is created.
 */
package com.dravitix.brows;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitix.R;

public class FileBottomMenu implements View.OnClickListener, View.OnTouchListener{
	private Activity activity;
	private LinearLayout rootLayout;
	private LinearLayout panelLayout;
	private TextView labelText;
	private LinearLayout menuLayout;
	/**
	 * Index 0 is the normal text color and index 1 the pressed one, matching the state value
	 * computed in onTouch.
	 */
	private int[] textColors;
	/**
	 * One row per cell: column 0 holds the icon view id, column 1 the label view id and column 2
	 * the clickable container id. Only column 2 is matched against clicks, and row 7 column 1
	 * supplies labelText.
	 */
	private int[][] buttonIds;
	private int buttonCount = 12;
	/**
	 * Sized from buttonCount, which is already 12 here because field initializers run in
	 * declaration order. [i][0] is the normal icon and [i][1] the pressed one.
	 */
	private Drawable[][] iconDrawables = new Drawable[buttonCount][2];
	/**
	 * labels[0] selects action 8 and labels[1] action 9; onClick compares labelText against
	 * labels[0] to tell them apart.
	 */
	private String[] labels = {"粘贴","移动"};
	public FileBottomMenu(Activity activity){
		this.activity = activity;
		initViews();
	}
	@Override
	public void onClick(View v) {
		// Rows 0 to 6 send their index plus one, so row 0 sends 1 and row 6 sends 7. Row 7 sends 8
		// or 9 depending on the panel label, and rows 8 to 11 send their index plus two, so row 8
		// sends 10 and row 11 sends 13. The root layout is also registered, so a click on it
		// reaches the last branch and only collapses the menu.
		int vid = v.getId();
		if(vid == buttonIds[4][2]){//展开
			// menuLayout's visibility is the only record of whether the menu is open, and action 5
			// is reported whether it opens or closes.
			if(menuLayout.getVisibility() == View.GONE){
				setExpanded(true);
			}else{
				setExpanded(false);
			}
			this.onMenuAction(5);
		}else if(vid == buttonIds[0][2]){//向上
			this.onMenuAction(1);
			setExpanded(false);
		}else if(vid == buttonIds[1][2]){//删除
			this.onMenuAction(2);
			setExpanded(false);
		}else if(vid == buttonIds[2][2]){//复制
			this.onMenuAction(3);
			setExpanded(false);
		}else if(vid == buttonIds[3][2]){//剪切
			this.onMenuAction(4);
			setExpanded(false);
		}else if(vid == buttonIds[5][2]){//重命名
			this.onMenuAction(6);
			setExpanded(false);
		}else if(vid == buttonIds[6][2]){//详情
			this.onMenuAction(7);
			setExpanded(false);
		}else if(vid == buttonIds[7][2]){//粘贴或移动
			// Hiding only changes visibility, so labelText still holds the text set by
			// setPanelVisible when it is read next.
			this.setPanelVisible(false, 0);
			if(labelText.getText().equals(labels[0])){
				this.onMenuAction(8); //粘贴
			}else{
				this.onMenuAction(9); //移动
			}
			setExpanded(false);
		}else if(vid == buttonIds[8][2]){//取消
			setPanelVisible(false, 0);//隐藏粘贴或移动按钮面板
			this.onMenuAction(10);
			setExpanded(false);
		}else if(vid == buttonIds[9][2]){
			this.onMenuAction(11);
			setExpanded(false);
		}else if(vid == buttonIds[10][2]){
			this.onMenuAction(12);
			setExpanded(false);
		}else if(vid == buttonIds[11][2]){
			this.onMenuAction(13);
			setExpanded(false);
		}else{
			setExpanded(false);
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// state indexes iconDrawables and textColors: it is 1 while the finger is down and 0 once
		// it lifts, and any other action is ignored.
		int action = event.getAction();
		int state = 1;
		if(action == MotionEvent.ACTION_UP){
			state = 0;
		}else if(event.getAction() != MotionEvent.ACTION_DOWN){
			return false;	
		}
		int idx = this.indexOfButton(v.getId());
		if(idx >= 0){
			// Every registered cell container is cast to RelativeLayout, so each view whose id
			// sits in column 2 of buttonIds must be one.
			RelativeLayout mLayout = (RelativeLayout)v;
			// Children are matched by type rather than by the ids in columns 0 and 1, so any
			// ImageView or TextView directly inside the cell is restyled.
			for(int i = 0,li=mLayout.getChildCount(); i < li ; i ++){
				if(mLayout.getChildAt(i) instanceof ImageView){
					((ImageView)mLayout.getChildAt(i)).setImageDrawable(this.iconDrawables[idx][state]);
				}
				if(mLayout.getChildAt(i) instanceof TextView){
					((TextView)mLayout.getChildAt(i)).setTextColor(this.textColors[state]);
				}
			}
		}
		// Returning false leaves the event unconsumed, so the view still handles it and fires
		// onClick on release.
		return false;
	}
	/**
	 * Linear search over column 2 of buttonIds; it returns -1 for any id not in the table.
	 */
	private int indexOfButton(int vid){
		for(int i = 0; i < buttonCount; i ++){
			if(vid == buttonIds[i][2]){
				return i;
			}
		}
		return -1;
	}
	/**
	 * Expanding lets the root fill its parent so the menu has room. Collapsing hides the menu and
	 * sets the root back to the panel's layout height.
	 */
	private void setExpanded(boolean expanded){
		if(expanded){
			rootLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			rootLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			menuLayout.setVisibility(LinearLayout.VISIBLE);
		}else{
			menuLayout.setVisibility(LinearLayout.GONE);
			rootLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			rootLayout.getLayoutParams().height = panelLayout.getLayoutParams().height;
		}
	}
	/**
	 * type 3 and 4 are the copy and cut action codes and select labels[0] and labels[1]; any other
	 * type keeps the previous label. Hiding uses INVISIBLE, so the panel keeps its space in the
	 * layout.
	 */
	public void setPanelVisible(boolean visible,int type){
		if(visible){
			if(type == 3){
				labelText.setText(labels[0]);
			}else if(type == 4){
				labelText.setText(labels[1]);
			}
			panelLayout.setVisibility(LinearLayout.VISIBLE);
		}else{
			panelLayout.setVisibility(LinearLayout.INVISIBLE);
		}
	}
	private void initViews(){
		menuLayout = activity.findViewById(R.id.file_bottom_menu);
		panelLayout = activity.findViewById(R.id.file_bottom_panelb);
		rootLayout = activity.findViewById(R.id.filebottom);
		rootLayout.setOnClickListener(this);
		// These calls run before labelText is looked up. That works only because the hiding branch
		// of setPanelVisible never touches labelText.
		setExpanded(false);
		setPanelVisible(false, 0);
		this.buttonIds = new int[buttonCount][3];
		this.buttonIds[0][0] = R.id.file_bottom_img_up;
		this.buttonIds[1][0] = R.id.file_bottom_img_del;
		this.buttonIds[2][0] = R.id.file_bottom_img_copy;
		this.buttonIds[3][0] = R.id.file_bottom_img_move;
		this.buttonIds[4][0] = R.id.file_bottom_img_more;
		this.buttonIds[5][0] = R.id.file_bottom_img_rename;
		this.buttonIds[6][0] = R.id.file_bottom_img_detail;
		this.buttonIds[7][0] = R.id.file_bottom_img_pase;
		this.buttonIds[8][0] = R.id.file_bottom_img_clear;
		this.buttonIds[9][0] = R.id.file_bottom_img_new;
		this.buttonIds[10][0] = R.id.file_bottom_img_share;
		this.buttonIds[11][0] = R.id.file_bottom_img_scan;
		this.buttonIds[0][1] = R.id.file_bottom_txt_up;
		this.buttonIds[1][1] = R.id.file_bottom_txt_del;
		this.buttonIds[2][1] = R.id.file_bottom_txt_copy;
		this.buttonIds[3][1] = R.id.file_bottom_txt_move;
		this.buttonIds[4][1]= R.id.file_bottom_txt_more;
		this.buttonIds[5][1] = R.id.file_bottom_txt_rename;
		this.buttonIds[6][1] = R.id.file_bottom_txt_detail;
		this.buttonIds[7][1] = R.id.file_bottom_txt_pase;
		this.buttonIds[8][1] = R.id.file_bottom_txt_clear;
		this.buttonIds[9][1] = R.id.file_bottom_txt_new;
		this.buttonIds[10][1] = R.id.file_bottom_txt_share;
		this.buttonIds[11][1] = R.id.file_bottom_txt_scan;
		this.buttonIds[0][2] = R.id.file_bottom_panel_up;
		this.buttonIds[1][2] = R.id.file_bottom_panel_del;
		this.buttonIds[2][2] = R.id.file_bottom_panel_copy;
		this.buttonIds[3][2] = R.id.file_bottom_panel_move;
		this.buttonIds[4][2] = R.id.file_bottom_panel_more;
		this.buttonIds[5][2] = R.id.file_bottom_panel_rename;
		this.buttonIds[6][2] = R.id.file_bottom_panel_detail;
		this.buttonIds[7][2] = R.id.file_bottom_panel_pase;
		this.buttonIds[8][2] = R.id.file_bottom_panel_clear;
		this.buttonIds[9][2] = R.id.file_bottom_panel_new;
		this.buttonIds[10][2] = R.id.file_bottom_panel_share;
		this.buttonIds[11][2] = R.id.file_bottom_panel_scan;
		// Click and touch listeners go on the container views only; the icon and label ids in
		// columns 0 and 1 get no listeners here.
		for(int i = 0;i < buttonCount; i ++){
			activity.findViewById(this.buttonIds[i][2]).setOnClickListener(this);
			activity.findViewById(this.buttonIds[i][2]).setOnTouchListener(this);
		}
		labelText = activity.findViewById(this.buttonIds[7][1]);
		this.iconDrawables[0][0] = activity.getResources().getDrawable(R.mipmap.file_t_up1);
		this.iconDrawables[0][1] = activity.getResources().getDrawable(R.mipmap.file_t_up2);
		this.iconDrawables[1][0] = activity.getResources().getDrawable(R.mipmap.file_t_del1);
		this.iconDrawables[1][1] = activity.getResources().getDrawable(R.mipmap.file_t_del2);
		this.iconDrawables[2][0] = activity.getResources().getDrawable(R.mipmap.file_t_copy1);
		this.iconDrawables[2][1] = activity.getResources().getDrawable(R.mipmap.file_t_copy2);
		this.iconDrawables[3][0] = activity.getResources().getDrawable(R.mipmap.file_t_move1);
		this.iconDrawables[3][1] = activity.getResources().getDrawable(R.mipmap.file_t_move2);
		this.iconDrawables[4][0] = activity.getResources().getDrawable(R.mipmap.file_t_more1);
		this.iconDrawables[4][1] = activity.getResources().getDrawable(R.mipmap.file_t_more2);
		this.iconDrawables[5][0] = activity.getResources().getDrawable(R.mipmap.file_t_rename1);
		this.iconDrawables[5][1] = activity.getResources().getDrawable(R.mipmap.file_t_rename2);
		this.iconDrawables[6][0] = activity.getResources().getDrawable(R.mipmap.file_t_detail1);
		this.iconDrawables[6][1] = activity.getResources().getDrawable(R.mipmap.file_t_detail2);
		this.iconDrawables[7][0] = activity.getResources().getDrawable(R.mipmap.file_t_pase1);
		this.iconDrawables[7][1] = activity.getResources().getDrawable(R.mipmap.file_t_pase2);
		this.iconDrawables[8][0] = activity.getResources().getDrawable(R.mipmap.file_t_clear1);
		this.iconDrawables[8][1] = activity.getResources().getDrawable(R.mipmap.file_t_clear2);
		this.iconDrawables[9][0] = activity.getResources().getDrawable(R.mipmap.file_t_new1);
		this.iconDrawables[9][1] = activity.getResources().getDrawable(R.mipmap.file_t_new2);
		this.iconDrawables[10][0] = activity.getResources().getDrawable(R.mipmap.file_t_share1);
		this.iconDrawables[10][1] = activity.getResources().getDrawable(R.mipmap.file_t_share2);
		this.iconDrawables[11][0] = activity.getResources().getDrawable(R.mipmap.file_t_scan1);
		this.iconDrawables[11][1] = activity.getResources().getDrawable(R.mipmap.file_t_scan2);
		this.textColors = new int[2];
		this.textColors[0] = activity.getResources().getColor(R.color.main_tab_font);
		this.textColors[1] = activity.getResources().getColor(R.color.main_base);
	}
	/**
	 * Takes an action code rather than a row index: 6, 7, 11, 12 and 13 map to rows 5, 6, 9, 10
	 * and 11, and any other code leaves vid at 0 and does nothing. Each call with a mapped code
	 * shrinks the menu height to 80 percent, truncated to an int. A 500 pixel menu becomes 400
	 * after one call and 320 after two.
	 */
	public void hideButton(int action){
		int vid = 0;
		switch(action){
		case 6: vid = this.buttonIds[5][2];break;
		case 7: vid = this.buttonIds[6][2];break;
		case 11: vid = this.buttonIds[9][2];break;
		case 12: vid = this.buttonIds[10][2];break;
		case 13: vid = this.buttonIds[11][2];break;
		}
		if(vid > 0){
			activity.findViewById(vid).setVisibility(View.GONE);
			int resize = menuLayout.getLayoutParams().height;
			menuLayout.getLayoutParams().height = (int)(0.8 * resize);
		}
	}
	/**
	 * Does nothing here; subclasses override it to act on the codes sent by onClick.
	 */
	protected void onMenuAction(int action){};
}
