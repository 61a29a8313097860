/*
 * Lists the user's bubble conversations and lets the user open, pin or delete one, or clear them
 * all. The injected adapter reloads from the database after the views are built and on each
 * resume. A tap opens ChatActivity_. A long press stores the row's message in selectMsg and shows
 * a dialog whose buttons act on it. Deletions change the adapter's list at once, send the database
 * work through Utils.batchQueue, and then post ReFreshBubbleUnreadNum on the bus. The adapter is
 * registered on the bus after the views are built and unregistered in onDestroy.
 */
package me.ixvera.masks.paopao;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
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
import me.ixvera.masks.activity.BaseActivity;
import me.ixvera.masks.activity.ChatActivity_;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.event.ReFreshBubbleUnreadNum;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.ormlite.DAOBase;
import me.ixvera.masks.view.SecretLetterItemView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;

/**
 * 泡泡页面上的列表
 *
 */
@EActivity(R.layout.topic_msg)
public class BubbleMsgListActivity extends BaseActivity implements View.OnClickListener {
    private Logger log = LogHelper.getLogger(BubbleMsgListActivity.class);
    @Bean
    public BubbleMsgListAdapter adapter;
    @ViewById
    public ListView secret_letter_list;
    @ViewById
    RelativeLayout clear_ly;
    Dialog dialog;
    View view;
    Msg selectMsg;
    private Activity activity;

    @Override
    protected void onResume() {
        log.info("BubbleMsgListActivity onResume");
        super.onResume();
        // Reloading here makes the list match the database each time the screen comes back to the
        // front, including pins and deletions made elsewhere.
        if (adapter != null) {
            adapter.initData(secret_letter_list);
            adapter.notifyDataSetChanged();
        }
    }

    @AfterViews
    public void initDatas() {
        log.info("BubbleMsgListActivity buildView");
        if (adapter != null) {
            adapter.initData(secret_letter_list);
            secret_letter_list.setAdapter(adapter);
            secret_letter_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The row's tag is read as its Msg, and the row is rebuilt from it before the
                    // unread-count refresh is broadcast.
                    Msg msg = (Msg) view.getTag();
                    SecretLetterItemView itemView = (SecretLetterItemView) view;
                    itemView.buildView(msg);

                    Consts.BUS.post(new ReFreshBubbleUnreadNum());

                    Intent intent = new Intent(BubbleMsgListActivity.this, ChatActivity_.class);
                    BaseApplication_.chatFromIntent = BubbleMsgListActivity.this.getIntent();
                    intent.putExtra("sessionId", msg.sessionId);
                    intent.putExtra("userId", msg.toUserId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            // The dialog and the bus registration are set up only when the adapter was injected,
            // and onDestroy guards the unregister with the same null check.
            createDialog(this);
            Consts.BUS.register(adapter);
        }
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            Consts.BUS.unregister(adapter);
        }
        super.onDestroy();
    }

    /**
     * Builds the long-press dialog once and routes its pin, delete and cancel buttons to this
     * activity's onClick; a touch outside the dialog dismisses it.
     */
    public void createDialog(Activity context) {
        activity = context;
        dialog = new Dialog(context, R.style.Theme_CustomDialog);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_long_click, null);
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
        // The pin and delete buttons both act on selectMsg, which is set here to the row that was
        // long-pressed.
        selectMsg = msg;
    }


    /**
     * Queues removal of one conversation. If the message has a session, that session's chat rows
     * at ppstate 1 are set to -1 and then the session's chat rows are deleted. After that, the Msg
     * row with this id is deleted and the unread refresh is posted. An exception is printed and
     * stops the remaining steps, including the refresh.
     */
    public static void deleteItem(final Msg selectMsg) {
        Utils.batchQueue(new BatchQueue() {

            @Override
            public void exec() {
                try {

                    if (selectMsg.sessionId != null) {
                        ContentValues values = new ContentValues();
                        values.put("ppstate", -1);
                        DAOBase.update(Chat.class, values, SqliteArguments.getDefaultArguments().setSelection("ppstate =1 and sessionId=?").setSelectionArgs(selectMsg.sessionId));
                        DAOBase.delete(Chat.class, SqliteArguments.getDefaultArguments().setSelection("sessionId=?").setSelectionArgs(selectMsg.sessionId));
                    }

                    DAOBase.delete(Msg.class, SqliteArguments.getDefaultArguments().setSelection("id=" + selectMsg.id));

                    Consts.BUS.post(new ReFreshBubbleUnreadNum());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * Marks open chats as -1, then deletes the rest of the bubble sessions' chats, and removes only
     * this user's type 100 messages.
     */
    public static void deleteAll() {
        // The update runs first so that rows which had ppstate 1 are already -1 when the delete
        // runs, and the delete skips them. The update has no sessionId filter, so it reaches every
        // chat row with ppstate 1. The delete only removes rows whose sessionId contains ";PP,".
        Utils.batchQueue(new BatchQueue() {

            @Override
            public void exec() {
                try {
                    ContentValues values = new ContentValues();
                    values.put("ppstate", -1);
                    DAOBase.update(Chat.class, values, SqliteArguments.getDefaultArguments().setSelection("ppstate =1"));
                    DAOBase.delete(Chat.class, SqliteArguments.getDefaultArguments().setSelection("ppstate!=-1 and sessionId like '%;PP,%'"));
                    // Uses the same type and owner filter that the adapter loads by, but without
                    // its msgState condition, so rows in any state are removed.
                    DAOBase.delete(Msg.class, SqliteArguments.getDefaultArguments().setSelection("type=100 and orwerId =" + Globals.userId));

                    Consts.BUS.post(new ReFreshBubbleUnreadNum());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_top:
                log.info("BubbleMsgListActivity 条目置顶操作");
                // Pinning sets orderNum to one past the largest orderNum in the whole Msg table.
                // The adapter sorts by orderNum descending, so this row comes first; for example,
                // if the largest is 7, this row gets 8.
                selectMsg.orderNum = DAOBase.queryInt(Msg.class, SqliteArguments.getDefaultArguments().setProjections("max(orderNum)+1"));
                try {
                    DAOBase.update(selectMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Pinning reloads the list from the database, whereas delete edits the adapter's
                // list in memory.
                adapter.initData(secret_letter_list);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                break;
            case R.id.delete:
                log.info("BubbleMsgListActivity 条目删除操作");

                // The row is taken out of the adapter's list first, so the screen updates before
                // deleteItem hands the database work to the batch queue.
                adapter.datas.remove(selectMsg);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                deleteItem(selectMsg);
                break;
            case R.id.cancel:
                dialog.dismiss();
                break;
        }

    }

    @Click
    void clear_ly() {
        log.info("BubbleMsgListActivity 清空列表操作！");
        // The list on screen is emptied at once, and the database cleanup is left to deleteAll on
        // the batch queue.
        adapter.datas.clear();
        adapter.notifyDataSetChanged();
        deleteAll();
    }

    @Click
    void btn_back_bg() {
        finish();
    }

    @Override
    public void finish() {
        Intent intent = new Intent(this, MainActivity_.class);
        startActivity(intent);
        super.finish();
    }

}
