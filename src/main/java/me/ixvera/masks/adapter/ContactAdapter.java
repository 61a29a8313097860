/*
 * Binds a list of Contact items to rows inflated from the layout resource given to the
 * constructor, and draws a letter header above the first contact of each sortLetters group. Only
 * when that resource is R.layout.invite_all_friends_item does each row also get a checkbox and an
 * invite control. The checkbox adds or removes the contact's phone in selectPhones, and the invite
 * control hands the contact to Utils.smsInviteFriend. Both click handlers use the public activity
 * field, so it has to be set before any row can be clicked.
 */
package me.ixvera.masks.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;

import me.ixvera.masks.R;
import me.ixvera.masks.Utils;
import me.ixvera.masks.contact.InviteContactListActivity;
import me.ixvera.masks.data.Contact;

public class ContactAdapter extends ArrayAdapter<Contact> {
	private int resource;
	/**
	 * Created only for the invite layout and left null otherwise; every read and write of it sits
	 * behind the same layout check. It is keyed by phone, so a selection survives row recycling.
	 */
	public HashSet<String> selectPhones;
	public InviteContactListActivity activity;

	public ContactAdapter(Context context, int textViewResourceId,
			List<Contact> friendList) {
		super(context, textViewResourceId, friendList);
		resource = textViewResourceId;
		if (resource == R.layout.invite_all_friends_item) {
			selectPhones = new HashSet<String>();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Contact contact = getItem(position);

		LinearLayout view;
		if (convertView == null) {
			view = (LinearLayout) LayoutInflater.from(getContext()).inflate(
					resource, null);
		} else {
			view = (LinearLayout) convertView;
		}
		view.setTag(contact);

		TextView name = (TextView) view.findViewById(R.id.name);
		RelativeLayout sortKeyLayout = (RelativeLayout) view
				.findViewById(R.id.sort_key_layout);
		TextView sortKey = (TextView) view.findViewById(R.id.sort_key);

		View di_hi = view.findViewById(R.id.di_hi);

		name.setTag("namme" + contact.phone);
		name.setText(contact.name);
		Contact preContact = null;
		if (position != 0) {
			preContact = getItem(position - 1);
		}
		// Header rule, traced: previous "A" and current "B" shows the header; previous "A" and
		// current "A" hides it; a previous item with null sortLetters also hides it, whatever the
		// current letter. Both branches set visibility because a recycled row keeps whatever its
		// last binding left.
		if (position == 0
				|| (preContact != null && preContact.sortLetters != null && !preContact.sortLetters
						.equals(contact.sortLetters))) {
			sortKey.setText(contact.sortLetters);
			sortKey.setVisibility(View.VISIBLE);
			sortKeyLayout.setVisibility(View.VISIBLE);
		} else {
			sortKey.setVisibility(View.GONE);
			sortKeyLayout.setVisibility(View.GONE);
		}

		if (contact.state == 2) {
			return null;
		} else {
			view.setVisibility(View.VISIBLE);
			di_hi.setVisibility(View.GONE);

			if (resource == R.layout.invite_all_friends_item) {
				final CheckBox checkBox = (CheckBox) view
						.findViewById(R.id.friend_choosed);
				TextView to_invite = (TextView) view
						.findViewById(R.id.to_invite);

				checkBox.setTag(contact.phone);

				// The checked state comes from selectPhones rather than from the recycled view, so
				// a row scrolled back into view shows the stored choice.
				if (selectPhones.contains(contact.phone)) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}

				// Listeners are reattached on every bind so that they capture this position's
				// contact, not the one the recycled view last showed.
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {

						// an invitation sent recently cannot be selected again
						if (contact.smsInvite > 0
								&& (System.currentTimeMillis() - contact.smsInvite) < 62400000L) {
							Toast.makeText(activity.getApplicationContext(),
									"邀请已发出，等待回应", Toast.LENGTH_SHORT)
									.show();
							
							
							// Unchecking here means the isChecked test below sees false and
							// removes the phone, so a contact inside the invite window never stays
							// in selectPhones.
							checkBox.setChecked(false);
						} 

						String phone = v.getTag().toString();
						if (((CheckBox) v).isChecked()) {
							selectPhones.add(phone);
						} else {
							selectPhones.remove(phone);
						}

					}
				});
				to_invite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {

						// This is the same window test as the checkbox uses: a non-zero smsInvite,
						// read as milliseconds, that is less than 62400000 ms before now blocks a
						// resend.
						if (contact.smsInvite > 0
								&& (System.currentTimeMillis() - contact.smsInvite) < 62400000L) {
							Toast.makeText(activity.getApplicationContext(),
									"邀请已发出，等待回应", Toast.LENGTH_SHORT)
									.show();
							
							
						} else {
							sendms(contact, activity);
						}
					}
				});
			}
		}
		return view;
	}

	public void sendms(Contact contact, Activity activity) {
		Utils.smsInviteFriend(contact, activity);
	}
}
