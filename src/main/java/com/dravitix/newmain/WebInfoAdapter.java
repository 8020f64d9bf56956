/*
 * Shows web items in a list where each row holds `columns` (2) items, so the adapter count is
 * rows, not items. getView gathers the row's items into objs, reuses or builds a TabZeroBView,
 * binds each filled slot, and hides trailing slots of a partial last row. Selection lives on each
 * item's check flag and is mirrored in checkedCount, which setItems, setAllChecked and the
 * checkbox listeners keep in step; while any item is checked, tapping a card toggles its checkbox
 * instead of opening it. A red dot marks items whose activity total exceeds the total last stored
 * for them in PreferenceStore.
 */
package com.dravitix.newmain;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitix.R;
import com.dravitix.TabZeroBView;
import com.dravitix.cloud.WebBrowsActivity;
import com.dravitix.myresources.FriendActions;
import com.app.share.AppState;
import com.app.share.DataBean;
import com.app.share.DateUtil;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.PreferenceStore;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面显示的适配器，每行显示多项
 */
  
public class WebInfoAdapter extends BaseAdapter {
    
    
  /**
   * Scratch value rewritten on every getView call; it carries nothing from one call to the next.
   */
  private int  index  =  0 ;
  /**
   * Number of filled slots in the row being bound, e.g. 5 items, row 2: slot 0 reads index 4, slot
   * 1 would read index 5 >= 5, so visibleCount becomes 1.
   */
  private  int  visibleCount  =  2 ;
  private  int  columns  =  2 ;
  /**
   * Rows needed to show every item, i.e. size divided by columns rounded up: 5 items give 5/2 = 2
   * plus 1 for the remainder, so 3 rows; 0 items give 0.
   */
  private  int  rowCount  =  0 ;
  private  int  slot  =  0 ;
  
  private  boolean  selectMode  =  false ;
  /**
   * Count of items whose check flag is true; it decides whether card taps select or open.
   */
  private  int  checkedCount  =  0 ;
  
  private  String  keyPrefix  =  "webid_";
  /**
   * Stores, per key keyPrefix plus item Id, the activity total seen when the item was last opened.
   */
  private PreferenceStore countStore = null;

  /**
   * Index 0 holds the stored activity total, index 1 the item's current total (admires + treads +
   * comments + signals).
   */
  private  int[]  counts  =  new int[2] ;
  private  boolean  showPop  =  false ;
  private  boolean  showUser  =  true ;
  private  int  visibility  =  View.VISIBLE ;

    private Context context;
    private ImageLoader imageLoader;
    private List<DataBean.WebInfo> items;

    
    public WebInfoAdapter(List<DataBean.WebInfo>  items, ImageLoader  imageLoader, Context  context)
    {
      this.countStore = new PreferenceStore(context);     
      this.imageLoader = imageLoader;
      this.items = items;
      this.context = context;
      
      // A null list leaves rowCount at 0, so the list shows no rows.
      if ( this.items != null )
      {
    	this.rowCount  =  this.items.size()/ this.columns ;
    	if (this.items.size() > 0 && this.items.size() % this.columns > 0)
  			this.rowCount++ ;
      }           

    }

    @Override
    public int getCount() {
        return this.rowCount;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

	@Override
	public long getItemId(int position) {
		return position;
	}
   
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TabZeroBView view = null;
		
		// Slots past visibleCount stay null; the binding loop stops at visibleCount, so they are
		// never read.
		final DataBean.WebInfo[]  objs  =  new DataBean.WebInfo[ this.columns ] ;
		
		this.visibleCount  =  this.columns ;
		this.slot  =  0 ;
		
		while (slot < this.columns)
		{
		   // Maps row and slot to an absolute item index, e.g. position 1 with 2 columns reads
		   // items 2 and 3.
		   index  =  this.columns * position + slot ;
		   if ( index >= items.size() )
		   {
			  this.visibleCount  =  slot ;
			  break ;
		   }
		     		   
		    objs[slot]  =  items.get(index) ;
		    
		    slot  ++ ;
		}
	    
		
        if (convertView == null) {
        		   		     
		   // The click hooks are overridden only when a new row view is built; recycled views keep
		   // these same hooks and read itemIndexes refreshed on each bind.
		   view = new TabZeroBView(context){
			   
		     @Override
		     protected void  onRootClick(int  subpos)
		     {
				 // itemIndexes holds the absolute item index set during binding, so clicks resolve
				 // to the item and not the row slot.
				 final int index = this.itemIndexes[subpos] ;
			     
			     // While any item is checked, a tap routes through the checkbox so the listener
			     // below updates check and checkedCount.
			     if ( checkedCount > 0 )  //有选中项时切换选中状态
				 {
					  this.checkBoxes[subpos].performClick() ;  				  				                  
				 }
			     else
			     {
				  Intent  intent = null ;
				  RelativeLayout  panel = this.redPanels[subpos] ;
				    // Opening an item with a red dot hides it and stores the current total, so
				    // later binds compare against it and keep the dot hidden until the total grows
				    // again.
				    if ( panel.getVisibility() == View.VISIBLE )
				    {
				       panel.setVisibility(View.INVISIBLE) ;			      			     
				       counts[1]  =  items.get(index).AdmireNum +  items.get(index).TreadNum +  items.get(index).CommentNum + items.get(index).SignalrNum ;
				       countStore.putInt(keyPrefix+items.get(index).Id, counts[1]);
				    }
				    
				   String  url  =  HttpApi.showPageUrl+items.get(index).Id ;
				    
				    // Items with SendStatus 0 get the current user's id appended to the page URL.
				    if ( items.get(index).SendStatus  ==  0 )
				      url  =  url  +"&userid="+AppState.currentUser.Id ;
				    
					 intent=  new Intent(WebInfoAdapter.this.context, WebBrowsActivity.class);
					 intent.putExtra("URL", url);
					 intent.putExtra("ISSTATUS", true);
					 WebInfoAdapter.this.context.startActivity(intent);			     
			     } 	
			   }
		        
		     @Override
		     protected void  onAddClick(int subpos)
		     {
		       final int   index  =  this.itemIndexes[subpos] ;		  
			   final TextView  addButton  =  this.addButtons[subpos] ;
			   
				 // An empty session entry 1 is treated as not logged in, and the follow is refused
				 // with a toast.
				 if ( FileUtils2.isEmpty(AppState.userSession[1][1]) )
					  Toast.makeText(WebInfoAdapter.this.context,  "当前用户未登录!", Toast.LENGTH_SHORT).show();
				 else
				 {
					 if ( items.get(index).IsFollow == 0 )
					 {
						 new FriendActions()
						 {
							
							// When FriendActions runs refresh, the item is marked followed and the
							// button hidden at once; notifyDataSetChanged then rebinds, where
							// bindFollowButton keeps it hidden.
							@Override
							protected void refresh() 
							{
								 items.get(index).IsFollow = 1 ;										    			    						    						    			
				    			 addButton.setVisibility(View.INVISIBLE);
				    			 
				    			 notifyDataSetChanged()  ;
							}
							
						 }.followFriend(WebInfoAdapter.this.context, "", items.get(index).UserId);
									    			    				 
					 }
				 }		     		       
		     }		  			
		   
		   };   
		   
			// Checkbox listeners are attached only while creating a view, for every slot, because a
			// view created for a partial last row may be recycled for a full one.
			for ( int i=0 ;i< this.columns ; i++ )
			{
				view.checkBoxes[i].setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View clicked) 
					{
					   // The tag is the absolute item index set during binding, so a recycled
					   // checkbox updates the item currently shown.
					   int  itemIndex  =  (Integer) clicked.getTag()  ;
									
					   if (((CheckBox)clicked).isChecked())
					   {
						  items.get(itemIndex).check = true ;
						  
						  checkedCount  ++ ;
					   }	
					   else
					   {
						  items.get(itemIndex).check = false ;  
						  
						  checkedCount  -- ;
					   }
					   
	
					   // Subclass hook, e.g. for showing how many items are selected.
					   onCheckedCountChanged(checkedCount) ;
					   
					   notifyDataSetChanged()  ;
					}
					});			
				
				
				// Consuming every touch and clicking only on ACTION_UP makes each tap toggle the
				// box exactly once through performClick, which the click listener above handles.
				view.checkBoxes[i].setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View touched, MotionEvent event) 
					{
						if ( event.getAction()  ==  MotionEvent.ACTION_UP )
						{
							touched.performClick()  ;		
						}
						
						return true;
					}
				});
				
			}																   
		   
		}
		else
		view = (TabZeroBView) convertView;
				
					  
	    // Only filled slots are bound; unfilled slots of a recycled view keep stale content but
	    // are hidden by the loop further down.
	    for ( int i=0 ; i< this.visibleCount; i++ )
	    { 
		  view.titles[i].setText(objs[i].Title); 
		  view.twoTitles[i].setText(objs[i].TwoTitle);  	    
		  view.numbers[i].setText(String.format("浏览数:%d",objs[i].BrowsNum)); 
		  view.dates[i].setText(DateUtil.normalizeDate(objs[i].UpdateTime));
	    		    
	     String  path  =  objs[i].CoverImg ;
	     		   
	     // A null or empty cover path falls back to the default cover image.
	     if ( !(  path  ==  null  ||  path.equals("") ) )
         {			    	
		   path  =  HttpApi.getFileThumbUrl(objs[i].UserId, path) ;		  
		    try 
		    {				    	   
		      // If the image loader throws, the default cover is shown instead.
		      imageLoader.displayImage( path, view.headerImages[i] ); 
			}
		  catch (Exception ex) 
		  {
			    	view.headerImages[i].setImageDrawable(context.getResources().getDrawable(R.mipmap.defaultcover));
		  }	 
		    
         }
		 else
		 {
			  view.headerImages[i].setImageDrawable(context.getResources().getDrawable(R.mipmap.defaultcover));
		 }
	 
	     // When user info is hidden the whole user panel is GONE, so its follow button and name
	     // need no binding.
	     if (  showUser  )
	     {
		   path  =  objs[i].HDpic ;
		 		    
		   if ( !(  path  ==  null  ||  path.equals("") ) )
	       {
			   path  =  HttpApi.getHeaderFileUrl(objs[i].UserId, path)  ;
			  
		      imageLoader.displayImage(path, view.userImages[i]);		
		   }

		  view.userNames[i].setText(objs[i].UserName);				  
		  this.bindFollowButton(view.addButtons[i], objs[i].IsFollow)	 ;
		  view.userPanels[i].setVisibility(View.VISIBLE)  ;
					
	    }
	    else
	    {
		  view.userPanels[i].setVisibility(View.GONE)  ;				  
	    }
	    
	    if ( !this.selectMode )
		{	  
		  view.checkBoxes[i].setVisibility(View.INVISIBLE)  ;		 	  
		}
	    else
		{
		  view.checkBoxes[i].setVisibility(View.VISIBLE)  ;	  
		} 
	    
	    // The checkbox state comes from the item, not from whatever a recycled view last showed.
	    view.checkBoxes[i].setChecked( objs[i].check )  ;
		view.checkBoxes[i].setTag(this.columns * position + i ) ;
			    	    
									
		//是否显示小红点
	   counts[0]  =  countStore.getInt(keyPrefix+objs[i].Id) ;
	   // Example: stored total 3, current total 5, so 5 > 3 shows the red dot; equal totals hide
	   // it.
	   counts[1]  =  objs[i].AdmireNum +  objs[i].TreadNum +  objs[i].CommentNum + objs[i].SignalrNum ;
	   
	    if (  counts[1]  >  counts[0] )
		 view.redPanels[i].setVisibility(View.VISIBLE)  ;
	    else
		 view.redPanels[i].setVisibility(View.INVISIBLE)  ;
		 	 
	    // The pop badge needs both the showPop switch and a positive PopNum.
	    if (  this.showPop  &&  objs[i].PopNum > 0 )
	    {
	     view.popImages[i].setVisibility(View.VISIBLE)  ;
	    }
	    else {
	     view.popImages[i].setVisibility(View.INVISIBLE)  ;	
		}
	    
	    // Read by onRootClick and onAddClick to reach the tapped item.
	    view.itemIndexes[i]  =   this.columns * position + i ;
	  	    
		}
	     
	    //rootpanels 设置可见性
	    for ( int i=1 ; i< this.columns; i++ )
	    {
	      
	      // Slot 0 is never hidden, as every counted row holds at least one item; for the last row
	      // of 5 items visibleCount is 1, so slot 1 becomes INVISIBLE and still keeps its width.
	      if (  i  <  this.visibleCount )
	       this.visibility  =  View.VISIBLE ;
	      else
	       this.visibility  =  View.INVISIBLE ;
	
	      view.rootPanels[i].setVisibility(this.visibility)  ;
	   }
		
		return view ;		
     
     }	
	


    /**
     * 设置items并刷新表格的视图
     *
     * @param items
     */
    public void setItems(List<DataBean.WebInfo> items) {
    	   	
    	// Reset first so a null list leaves no rows from the previous list.
    	rowCount  =  0 ;
    	
        this.items = items;
        // The checked count follows the new list's items.
        checkedCount  =  0 ;
        
        if ( this.items != null )
        {
        	this.rowCount  =  this.items.size()/ this.columns ;
        	if (this.items.size() > 0 && this.items.size() % this.columns > 0)
      			this.rowCount++ ;
        	// Recounts checks from the new items' flags so checkedCount matches items that arrive
        	// already checked.
        	for ( int i=0 ;i< this.items.size() ; i++ )
        	 if ( this.items.get(i).check )
        	  checkedCount  ++ ;
        }   	
        
        
        // Invalidated rather than changed, since the whole list has been replaced.
        notifyDataSetInvalidated();
    }
   
    
    public void appendItems(List<DataBean.WebInfo> objs)
    {
	       this.items.addAll(objs) ;   
		   
	  	   rowCount  =  0 ;
	       if ( this.items != null )
	       {
	    	int  size = 	this.items.size();
	    	
	    	// Row count is recomputed from the full list after the append, with the same round-up
	    	// as the constructor.
	    	this.rowCount  =  size/ this.columns ;
	       
	        if (size > 0 && size % this.columns > 0)
	      			this.rowCount++ ;
	    	   
	       }
		   
				notifyDataSetChanged()  ;
    }
          
    
    /**
     * Sets every item's flag and the count together; returns total when selecting all, otherwise
     * 0.
     */
    public  int   setAllChecked(boolean  select)
    {
    	int  total  =  items.size() ;
    	
    	for ( int i=0 ;i<total ; i++ )
    	 items.get(i).check  =  select ;
    	
    	if ( select )
    	{
    	  this.checkedCount = total ;
    	}
    	else
    	  this.checkedCount  =  0 ;
	
    	notifyDataSetChanged()  ;
    	
    	return  this.checkedCount ;
    }
  

    public List<DataBean.WebInfo>   getCheckedItems()
    {
    	List<DataBean.WebInfo>  objs  =  null  ;
    	
    	 // Returns null, not an empty list, when nothing is checked.
    	 if ( this.checkedCount  >  0 )
    	  {	 
    	    objs  =  new ArrayList<DataBean.WebInfo>() ;
    	    
    	    int  total  =  items.size() ;
    	
    	     for ( int i=0 ;i<total ; i++ )
    	     {
    	        if ( items.get(i).check )
    	         objs.add(items.get(i))  ;
    	     }
    		
    	 }
    	 
    	 return objs  ;
    }
  
    
    /**
     * Empty by default; subclasses override it to react to selection changes.
     */
    protected void  onCheckedCountChanged(int  cnt)
    {

    }
    
    /**
     * Takes effect on the next bind; no refresh is triggered here.
     */
    public  void  setSelectMode(boolean  yes)
    {
    	this.selectMode  =  yes ;
    }
    
    public  void  setShowPop(boolean  yes)
    {
    	this.showPop  =  yes ;
    }
    
    public  void  setShowUser(boolean  yes)
    {
    	this.showUser  =  yes ;
    }
	    
	    /**
	     * The follow button is hidden when no user is logged in or the item is already followed
	     * (IsFollow 1).
	     */
	    private void bindFollowButton(TextView addButton, int isFollow)
	    {
	    	if ( FileUtils2.isEmpty(AppState.userSession[1][1]) || isFollow == 1 )
			  addButton.setVisibility(View.INVISIBLE) ;
		    else
			  addButton.setVisibility(View.VISIBLE) ;	
	    }
}
