/*
 * Shows the user's contacts who are registered, read from the local contact table, as a list
 * sorted by sort letter, with an A–Z touch bar that jumps to a letter section. A tap on a
 * registered contact offers an anonymous chat under a random nickname, or runs the block flow if
 * state bit 4 is set. A tap on an unregistered contact offers an SMS or share invite. A long press
 * offers rename or delete. Whenever a ContactEvent arrives, the list is rebuilt by re-running
 * afterViews, and a background role check shows or hides the rejection note.
 */
package me.ixvera.masks.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.Utils;
import me.ixvera.masks.activity.BaseActivity;
import me.ixvera.masks.adapter.ContactAdapter;
import me.ixvera.masks.api.BlockImpl;
import me.ixvera.masks.api.UserAPI;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.ContactService;
import me.ixvera.masks.utils.AppBaseUtil;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.RandomUtil;
import me.ixvera.masks.utils.RoleCheck;
import me.ixvera.masks.utils.ormlite.DAOBase;
import me.ixvera.masks.view.UMShare;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.contact_list)
public class PhoneContactListActivity extends BaseActivity implements
		OnClickListener {
	final static private String TAG = PhoneContactListActivity.class
			.getSimpleName();
	@ViewById
	ListView contacts_list_view;
	// loaded from the contact table in the database
	Cursor cursor;

	/**
	 * Maps a section index of alphabet to a row position by reading column 1 of cursor, so cursor
	 * has to stay open while the indexer is in use.
	 */
	private AlphabetIndexer indexer;

	Dialog dialog_act;
	Dialog unit_dialog;

	@ViewById
	TextView section_toast_text;
	@ViewById
	RelativeLayout section_toast_layout;
	@ViewById
	RelativeLayout top_bg;
	@Bean
	public UMShare umShare;
	@ViewById
	RelativeLayout rejection_note;
	/**
	 * Backing list shared by the adapter and RoleCheck; afterViews clears and refills it on every
	 * load.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	private ContactAdapter adapter;
	/**
	 * 27 sections with '#' at index 0, so 'A' is section 1; the touch bar maths and the indexer
	 * both rely on this order.
	 */
	private String alphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Starts at -1 so the first onScroll always records a position.
	 */
	private int lastFirstVisibleItem = -1;
	@ViewById
	Button alphabetButton;
	Dialog dialog;
	private Contact currentContact;
	View currentView;
	/**
	 * A value of 1 switches on the dialog-style theme and shows top_bg instead of adding the
	 * header row; the default is 0.
	 */
	@Extra
	int fromFound = 0;
	View moreFunction;
	TextView change_name;
	TextView delete;
	TextView phone_No;
	TextView btn_back;

	/**
	 * Inflates the header view once, so later refreshes reuse the same view and don't add a second
	 * header.
	 */
	@AfterInject
	public void initOneInject() {
		moreFunction = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.more_ly, null);
		moreFunction.findViewById(R.id.more_ly).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(PhoneContactListActivity.this,
								MoreFunctionActivity_.class));
					}

				});
		moreFunction.findViewById(R.id.invite_linearLayout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						// The dialog field is shared with the long-press dialog, so later dismiss
						// calls act on whichever dialog was created last.
						dialog = new Dialog(PhoneContactListActivity.this,
								R.style.Theme_CustomDialog);

						View view = LayoutInflater.from(
								getApplicationContext()).inflate(
								R.layout.dialog_invite, null);

						TextView um_invite = (TextView) view
								.findViewById(R.id.change_name);
						TextView contact_invite = (TextView) view
								.findViewById(R.id.delete);

						um_invite.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								openUmShare();
								dialog.dismiss();
							}
						});

						contact_invite.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								startActivity(new Intent(
										PhoneContactListActivity.this,
										InviteContactListActivity_.class));
								dialog.dismiss();
							}
						});

						dialog.setContentView(view);
						dialog.setCancelable(true);
						dialog.show();

					}
				});
		// contacts is still empty at this point; the checks after each load repeat it with real
		// rows.
		checkRole();
	}

	@Background
	void checkRole() {
		showCheckRoleResult(RoleCheck.checkContact(contacts));

	}

	@UiThread
	public void showCheckRoleResult(boolean isRole) {
		if (isRole) {
			rejection_note.setVisibility(View.GONE);

		} else {
			rejection_note.setVisibility(View.VISIBLE);

		}
	}

	@UiThread
	public void openUmShare() {
		if (dialog != null) {
			dialog.dismiss();
		}

		// Walks up to the top-most parent activity so the share UI is attached to it when this
		// activity is embedded in another.
		Activity activity = this;
		while (activity.getParent() != null)
			activity = activity.getParent();
		umShare.activity = activity;
		umShare.mController = umShare.getController();
		umShare.open();

	}

	@AfterViews
	void afterViews() {

		// Close errors are ignored because changeImpl may already have closed this cursor.
		try {
			if (cursor != null) {
				stopManagingCursor(cursor);
				cursor.close();
			}
		} catch (Exception e) {

		}
		if (dialog != null) {
			dialog.dismiss();
		}

		// Cleared first so that a refresh doesn't add the rows twice.
		contacts.clear();
		// Keeps rows with a userId, a state other than exactly 2 and a phone different from the
		// user's own number. They are ordered by sortLetters because AlphabetIndexer expects a
		// cursor sorted on its column.
		cursor = DAOBase.query(
				Contact.class,
				SqliteArguments
						.getDefaultArguments()
						.setProjections("name", "sortLetters", "userId",
								"phone", "state")
						.setSelection(
								"userId is not null and state!=2 and phone!=?")
						.setSelectionArgs(String.valueOf(Globals.mobile))
						.setOrder("sortLetters"));
		if (cursor.moveToFirst()) {
			do {
				// Column indices follow the projection order: name, sortLetters, userId, phone,
				// state.
				String name = cursor.getString(0);
				Contact c = new Contact();
				c.sortLetters = cursor.getString(1);
				c.userId = cursor.getLong(2);
				c.phone = cursor.getString(3);
				c.state = cursor.getInt(4);
				c.setName(name);
				contacts.add(c);
			} while (cursor.moveToNext());
		}

		adapter = new ContactAdapter(this, R.layout.contact_item, this.contacts);
		// The cursor stays open and managed rather than closed, because the indexer keeps reading
		// it.
		startManagingCursor(cursor);
		indexer = new AlphabetIndexer(cursor, 1, alphabet);

		setupContactsListView();
		setAlpabetListener();
	}

	// 通讯录改变刷新列表
	@Subscribe
	@UiThread(delay = 3000)
	public void change(ContactEvent event) {
		Log.i("Contact", "通讯录改变");
		changeImpl();
		// The contact list has just been refilled, so the rejection note is checked again against
		// it.
		checkRole();

	}

	/**
	 * hide() keeps the dialog object so it can be shown again; afterViews then closes the cursor a
	 * second time, and that error is ignored.
	 */
	public void changeImpl() {
		if (dialog != null) {
			dialog.hide();
		}
		if (cursor != null) {
			cursor.close();
		}
		afterViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (fromFound == 1) {
			setTheme(R.style.MyDialogStyle);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();

	}

	/**
	 * SETUP THE LISTVIEW
	 */
	private void setupContactsListView() {

		// The guard stops moreFunction being added again on each refresh. With fromFound 1 no
		// header is added, so this branch only toggles top_bg.
		if (contacts_list_view.getHeaderViewsCount() == 0) {
			if (fromFound == 1) {
				top_bg.setVisibility(View.VISIBLE);
			} else {
				contacts_list_view.addHeaderView(moreFunction);
				top_bg.setVisibility(View.GONE);
			}
		}
		// The header is added before setAdapter, which older Android versions require.
		contacts_list_view.setAdapter(adapter);

		checkRole();

		contacts_list_view
				.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(
							AdapterView<?> parent,
							View itemView,
							int position,
							long id) {

						// The row's tag is the Contact the adapter bound to it. The header row has
						// no tag, so a long-press on it opens nothing.
						if (itemView.getTag() == null) {
							return false;
						}
						currentContact = (Contact) itemView.getTag();
						currentView = itemView;
						String label;
						// Names longer than five characters are cut: "Alexander" with phone
						// "12345" gives "Alexa...12345", while "Ann" gives "Ann 12345".
						if (currentContact.name.length() > 5) {
							String textname = currentContact.name.substring(0,
									5);
							label = textname + "..." + currentContact.phone;
						} else {
							label = currentContact.name + " "
									+ currentContact.phone;
						}
						dialog = new Dialog(PhoneContactListActivity.this,
								R.style.Theme_CustomDialog);
						View view = LayoutInflater.from(
								getApplicationContext()).inflate(
								R.layout.dialog_contact_item_long_click,
								null);

						phone_No = (TextView) view.findViewById(R.id.phone_NO);
						change_name = (TextView) view
								.findViewById(R.id.change_name);
						delete = (TextView) view.findViewById(R.id.delete);
						phone_No.setText(label);

						// Both options go to this activity's onClick, which switches on the view
						// id and acts on currentContact.
						view.findViewById(R.id.change_name).setOnClickListener(
								PhoneContactListActivity.this);
						view.findViewById(R.id.delete).setOnClickListener(
								PhoneContactListActivity.this);
						dialog.setContentView(view);
						dialog.setCancelable(true);
						dialog.show();

						return true;

					}

				});

		contacts_list_view.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The header row has no Contact tag; a tap on it (its dividers) opens nothing.
				if (view.getTag() == null) {
					return;
				}
				// Reloads the full row by escaped phone, because the list copies only five columns
				// and the branches below need fields such as smsInvite.
				Contact cnt = DAOBase.queryForFirst(
						Contact.class,
						SqliteArguments.getDefaultArguments().setSelection(
								"phone="
										+ DatabaseUtils.sqlEscapeString(((Contact) view.getTag()).phone)));

				// A positive userId means the contact is registered. Bit 4 of state then picks
				// between the anonymous chat dialog and the block flow.
				if (cnt.userId > 0) {
					checkServerRecMobile();
					if ((cnt.state & 4) == 0) {
						init_dialog_act(cnt);
					} else {
						BlockImpl.blockImpl(PhoneContactListActivity.this, cnt.userId, null);
					}
				} else {
					syncRegistContact();
					// 62,400,000 ms is 17 h 20 min. An invite sent more recently than that only
					// shows a toast; an older invite, or none (smsInvite 0), opens the invite
					// dialog.
					if ((cnt.smsInvite > 0)
							&& ((System.currentTimeMillis() - cnt.smsInvite) < 62400000)) {

						Toast.makeText(getApplicationContext(), "邀请已发出，等待回应",
								Toast.LENGTH_LONG).show();
					}

					else {
						init_unit_dialog(cnt);
					}
				}

			}
		});

		try {
			// The listener only records the first visible row, and returns early while no indexer
			// exists or the list is empty.
			contacts_list_view.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					if (indexer == null || totalItemCount == 0) {
						return;
					}

					if (lastFirstVisibleItem == firstVisibleItem) {
						return;
					} else {
						lastFirstVisibleItem = firstVisibleItem;
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Click
	void btn_back() {
		finish();
	}

	void init_dialog_act(final Contact cnt) {
		// Semicolons are stripped because the chat payload below joins userId, nickname and time
		// with ';'.
		final String nk = RandomUtil.randomNickName().replace(";", "");
		final View dialogview = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.dialog_activity, null);
		TextView content = (TextView) dialogview.findViewById(R.id.content);
		final TextView cancel = (TextView) dialogview.findViewById(R.id.cancel);
		TextView sure = (TextView) dialogview.findViewById(R.id.sure);

		dialog_act = new Dialog(this, R.style.Theme_CustomDialog);
		content.setText("你的随机昵称是“" + nk + "”\n放心吧，Ta永远不知道你是谁！");

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_act.dismiss();
			}
		});

		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_act.dismiss();
				// The payload has the form userId;nickname;time-in-hex; a time of 1000 ms becomes
				// "3e8".
				Utils.chat(
						PhoneContactListActivity.this,
						cnt.userId,
						Globals.userId + ";" + nk + ";"
								+ Long.toHexString(System.currentTimeMillis()));

			}
		});

		dialog_act.setContentView(dialogview);
		dialog_act.setCancelable(true);
		dialog_act.show();

	}

	/**
	 * Offers to invite a contact who has not registered. Confirming needs a SIM identity to send
	 * an SMS, and otherwise falls back to the share panel.
	 */
	void init_unit_dialog(final Contact cnt) {
		unit_dialog = new Dialog(this, R.style.Theme_CustomDialog);
		View unitView = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.unit_brief_dialog, null);

		final TextView title = (TextView) unitView.findViewById(R.id.title);
		final TextView messa = (TextView) unitView.findViewById(R.id.content);
		final TextView cancel = (TextView) unitView.findViewById(R.id.cancel);
		final TextView sure = (TextView) unitView.findViewById(R.id.sure);

		title.setText("邀请好友");
		messa.setTextSize(17);
		messa.setText("Ta还未加入面具,赶紧邀请吧");
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				unit_dialog.dismiss();

			}
		});

		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				unit_dialog.dismiss();
				String sim = AppBaseUtil.getSimIMSI();
				// An IMSI with at least two non-space characters counts as a usable SIM.
				if (sim != null && sim.trim().length() > 1) {
					// userId 0 sends the SMS invite; any other userId starts the same anonymous
					// chat as init_dialog_act.
					if (cnt != null
							&& cnt.userId == 0) {
						Utils.smsInviteFriend(
								cnt,PhoneContactListActivity.this);

					} else {
						String nk = RandomUtil.randomNickName().replace(";", "");
						Utils.chat(
								PhoneContactListActivity.this,
								cnt.userId,
								Globals.userId
										+ ";" + nk + ";"
										+ Long.toHexString(System
												.currentTimeMillis()));
					}

				} else {
					openUmShare();

				}
			}
		});
		unit_dialog.setContentView(unitView);
		unit_dialog.show();

	}

	@Background
	public void syncRegistContact() {
		ContactService.syncRegisterFriends();
	}

	@Background
	void checkServerRecMobile() {
		UserAPI.checkServerRecMobile(AppBaseUtil.getSimIMSI());
	}

	private void setAlpabetListener() {
		alphabetButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				float alphabetHeight = alphabetButton.getHeight();
				float y = event.getY();
				// The touch height is scaled to one of 27 slots: on a 540 px button, y = 130 gives
				// 130 / 540 × 27 = 6.5, which truncates to 6, the letter 'F'.
				int sectionPosition = (int) (y / alphabetHeight / (1 / (float) alphabet
						.length()));

				// Clamped because a drag can move above or below the button and give an index
				// outside 0–26.
				if (sectionPosition < 0) {
					sectionPosition = 0;
				} else if (sectionPosition > alphabet.length() - 1) {
					sectionPosition = alphabet.length() - 1;
				}

				String sectionLetter = String.valueOf(alphabet
						.charAt(sectionPosition));

				// Adds the header count because list positions include the header row and the
				// indexer's positions do not.
				int position = indexer.getPositionForSection(sectionPosition) + contacts_list_view.getHeaderViewsCount();

				// The default case sits before ACTION_MOVE, but case order doesn't change
				// matching. Up, cancel and any other action restore the bar and hide the letter
				// popup.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// indicate to user where he is
					alphabetButton
							.setBackgroundResource(R.drawable.a_z_click);
					section_toast_layout.setVisibility(View.VISIBLE);
					section_toast_text.setText(sectionLetter);
					contacts_list_view.setSelection(position);
					break;
				default:
					alphabetButton.setBackgroundResource(R.drawable.a_z);
					section_toast_layout.setVisibility(View.GONE);
					break;
				case MotionEvent.ACTION_MOVE:
					section_toast_text.setText(sectionLetter);
					contacts_list_view.setSelection(position);
					break;
				}

				// Returns true to consume the down event, so move events keep arriving.
				return true;
			}

		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// The row is removed from the adapter and bit 2 is set in the stored state, matched by
		// escaped phone. The server is then told through deleteContact.
		case R.id.delete:
			try {
				adapter.remove(currentContact);
				adapter.notifyDataSetChanged();
				currentContact.state |= 2;
				ContentValues values = new ContentValues();
				values.put("state", currentContact.state);
				DAOBase.update(
						Contact.class,
						values,
						SqliteArguments
								.getDefaultArguments()
								.setSelection(
										"phone="
												+ DatabaseUtils.sqlEscapeString(currentContact.phone)));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs outside the try, so the dialog closes even if the database update fails.
			dialog.dismiss();
			deleteContact();
			break;
		case R.id.change_name:
			dialog.dismiss();
			Intent intent = new Intent(this, ChangeNameActivity_.class);
			// ChangeNameActivity_ receives the contact's phone and current name as extras.
			intent.putExtra("phone", currentContact.phone);
			intent.putExtra("name", currentContact.name);
			startActivity(intent);
			break;
		}
	}

	@Background
	public void deleteContact() {
		try {
			HttpUtil.post("contact/delete.json", "mobile="
					+ currentContact.phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 根据requestCode获取对应的SsoHandler
		UMSsoHandler ssoHandler = umShare.mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
