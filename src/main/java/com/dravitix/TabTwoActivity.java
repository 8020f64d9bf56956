/*
 * Storage tab fragment. Four cards show the used, free and total size of the entries in
 * AppState.storagePaths, and three panels open the video, voice and picture folders. A click on
 * either goes through onClick, which checks the storage permission and initialises storage before
 * any AppState path is read. A card click records selectedIndex, then requestStorageAccess either
 * opens the file browser at once or first offers a document-tree picker. onActivityResult stores
 * the granted tree URI in AppState.uriCache under the path at selectedIndex. onTouch switches
 * panel icons and text colours between their released and pressed looks, and onResume recomputes
 * the card figures.
 */
package com.dravitix;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitix.brows.FileImgActivity;
import com.dravitix.brows.FileMainActivity;
import com.app.share.AppState;
import com.app.share.CustomDialog;
import com.app.share.FileUtils2;
import com.app.share.StorageUtils;

public class TabTwoActivity extends Fragment  implements View.OnClickListener ,View.OnTouchListener{

    private View rootView;
    private int cardCount = 4;
    private int panelCount = 3;
    /**
     * Card last clicked; onActivityResult uses it to choose which storage path a returned grant
     * belongs to, so it must be set before the picker starts.
     */
    private int selectedIndex = 0;
    private RelativeLayout[] cardLayouts = new RelativeLayout[cardCount];
    private TextView[] cardTitles = new TextView[cardCount];
    /**
     * Three detail texts per card, laid out card by card: card i owns indexes i*3 to i*3+2 (used,
     * free, total), so card 1 uses 3, 4 and 5.
     */
    private TextView[] cardDetails = new TextView[cardCount*3];
    private ProgressBar[] cardBars = new ProgressBar[cardCount];
    /**
     * The first index is the panel. The second is the state: 0 is released and 1 is pressed.
     * panelColors uses the same 0/1 meaning.
     */
    private Drawable[][] panelIcons = new Drawable[panelCount][2];
    private int[] panelColors = new int[2];
    /**
     * Layout ids of the video, sound and screen panels in that order; findPanelIndex maps a view
     * id back to its position here, and panelIcons rows follow the same order.
     */
    private int[] panelIds = new int[panelCount];
    /**
     * Request code for the document-tree picker; onActivityResult only acts on results that carry
     * it.
     */
    private int requestCode = 42;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_tab02, container,false);
        return rootView;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews reads rootView, which onCreateView has already filled by this point.
        initViews();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Card sizes are recomputed on every resume, e.g. after returning from the file browser.
        refreshCards();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        //选择了外置存储卡的根路径，则保存授权状态
        if (requestCode == this.requestCode && resultData != null && resultData.getData() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Uri treeUri = resultData.getData();

            // Only a tree whose path ends in ':' and lacks "primary" is accepted, i.e. the root of
            // a non-primary volume: "/tree/1234-ABCD:" passes, while "/tree/primary:" or
            // "/tree/1234-ABCD:DCIM" is refused with a hint.
            String fullPath = treeUri.getPath();
            if(":".equals(fullPath.substring(fullPath.length() - 1)) && !fullPath.contains("primary")) {
                // The grant is made persistable so it outlives the process, and it is cached under
                // the selected card's path, where requestStorageAccess looks for it on the next
                // click.
                getContext().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                AppState.uriCache.put(AppState.storagePaths[selectedIndex], treeUri);
                Toast.makeText(getContext(),"授权成功，您现可以读写当前存储卡了!",Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(getContext(),"请选择外置存储卡,进行授权!",Toast.LENGTH_SHORT).show();
        }
    }


    public void onClick(View v) {

        // Without the permission a toast is shown and nothing opens.
        if (!checkStoragePermission())
            return;

        // Runs after the permission check and before AppState.storagePaths is read below.
        MainActivity.instance.initStorage();

        int id = v.getId();
        // Index -1 means the clicked view is one of the function panels, not a card.
        Object[] cardInfo = findCardInfo(id);
        int cardIndex = (int) cardInfo[0];

        String[] params = new String[3];
        Intent intent = null;

        //存储卡面板
        if (cardIndex >= 0) {
            selectedIndex = cardIndex;
            // The path is taken by card index, while the name comes from the card's title text.
            final String iPath = AppState.storagePaths[cardIndex];
            final String iName = (String) cardInfo[1];
            final String iType = "card";

            final Intent fIntent = new Intent(getActivity(),FileMainActivity.class);
            fIntent.putExtra("path", iPath);
            fIntent.putExtra("name", iName);
            fIntent.putExtra("type", iType);

            // The browser opens only through the callback. It fires at once when the card counts
            // as writable or the device is below Lollipop, or after the user cancels the
            // write-access dialog. Choosing to grant opens the picker instead, and the browser is
            // not started from here.
            requestStorageAccess(cardIndex, new AccessCallback() {
                @Override
                public void onGranted() {
                    startActivity(fIntent);
                }
            });
        }
        //其它功能面板
        else {

            // Each panel maps to a fixed AppState.folderPaths slot and a type tag passed as
            // "type"; video and pictures open in FileImgActivity, voice in FileMainActivity.
            if (id == R.id.tab02_video_panel) {
                intent = new Intent(getActivity(), FileImgActivity.class);
                params[0] = AppState.folderPaths[0];
                params[1] = "我的视频";
                params[2] = "video";
            } else if (id == R.id.tab02_sound_panel) {
                intent = new Intent(getActivity(), FileMainActivity.class);
                params[0] = AppState.folderPaths[1];
                params[1] = "我的语音";
                params[2] = "sound";
            } else if (id == R.id.tab02_screen_panel) {
                intent = new Intent(getActivity(), FileImgActivity.class);
                params[0] = AppState.folderPaths[2];
                params[1] = "我的图像";
                params[2] = "picture";
            }
            intent.putExtra("path", params[0]);
            intent.putExtra("name", params[1]);
            intent.putExtra("type", params[2]);
            startActivity(intent);
        }
    }


    public boolean onTouch(View v, MotionEvent motionEvent) {
        //UP
        boolean bUp = false;
        // Only up and down change the look; moves and other actions return before any view is
        // touched.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            bUp = true;
        }
        //DOWN
        else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
        }
        //ELSE
        else {
            return false;
        }
        // ACTION_UP applies index 0 of panelIcons and panelColors (released), ACTION_DOWN index 1
        // (pressed). The look is set on every ImageView and TextView child of the panel.
        int panelIndex = findPanelIndex(v.getId());
        if (panelIndex >= 0) {
            RelativeLayout panel = rootView.findViewById(panelIds[panelIndex]);
            for (int i = 0; i < panel.getChildCount(); i ++) {
                if (panel.getChildAt(i) instanceof ImageView) {
                    ((ImageView)panel.getChildAt(i)).setImageDrawable(panelIcons[panelIndex][bUp ? 0 : 1]);
                }
                if (panel.getChildAt(i) instanceof TextView) {
                    ((TextView)panel.getChildAt(i)).setTextColor(panelColors[bUp ? 0 : 1]);
                }
            }
        }
        // Returning false leaves the event unconsumed, so the click listener on the same panel
        // still fires.
        return false;
    }

    /**
     * Returns {Integer index, CharSequence title} for a card's layout id, or {-1, ""} when no card
     * has that id; relies on initViews having filled cardLayouts and cardTitles.
     */
    private Object[] findCardInfo(int id) {
        int cardIndex = -1;
        CharSequence cardName = "";
        for (int i = 0; i < cardCount; i ++) {
            if (id == cardLayouts[i].getId()) {
                cardIndex = i;
                cardName = cardTitles[i].getText();
                break;
            }
        }
        return new Object[] {cardIndex, cardName};
    }

    /**
     * Linear search over panelIds; returns -1 when the id belongs to no panel.
     */
    private int findPanelIndex(int id) {
        int panelIndex = -1;
        for (int i = 0; i < panelCount; i ++) {
            if (id == panelIds[i]) {
                panelIndex = i;
                break;
            }
        }
        return panelIndex;
    }

    private void initViews() {
        // Any exception from these lookups is swallowed, leaving every array from that point on
        // unfilled.
        try {
            cardTitles[0] = rootView.findViewById(R.id.tab02_card0_title);
            cardTitles[1] = rootView.findViewById(R.id.tab02_card1_title);
            cardTitles[2] = rootView.findViewById(R.id.tab02_card2_title);
            cardTitles[3] = rootView.findViewById(R.id.tab02_card3_title);

            // Titles take storageLabels[1..4], one ahead of the card index, while storagePaths is
            // indexed by the card index itself.
            cardTitles[0].setText(AppState.storageLabels[1]);
            cardTitles[1].setText(AppState.storageLabels[2]);
            cardTitles[2].setText(AppState.storageLabels[3]);
            cardTitles[3].setText(AppState.storageLabels[4]);

            cardLayouts[0] = rootView.findViewById(R.id.tab02_card0);
            cardLayouts[1] = rootView.findViewById(R.id.tab02_card1);
            cardLayouts[2] = rootView.findViewById(R.id.tab02_card2);
            cardLayouts[3] = rootView.findViewById(R.id.tab02_card3);
            cardLayouts[0].setOnClickListener(this);
            cardLayouts[1].setOnClickListener(this);
            cardLayouts[2].setOnClickListener(this);
            cardLayouts[3].setOnClickListener(this);

            cardDetails[0] = rootView.findViewById(R.id.tab02_card0_ms1);
            cardDetails[1] = rootView.findViewById(R.id.tab02_card0_ms2);
            cardDetails[2] = rootView.findViewById(R.id.tab02_card0_ms3);
            cardDetails[3] = rootView.findViewById(R.id.tab02_card1_ms1);
            cardDetails[4] = rootView.findViewById(R.id.tab02_card1_ms2);
            cardDetails[5] = rootView.findViewById(R.id.tab02_card1_ms3);
            cardDetails[6] = rootView.findViewById(R.id.tab02_card2_ms1);
            cardDetails[7] = rootView.findViewById(R.id.tab02_card2_ms2);
            cardDetails[8] = rootView.findViewById(R.id.tab02_card2_ms3);
            cardDetails[9] = rootView.findViewById(R.id.tab02_card3_ms1);
            cardDetails[10] = rootView.findViewById(R.id.tab02_card3_ms2);
            cardDetails[11] = rootView.findViewById(R.id.tab02_card3_ms3);

            cardBars[0] = rootView.findViewById(R.id.tab02_card0_bar);
            cardBars[1] = rootView.findViewById(R.id.tab02_card1_bar);
            cardBars[2] = rootView.findViewById(R.id.tab02_card2_bar);
            cardBars[3] = rootView.findViewById(R.id.tab02_card3_bar);

            panelIds[0] = R.id.tab02_video_panel;
            panelIds[1] = R.id.tab02_sound_panel;
            panelIds[2] = R.id.tab02_screen_panel;
            for (int i = 0; i < panelCount; i ++) {
                // Panels get both listeners: onTouch for the pressed look and onClick for opening
                // the folder.
                rootView.findViewById(panelIds[i]).setOnClickListener(this);
                rootView.findViewById(panelIds[i]).setOnTouchListener(this);
            }

            // Row is the panel in panelIds order; column 0 is the released icon and column 1 the
            // pressed one.
            panelIcons[0][0] = getResources().getDrawable(R.mipmap.tab02_video1);
            panelIcons[0][1] = getResources().getDrawable(R.mipmap.tab02_video2);
            panelIcons[1][0] = getResources().getDrawable(R.mipmap.tab02_sound1);
            panelIcons[1][1] = getResources().getDrawable(R.mipmap.tab02_sound2);
            panelIcons[2][0] = getResources().getDrawable(R.mipmap.tab02_img1);
            panelIcons[2][1] = getResources().getDrawable(R.mipmap.tab02_img2);

            panelColors[0] = getResources().getColor(R.color.main_title_font);
            panelColors[1] = getResources().getColor(R.color.main_red);
        }
        catch (Exception IGNORE) {
        }
    }

    /**
     * Fills each card from the StorageUtils sizes of the path at the same index, and hides cards
     * beyond the number of paths. With two paths, cards 0 and 1 get figures and cards 2 and 3
     * become GONE. Nothing changes while AppState.storagePaths is null.
     */
    public void refreshCards() {
        try {
            if (AppState.storagePaths != null) {
                int count = AppState.storagePaths.length;
                if (count > cardCount) {
                    count = cardCount;
                }
                for (int i = 0; i < cardCount; i ++) {
                    if (i < count) {
                        long[] infos = new long[]{0, 0, 0};
                        infos[2] = StorageUtils.getTotalSize(AppState.storagePaths[i]);
                        infos[1] = StorageUtils.getAvailableSize(AppState.storagePaths[i]);
                        // Used space is derived as total minus available.
                        infos[0] = infos[2] - infos[1];
                        cardDetails[i * 3 + 0].setText("已用" + FileUtils2.formatFileSize(infos[0]));
                        cardDetails[i * 3 + 1].setText("还剩" + FileUtils2.formatFileSize(infos[1]));
                        cardDetails[i * 3 + 2].setText("共" + FileUtils2.formatFileSize(infos[2]));
                        cardBars[i].setMax(100);
                        // Percent used, truncated: a total of 64 GB with 16 GB free gives 48 / 64
                        // * 100 = 75.
                        cardBars[i].setProgress((int)((double)infos[0] / infos[2] * 100));
                    }
                    else {
                        cardLayouts[i].setVisibility(View.GONE);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkStoragePermission() {

        boolean bAuthed = true;

        // Below Marshmallow there are no runtime permissions, so the check passes by default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            bAuthed = FileUtils2.hasPermission(getActivity(), AppState.requiredPermissions[2]);

        if(!bAuthed)
        {
            Toast.makeText(getContext(),AppState.permissionDeniedMsg,Toast.LENGTH_LONG).show();
        }

        return bAuthed;
    }

    /**
     * A card is writable if AppState.storageWritable marks it so or, from KitKat on, a tree grant is stored for
     * its path. The return value is the state before any dialog is shown.
     */
    private boolean requestStorageAccess(final int cardIndex, final AccessCallback callback) {

        boolean bAuthed = AppState.storageWritable[cardIndex];
        if (!bAuthed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            String fullPath =  AppState.storagePaths[cardIndex];

            if (AppState.uriCache.get(fullPath) != null) {
                bAuthed = true;
            }
        }

        // 5.0以下没有目录授权界面，只读打开
        if (!bAuthed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            //弹出说明框
            String msg = "当前存储卡，只能读取，需要您按以下步骤授权写的权限：";
            msg = msg + "1、点击确定后，在打开文件窗口中选择当前存储卡(如果未发现存储卡,请点击弹窗中的设置/显示高级设备)"
                    + "  2、全选当前存储卡下所有文件";
            CustomDialog.messageBox(getContext(),
                    new String[]{"提示", msg, "确定", "取消"},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Confirm opens the system tree picker. The outcome arrives in
                            // onActivityResult under requestCode, and the caller's callback is not
                            // run on this path.
                            Intent in = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            in.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
                            startActivityForResult(in, requestCode);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancel still opens the card, with whatever access it already has.
                            callback.onGranted();
                        }
                    });

        }
        else {
            //直接回调
            callback.onGranted();
        }

        // The only caller ignores this value; the callback carries the outcome.
        return bAuthed;
    }

    /**
     * Continuation for requestStorageAccess, invoked when the card should be opened.
     */
    private interface AccessCallback {
        void onGranted();
    }

}
