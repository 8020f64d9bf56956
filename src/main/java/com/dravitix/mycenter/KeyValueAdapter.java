/*
 * Backs a ListView of DataBean.KeyValue rows, each a label and a checkbox, and keeps a running
 * count of ticked items. getView inflates each position's row once and caches it by index, so each
 * checkbox listener stays bound to its own item. A tap updates the item's check flag and the
 * count, and in single-select mode it also unticks the previously selected row. setItems swaps the
 * list, drops the cache and recounts, while getCheckedItems collects the ticked items and
 * subclasses hear each tap through onCheckedCountChanged.
 */
package com.dravitix.mycenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitix.R;
import com.app.share.DataBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyValueAdapter extends BaseAdapter {
    private Context context;
    private List<DataBean.KeyValue> items;
    /**
     * Number of items whose check flag is set; countChecked rebuilds it from the list, and the
     * click listener moves it by one per change.
     */
    private int checkedCount = 0;
    /**
     * Built rows keyed by position; each row's tag holds its CheckBox, so another row's listener
     * can untick it.
     */
    private Map<Integer, View> viewCache = new HashMap<Integer, View>();
    private boolean singleSelect = false;//是否单选
    /**
     * -1 means nothing is selected yet; setItems puts it back to -1. It is set when a row for a
     * checked item is built, or when an item is ticked.
     */
    private int selectedIndex = -1;//当前选中的Index
    private ListView listView = null;

    public KeyValueAdapter(List<DataBean.KeyValue> kvItems, ListView listView, Context context) {
        items = kvItems;
        this.listView = listView;
        this.context = context;
        countChecked();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int index, View recycledView, ViewGroup parent) {
        final DataBean.KeyValue item = items.get(index);
        // The recycled view is ignored in favour of the cached row for this position, so the
        // listener built below keeps closing over the right item.
        View convertView = viewCache.get(index);
        if (convertView == null) {
            // item.index records the position for the listener and is set only when the row is
            // first built.
            item.index = index;
            if (item.check) {
                selectedIndex = index;
            }
            TextView txt_ms;
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_select_item, null);
            txt_ms = convertView.findViewById(R.id.msg_select_item_ms);
            CheckBox checkBox = convertView.findViewById(R.id.msg_select_item_check);
            convertView.setTag(checkBox);
            checkBox.setChecked(item.check);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox checkBox = (CheckBox) view;
                    if (checkBox.isChecked()) {
                        item.check = true;
                        checkedCount++;
                        // Example: with single select on, item 2 checked and selectedIndex 2,
                        // ticking item 5 raises the count from 1 to 2, unticks item 2 and its
                        // cached checkbox if that row was built, drops the count back to 1, and
                        // then sets selectedIndex to 5.
                        if (singleSelect && selectedIndex >= 0 && selectedIndex != item.index
                                && items.get(selectedIndex).check) {//单选模式，取消之前的索引。
                            items.get(selectedIndex).check = false;
                            checkBox = viewCache.get(selectedIndex) == null ? null : (CheckBox) viewCache.get(selectedIndex).getTag();
                            if (checkBox != null) {//取消之前选中项的勾选
                                checkBox.setChecked(false);
                            }
                            checkedCount--;
                        }
                        selectedIndex = item.index;
                    } else {
                        item.check = false;
                        checkedCount--;
                    }
                    // The hook runs after every tap, but neither the constructor nor setItems
                    // calls it.
                    onCheckedCountChanged(checkedCount);
                    notifyDataSetChanged();
                }
            });
            txt_ms.setText(item.KeyName);
            viewCache.put(index, convertView);
        }
        return convertView;
    }

    public void setItems(List<DataBean.KeyValue> items) {
        viewCache.clear();
        this.items = items;
        // The old index may lie beyond the new list; rows set it again as they are built.
        selectedIndex = -1;
        countChecked();
        notifyDataSetInvalidated();
    }

    // Items may come already checked, so the count starts from their flags.
    private void countChecked() {
        checkedCount = 0;
        for (DataBean.KeyValue item : items) {
            if (item.check) {
                checkedCount++;
            }
        }
    }

    public List<DataBean.KeyValue> getCheckedItems() {
        // Returns null rather than an empty list when the count is zero, so callers must check for
        // null.
        if (checkedCount > 0) {
            List<DataBean.KeyValue> nodes = new ArrayList<DataBean.KeyValue>();
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (items.get(i).check) {
                    nodes.add(items.get(i));
                }
            }
            return nodes;
        }
        return null;
    }

    public void setSingleSelect(boolean isSingle) {
        this.singleSelect = isSingle;
    }

    protected void onCheckedCountChanged(int count) {

    }
}
