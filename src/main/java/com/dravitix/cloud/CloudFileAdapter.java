/*
 * Feeds a list of CloudFileInfo records to an Android list as rows with an icon, a shortened name,
 * a size-and-time line and a CheckBox, and keeps a tally of how many records are checked. Each row
 * is built once per position and kept in viewCache, so later getView calls hand back the same view
 * without binding it again. For that reason selectAll and setCheckVisible reach into cached rows
 * through the CheckBox stored as the row tag. The check flag lives on each CloudFileInfo, while
 * checkedCount is a running tally changed by CheckBox clicks and selectAll and reported to
 * subclasses through onCheckedCountChanged.
 */
package com.dravitix.cloud;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class CloudFileAdapter extends BaseAdapter {
    /**
     * Positions index this list directly, and the check flag of each element is the selection
     * state of its row.
     */
    private List<CloudFileInfo> fileList;
    private ImageLoader imageLoader;
    private Context context;
    //当前已选择个数
    private int checkedCount = 0;
    //缓存性能优化
    private Map<Integer, View> viewCache = new HashMap<Integer, View>();
    //是否显示复选框
    private boolean checkVisible = true;

    public CloudFileAdapter(List<CloudFileInfo> list, ImageLoader loader,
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
        // Rows are looked up by position rather than taken from convertView, so once built, a
        // position's row is returned as is and its text, icon and CheckBox are not refreshed from
        // info on later calls.
        View rowView = viewCache.get(pos);
        //缓存性能优化（减少findViewById调用）
        if (rowView == null) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.view_file_item, null);
            ImageView img = rowView.findViewById(R.id.file_item_img);
            TextView name = rowView.findViewById(R.id.file_item_name);
            TextView ms = rowView.findViewById(R.id.file_item_ms);
            CheckBox check = rowView.findViewById(R.id.file_item_check);
            // The row tag holds its CheckBox so selectAll and setCheckVisible can reach it without
            // another findViewById.
            rowView.setTag(check);
            check.setChecked(info.check);

            // This only takes effect when the row is built; rows built before a change are handled
            // in setCheckVisible.
            if (!checkVisible) {
                check.setVisibility(View.INVISIBLE);
            }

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
            // ACTION_UP, so the toggle and the tally change happen once per release.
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
            // Names over 28 characters keep their first 28 plus "..": a 35-character name shows as
            // 30 characters.
            if (fileName.length() > 28) {
                fileName = fileName.substring(0, 28) + "..";
            }

            Drawable d;
            if (info.isFolder) {
                // Folders show their item count in the label, e.g. name "docs" with fileCount 3
                // gives "docs(3项)".
                name.setText(String.format("%s(%d项)", fileName, info.fileCount));
                d = context.getResources().getDrawable(R.mipmap.cloud_dir);
            } else {
                name.setText(fileName);
                d = context.getResources().getDrawable(FileUtils2.getFileIconRes(info.extenName));
            }
            img.setImageDrawable(d);

            // The formatted size is stored back on info, so it is worked out once per record and
            // reused on later builds.
            if (info.fileSizeMs == null || info.fileSizeMs.equals(""))
                info.fileSizeMs = FileUtils2.formatFileSize(info.fileSize);
            // Folders show only the creation time; files put the size and a space in front of it.
            ms.setText((info.isFolder ? "" : info.fileSizeMs + " ") + info.createTime);
            viewCache.put(pos, rowView);
        }
        return rowView;
    }

    public void setFileList(List<CloudFileInfo> list) {
        // Dropping all cached rows makes every position build again from the new list;
        // checkedCount is left as it was.
        viewCache.clear();
        this.fileList = list;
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
        // the records whose flag is set, in list order.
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

    /**
     * 设置复选框显示、隐藏
     *
     * @param check
     */
    public void setCheckVisible(boolean check) {
        checkVisible = check;
        // Rows already built are not bound again, so their CheckBox is set here.
        for (View row : viewCache.values()) {
            ((CheckBox) row.getTag()).setVisibility(check ? View.VISIBLE : View.INVISIBLE);
        }
        notifyDataSetChanged();
    }

    /**
     * 选择状态发生改变时调用
     *
     * @param selectedCount 当前选择个数
     */
    protected void onCheckedCountChanged(int selectedCount) {

    }

    public int getCheckedCount() {
        return checkedCount;
    }

    public List<CloudFileInfo> getFileList() {
        return fileList;
    }
}
