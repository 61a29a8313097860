/*
 * Renders one deleted contact in the restore list and restores it on tap. buildView stores the
 * contact as the button's tag and keeps the adapter. A tap first checks the network, then a
 * background task reads the tag and asks the server to undelete by phone. After that it clears the
 * deletion bit in the local state, refreshes the adapter and raises Consts.contactChange. Failures
 * are shown as toasts on the UI thread.
 */
package me.ixvera.masks.contact;

import android.content.ContentValues;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.ixvera.masks.Consts;
import me.ixvera.masks.R;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.NetUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.friends_contact_add_or_black_item)
public class DeleteContactView extends RelativeLayout {

	@ViewById TextView add_or_black_contact , name, number;
	DeleteContactAdapter adapter;
	
	public DeleteContactView(Context context) {
		super(context);
	}
	
	public DeleteContactView(Context con , AttributeSet attrs){
		super(con , attrs);
	}
	
	public void buildView(Contact contact,
			DeleteContactAdapter adapter) {
		// The adapter is kept so syncUnDelete can refresh the list after a restore.
		this.adapter = adapter;//syncUnDelete() 中的reQuery() 刷新列表
		
		// The contact is attached and text filled only when the button view is bound; the button
		// click later reads the contact back from this tag.
		if (add_or_black_contact != null) {
			add_or_black_contact.setTag(contact);
			name.setText(contact.name);
			number.setText(contact.phone);
		}
	}
	
	@Click void add_or_black_contact() {
		if(NetUtil.networkCheck()) {
			syncUnDelete();
		} else {
			toast("网络不可用，无法提交恢复，请在网络可用时再试！");
		}
	}
	
	@Background public void syncUnDelete() {
		try {
			Contact cnt = (Contact)add_or_black_contact.getTag();
			
			// The server call comes first, so if it throws, the local state is left unchanged and
			// a failure toast is shown.
			HttpUtil.post("contact/undelete.json", "mobile=" + cnt.phone);

			// Only bit 2 is cleared and other bits are kept; for example, state 3 becomes 1.
			cnt.state &= ~2;//清除删除标记
			ContentValues values = new ContentValues();
			values.put("state", cnt.state);
			// Every local row with this phone gets the new state value.
			DAOBase.update(Contact.class, values, SqliteArguments.getDefaultArguments().setSelection("phone=?").setSelectionArgs(cnt.phone));
			
			adapter.reQuery();

			Consts.contactChange = true;
		} catch(Exception e) {
			e.printStackTrace();
			toast("恢复失败。");
		}
	}
	
	/**
	 * Runs on the UI thread because syncUnDelete calls it from a background thread.
	 */
	@UiThread
	public void toast(String txt) {
		Toast.makeText(getContext(), txt, Toast.LENGTH_LONG).show();
	}
	
}
