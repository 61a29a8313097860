/*
 * Backs the message ListView with CharmMsg rows for one phone, loaded from CharmMsgDAO only when
 * init is asked to load. getView builds or reuses a CharmMsgItemView for each row, fills it with
 * the message, the owner flag and the contact, and tags it with its message.
 */
package me.ixvera.masks.charm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedList;

import me.ixvera.masks.Globals;
import me.ixvera.masks.daos.CharmMsgDAO;
import me.ixvera.masks.data.CharmMsg;
import me.ixvera.masks.data.Contact;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class CharmMsgAdapter extends BaseAdapter {
	
	@RootContext
	Context context;

	Contact contact;

	LinkedList<CharmMsg> CharmMsgs = new LinkedList<CharmMsg>();

	/**
	 * Set to true when the contact is the signed-in user; nothing resets it, so it stays true for
	 * this adapter once set.
	 */
	Boolean isMe = false;

	public void init(Contact contact, boolean isInitList) {
		this.contact = contact;
		initCharmMsgs(contact.phone, isInitList);
		if (Globals.mobile != null && contact.phone.equals(Globals.mobile)) {
			isMe = true;
		}
	}

	/**
	 * With isInitList false, the previous list is kept, which starts out empty.
	 */
	public void initCharmMsgs(String mobile, boolean isInitList) {
		if (isInitList) {
			CharmMsgs = CharmMsgDAO.findByPhone(mobile);
		}

	}

	@Override
	public int getCount() {
		// A null list from the DAO counts as empty.
		return CharmMsgs == null || CharmMsgs.size() <= 0 ? 0 : CharmMsgs.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CharmMsgItemView charmMsgItemView;
		if (convertView == null) {
			charmMsgItemView = CharmMsgItemView_.build(context);
		} else {
			charmMsgItemView = (CharmMsgItemView) convertView;
		}
		charmMsgItemView.buildView(CharmMsgs.get(position), isMe, contact, context);
		charmMsgItemView.setTag(CharmMsgs.get(position));
		return charmMsgItemView;
	}

}
