/*
 * Inflates activity_tab01_item01 into this LinearLayout and routes clicks on its four panels to
 * onPanelSelected: 1 for tab01_panel_video, 2 for tab01_panel_sound, 3 for tab01_panel_screen and
 * 4 for tab01_panel_scan. The banner ViewPager and its point container are public fields for the
 * owner to fill, and this view sets no adapter on them.
 */
package com.dravitix;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class TabOneAView extends LinearLayout implements View.OnClickListener {

    public ViewPager bannerPager;
    public LinearLayout pointContainer;
    private Context context;

    public TabOneAView(Context ctx) {
        super(ctx);
        // The layout must be inflated before initViews, which looks up the panels inside it.
        LayoutInflater.from(ctx).inflate(R.layout.activity_tab01_item01, this);
        this.context = ctx;
        this.initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab01_panel_video:
                onPanelSelected(1);
                break;
            case R.id.tab01_panel_sound:
                onPanelSelected(2);
                break;
            case R.id.tab01_panel_screen:
                onPanelSelected(3);
                break;
            case R.id.tab01_panel_scan:
                onPanelSelected(4);
                break;
            default:
                break;
        }
    }

    /**
     * Empty hook; a subclass overrides it to act on a panel number from 1 to 4.
     */
    protected void onPanelSelected(int panelIndex) {
    }

    private void initViews() {
        RelativeLayout panel = this.findViewById(R.id.tab01_panel_video);
        panel.setOnClickListener(this);

        panel = this.findViewById(R.id.tab01_panel_sound);
        panel.setOnClickListener(this);

        panel = this.findViewById(R.id.tab01_panel_screen);
        panel.setOnClickListener(this);

        panel = this.findViewById(R.id.tab01_panel_scan);
        panel.setOnClickListener(this);

        bannerPager = this.findViewById(R.id.tab01_gg_img);
        // Keeps up to three banner pages on each side of the current one alive.
        bannerPager.setOffscreenPageLimit(3);
        pointContainer = this.findViewById(R.id.tab01_gg_point);
    }
}
