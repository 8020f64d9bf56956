/*
 * Hosts a two-page ViewPager with the uploaded-file and downloaded-file fragments, a sliding tab
 * underline, and three bottom buttons (delete, start, pause). The buttons act on the checked rows
 * of the page that currentTab points at. Fragments report checked counts through their listeners
 * into updateSelectionTitle. Buttons and tab changes drive selection through updateSelectionMode,
 * which calls the current fragment's selectAll. initViews must run after setContentView; it builds
 * the fragments, pager and listeners before the initialized flag lets tab switches clear
 * selections.
 */
package com.dravitix.updown;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitix.R;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.AppState;
import com.app.share.CustomDialog;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;

import java.util.ArrayList;
import java.util.List;

public class UpDownActivity extends FragmentActivity implements View.OnClickListener , View.OnTouchListener
{
	private ViewTitle titleBar; //标题
	private TextView checkButton; //多选按钮
	private TextView clearButton; //清空按钮
	private ViewPager viewPager; //页面切换
	private FragmentPagerAdapter pagerAdapter; //viewPager适配器	
	private List<Fragment> fragments; //fragment队列
	private UpDownOneActivity oneFragment; //已上传
	private UpDownTwoActivity twoFragment; //已下载
	
	private TextView tabLine; //导航线
	private int tabWidth; //导航线宽度
	private int currentTab = 0; //当前选择页	
	/**
	 * Only index 0 (the default title) and index 2 (the count format) are filled in initViews; the
	 * other two slots stay null.
	 */
	private String[] titles = new String[4];
	
	private int tabCount = 2; //导航按钮数量
	/**
	 * Field initializers run in order, so tabCount and buttonCount are already set when these
	 * arrays are sized.
	 */
	private TextView[] tabTitles = new TextView[tabCount]; //导航标题按钮数组
	private int buttonCount = 3; //底部按钮数量
	/**
	 * Indexed [button][state]: state 0 is the released icon and state 1 the pressed icon; button
	 * order follows buttonIds.
	 */
	private Drawable[][] buttonDrawables = new Drawable[buttonCount][2]; //底部按钮图标
	private int[] tabColors = new int[2]; //底部按钮颜色
	private int[] buttonIds = new int[buttonCount]; //底部按钮数组
	
	private boolean initialized = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LaunchChecker.getInstance().checkLaunch(this);
		setContentView(R.layout.activity_updown);
		
		//设置状态栏颜色
		StatusBarUtil.setStatusBarColor(this, this.getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);
		
		initViews();
	}
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.updown_tab_title1 : //已上传
				selectTab(0);
			break;
			case R.id.updown_tab_title2 : //已下载
				selectTab(1);
			break;
			case R.id.updown_delete : //删除
			{
				//提醒用户
				CustomDialog.messageBox
				(
					UpDownActivity.this, new String[]{"提示", "你确定要删除当前选择(已停止)项吗?", "确定", "取消"},
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int button)
						{
							dialog.dismiss();
							// Delete, start and pause all act on the fragment of the page now
							// shown, then clear the checks there.
							if(currentTab == 0)
							{
								oneFragment.deleteSelected();
							}
							else if(currentTab == 1)
							{
								twoFragment.deleteSelected();
							}
							
							updateSelectionMode(false);
						}
					}
				);					
			}
			break;
			case R.id.updown_start : //继续传输
			{
				// The button comments say true resumes and false pauses the checked transfers;
				// either way the checks are cleared afterwards.
				if(currentTab == 0)
				{
					oneFragment.setEditMode(true);
				}
				else if(currentTab == 1)
				{
					twoFragment.setEditMode(true);
				}				
				updateSelectionMode(false);
			}
			break;
			case R.id.updown_pause : //暂停传输
			{
				if(currentTab == 0)
				{
					oneFragment.setEditMode(false);
				}
				else if(currentTab == 1)
				{
					twoFragment.setEditMode(false);
				}
				
				updateSelectionMode(false);				
			}
			break;
			case R.id.updown_check : //多选
				updateSelectionMode(true);
			break;
			case R.id.updown_clear : //清空
				updateSelectionMode(false);
			break;
		}		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// ACTION_UP picks state 0 (released icon, main_tab_font color) and ACTION_DOWN picks state
		// 1 (pressed icon, main_base color); any other action, such as a move, leaves the button
		// as it is.
		int buttonIndex = -1;
		int iconIndex = -1;
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			iconIndex = 0;
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			iconIndex = 1;
		}
		else
		{
			return false;
		}
		
		buttonIndex = findButtonIndex(v.getId());
		if(buttonIndex>=0)
		{
			// Each ImageView child gets the state icon and each TextView child the state color, so
			// the pressed look covers the whole button layout.
			RelativeLayout buttonLayout = findViewById(buttonIds[buttonIndex]);
			for(int n = 0; n < buttonLayout.getChildCount(); n++)
			{
				if(buttonLayout.getChildAt(n) instanceof ImageView)
				{
					ImageView iconView = (ImageView)buttonLayout.getChildAt(n);
					iconView.setImageDrawable(buttonDrawables[buttonIndex][iconIndex]);
				}
				if(buttonLayout.getChildAt(n) instanceof TextView)
				{
					TextView textView = (TextView)buttonLayout.getChildAt(n);
					textView.setTextColor(tabColors[iconIndex]);
				}
			}
		}
		
		// Returning false leaves the event unconsumed, so the click listener on the same view
		// still receives the tap.
		return false;
	}
	/**
	 * Scans buttonIds in order and returns -1 for a view that is not a bottom button; onTouch then
	 * restyles nothing.
	 */
	private int findButtonIndex(int findId)
	{
		int index = -1;
		for(int n = 0; n < buttonCount; n++)
		{
			if(findId == buttonIds[n])
			{
				index = n;
				break;
			}
		}		
		return index;
	}
	
	private void initViews()
	{
		//初始化界面
		titles[0] = "文件传输";
		titles[2] = "已选中 %d 项";
		
		titleBar = findViewById(R.id.updown_title);
		titleBar.setText(titles[0]);
		
		checkButton = findViewById(R.id.updown_check);
		checkButton.setOnClickListener(this);
		checkButton.setVisibility(View.INVISIBLE);
		clearButton = findViewById(R.id.updown_clear);
		clearButton.setOnClickListener(this);
		clearButton.setVisibility(View.INVISIBLE);
		
		viewPager = findViewById(R.id.updown_viewpager);
		// With two pages, a limit of 2 keeps both fragments alive while the other page is shown.
		viewPager.setOffscreenPageLimit(tabCount);
		tabLine = findViewById(R.id.updown_tab_line);
		// For example, a screen width of 1080 gives 540, which is both the underline's width and
		// how far it moves per page.
		tabWidth = AppState.screenMetrics[0] / tabCount;
		tabLine.getLayoutParams().width = tabWidth;
		
		buttonIds[0] = R.id.updown_delete;
		buttonIds[1] = R.id.updown_start;
		buttonIds[2] = R.id.updown_pause;
		for(int n = 0; n < buttonCount; n++)
		{
			findViewById(buttonIds[n]).setOnClickListener(this);
			findViewById(buttonIds[n]).setOnTouchListener(this);
		}		
		buttonDrawables[0][0] = this.getResources().getDrawable(R.mipmap.file_t_del1); 
		buttonDrawables[0][1] = this.getResources().getDrawable(R.mipmap.file_t_del2); 
		buttonDrawables[1][0] = this.getResources().getDrawable(R.mipmap.file_t_start1); 
		buttonDrawables[1][1] = this.getResources().getDrawable(R.mipmap.file_t_start2); 
		buttonDrawables[2][0] = this.getResources().getDrawable(R.mipmap.file_t_pause1);
		buttonDrawables[2][1] = this.getResources().getDrawable(R.mipmap.file_t_pause2);
		tabColors[0] = this.getResources().getColor(R.color.main_tab_font);
		tabColors[1] = this.getResources().getColor(R.color.main_base);
		
		tabTitles[0] = findViewById(R.id.updown_tab_title1);
		tabTitles[0].setOnClickListener(this);
		tabTitles[1] = findViewById(R.id.updown_tab_title2);
		tabTitles[1].setOnClickListener(this);		
		tabTitles[0].setTextColor(this.getResources().getColor(R.color.main_base));
	
		//fragment活动
		fragments = new ArrayList<Fragment>();
		oneFragment = new UpDownOneActivity();
		oneFragment.setSelectionListener(new UpDownOneActivity.SelectionListener()
		{
			@Override
			public void onSelectionChanged(int selectedCount)
			{
				updateSelectionTitle(selectedCount);
			}
		});		
		
		twoFragment = new UpDownTwoActivity();
		twoFragment.setSelectionListener(new UpDownTwoActivity.SelectionListener()
		{
			@Override
			public void onSelectionChanged(int selectedCount)
			{
				updateSelectionTitle(selectedCount);
			}
		});	
		fragments.add(oneFragment);
		fragments.add(twoFragment);
		
		//绑定适配器
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager())
		{
		    @Override
		    public Fragment getItem(int position)
		    {
		        return fragments.get(position);
		    }
		     
		    @Override
		    public int getCount()
		    {
		        return fragments.size();
		    }
		};
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
		    float translation = 0;
		    @Override
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		    {
		        // For example, with tabWidth 540, position 0 and offset 0.5, the line moves to
		        // 270. When the scroll settles the offset is 0, and the line sits at exactly
		        // position times width.
		        translation = tabWidth*position+tabWidth*positionOffset;
		        if (positionOffset == 0)
		        {
		            translation = tabWidth*position;
		        }
		        tabLine.setTranslationX(translation);
		    }
		 
		    @Override
		    public void onPageSelected(int position)
		    {
		        selectTab(position);
		    }
		 
		    @Override
		    public void onPageScrollStateChanged(int state)
		    {

		    }
		});		
		// Opens the page from the "page" extra, defaulting to 0. The fragments have not reached
		// onActivityCreated yet, so the adapters their selectAll uses do not exist; the flag stays
		// false until after this call.
		selectTab(getIntent().getIntExtra("page", 0));
		// 初始切页(含其触发的onPageSelected)不清选择，此后切换标签才清除
		initialized = true;
	}
	
	/**
	 * Colors the chosen title main_base and the other main_tab_font, then turns the pager to the
	 * page.
	 */
	private void selectTab(int index)
	{
		for(int x = 0; x< tabCount; x++)
		{
		    if(x == index)
		    {
		        tabTitles[x].setTextColor(this.getResources().getColor(R.color.main_base));
		    }
		    else
		    {
		        tabTitles[x].setTextColor(this.getResources().getColor(R.color.main_tab_font));
		    }
		}
		viewPager.setCurrentItem(index);
		
	    // Runs while currentTab still holds the old index, so the checks on the page being left
	    // are cleared before currentTab moves.
	    if(initialized)
	    {
	    	updateSelectionMode(false);
	    }
	    
	    //设置当前索引号
	    currentTab = index;
	}
	/**
	 * A count of 1 shows the check and clear buttons, and 0 hides them and restores the default
	 * title. Any other count only rewrites the text; for example, 3 fills the format with 3.
	 */
	private void updateSelectionTitle(int selectedCount)
	{
		if(selectedCount == 1)
		{
			clearButton.setVisibility(View.VISIBLE);
			checkButton.setVisibility(View.VISIBLE);
			titleBar.setText(String.format(titles[2], selectedCount));
		}
		else if(selectedCount == 0)
		{
			clearButton.setVisibility(View.INVISIBLE);
			checkButton.setVisibility(View.INVISIBLE);
			titleBar.setText(titles[0]);
		}
		else
		{
			titleBar.setText(String.format(titles[2], selectedCount));
		}
	}
	
	/**
	 * 更新选择状态
	 * @param mode
	 */
	private void updateSelectionMode(boolean mode)
	{
		int selectedCount = 0;
		if(currentTab == 0)
		{
			selectedCount = oneFragment.selectAll(mode);
		}
		else if(currentTab == 1)
		{
			selectedCount = twoFragment.selectAll(mode);
		}		
		if(mode)
		{
			titleBar.setText(String.format(titles[2], selectedCount));
		}
		else
		{
			if(!mode && !titleBar.getText().equals(titles[0]))
			{
				clearButton.setVisibility(View.INVISIBLE);
				checkButton.setVisibility(View.INVISIBLE);				
				titleBar.setText(titles[0]);
			}
		}
	}
}
