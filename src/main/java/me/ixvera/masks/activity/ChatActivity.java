/*
 * Shows one chat session and the block options for anonymous sessions. The sessionId is split on
 * semicolons, and its third field picks the origin: "ML," followed by a hex phone, "PP," or a hex
 * topic id. afterView binds the editor and list to the session and registers the list adapter on
 * the shared Otto bus. It also clears the session's notification and unread count and builds the
 * block dialog, and onResume re-runs it when a notification points at a different session. Bus
 * events update the editor when the peer unblocks, ends or blocks the session. onClick either
 * blocks the user through blockUser or ends the session locally and leaves through finish.
 */
package me.ixvera.masks.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.BaseApplication_;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.api.BlockImpl;
import me.ixvera.masks.api.TopicAPI;
import me.ixvera.masks.charm.CharmMsgActivity_;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.daos.MsgDAO;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.event.ReFreshBubbleUnreadNum;
import me.ixvera.masks.friends.activity.TopicCommentActivity_;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.service.NotificationUtil;
import me.ixvera.masks.utils.AppBaseUtil;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.ormlite.DAOBase;
import me.ixvera.masks.view.ChatEditor;
import me.ixvera.masks.view.SingleChatListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;
import org.jivesoftware.smack.packet.Message;

@EActivity(R.layout.single_chat)
public class ChatActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ChatActivity";
	
    /**
     * Holds the session currently on screen; afterView sets it, and finish and onDestroy reset it
     * to null.
     */
    public static String currentSessionId = null;

    private static final Logger log = LogHelper.getLogger(ChatActivity.class);

    @ViewById
    ImageView btn_back;
    @ViewById
    RelativeLayout my_pop_ly;
    @ViewById
    ChatEditor chatEditor;

    @ViewById
    public SingleChatListView single_chat_list;

    @ViewById
    TextView contactName;
    /**
     * view is the inflated dialog layout; showCharm, showBubble and showTopicBlock look up
     * topicText inside it, so they rely on afterView having inflated dialog_block_fromtopic first.
     */
    View view;
    Dialog dialog;

    @Extra
    public String sessionId;

    @Extra
    public long userId;

    /**
     * Filled from the local Topic table or from TopicAPI, and passed as the "topic" extra when the
     * topic line in the dialog is tapped.
     */
    Topic topic;
    Msg msg;
    
    @Override
    public void onResume() {
    	super.onResume();
    	// A notification for a different session replaces this activity's extras and clears the
    	// shared NotificationUtil fields. The adapter is unregistered before afterView runs
    	// because afterView registers it again.
    	if (NotificationUtil.sessionId != null && !NotificationUtil.sessionId.equals(sessionId) && NotificationUtil.userId > 0) {
    		sessionId = NotificationUtil.sessionId;
    		NotificationUtil.sessionId = null;
    		userId = NotificationUtil.userId;
    		NotificationUtil.userId = 0;
    		Consts.BUS.unregister(single_chat_list.adapter);
    		afterView();
    	}
    	if(msg != null) {
    		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The session's hashCode is the notification id, the same one afterView cancels.
            mNotificationManager.cancel(msg.sessionId.hashCode());
    		ContentValues values = new ContentValues();
    		values.put("num", 0);
    		DAOBase.update(Msg.class, values, SqliteArguments.getDefaultArguments()
    														.setSelection("sessionId=? and toUserId=?")
    														.setSelectionArgs(String.valueOf(sessionId), String.valueOf(userId)));
    		// Sessions whose third field starts with "PP," post a bubble-count refresh; every
    		// other session re-posts the msg row itself.
    		String[] ss = sessionId.split(";");
    		if (ss[2].startsWith("PP,")) {
    			Consts.BUS.post(new ReFreshBubbleUnreadNum());
    		} else {
    			Consts.BUS.post(msg);
    		}
    	}
    }
    
    @AfterViews
    void afterView() {

        log.info("afterView() start");

        Log.i(TAG,"sessionId="+sessionId+";userId="+userId);
        currentSessionId = sessionId;

        chatEditor.initParameter(userId, sessionId);
        single_chat_list.initParameter(userId, sessionId, this);

        // Registered here and unregistered in both finish and onDestroy; onResume unregisters it
        // before running afterView again for another session.
        Consts.BUS.register(single_chat_list.adapter);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(currentSessionId.hashCode());

        SqliteArguments arguments = SqliteArguments.getDefaultArguments();
        arguments.setSelection("sessionId=? and toUserId=?");
        arguments.setSelectionArgs(String.valueOf(sessionId), String.valueOf(userId));
        ContentValues values = new ContentValues();
        values.put("num", 0);
        DAOBase.update(Msg.class, values, arguments);

        String name = null;
        // Most later branches depend on whether a msg row exists: the dialog choice, the -6 and -7
        // checks and updateMsg.
        msg = MsgDAO.findBySessionId(currentSessionId);
        if (msg != null) {
            name = msg.getName();
        } else {
            name = Msg.getNameFromSessionId(sessionId, userId);
        }
        // Strips the role suffixes so only the display name remains, e.g. "Ann(我)" becomes "Ann".
        String textName = name.replace("(我是被叫)", "").replace("(双向匿名)", "").replace("(我是主叫)", "").replace("(我)", "");

        // Because && binds tighter than ||, the panel is shown for the two-way suffix even without
        // a msg row, but for the callee suffix only when one exists.
        if (msg != null && name.endsWith("(我是被叫)") || name.endsWith("(双向匿名)")) {
            my_pop_ly.setVisibility(View.VISIBLE);
            dialog = new Dialog(this, R.style.Theme_CustomDialog);
            if (name.endsWith("(双向匿名)")) {
                view = LayoutInflater.from(this)
                        .inflate(R.layout.dialog_block_fromtopic, null);
                dialog.setContentView(view);
                TextView blockSession = (TextView) view.findViewById(R.id.blockSession);
                String[] ss = sessionId.split(";");
                if (ss[2].startsWith("ML,")) {
                    // The part after the comma is a hex phone number, decoded to decimal text;
                    // e.g. "ML,1f" looks up phone "31".
                    Contact contact = ContactDAO.findByPhone(Long.toString(Long.parseLong(ss[2].split(",")[1], 16)));
                    showCharm(contact);
                    contactName.setText(textName+"(来自人品榜)");
                } else if (ss[2].startsWith("PP,")) {
                    showBubble();
                    contactName.setText(textName);
                } else {
	                // Any other third field is read as a hex topic id, e.g. "1a" queries sysId=26.
	                long topicId = Long.parseLong(ss[2], 16);
	                topic = DAOBase.queryForFirst(Topic.class,
	                                          SqliteArguments.getDefaultArguments()
	                                              .setSelection("sysId=" + topicId));
	                if (topic != null) {
	                    showTopicBlock(textName);
	                } else {
	                    // Topic not cached locally: it is fetched in the background and the title
	                    // and block text drawn afterwards.
	                    doTryToBlock(topicId, textName);
	                }
                }
                blockSession.setOnClickListener(this);
                (view.findViewById(R.id.blockCancel)).setOnClickListener(this);
            } else {
                contactName.setText(textName);
                view = LayoutInflater.from(this)
                        .inflate(R.layout.dialog_long_click, null);
                dialog.setContentView(view);
                TextView black = (TextView) view.findViewById(R.id.to_top);
                black.setText("拉黑");
                black.setOnClickListener(this);
                TextView complaint = (TextView) view.findViewById(R.id.delete);
                complaint.setText("拉黑并举报");
                complaint.setOnClickListener(this);
                TextView cancel = (TextView) view.findViewById(R.id.cancel);
                cancel.setOnClickListener(this);
            }
            dialog.setCanceledOnTouchOutside(true);
        } else {
            contactName.setText(textName);
            my_pop_ly.setVisibility(View.GONE);
        }

        chatEditor.chat_UserInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // State -7 marks a session where the peer has blocked the user; tapping input then
                // offers to appeal.
                if (msg != null && msg.msgState == -7) {
                    popUnBlock();
                }
            }
        });

        if (msg != null && msg.msgState == -6) {
            toast("对方已会阻止此会话，不能再继续聊天了！");
            chatEditor.setVisibility(View.GONE);
        }
        
        if (msg != null) updateMsg();

        log.info("afterView() end");
    }

    @Background
    public void updateMsg() {
    	// Zeroes num on the in-memory row as well as in the table, so the cached msg that onResume
    	// and later handlers reuse matches the earlier ContentValues update.
    	msg.num = 0;
    	DAOBase.update(msg);
    }

    @Background
    public void doTryToBlock(long topicId, String textName) {
        // Runs off the UI thread; showTopicBlock is marked @UiThread, so its view updates are
        // posted back to the main thread, with topic possibly null if the fetch found nothing.
        topic = TopicAPI.getTopicById(topicId);
        showTopicBlock(textName);
    }

    @UiThread
    public void showCharm(Contact contact) {
        TextView topicText = (TextView) view.findViewById(R.id.topicText);
        if (contact != null) {
            topicText.setText("来自人品榜：" + contact.name);
        } else {
            topicText.setText("来自人品榜");
        }
        topicText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(ChatActivity.this,
                                           CharmMsgActivity_.class);
                // Decodes the phone from the sessionId the same way afterView does, and passes its
                // order number as "position".
                String phone = String.valueOf(Long.parseLong(sessionId.split(";")[2].split(",")[1], 16));
                intent.putExtra("phone", phone);
                intent.putExtra("position", ContactDAO.getOrderNum(phone));
                startActivity(intent);
            }
        });
    }

    @UiThread
    public void showBubble() {
        TextView topicText = (TextView) view.findViewById(R.id.topicText);
        topicText.setVisibility(View.GONE);
    }

    @UiThread
    public void showTopicBlock(String textName) {
        TextView topicText = (TextView) view.findViewById(R.id.topicText);
        if (topic != null) {
            // The title keeps 5 characters and the dialog line keeps 6. For the text "abcdefgh",
            // the title becomes Name—"abcde..." and the dialog shows "abcdef...".
            if (topic.descripte.length() > 5) {
                String note = topic.descripte.substring(0, 5);
                contactName.setText(textName + "—" + "\"" + note + "...\"");
            } else {
                contactName.setText(textName + "—" + "\"" + topic.descripte + "\"");
            }
            if (topic.descripte.length() > 6) {
                topicText.setText("来自朋友圈：" + topic.descripte.substring(0, 6) + "...");
            } else {
                topicText.setText("来自朋友圈：" + topic.descripte);
            }
        } else {
            topicText.setText("来自朋友圈匿名朋友");
        }
        topicText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(ChatActivity.this,
                                           TopicCommentActivity_.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("topic", topic);
                startActivity(intent);
            }
        });
    }

    @Click
    void my_pop_ly() {
        dialog.show();
    }

    @Click
    @UiThread
    void btn_back() {
        finish();
    }

    @Override
    public void finish() {
        // Clears shared state before navigating. The activity returns to chatFromIntent if one is
        // stored, and otherwise opens the main tabs with toSecretLetter set.
        currentSessionId = null;
        Consts.BUS.unregister(single_chat_list.adapter);
        if (BaseApplication_.chatFromIntent != null) {
	    	startActivity(BaseApplication_.chatFromIntent);
	    } else {
		    TabsMainActivity.toSecretLetter = true;
		    Intent intent = new Intent(this, TabsMainActivity_.class);
		    startActivity(intent);
	    }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentSessionId = null;
        // finish has already unregistered the adapter when it ran; a second unregister throws.
        try {
            Consts.BUS.unregister(single_chat_list.adapter);
        } catch (IllegalArgumentException e) {
        }
    }

    @Subscribe
    public void onChat(Chat chat) {
        popupBlockMsg(chat);
    }
    
    private boolean isShowEndSession;

    @Subscribe
    @UiThread
    public void recMsg(Msg chatMsg) {
        // Reacts only while this activity is on top. Input is re-enabled when the user owns the
        // session (the sessionId starts with Globals.userId), the send button is disabled and a
        // state-0 message arrives.
        if (AppBaseUtil.isTopActivty(ChatActivity_.class)) {
            if (sessionId != null
                && sessionId.startsWith(Globals.userId + ";")) {
                if (chatEditor.sendButton.isEnabled() == false
                    && chatMsg.msgState == 0
                    && AppBaseUtil.isTopActivty(ChatActivity_.class)) {
                    toast("对方已解除拉黑，你们又可以愉快的聊天了");
                    chatEditor.sendButton.setEnabled(true);
                    chatEditor.chat_UserInput.setEnabled(true);
                }
            }
            // isShowEndSession makes the state -6 toast and the hiding of the editor happen at
            // most once per activity.
            if (chatEditor.getVisibility() == View.VISIBLE
                   && chatMsg.msgState == -6 && !isShowEndSession) {
                toast("对方已会阻止此会话，不能再继续聊天了！");
                chatEditor.setVisibility(View.GONE);
                chatEditor.sendButton.setEnabled(true);
                chatEditor.chat_UserInput.setEnabled(true);
                isShowEndSession = true;
            }
        }
    }

    @UiThread
    public void popupBlockMsg(Chat chat) {
        // Reloads msg from the table so the -7 check in the input click handler sees the current
        // state. A type-7 Chat for this exact session and user locks the input and offers to
        // appeal.
        if (sessionId != null && AppBaseUtil.isTopActivty(ChatActivity_.class)) {
        	msg = MsgDAO.findBySessionId(sessionId);
            if (BaseApplication.isTopActivity()
                && sessionId.equals(chat.sessionId)
                && chat.toUserId == userId && chat.msgType == 7) {
                chatEditor.sendButton.setEnabled(false);
                chatEditor.chat_UserInput.setEnabled(false);
                popUnBlock();
            }
        }
    }

    public void popUnBlock() {
        try {
            // Any exception from BlockImpl is logged and turned into a toast instead of reaching
            // the caller.
            BlockImpl.blockImpl(this, userId, sessionId);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            toast("你已被对方拉黑");
        }
    }

    @Background
    public void blockUser(int reportFlag) {
        try {
            // st carries reportFlag, which is 0 for plain block and 1 for block-and-report from
            // onClick; e.g. userId 42 with flag 1 posts "userId=42&st=1".
            HttpUtil.post("contact/block.json", "userId=" + userId + "&st="
                          + reportFlag);
            toast("你已成功阻止对方对您发匿名信息");
            Chat chat = new Chat();
            chat.createAt = 0l;
            chat.toUserId = userId;
            chat.sessionId = sessionId;
            chat.msg = "";
            chat.msgType = 7;
            // Message.nextID gives the control packet a fresh Smack packet id.
            chat.pid = Message.nextID();
            ChatService.intent().sendPacket(chat).start();
            // The local row is marked with state 7 and its unread count reset, matching the type-7
            // packet just sent.
            msg.msgState = 7;
            msg.num = 0;
            DAOBase.update(msg);
            // btn_back is @UiThread, so finish runs on the main thread even though blockUser runs
            // in the background.
            btn_back();
        } catch (Exception e) {
            e.printStackTrace();
            toast("拉黑失败，请稍后再试");
            // The inputs were disabled in onClick before the background call, so a failure
            // re-enables them on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatEditor.sendButton.setEnabled(true);
                    chatEditor.chat_UserInput.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // to_top and delete are ids from the reused long-click layout, relabelled in afterView as
        // block and block-and-report.
        case R.id.to_top:
            chatEditor.sendButton.setEnabled(false);
            chatEditor.chat_UserInput.setEnabled(false);
            blockUser(0);
            dialog.dismiss();
            break;
        case R.id.delete:
            chatEditor.sendButton.setEnabled(false);
            chatEditor.chat_UserInput.setEnabled(false);
            blockUser(1);
            dialog.dismiss();
            break;
        case R.id.blockSession:
            // Ending the session deletes its local Chat rows, marks the msg row state 6 and sends
            // a type-6 control packet.
            DAOBase.delete(Chat.class, SqliteArguments.getDefaultArguments()
                           .setSelection("toUserId="+userId+" and sessionId=?")
                           .setSelectionArgs(sessionId));
            if (msg != null) {
	            msg.msgState = 6;
	            msg.num = 0;
	            DAOBase.update(msg);
            }
            Chat chat = new Chat();
            chat.createAt = 0l;
            chat.toUserId = userId;
            chat.sessionId = sessionId;
            chat.msg = "";
            chat.msgType = 6;
            chat.pid = Message.nextID();
            ChatService.intent().sendPacket(chat).start();
            toast("你已成功阻止此会话");
            dialog.dismiss();
            // Clearing chatFromIntent makes finish go to the main tabs rather than back to the
            // previous screen.
            BaseApplication_.chatFromIntent = null;
            finish();
            break;
        case R.id.cancel:
        case R.id.blockCancel:
            dialog.dismiss();
            break;
        default:
            break;
        }

    }
}
