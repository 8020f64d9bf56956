/*
 * Builds a two-column layout and exposes each column's widgets in public arrays. Index 0 is the
 * "a" widgets and index 1 the "b" widgets, the two values named in SIDES, so callers fill both
 * sides by index. The constructor sizes every array from itemCount, inflates the layout into this
 * view and then binds the widgets. Touches on either root panel or either add button are turned,
 * on finger lift, into onRootClick or onAddClick with the side index. Both hooks are empty here,
 * so any behaviour comes from overriding them.
 */
package com.dravitix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TabZeroBView extends LinearLayout implements View.OnTouchListener{

	public static final int[] SIDES = new int[]{0,1};
	
	private Context context;
	/**
	 * Sizes every array, but bindViews writes indices 0 and 1 directly, so a value below 2 would
	 * throw in the constructor.
	 */
	public int itemCount = 2;
	public ImageView[] headerImages,userImages;
	public TextView[] titles,twoTitles,userNames,addButtons,numbers,dates;
	public RelativeLayout[] redPanels,userPanels;
	public LinearLayout[] rootPanels;
	public ImageView[] popImages;
	public CheckBox[] checkBoxes;
	/**
	 * Allocated with zeros and never written in this class.
	 */
	public int[] itemIndexes;
	
	public TabZeroBView(Context context) {
		super(context);	
		headerImages = new ImageView[itemCount];
		userImages = new ImageView[itemCount];
		titles = new TextView[itemCount];
		twoTitles = new TextView[itemCount];
		numbers = new TextView[itemCount];
		dates = new TextView[itemCount];
		userNames = new TextView[itemCount];
		addButtons = new TextView[itemCount];
		checkBoxes = new CheckBox[itemCount];
		redPanels = new RelativeLayout[itemCount];
		userPanels = new RelativeLayout[itemCount];
		rootPanels = new LinearLayout[itemCount];
		popImages = new ImageView[itemCount];
		itemIndexes = new int[itemCount];
		 // Inflating with this as root attaches the layout's children directly to this
		 // LinearLayout. It must come after the arrays are allocated and before bindViews, whose
		 // findViewById calls search these children.
		 LayoutInflater.from(context).inflate(R.layout.activity_tab00_item02, this);
		 this.context = context;
		 bindViews();
	}
	
	/**
	 * 触摸切换事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP dispatches. Down and move events do nothing here but are still consumed
		// below.
		if(event.getAction() == MotionEvent.ACTION_UP)
		switch(v.getId()){
			case R.id.tab00_panel_roota:onRootClick(SIDES[0]);break;
			case R.id.tab00_panel_rootb:onRootClick(SIDES[1]);break;
			case R.id.tab00_user_adda:onAddClick(SIDES[0]);break;
			case R.id.tab00_user_addb:onAddClick(SIDES[1]);break;
		}
		// Returning true for every event means the touched view's own touch handling never runs,
		// so it gets no click callbacks or pressed state from this touch.
		return true;
	}
	
	private void bindViews(){
		rootPanels[0] = findViewById(R.id.tab00_panel_roota);
		rootPanels[1] = findViewById(R.id.tab00_panel_rootb);
		// Only the two root panels and the two add buttons get this listener; the other bound
		// widgets have none.
		rootPanels[0].setOnTouchListener(this);
		rootPanels[1].setOnTouchListener(this);
		
		userPanels[0] = findViewById(R.id.tab00_user_panela);
		userPanels[1] = findViewById(R.id.tab00_user_panelb);
		
		addButtons[0] = findViewById(R.id.tab00_user_adda);
		addButtons[0].setOnTouchListener(this);
		addButtons[1] = findViewById(R.id.tab00_user_addb);
		addButtons[1].setOnTouchListener(this);
		
		headerImages[0] = findViewById(R.id.tab00_header_imga);
		headerImages[1] = findViewById(R.id.tab00_header_imgb);
		userImages[0] = findViewById(R.id.tab00_user_imga);
		userImages[1] = findViewById(R.id.tab00_user_imgb);
		
		titles[0] = findViewById(R.id.tab00_header_titlea);
		titles[1] = findViewById(R.id.tab00_header_titleb);
		twoTitles[0] = findViewById(R.id.tab00_header_twotitlea);
		twoTitles[1] = findViewById(R.id.tab00_header_twotitleb);
		numbers[0] = findViewById(R.id.tab00_header_numa);
		numbers[1] = findViewById(R.id.tab00_header_numb);
		
		dates[0] = findViewById(R.id.tab00_header_datea);
		dates[1] = findViewById(R.id.tab00_header_dateb);
		userNames[0] = findViewById(R.id.tab00_user_namea);
		userNames[1] = findViewById(R.id.tab00_user_nameb);
		
		checkBoxes[0] = findViewById(R.id.tab00_header_checka);
		checkBoxes[1] = findViewById(R.id.tab00_header_checkb);
		
		redPanels[0] = findViewById(R.id.tab00_header_reda);
		redPanels[1] = findViewById(R.id.tab00_header_redb);
		
		popImages[0] = findViewById(R.id.tab00_header_popa);
		popImages[1] = findViewById(R.id.tab00_header_popb);
	}


	/**
	 * 根切换事件
	 * @param index
	 */
	protected void onRootClick(int index){
		
	}
	
	/**
	 * 加入事件
	 */
	protected void onAddClick(int index){
		
	}
	
}
