/*
 * Shows the restorable contacts in a list backed by DeleteContactAdapter; a back button closes the
 * screen.
 */
package me.ixvera.masks.contact;

import android.app.Activity;
import android.widget.ListView;

import me.ixvera.masks.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/*
 * 已删除联系人列表，可在此恢复联系人
 */
@EActivity(R.layout.friends_contact_add_or_black_list)
public class DeleteContactActivity extends Activity {

	@ViewById ListView contacts_list_view;
	@Bean DeleteContactAdapter adapter;
	
	@AfterViews public void afterView() {
		// The adapter loads its rows with the application context before it is attached, so the
		// list has data on first draw.
		adapter.initData(getApplicationContext());
		contacts_list_view.setAdapter(adapter); 
	}

	/**
	 * 返回
	 */
	@Click
	public void btn_back() {
		finish();
	}

}
