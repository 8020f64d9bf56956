/*
 * Drives a bottom toolbar of ten tappable panels on an activity, one of which (the "more" panel,
 * row 4) expands or collapses an extra menu layout. The constructor looks up the layouts,
 * collapses the menu and wires every panel to this object as both click and touch listener, so the
 * activity's content view must already be set. Touches swap each panel's icon and label color
 * between a normal and a pressed pair. Clicks map the panel to an action code equal to its row
 * plus one and pass it to onMenuAction, which subclasses override. hideButton removes optional
 * panels and shrinks the menu height to match.
 */
package com.dravitix.cloud;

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

public class BottomMenu implements View.OnClickListener,View.OnTouchListener{

    public BottomMenu (Activity activity) {
        this.activity=activity;
        initViews();
    }

    /**
     * Action codes are the panel's row in buttonIds plus one; for example, the delete panel at row
     * 1 reports 2. Any other id, including a click on bottomLayout itself, only collapses the
     * menu.
     */
    @Override
    public void onClick(View view) {
        int id=view.getId();
        // The more panel toggles the menu before reporting 5, so an override of onMenuAction sees
        // the new visibility. Every other panel reports its code first and then collapses the
        // menu.
        if(id==buttonIds[4][2]){
            if(menuLayout.getVisibility()==View.GONE){
                setMenuVisible(true);
            }else {
                setMenuVisible(false);
            }
            onMenuAction(5);
        }else if(id==buttonIds[0][2]){
            onMenuAction(1);
             setMenuVisible(false);
        }else if(id==buttonIds[1][2]){
            onMenuAction(2);
            setMenuVisible(false);
        }else if(id==buttonIds[2][2]){
            onMenuAction(3);
            setMenuVisible(false);
        }else if(id==buttonIds[3][2]){
            onMenuAction(4);
            setMenuVisible(false);
        }else if(id==buttonIds[5][2]){
            onMenuAction(6);
            setMenuVisible(false);
        }else if(id==buttonIds[6][2]){
            onMenuAction(7);
            setMenuVisible(false);
        }else if(id==buttonIds[7][2]){
            onMenuAction(8);
            setMenuVisible(false);
        }else if(id==buttonIds[8][2]){
            onMenuAction(9);
            setMenuVisible(false);
        }else if(id==buttonIds[9][2]){
            onMenuAction(10);
            setMenuVisible(false);
        }else {
            setMenuVisible(false);
        }
    }

    /**
     * Always returns false, so the event still goes on to the click listener. Only ACTION_DOWN and
     * ACTION_UP change the look; any other action leaves the panel as it is.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Index 1 shows the pressed look, index 0 the normal look.
        int action=1;
        if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
            action=1;
        }else  if(motionEvent.getAction()==MotionEvent.ACTION_UP){
            action =0;
        }else {
           return  false;
        }

        int index=findButtonIndex(view.getId());
        if(index>=0){
        // The cast requires each registered panel to be a RelativeLayout. Every direct ImageView
        // child gets this row's icon and every direct TextView child gets the matching text color.
        RelativeLayout tabwidget=(RelativeLayout) view;
        int count=tabwidget.getChildCount();
        for (int i=0;i<count;i++){
            if(tabwidget.getChildAt(i) instanceof ImageView){
                ((ImageView)tabwidget.getChildAt(i)).setImageDrawable(iconDrawables[index][action]);
            }

            if(tabwidget.getChildAt(i) instanceof TextView){
                ((TextView)tabwidget.getChildAt(i)).setTextColor(textColors[action]);
            }
        }
    }

        return false;
    }

    /**
     * Linear search over column 2 of buttonIds; it returns -1 when the id is not a registered
     * panel, and onTouch then leaves the view alone.
     */
    private  int  findButtonIndex(int panelId){
        int index=-1;
        for (int i=0;i<buttonCount;i++){
            if(panelId==buttonIds[i][2]){
                index=i;
                break;
            }
        }

           return  index;
    }

    /**
     * When shown, bottomLayout fills its parent in both directions. When hidden, its height is
     * copied from panelLayout's layout params, so it shrinks back to the height of the panel bar.
     * Only fields of the existing LayoutParams are written; no new params object is set.
     */
    private  void setMenuVisible(boolean flag){
        if(flag){
            bottomLayout.getLayoutParams().width= LinearLayout.LayoutParams.MATCH_PARENT;
            bottomLayout.getLayoutParams().height=ViewGroup.LayoutParams.MATCH_PARENT;
            menuLayout.setVisibility(View.VISIBLE);
        }else {
            menuLayout.setVisibility(View.GONE);
            bottomLayout.getLayoutParams().width= LinearLayout.LayoutParams.MATCH_PARENT;
            bottomLayout.getLayoutParams().height= panelLayout.getLayoutParams().height;

        }

    }

    /**
     * Must run before any listener fires, because onClick and onTouch read buttonIds,
     * iconDrawables and textColors. setMenuVisible(false) can run before those tables are filled
     * because it uses only the three layouts.
     */
    private  void initViews(){
        menuLayout=activity.findViewById(R.id.cloud_bottom_menu);
        panelLayout=activity.findViewById(R.id.cloud_bottom_panela);
        bottomLayout=activity.findViewById(R.id.cloudbottom);
        bottomLayout.setOnClickListener(this);
        setMenuVisible(false);

        buttonIds[0][0]=R.id.cloud_bottom_img_down;
        buttonIds[1][0]=R.id.cloud_bottom_img_del;
        buttonIds[2][0]=R.id.cloud_bottom_img_send;
        buttonIds[3][0]=R.id.cloud_bottom_img_move;
        buttonIds[4][0]=R.id.cloud_bottom_img_more;
        buttonIds[5][0]=R.id.cloud_bottom_img_rename;
        buttonIds[6][0]=R.id.cloud_bottom_img_detail;
        buttonIds[7][0]=R.id.cloud_bottom_img_new;
        buttonIds[8][0]=R.id.cloud_bottom_img_share;
        buttonIds[9][0]=R.id.cloud_bottom_img_link;

        buttonIds[0][1]=R.id.cloud_bottom_txt_down;
        buttonIds[1][1]=R.id.cloud_bottom_txt_del;
        buttonIds[2][1]=R.id.cloud_bottom_txt_send;
        buttonIds[3][1]=R.id.cloud_bottom_txt_move;
        buttonIds[4][1]=R.id.cloud_bottom_txt_more;
        buttonIds[5][1]=R.id.cloud_bottom_txt_rename;
        buttonIds[6][1]=R.id.cloud_bottom_txt_detail;
        buttonIds[7][1]=R.id.cloud_bottom_txt_new;
        buttonIds[8][1]=R.id.cloud_bottom_txt_share;
        buttonIds[9][1]=R.id.cloud_bottom_txt_link;

        buttonIds[0][2]=R.id.cloud_bottom_panel_down;
        buttonIds[1][2]=R.id.cloud_bottom_panel_del;
        buttonIds[2][2]=R.id.cloud_bottom_panel_send;
        buttonIds[3][2]=R.id.cloud_bottom_panel_move;
        buttonIds[4][2]=R.id.cloud_bottom_panel_more;
        buttonIds[5][2]=R.id.cloud_bottom_panel_rename;
        buttonIds[6][2]=R.id.cloud_bottom_panel_detail;
        buttonIds[7][2]=R.id.cloud_bottom_panel_new;
        buttonIds[8][2]=R.id.cloud_bottom_panel_share;
        buttonIds[9][2]=R.id.cloud_bottom_panel_link;

        // Each panel gets both listeners; the click still arrives only because onTouch returns
        // false.
        for (int i=0;i<buttonCount;i++){
            activity.findViewById(buttonIds[i][2]).setOnClickListener(this);
            activity.findViewById(buttonIds[i][2]).setOnTouchListener(this);
        }

        // Rows here must line up with the rows of buttonIds. Column 0 is the normal icon and
        // column 1 the pressed one, matching the index onTouch computes.
        iconDrawables[0][0]=activity.getResources().getDrawable(R.mipmap.file_t_down1);
        iconDrawables[0][1]=activity.getResources().getDrawable(R.mipmap.file_t_down2);
        iconDrawables[1][0]=activity.getResources().getDrawable(R.mipmap.file_t_del1);
        iconDrawables[1][1]=activity.getResources().getDrawable(R.mipmap.file_t_del2);
        iconDrawables[2][0]=activity.getResources().getDrawable(R.mipmap.file_t_send1);
        iconDrawables[2][1]=activity.getResources().getDrawable(R.mipmap.file_t_send2);
        iconDrawables[3][0]=activity.getResources().getDrawable(R.mipmap.file_t_move1);
        iconDrawables[3][1]=activity.getResources().getDrawable(R.mipmap.file_t_move2);
        iconDrawables[4][0]=activity.getResources().getDrawable(R.mipmap.file_t_more1);
        iconDrawables[4][1]=activity.getResources().getDrawable(R.mipmap.file_t_more2);
        iconDrawables[5][0]=activity.getResources().getDrawable(R.mipmap.file_t_rename1);
        iconDrawables[5][1]=activity.getResources().getDrawable(R.mipmap.file_t_rename2);
        iconDrawables[6][0]=activity.getResources().getDrawable(R.mipmap.file_t_detail1);
        iconDrawables[6][1]=activity.getResources().getDrawable(R.mipmap.file_t_detail2);
        iconDrawables[7][0]=activity.getResources().getDrawable(R.mipmap.file_t_new1);
        iconDrawables[7][1]=activity.getResources().getDrawable(R.mipmap.file_t_new2);
        iconDrawables[8][0]=activity.getResources().getDrawable(R.mipmap.file_t_share1);
        iconDrawables[8][1]=activity.getResources().getDrawable(R.mipmap.file_t_share2);
        iconDrawables[9][0]=activity.getResources().getDrawable(R.mipmap.file_t_link1);
        iconDrawables[9][1]=activity.getResources().getDrawable(R.mipmap.file_t_link2);

        // Index 0 is the normal label color and index 1 the pressed one.
        textColors[0]=activity.getResources().getColor(R.color.main_tab_font);
        textColors[1]=activity.getResources().getColor(R.color.main_base);
    }

    /**
     * Takes the same action codes as onMenuAction. Only 6 to 10 are handled; other codes leave panelId
     * at 0 and do nothing.
     */
    public void  hideButton(int action){
        int panelId=0;
        switch (action){
            case 6:
                panelId=buttonIds[5][2];break;
            case 7:
                panelId=buttonIds[6][2];break;
              case 8:
                panelId=buttonIds[7][2];break;
                case 9:
                panelId=buttonIds[8][2];break;
            case 10:
                panelId=buttonIds[9][2];break;
        }

        // Each hidden panel cuts the menu height to three quarters of its current value, for
        // example 400 to 300, then to 225 on a second call. The int cast drops the fraction.
        // Calling again with an already hidden action shrinks the height again.
        if(panelId>0){
            activity.findViewById(panelId).setVisibility(View.GONE);
            int menuHeight=menuLayout.getLayoutParams().height;
            menuLayout.getLayoutParams().height= (int)(menuHeight*0.75);

        }
    }

    /**
     * Receives the action code 1 to 10 chosen in onClick; it does nothing in this class.
     */
    protected void onMenuAction(int action){
    }

    private Activity activity;
    private LinearLayout menuLayout;
    private LinearLayout panelLayout;
    private LinearLayout bottomLayout;
    /**
     * Indexed as [panel row][0 normal, 1 pressed].
     */
    private  Drawable[][] iconDrawables=new Drawable[buttonCount][2];
    private  int[]  textColors=new  int[2];
    // Per button: [0] icon id, [1] label id, [2] panel id.
    private  int[][] buttonIds=new int[buttonCount][3];
    /**
     * This is a compile-time constant, so the array sizes in the field initializers above already
     * see 10 even though it is declared after them.
     */
    private static final  int buttonCount=10;
}
