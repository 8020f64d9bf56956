/*
 * Draws a breadcrumb path bar with an up button and a search panel, and reports user actions
 * through PathCallback. Each segment is a TextView whose text is a shortened name and whose tag is
 * the full path it stands for; pathViews mirrors the segments in pathBar, oldest first.
 * addPathSegment appends segments for a new path. goUp and segment taps remove trailing segments
 * and call onNavigate with the new last one, and the search panel calls onSearch with the last
 * segment's path. setCallBack must come before the first tap, since every action calls the
 * callback.
 */
package com.dravitix.brows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitix.R;

import java.util.ArrayList;
import java.util.List;

public class FileTopView extends RelativeLayout implements View.OnClickListener {
    private LinearLayout pathBar;
    private LinearLayout findPanel;
    private EditText valueEdit;
    private ImageView findButton;
    /**
     * Set after a search so that tapping the last segment reloads its plain listing. It is cleared
     * on every navigation.
     */
    private boolean changed = false;
    /**
     * Segments in display order. The tag of the last one is the current folder's path.
     */
    private List<TextView> pathViews = new ArrayList<>();
    private PathCallback callback = null;
    private Context context;

    public FileTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.activity_file_top, this);
        // In a layout editor preview the child views are not bound, so these fields stay null
        // there.
        if (!this.isInEditMode()) {
            this.context = context;
            this.bindViews();
        }
    }

    public void setCallBack(FileTopView.PathCallback cb) {
        this.callback = cb;
    }

    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.file_top_no)
        {
            findPanel.setVisibility(View.INVISIBLE);
        }
        else if (id == R.id.file_top_yes)
        {
            // The text is trimmed, and blank input only hides the panel without searching.
            String newValue = valueEdit.getText().toString().trim();
            if (!newValue.equals("")) {
                // The search runs in the folder of the last segment.
                String[] pair = new String[]{(String)pathViews.get(pathViews.size() - 1).getTag(), newValue};
                this.callback.onSearch(pair);
                changed = true;
            }
            findPanel.setVisibility(View.INVISIBLE);

        }
        else if (id == R.id.file_top_up)
        {
            this.goUp();
        }
        else if (id == R.id.file_top_find)
        {
            // Opening the panel clears any earlier search text.
            valueEdit.setText("");
            findPanel.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews() {
        this.pathBar = this.findViewById(R.id.file_top_native);
        this.findViewById(R.id.file_top_find).setOnClickListener(this);
        this.findViewById(R.id.file_top_up).setOnClickListener(this);
        this.findPanel = this.findViewById(R.id.file_top_findpanel);
        this.findViewById(R.id.file_top_yes).setOnClickListener(this);
        this.findViewById(R.id.file_top_no).setOnClickListener(this);
        this.valueEdit = this.findViewById(R.id.file_top_value);
        this.findPanel.setVisibility(View.INVISIBLE);
        this.findButton = this.findViewById(R.id.file_top_find);
    }

    /**
     * Appends segments for value, a full path. path is used as the label only when a single
     * segment is made.
     */
    public void addPathSegment(String path, String value) {
        try {
            int flag = 0;
            // A value without a slash, such as the root's "", becomes one segment with path as its
            // text.
            if (value.indexOf("/")<0) {
                flag = 1;
            }

            String currentValue = "";
            String[] parts = null;
            if (pathViews.size() >= 1 && flag != 1) {
                String[] parentPair = new String[2];
                parentPair[0] = (String)pathViews.get(pathViews.size() - 1).getTag();
                // The part of value after the last tag and one separator is split into names. Tag
                // "/sdcard" with value "/sdcard/DCIM/Camera" yields DCIM and Camera, tagged
                // "/sdcard/DCIM" and "/sdcard/DCIM/Camera".
                parentPair[1] = value.substring(parentPair[0].length()+1, value.length());
                parts = parentPair[1].split("/");
                currentValue = parentPair[0];
            } else {
                parts = new String[1];
                parts[0] = path;
                currentValue = value;
            }

            for(int i = 0; i < parts.length; ++i) {
                String text = parts[i];
                if (pathViews.size() > 0 && flag == 0) {
                    currentValue = currentValue + "/" + parts[i];
                }

                // Names longer than 8 characters are cut, so "Screenshots" shows as "Screensh..>".
                if (text.length() > 8) {
                    text = text.substring(0, 8)+"..";
                }
                text = text + ">";
                TextView view = new TextView(this.context);
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                view.setTextColor(this.context.getResources().getColor(R.color.main_tab_font_ms));
                view.setTextSize(16.0F);
                view.setSingleLine(true);
                view.setText(text);
                // The tag keeps the full path, since the text is shortened and decorated.
                view.setTag(currentValue);
                view.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        int position = pathViews.lastIndexOf(view);
                        int size = pathViews.size();
                        String[] pair;
                        // Tapping a segment that is not last, or any segment after a search, trims
                        // the bar back to it and navigates. Tapping the last segment otherwise
                        // does nothing.
                        if (position < size - 1 || changed) {
                            // Removes size - position - 1 segments from the end, e.g. tapping the
                            // first of four segments removes three.
                            for(int i = position + 1; i < size; ++i) {
                                pathBar.removeView(pathViews.get(pathViews.size() - 1));
                                pathViews.remove(pathViews.size() - 1);
                            }

                            pair = new String[2];
                            TextView segment = (TextView)view;
                            // pair[0] carries the shortened text with its ">" suffix, and pair[1]
                            // the full path.
                            pair[0] = (String)segment.getText();
                            pair[1] = (String)segment.getTag();
                            callback.onNavigate(pair);
                            changed = false;
                        }

                    }
                });
                pathBar.addView(view);
                pathViews.add(view);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Drops the last segment and navigates to the new last one. Returns false when only the root
     * is left.
     */
    public boolean goUp() {
        boolean ret = false;
        String[] pair = new String[2];
        int size = pathViews.size();
        if (size > 1) {
            ret = true;
            pathBar.removeView(pathViews.get(size - 1));
            pathViews.remove(size - 1);
            // After the removal, index size - 2 is the new last segment.
            TextView parent = pathViews.get(size - 2);
            pair[0] = (String)parent.getText();
            pair[1] = (String)parent.getTag();
            callback.onNavigate(pair);
            changed = false;
        }

        return ret;
    }

    public void setFindToolsShow(boolean value)
    {
        if(value)
        {
            findButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE hides the button but keeps its space in the layout.
            findButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both methods get pairs whose second element is a path. onNavigate gets a segment's text and
     * path; onSearch gets the current path and the search text.
     */
    public interface PathCallback {
        void onNavigate(String[] pair);

        void onSearch(String[] pair);
    }
}
