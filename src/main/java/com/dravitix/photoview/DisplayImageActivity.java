package com.dravitix.photoview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitix.R;
import com.app.share.AppState;
import com.app.share.ImageUtils;

import java.io.File;
import java.util.ArrayList;

public class DisplayImageActivity extends Activity implements View.OnClickListener{
    private ViewPager viewPager;
    /**
     * The FILELIST extra. The same list object is handed to the adapter, so page positions and
     * list indexes match. It may be null, and the pager then has no pages.
     */
    private ArrayList<String> fileList = null;
    /**
     * Set after a rotation or a crop that produced a file; read only by setCallBack.
     */
    private boolean imageChanged = false;
    private boolean rotating = false;
    /**
     * An empty value means the current page has no crop yet.
     */
    private String newPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView adds the content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_display_image);
        initControl();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.dsimage_cut:
                Intent intent = new Intent(DisplayImageActivity.this, ImgCropActivity.class);
                // The pager's current index maps straight into fileList, because the adapter
                // builds one page per list entry in order.
                String imagepath = fileList.get(viewPager.getCurrentItem());
                intent.putExtra("FILEPATH", imagepath);
                // The crop result comes back through onActivityResult under this same request
                // code.
                startActivityForResult(intent, AppState.requestCodeOther);
                break;
            case R.id.dsimage_left:
                setImageRotation(-90);
                break;
            case R.id.dsimage_right:
                setImageRotation(90);
                break;
            case R.id.dsimage_yes:
                String imagepath2 = fileList.get(viewPager.getCurrentItem());
                String resultPath = imagepath2;
                if (newPath != null && !newPath.equals("")){
                    resultPath = newPath;
                }
                else{
                    // replace removes every occurrence of the scheme, not only a leading one.
                    resultPath = resultPath.replace("file://", "");
                }
                Intent intent2 = new Intent();
                intent2.putExtra("NEWPATH", resultPath);
                setResult(AppState.requestCodeOther,intent2);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppState.requestCodeOther){
            if (resultCode == RESULT_OK){
                // Kept so a confirm on this page returns the crop; a page change clears it.
                // fileList itself is not changed; only the visible view is redrawn.
                newPath = data.getStringExtra("NEWPATH");
                File tmpfile = new File(newPath);
                if (tmpfile.exists()){
                    DisplayImageAdapter adapter = (DisplayImageAdapter)viewPager.getAdapter();
                    // This is the page last set as primary by the pager, which is the visible one.
                    View oldView = adapter.getCurrentView();
                    if (oldView != null){
                        AppState.getImageLoader().displayImage("file://" + newPath, (PhotoView) oldView);
                    }
                    imageChanged = true;
                }
            }
        }
    }

    private void initControl(){
        Intent intent = getIntent();
        fileList = intent.getStringArrayListExtra("FILELIST");
        int curIndex = intent.getIntExtra("CURINDEX", 0);
        String parentType = intent.getStringExtra("PARENTTYPE");
        ImageView dsimage_cut = findViewById(R.id.dsimage_cut);
        ImageView dsimage_left = findViewById(R.id.dsimage_left);
        ImageView dsimage_right = findViewById(R.id.dsimage_right);
        TextView tvYes = findViewById(R.id.dsimage_yes);
        dsimage_cut.setOnClickListener(this);
        dsimage_left.setOnClickListener(this);
        dsimage_right.setOnClickListener(this);
        tvYes.setOnClickListener(this);
        // Only the first path is checked, so a mixed list takes its button visibility from entry
        // 0.
        if (fileList != null && fileList.size() > 0){
            String onepath = fileList.get(0);
            if (!onepath.contains("file://")){
                dsimage_cut.setVisibility(View.INVISIBLE);
                dsimage_left.setVisibility(View.INVISIBLE);
                dsimage_right.setVisibility(View.INVISIBLE);
            }
        }
        if (parentType != null && parentType.equals("select")){
            tvYes.setVisibility(View.VISIBLE);
        }
        else{
            tvYes.setVisibility(View.INVISIBLE);
        }
        viewPager = findViewById(R.id.dsimage_viewpage);
        // Keeps up to three pages on each side of the current one alive, so pages are not rebuilt
        // on every swipe.
        viewPager.setOffscreenPageLimit(3);
        DisplayImageAdapter adapter = new DisplayImageAdapter(this, fileList);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A crop belongs to the page it was made on.
                newPath = "";
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Set after the adapter is attached, so the index refers to loaded pages.
        viewPager.setCurrentItem(curIndex);
    }

    /**
     * Rotates the current file on disk in place, and only if it exists locally. rotating drops
     * taps that arrive during a rotation. It is cleared in finally so a thrown error cannot lock
     * the buttons.
     */
    private void setImageRotation(int degrees){
        if (rotating) return;
        rotating = true;
        try {
            int curInd = viewPager.getCurrentItem();
            String fileName = fileList.get(curInd);
            // The stripped path is used for the file, while fileName keeps the scheme, because the
            // loader and its caches work with that form.
            String filePath = fileName.replace("file://", "");
            File onefile = new File(filePath);
            if (onefile.exists()){
                ImageUtils.rotateImageFile(degrees, filePath);
                imageChanged = true;
                // Redraws the page with the original path so the loader reads the rotated file
                // again.
                reloadImage(fileName);
            }
        }catch (Exception ex){

        }
        finally {
            rotating = false;
        }
    }

    private void reloadImage(String imgPath){
        // Drops the disk and memory cache entries for this path before the current page is
        // redisplayed with it.
        AppState.getImageLoader().getDiskCache().remove(imgPath);
        AppState.getImageLoader().getMemoryCache().remove(imgPath);
        DisplayImageAdapter adapter = (DisplayImageAdapter)viewPager.getAdapter();
        View oldView = adapter.getCurrentView();
        if (oldView != null){
            AppState.getImageLoader().displayImage(imgPath, (PhotoView) oldView);
        }
    }

    /**
     * Called from the adapter's page tap just before finish(). Without a change, the activity's
     * result is left as it was.
     */
    public void setCallBack(){
        if (imageChanged) setResult(RESULT_OK);
    }
}
