/*
 * Lists contacts who can be invited by SMS and opens the system SMS composer for the chosen
 * numbers. afterViews runs on view binding, on every resume and through changeImpl. Each run
 * releases the old cursor, queries matching contacts sorted by sortLetters and copies each row
 * into the contacts list for ContactAdapter. It also builds an AlphabetIndexer over the same
 * cursor for the side letter bar. The invite button shows a confirm dialog; confirming joins the
 * adapter's selected phones into one SMS intent. doSendSmsInvite invites each selected contact
 * through Utils.smsInviteFriend, then shows a success dialog on the UI thread.
 */
package me.ixvera.masks.contact;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.Utils;
import me.ixvera.masks.activity.BaseActivity;
import me.ixvera.masks.activity.TabsMainActivity_;
import me.ixvera.masks.adapter.ContactAdapter;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.ContactService;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 通讯录利用群发短信形式邀请好友注册
 */
@EActivity(R.layout.invite_all_friends)
public class InviteContactListActivity extends BaseActivity {
	
	@SuppressWarnings("unused")
	private static final String TAG = "InviteContactListActivity";

	public static final Uri SMS_URI = Uri.parse("content://sms/");
	
	/** 选择多人跳转到短信邀请好友功能 */
	@ViewById public Button friend_choosed;
	/** 侧面字母索引 */
	@ViewById Button alphabetButton;
	/** 滚动显示联系人 */
	@ViewById ListView contacts_list_view;
	/** 选中后用A -- Z提示 */
	@ViewById TextView section_toast_text;
	/** 字母提示的布局 */
	@ViewById RelativeLayout section_toast_layout;
	
	/**
	 * Shared by the confirm dialog and the success dialog; each builder replaces it, and its
	 * button listeners dismiss whichever instance it holds.
	 */
	Dialog unit_dialog;
	
	/**
	 * Stays open after loading because the AlphabetIndexer reads it to map letters to list
	 * positions.
	 */
	Cursor cursor;
	private AlphabetIndexer indexer;
	private String[] address;
	private ContactAdapter adapter;
    /**
     * Matches contacts with no userId, deletion bit 2 clear, a phone other than Globals.mobile,
     * and no SMS invite in the last 86400000 ms (one day). The cutoff is fixed when the activity
     * is created.
     */
    public String condtionQuery = 
	"(userId is null or userId=0) and (state & 2 = 0) and phone!='" + Globals.mobile + 
	"' and (smsInvite is null or smsInvite<" + (System.currentTimeMillis() - 86400000L) + ")";
	
    ArrayList<String> cnts = new ArrayList<String>();
    
	private List<Contact> contacts = new ArrayList<Contact>();
	
	
	private String alphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Set by the scroll listener to the first visible row; -1 means no scroll event has been
	 * recorded yet.
	 */
	private int lastFirstVisibleItem = -1;
	
	@AfterInject
	public void initOneInject() {}
	
	/**
	 * 重新查询可邀请的联系人并刷新列表
	 */
    @AfterViews @UiThread void afterViews() {
    	// Releases the previous query before a new one; failures here are ignored so the refresh
    	// still runs.
    	try {
    		if(cursor != null) {
    			stopManagingCursor(cursor);
    			cursor.close();
    		}
    	} catch(Exception e) {}
    	
    	contacts.clear();
    	// Column order here sets the getString/getLong/getInt indexes below and the indexer's
    	// column 1, which is sortLetters.
    	cursor = DAOBase.query(Contact.class, 
    			SqliteArguments.getDefaultArguments().setProjections("name", "sortLetters" ,"userId","phone","state")
    			.setSelection(condtionQuery).setOrder("sortLetters")
    			);
    	
    	// With no matching rows the list stays empty and an empty adapter is still installed.
    	if(cursor.moveToFirst()) {
    		do{//添加contacts数据，填充list
    			String name = cursor.getString(0);
    			Contact contact = new Contact();
    			contact.setName(name);
    			contact.sortLetters=cursor.getString(1);
    			contact.userId=cursor.getLong(2);
    			contact.phone=cursor.getString(3);
    			contact.state = cursor.getInt(4);
    			contacts.add(contact);
    		}while(cursor.moveToNext());
    	}
    	
    	// A new adapter is built on every refresh, so any earlier selection in
    	// adapter.selectPhones is dropped.
    	adapter = new ContactAdapter(this,R.layout.invite_all_friends_item, contacts);
    	adapter.activity = this;
    	
    	// Also runs on every refresh; the replaced cursor was released from management above.
    	startManagingCursor(cursor);
    	
    	// 建立列表视图的部分索引
		indexer = new AlphabetIndexer(cursor,//游标，包含列表要建立索引的数据
				1,// 建立索引所用的列序号
				alphabet//索引数据，由一个代表索引分组的字符串组成
				); 
    	setupContactsListView();
    	setAlpabetListener();
    }
    
    /**
     * Closes the current cursor and reloads the list.
     */
    public void changeImpl() {
    	if(cursor != null) {
    		cursor.close();
    	}
    	afterViews();
    }
    
    @Override
    protected void onDestroy() {
    	// Closes the last query's cursor before the activity is torn down.
    	try {
    		if(cursor != null) {
    			cursor.close();
    	    }
		} catch (Exception e) {
			e.printStackTrace();
		}
    
    	super.onDestroy();
    }
     
    @Override
    protected void onResume() {
    	// Reloading on each resume makes invites sent or contacts changed elsewhere show up when
    	// the user returns.
    	afterViews();
    	super.onResume();
    }
    
    
	@SuppressWarnings("deprecation")
	private void setupContactsListView() {
		// 为列表视图设置数据适配器
		contacts_list_view.setAdapter(adapter);
		
		try {
			contacts_list_view.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {	}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				// The position is recorded only when an indexer exists and the list is non-empty.
				if(indexer!=null&&totalItemCount!=0) {
					if(firstVisibleItem != lastFirstVisibleItem) {
						lastFirstVisibleItem = firstVisibleItem;
					}
				}
			}
			});
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
    
	@Background public void syncRegistContact() {
		ContactService.syncRegisterFriends();
	}
	
	/** 邀请按钮 */
	@Click void friend_choosed(){
		// The confirm dialog is rebuilt on each tap, so its listeners always see the current
		// adapter.
		unit_dialog = new Dialog(this, R.style.Theme_CustomDialog);//对应style,自定义dialog
		
		View unitView = LayoutInflater.from(getBaseContext()).inflate(R.layout.unit_brief_dialog, null);//对应布局文件
		
		TextView title = (TextView)unitView.findViewById(R.id.title);
		TextView messa = (TextView)unitView.findViewById(R.id.content);
		TextView cancel = (TextView)unitView.findViewById(R.id.cancel);
		TextView sure = (TextView)unitView.findViewById(R.id.sure);
		title.setText("温馨提示");
		cancel.setText("取消");
		sure.setText("确定");
		messa.setText("选中联系人后，将以短信群发的形式邀请");
		
		// Cancel also reloads the list, which resets the selection.
		cancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				unit_dialog.dismiss();
				afterViews();
			}
		});
		sure.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Confirming with nothing selected only shows a toast and closes the dialog.
				if(contacts != null && adapter.selectPhones.size() > 0)  {
					check_choose();
					unit_dialog.dismiss();
				}
				else {
					toast("没有选择联系人");
					unit_dialog.dismiss();
				}
				
			}
		});

		unit_dialog.setContentView(unitView);
		unit_dialog.show();
	}
	
	void check_choose(){
		StringBuffer sb = new StringBuffer();
		String sms = "我在玩面具，你也来玩玩 http://url.cn/OX19EV";
    	// cnts is never filled here, so a zero-length array is passed and toArray returns an array
    	// sized to the selection.
    	address = adapter.selectPhones.toArray(new String[cnts.size()]);	//selectPhones即为选中的号码列表
    	//传递到系统短信
		Intent intent= new Intent(Intent.ACTION_VIEW);
		// Joins the numbers with ';' and no trailing separator; for example, 138 and 139 give
		// "138;139".
		for(int i=0;i<address.length;i++){
			if(i == address.length-1){
				sb.append(address[i]);
				break;
			}
			sb.append(address[i]+";");
		}
		// The address and sms_body extras with the mms-sms type open the system messaging composer
		// with recipients and text filled in.
		intent.putExtra("address", sb.toString());
		intent.putExtra("sms_body", sms);
		intent.setType("vnd.android-dir/mms-sms");
		startActivity(intent);//调用系统短信邀请
		
	}
	
	/**
	 * 返回
	 */
	@Click void btn_back() {
		finish();
	}
	
	
	/**短信好友邀请*/
	@Background public void doSendSmsInvite() {
		// Each selected number is looked up again in the database, and the first matching contact
		// is passed on.
		for(String m : adapter.selectPhones) {
			Contact contact = DAOBase.queryForFirst(Contact.class, SqliteArguments.getDefaultArguments().setSelection("phone=?").setSelectionArgs(m));
			Utils.smsInviteFriend(contact, this);
		}
		// Called only after every selected contact has been processed; it switches to the UI
		// thread to show the dialog.
		inviteOk();
	}
		
	
	void init_unit_dialog() {
		unit_dialog = new Dialog(this, R.style.Theme_CustomDialog);//对应style,自定义dialog
		
		View unitView = LayoutInflater.from(getBaseContext()).inflate(R.layout.unit_brief_dialog, null);//对应布局文件
		
		TextView title = (TextView)unitView.findViewById(R.id.title);
		TextView messa = (TextView)unitView.findViewById(R.id.content);
		TextView cancel = (TextView)unitView.findViewById(R.id.cancel);
		TextView sure = (TextView)unitView.findViewById(R.id.sure);
		title.setText("邀请成功");
		cancel.setText("继续邀请");
		sure.setText("进入主页");
		messa.setText("Ta加入面具后，你就可以尽情调侃Ta了\n放心吧，TA永远不知道你是谁");
		
    	// Counts contacts still matching condtionQuery so the dialog knows whether anyone is left
    	// to invite.
    	int count = DAOBase.queryInt(Contact.class, 
				SqliteArguments.getDefaultArguments().setProjections("count(*)").setSelection(condtionQuery));
		// With no one left, "continue inviting" gets no listener and does nothing; as the dialog
		// cannot be cancelled, the only way out is the home button.
		if(count > 0) {
			
			cancel.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					unit_dialog.dismiss();
					afterViews();
				}
			});
		}
		
		sure.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Opens the main tabs screen and closes this one.
				Intent intent = new Intent(InviteContactListActivity.this, TabsMainActivity_.class);
				startActivity(intent);
				finish();
			}
		});

		unit_dialog.setContentView(unitView);
		unit_dialog.setCancelable(false);//对话框不能取消
		unit_dialog.show();
	}
	
	/**在 doSendSmsInvite 中调用*/
	@UiThread public void inviteOk() {
		init_unit_dialog();
	}
	
	
	//滑动字母排序
	private void setAlpabetListener() {
		alphabetButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The bar is split into 27 equal bands, one per character of alphabet ('#' plus
				// A–Z).
				float alphabetHeight = alphabetButton.getHeight();//获取字母索引高度
				float y_float = event.getY();//获取y值
				float likehold = (float) (1.0 / 27.0);//每个字母所占比例
				// Example: on a 270 px bar a touch at y=135 gives 135/270*27 = 13.5.
				float y = y_float / alphabetHeight / likehold;//手指位置对应的字母下标

				// Truncation gives index 13, which is 'M'; touches above or below the bar are
				// clamped to 0 ('#') or 26 ('Z').
				int sectionPosition = (int) y;//下标
				if (sectionPosition < 0) {
					sectionPosition = 0;
				} else if (sectionPosition > 26) {
					sectionPosition = 26;
				}
				String sectionLetter = String.valueOf(alphabet.charAt(sectionPosition));
				// The indexer maps the letter to the first cursor row whose sortLetters falls in
				// that section; the list rows follow the same cursor order.
				int position = indexer.getPositionForSection(sectionPosition);//获取在游标中位置
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					//手指按下时触发
					alphabetButton.setBackgroundResource(R.drawable.a_z_click);
					section_toast_layout.setVisibility(View.VISIBLE);
					section_toast_text.setText(sectionLetter);
					contacts_list_view.setSelection(position);
					
					break;
				case MotionEvent.ACTION_MOVE:
					//手指移动时触发
					section_toast_text.setText(sectionLetter);
					contacts_list_view.setSelection(position);
					
					break;
				// Any other action, such as finger up or cancel, restores the bar's normal
				// background and hides the letter overlay.
				default:
					alphabetButton.setBackgroundResource(R.drawable.a_z);
					section_toast_layout.setVisibility(View.GONE);
					
					break;
				}
				// Returning true consumes every touch so the bar receives the whole gesture.
				return true;
			}
		});
	}
 
}
