/*
 * Lists DataBean.ParamInfo entries as rows with a name and a check box, and clicks keep a single
 * entry checked. Checking a row unchecks the entry at checkedIndex and its cached box, then writes
 * the row's name/value pairs to PreferenceStore as ints. Row views are cached by position in
 * viewCache rather than recycled, so each position is built once until updateItems clears the
 * cache. checkedIndex, shared by the constructor, the click handler and updateItems, indexes into
 * items.
 */
package com.dravitix.video;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitix.R;
import com.app.share.DataBean;
import com.app.share.PreferenceStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParamListAdapter
        extends BaseAdapter
{
    public ParamListAdapter(List<DataBean.ParamInfo> items, Context context)
    {
        super();
        // -1 means no item is checked.
        checkedIndex = -1;
        viewCache = new HashMap<>();
        this.items = items;
        this.context = context;
        prefs = new PreferenceStore(context);
        // The checked item may lie below the visible rows, so checkedIndex is taken from the items
        // themselves and not only when a row is built.
        for (int i = 0; i < items.size(); i++)
        {
            // If several items are checked, the last one becomes checkedIndex.
            if (items.get(i).check) checkedIndex = i;
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final DataBean.ParamInfo info = items.get(position);
        // The recycled view passed in is ignored in favour of this position's cached view, so one
        // row's view is never shown at another position.
        convertView = viewCache.get(position);
        if(convertView == null)
        {
            // index is taken when a row's view is first built.
            info.index = position;
            if(info.check)
            {
                checkedIndex = position;
            }

            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_param_item, null);
            TextView nameView = convertView.findViewById(R.id.param_item_name);
            CheckBox checkBox = convertView.findViewById(R.id.param_item_check);
            // The tag carries the check box so the click handler can reach another row's box
            // through viewCache.
            convertView.setTag(checkBox);
            checkBox.setChecked(info.check);
            // Only one item can be checked; checking one stores its parameters.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CheckBox previousBox = null;
                    // Unchecking the checked box only refreshes the list; info.check stays true
                    // and no preference is written.
                    if(((CheckBox)v).isChecked())
                    {
                        info.check = true;
                        // Example: item 2 is checked and item 5 is tapped; item 2 is unchecked,
                        // its box too if it was built, checkedIndex becomes 5 and item 5's values
                        // are stored.
                        if(checkedIndex >= 0)
                        {
                            items.get(checkedIndex).check = false;
                            if(viewCache.get(checkedIndex) != null)
                            {
                                previousBox = ((CheckBox)viewCache.get(checkedIndex).getTag());
                            }

                            if(previousBox != null)
                            {
                                previousBox.setChecked(false);
                            }
                        }

                        // info.index was set to the row's position when its view was built.
                        checkedIndex = info.index;
                        prefs.putInt(info.name1, info.param1);
                        // name1 is stored in every case, while name2 and name3 are stored only
                        // when present.
                        if(info.name2 != null)
                        {
                            prefs.putInt(info.name2, info.param2);
                        }

                        if(info.name3 != null)
                        {
                            prefs.putInt(info.name3, info.param3);
                        }
                    }

                    notifyDataSetChanged();
                }
            });
        String paramName = info.paramname;
        // Names containing "</font>" are shown as HTML at full length; others over 28 characters
        // are cut, so a 30-character name shows its first 28 followed by "..".
        if (paramName.indexOf("</font>") >= 0) {
            nameView.setText(Html.fromHtml(paramName));
        } else {
            if (paramName.length() > 28) {
                paramName = paramName.substring(0, 28) + "..";
            }

            nameView.setText(paramName);
        }

        viewCache.put(position, convertView);
    }

    return convertView;
}

    public void updateItems(List<DataBean.ParamInfo> newItems)
    {

        // Clearing the cache makes every row rebuild from the new items; checkedIndex is taken
        // again from the new items, so an index of the old list is dropped.
        viewCache.clear();
        checkedIndex = -1;
        items = newItems;
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).check) checkedIndex = i;
        }
        notifyDataSetInvalidated();
    }

    public void setListView(ListView view)
    {
       listView = view;
    }

    private int checkedIndex;
    private Context context;
    private List<DataBean.ParamInfo> items;
    private ListView listView;
    private PreferenceStore prefs;
    /**
     * Maps each position to its built row and grows by one entry per row built.
     */
    private Map<Integer, View> viewCache;
}
