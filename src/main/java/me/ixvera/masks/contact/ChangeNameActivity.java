/*
 * Lets the user rename a contact, identified by the phone extra, in a small dialog-style screen.
 * The name field starts with the current name and the cursor at its end. OK with a non-blank entry
 * hands the text to a background task. That task updates the local contact row, raises
 * Consts.contactChange and posts the new name to the server before closing. Cancel just closes.
 */
package me.ixvera.masks.contact;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import me.ixvera.masks.Consts;
import me.ixvera.masks.R;
import me.ixvera.masks.Utils;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.dialog_change_name)
public class ChangeNameActivity extends Activity {

	@ViewById Button cancel, ok;
	@ViewById EditText new_name;
	
	@Extra String phone, name;
	
	@AfterViews public void afterView() {
		new_name.requestFocus();
		if(name != null) {
			new_name.setText(name);
			// The cursor is placed after the last character so typing appends to the old name
			// instead of replacing it.
			new_name.setSelection(name.length());
		}
	}
	
	@Click({R.id.cancel, R.id.ok}) public void buttonClick(View v) {
		switch(v.getId()) {
		case R.id.cancel :
			finish();
			break;
			
		case R.id.ok :
			String s = new_name.getText().toString();
			// A name of only spaces is ignored and the screen stays open; otherwise the untrimmed
			// text is saved.
			if(s.trim().length() > 0) {
				postName(s);
			}
			break;
		}
	}
	
	@Background public void postName(String s) {
		try {
			// If no contact has this phone, nothing is saved or sent, but the screen still closes.
			Contact cnt = ContactDAO.findByPhone(phone);
			if(cnt != null) {
				cnt.setName(s);
				DAOBase.update(cnt);
				Consts.contactChange = true;
				
				// The local row and the change flag are updated before the request, so they stay
				// changed even if the post throws; an exception also skips finish(), leaving the
				// screen open.
				HttpUtil.post("contact/rename.json", "mobile=" + phone + "&name=" + Utils.encode(s));
			}
			finish();
		} catch(Exception e) {e.printStackTrace();}
	}

}
