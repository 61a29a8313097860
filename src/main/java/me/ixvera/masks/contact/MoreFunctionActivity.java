/*
 * Gives the "more" screen a back button and an entry to the deleted-contacts list. The number of
 * contacts with deletion bit 2 set is counted once, when the views are bound. That count decides
 * whether the entry opens DeleteContactActivity_ or shows a toast.
 */
package me.ixvera.masks.contact;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import me.ixvera.masks.R;
import me.ixvera.masks.activity.BaseActivity;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.more_activity)
public class MoreFunctionActivity extends BaseActivity {
	
	@ViewById RelativeLayout black_list;
	@ViewById ImageView btn_back;
	int deleteCount;
	
	@AfterViews
	public void afterView(){
		// Counts rows with bit 2 set; for example, states 2 and 3 are counted but 1 is not.
		deleteCount = DAOBase.queryInt(Contact.class, 
				SqliteArguments.getDefaultArguments().setProjections("count(*)").setSelection("(state & 2) = 2"));
	}
	
	/**
	 * 返回
	 */
	@Click public void btn_back(){
		finish();
	}
	
	@Click public void black_list(){
		// The count is not refreshed in onResume, so it reflects the state when the views were
		// bound.
		if(deleteCount > 0) {
			startActivity(new Intent(this, DeleteContactActivity_.class));
		} else {
			toast("好友名单已被添加");
		}
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
