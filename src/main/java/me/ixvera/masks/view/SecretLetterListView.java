/*
 * Shows the private-letter list and routes taps and long presses on its rows. After views are
 * bound, the injected adapter loads its data, and a tap sends the Msg stored in the row's tag to
 * an unblock request, a block request, the chat screen or the topic-comment screen, depending on
 * its state and type. A long press records the message in selectMsg and shows the dialog built by
 * createDialog; the dialog's buttons reach onClick, which deletes the message or moves it to the
 * top. createDialog has to run before long presses can act, and it also supplies the activity that
 * the block calls use. Deletion goes through Utils.batchQueue, which removes the session's Chat
 * rows and the Msg row and then posts the message on Consts.BUS.
 */
package me.ixvera.masks.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import me.ixvera.masks.BaseApplication_;
import me.ixvera.masks.BatchQueue;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.Utils;
import me.ixvera.masks.activity.ChatActivity_;
import me.ixvera.masks.adapter.SecretLetterAdapter;
import me.ixvera.masks.api.BlockImpl;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.friends.activity.TopicCommentActivity_;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.secret_letter)
public class SecretLetterListView extends RelativeLayout implements View.OnClickListener {

    public SecretLetterListView(Context context) {
        super(context);
    }

    @ViewById
    public ListView secret_letter_list;
    @Bean
    public SecretLetterAdapter adapter;
    /**
     * Long-press dialog. It stays null until createDialog runs, and until then a long press only
     * records selectMsg.
     */
    Dialog dialog;
    /**
     * Set by createDialog and passed to the block and unblock requests; it is null before that
     * call.
     */
    private Activity activity;
    /**
     * Message picked by the last long press; every dialog button in onClick acts on it.
     */
    Msg selectMsg;
    View view;

    /**
     * 删除私信 更新界面 同时删除对应的sessionId的chat和msg;
     */
    public static void deleteItem(final Msg msg) {
        // The work is wrapped in a BatchQueue job. If either delete throws, the exception is
        // printed and swallowed, and the bus post after the deletes does not happen.
        Utils.batchQueue(new BatchQueue() {
            @Override
            public void exec() {
                try {
                    // With a null sessionId the Chat delete is skipped and only the Msg row is
                    // removed.
                    if (msg.sessionId != null) {
                        DAOBase.delete(
                                Chat.class,
                                SqliteArguments.getDefaultArguments().setSelection(
                                        "sessionId=?").setSelectionArgs(msg.sessionId));
                    }
                    DAOBase.delete(Msg.class, SqliteArguments.getDefaultArguments().setSelection(
                            "id=" + msg.id));
                    // The message is posted with its type changed to -1 only after both deletes
                    // have returned.
                    msg.type = -1;
                    Consts.BUS.post(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @AfterViews
    public void initDatas() {
        // The adapter is filled in by injection. If it is absent, the list gets no adapter and no
        // click handling.
        if (adapter != null) {
            adapter.initData(secret_letter_list);
            secret_letter_list.setAdapter(adapter);
            secret_letter_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each row view carries its Msg as its tag, so the message is read from the
                    // tapped view rather than looked up by position.
                    Msg msg = (Msg) view.getTag();
                    // The branches are checked in order, so a message in state 8, or a -7 message
                    // from the current user's session, never opens a screen, whatever its type. A
                    // -7 message whose sessionId does not start with the user id followed by ";"
                    // falls through to the type checks.
                    if (msg.msgState == 8) {
                        // 移出黑名单
                        BlockImpl.unBlockRequest(activity, msg, SecretLetterListView.this);
                    } else if (msg.msgState == -7
                            && msg.sessionId.startsWith(Globals.userId + ";")) {
                        // 加入黑名单
                        BlockImpl.blockImpl(activity, msg.toUserId, msg.sessionId);
                    } else if (msg.type == 0) {
                        Intent intent = new Intent(getContext(), ChatActivity_.class);
                        // Clears any chat handed over through the application object, so the chat
                        // screen opens from the session and user ids in the extras.
                        BaseApplication_.chatFromIntent = null;
                        intent.putExtra("sessionId", msg.sessionId);
                        intent.putExtra("userId", msg.toUserId);
                        // NEW_TASK is needed because the activity is started from the view's
                        // context, which need not be an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    } else if (msg.type < 0) {
                        Intent intent = new Intent(getContext(), TopicCommentActivity_.class);
                        // For these rows the sessionId is the type, a colon, then the topic id.
                        // For example, type -3 with sessionId "-3:42" becomes "42" after the
                        // replace and parses to topic id 42.
                        intent.putExtra("topicSysId", Long.parseLong(msg.sessionId
                                .replace(msg.type + ":", "").trim()));
                        intent.putExtra("fromSecretLetter", 1);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Calling this again replaces both the dialog and its inflated view. The activity passed here
     * is kept for later block requests.
     */
    public void createDialog(Activity activity) {

        this.activity = activity;
        dialog = new Dialog(activity, R.style.Theme_CustomDialog);
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_long_click, null);
        dialog.setContentView(view);
        view.findViewById(R.id.to_top).setOnClickListener(this);
        view.findViewById(R.id.delete).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        dialog.setCanceledOnTouchOutside(true);
    }

    @ItemLongClick
    public void secret_letter_listItemLongClicked(Msg msg) {
        if (dialog != null) {
            dialog.show();
        }
        selectMsg = msg;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                dialog.dismiss();
                // The row is removed from the adapter and redrawn first, so the list changes at
                // once, while deleteItem removes the database rows through the batch queue.
                adapter.datas.remove(selectMsg);
                adapter.notifyDataSetChanged();
                deleteItem(selectMsg);
                break;
            case R.id.cancel:
                dialog.dismiss();
                break;
            case R.id.to_top:
                // The new orderNum is one more than the largest orderNum across all Msg rows, so
                // this message ranks above every other one. For example, a current maximum of 7
                // gives it 8.
                selectMsg.orderNum = DAOBase.queryInt(Msg.class,
                        SqliteArguments.getDefaultArguments().setProjections("max(orderNum)+1"));
                try {
                    DAOBase.update(selectMsg);
                } catch (Exception e) {
                    // A failed update is only printed, and the list is still reloaded below, so it
                    // then shows whatever the database holds.
                    e.printStackTrace();
                }
                // The adapter reloads from storage instead of reordering its list in memory, so
                // the new orderNum shows only if the update succeeded.
                adapter.initData(secret_letter_list);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                break;
		default:
			break;
        }
    }

    /**
     * Reloads the rows from storage and redraws them, the same steps the to_top branch takes after
     * its update.
     */
    public void reloadList() {
        this.adapter.initData(this.secret_letter_list);
        this.adapter.notifyDataSetChanged();
    }

}
