/*
 * Lets the user pick one local image, video or audio file, chosen by the "FileType" extra, and
 * returns its path and name in the "path" and "name" extras with RESULT_OK. A background task
 * queries MediaStore newest first, keeps files whose extension suits the type, and groups them in
 * imagesByFolder under both the all-items title and their parent folder name. When it finishes,
 * the grid shows the all-items list and the folder popup receives the folder list. Tapping an
 * image opens a preview for result; other types are checked in place and confirmed with the
 * confirm button.
 */
package com.dravitix.mycenter.header;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitix.R;
import com.dravitix.newmain.LaunchChecker;
import com.dravitix.photoview.DisplayImageActivity;
import com.app.share.AppState;
import com.app.share.FileUtils2;
import com.app.share.ImageUtils;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectImagesFromLocalActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, FolderPopup.OnFolderSelectedListener {
    /**
     * Grid cell of the last tapped image, kept so its thumbnail can be reloaded when the preview
     * returns.
     */
    private View selectedView = null;
    private GridView gridView;
    private ImageAdapter imageAdapter;
    private Loading progressDialog;
    private FolderPopup folderPopup;
    private LinearLayout folderLayout;
    private TextView folderNameView;
    private ImageView confirmButton;
    private CheckBox compressCheckBox;
    /**
     * One of ConstantSet's type codes; it picks the title, the MediaStore table and which
     * extension list applies.
     */
    private int fileType = ConstantSet.imageType;
    private ArrayList<FilePath> images = new ArrayList<>();
    private ArrayList<FolderItem> folders = new ArrayList<>();
    /**
     * Maps a folder name to its files. The entry keyed by the all-items title is the images list
     * itself, so images.size() is the total count.
     */
    private HashMap<String, ArrayList<FilePath>> imagesByFolder = new HashMap<String, ArrayList<FilePath>>();
    /**
     * String resource of the all-items title. Its text is both the shown folder name and the key
     * of the all-items bucket.
     */
    private int titleRes = 0;
    /**
     * Extensions are matched by substring search in these comma-separated lists.
     */
    private String imageExtensions = ".png,.jpg,.tif,.gif,.bmp,";
    private String videoExtensions = ".mp4,.3gp,";
    private String selectedPath = "";
    private String audioExtensions = ".mp3,.wav,.ogg,";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_select_from_local);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);
        fileType = getIntent().getIntExtra("FileType", ConstantSet.imageType);
        if (fileType == ConstantSet.imageType) {
            titleRes = R.string.all_images;
        } else if (fileType == ConstantSet.videoType) {
            titleRes = R.string.all_videos;
        } else if (fileType == ConstantSet.audioType) {
            titleRes = R.string.all_audios;

        }
        progressDialog = new Loading(this);
        setupTitle();
        gridView = ((GridView) findViewById(R.id.imagesGridView));
        gridView.setOnItemClickListener(this);
        folderLayout = ((LinearLayout) findViewById(R.id.selectImagesFromFolder));
        folderLayout.setOnClickListener(this);
        folderNameView = ((TextView) findViewById(R.id.imagesFolderName));
        folderNameView.setText(getResources().getString(titleRes));
        // The confirm button is shown only while some item is checked. The callback reads
        // confirmButton, which is looked up further down in onCreate.
        imageAdapter = new ImageAdapter(this) {
            @Override
            protected void onSelectionChanged(boolean hasChecked) {
                if (hasChecked)
                    confirmButton.setVisibility(View.VISIBLE);
                else
                    confirmButton.setVisibility(View.INVISIBLE);
            }
        };

        gridView.setAdapter(imageAdapter);
        folderPopup = new FolderPopup(this);
        folderPopup.setFinishOnItemClickListener(this);

        // Loading runs off the main thread, and the grid stays empty until onPostExecute hands it
        // the all-items list.
        new LoadImagesTask().execute();

        confirmButton = ((ImageView) findViewById(R.id.images_yes));
        confirmButton.setVisibility(View.INVISIBLE);
        confirmButton.setOnClickListener(this);
        compressCheckBox = findViewById(R.id.images_compress);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the preview started in onItemClick are handled here.
        if (requestCode == AppState.requestCodeUpload) {

            if (resultCode == RESULT_OK) {//编辑图片返回了
                // After RESULT_OK from the preview, the tapped cell's thumbnail is reloaded from
                // selectedPath, and any exception while doing so is ignored.
                if (selectedView != null) {
                    try {
                        ImageAdapter.ImageViewHolder holder = (ImageAdapter.ImageViewHolder) selectedView.getTag();
                        AppState.getImageLoader().displayImage(selectedPath, holder.thumbnail);//刷新选择界面缩略图
                    } catch (final Exception ex) {
                    }
                }
            } else if (resultCode == AppState.requestCodeOther) {
                // A result code equal to requestCodeOther carries a NEWPATH, which is returned
                // straight to this activity's caller.
                String newpath = data.getStringExtra("NEWPATH");
                Intent intent = new Intent();
                intent.putExtra("path", newpath);
                intent.putExtra("name", FileUtils2.getFileName(newpath));
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    private void setupTitle() {
        ViewTitle title = findViewById(R.id.photo_title);
        title.setText("请选择");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Images open a single-file preview whose result comes back to onActivityResult. Video
            // and audio rows instead tick their checkbox, and a tap on an already checked row
            // leaves it checked.
            if (fileType == ConstantSet.imageType) {
                selectedView = view;
                FilePath path = (FilePath) parent.getItemAtPosition(position);
                selectedPath = "file://" + path.getPath();
                ArrayList<String> paths = new ArrayList<>();
                paths.add(selectedPath);
                Intent intent = new Intent(this, DisplayImageActivity.class);
                intent.putStringArrayListExtra("FILELIST", paths);
                intent.putExtra("CURINDEX", 0);
                intent.putExtra("PARENTTYPE", "select");
                startActivityForResult(intent, AppState.requestCodeUpload);


            } else {
                ImageAdapter.ImageViewHolder holder = (ImageAdapter.ImageViewHolder) view.getTag();
                if (!holder.checkBox.isChecked())
                    holder.checkBox.performClick();
            }
        } catch (final Exception ex) {
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.images_yes:
                // Only the first checked item is returned, even when more are checked.
                List<FilePath> list = imageAdapter.getCheckedItems();
                String[] result = new String[2];
                // With nothing checked, the tap does nothing and the activity stays open.
                if (list.size() > 0) {
                    FilePath path = list.get(0);
                    result[0] = path.getPath();//原图路径用于压缩和上传
                    // With compression unchecked, an image is passed to createThumbnail along with
                    // the screen size and a destination of the same file name in
                    // AppState.folderPaths[3], and that destination path is returned. With
                    // compression checked, or for video and audio, the source path is returned.
                    if (!compressCheckBox.isChecked() && fileType == ConstantSet.imageType) {
                        //如果不压缩原图，拷贝并且缩小图片
                        result[1] = AppState.folderPaths[3] + "/" + path.getFileName();
                        ImageUtils.createThumbnail(result[0], result[1], AppState.screenMetrics[0], AppState.screenMetrics[1]);
                        result[0] = result[1];
                    }
                    Intent intent = new Intent();
                    intent.putExtra("path", result[0]);
                    intent.putExtra("name", path.getFileName());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.selectImagesFromFolder:
                folderPopup.toggle(v);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFolderSelected(String folderName) {
        // Shows the list stored under folderName, which may be the all-items title, and puts that
        // name in the header.
        imageAdapter.setItems(imagesByFolder.get(folderName));
        folderNameView.setText(folderName);
    }

    private void buildFolderList(HashMap<String, ArrayList<FilePath>> list) {
        // The all-items bucket is always there; with it empty no folder has a cover.
        if (list == null || list.size() == 0 || images.size() == 0)
            return;
        // Each folder's cover is its first file, which is the most recently modified because the
        // query sorts newest first. The all-items entry is marked selected and moved to the front;
        // the other folders follow in HashMap order.
        for (Map.Entry<String, ArrayList<FilePath>> entry : list.entrySet()) {
            FolderItem folderItem = new FolderItem();
            folderItem.setPath(entry.getValue().get(0).getPath());
            folderItem.setName(entry.getKey());
            folderItem.setCount(entry.getValue().size());
            if (!entry.getKey().equals(getResources().getString(titleRes))) {
                folderItem.setSelected(false);
                folders.add(folderItem);
            } else {
                folderItem.setSelected(true);
                folders.add(0, folderItem);
            }
        }

    }

    private class LoadImagesTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            Cursor cursor = null;
            if (fileType == ConstantSet.imageType)
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            else if (fileType == ConstantSet.videoType)
                cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID}, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
            else if (fileType == ConstantSet.audioType)
                cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID}, null, null, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
            // The all-items list is registered before the loop, so it exists even when the query
            // returns no rows and onPostExecute always finds it.
            imagesByFolder.put(getResources().getString(titleRes), images);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    try {
                        // Images.Media.DATA names the same data column that the video and audio
                        // queries project, so it works for all three tables.
                        FilePath path = new FilePath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                        String extension = path.getExtension();
                        // For example, with the video type ".mp4" is found in ".mp4,.3gp," and the
                        // file is kept. A file whose extension is not listed for the current type
                        // is skipped.
                        boolean exist = (fileType == ConstantSet.imageType && imageExtensions.indexOf(extension) >= 0) || (fileType == ConstantSet.audioType && audioExtensions.indexOf(extension) >= 0) || (fileType == ConstantSet.videoType && videoExtensions.indexOf(extension) >= 0);
                        if (exist) {
                            // Each kept file goes into the all-items list and into the list for
                            // its parent directory's name, so two directories with the same name
                            // share one group.
                            imagesByFolder.get(getResources().getString(titleRes)).add(path);
                            File file = new File(path.getPath());
                            String folderName = file.getParentFile().getName();
                            if (!imagesByFolder.containsKey(folderName)) {
                                ArrayList<FilePath> itemlist = new ArrayList<>();
                                itemlist.add(path);
                                imagesByFolder.put(folderName, itemlist);
                            } else {
                                imagesByFolder.get(folderName).add(path);
                            }
                        }
                    } catch (final Exception ex) {
                        // A row that throws is logged and skipped without stopping the scan.
                        ex.printStackTrace();
                    }
                }
                //从文件夹中构建相册列表
                buildFolderList(imagesByFolder);
            }

            // The result string is always null. The task's real output is the shared maps and
            // lists, which are read on the main thread in onPostExecute.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            imageAdapter.setItems(imagesByFolder.get(getResources().getString(titleRes)));
            folderPopup.setFolders(folders);
            super.onPostExecute(result);
        }
    }

}
