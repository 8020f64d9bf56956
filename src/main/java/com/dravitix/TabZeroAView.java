/*
 * Header block for the home list. It inflates its layout, hides the favourites panel and the works
 * red dot, and turns an ACTION_UP on the new or works panel into onPanelSelected(1) or
 * onPanelSelected(2). onPanelSelected does nothing here and is overridden by the host, and
 * setWorksRedVisible lets the host show the dot again.
 */
package com.dravitix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class TabZeroAView extends LinearLayout implements View.OnTouchListener {

    private Context context;
    private RelativeLayout worksRedDot;

    public TabZeroAView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.activity_tab00_item01, this);
        this.context = context;
        initViews();
    }

    public boolean onTouch(View v, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()) {
                case R.id.tab00_new_panel:
                    onPanelSelected(1);
                    break;
                case R.id.tab00_works_panel:
                    //清除红点
                    MainActivity.instance.setRedDot(20,false);
                    onPanelSelected(2);
                    break;
                case R.id.tab00_favorite_panel:
                    onPanelSelected(3);
                    break;
                default:
                    break;
            }
        }
        // Every touch is consumed, so the panels' own touch handling never runs and only ACTION_UP
        // leads to an action.
        return true;
    }

    protected void onPanelSelected(int nPanel) {
        //应绑定到具体的 Intent 实现上
    }

    private void initViews() {
        findViewById(R.id.tab00_favorite_panel).setVisibility(GONE);
        worksRedDot = findViewById(R.id.tab00_works_red);
        worksRedDot.setVisibility(INVISIBLE);

        findViewById(R.id.tab00_new_panel).setOnTouchListener(this);
        findViewById(R.id.tab00_works_panel).setOnTouchListener(this);
    }

    /**
     * Only type 2, the works panel's dot, is handled; any other type is ignored.
     */
    public void setWorksRedVisible(int type,boolean isShow){
        if(type==2){
            if(isShow) {
                worksRedDot.setVisibility(VISIBLE);
            }else {
                worksRedDot.setVisibility(INVISIBLE);
            }

        }

    }
}
