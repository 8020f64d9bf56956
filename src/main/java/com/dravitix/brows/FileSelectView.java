/*
 * Shows a browsable file list: a FileTopView path bar above a ListView of DataBean.FileInfo
 * entries. The empty path lists the storage roots from AppState. Other paths are listed by
 * scanLocal or scanUsb, chosen by FileOps.isUsbPath. Both scans run in a BackgroundTask behind a
 * Loading dialog, fill a list taken from getList, sort it with folders first by name and hand it
 * to the adapter. Tapping a folder navigates into it and appends its path segment to the bar,
 * whose callbacks lead back into showPath and navigate for searches, back steps and segment taps.
 */
package com.dravitix.brows;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.github.mjdev.libaums.fs.UsbFile;
import com.dravitix.R;
import com.dravitix.newmain.UsbReceive;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean;
import com.app.share.FileUtils2;
import com.app.share.Loading;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Built in code from R.layout.view_file_select. The constructor needs only a Context, then
 * inflates and initialises everything at once.
 */
public class FileSelectView extends LinearLayout {

    private Context context = null;
    private FileTopView topBar = null;

    private ListView listView = null;
    private FileListAdapter adapter = null;
    private ImageLoader imageLoader = null;

    /**
     * The two lists take turns as the adapter's data, so a new scan can clear and fill one while
     * the other stays on screen. getList picks between them.
     */
    private List<DataBean.FileInfo> fileListPrimary = new LinkedList<>();
    private List<DataBean.FileInfo> fileListSecondary = new LinkedList<>();
    private int listIndex = 0;
    /**
     * pathPair[0] is the path last requested and pathPair[1] its search pattern, or null for a
     * plain listing.
     */
    private String[] pathPair = new String[2];
    /**
     * When true, the scans skip files and list only folders. It takes effect from the next scan.
     */
    private Boolean showDirsOnly = false;

    public FileSelectView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating into this attaches the layout's children, so the findViewById calls below can
        // find them.
        inflater.inflate(R.layout.view_file_select, this);
        initViews();
    }

    private void initViews() {
        this.topBar = findViewById(R.id.file_select_top);
        // The search button is hidden here, though the bar would still forward searches through
        // onSearch.
        topBar.setFindToolsShow(false);
        topBar.setCallBack(new FileTopView.PathCallback() {
            @Override
            public void onSearch(String[] pair) {
                // pair[0] is the current folder's path and pair[1] the search text, so a search
                // rescans that folder for matching names.
                showPath(pair[0], pair[1]);
            }

            @Override
            public void onNavigate(String[] pair) {
                // Only the segment's stored path in pair[1] is used. pair[0] holds its display
                // text.
                navigate(pair[1]);
            }
        });

        // The root segment carries an empty value, and an empty path means the storage-roots
        // listing in showPath, so tapping the root returns there.
        topBar.addPathSegment(AppState.storageLabels[0], "");
        initListView();
        this.navigate("");
    }

    private void initListView() {
        listView = this.findViewById(R.id.selectfilelistView);    // findViewById()获取 ListView对象
        double screenHeight = AppState.screenMetrics[1];
        // The list's height in pixels is half the value at AppState.screenMetrics[1], e.g. 1600
        // gives 800.
        listView.getLayoutParams().height = (int)(screenHeight*0.5);
        imageLoader = AppState.getImageLoader();
        // The adapter starts on fileListPrimary, so the first getList call hands out
        // fileListSecondary.
        adapter = new FileListAdapter(fileListPrimary, imageLoader, context);        // 创建Adapter，并指定数据集
        adapter.setSelectable(false);
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(adapter);                                                    // setAdapter()传递数据
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataBean.FileInfo item = (DataBean.FileInfo) listView.getItemAtPosition(position);        // (DataBean) getItemAtPosition()接收数据
                if (item.isdir == true) {
                    // navigate runs before the segment is added, and both use the item's full
                    // path.
                    navigate(item.filepath);
                    topBar.addPathSegment(item.filename, item.filepath);
                } else {
                    // Files are opened through FileUtils2.viewFile, which is also given the whole
                    // list on screen.
                    FileUtils2.viewFile(context, item.filepath, adapter.getFiles());
                }
            }
        });
    }

    // 在两个列表之间交替返回
    private List<DataBean.FileInfo> getList()
    {
        List<DataBean.FileInfo> list;
        // Every call flips listIndex, so a caller takes one list per listing and hands that list
        // to the adapter. Clearing it then leaves the list on screen untouched. listIndex is first
        // set from the list the adapter shows, since a failed scan never handed its list over.
        listIndex = adapter.getFiles() == fileListSecondary ? 1 : 0;
        if (listIndex==0)
        {
            listIndex = 1;
            list = fileListSecondary;
        }else
        {
            listIndex = 0;
            list = fileListPrimary;
        }
        return list;
    }
    public void setIsShowDir(boolean flag)
    {
        this.showDirsOnly = flag;
    }
    /**
     * Returns the path last passed to showPath, which is "" while the storage roots are shown.
     */
    public String getCurPath() {
        return this.pathPair[0];
    }
    /**
     * Shows path with no search pattern, i.e. a plain listing.
     */
    public void navigate(String path) {
        showPath(path, null);
    }
    /**
     * Stores path and pattern before dispatching, so getCurPath already reports a request while
     * its scan is still running.
     */
    public void showPath(String path, String value){
        this.pathPair[0] = path;
        this.pathPair[1] = value;
            if (path.equals("")) {
                // The roots list is built synchronously on the calling thread, without a
                // background task or dialog.
                List<DataBean.FileInfo> list = getList();
                list.clear();
                // storagePaths[i] pairs with storageLabels[i + 1] because storageLabels[0] labels
                // the root segment. storageLabels therefore needs one more entry than
                // storagePaths.
                for (int i = 0; i < AppState.storagePaths.length; i++) {
                    try {
                        DataBean.FileInfo item = new DataBean.FileInfo();
                        item.isdir = true;
                        item.filepath = AppState.storagePaths[i];
                        item.filename = AppState.storageLabels[i+1];
                        if (FileOps.isUsbPath(item.filepath)){
                            // A USB entry's count comes from the USB root directory through
                            // UsbReceive, not from a java.io.File.
                            item.filecount = UsbReceive.getRootDirectory().listFiles().length;
                        }else{
                            File fi = new File(item.filepath);
                            item.filecount = fi.listFiles().length;
                        }

                        // The modify-time field holds fixed text here instead of a date.
                        item.modifytime = "点击进入";
                        // A root is added only if its count was read. Any exception, such as
                        // File.listFiles returning null for an unreadable folder, drops that root
                        // silently.
                        list.add(item);
                    } catch (Exception e) {
                    }
                }
                // The adapter gets the list even when no root could be read, in which case it is
                // empty.
                adapter.setFiles(list);
            } else {
                // Any non-empty path is scanned in the background, and the "/USB0" prefix decides
                // between the USB and the local scan.
                if (FileOps.isUsbPath(path)) {
                    this.scanUsb(path, value);
                } else {
                    this.scanLocal(path, value);
                }
            }
    }

    /**
     * Lists a local folder with java.io.File. With pattern null only the direct children of path
     * are listed; with a pattern the walk searches the whole subtree.
     */
    private void scanLocal(String path, String pattern) {
        Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        BackgroundTask task = new BackgroundTask() {
            // results is set in scan() and read in onResult, so onResult relies on scan() having
            // run first.
            List<DataBean.FileInfo> results = null;
            // Queue of folder paths still to be listed, taken from the front.
            List<String> dirQueue = new ArrayList<>();

            @Override
            protected void onSuccess(Object data) {
                onResult((String)data);
            }

            @Override
            public Object call() {
                return this.scan();
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
                // After the base handling, a toast shows AppState.remoteErrorMsg.
                Toast.makeText(context, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
            }

            public String scan() {
                try {
                    String ret = "";
                    // getList flips which list this scan uses, and that list is cleared before
                    // filling.
                    results = getList();
                    results.clear();
                    // 先遍历文件夹中的每个子项，如果是文件夹则加入待遍历队列
                    dirQueue.add(path);
                    while (dirQueue.size() > 0) {
                        String curPath = dirQueue.get(0);
                        File folder = new File(curPath);
                        dirQueue.remove(0);
                        File[] childfiles = folder.listFiles();
                        // Folders that cannot be listed are skipped. If the start folder itself is
                        // one of them, ret stays "".
                        if (childfiles == null) {
                            continue;
                        }
                        for (File file : childfiles) {
                            String name = file.getName();
                            String first = name.substring(0, 1);
                            if (first.equals("."))    //文件/文件夹被隐藏了
                            {
                                continue;
                            }
                            // This is a case-insensitive substring test: the pattern "img" matches
                            // "IMG_01.jpg". Non-matching folders are searched deeper, while
                            // matching ones are listed but not entered.
                            if (pattern != null && name.toLowerCase().indexOf(pattern.toLowerCase()) < 0)    //不匹配
                            {
                                if (file.isDirectory())    //遍历子文件夹
                                {
                                    dirQueue.add(file.getPath()); // 都是待遍历的文件夹
                                }
                                continue;
                            }
                            // The folders-only filter runs after the pattern test, so with a
                            // pattern set a non-matching folder is still walked.
                            if (showDirsOnly && file.isDirectory() == false)
                            {
                                continue;
                            }
                            DataBean.FileInfo item = new DataBean.FileInfo();
                            if (file.isDirectory()) {
                                item.isdir = true;
                                // listFiles can return null for a folder, in which case its count
                                // falls back to 0.
                                if (file.listFiles()!=null)
                                {
                                    item.filecount = file.listFiles().length;
                                }else
                                {
                                    item.filecount = 0;
                                }

                            } else {
                                item.isdir = false;
                                // Only files carry a size, a formatted size and an extension.
                                // Folders get a child count instead.
                                item.filesize = file.length();
                                item.filesizems = FileUtils2.formatFileSize(item.filesize);
                                item.extername = FileUtils2.getFileExtension(file.getName());
                            }
                            item.filename = name;
                            // filepath is the full path, which a tapped folder later passes to
                            // navigate.
                            item.filepath = file.getPath();
                            item.modifytime = FileUtils2.getFileModifiedTime(file);
                            results.add(item);
                        }
                        // ret becomes "true" once any folder was listed. onResult sorts and shows
                        // the list either way.
                        ret = "true";
                    }
                    return ret;
                } catch (Exception e) {
                    throw e;
                }
            }

            protected void onResult(String data) {
                try {
                    Collections.sort(results, new Comparator() {
                        public int compare(Object obj1, Object obj2) {
                            DataBean.FileInfo fi1 = (DataBean.FileInfo) obj1;
                            DataBean.FileInfo fi2 = (DataBean.FileInfo) obj2;
                            return compareItems(fi1, fi2);
                        }

                        public int compareItems(DataBean.FileInfo fi1, DataBean.FileInfo fi2) {
                            // 同类同名（搜索结果来自不同文件夹）视为相等，保持比较结果前后一致
                            if (fi1.isdir == fi2.isdir && fi1.filename.equals(fi2.filename)) {
                                return 0;
                            }
                            // Folders sort before files, and each group by name ascending. A file
                            // compared with a folder gives 1; folders "b" and "a" give 1 for
                            // ("b","a"), so "a" comes first.
                            if ((fi1.isdir == false && fi2.isdir == true) || (fi1.isdir == true && fi2.isdir == true &&
                                    fi1.filename.compareTo(fi2.filename) >= 0)
                                    || (fi1.isdir == false && fi2.isdir == false && fi1.filename.compareTo(fi2.filename) >= 0)) {
                                return 1;
                            }
                            return -1;
                        }
                    });
                    // The sorted list becomes the adapter's data, which getList checks next time
                    // to pick the other list.
                    adapter.setFiles(this.results);
                } catch (Exception e) {
                    // A failure while sorting or showing is only printed, and the adapter keeps
                    // its previous list.
                    e.printStackTrace();
                }
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        };
        task.execute();
    }

    /**
     * Same walk and filters as scanLocal, but over UsbFile objects, starting at the entry
     * UsbReceive finds for path.
     */
    private void scanUsb(String path, String pattern) {
        Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        BackgroundTask task = new BackgroundTask() {
            List<DataBean.FileInfo> results = null;
            // The queue holds UsbFile objects themselves, so subfolders are not looked up again by
            // path.
            List<UsbFile> dirQueue = new ArrayList<>();

            @Override
            protected void onSuccess(Object data) {
                onResult((String)data);
            }

            @Override
            public Object call() {
                return this.scan();
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
                Toast.makeText(context, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
            }

            public String scan() {
                try {
                    String ret = "";
                    results = getList();
                    results.clear();
                    // 先遍历文件夹中的每个子项，如果是文件夹则加入待遍历队列
                    dirQueue.add(UsbReceive.findFile(path));
                    while (dirQueue.size() > 0) {
                        UsbFile curDir = dirQueue.get(0);
                        dirQueue.remove(0);
                        // If path is not found, curDir is null and this call throws, which reaches
                        // dispatchException and its toast.
                        UsbFile[] childfiles = curDir.listFiles();
                        if (childfiles == null) {
                            continue;
                        }
                        for (UsbFile file : childfiles) {
                            String name = file.getName();
                            String first = name.substring(0, 1);
                            if (first.equals("."))    //文件/文件夹被隐藏了
                            {
                                continue;
                            }
                            if (pattern != null && name.toLowerCase().indexOf(pattern.toLowerCase()) < 0)    //不匹配
                            {
                                if (file.isDirectory())    //遍历子文件夹
                                {
                                    dirQueue.add(file); // 都是待遍历的文件夹
                                }
                                continue;
                            }
                            if (showDirsOnly && file.isDirectory() == false)
                            {
                                continue;
                            }
                            DataBean.FileInfo item = new DataBean.FileInfo();
                            if (file.isDirectory()) {
                                item.isdir = true;
                                if (file.listFiles()!=null)
                                {
                                    item.filecount = file.listFiles().length;
                                }else
                                {
                                    item.filecount = 0;
                                }

                            } else {
                                item.isdir = false;
                                item.filesize = file.getLength();
                                item.filesizems = FileUtils2.formatFileSize(item.filesize);
                                item.extername = FileUtils2.getFileExtension(file.getName());
                            }
                            item.filename = name;
                            // UsbReceive.getFullPath builds the stored filepath. It must keep the
                            // "/USB0" prefix for a tapped folder to be routed back to scanUsb.
                            item.filepath = UsbReceive.getFullPath(file);
                            // The date text comes from the USB variant in FileUtils2 rather than
                            // getFileModifiedTime.
                            item.modifytime = FileUtils2.getUsbFileModifiedTime(file);
                            results.add(item);
                        }
                        ret = "true";
                    }
                    return ret;
                } catch (Exception e) {
                    throw e;
                }
            }

            protected void onResult(String data) {
                try {
                    // Same order as in scanLocal: folders first, then names ascending within each
                    // group.
                    Collections.sort(results, new Comparator() {
                        public int compare(Object obj1, Object obj2) {
                            DataBean.FileInfo fi1 = (DataBean.FileInfo) obj1;
                            DataBean.FileInfo fi2 = (DataBean.FileInfo) obj2;
                            return compareItems(fi1, fi2);
                        }

                        public int compareItems(DataBean.FileInfo fi1, DataBean.FileInfo fi2) {
                            // 同类同名（搜索结果来自不同文件夹）视为相等，保持比较结果前后一致
                            if (fi1.isdir == fi2.isdir && fi1.filename.equals(fi2.filename)) {
                                return 0;
                            }
                            if ((fi1.isdir == false && fi2.isdir == true) || (fi1.isdir == true && fi2.isdir == true &&
                                    fi1.filename.compareTo(fi2.filename) >= 0)
                                    || (fi1.isdir == false && fi2.isdir == false && fi1.filename.compareTo(fi2.filename) >= 0)) {
                                return 1;
                            }
                            return -1;
                        }
                    });
                    adapter.setFiles(this.results);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        };
        task.execute();
    }
}
