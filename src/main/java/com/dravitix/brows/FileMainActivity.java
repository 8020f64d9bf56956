/*
 * Lists a folder's entries and acts on the rows the user checks. loadFiles picks one of four
 * loaders: an empty path gathers recent files from configured folders, the sound type queries the
 * audio MediaStore, a USB path walks the USB file tree, and any other path walks the local file
 * system. Each loader records the path and filter in pathAndFilter, scans on a BackgroundTask
 * behind a Loading dialog, and hands its list to the adapter; the bottom-menu actions reload
 * through pathAndFilter after they change files. Loaders alternate between fileInfos and
 * spareFileInfos through swapFileList, so the list on screen is not the one being cleared. Checked
 * rows live in the adapter and are copied into selectedItems when a menu action starts; scroll
 * positions are kept per folder in scrollPositions, saved when scrolling stops and restored after
 * a local or USB load.
 */
package com.dravitix.brows;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mjdev.libaums.fs.UsbFile;
import com.dravitix.R;
import com.dravitix.cloud.CloudSelectView;
import com.dravitix.newmain.LaunchChecker;
import com.dravitix.newmain.UsbReceive;
import com.dravitix.updown.FileTransfer;
import com.dravitix.updown.UpDownActivity;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.BrowseFile;
import com.app.share.CustomDialog;
import com.app.share.DataBean;
import com.app.share.DateUtil;
import com.app.share.FileUtils2;
import com.app.share.Loading;
import com.app.share.ScanManager;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The launching intent must carry name, path and type extras: the type is compared with equals in
 * initViews, initListView and loadFiles without a null check, and the path is opened at the end of
 * initViews.
 */
public class FileMainActivity extends Activity implements View.OnClickListener {
    private FileListAdapter adapter;
    private ListView listView;
    private ViewTitle title;
    private TextView checkButton, clearButton;
    private RelativeLayout menuPanel;
    private ImageLoader imageLoader;
    private FileSelectView fileSelectView;
    private FileTopView topView;
    /**
     * The two backing lists that swapFileList hands out in turn. The adapter is built over
     * fileInfos, so the first load fills spareFileInfos.
     */
    private List<DataBean.FileInfo> fileInfos = new LinkedList<>(), spareFileInfos = new LinkedList<>();
    /**
     * Records which list swapFileList handed out last: 1 for spareFileInfos, 0 for fileInfos. Each
     * call recomputes it from the list the adapter holds, so its earlier value never decides
     * anything.
     */
    private int listSwitch = 0;
    /**
     * pathAndFilter[0] is the folder last loaded and [1] its filter, null when there is none; menu
     * actions reload with both, collectFiles reads the filter, and scroll positions are keyed by
     * [0]. intentExtras holds the intent's name, path, a format for the checked-count title, and
     * the type.
     */
    private String[] pathAndFilter = new String[2], intentExtras = new String[4];
    /**
     * Filled from the adapter's checked rows when a menu action starts; the dialogs and FileOps
     * callbacks read it later, so it has to stay set until they finish and call clearSelection.
     */
    List<DataBean.FileInfo> selectedItems = null;
    /**
     * First visible index and pixel offset of the list, one entry per folder path, so reopening a
     * folder can return to where it was left.
     */
    Map<String, DataBean.ListScroll> scrollPositions = new HashMap<>();
    /**
     * A MediaStore row is kept when its extension, as getFileExtension returns it, occurs anywhere
     * in this text; the check is indexOf, not a split on commas.
     */
    private String audioExtensions = ".mp3,.wav,.ogg,";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // LaunchChecker runs before the layout is set, and initViews runs last because it reads
        // the views and opens the starting path.
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_file_main);
        StatusBarUtil.setStatusBarColor(this, this.getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from a selection screen ends select mode and drops the captured selection
        // whatever the result code, so an unchecked leftover can't be acted on again.
        if (requestCode == AppState.requestCodeSelect) {
            setSelectMode(false);
            clearSelection();
            return;
        }
        // Only a successful upload reloads, with the folder and filter last shown.
        if (requestCode == AppState.requestCodeUpload && resultCode == RESULT_OK) {
            loadFiles(pathAndFilter[0], pathAndFilter[1]);
        }
    }

    /**
     * The check button checks every row and the clear button unchecks them; the system button
     * shows the menu panel, the transfer entry hides it and opens UpDownActivity at page 0, and
     * any other click, including a tap on the panel itself, hides it.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.file_main_check) {
            setSelectMode(true);
        } else if (id == R.id.file_main_clear) {
            setSelectMode(false);
        } else if (id == R.id.file_main_sys) {
            menuPanel.setVisibility(View.VISIBLE);
        } else if (id == R.id.file_top_panel_trans) {
            menuPanel.setVisibility(View.INVISIBLE);
            Intent intent = new Intent(this, UpDownActivity.class);
            intent.putExtra("page", 0);
            startActivity(intent);
        } else {
            menuPanel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the path bar steps up one level, false is returned without calling super, so the
        // activity's default back handling doesn't run for that press and the screen stays open;
        // at the top level the key goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && topView.goUp()) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * true checks every row and puts the count into the title format, e.g. 12 rows gives the
     * format filled with 12. false acts only when the title is not already the intent's name, that
     * is while a count is showing: it unchecks everything, hides both header buttons and restores
     * the name.
     */
    private void setSelectMode(boolean isSelectAll) {
        if (isSelectAll) {
            int selectCount = adapter.selectAll(true);
            title.setText(String.format(intentExtras[2], selectCount));
        } else {
            if (!isSelectAll && !title.getText().equals(intentExtras[0])) {
                adapter.selectAll(false);
                checkButton.setVisibility(View.INVISIBLE);
                clearButton.setVisibility(View.INVISIBLE);
                title.setText(intentExtras[0]);
            }
        }
    }

    /**
     * Does nothing when no selection is captured; otherwise empties the captured list before
     * dropping the reference.
     */
    private void clearSelection() {
        if (selectedItems != null) {
            selectedItems.clear();
            selectedItems = null;
        }
    }

    /**
     * Wires the header, path bar and bottom menu, then reads the intent extras, builds the
     * breadcrumb, and finally creates the list and opens the start path. initListView has to run
     * before openPath because every loader hands its result to the adapter.
     */
    private void initViews() {
        title = findViewById(R.id.file_main_title);
        checkButton = findViewById(R.id.file_main_check);
        checkButton.setOnClickListener(this);
        checkButton.setVisibility(View.INVISIBLE);
        clearButton = findViewById(R.id.file_main_clear);
        clearButton.setOnClickListener(this);
        clearButton.setVisibility(View.INVISIBLE);
        findViewById(R.id.file_main_sys).setOnClickListener(this);
        menuPanel = findViewById(R.id.file_top_menu_panel);
        // The panel starts hidden and listens for its own clicks, which land in the last branch of
        // onClick and hide it again.
        menuPanel.setVisibility(View.INVISIBLE);
        menuPanel.setOnClickListener(this);
        findViewById(R.id.file_top_panel_trans).setOnClickListener(this);

        topView = findViewById(R.id.file_include_top);
        // A breadcrumb tap reopens pathInfo[1] with no filter; a search loads filterInfo[0] with
        // filterInfo[1] as filter. Both leave select mode first, so checks made in the old listing
        // don't carry over to the new one.
        topView.setCallBack(new FileTopView.PathCallback() {
            @Override
            public void onNavigate(String[] pathInfo) {
                setSelectMode(false);
                openPath(pathInfo[1]);
            }

            @Override
            public void onSearch(String[] filterInfo) {
                setSelectMode(false);
                loadFiles(filterInfo[0], filterInfo[1]);
            }
        });
        // onMenuAction handles ids 1 (send one file to a cloud folder), 2 delete, 3 copy, 4 move,
        // 6 rename, 7 details, 10 drop the captured selection, 11 new folder, 12 share and 13
        // scan; any other id does nothing.
        FileBottomMenu fileBottomMenu = new FileBottomMenu(FileMainActivity.this) {
            // messages[0] is shown when nothing is checked, messages[1] when more than one item,
            // or for id 1 a folder, is checked.
            protected final String[] messages = new String[]{AppState.selectAtLeastOneFileMsg, AppState.selectOnlyOneFileMsg};

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            protected void onMenuAction(int actionId) {
                DataBean.FileInfo item;
                switch (actionId) {
                    case 1: {
                        // Sending to the cloud needs a login; when ensureLogin returns false the
                        // action ends with nothing captured.
                        if (!AppState.ensureLogin(FileMainActivity.this)) {
                            return;
                        }
                        // Every action treats a null result from getCheckedFiles as "nothing
                        // checked" and stops with messages[0].
                        selectedItems = adapter.getCheckedFiles();
                        if (selectedItems == null) {
                            Toast.makeText(FileMainActivity.this, messages[0], Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Exactly one non-folder may be sent; a single checked folder is refused
                        // the same way as two checked files.
                        if (selectedItems.size() > 1 || selectedItems.get(0).isdir) {
                            Toast.makeText(FileMainActivity.this, messages[1], Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The chooser shows cloud folders; its current path is read only when OK
                        // is pressed, so the folder picked last before OK is the destination.
                        final CloudSelectView cloudView = new CloudSelectView(FileMainActivity.this);
                        cloudView.setIsShowDir(true);
                        CustomDialog.messageBox(FileMainActivity.this, new String[]{"请选择目录",
                                null, "确定", "取消"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String path = cloudView.getCurPath();
                                dialog.dismiss();
                                // selectedItems is read here, after the dialog closes, so it must
                                // not be cleared while this dialog is open.
                                DataBean.FileInfo selectedFile = selectedItems.get(0);
                                // Describes a new job that has not sent any chunk yet: dataIndex
                                // -1, chunk size and current data size both AppState.chunkSize,
                                // success 0, isNew true, and the chosen cloud folder as
                                // destination.
                                DataBean.upFileParam params = new DataBean.upFileParam();
                                params.fileSize = selectedFile.filesize;
                                params.status = 1;
                                params.curDataSize = AppState.chunkSize;
                                params.filePath = selectedFile.filepath;
                                params.unitSize = AppState.chunkSize;
                                params.dataIndex = -1;
                                params.destPath = path;
                                params.fileName = selectedFile.filename;
                                params.sucess = 0;
                                // The id is "up-" followed by the current timestamp from DateUtil.
                                params.id = "up-" + DateUtil.currentTimestamp();
                                params.isNew = true;

                                // startUpload returns false when the job is not accepted, and the
                                // toast then reports that the upload count limit was exceeded; the
                                // transfer screen opens only on success.
                                boolean success = FileTransfer.startUpload(params);
                                if (success) {
                                    Intent intent = new Intent(FileMainActivity.this, UpDownActivity.class);
                                    intent.putExtra("page", 0);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(FileMainActivity.this, "已超过上传数量限制!", Toast.LENGTH_SHORT).show();
                                }
                                // Select mode and the captured selection are reset after either
                                // outcome. No cancel handler is passed, so cancelling leaves
                                // selectedItems set until the next action replaces it.
                                setSelectMode(false);
                                clearSelection();
                            }
                        }, null, null, cloudView);
                        break;
                    }
                    // Nothing is deleted until the confirmation's OK; the files go to
                    // FileOps.deleteFiles, and onTaskFinished reloads the current folder and
                    // resets the selection once FileOps reports the work done.
                    case 2: {
                        selectedItems = adapter.getCheckedFiles();
                        if (selectedItems == null) {
                            Toast.makeText(FileMainActivity.this, messages[0], Toast.LENGTH_SHORT).show();
                            return;
                        }
                        CustomDialog.messageBox(FileMainActivity.this, new String[]{"提示", "你确定要删除当前选择的文件吗?",
                                "确定", "取消"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // onTaskFinished is the hook that FileOps calls back; copy and
                                // move below override it the same way.
                                new FileOps() {
                                    protected void onTaskFinished() {
                                        loadFiles(pathAndFilter[0], pathAndFilter[1]);
                                        setSelectMode(false);
                                        clearSelection();
                                    }
                                }.deleteFiles(FileMainActivity.this, selectedItems);
                            }
                        });
                        break;
                    }
                    case 3: {
                        selectedItems = adapter.getCheckedFiles();
                        if (selectedItems == null) {
                            Toast.makeText(FileMainActivity.this, messages[0], Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // fileSelectView is a field that is replaced for each dialog, so the OK
                        // handler reads the folder picked in this dialog instance.
                        fileSelectView = new FileSelectView(FileMainActivity.this);
                        fileSelectView.setIsShowDir(true);
                        CustomDialog.messageBox(FileMainActivity.this, new String[]{"请选择上传到哪个目录",
                                null, "确定", "取消"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String path = fileSelectView.getCurPath();
                                // An empty path means no folder was picked. The handler returns
                                // before dismiss, so the dialog stays open and the user can pick
                                // again.
                                if (path.equals("")) {
                                    Toast.makeText(FileMainActivity.this, "请正确选择目录!", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                dialog.dismiss();

                                new FileOps() {
                                    protected void onTaskFinished() {
                                        loadFiles(pathAndFilter[0], pathAndFilter[1]);
                                        setSelectMode(false);
                                        clearSelection();
                                    }
                                }.copyFiles(FileMainActivity.this, selectedItems, path);
                            }
                        }, new DialogInterface.OnClickListener() {
                            // Cancelling closes the chooser and drops the captured selection, but
                            // the rows stay checked and select mode stays on.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                clearSelection();
                            }
                        }, null, fileSelectView);
                        break;
                    }
                    // Same flow as copy: pick a local folder, reject an empty path with the dialog
                    // left open, then FileOps.moveFiles and reload on finish.
                    case 4: {
                        selectedItems = adapter.getCheckedFiles();
                        if (selectedItems == null) {
                            Toast.makeText(FileMainActivity.this, messages[0], Toast.LENGTH_SHORT).show();
                            return;
                        }
                        fileSelectView = new FileSelectView(FileMainActivity.this);
                        fileSelectView.setIsShowDir(true);
                        CustomDialog.messageBox(FileMainActivity.this, new String[]{"请选择目录",
                                null, "确定", "取消"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Read at OK time from this dialog's chooser, as in the copy
                                // action.
                                String path = fileSelectView.getCurPath();
                                if (path.equals("")) {
                                    Toast.makeText(FileMainActivity.this, "请正确选择目录!", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                dialog.dismiss();

                                new FileOps() {
                                    protected void onTaskFinished() {
                                        loadFiles(pathAndFilter[0], pathAndFilter[1]);
                                        setSelectMode(false);
                                        clearSelection();
                                    }
                                }.moveFiles(FileMainActivity.this, selectedItems, path);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                clearSelection();
                            }
                        }, null, fileSelectView);
                        break;
                    }
                    // Renaming takes exactly one checked item, file or folder; unlike sending,
                    // folders are allowed here.
                    case 6: {
                        final EditText nameEdit;
                        selectedItems = adapter.getCheckedFiles();
                        if (selectedItems == null) {
                            Toast.makeText(FileMainActivity.this, messages[0], Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (selectedItems.size() > 1) {
                            Toast.makeText(FileMainActivity.this, messages[1], Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The edit box is prefilled with the current name so small changes don't
                        // need retyping.
                        nameEdit = new EditText(FileMainActivity.this);
                        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        nameEdit.setLayoutParams(lParams);
                        nameEdit.setTextColor(FileMainActivity.this.getResources().getColor(R.color.main_tab_font_ms));
                        nameEdit.setTextSize(16);
                        nameEdit.setText(selectedItems.get(0).filename);
                        CustomDialog.messageBox(FileMainActivity.this, new String[]{"请输入新文件名",
                                null, "确定", "取消"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog closes before the name is checked, so an empty name
                                // just closes it and nothing is renamed or reloaded.
                                dialog.dismiss();
                                if (nameEdit.getText().toString().equals("")) {
                                    return;
                                }

                                String safeName = FileUtils2.sanitizeFileName(nameEdit.getText().toString());
                                // renamePaths holds old full path, new full path and new name. For
                                // an old path ".../a/b.txt" and a name sanitized to "c.txt", [1]
                                // keeps everything up to and including the last '/' and appends
                                // the name, giving ".../a/c.txt".
                                String[] renamePaths = new String[]{selectedItems.get(0).filepath, "", ""};
                                renamePaths[1] = renamePaths[0].substring(0, renamePaths[0].lastIndexOf("/") + 1) + safeName;
                                renamePaths[2] = safeName;
                                BrowseFile bf = new BrowseFile(renamePaths[0]);
                                // Only local files that were renamed have their MediaStore entry
                                // moved from the old path to the new one.
                                if (bf.rename(renamePaths[2]) && bf.type == bf.TYPE_LOCAL) {
                                    FileUtils2.updateMediaStore(FileMainActivity.this, renamePaths[0], renamePaths[1]);
                                }
                                // The folder is reloaded and the selection reset whether or not
                                // the rename succeeded.
                                loadFiles(pathAndFilter[0], pathAndFilter[1]);
                                setSelectMode(false);
                                clearSelection();
                            }
                        }, null, null, nameEdit);
                        break;
                    }
                    // Details take exactly one checked item and build a multi-line text of name,
                    // parent path (the path up to its last '/'), size, entry count and
                    // modification time.
                    case 7: {
                        selectedItems = adapter.getCheckedFiles();
                        if (selectedItems == null) {
                            Toast.makeText(FileMainActivity.this, messages[0], Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (selectedItems.size() > 1) {
                            Toast.makeText(FileMainActivity.this, messages[1], Toast.LENGTH_SHORT).show();
                            return;
                        }
                        item = selectedItems.get(0);
                        String detail = item.filename + "\n";
                        detail += "文件路径:" + item.filepath.substring(0, item.filepath.lastIndexOf("/") + 1) + "\n";
                        // Folders get a placeholder instead of a size; it is filled in later by
                        // onSizeCalculated.
                        detail += "文件大小:" + (item.isdir ? "计算中..." : item.filesizems) + "\n";
                        detail += "包含数量:" + item.filecount + "个\n";
                        detail += "修改日期:" + item.modifytime + "\n";
                        final String detailText = detail;

                        CustomDialog.Builder dialog = CustomDialog.messageBox(FileMainActivity.this, new String[]{"文件详情",
                                detailText, "知道了"}
                        );

                        // Only folders need the size worked out in the background. The placeholder
                        // is replaced by string match in detailText and pushed into the open
                        // dialog, so the placeholder text must stay identical in both places or
                        // the size never appears.
                        if (item.isdir) {
                            new FileOps() {
                                @Override
                                protected void onSizeCalculated(long fileSize) {
                                    try {
                                        String size = FileUtils2.formatFileSize(fileSize);
                                        String updatedDetail = detailText.replace("计算中...", size);
                                        dialog.putMessage(updatedDetail);
                                    } catch (Exception e) {

                                    }
                                }
                            }.calculateSize(item.filepath);
                        }

                        break;
                    }
                    // Only the captured list is dropped; rows stay checked and the title is
                    // unchanged.
                    case 10: {
                        clearSelection();
                        break;
                    }
                    case 12: {
                        selectedItems = adapter.getCheckedFiles();
                        if (selectedItems == null) {
                            Toast.makeText(FileMainActivity.this, messages[0], Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // When ensureCached returns true the files are shared at once; the
                        // callback shares them when its download completes.
                        if (BrowseFile.ensureCached(FileMainActivity.this, selectedItems, new AppState.DownloadCompleteCallback() {
                            @Override
                            public void onDownloadComplete() {
                                FileUtils2.shareFiles(FileMainActivity.this, selectedItems);
                            }
                        })) {
                            FileUtils2.shareFiles(FileMainActivity.this, selectedItems);
                        }
                        break;
                    }
                    // Creating a folder needs no checked rows, so it works outside select mode.
                    case 11: {
                        final EditText nameEdit;

                        nameEdit = new EditText(FileMainActivity.this);
                        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        nameEdit.setLayoutParams(lParams);
                        nameEdit.setTextColor(FileMainActivity.this.getResources().getColor(R.color.main_tab_font_ms));
                        nameEdit.setTextSize(16);
                        CustomDialog.messageBox(FileMainActivity.this, new String[]{"请输入新目录名",
                                null, "确定", "取消"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // As with rename, an empty name closes the dialog and nothing is
                                // created.
                                if (nameEdit.getText().toString().equals("")) {
                                    return;
                                }

                                String safeName = FileUtils2.sanitizeFileName(nameEdit.getText().toString());
                                // The new folder goes directly under the folder last loaded: the
                                // current path, '/', then the sanitized name.
                                String path = pathAndFilter[0] + "/" + safeName;
                                BrowseFile bf = new BrowseFile(path);
                                bf.makeDir();
                                loadFiles(pathAndFilter[0], pathAndFilter[1]);
                            }
                        }, null, null, nameEdit);
                        break;

                    }
                    // Needs exactly one checked item that is not a folder and passes its path to
                    // ScanManager in server mode; button 13 is hidden once the menu is built, so
                    // this case is reached only if it is shown again elsewhere.
                    case 13: {
                        selectedItems = adapter.getCheckedFiles();
                        if (selectedItems == null || selectedItems.size() != 1 || selectedItems.get(0).isdir) {
                            Toast.makeText(FileMainActivity.this, "请选择一个文件且不支持目录!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ScanManager.startScan(FileMainActivity.this, ScanManager.MODE_SERVER, selectedItems.get(0).filepath);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        fileBottomMenu.hideButton(13);
        //获取传递过来的参数
        intentExtras[0] = this.getIntent().getStringExtra("name");
        intentExtras[1] = this.getIntent().getStringExtra("path");
        intentExtras[2] = "已选中 %d 项";
        intentExtras[3] = this.getIntent().getStringExtra("type");
        title.setText(intentExtras[0]);
        // In sound mode loadFiles queries the MediaStore for any non-empty path, so the path bar
        // and the new-folder button 11 are hidden.
        if (intentExtras[3].equals("sound")) {
            topView.setVisibility(View.GONE);
            fileBottomMenu.hideButton(11);
        }
        // The newfile type keeps the path bar but hides the new-folder button.
        if (intentExtras[3].equals("newfile")) {
            fileBottomMenu.hideButton(11);
        }
        // For a card the breadcrumb runs from the storage root down to the start path. rootIndex
        // is 0 when the path contains storagePaths[0], otherwise 1. With root R and path
        // R/Music/Pop the segments are the intent name for R, then Music for R/Music and Pop for
        // R/Music/Pop.
        if (intentExtras[3].equals("card")) {
            int rootIndex = 0;
            if (!intentExtras[1].contains(AppState.storagePaths[0])) {
                rootIndex = 1;
            }
            if (intentExtras[1].equals(AppState.storagePaths[rootIndex])) {
                topView.addPathSegment(intentExtras[0], intentExtras[1]);
            } else {
                // Drops the root and the '/' after it, which requires the start path to begin with
                // the root followed by '/'.
                String tempPath = intentExtras[1].substring(AppState.storagePaths[rootIndex].length() + 1, intentExtras[1].length());
                String[] paths = tempPath.split("/");
                String currentPath = AppState.storagePaths[rootIndex];
                topView.addPathSegment(intentExtras[0], currentPath);
                for (int i = 0; i < paths.length; i++) {
                    currentPath = currentPath + "/" + paths[i];
                    topView.addPathSegment(paths[i], currentPath);
                }
            }
        } else {
            // Other types show a single segment for the start path.
            topView.addPathSegment(intentExtras[0], intentExtras[1]);
        }

        initListView();
        openPath(intentExtras[1]);
    }

    private void initListView() {
        listView = findViewById(R.id.filelistView);
        // Sound mode adds a bottom margin of 55 scaled by AppState.scale to the list.
        if (intentExtras[3].equals("sound")) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            params.setMargins(0, 0, 0, (int) (55 * AppState.scale));
        }
        imageLoader = AppState.getImageLoader();
        // A count of 1 shows both header buttons and the count; 0 hides them and restores the
        // intent's name; any other count only updates the title and leaves the buttons as they
        // were.
        adapter = new FileListAdapter(fileInfos, imageLoader, this) {
            @Override
            protected void onCheckedCountChanged(int checkedCount) {
                if (checkedCount == 1) {
                    checkButton.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.VISIBLE);
                    title.setText(String.format(intentExtras[2], checkedCount));
                } else if (checkedCount == 0) {
                    checkButton.setVisibility(View.INVISIBLE);
                    clearButton.setVisibility(View.INVISIBLE);
                    title.setText(intentExtras[0]);
                } else {
                    title.setText(String.format(intentExtras[2], checkedCount));
                }
            }
        };
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(adapter);
        //ListView菜单点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // While any row is checked, tapping a row clicks its checkbox, stored as the row
                // view's tag, so taps toggle checks instead of opening items.
                if (adapter.getCheckedCount() > 0) {
                    CheckBox checkBox = (CheckBox) view.getTag();
                    checkBox.performClick();
                } else {
                    DataBean.FileInfo fileInfo = (DataBean.FileInfo) listView.getItemAtPosition(position);
                    // A folder opens and its segment is added to the breadcrumb; a file opens
                    // through viewFile with the adapter's whole list passed along.
                    if (fileInfo.isdir) {
                        openPath(fileInfo.filepath);
                        topView.addPathSegment(fileInfo.filename, fileInfo.filepath);
                    } else {
                        FileUtils2.viewFile(FileMainActivity.this, fileInfo.filepath, adapter.getFiles());
                    }
                }
            }
        });

        //ListView滚动监听事件
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only the idle state saves the position, so a fling is recorded once, where it
                // stops.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // getChildAt(0) is null when no rows are on screen, and nothing is saved then.
                    // The top pixel of the first child is stored as the offset passed to
                    // setSelectionFromTop on restore.
                    View cachedView = listView.getChildAt(0);
                    if (cachedView != null) {
                        updateScrollState(scrollState, listView.getFirstVisiblePosition(), cachedView.getTop());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Alternates between the two backing lists on each call: the first call returns
     * spareFileInfos, the next returns fileInfos, and so on. A scan clears and fills the list it
     * gets. That is not the list the adapter shows (listSwitch is first set from it, since a
     * failed scan never handed its list over), so the rows on screen are not emptied while the
     * background scan runs.
     */
    private List<DataBean.FileInfo> swapFileList() {
        // This local shadows the field of the same name, so the field is reached through
        // this.fileInfos below.
        List<DataBean.FileInfo> fileInfos = null;
        listSwitch = adapter.getFiles() == spareFileInfos ? 1 : 0;
        if (listSwitch == 0) {
            listSwitch = 1;
            fileInfos = spareFileInfos;
        } else {
            listSwitch = 0;
            fileInfos = this.fileInfos;
        }
        return fileInfos;
    }

    /**
     * Opening a path drops any filter: the load runs with a null filter.
     */
    public void openPath(String openPath) {
        loadFiles(openPath, null);
    }

    /**
     * The branch order matters: an empty path goes to the recent-files loader even in sound mode,
     * sound mode comes before the USB check, and only what is left is scanned locally. folderPath
     * must not be null because equals is called on it first.
     */
    public void loadFiles(String folderPath, String filter) {
        if (folderPath.equals("")) {
            loadPathFavorites(folderPath, filter);
        } else if (intentExtras[3].equals("sound")) {
            loadAudioFiles(folderPath, filter);
        } else if (FileOps.isUsbPath(folderPath)) {
            loadUsbFiles(folderPath, filter);
        } else {
            // The local loader records path and filter here, before its task starts; the other
            // loaders record them at their own start.
            pathAndFilter[0] = folderPath;
            pathAndFilter[1] = filter;
            // The dialog can't be dismissed by an outside tap; onComplete cancels it when the task
            // ends.
            Loading loading = new Loading(FileMainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            loading.setCanceledOnTouchOutside(false);
            loading.show();
            new BackgroundTask() {
                // listFs is set inside scanFiles and reused by showResult; listPaths is the queue
                // of folders still to read.
                List<DataBean.FileInfo> listFs = null;
                List<String> listPaths = new ArrayList<>();

                @Override
                protected void onSuccess(Object result) {
                    showResult((String) result);
                }

                @Override
                public Object call() {
                    return scanFiles();
                }

                @Override
                protected void onComplete() {
                    loading.cancel();
                }

                @Override
                protected void dispatchException(Exception ex) {
                    super.dispatchException(ex);
                    Toast.makeText(FileMainActivity.this, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
                }

                // With no filter only folderPath itself is read, since folders are queued only
                // when they fail the filter. With a filter, names lacking it (ignoring case) are
                // skipped and skipped folders are searched breadth-first. Example: with filter
                // "pop", a folder "Music" holding "pop.mp3" is not listed but is queued, and
                // pop.mp3 is found inside it; a folder named "Pop" is listed but not searched.
                public String scanFiles() {
                    String result = "";
                    try {
                        listFs = swapFileList();
                        listFs.clear();
                        listPaths.add(folderPath);
                        while (listPaths.size() > 0) {
                            File rf = new File(listPaths.get(0));
                            listPaths.remove(0);
                            File[] fs = rf.listFiles();
                            if (fs != null) {
                                for (File f : fs) {
                                    String fileName = f.getName();
                                    // Names starting with '.' are skipped, and such folders are
                                    // never queued, so hidden subtrees are not searched.
                                    if (fileName.substring(0, 1).equals(".")) {
                                        continue;
                                    }
                                    if (filter != null && fileName.toLowerCase().indexOf(filter.toLowerCase()) < 0) {
                                        if (f.isDirectory()) {
                                            listPaths.add(f.getPath());
                                        }
                                        continue;
                                    }
                                    DataBean.FileInfo fileInfo = new DataBean.FileInfo();
                                    if (f.isDirectory()) {
                                        fileInfo.isdir = true;
                                        // The count covers every entry of the folder, hidden ones
                                        // included, since it is listFiles' length unfiltered.
                                        if (f.listFiles() != null) {
                                            fileInfo.filecount = f.listFiles().length;
                                        } else {
                                            fileInfo.filecount = 0;
                                        }
                                    } else {
                                        fileInfo.isdir = false;
                                        fileInfo.filesize = f.length();
                                        fileInfo.filesizems = FileUtils2.formatFileSize(fileInfo.filesize);
                                        fileInfo.extername = FileUtils2.getFileExtension(f.getName());
                                    }
                                    fileInfo.filename = fileName;
                                    fileInfo.filepath = f.getPath();
                                    fileInfo.modifytime = FileUtils2.getFileModifiedTime(f);
                                    listFs.add(fileInfo);
                                }
                                // Set once any queued folder could be listed; onSuccess shows the
                                // list whatever the result.
                                result = "true";
                            }
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }
                    return result;
                }

                // Sorts folders before files. Within each group, sound mode puts the newest
                // modifytime first by string comparison, otherwise names go in String.compareTo
                // order, which is case-sensitive, so "Zoo" sorts before "apple".
                protected void showResult(String result) {
                    try {
                        Collections.sort(listFs, new Comparator() {
                            @Override
                            public int compare(Object obj1, Object obj2) {
                                return compareItems((DataBean.FileInfo) obj1, (DataBean.FileInfo) obj2);
                            }

                            public int compareItems(DataBean.FileInfo item1, DataBean.FileInfo item2) {
                                if ((item1.isdir && item2.isdir) || (!item1.isdir && !item2.isdir)) {
                                    if (intentExtras[3].equals("sound")) {
                                        if (item1.modifytime.compareTo(item2.modifytime) > 0) {
                                            return -1;
                                        } else if (item1.modifytime.equals(item2.modifytime)) {
                                            return 0;
                                        } else {
                                            return 1;
                                        }
                                    } else {
                                        if (item1.filename.compareTo(item2.filename) < 0) {
                                            return -1;
                                        } else if (item1.filename.equals(item2.filename)) {
                                            return 0;
                                        } else {
                                            return 1;
                                        }
                                    }
                                } else if (item1.isdir) {
                                    return -1;
                                } else {
                                    return 1;
                                }
                            }
                        });
                        // The adapter now holds the list swapFileList gave this task, so the next
                        // load clears the other one.
                        adapter.setFiles(listFs);
                        // Any type other than 0 restores, so 1 brings back the saved position for
                        // the folder just loaded, if there is one.
                        applyScrollMode(1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    /**
     * The same breadth-first scan and sort as the local loader, over UsbFile objects: the root
     * comes from UsbReceive.findFile and each listed path from UsbReceive.getFullPath.
     */
    public void loadUsbFiles(String folderPath, String filter) {
        pathAndFilter[0] = folderPath;
        pathAndFilter[1] = filter;
        Loading loading = new Loading(FileMainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        new BackgroundTask() {
            List<DataBean.FileInfo> listFs = null;
            List<UsbFile> dirQueue = new ArrayList<>();

            @Override
            protected void onSuccess(Object result) {
                showResult((String) result);
            }

            @Override
            public Object call() throws Exception {
                return scanFiles();
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }

            @Override
            protected void dispatchException(Exception ex) {
                super.dispatchException(ex);
                Toast.makeText(FileMainActivity.this, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
            }

            public String scanFiles() throws Exception {
                String result = "";
                try {
                    listFs = swapFileList();
                    listFs.clear();
                    // Whatever findFile returns for folderPath is the first folder read.
                    dirQueue.add(UsbReceive.findFile(folderPath));
                    while (dirQueue.size() > 0) {
                        UsbFile rf = dirQueue.get(0);
                        dirQueue.remove(0);
                        UsbFile[] fs = rf.listFiles();
                        if (fs != null) {
                            for (UsbFile f : fs) {
                                String fileName = f.getName();
                                if (fileName.substring(0, 1).equals(".")) {
                                    continue;
                                }
                                if (filter != null && fileName.toLowerCase().indexOf(filter.toLowerCase()) < 0) {
                                    if (f.isDirectory()) {
                                        dirQueue.add(f);
                                    }
                                    continue;
                                }
                                DataBean.FileInfo fileInfo = new DataBean.FileInfo();
                                if (f.isDirectory()) {
                                    fileInfo.isdir = true;
                                    if (f.listFiles() != null) {
                                        fileInfo.filecount = f.listFiles().length;
                                    } else {
                                        fileInfo.filecount = 0;
                                    }
                                } else {
                                    fileInfo.isdir = false;
                                    fileInfo.filesize = f.getLength();
                                    fileInfo.filesizems = FileUtils2.formatFileSize(fileInfo.filesize);
                                    fileInfo.extername = FileUtils2.getFileExtension(f.getName());
                                }
                                fileInfo.filename = fileName;
                                // The stored path is the USB full path, which FileOps.isUsbPath
                                // must recognise again when this entry is opened as a folder.
                                fileInfo.filepath = UsbReceive.getFullPath(f);
                                fileInfo.modifytime = FileUtils2.getUsbFileModifiedTime(f);
                                listFs.add(fileInfo);
                            }
                            result = "true";
                        }
                    }
                } catch (Exception ex) {
                    throw ex;
                }
                return result;
            }

            protected void showResult(String result) {
                try {
                    Collections.sort(listFs, new Comparator() {
                        @Override
                        public int compare(Object obj1, Object obj2) {
                            return compareItems((DataBean.FileInfo) obj1, (DataBean.FileInfo) obj2);
                        }

                        public int compareItems(DataBean.FileInfo item1, DataBean.FileInfo item2) {
                            if ((item1.isdir && item2.isdir) || (!item1.isdir && !item2.isdir)) {
                                if (intentExtras[3].equals("sound")) {
                                    if (item1.modifytime.compareTo(item2.modifytime) > 0) {
                                        return -1;
                                    } else if (item1.modifytime.equals(item2.modifytime)) {
                                        return 0;
                                    } else {
                                        return 1;
                                    }
                                } else {
                                    if (item1.filename.compareTo(item2.filename) < 0) {
                                        return -1;
                                    } else if (item1.filename.equals(item2.filename)) {
                                        return 0;
                                    } else {
                                        return 1;
                                    }
                                }
                            } else if (item1.isdir) {
                                return -1;
                            } else {
                                return 1;
                            }
                        }
                    });
                    adapter.setFiles(listFs);
                    applyScrollMode(1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Ignores folderPath beyond recording it: the listing comes from the MediaStore, not from the
     * folder.
     */
    public void loadAudioFiles(String folderPath, String filter) {
        pathAndFilter[0] = folderPath;
        pathAndFilter[1] = filter;
        Loading loading = new Loading(FileMainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        new BackgroundTask() {
            List<DataBean.FileInfo> listFs = null;

            // Reads the audio rows of the external MediaStore whose name contains the filter (all
            // rows without one), newest modification first. It
            // keeps only rows whose file still exists and whose extension appears in
            // audioExtensions.
            public Object call() {
                return scanFiles();
            }

            @Override
            protected void onSuccess(Object result) {
                showResult((String) result);
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }

            @Override
            protected void dispatchException(Exception ex) {
                super.dispatchException(ex);
                Toast.makeText(FileMainActivity.this, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
            }

            public String scanFiles() {
                String result = "";
                listFs = swapFileList();
                listFs.clear();
                Cursor cursor = null;
                String sqlKey = null;
                // The filter goes into a LIKE clause on the display name, so the match is on any
                // part of the name.
                if (filter != null) {//有查询条件
                    sqlKey = MediaStore.Audio.Media.DISPLAY_NAME + " like '%" + filter + "%'";
                }
                ContentResolver cr = getContentResolver();

                // _ID is requested but only the DATA column, the file path, is read below.
                String[] projection = new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID};
                String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, sqlKey, null, sortOrder);
                // A null or empty cursor leaves the just-cleared list, so showResult shows no
                // rows.
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        File f = new File(path);
                        // Rows whose file no longer exists on disk are skipped.
                        if (!f.exists()) {
                            continue;
                        }
                        DataBean.FileInfo fileInfo = new DataBean.FileInfo();
                        fileInfo.extername = FileUtils2.getFileExtension(f.getName());
                        // Only extensions found in audioExtensions are kept, so other audio types
                        // the MediaStore lists are dropped.
                        boolean isAdd = audioExtensions.indexOf(fileInfo.extername) >= 0;
                        if (!isAdd) {
                            continue;
                        }
                        fileInfo.isdir = false;
                        fileInfo.filesize = f.length();
                        fileInfo.filesizems = FileUtils2.formatFileSize(fileInfo.filesize);
                        fileInfo.filename = f.getName();
                        fileInfo.filepath = f.getPath();
                        fileInfo.modifytime = FileUtils2.getFileModifiedTime(f);
                        listFs.add(fileInfo);
                    }
                    // Set only when the query returned at least one row. showResult shows the
                    // list either way, so a search that matches nothing empties it.
                    result = "true";
                }
                // The cursor is closed after the rows are read whether or not any were kept.
                if (cursor != null) {
                    cursor.close();
                }
                return result;
            }

            // No sort and no scroll restore: the rows keep the query's newest-first order.
            protected void showResult(String result) {
                try {
                    adapter.setFiles(listFs);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Handles the empty path: collects recent files from the folders named in the system
     * parameters, newest first.
     */
    public void loadPathFavorites(String folderPath, String filter) {
        pathAndFilter[0] = folderPath;
        pathAndFilter[1] = filter;
        Loading loading = new Loading(FileMainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        new BackgroundTask() {
            List<DataBean.FileInfo> listFs = null;

            @Override
            protected void onSuccess(Object result) {
                showResult((String) result);
            }

            @Override
            public Object call() {
                return scanFiles();
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }

            @Override
            protected void dispatchException(Exception ex) {
                super.dispatchException(ex);
                Toast.makeText(FileMainActivity.this, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
            }

            public String scanFiles() {
                String result = "";
                try {
                    listFs = swapFileList();
                    listFs.clear();
                    // Every entry whose Id contains "path-" contributes up to five folders, Param1
                    // through Param5, each read relative to storagePaths[0]; result becomes "true"
                    // once any such entry exists.
                    int len = AppState.sysParams.data.size();
                    for (int i = 0; i < len; i++) {
                        if (AppState.sysParams.data.get(i).Id.contains("path-")) {
                            collectFiles(listFs, AppState.sysParams.data.get(i).Param1);
                            collectFiles(listFs, AppState.sysParams.data.get(i).Param2);
                            collectFiles(listFs, AppState.sysParams.data.get(i).Param3);
                            collectFiles(listFs, AppState.sysParams.data.get(i).Param4);
                            collectFiles(listFs, AppState.sysParams.data.get(i).Param5);
                            result = "true";
                        }
                    }
                } catch (Exception ex) {
                    throw ex;
                }
                return result;
            }

            protected void showResult(String result) {
                try {
                    //排序
                    Collections.sort(listFs, new Comparator() {
                        @Override
                        public int compare(Object obj1, Object obj2) {
                            return compareItems((DataBean.FileInfo) obj1, (DataBean.FileInfo) obj2);
                        }

                        // Newest modifytime first, compared as strings; equal times compare equal.
                        public int compareItems(DataBean.FileInfo item1, DataBean.FileInfo item2) {
                            int ret = item1.modifytime.compareTo(item2.modifytime);
                            if (ret == 0) {
                                return 0;
                            }
                            if (ret <= 0) {
                                return 1;
                            }
                            return -1;
                        }
                    });
                    // Unlike the folder loaders, this listing does not restore a saved scroll
                    // position.
                    adapter.setFiles(listFs);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Adds the files directly inside storagePaths[0] plus folderPath, without descending into
     * subfolders. A file is kept when its name doesn't start with '.' or '_', its extension has an
     * entry in AppState.mimeTypes or appears with a trailing comma in the first parameter entry's
     * Param5, its name contains the current filter, and its modification time passes the seven-day
     * check.
     */
    private void collectFiles(List<DataBean.FileInfo> listFs, String folderPath) {
        if (folderPath == null || folderPath.equals("")) {
            return;
        }
        // "/" stands for the storage root itself and becomes empty, so the root isn't joined with
        // an extra slash. Other folder values are appended as they are, so "/DCIM" is read as the
        // root plus "/DCIM".
        if (folderPath.equals("/")) {
            folderPath = "";
        }
        String path = AppState.storagePaths[0] + folderPath;
        File rf = new File(path);
        if (!rf.exists()) {
            return;
        }
        File[] fs = rf.listFiles();
        if (fs != null) {
            int num = fs.length;
            String fileName = null;
            String[] extension = new String[]{"", ""};
            boolean isAdd;
            for (int i = 0; i < num; i++) {
                File f = fs[i];
                fileName = f.getName();
                if (f.isDirectory()) {
                    continue;
                }
                isAdd = true;
                extension[0] = FileUtils2.getFileExtension(fileName);
                // The extension list is always taken from the first entry of sysParams.data,
                // whichever entry named this folder; a null Param5 counts as an empty list.
                extension[1] = AppState.sysParams.data.get(0).Param5;
                if (extension[1] == null) {
                    extension[1] = "";
                }
                String firstText = fileName.substring(0, 1);
                String mimeType = AppState.mimeTypes.get(extension[0]);
                // Example: an extension with no MIME type is accepted only if Param5 contains that
                // extension followed by a comma.
                if (firstText.equals(".") || firstText.equals("_") || (mimeType == null && !extension[1].contains(extension[0] + ","))) {
                    isAdd = false;
                }
                // The filter comes from pathAndFilter[1], which loadPathFavorites set before its
                // task started.
                if (isAdd && pathAndFilter[1] != null) {
                    if (fileName.toLowerCase().indexOf(pathAndFilter[1].toLowerCase()) < 0) {
                        isAdd = false;
                    }
                }
                if (isAdd) {
                    // outDate[0] is the file's modification time and outDate[1] the time seven
                    // days before now; the file is added when compareDateTimes returns at most 1,
                    // and the time string is reused as the stored modifytime.
                    String[] outDate = {FileUtils2.getFileModifiedTime(f), DateUtil.dateTimeAfterDays(-7)};
                    int ret = DateUtil.compareDateTimes(outDate[0], outDate[1]);
                    if (ret <= 1) {
                        DataBean.FileInfo fileInfo = new DataBean.FileInfo();
                        fileInfo.isdir = false;
                        fileInfo.filesize = f.length();
                        fileInfo.filesizems = FileUtils2.formatFileSize(fileInfo.filesize);
                        fileInfo.extername = FileUtils2.getFileExtension(f.getName());
                        fileInfo.filename = fileName;
                        fileInfo.filepath = f.getPath();
                        fileInfo.modifytime = outDate[0];
                        listFs.add(fileInfo);
                    }
                }
            }
        }
    }

    /**
     * The index and offset passed here are ignored, because only type 0 uses them.
     */
    private void applyScrollMode(int type) {
        updateScrollState(type, 0, 0);
    }

    /**
     * Type 0 records index and offset for the folder in pathAndFilter[0], reusing that folder's
     * entry when one exists; any other type restores.
     */
    private void updateScrollState(final int type, int index, int offset) {
        if (type == 0) {//记录当前的滚动位置
            if (scrollPositions.get(pathAndFilter[0]) != null) {
                scrollPositions.get(pathAndFilter[0]).index = index;
                scrollPositions.get(pathAndFilter[0]).offset = offset;
            } else {
                DataBean.ListScroll listScroll = new DataBean.ListScroll();
                listScroll.index = index;
                listScroll.offset = offset;
                scrollPositions.put(pathAndFilter[0], listScroll);
            }
        } else {
            if (scrollPositions.get(pathAndFilter[0]) != null) {
                // The restore is posted to the list view rather than run directly, so it runs
                // after the adapter change has been applied; the entry is looked up again under
                // pathAndFilter[0] when it runs.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelectionFromTop(scrollPositions.get(pathAndFilter[0]).index, scrollPositions.get(pathAndFilter[0]).offset);
                    }
                });
            }
        }
    }
}
