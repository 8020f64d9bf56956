/*
 * A Fragment for the personal centre screen. It shows the user's name, sign text and avatar, three
 * counters from AppState.dataChangeResult and three red-dot badges, and routes taps on its panels
 * to other activities. initViews, run from onActivityCreated, binds click listeners, registers
 * each badge layout under its preference key and fills in the user info. onResume refreshes the
 * counters and badges, and reloads the user info when a session value exists but the name still
 * reads "未登录". Most destinations first pass AppState.ensureLogin. logout blanks the session in
 * AppState and in PreferenceStore, and clearCache clears preferences and deletes two folders.
 */
package com.dravitix.mycenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitix.ChangePasswordActivity;
import com.dravitix.NoticeMainActivity;
import com.dravitix.R;
import com.dravitix.httpserver.HttpActivity;
import com.dravitix.brows.FileOps;
import com.dravitix.myresources.FriendMainActivity;
import com.app.share.AppState;
import com.app.share.CustomDialog;
import com.app.share.DataBean;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.PreferenceStore;
import com.app.share.StatusBarUtil;
import com.dravitix.signalr.ConnectivityUtil;
import com.dravitix.webhtml.MyWorksActivity;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MyCenterActivity extends Fragment implements View.OnClickListener
{
    private View rootView;
    /**
     * Set in onCreateView and passed to AppState.ensureLogin from onClick.
     */
    private Fragment self=null;
    private ImageLoader imageLoader;
    private RoundedImageView headImage;
    private TextView nameText, signText, followCountText, webCountText, favoriteCountText;
    /**
     * For each badge key, holds the data value that was current when that badge was last
     * dismissed.
     */
    private PreferenceStore redDotStore = null;
    /**
     * Badge layouts by key; filled in initViews and read by setRedDotVisible.
     */
    private HashMap<String, RelativeLayout> redLayouts = new HashMap<>();
    private String followKey = "REDKEY_MYCENTER_FOLLOW", webKey = "REDKEY_MYCENTER_WEB",
            sysggKey = "REDKEY_MYCENTER_SYSGG";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The inflated view is kept because initViews looks up every view through it after the
        // activity is created.
        rootView = inflater.inflate(R.layout.activity_grzx,container,false);
        StatusBarUtil.setStatusBarColor(getActivity(), getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(getActivity(), true);
        self=this;
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from PersonInfoActivity with result 100 refreshes the name, sign and avatar.
        if (requestCode == AppState.requestCodeLogin && resultCode == 100)
        {
            updateUserInfo();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The counters come straight from AppState.dataChangeResult; adding "" turns each int into
        // text.
        followCountText.setText(AppState.dataChangeResult.FollowNum + "");
        webCountText.setText(AppState.dataChangeResult.WebCountNum + "");
        favoriteCountText.setText(AppState.dataChangeResult.FavoriteNum + "");
        refreshRedDots();
        // A non-empty userSession[1][1] is what this class treats as logged in. If it is set but
        // the name still shows the placeholder, the user info is filled in again.
        if(!FileUtils2.isEmpty(AppState.userSession[1][1]))
        {
            if(nameText.getText().equals("未登录")){
                updateUserInfo();
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        Intent in = null;
        switch (view.getId())
        {
            case R.id.grzx_back:
                // When ensureLogin returns false, no activity is started here.
                if (AppState.ensureLogin(self))
                {
                    in = new Intent(getActivity(), MsgMainActivity.class);
                    startActivity(in);
                }
                break;
            case R.id.grzx_login:
                if (AppState.ensureLogin(self))
                {
                    in = new Intent(getActivity(), PersonInfoActivity.class);
                    // PersonInfoActivity is opened for a result under requestCodeLogin so that
                    // onActivityResult can refresh the header afterwards.
                    startActivityForResult(in, AppState.requestCodeLogin);
                }
                break;
            case R.id.grzx_ms:
                if (AppState.ensureLogin(self))
                {
                    in = new Intent(getActivity(), PersonInfoActivity.class);
                    startActivityForResult(in, AppState.requestCodeLogin);
                }
                break;
            case R.id.grzx_changepass:
                if (AppState.ensureLogin(self))
                {
                    in = new Intent(getActivity(), ChangePasswordActivity.class);
                    startActivity(in);
                }
                break;
            case R.id.grzx_clear:
                clearCache();
                break;
            case R.id.grzx_about:
                in = new Intent(getActivity(), AboutActivity.class);
                startActivity(in);
                break;
            case R.id.grzx_http:
                startActivity(new Intent(getActivity(), HttpActivity.class));
                break;
            case R.id.grzx_quit:
                logout();
                break;
            case R.id.grzx_head:
                if (AppState.ensureLogin(self))
                {
                    in = new Intent(getActivity(), PersonInfoActivity.class);
                    startActivityForResult(in, AppState.requestCodeLogin);
                }
                break;
            case R.id.grzx_sysgg:
                // The notice entry needs no login; its badge is dismissed before the activity
                // opens.
                setRedDotVisible(sysggKey, false);
                in = new Intent(getActivity(), NoticeMainActivity.class);
                startActivity(in);
                break;
            case R.id.grzx_follow_panel:
                if (AppState.ensureLogin(self))
                {
                    setRedDotVisible(followKey, false);
                    in = new Intent(getActivity(), FriendMainActivity.class);
                    startActivity(in);
                }
                break;
            case R.id.grzx_web_panel:
                if (AppState.ensureLogin(self))
                {
                    setRedDotVisible(webKey, false);
                    in = new Intent(getActivity(), MyWorksActivity.class);
                    startActivity(in);
                }
                break;
            case R.id.grzx_favorite_panel:
                if (AppState.ensureLogin(self))
                {
                    in = new Intent(getActivity(), MyWorksActivity.class);
                    // Opens the same activity as the web panel but with DEFAULT set to 2; this
                    // panel has no badge to clear.
                    in.putExtra("DEFAULT", 2);
                    startActivity(in);
                }
                break;
        }
    }

    private void initViews()
    {
        // Any exception while binding views is only printed, so the views after the failing one
        // stay unset.
        try
        {
            imageLoader = AppState.getImageLoader();
            redDotStore = new PreferenceStore(this.getContext());

            rootView.findViewById(R.id.grzx_sysgg).setOnClickListener(this);
            rootView.findViewById(R.id.grzx_changepass).setOnClickListener(this);
            rootView.findViewById(R.id.grzx_quit).setOnClickListener(this);
            rootView.findViewById(R.id.grzx_clear).setOnClickListener(this);
            rootView.findViewById(R.id.grzx_back).setOnClickListener(this);
            rootView.findViewById(R.id.grzx_about).setOnClickListener(this);
            rootView.findViewById(R.id.grzx_http).setOnClickListener(this);
            rootView.findViewById(R.id.grzx_follow_panel).setOnClickListener(this);
            rootView.findViewById(R.id.grzx_web_panel).setOnClickListener(this);
            rootView.findViewById(R.id.grzx_favorite_panel).setOnClickListener(this);

            headImage = rootView.findViewById(R.id.grzx_head);
            headImage.setOnClickListener(this);

            nameText = rootView.findViewById(R.id.grzx_login);
            nameText.setOnClickListener(this);

            signText = rootView.findViewById(R.id.grzx_ms);
            signText.setOnClickListener(this);

            followCountText = rootView.findViewById(R.id.grzx_data_follow);
            webCountText = rootView.findViewById(R.id.grzx_data_web);
            favoriteCountText = rootView.findViewById(R.id.grzx_data_favorite);


            // Each badge starts hidden and is registered under its key; refreshRedDots decides on
            // resume whether to show it.
            RelativeLayout relativeLayout = rootView.findViewById(R.id.grzx_red_follow);
            relativeLayout.setVisibility(View.INVISIBLE);
            redLayouts.put(followKey, relativeLayout);

            relativeLayout = rootView.findViewById(R.id.grzx_red_web);
            relativeLayout.setVisibility(View.INVISIBLE);
            redLayouts.put(webKey, relativeLayout);

            relativeLayout = rootView.findViewById(R.id.grzx_red_sysgg);
            relativeLayout.setVisibility(View.INVISIBLE);
            redLayouts.put(sysggKey, relativeLayout);

            updateUserInfo();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void updateUserInfo()
    {
        try
        {
            // The name, the sign and the avatar each need both a non-empty session value and a
            // non-empty profile field, otherwise a placeholder is shown. Only the name's fallback
            // also resets the three counters to 0.
            if (!FileUtils2.isEmpty(AppState.userSession[1][1]) &&
                    !FileUtils2.isEmpty(AppState.currentUser.MyName))
            {
                nameText.setText(AppState.currentUser.MyName);
            }
            else
            {
                nameText.setText("未登录");
                followCountText.setText("0");
                webCountText.setText("0");
                favoriteCountText.setText("0");
            }
            if (!FileUtils2.isEmpty(AppState.userSession[1][1]) &&
                    !FileUtils2.isEmpty(AppState.currentUser.MySign))
            {
                signText.setText(AppState.currentUser.MySign);
            }
            else
            {
                signText.setText("你还未给自己设置签名，点击此去设置签名吧...");
            }
            if (!FileUtils2.isEmpty(AppState.userSession[1][1]) &&
                    !FileUtils2.isEmpty(AppState.currentUser.HDpic))
            {
                // The avatar is loaded from HttpApi.getAvatarUrl; HDpic is only checked for being
                // non-empty.
                String url = HttpApi.getAvatarUrl();
                imageLoader.displayImage(url, headImage);
            }
            else
            {
                headImage.setImageDrawable(getResources().getDrawable(R.mipmap.default_header));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void logout()
    {
        CustomDialog.messageBox(getActivity(), new String[]{"提示", "你确定要退出吗?", "确定", "取消"}, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                PreferenceStore prefStore = new PreferenceStore(getActivity());
                // userSession rows 0 to 3 pair a preference key ([0]) with its value ([1]). Each
                // value is blanked in memory and then written back under its key, so the stored
                // copy is blanked too.
                AppState.userSession[0][1] = "";
                AppState.userSession[1][1] = "";
                AppState.userSession[2][1] = "";
                AppState.userSession[3][1] = "";
                prefStore.putString(AppState.userSession[0][0], AppState.userSession[0][1]);
                prefStore.putString(AppState.userSession[1][0], AppState.userSession[1][1]);
                prefStore.putString(AppState.userSession[2][0], AppState.userSession[2][1]);
                prefStore.putString(AppState.userSession[3][0], AppState.userSession[3][1]);
                // A fresh UserInfo and fresh counts replace the old user's, so no profile fields,
                // counts or badges carry over to the next resume.
                AppState.currentUser = new DataBean.UserInfo();
                AppState.dataChangeResult = new DataBean.GetDataChangeResult();
                // With the session now empty, updateUserInfo shows the placeholders and zero
                // counters.
                updateUserInfo();
                ConnectivityUtil.stopInstantService(getActivity());
                dialogInterface.dismiss();
            }
        });
    }

    private void clearCache()
    {
        CustomDialog.messageBox(getActivity(), new String[]{"提示", "你确定清除缓存吗?", "确定", "取消"}, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The dialog is dismissed before the preference store is cleared and the deletion
                // starts.
                dialogInterface.dismiss();
                PreferenceStore store = new PreferenceStore(getActivity());
                store.clear();
                List<DataBean.FileInfo> delList = new LinkedList<>();
                DataBean.FileInfo fileInfo;
                fileInfo = new DataBean.FileInfo();
                fileInfo.isdir = true;
                // folderPaths[3] and folderPaths[4] are queued as directories. The success toast
                // appears only when FileOps calls onTaskFinished.
                fileInfo.filepath = AppState.folderPaths[3];
                delList.add(fileInfo);
                fileInfo = new DataBean.FileInfo();
                fileInfo.isdir = true;
                fileInfo.filepath = AppState.folderPaths[4];
                delList.add(fileInfo);

                FileOps delOps = new FileOps()
                {
                    @Override
                    protected void onTaskFinished()
                    {
                        Toast.makeText(getActivity(), "缓存清除成功!", Toast.LENGTH_SHORT).show();
                    }
                };
                delOps.deleteFiles(getActivity(), delList);
            }
        });
    }

    /**
     * Showing a badge only makes it visible. Hiding acts only on a visible badge: it hides the
     * badge and saves the current data value for that key. For example, dismissing the follow
     * badge while FriendData is 7 stores 7, so refreshRedDots won't show it again until FriendData
     * goes above 7.
     */
    private void setRedDotVisible(String key, boolean visible)
    {
        int val = 0;
        if (visible)
        {
            redLayouts.get(key).setVisibility(View.VISIBLE);
        }
        else if (redLayouts.get(key).getVisibility() == View.VISIBLE)
        {
            redLayouts.get(key).setVisibility(View.INVISIBLE);
            if (key.equals(followKey))
            {
                val = AppState.dataChangeResult.FriendData;
            }
            else if (key.equals(webKey))
            {
                val = AppState.dataChangeResult.WebData;
            }
            else if (key.equals(sysggKey))
            {
                val = AppState.dataChangeResult.MsgData;
            }
            redDotStore.putInt(key, val);
        }
    }

    private void refreshRedDots()
    {
        // vals[0] is the value stored when the badge was last dismissed and vals[1] is the current
        // one. A badge is shown only when the current value is positive and larger: stored 3 and
        // current 5 shows it, while a current value of 0 never does. Badges are only ever shown
        // here, never hidden.
        int[] vals = new int[2];
        vals[0] = redDotStore.getInt(followKey);
        vals[1] = AppState.dataChangeResult.FriendData;
        if (vals[1] > 0 && vals[1] > vals[0])
        {
            setRedDotVisible(followKey, true);
        }
        vals[0] = redDotStore.getInt(webKey);
        vals[1] = AppState.dataChangeResult.WebData;
        if (vals[1] > 0 && vals[1] > vals[0])
        {
            setRedDotVisible(webKey, true);
        }
        vals[0] = redDotStore.getInt(sysggKey);
        vals[1] = AppState.dataChangeResult.MsgData;
        if (vals[1] > 0 && vals[1] > vals[0])
        {
            setRedDotVisible(sysggKey, true);
        }
    }
}
