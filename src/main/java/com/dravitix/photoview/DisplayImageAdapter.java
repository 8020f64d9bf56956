/*
 * Builds one PhotoView page per path, loads it through the shared image loader and tags it with
 * its path. setPrimaryItem tracks the visible page so the host activity can redraw it after a
 * rotation or crop. Tapping a page calls the host's setCallBack and finishes it, so the context
 * must be a DisplayImageActivity. updateData swaps the list, and getItemPosition then keeps each
 * page whose path is still present, at its new index.
 */
package com.dravitix.photoview;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.share.AppState;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class DisplayImageAdapter extends PagerAdapter {
    private ArrayList<String> fileList = null;
    private Context mContext;
    private ImageLoader imageLoader;
    /**
     * Null until the pager first sets a primary item.
     */
    private View mCurrentView;

    public DisplayImageAdapter(Context context, ArrayList<String> files){
        mContext = context;
        fileList = files;
        imageLoader = AppState.getImageLoader();
    }

    @Override
    public int getCount() {
        int size = 0;
        if (fileList != null){
            size = fileList.size();
        }
        return size;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page object is the PhotoView made in instantiateItem, so the cast holds for pages
        // this adapter created.
        ImageView imageView = (ImageView) object;
        // The tag set in instantiateItem holds the page's path; a page whose path left the list
        // is rebuilt.
        int position = fileList.indexOf(imageView.getTag());
        // For example, if [a, b, c] becomes [b, c], the page tagged b moves to 0, and the page
        // tagged a gets POSITION_NONE and is destroyed.
        return position >= 0 ? position : POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentView = (View)object;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Periodically clear the memory cache to limit memory use
        if (position % 50 == 0){
            // Runs for positions 0, 50, 100 and so on, whenever such a page is built.
            imageLoader.clearMemoryCache();
        }

        if (fileList == null) return null;
        if (position >= fileList.size()) {
            return null;
        }
        String onefile = fileList.get(position);
        if (onefile == null) return null;
        PhotoView photoView = new PhotoView(mContext);
        photoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The load runs through the image loader; the tag and click listener are set on the view
        // right away.
        imageLoader.displayImage(onefile, photoView);
        photoView.setTag(onefile);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DisplayImageActivity)mContext).setCallBack();
                ((Activity)mContext).finish();
            }
        });
        // The pager shows only views added to the container here.
        container.addView(photoView);
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null){
            ((PhotoView)object).setImageBitmap(null);
            container.removeView((View) object);
        }
    }

    public void updateData(ArrayList<String> fileList){
        // A null list is ignored and the old one is kept.
        if (fileList == null) return;
        this.fileList = fileList;
        notifyDataSetChanged();
    }

    public View getCurrentView(){
        return mCurrentView;
    }
}
