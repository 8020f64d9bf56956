/*
 * Lists share links as rows with a shortened title, an item count with creation time, a link
 * address and a CheckBox, and keeps a running count of checked links. Rows are built once per
 * position and stored in viewCache, so later getView calls return them unchanged, and selectAll
 * updates cached CheckBoxes through the row tag. Building a row also writes the composed address
 * into the record's LinkUrl. setLinkList swaps in a new list, clears the cache and recounts
 * checkedCount from the new records' flags.
 */
package com.dravitix.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravitix.R;
import com.app.share.DataBean.LinkInfo;
import com.app.share.HttpApi;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkAdapter extends BaseAdapter {
    /**
     * Positions index this list directly, and each element's check flag is the selection state of
     * its row.
     */
    private List<LinkInfo> linkList;
    private ImageLoader imageLoader;
    private Context context;
    // 当前已选择个数
    private int checkedCount = 0;
    // 缓存性能优化
    private Map<Integer, View> viewCache = new HashMap<Integer, View>();

    public LinkAdapter(List<LinkInfo> list, ImageLoader loader,
                       Context context) {
        this.linkList = list;
        this.imageLoader = loader;
        this.context = context;
    }

    @Override
    public int getCount() {
        return linkList.size();
    }

    @Override
    public Object getItem(int pos) {
        return linkList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final LinkInfo info = linkList.get(pos);

        // Rows are looked up by position, not taken from convertView, so a built row is returned
        // without being bound again.
        View rowView = viewCache.get(pos);
        // 缓存性能优化（减少findViewById调用）
        if (rowView == null) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.view_link_item, null);
            TextView name = rowView.findViewById(R.id.link_item_name);
            TextView ms = rowView.findViewById(R.id.link_item_ms);
            TextView url = rowView.findViewById(R.id.link_item_url);
            CheckBox check = rowView.findViewById(R.id.link_item_check);
            // The row tag holds its CheckBox so selectAll can reach it without another
            // findViewById.
            rowView.setTag(check);
            check.setChecked(info.check);

            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox c = (CheckBox) v;
                    // performClick has already toggled the CheckBox when onClick runs, so
                    // isChecked is the new state and the tally moves by one in its direction.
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
            // ACTION_UP.
            check.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        view.performClick();
                    }

                    return true;
                }
            });

            String fileName = info.LinkTitle;
            // Titles over 28 characters keep their first 28 plus "..", so a 40-character title
            // shows as 30 characters.
            if (fileName.length() > 28) {
                fileName = fileName.substring(0, 28) + "..";
            }

            name.setText(fileName);
            // With Count 5 the line reads "共5项 " followed by the creation time.
            ms.setText(String.format("共%d项 %s", info.Count, info.CreateTime));

            // The address is userBaseUrl, then "file/", the LinkId and ".wlfl"; e.g. LinkId "42"
            // ends in "file/42.wlfl". It is stored on info, so it is set once a row for this
            // record is built.
            info.LinkUrl = String.format("%sfile/%s.wlfl", HttpApi.userBaseUrl, info.LinkId);
            url.setText(info.LinkUrl);
            viewCache.put(pos, rowView);
        }
        return rowView;
    }

    public void setLinkList(List<LinkInfo> list) {
        viewCache.clear();
        this.linkList = list;
        // The count follows the check flags of the new list.
        checkedCount = 0;
        // Each record with its flag set adds one, e.g. three checked records out of ten give a
        // tally of 3.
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
        int count = linkList.size();
        for (int i = 0; i < count; i++) {
            linkList.get(i).check = check;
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

    public List<LinkInfo> getCheckedLinks() {
        List<LinkInfo> res = null;
        // With a tally of zero this returns null rather than an empty list; otherwise it collects
        // flagged links in list order.
        if (checkedCount > 0) {
            res = new ArrayList<LinkInfo>();
            int count = linkList.size();
            for (int i = 0; i < count; i++) {
                if (linkList.get(i).check)
                    res.add(linkList.get(i));
            }
        }
        return res;
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    /**
     * 选择状态发生改变时调用
     *
     * @param selectedCount 当前选择个数
     */
    protected void onCheckedCountChanged(int selectedCount) {

    }
}
