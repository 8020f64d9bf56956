/*
 * Shows the signed-in user's web works in three tabs (unpublished, published and favorited), loads
 * them page by page from the server, and runs bulk actions on the rows the user checks. A tab
 * click sets sendStatus, restyles the tabs and action panels in updateTabStyle, and reloads from
 * page 1 through loadData. Each action reads the adapter's checked rows into selectedList, usually
 * asks for confirmation, then calls a WebInfoUploader whose onUploaded callback reloads the list
 * and resets the selection. selectedList is shared with the share callbacks created in
 * initShareTools, which must read it before clearSelection nulls it. dataList and tempList take
 * turns as the list that a fresh load fills.
 */
package com.dravitix.webhtml;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.dravitix.cloud.WebBrowsActivity;
import com.dravitix.newmain.LaunchChecker;
import com.dravitix.newmain.WebInfoAdapter;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CustomDialog;
import com.app.share.DataBean;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.signalr.ConnectivityUtil;
import com.dravitix.wxapi.WxShare;
import com.dravitix.wxapi.WxToolsView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Also listens for touches, so each action panel can swap its icon and label colour between
 * pressed and normal while the click still goes through.
 */
public class MyWorksActivity extends Activity implements View.OnClickListener,View.OnTouchListener {

    /**
     * dataList and tempList are the two buffers that swapList alternates between on each fresh
     * load. dataList is also the list the adapter is built with.
     */
    private List<DataBean.WebInfo> dataList = new LinkedList<>();
    private List<DataBean.WebInfo> tempList = new LinkedList<>();
    /**
     * Selects the buffer: 0 means dataList was handed out last, 1 means tempList was.
     */
    private int listToggle = 0;
    private TextView tabLine;  //分割线
    private TextView checkInfoText; //选择信息
    private String[] texts=new String[4];
    /**
     * This Gson instance both builds the request JSON and parses the server reply, so the
     * yyyy-MM-dd date format applies to Date fields in both directions.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
    private ImageLoader imageLoader;
    /**
     * Sets the sizes of drawables and panelIds. Index i in both arrays refers to the same panel,
     * so the two must be changed together.
     */
    private int itemCount=11;
    /**
     * Row i holds the normal icon in [0] and the pressed icon in [1]. onTouch picks the column
     * from the touch action.
     */
    private Drawable[][] drawables =new Drawable[itemCount][2];
    private RelativeLayout delPanel; //删除面板
    private RelativeLayout sendPanel; //发布面板
    private RelativeLayout noSendPanel; //取消发布
    private RelativeLayout favoritePanel; //取消收藏
    private RelativeLayout totalPanel; //查看面板
    private RelativeLayout codePanel; //生成二维码
    private RelativeLayout morePanel; //更多面板
    private LinearLayout checkPanel; //复选面板
    /**
     * Label colours for panels: [0] normal and [1] pressed, using the same index as the drawables
     * column.
     */
    private int[] colors=new int[2];
    private int[] panelIds =new int[itemCount];
    private ListView listView;
    private WebInfoAdapter listAdapter;
    /**
     * Set by each action from listAdapter.getCheckedItems(). A null value is treated as nothing
     * selected, and clearSelection empties it and sets it back to null.
     */
    List<DataBean.WebInfo> selectedList=null;
    private TextView sendYesView; //已发布
    private TextView sendNoView; //未发布
    private TextView favoriteView; //已收藏
    private LinearLayout toolsMenu; //工具栏
    private WxToolsView shareTools = null; //分享插件
    /**
     * [0] is shown when no row is checked, and [1] when an action that works on one item gets
     * several.
     */
    String[] messages ={"至少选一个","只能选择一个"};
    private int sendStatus=0; //0未发布 1已发布 2收藏
    private int[] pageState =new int[3]; //索引 总页数 总数
    private int[] tabMetrics=new int[2]; //tab宽度 偏移量
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch check runs before the layout is set. It is a no-op for this screen's own
        // setup.
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_myworks);
        StatusBarUtil.setStatusBarColor(this,getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this,true);
        // initViews must run before initShareTools is used, and it also starts the first page
        // load.
        initViews();
        initShareTools();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the "more" menu if it was left open when the activity was paused.
        if(toolsMenu.getVisibility()==View.VISIBLE){
            setToolsMenuVisible(0);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click except the "more" button closes the tools menu first. The more button is
        // left alone so its case can toggle the menu; closing it here would turn the toggle into
        // "always show".
        if(v.getId()!=R.id.myworks_more_panel){
            setToolsMenuVisible(0);
        }
        switch (v.getId()){
            // Mode 2 toggles the menu: it opens when hidden and closes when shown.
            case R.id.myworks_more_panel: setToolsMenuVisible(2);break;
            case R.id.myworks_menuhome_panel:{
                setToolsMenuVisible(0);
                // Home recommendation. Only works with a cover image can be recommended, so items
                // without one are dropped from the selection before the request.
                selectedList=listAdapter.getCheckedItems();
                if(selectedList==null){
                    Toast.makeText(this,"至少选择一个有封面图的作品",Toast.LENGTH_SHORT).show();
                    return;
                }
                // iCount counts the items that keep their place in selectedList. If it reaches
                // zero, every selected item lacked a cover.
                int iCount=0;
                for (int i=0;i<selectedList.size();i++){
                    if(selectedList.get(i).CoverImg!=null&&!selectedList.get(i).CoverImg.equals("")){
                        iCount++;
                    }else{
                        // After a removal the index steps back, so the item that moved into slot i
                        // is checked next. For [A with cover, B none, C none], B is removed at
                        // i=1, i drops to 0 and then rises to 1, so C is checked and removed too.
                        selectedList.remove(i);i--;
                    }
                }
                if(iCount<=0){
                    Toast.makeText(this,"至少选择一个有封面图的作品",Toast.LENGTH_SHORT).show();
                    return;
                }
                CustomDialog.messageBox(MyWorksActivity.this, new String[]{ "提示",
                        "确定推荐当前选择作品到首页吗(无封面图作品不能推荐)?", "确定", "取消" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The third and fourth arguments differ by action. Here -1 goes in the
                        // third and 1 in the fourth. Cancelling home recommendation passes -1 and
                        // 0, publishing passes 1 and -1, and unpublishing passes 0 and -1.
                        new WebInfoUploader(){  //推荐到首页
                            @Override
                            protected void onUploaded() {
                                // On success, reloads from page 1 so the changed items show their
                                // new state, then unchecks all rows and drops selectedList.
                                loadData(true);
                                setCheckMode(false);
                                clearSelection();
                            }
                        }.uploadWebInfosWithStatus(MyWorksActivity.this,selectedList,-1,1);
                    }
                });
                break;
            }
            case R.id.myworks_menucode_panel:{
                setToolsMenuVisible(0);
                // Sends the menu's QR-code entry to the same handler as the bottom QR-code panel,
                // so both run the one-item check and show the same dialog.
                codePanel.performClick();
                break;
            }
            case R.id.myworks_menunohome_panel:{
                setToolsMenuVisible(0);
                // Unlike recommending, cancelling home recommendation does not filter by cover
                // image. Every checked item is sent.
                selectedList=listAdapter.getCheckedItems();
                if(selectedList==null){
                    Toast.makeText(this, messages[0],Toast.LENGTH_SHORT).show();return;
                }
                CustomDialog.messageBox(MyWorksActivity.this, new String[]{ "提示",
                        "你确定取消推荐当前选择作品到首页吗?", "确定", "取消" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new WebInfoUploader(){  //取消推荐到首页
                            @Override
                            protected void onUploaded() {
                                loadData(true);
                                setCheckMode(false);
                                clearSelection();
                            }
                        }.uploadWebInfosWithStatus(MyWorksActivity.this,selectedList,-1,0);
                    }
                });
                break;
            }
            // Tab switches: 0 unpublished, 1 published, 2 favorites. Each one restyles the tabs
            // and panels, then reloads from page 1 with the new status.
            case R.id.myworks_send_no: sendStatus=0;updateTabStyle();loadData(true);break;
            case R.id.myworks_send_yes:sendStatus=1;updateTabStyle();loadData(true);break;
            case R.id.myworks_favorite:sendStatus=2;updateTabStyle();loadData(true);break;
            // Check checks every row and shows the count, and clear unchecks them all and hides
            // the selection bar.
            case R.id.myworks_check:setCheckMode(true);break;
            case R.id.myworks_clear:setCheckMode(false);break;
            case R.id.myworks_send_panel:{ //发布作品
                selectedList=listAdapter.getCheckedItems();
                if(selectedList==null){Toast.makeText(this, messages[0],Toast.LENGTH_SHORT).show();return;}
                CustomDialog.messageBox(MyWorksActivity.this, new String[]{ "提示",
                        "你确定发布当前选择作品吗?", "确定", "取消" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Publishing passes 1 as the third argument. After success the
                        // connectivity service is also restarted, which the delete and favorite
                        // actions do not do.
                        new WebInfoUploader(){  //上传
                            @Override
                            protected void onUploaded() {
                                loadData(true);
                                setCheckMode(false);
                                clearSelection();
                                ConnectivityUtil.restartService(MyWorksActivity.this);
                            }
                        }.uploadWebInfosWithStatus(MyWorksActivity.this,selectedList,1,-1);
                    }
                });
                break;
            }
            case R.id.myworks_nosend_panel:{ //取消发布
                selectedList=listAdapter.getCheckedItems();
                if(selectedList==null){Toast.makeText(this, messages[0],Toast.LENGTH_SHORT).show();return;}
                CustomDialog.messageBox(MyWorksActivity.this, new String[]{ "提示",
                        "你确定取消发布当前选择作品吗?", "确定", "取消" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Unpublishing passes 0 as the third argument. On success it reloads,
                        // resets the selection and restarts the connectivity service, the same as
                        // publishing.
                        new WebInfoUploader(){  //上传
                            @Override
                            protected void onUploaded() {
                                loadData(true);
                                setCheckMode(false);
                                clearSelection();
                                ConnectivityUtil.restartService(MyWorksActivity.this);
                            }
                        }.uploadWebInfosWithStatus(MyWorksActivity.this,selectedList,0,-1);
                    }
                });
                break;
            }
            case R.id.myworks_del_panel:{  //删除作品
                selectedList=listAdapter.getCheckedItems();
                if(selectedList==null){Toast.makeText(this, messages[0],Toast.LENGTH_SHORT).show();return;}
                CustomDialog.messageBox(MyWorksActivity.this, new String[]{ "提示",
                            "你确定要删除当前选择作品吗?", "确定", "取消" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Deletion uses its own uploader call, and the same reload and reset run
                        // when it finishes.
                        new WebInfoUploader(){
                            @Override
                            protected void onUploaded() {
                                loadData(true);
                                setCheckMode(false);
                                clearSelection();
                            }
                        }.deleteWebInfos(MyWorksActivity.this,selectedList);
                }
                });
                break;
            }
            case R.id.myworks_favorite_panel:{  //取消收藏
                selectedList=listAdapter.getCheckedItems();
                if(selectedList==null){Toast.makeText(this, messages[0],Toast.LENGTH_SHORT).show();return;}
                CustomDialog.messageBox(MyWorksActivity.this, new String[]{ "提示",
                        "你确定要取消收藏当前选择作品吗?", "确定", "取消" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only shown on the favorites tab. It removes the checked items from the
                        // user's favorites, then reloads that tab.
                        new WebInfoUploader(){
                            @Override
                            protected void onUploaded() {
                                loadData(true);
                                setCheckMode(false);
                                clearSelection();
                            }
                        }.removeFavoriteWebInfos(MyWorksActivity.this,selectedList);
                    }
                });
                break;
            }
            case R.id.myworks_share_panel:{  //分享作品
                selectedList=listAdapter.getCheckedItems();
                if(selectedList==null){Toast.makeText(this, messages[0],Toast.LENGTH_SHORT).show();return;}
                // Sharing needs exactly one item, because onMenuSelected reads only selectedList.get(0).
                if(selectedList.size()>1){Toast.makeText(this, messages[1],Toast.LENGTH_SHORT).show();return;}
                // shareMsgInfo is created on first use and reused after that. Only its bitmap is
                // replaced on each share.
                if(shareTools.shareMsgInfo==null){shareTools.shareMsgInfo=new WxToolsView.ShareMsgInfo();}
                // With no cover image, the app icon becomes the share thumbnail. Otherwise the
                // cover's thumbnail URL is built from the owner's UserId and the cover name.
                if(selectedList.get(0).CoverImg==null||selectedList.get(0).CoverImg.equals("")){
                    shareTools.shareMsgInfo.bmp= BitmapFactory.decodeResource(this.getResources(), R.mipmap.sys_ico);
                }else{
                    String sUrl= HttpApi.getFileThumbUrl(selectedList.get(0).UserId,selectedList.get(0).CoverImg);
                    // The image is loaded synchronously, so bmp is set before the share tools open
                    // and onMenuSelected reads it.
                    shareTools.shareMsgInfo.bmp=imageLoader.loadImageSync(sUrl);
                }
                // The actual share happens later in onMenuSelected, which still needs
                // selectedList. That is why the selection is not cleared here.
                shareTools.showTools();break;
            }
            case R.id.myworks_code_panel:{ //生成二维码
                selectedList=listAdapter.getCheckedItems();
                if(selectedList==null){Toast.makeText(this, messages[0],Toast.LENGTH_SHORT).show();return;}
                if(selectedList.size()>1){Toast.makeText(this, messages[1],Toast.LENGTH_SHORT).show();return;}
                // This view is passed as the dialog's content so the generated code is shown
                // inside the message box.
                final ImageView img=new ImageView(this);
                img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                // The code encodes showPageUrl plus the item Id at 400x400, the same URL that
                // onMenuSelected shares.
                final Bitmap bitmap= FileUtils2.createQrCode(HttpApi.showPageUrl +selectedList.get(0).Id,400,400);
                img.setImageBitmap(bitmap);
                // Button order here: "保存二维码" saves the image and "确定" closes the dialog. The null
                // in the message slot leaves the image view as the only body.
                CustomDialog.messageBox(this, new String[]{"请扫描二维码",null,"保存二维码" ,"确定"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the QR bitmap as a JPEG at quality 100 into a file named by
                        // FileUtils2.generateFileName(2). It then frees the bitmap, closes the
                        // dialog and resets the selection.
                        FileOutputStream fos=null;ByteArrayOutputStream baos=null;
                        try {
                            baos=new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG,100,baos);
                            byte[] bytes=baos.toByteArray();
                            String sFile= FileUtils2.generateFileName(2);
                            fos=new FileOutputStream(sFile);
                            fos.write(bytes);
                            fos.flush();
                            fos.close();
                            baos.close();
                            bitmap.recycle();
                            dialog.dismiss();
                            setCheckMode(false);
                            clearSelection();
                            Toast.makeText(MyWorksActivity.this,"已保存，请在图像文件目录中查看!",Toast.LENGTH_SHORT).show();
                            // The return skips the cleanup below, because both streams are already
                            // closed on the success path.
                            return;
                        }catch (Exception e){
                        }
                        // Reached only when a step above threw. The dialog stays open and
                        // whichever streams were opened are closed here.
                        try {
                            if(fos!=null){fos.close(); }
                            if(baos!=null){baos.close();}
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes without saving. The bitmap is recycled here because this path
                        // does not write it anywhere.
                        dialog.dismiss();
                        setCheckMode(false);
                        clearSelection();
                        bitmap.recycle();
                    }
                },null,img);
                break;
            }
            case R.id.myworks_total_panel:{ //查看作品
                selectedList=listAdapter.getCheckedItems();
                if(selectedList==null){Toast.makeText(this, messages[0],Toast.LENGTH_SHORT).show();return;}
                if(selectedList.size()>1){Toast.makeText(this, messages[1],Toast.LENGTH_SHORT).show();return;}
                Intent intent=new Intent(this, WebBrowsActivity.class);
                // The selected item carries the session token as "Bearer_" plus
                // AppState.userSession[1][1]. The whole item, token included, is then written as
                // JSON into the page URL's param value.
                selectedList.get(0).Authorization="Bearer_"+ AppState.userSession[1][1];
                String param=gson.toJson(selectedList.get(0));
                intent.putExtra("URL",HttpApi.pageDataUrl +"&param="+param);
                // Passes ISSTATUS as true to WebBrowsActivity along with the URL. The selection is
                // reset right away, since the browser gets its own copy of the data in the URL.
                intent.putExtra("ISSTATUS", true);
                startActivity(intent);
                setCheckMode(false);
                clearSelection();
                break;
            }
        }
    }

    private void clearSelection(){
        // Empties selectedList and then sets it to null, so the next action must read the adapter
        // again and the null checks work.
        if(selectedList!=null){ //设置分享过清空
            selectedList.clear();selectedList=null;
        }
    }

    private void setCheckMode(boolean isSelectMode){
        if(isSelectMode){
            // setAllChecked returns how many rows it checked. With 5 rows, texts[2] becomes "已选中 5
            // 项".
            int iCount=listAdapter.setAllChecked(true);
            checkInfoText.setText(String.format(texts[2], iCount));
        }else if(!isSelectMode && !checkInfoText.getText().equals(texts[0])){
            listAdapter.setAllChecked(false);
            checkPanel.setVisibility(View.INVISIBLE);
            checkInfoText.setText(texts[0]);
        }
    }

    /**
     * Wires the views, builds the panel and drawable tables, works out the tab geometry, picks the
     * starting tab and starts the first load. The tables must be filled before any panel can be
     * touched.
     */
    private void initViews() {
        ((ViewTitle)findViewById(R.id.myworks_title)).setText("");
        findViewById(R.id.myworks_check).setOnClickListener(this);
        findViewById(R.id.myworks_clear).setOnClickListener(this);
        tabLine=findViewById(R.id.myworks_tab_line);
        checkInfoText=findViewById(R.id.myworks_checkinfo);
        checkPanel=findViewById(R.id.myworks_checkpanel); checkPanel.setVisibility(View.INVISIBLE);
        toolsMenu=findViewById(R.id.myworks_tools_menu);
        delPanel=findViewById(R.id.myworks_del_panel);
        sendPanel=findViewById(R.id.myworks_send_panel);
        noSendPanel=findViewById(R.id.myworks_nosend_panel);
        favoritePanel=findViewById(R.id.myworks_favorite_panel);
        totalPanel=findViewById(R.id.myworks_total_panel);
        codePanel=findViewById(R.id.myworks_code_panel);
        morePanel=findViewById(R.id.myworks_more_panel);
        sendYesView=findViewById(R.id.myworks_send_yes); sendYesView.setOnClickListener(this);
        sendNoView=findViewById(R.id.myworks_send_no); sendNoView.setOnClickListener(this);
        favoriteView=findViewById(R.id.myworks_favorite); favoriteView.setOnClickListener(this);

        // The order of panelIds matches the drawables rows below. onTouch finds a panel's row
        // through indexOfPanel, so reordering one array without the other shows the wrong icon.
        panelIds[0]=R.id.myworks_del_panel; panelIds[1]=R.id.myworks_send_panel; panelIds[2]=R.id.myworks_nosend_panel;
        panelIds[3]=R.id.myworks_share_panel;  panelIds[4]=R.id.myworks_code_panel; panelIds[5]=R.id.myworks_favorite_panel;
        panelIds[6]=R.id.myworks_total_panel; panelIds[7]=R.id.myworks_more_panel;
        panelIds[8]=R.id.myworks_menuhome_panel; panelIds[9]=R.id.myworks_menucode_panel;
        panelIds[10]=R.id.myworks_menunohome_panel;
        // Every action panel, including the share panel and the three menu entries, gets both
        // listeners: click for the action and touch for the pressed look.
        for(int i=0;i<itemCount;i++){
            findViewById(panelIds[i]).setOnClickListener(this);
            findViewById(panelIds[i]).setOnTouchListener(this);
        }
        // Rows 4 and 9 share the QR-code icons, and rows 8 and 10 share the home icons, because
        // the menu entries reuse the bottom panels' artwork.
        drawables[0][0]=getResources().getDrawable(R.mipmap.file_t_del1); drawables[0][1]=getResources().getDrawable(R.mipmap.file_t_del2); //删除
        drawables[1][0]=getResources().getDrawable(R.mipmap.file_t_up1); drawables[1][1]=getResources().getDrawable(R.mipmap.file_t_up2); //发布
        drawables[2][0]=getResources().getDrawable(R.mipmap.file_t_down1); drawables[2][1]=getResources().getDrawable(R.mipmap.file_t_down2); //取消发布
        drawables[3][0]=getResources().getDrawable(R.mipmap.file_t_share1); drawables[3][1]=getResources().getDrawable(R.mipmap.file_t_share2); //分享
        drawables[4][0]=getResources().getDrawable(R.mipmap.file_t_pase1);drawables[4][1]=getResources().getDrawable(R.mipmap.file_t_pase2); //二维码
        drawables[5][0]=getResources().getDrawable(R.mipmap.friend_t_del1); drawables[5][1]=getResources().getDrawable(R.mipmap.friend_t_del2); //取消收藏
        drawables[6][0]=getResources().getDrawable(R.mipmap.web_total1);  drawables[6][1]=getResources().getDrawable(R.mipmap.web_total2); //查看
        drawables[7][0]=getResources().getDrawable(R.mipmap.file_t_more1); drawables[7][1]=getResources().getDrawable(R.mipmap.file_t_more2); //更多
        drawables[8][0]=getResources().getDrawable(R.mipmap.web_pop1); drawables[8][1]=getResources().getDrawable(R.mipmap.web_pop2); //推荐到首页
        drawables[9][0]=getResources().getDrawable(R.mipmap.file_t_pase1);drawables[9][1]=getResources().getDrawable(R.mipmap.file_t_pase2); //二维码
        drawables[10][0]=getResources().getDrawable(R.mipmap.web_pop1); drawables[10][1]=getResources().getDrawable(R.mipmap.web_pop2); //取消推荐到首页

        colors[0]=getResources().getColor(R.color.main_tab_font); colors[1]=getResources().getColor(R.color.main_base);
        // The tab width comes from the layout params, so the tabs need a fixed width there. The
        // offset below depends on it.
        tabMetrics[0]=sendYesView.getLayoutParams().width; //tab宽度
        // This offset centers three equal tabs within screenMetrics[0]. For example, 1080 and a
        // tab width of 300 give (1080 - 900) / 2 = 90.
        tabMetrics[1]=(AppState.screenMetrics[0]-tabMetrics[0]*3)/2;  //计算偏移
        texts[0]="";texts[1]="";texts[2]="已选中 %d 项";
        // A missing DEFAULT extra and an explicit 0 both become 1, so the screen opens on the
        // published tab unless 2 (favorites) is requested.
        sendStatus=getIntent().getIntExtra("DEFAULT",0);
        if(sendStatus==0){
            sendStatus=1;
        }
        // initList must come first, because updateTabStyle calls the adapter. The first loadData
        // passes false: pageState is still all zero, so page 1 is fetched and appended without
        // swapping buffers.
        initList();
        updateTabStyle();
        loadData(false);
    }

    /**
     * Bolds the active tab and enlarges it to main_tab_font, while the other two use
     * main_tab_font_ms. It then sets which action panels this tab offers, closes the tools menu
     * and tells the adapter which extras to show.
     */
    private void updateTabStyle(){
        if(sendStatus==0){
            sendNoView.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
            sendNoView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.main_tab_font));
            sendYesView.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
            sendYesView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.main_tab_font_ms));
            favoriteView.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
            favoriteView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.main_tab_font_ms));

            // Unpublished tab: publish, delete, view and QR code are shown, while unpublish,
            // unfavorite and the "more" menu are hidden.
            sendPanel.setVisibility(View.VISIBLE); //发布作品
            noSendPanel.setVisibility(View.GONE); //取消发布作品
            favoritePanel.setVisibility(View.GONE); //取消收藏
            delPanel.setVisibility(View.VISIBLE); //删除作品
            totalPanel.setVisibility(View.VISIBLE); //查看作品
            codePanel.setVisibility(View.VISIBLE); //生成二维码
            morePanel.setVisibility(View.GONE); //更多
            setToolsMenuVisible(0);
            listAdapter.setShowPop(false);
            listAdapter.setShowUser(false);
        }else if(sendStatus==1){
            sendYesView.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
            sendYesView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.main_tab_font));
            sendNoView.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
            sendNoView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.main_tab_font_ms));
            favoriteView.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
            favoriteView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.main_tab_font_ms));

            // Published tab: the QR code moves into the "more" menu together with the home
            // recommend entries, and popularity info is shown on rows.
            sendPanel.setVisibility(View.GONE); //发布作品
            noSendPanel.setVisibility(View.VISIBLE); //取消发布作品
            favoritePanel.setVisibility(View.GONE); //取消收藏
            delPanel.setVisibility(View.VISIBLE); //删除作品
            totalPanel.setVisibility(View.VISIBLE); //查看作品
            codePanel.setVisibility(View.GONE); //生成二维码
            morePanel.setVisibility(View.VISIBLE); //更多
            setToolsMenuVisible(0);
            listAdapter.setShowPop(true);
            listAdapter.setShowUser(false);
        }else if(sendStatus==2){
            favoriteView.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
            favoriteView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.main_tab_font));
            sendNoView.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
            sendNoView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.main_tab_font_ms));
            sendYesView.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
            sendYesView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.main_tab_font_ms));

            // Favorites tab: only unfavorite and QR code remain, and rows show the owning user.
            sendPanel.setVisibility(View.GONE); //发布作品
            noSendPanel.setVisibility(View.GONE); //取消发布作品
            favoritePanel.setVisibility(View.VISIBLE); //取消收藏
            delPanel.setVisibility(View.GONE); //删除作品
            totalPanel.setVisibility(View.GONE); //查看作品
            codePanel.setVisibility(View.VISIBLE); //生成二维码
            morePanel.setVisibility(View.GONE); //更多
            setToolsMenuVisible(0);
            listAdapter.setShowPop(false);
            listAdapter.setShowUser(true);
        }
        // Moves the underline under the active tab as offset plus width times sendStatus. With an
        // offset of 90 and a width of 300, favorites (2) puts it at 90 + 600 = 690.
        tabLine.setTranslationX(tabMetrics[1]+tabMetrics[0]*sendStatus);
    }

    /**
     * 0 hides the menu, 1 shows it, and 2 toggles it. Any other value leaves it as it is.
     */
    private void setToolsMenuVisible(int iStatus){
        if(iStatus ==0){
            toolsMenu.setVisibility(View.GONE);
        }else if(iStatus ==1){
            toolsMenu.setVisibility(View.VISIBLE);
        }else if(iStatus ==2){
            if(toolsMenu.getVisibility()==View.GONE){
                toolsMenu.setVisibility(View.VISIBLE);
            }else{
                toolsMenu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The share view calls onMenuSelected with the chosen target, and calls cleanShare when it is
     * dismissed without sharing. Both end by resetting the selection.
     */
    private void initShareTools(){
        shareTools=new WxToolsView(this) {
            @Override
            protected void onMenuSelected(int menuPosition) {
                String sName= MyWorksActivity.this.getString(R.string.app_name); //默认名称
                // Every value taken from the selected item is read before clearSelection runs
                // below. After that call selectedList is null.
                String sTitle= MyWorksActivity.this.selectedList.get(0).Title; //标题
                String sUrl= HttpApi.showPageUrl+ MyWorksActivity.this.selectedList.get(0).Id;  //网址
                String sShowName=sName;
                String sIntroduction="";
                // The display name is the user's own name when it is set, and the app name
                // otherwise.
                if(!FileUtils2.isEmpty(AppState.currentUser.MyName)){
                    sShowName= AppState.currentUser.MyName;
                }
                // With no subtitle, the intro falls back to a fixed phrase around the display
                // name. Otherwise it is the name followed by the subtitle.
                if(MyWorksActivity.this.selectedList.get(0).TwoTitle==null
                        ||MyWorksActivity.this.selectedList.get(0).TwoTitle.equals("")){
                    sIntroduction=String.format("【%s】 给你分享的私货",sShowName);
                }else{
                    sIntroduction=String.format("【%s】%s",sShowName, MyWorksActivity.this.selectedList.get(0).TwoTitle); //简介
                }
                // The bitmap is taken from shareMsgInfo, which the share-panel click filled with
                // either the cover thumbnail or the app icon.
                Bitmap bmp=shareMsgInfo.bmp;
                setCheckMode(false);
                clearSelection();
                switch (menuPosition){
                    case WxToolsView.MENU_OTHER:{  //分享文本
                        // The plain-text share always uses the app name, not the user's name. For
                        // example it gives "【name】title( url )".
                        String sText=String.format("【%s】%s( %s )",sName, sTitle, sUrl);
                        FileUtils2.shareText(MyWorksActivity.this,sText);
                        break;
                    }
                    case WxToolsView.MENU_SESSION: WxShare.sendLinkUrl(sUrl,sTitle,sIntroduction, WxShare.SHARETYPE_SESSION,bmp); break; //会话
                    case WxToolsView.MENU_TIMELINE:  WxShare.sendLinkUrl(sUrl,sTitle,sIntroduction, WxShare.SHARETYPE_TIMELINE,bmp); break; //朋友圈
                    case WxToolsView.MENU_FAVORITE:  WxShare.sendLinkUrl(sUrl,sTitle,sIntroduction, WxShare.SHARETYPE_FAVORITE,bmp); break; //收藏
                }
            }
            @Override
            protected void cleanShare() {
                setCheckMode(false);
                clearSelection();
            }
        };
    }

    /**
     * Serves both the list view and the action panels. It always returns false, so the list keeps
     * scrolling and the panels still get their click.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int iActionDown=0;
        // Touching the list closes the "more" menu.
        if(v.getId()==R.id.myworks_listview){
            setToolsMenuVisible(0);
        }
        // iActionDown picks the column in drawables and colors: 1 (pressed) on down and 0 (normal)
        // on up.
        if(event.getAction()==MotionEvent.ACTION_UP){
            iActionDown=0;
        }else if(event.getAction()==MotionEvent.ACTION_DOWN){
            iActionDown=1;
        }else{
            // Move, cancel and other actions return here without restyling. A gesture that ends in
            // a cancel therefore leaves the pressed look in place.
            return false;
        }
        // The list view's id is not in panelIds, so list touches get -1 and skip the restyling.
        int iPos=indexOfPanel(v.getId());
        if(iPos>=0){
            RelativeLayout comp=findViewById(panelIds[iPos]);
            // Restyles every ImageView and TextView child of the panel.
            for (int i=0;i<comp.getChildCount();i++){
                if(comp.getChildAt(i) instanceof  ImageView){
                    ((ImageView)comp.getChildAt(i)).setImageDrawable(drawables[iPos][iActionDown]);
                }
                if(comp.getChildAt(i) instanceof TextView){
                    ((TextView)comp.getChildAt(i)).setTextColor(colors[iActionDown]);
                }
            }
        }
        return false;
    }
    /**
     * Linear search over panelIds. It returns the first matching index, or -1 when the id is not
     * an action panel.
     */
    private int indexOfPanel(int idPanel){
        int iPos=-1;
        for(int i=0;i<itemCount;i++){
            if(idPanel==panelIds[i]){
                iPos=i;
                break;
            }
        }
        return iPos;
    }

    /**
     * Builds the adapter over dataList in select mode and hooks up scroll paging. It uses the
     * shared image loader from AppState for row thumbnails.
     */
    private void initList(){
        listView=findViewById(R.id.myworks_listview);
        listView.setOnTouchListener(this);
        imageLoader= AppState.getImageLoader();
        //设置适配器
        listAdapter=new WebInfoAdapter(dataList,imageLoader,this){
            @Override
            protected void onCheckedCountChanged(int iCount) { //更新状态
                // The selection bar appears when the count first reaches 1 and hides at 0. Any
                // other count only updates the text, for example "已选中 3 项".
                if(iCount==1){
                    checkPanel.setVisibility(View.VISIBLE);
                    checkInfoText.setText(String.format(texts[2], iCount));
                }else if(iCount==0){
                    checkPanel.setVisibility(View.INVISIBLE);
                    checkInfoText.setText(texts[0]);
                }else{
                    checkInfoText.setText(String.format(texts[2], iCount));
                }

            }
        };
        listAdapter.setSelectMode(true);
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(listAdapter);
        //监听并实现分页加载
        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
            // Set once the last row has been visible. The load waits until scrolling stops, so one
            // fling past the end asks for one page, not one page per scroll event.
            boolean scrolledToEnd = false;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrolledToEnd&& scrollState== SCROLL_STATE_IDLE){
                    scrolledToEnd=false;
                    loadData(false);
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The end is reached when the first visible index plus the visible count equals
                // the total. The totalItemCount > 0 check stops an empty list from counting as the
                // end.
                if(firstVisibleItem+visibleItemCount==totalItemCount&&totalItemCount>0){
                    scrolledToEnd=true;
                }
            }
        });
    }

    /**
     * Each call flips listToggle and returns the other buffer. The first call returns tempList,
     * the next dataList, and so on.
     */
    private List<DataBean.WebInfo> swapList(){
        List<DataBean.WebInfo> listTemp=null;
        if(listToggle==0){ //索引为0 切换到列表2
            listToggle=1; listTemp=tempList;
        }else{ //否则切换到列表1
            listToggle=0;listTemp=dataList;
        }
        return  listTemp;
    }
    /**
     * isFirst resets paging and swaps in a cleared buffer, so the list is replaced. Otherwise the
     * next page is appended. The tab (sendStatus) chosen when the request is built decides which
     * server list is asked for.
     */
    public void loadData(final boolean isFirst){
        if(isFirst){
            pageState[0]=0; pageState[1]=0; pageState[2]=0;
        }
        // pageState[0] is the last page loaded and pageState[1] the server's MaxPage. Once a
        // page past zero reaches MaxPage, no further request is made. After a reset both are zero,
        // so the first page always loads.
        if(pageState[0]>0&&pageState[0]>=pageState[1]){
            return;
        }
        // A blocking progress dialog covers the request. Touching outside cannot close it, and it
        // is cancelled in onComplete.
        final  Loading loading=new Loading(MyWorksActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        // Asks for page 1 on a fresh load and for the next page otherwise. The page index moves
        // only when the page arrives, so a failed page is asked again.
        final int curPage=pageState[0]+1;
        new BackgroundTask(){
            // Holds the rows for this request. It stays null when a later page fails, and
            // applyResult then changes nothing.
            List<DataBean.WebInfo> webInfos=null;
            @Override
            protected void onSuccess(Object result) {
                // The result is cast to the String that loadWebInfos returns, and the rows are
                // then applied from webInfos, not from that string.
                applyResult((String) result);
            }
            @Override
            public Object call() {
                return  loadWebInfos();
            }
            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
            }
            public  String loadWebInfos(){
                try {
                    // On a fresh load webInfos first points at the swapped and cleared buffer. If
                    // the request fails, that empty list still goes to setItems, so the list shows
                    // empty, not stale rows from another tab.
                    if(isFirst){ //第一次加载 清空列表
                        webInfos=swapList(); webInfos.clear();
                    }
                    DataBean.getCloudTypeFile typeFile=new DataBean.getCloudTypeFile();
                    // The request body carries the page number and tab status. The favorites tab
                    // is sent to a different endpoint.
                    typeFile.CurPage=curPage; typeFile.SendStatus=sendStatus;
                    String param=gson.toJson(typeFile);
                    String sUrl= HttpApi.webTxtImgListUrl;
                    if(sendStatus==2){ //我收藏的网页
                        sUrl= HttpApi.favoriteWebListUrl;
                    }
                    // A null or empty reply skips parsing. The page index then stays put, so the
                    // same page is asked for again next time.
                    String rets= HttpApi.postJson(true,param, sUrl);
                    if(rets!=null&&!rets.equals("")){
                        DataBean.GetWebInfoResult result=gson.fromJson(rets, DataBean.GetWebInfoResult.class);
                        if(result.errCode==100){ //成功处理
                            // Success replaces webInfos with the server's rows, records this page
                            // as loaded and stores MaxPage and Count for the paging check.
                            webInfos=result.data;
                            pageState[0]=curPage;
                            pageState[1]=result.MaxPage; pageState[2]=result.Count;
                        }
                    }
                    return rets;
                }catch (Exception e){
                    throw e;
                }
            }
            protected void applyResult(String s) {
                try {
                    // Fresh loads replace the adapter's items, and later pages are appended. A
                    // null webInfos, from a failed later page, leaves the list untouched.
                    if(webInfos!=null ){
                        if(isFirst) { //重新加载
                            listAdapter.setItems(webInfos);
                        }else{ //加载到新列表
                            listAdapter.appendItems(webInfos);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs whether or not the request succeeded, so the loading dialog is always closed.
            @Override
            protected void onComplete() {
                loading.cancel();
            }
        }.execute();
    }
}
