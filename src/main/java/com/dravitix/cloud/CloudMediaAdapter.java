/*
 * Shows CloudFileInfo records as grid cells with a thumbnail or type icon, a name, a play marker
 * and a CheckBox, and lets a new check clear the previous one. Unlike the list adapters, it reuses
 * the convertView it is given and binds every cell on each getView call. Two tags tie the pieces
 * together: the cell tag holds its CheckBox, and the CheckBox tag holds the position it currently
 * shows. viewCache maps each position to the cell bound to it, so a new check can find the cell of
 * the earlier selection, recorded in selectedPosition, and uncheck it.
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
import com.dravitix.mycenter.header.ConstantSet;
import com.app.share.DataBean.CloudFileInfo;
import com.app.share.HttpApi;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudMediaAdapter extends BaseAdapter {
    private List<CloudFileInfo> fileList;
    private ImageLoader imageLoader;
    private Context context;

    //缓存性能优化
    private Map<Integer, View> viewCache = new HashMap<Integer, View>();
    //当前选择
    private int selectedPosition = -1;

    public CloudMediaAdapter(List<CloudFileInfo> list, ImageLoader loader,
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
        // A recycled convertView is reused and bound again to this position. The cache keeps only
        // the row currently bound to each position, so it holds no more rows than the grid uses.
        View rowView = convertView;
        // 缓存性能优化（减少findViewById调用）
        if (rowView == null) {
            // Only a new cell gets its CheckBox tag and listeners; reuse of this cell later
            // rebinds just the content below.
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cloudmedia_item, null);
            CheckBox check = rowView.findViewById(R.id.cloudmedia_item_check);
            rowView.setTag(check);

            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the CheckBox tag at click time instead of being
                    // captured, because a recycled cell moves between positions.
                    int p = (Integer) v.getTag();
                    CheckBox c = (CheckBox) v;
                    if (c.isChecked()) {
                        fileList.get(p).check = true;

                        //取消上一次选择
                        if (selectedPosition >= 0 && selectedPosition != p) {
                            // The earlier selection loses its flag and, if a cell is still bound
                            // to it, its check mark; e.g. with 2 selected, checking 5 unchecks 2
                            // and makes 5 the selection.
                            fileList.get(selectedPosition).check = false;
                            CheckBox cb = viewCache.get(selectedPosition) == null ? null : (CheckBox) viewCache.get(selectedPosition).getTag();
                            if (cb != null)
                                cb.setChecked(false);
                        }
                        // Only a check moves selectedPosition.
                        selectedPosition = p;
                        onSelectionChanged(true);
                    } else {
                        // Unchecking reports the change but leaves selectedPosition as it was.
                        onSelectionChanged(false);
                    }

                    notifyDataSetChanged();
                }
            });

            // Returning true consumes every touch, and the click fires on ACTION_UP, where
            // performClick toggles the CheckBox before onClick reads isChecked.
            check.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        view.performClick();
                    }

                    return true;
                }
            });
        }
        // These lookups run on every call because a reused cell has to be bound again for its new
        // record.
        ImageView img = rowView.findViewById(R.id.cloudmedia_item_image);
        TextView name = rowView.findViewById(R.id.cloudmedia_item_name);
        ImageView play = rowView.findViewById(R.id.cloudmedia_item_play);
        CheckBox check = (CheckBox) rowView.getTag();
        // The position rides on the CheckBox tag, and the click listener reads it from there. A
        // recycled row leaves the cache entry of the position it showed before.
        if (check.getTag() != null && viewCache.get(check.getTag()) == rowView)
            viewCache.remove(check.getTag());
        // The CheckBox gets its new position before its checked state is taken from this record's
        // flag.
        check.setTag(pos);
        check.setChecked(info.check);
        // Both views are reset to visible first, so a reused cell does not keep whatever was
        // hidden for its previous record.
        name.setVisibility(View.VISIBLE);
        play.setVisibility(View.VISIBLE);
        name.setText(info.fileName);
        // Images and videos load a thumbnail from the file's thumbnail URL through the image
        // loader and hide the name; only videos keep the play marker.
        if (info.PlayType == ConstantSet.imageType || info.PlayType == ConstantSet.videoType) {
            imageLoader.displayImage(HttpApi.getFileThumbUrl(info.userId, info.filePath), img);
            if (info.PlayType == ConstantSet.imageType)
                play.setVisibility(View.INVISIBLE);
            name.setVisibility(View.INVISIBLE);
        } else if (info.PlayType == ConstantSet.audioType) {
            // Audio uses a fixed icon, keeps the name visible and hides the play marker.
            Drawable d = context.getResources().getDrawable(R.mipmap.df_audio);
            play.setVisibility(View.INVISIBLE);
            img.setImageDrawable(d);
        } else {
            //暂不支持，显示为未知
            Drawable d = context.getResources().getDrawable(R.mipmap.df_file);
            play.setVisibility(View.INVISIBLE);
            img.setImageDrawable(d);
        }
        // Records this cell as the one bound to pos, which the click handler uses to uncheck an
        // earlier selection.
        viewCache.put(pos, rowView);
        return rowView;
    }

    public void addFiles(List<CloudFileInfo> list) {
        // Appends in place, so existing positions, and with them selectedPosition and viewCache
        // keys, keep their meaning.
        fileList.addAll(list);
        notifyDataSetChanged();
    }

    public List<CloudFileInfo> getCheckedFiles() {
        List<CloudFileInfo> res = new ArrayList<CloudFileInfo>();

        // Returns an empty list, not null, until some record has been checked; after that it
        // collects every record whose flag is set.
        if (selectedPosition >= 0) {
            int count = fileList.size();
            for (int i = 0; i < count; i++) {
                if (fileList.get(i).check)
                    res.add(fileList.get(i));
            }
        }
        return res;
    }

    /**
     * 选择状态发生改变时调用
     *
     * @param isSelected 是否选择
     */
    protected void onSelectionChanged(boolean isSelected) {

    }
}
