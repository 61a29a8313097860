/*
 * A footer for the reply list with three states set by its caller: hidden (haveNoData, buildView),
 * a tappable "load more" hint (havemoreData), and a spinner while loading (loadData).
 * TopicReplyListView's click listener reads the visibility of `all` and of the hint to decide
 * whether a tap should start a load.
 */
package me.ixvera.masks.friends.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.ixvera.masks.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@SuppressLint("ShowToast")
@EViewGroup(R.layout.xlistview_footer)  
public class ReplyListFooter extends LinearLayout {  
   
    @ViewById  
	public TextView xlistview_footer_hint_textview;  
    @ViewById  
    public ProgressBar xlistview_footer_progressbar;  
    @ViewById  
    public LinearLayout all;

    public ReplyListFooter(Context context) {  
        super(context);
    }
    
    public void haveNoData(){
    	all.setVisibility(View.GONE);
    }
    
    public void havemoreData(){
    	all.setVisibility(View.VISIBLE);
    	xlistview_footer_progressbar.setVisibility(View.GONE);  
    	xlistview_footer_hint_textview.setText("点击加载更多回复!"); 
    	xlistview_footer_hint_textview.setVisibility(View.VISIBLE);
    }
    
    /**
     * The hint is hidden while loading, so the list's click listener ignores taps until
     * havemoreData shows the hint again.
     */
    public void loadData(){
    	all.setVisibility(View.VISIBLE);
        xlistview_footer_progressbar.setVisibility(View.VISIBLE);
    	xlistview_footer_hint_textview.setVisibility(View.GONE);
    }
    
    /**
     * This is the initial state: everything is hidden with the hint text preset. Nothing shows
     * until havemoreData or loadData makes `all` visible.
     */
    public void buildView(){
    	all.setVisibility(View.GONE);
    	xlistview_footer_progressbar.setVisibility(View.GONE);  
    	xlistview_footer_hint_textview.setText("点击加载更多回复!");
    	xlistview_footer_hint_textview.setVisibility(View.GONE);
    }
}
