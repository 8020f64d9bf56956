/*
 * Backs a list of DataBean.UserMsgInfo messages, each row showing a title with a label and
 * creation time, the text, an optional image and a checkbox. Rows are inflated once per position
 * and cached by index. The checkbox listeners keep checkedCount in step with the messages' check
 * flags, and checkAll and setMessages set it in bulk. Tapping a message image toggles it between
 * its normal size and five times that size, with both sizes shared by every row through
 * imageSizes; getCheckedMessages returns the ticked messages.
 */
package com.dravitix.mycenter;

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
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgAdapter extends BaseAdapter {
    private Context context;
    private ImageLoader imageLoader;
    private List<DataBean.UserMsgInfo> messages;
    /**
     * Title colours loaded from resources in the constructor; getView applies index 1 to reply
     * rows.
     */
    private int[] textColors = new int[2];
    private int checkedCount = 0;
    private Map<Integer, View> viewCache = new HashMap<Integer, View>();
    /**
     * Indexes 0 and 1 hold the normal image width and height, 2 and 3 the enlarged size; they are
     * filled on an image tap while both normal values are zero or less, then reused for every row.
     */
    private int[] imageSizes = new int[4];

    public MsgAdapter(List<DataBean.UserMsgInfo> msgItems, ImageLoader imageLoader, Context context) {
        messages = msgItems;
        this.imageLoader = imageLoader;
        this.context = context;
        textColors[0] = context.getResources().getColor(R.color.main_base);
        textColors[1] = context.getResources().getColor(R.color.main_card_ms1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public View getView(final int index, View recycledView, ViewGroup parent) {
        final DataBean.UserMsgInfo msg = messages.get(index);
        // recycledView is ignored and the cached row is returned, so the closures over msg built below
        // stay valid.
        View convertView = viewCache.get(index);
        if (convertView == null) {
            TextView txt_title, txt_ms;
            final ImageView image;
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_msg_item, null);
            txt_title = convertView.findViewById(R.id.msg_item_title);
            txt_ms = convertView.findViewById(R.id.msg_item_ms);
            image = convertView.findViewById(R.id.msg_item_img);
            final String imageUrl = HttpApi.getFileUrl(msg.SendImage);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ImageView imageView = (ImageView) view;
                    ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                    // Example: a first tap on an image laid out at 100 by 80 stores 100, 80, 500
                    // and 400, and every later tap on any row switches between those two sizes.
                    if (imageSizes[0] <= 0 && imageSizes[1] <= 0) {
                        imageSizes[0] = lp.width;
                        imageSizes[1] = lp.height;
                        imageSizes[2] = imageSizes[0] * 5;
                        imageSizes[3] = imageSizes[1] * 5;
                    }
                    // msg.ImageStatus keeps each message's own zoom state, so the next tap on the
                    // same image undoes it.
                    if (!msg.ImageStatus) {//放大原图
                        msg.ImageStatus = true;
                        lp.width = imageSizes[2];
                        lp.height = imageSizes[3];
                    } else {//恢复正常
                        msg.ImageStatus = false;
                        lp.width = imageSizes[0];
                        lp.height = imageSizes[1];
                    }
                    imageView.setLayoutParams(lp);
                    // The image is loaded again in a posted runnable, after the new layout
                    // parameters have been set, so it is drawn at the new size.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageLoader.displayImage(imageUrl, imageView);
                        }
                    });
                }
            });
            CheckBox checkBox = convertView.findViewById(R.id.msg_item_check);
            convertView.setTag(checkBox);
            checkBox.setChecked(msg.check);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox checkBox = (CheckBox) view;
                    if (checkBox.isChecked()) {
                        msg.check = true;
                        // checkedCount changes only here, in checkAll and in setMessages, and it is
                        // passed to onCheckedCountChanged after each tap and each new list.
                        checkedCount++;
                    } else {
                        msg.check = false;
                        checkedCount--;
                    }
                    onCheckedCountChanged(checkedCount);
                    notifyDataSetChanged();
                }
            });
            // Any ACTION_UP triggers the click, even when the finger has slid off the checkbox,
            // because only the action is checked.
            checkBox.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {//抬起时由代码触发点击，触摸事件本身被消费
                        view.performClick();
                    }
                    return true;
                }
            });
            String title = "问题";
            // Flay 1 marks a reply row, which gets the reply label and the second colour; any
            // other value keeps the default label and the layout's colour.
            if (msg.Flay == 1) {
                title = "回复";
                txt_title.setTextColor(textColors[1]);
            }
            txt_title.setText(String.format("%s:  %s", title, msg.CreateTime));
            txt_ms.setText(msg.SendText);
            // Rows without an image name hide the ImageView, so its click listener is never
            // reached for them.
            if (msg.SendImage != null && !msg.SendImage.equals("")) {
                String headUrl = HttpApi.getFileUrl(msg.SendImage);
                imageLoader.displayImage(headUrl, image);
            } else {
                image.setVisibility(View.GONE);
            }
            viewCache.put(index, convertView);
        }
        return convertView;
    }

    public void setMessages(List<DataBean.UserMsgInfo> items) {
        viewCache.clear();
        messages = items;
        // The count follows the new list, so ticks on the old list no longer count.
        checkedCount = 0;
        for (DataBean.UserMsgInfo msg : items) {
            if (msg.check) {
                checkedCount++;
            }
        }
        onCheckedCountChanged(checkedCount);
        notifyDataSetInvalidated();
    }

    /**
     * Sets every message's flag and the checkbox of each built row, then sets the count to the
     * list size or zero. It does not call onCheckedCountChanged, so the caller gets the new count
     * as the return value. Example: with 12 messages, checkAll(true) returns 12.
     */
    public int checkAll(boolean allCheck) {
        CheckBox checkBox;
        int length = messages.size();
        for (int i = 0; i < length; i++) {
            messages.get(i).check = allCheck;
            checkBox = viewCache.get(i) == null ? null : (CheckBox) viewCache.get(i).getTag();
            if (checkBox != null) {
                checkBox.setChecked(allCheck);
            }
        }
        if (allCheck) {
            checkedCount = length;
        } else {
            checkedCount = 0;
        }
        notifyDataSetChanged();
        return checkedCount;
    }

    public List<DataBean.UserMsgInfo> getCheckedMessages() {
        // Returns null when nothing is ticked, not an empty list.
        if (checkedCount > 0) {
            List<DataBean.UserMsgInfo> nodes = new ArrayList<DataBean.UserMsgInfo>();
            int size = messages.size();
            for (int i = 0; i < size; i++) {
                if (messages.get(i).check) {
                    nodes.add(messages.get(i));
                }
            }
            return nodes;
        }
        return null;
    }

    protected void onCheckedCountChanged(int count) {

    }

    //当前选中数
    public int getCheckedCount() {
        return checkedCount;
    }
}
