/*
 * A LinearLayout that inflates view_progress and shows a progress bar with a title that can be
 * hidden. Callers pass byte counts to updateProgress, which turns them into a whole percent for
 * the bar. The title then shows either formatted sizes or styled text that the caller supplies.
 */
package com.dravitix.updown;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravitix.R;
import com.app.share.FileUtils2;

public class ProgressView extends LinearLayout
{
	private Context context;	
	private TextView titleView;
	private ProgressBar progressBar;
	private boolean showTitle = true;
	
	public ProgressView(Context context)
	{
		this(context, true);
	}

	public ProgressView(Context context, boolean showTitle)
	{
		super(context);
		
		this.context = context;
		LayoutInflater.from(this.context).inflate(R.layout.view_progress, this);
		this.showTitle = showTitle;

		// Runs after showTitle is stored, because initViews reads it to hide the title.
		initViews();			
	}
	private void initViews()
	{
		titleView = findViewById(R.id.progress_title);
		progressBar = findViewById(R.id.progress_bar);
		progressBar.setProgress(0);
		
		if(!showTitle)
		{
			titleView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 更新进度
	 * @param current
	 * @param total
	 */
	public void updateProgress(long current, long total)
	{
		// For example, current 512 and total 2048 give 25. With total 0 and current above 0, the
		// double result is infinite, the int cast gives Integer.MAX_VALUE, and the cap below turns
		// that into 100.
		int progress = (int)((double)current / total * 100.0);
		if(progress > 100)
		{
			progress = 100;
		}
		
		String currentSize = FileUtils2.formatFileSize(current);
		String totalSize = FileUtils2.formatFileSize(total);		
		String text = String.format("%s/%s", currentSize, totalSize);
			
		progressBar.setProgress(progress);
		if(showTitle)
		{
			titleView.setText(text);
		}
	}
	/**
	 * 更新进度
	 * @param current
	 * @param total
	 * @param text
	 */
	public void updateProgress(long current, long total, Spanned text)
	{
		// Unlike the two-argument form, this percent is not capped at 100 before it reaches the
		// bar.
		int progress = (int)((double)current / total * 100.0);			
		progressBar.setProgress(progress);
		if(showTitle)
		{
			titleView.setText(text);
		}
	}		
}
