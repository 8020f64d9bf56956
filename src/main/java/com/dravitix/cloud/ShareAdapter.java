/*
 * Lists shared CloudFileInfo records as rows with a file or folder icon, a share-type icon, a
 * shortened name and remark, a size or child-count line with share time, and a CheckBox, while
 * keeping a tally of checked records. Rows are built and bound once per position and kept in
 * viewCache. Later getView calls return the cached row, and selectAll updates cached CheckBoxes
 * through the row tag. setFileList replaces the list, clears the cache and recounts checkedCount
 * from the new records' flags.
 */
package com.dravitix.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitix.R;
import com.app.share.DataBean.CloudFileInfo;
import com.app.share.FileUtils2;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareAdapter extends BaseAdapter {
    /**
     * Positions index this list directly, and each element's check flag is the selection state of
     * its row.
     */
    private List<CloudFileInfo> fileList;
    private ImageLoader imageLoader;
    private Context context;
    // 当前已选择个数
    private int checkedCount = 0;
    // 缓存性能优化
    private Map<Integer, View> viewCache = new HashMap<Integer, View>();

    public ShareAdapter(List<CloudFileInfo> list, ImageLoader loader,
                        Context context) {
        this.fileList = list;
        this.imageLoader = loader;
        this.context = context;
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public Object getItem(int pos) {
        return fileList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final CloudFileInfo info = fileList.get(pos);

        // Rows are looked up by position, not taken from convertView, so a built row is returned
        // without being bound again.
        View rowView = viewCache.get(pos);
        // 缓存性能优化（减少findViewById调用）
        if (rowView == null) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.view_share_item, null);
            ImageView img = rowView.findViewById(R.id.share_item_img);
            ImageView typeIcon = rowView.findViewById(R.id.share_item_type);
            TextView name = rowView.findViewById(R.id.share_item_name);
            TextView ms = rowView.findViewById(R.id.share_item_ms);
            TextView ms1 = rowView.findViewById(R.id.share_item_ms1);
            CheckBox check = rowView.findViewById(R.id.share_item_check);
            // The row tag holds its CheckBox so selectAll can reach it without another
            // findViewById.
            rowView.setTag(check);
            check.setChecked(info.check);

            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox c = (CheckBox) v;
                    // performClick has already toggled the CheckBox when onClick runs, so
                    // isChecked is the new state: checked adds one to the tally, unchecked takes
                    // one off.
                    if (c.isChecked()) {
                        info.check = true;
                        checkedCount++;
                    } else {
                        info.check = false;
                        checkedCount--;
                    }

                    onCheckedCountChanged(checkedCount);
                    notifyDataSetChanged();
                }
            });

            // Returning true consumes every touch on the CheckBox, and the click fires only on
            // ACTION_UP, so each release changes the tally once.
            check.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        view.performClick();
                    }

                    return true;
                }
            });

            String fileName = info.fileName;
            String remark = info.Remark;
            // For files, a trailing extenName is cut off. With extenName ".txt", "a.txt.txt"
            // becomes "a.txt"; a name without an extension is shown whole.
            if (!info.isFolder && fileName.endsWith(info.extenName)) {
                fileName = fileName.substring(0, fileName.length() - info.extenName.length());
            }

            // The shortening runs after the extension is cut, so 28 characters of the bare name
            // are kept before "..".
            if (fileName.length() > 28) {
                fileName = fileName.substring(0, 28) + "..";
            }

            // A missing remark shows as blank, and long remarks are shortened the same way as
            // names.
            if (remark == null) remark = "";
            if (remark.length() > 28) {
                remark = remark.substring(0, 28) + "..";
            }

            name.setText(fileName);
            img.setImageDrawable(info.isFolder ? context.getResources().getDrawable(R.mipmap.cloud_dir)
                    : context.getResources().getDrawable(FileUtils2.getFileIconRes(info.extenName)));
            // ShareType 0 selects the first share-type icon; any other value selects the second.
            typeIcon.setImageDrawable(info.ShareType == 0 ? context.getResources().getDrawable(R.mipmap.file_t_sharetype1)
                    : context.getResources().getDrawable(R.mipmap.file_t_sharetype2));
            ms.setText(remark);

            // The formatted size is stored back on info, so it is worked out once per record and
            // reused.
            if (info.fileSizeMs == null || info.fileSizeMs.equals(""))
                info.fileSizeMs = FileUtils2.formatFileSize(info.fileSize);
            // Folders show their child count before the share time, e.g. "4个子项 " and the time;
            // files show the size, two spaces, then the time.
            if (info.isFolder)
                ms1.setText(String.format("%d个子项 %s", info.fileCount, info.ShareTime));
            else
                ms1.setText(String.format("%s  %s", info.fileSizeMs, info.ShareTime));

            viewCache.put(pos, rowView);
        }
        return rowView;
    }

    public void setFileList(List<CloudFileInfo> list) {
        viewCache.clear();
        this.fileList = list;
        // The count follows the check flags of the new list.
        checkedCount = 0;
        // Each record with its flag set adds one, so a list with two checked records starts with a
        // tally of 2.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).check)
                checkedCount++;
        }
        notifyDataSetInvalidated();
    }

    /**
     * 选择、全不选
     *
     * @param check
     * @return 当前选择总数
     */
    public int selectAll(boolean check) {
        CheckBox cb;
        int count = fileList.size();
        for (int i = 0; i < count; i++) {
            fileList.get(i).check = check;
            // Cached rows are not bound again in getView, so their CheckBoxes are set here
            // directly; positions without a cached row get only the flag.
            cb = viewCache.get(i) == null ? null : (CheckBox) viewCache.get(i).getTag();
            if (cb != null)
                cb.setChecked(check);
        }
        // The tally is set, not counted: the full list size when checking, zero when clearing.
        if (check)
            checkedCount = count;
        else checkedCount = 0;
        notifyDataSetChanged();

        return checkedCount;
    }

    public List<CloudFileInfo> getCheckedFiles() {
        List<CloudFileInfo> res = null;
        // With a tally of zero this returns null rather than an empty list; otherwise it collects
        // flagged records in list order.
        if (checkedCount > 0) {
            res = new ArrayList<CloudFileInfo>();
            int count = fileList.size();
            for (int i = 0; i < count; i++) {
                if (fileList.get(i).check)
                    res.add(fileList.get(i));
            }
        }
        return res;
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    public List<CloudFileInfo> getFileList() {
        return fileList;
    }

    /**
     * 选择状态发生改变时调用
     *
     * @param selectedCount 当前选择个数
     */
    protected void onCheckedCountChanged(int selectedCount) {

    }
}
