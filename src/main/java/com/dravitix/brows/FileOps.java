/*
 * Copies, moves, deletes and measures files and folders given as path strings, working through
 * BrowseFile, with UsbReceive for direct lookups on the USB drive. copyFile, isUsbPath and
 * resolveUsbFile are static helpers. copyFiles, moveFiles and deleteFiles each show a Loading
 * dialog, run a walk inside a BackgroundTask and cancel the dialog in onComplete. Every folder
 * walk keeps a FIFO queue of paths, so a parent is always visited before its children. copyFiles
 * and moveFiles also map each queued source folder to its target path. Results reach a subclass
 * through the empty hooks onTaskFinished and onSizeCalculated.
 */
package com.dravitix.brows;

import android.app.AlertDialog;
import android.content.Context;

import com.github.mjdev.libaums.fs.UsbFile;
import com.dravitix.newmain.UsbReceive;
import com.app.share.BackgroundTask;
import com.app.share.BrowseFile;
import com.app.share.DataBean;
import com.app.share.FileUtils2;
import com.app.share.Loading;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own. The instance methods exist so a subclass can receive results through
 * onTaskFinished and onSizeCalculated.
 */
public class FileOps {
    public FileOps()
    {

    }
    /**
     * Copies one file in 1 MiB (1048576-byte) chunks. It returns false without copying when either
     * stream cannot be opened. On a read or write error the streams are closed, the partial
     * target is removed and false is returned. true means the whole file was copied.
     */
    public static boolean copyFile(Context context, String inputPath, String outputPath)
    {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The source is opened through BrowseFile, whose type field is later compared with
            // TYPE_LOCAL, so one call serves local and other paths alike.
            inputStream = new BrowseFile(inputPath).openInputStream();
            if (inputStream==null)
            {
                return false;
            }
            BrowseFile outFile = new BrowseFile(outputPath);
            // The target entry is created first, and its output stream is then opened from the
            // same BrowseFile object.
            outFile.createFile();
            outputStream = outFile.openOutputStream();
            if (outputStream==null)
            {
                return false;
            }
            // One 1 MiB buffer is reused for every read, so memory use does not grow with file
            // size.
            byte[] buffer = new byte[1048576];
            int length = 0;
            // read returns -1 only at end of stream, and just length bytes are written because a
            // read may fill only part of the buffer. For example, a 2.5 MiB file read in full
            // chunks takes reads of 1048576, 1048576 and 524288 bytes.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            // On success both streams are closed before the media step, so the written data is
            // complete by then.
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            // Only targets of local type are passed to FileUtils2.scanMediaFile. Other targets
            // skip that step.
            if (outFile.type == outFile.TYPE_LOCAL)
            {
                FileUtils2.scanMediaFile(context, outputPath);
            }
            return true;
        } catch (Exception e) {
            // Errors raised during cleanup are swallowed by the inner catch, so the method still
            // returns false instead of throwing.
            try {
                if (inputStream!=null)
                {
                    inputStream.close();
                }
                if (outputStream!=null)
                {
                    outputStream.close();
                    // 删除不完整的目标文件
                    new BrowseFile(outputPath).delete();
                }
            } catch (Exception e2) {
            }
            return false;
        }
    }

    /**
     * Any path beginning with "/USB0" counts as a USB path, e.g. "/USB0/music". null gives false
     * instead of an exception.
     */
    public static boolean isUsbPath(String path)
    {
        return path!=null &&path.startsWith("/USB0");
    }

    // fileType：0为文件，1为文件夹
    // opType：1为创建，2为删除，其它为查找
    public static UsbFile resolveUsbFile(String path, int fileType, int opType)
    {
        // result stays null unless a create succeeds or a lookup finds the path. With opType 2 it
        // stays null even after a delete.
        UsbFile result = null;
        try {
            // The path is looked up first for every opType, though only the delete and lookup
            // branches use found.
            UsbFile found = UsbReceive.findFile(path);
            if (opType == 1) {
                UsbFile parent;
                String[] pair = new String[2];
                // The path is split at its last slash: "/USB0/a/b.txt" gives the name "b.txt" and
                // the parent "/USB0/a", and the new entry is created inside the parent found by
                // UsbReceive.findFile.
                int index = path.lastIndexOf("/");
                pair[0] = path.substring(index + 1, path.length());
                pair[1] = path.substring(0, index);
                parent = UsbReceive.findFile(pair[1]);
                // With a fileType other than 0 or 1 neither branch runs, so the parent folder
                // itself is returned.
                if (fileType == 0) {
                    parent = parent.createFile(pair[0]);
                } else if (fileType == 1) {
                    parent = parent.createDirectory(pair[0]);
                }
                result = parent;
            }else if (opType==2 && found!=null)
            {
                UsbReceive.findFile(path).delete();
            }
            else
            {
                // Plain lookups land here and return found. So does a delete request for a path
                // that does not exist, in which case found is null.
                result = found;
            }
        } catch (Exception e) {
            // Any exception, for example a missing parent leaving parent null, ends in a null
            // result.
            return null;
        }
        return result;
    }

    // 删除文件
    public void deleteFiles(Context context, List<DataBean.FileInfo> list) {
        // Files in the list are deleted at once. Folders are walked breadth-first, deleting their
        // files on the way and recording each folder in dirsToDelete, parents before children.
        Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // Touching outside does not dismiss the dialog, so only the task's onComplete closes it.
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        // call() returns the string from deleteAll(). onSuccess casts its data to String and hands
        // it to onResult.
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected void onSuccess(Object data) {
                onResult((String)data);
            }

            @Override
            public Object call() {
                return this.deleteAll();
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
            }

            public String deleteAll() {
                // dirQueue holds folders still to be listed, taken from the front. dirsToDelete
                // keeps every folder in visit order for the final pass.
                List<String> dirQueue = new ArrayList<>();
                List<String> dirsToDelete = new ArrayList<>();
                try {
                    int len = list.size();
                    for (int i = 0; i < len; ++i) {
                        DataBean.FileInfo fi = list.get(i);
                        // Selected folders are only queued here. Their files go during the walk
                        // below, and the folders themselves at the end.
                        if (fi.isdir) {
                            dirQueue.add(fi.filepath);
                            dirsToDelete.add(fi.filepath);
                        } else {
                            BrowseFile file = new BrowseFile(fi.filepath);
                            file.delete();
                            // After deletion, only local files are also passed to
                            // FileUtils2.deleteMediaFile.
                            if (file.type == file.TYPE_LOCAL)
                            {
                                FileUtils2.deleteMediaFile(context, fi.filepath);
                            }
                        }
                    }

                    // Each pass removes the front folder and appends its subfolders, so the walk
                    // runs breadth-first until no folder is left.
                    while(dirQueue.size() > 0) {
                        BrowseFile curPath = new BrowseFile(dirQueue.get(0));
                        dirQueue.remove(0);
                        BrowseFile[] childfiles = curPath.listFiles();
                        // A null listing is skipped, and that folder still stays in dirsToDelete.
                        if (childfiles != null) {
                            int count = childfiles.length;
                            for (int k = 0; k < count; ++k) {
                                BrowseFile file = childfiles[k];
                            if (file.isDirectory()) {
                                dirQueue.add(file.getPath());
                                dirsToDelete.add(file.getPath());
                            }else
                                {
                                    file.delete();
                                    if (file.type == file.TYPE_LOCAL)
                                    {
                                        FileUtils2.deleteMediaFile(context, file.getPath());
                                    }
                                }
                            }
                        }
                    }
                    // Walking dirsToDelete backwards deletes the deepest folders first. A visit
                    // order of A, A/B, A/B/C deletes C, then B, then A, each after its files are
                    // gone.
                    for (int m=dirsToDelete.size()-1;m>=0;m--)
                    {
                        BrowseFile bf = new BrowseFile(dirsToDelete.get(m));
                        bf.delete();
                    }

                    // "true" is the only value ever returned here. Any failure leaves through the
                    // rethrow below.
                    return "true";
                } catch (Exception e) {
                    // The exception goes back to the task, so the entries not yet reached are left
                    // untouched.
                    throw e;
                }
            }

            protected void onResult(String data) {
                // The result string is not inspected. Reaching onResult is enough to fire the
                // onTaskFinished hook.
                onTaskFinished();
            }

            @Override
            protected void onComplete() {
                // The dialog is closed in onComplete, separately from the result path.
                loading.cancel();
            }
        };
        task.execute();
    }

    /**
     * Empty hook called from the onResult of the delete, copy and move tasks. A subclass overrides
     * it to act when the operation ends.
     */
    protected void onTaskFinished()
    {

    }

    /**
     * Copies each selected entry into the folder currentValue and deletes nothing at the source.
     * Files are copied at once; folders go through the breadth-first walk below, which creates
     * each target folder before copying its children into it.
     */
    public void copyFiles(Context context, List<DataBean.FileInfo> list, String currentValue) {
        Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected void onSuccess(Object data) {
                this.onResult((String)data);
            }

            @Override
            public Object call() {
                return this.copyAll();
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
            }

            public String copyAll() {
                List<String> dirQueue = new ArrayList<>();
                try {
                    // Maps each queued source folder to its target folder. An entry is put in the
                    // same step that queues the folder, so the lookup at dequeue time always finds
                    // it.
                    Map<String, String> targetDirs = new HashMap<>();
                    int len = list.size();
                    for (int i = 0; i < len; ++i) {
                        DataBean.FileInfo fi = list.get(i);
                        // On a name clash the target gets "(1)" in front, e.g. copying a.txt into
                        // /sdcard where a.txt already exists gives /sdcard/(1)a.txt.
                        String targetPath = currentValue + "/" + fi.filename;
                        if (new BrowseFile(targetPath).exists()) {
                            targetPath = currentValue + "/(1)" + fi.filename;
                        }

                        if (fi.isdir) {
                            dirQueue.add(fi.filepath);
                            targetDirs.put(fi.filepath, targetPath);
                        } else {
                            copyFile(context, fi.filepath, targetPath);
                        }
                    }

                    while(true) {
                        String sourceDir;
                        while(dirQueue.size() > 0) {
                            sourceDir = dirQueue.get(0);
                            BrowseFile currentfile = new BrowseFile(sourceDir);
                            dirQueue.remove(0);
                            // The mapped target comes from the step that queued this folder, where
                            // the "(1)" rule was already applied.
                            String currentTargetPath = targetDirs.get(sourceDir);
                            BrowseFile file = new BrowseFile(currentTargetPath);
                            // The target folder is created before its children are copied, because
                            // copyFile creates files inside it.
                            file.makeDir();
                            BrowseFile[] childfiles = currentfile.listFiles();
                            if (childfiles != null) {
                                len = childfiles.length;

                                for(int k = 0; k < len; ++k) {
                                    BrowseFile child = childfiles[k];
                                    // Children follow the same clash rule as top-level entries,
                                    // checked inside the new target folder.
                                    String targetPath = currentTargetPath + "/" + child.getName();
                                    if (new BrowseFile(targetPath).exists()) {
                                        targetPath = currentTargetPath + "/(1)" + child.getName();
                                    }

                                    // Subfolders are queued with their own target path, so the
                                    // copy keeps the shape of the source tree.
                                    if (child.isDirectory()) {
                                        dirQueue.add(child.getPath());
                                        targetDirs.put(child.getPath(), targetPath);
                                    } else {
                                        copyFile(context, child.getPath(), targetPath);
                                    }
                                }
                            }
                        }

                        return "true";
                    }
                } catch (Exception e) {
                    throw e;
                }
            }

            protected void onResult(String data) {
                onTaskFinished();
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        };
        task.execute();
    }

    // 目标位置已有同名项时，在名称前加 "(1)"
    public void moveFiles(Context context, List<DataBean.FileInfo> list, String currentValue) {
        // A move is a copy followed by a delete. Each file is copied, then removed at the source
        // if the copy succeeded. Folders are recreated at the target during the walk, and the
        // source folders left empty are removed at the end, deepest first.
        Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected void onSuccess(Object data) {
                this.onResult((String)data);
            }

            @Override
            public Object call() {
                return this.moveAll();
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
            }

            public String moveAll() {
                List<String> dirQueue = new ArrayList<>();
                List<String> dirsToDelete = new ArrayList<>();
                try {
                    // As in copyFiles, the map pairs each queued source folder with its target.
                    // dirsToDelete also records the folder so the source tree can be removed after
                    // the walk.
                    Map<String, String> targetDirs = new HashMap<>();
                    int len = list.size();
                    for (int i = 0; i < len; ++i) {
                        DataBean.FileInfo fi = list.get(i);
                        String targetPath = currentValue + "/" + fi.filename;
                        if (new BrowseFile(targetPath).exists()) {
                            targetPath = currentValue + "/(1)" + fi.filename;
                        }

                        if (fi.isdir) {
                            dirQueue.add(fi.filepath);
                            dirsToDelete.add(fi.filepath);
                            targetDirs.put(fi.filepath, targetPath);
                        } else if (copyFile(context, fi.filepath, targetPath)) {
                            // 复制成功才删除源文件
                            BrowseFile source = new BrowseFile(fi.filepath);
                            source.delete();
                            // Local sources are also passed to FileUtils2.deleteMediaFile, as in
                            // deleteFiles.
                            if (source.type == source.TYPE_LOCAL)
                            {
                                FileUtils2.deleteMediaFile(context, fi.filepath);
                            }
                        }
                    }

                    while(true) {
                        while(dirQueue.size() > 0) {
                            String sourceDir = dirQueue.get(0);
                            BrowseFile curfile = new BrowseFile(sourceDir);
                            dirQueue.remove(0);
                            String currentTargetPath = targetDirs.get(sourceDir);
                            BrowseFile file = new BrowseFile(currentTargetPath);
                            // The target folder exists before any child is moved into it.
                            file.makeDir();
                            BrowseFile[] childfiles = curfile.listFiles();
                            if (childfiles != null) {
                                len = childfiles.length;
                                for (int k = 0; k < len; ++k) {
                                    BrowseFile child = childfiles[k];
                                    String targetPath = currentTargetPath + "/" + child.getName();
                                    if (new BrowseFile(targetPath).exists()) {
                                        targetPath = currentTargetPath + "/(1)" + child.getName();
                                    }

                                    if (child.isDirectory()) {
                                        dirQueue.add(child.getPath());
                                        dirsToDelete.add(child.getPath());
                                        targetDirs.put(child.getPath(), targetPath);
                                    } else if (copyFile(context, child.getPath(), targetPath)) {
                                        // The child is removed at the source only after copyFile
                                        // returned true for it. A failed copy leaves the child in
                                        // place.
                                        child.delete();
                                        if (child.type == child.TYPE_LOCAL)
                                        {
                                            FileUtils2.deleteMediaFile(context, child.getPath());
                                        }
                                    }
                                }
                            }
                        }

                        // Reverse order removes child folders before their parents. A folder that
                        // still holds a file whose copy failed is kept.
                        for(len = dirsToDelete.size()-1;len>=0;len--)
                        {
                            BrowseFile dir = new BrowseFile(dirsToDelete.get(len));
                            if (dir.listFiles() == null)
                            {
                                dir.delete();
                            }
                        }

                        return "true";
                    }
                } catch (Exception e) {
                    throw e;
                }
            }

            protected void onResult(String data) {
                onTaskFinished();
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        };
        task.execute();
    }

    /**
     * Sums the byte lengths of all files under path in a breadth-first walk and reports the total
     * to onSizeCalculated. Unlike the other operations, it shows no dialog.
     */
    public void calculateSize(String path)
    {
        BackgroundTask task = new BackgroundTask() {
            protected void onSuccess(Object data) {
                this.onResult((String)data);
            }

            public Object call() {
                return this.sumSizes();
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
            }

            public String sumSizes() {
                List<String> dirQueue = new ArrayList<>();
                long sumSize = 0L;
                try {
                    // 先遍历文件夹中的每个子项，如果是文件夹则加入待遍历队列
                    dirQueue.add(path);
                    while (dirQueue.size() > 0) {
                        BrowseFile currentfile = new BrowseFile(dirQueue.get(0));
                        dirQueue.remove(0);
                        BrowseFile[] childfiles = currentfile.listFiles();
                        // A null listing is skipped, so a start path that lists nothing gives a
                        // total of 0.
                        if (childfiles == null) {
                            continue;
                        }
                        for (BrowseFile file : childfiles) {
                            if (file.isDirectory()) {
                                dirQueue.add(file.getPath()); // 都是待遍历的文件夹
                            } else {
                                // Folders add nothing themselves; only file lengths count. sumSize
                                // is a long, so totals above 2 GiB do not overflow.
                                sumSize += file.getLength();
                            }
                        }
                    }
                    // The total travels as a decimal string, e.g. 1536 bytes as "1536", and is
                    // parsed back in onResult.
                    return String.valueOf(sumSize);
                } catch (Exception e) {
                    throw e;
                }
            }

            protected void onResult(String data) {
                long sumSize = 0;
                // An empty string maps to 0 instead of making Long.parseLong throw.
                if (!data.equals(""))
                {
                    sumSize = Long.parseLong(data);
                }
                onSizeCalculated(sumSize);
            }
        };
        task.execute();
    }

    /**
     * Empty hook that receives the byte total from calculateSize. A subclass overrides it to use
     * the value.
     */
    protected void onSizeCalculated(long size)
    {

    }
}
