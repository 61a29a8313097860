/*
 * Hosts one conversation's message list, with pull-to-refresh paging and a long-press menu.
 * initParameter has to run after views are bound: it loads the adapter for the user and session,
 * jumps to the last row, and builds the dialog whose buttons call onClick. listViewItemLongClicked
 * relies on that dialog and stores the pressed chat in currentChat for onClick. Each pull loads
 * another page after one second until the adapter reports loadend, after which the refresh gesture
 * is disabled. Resend checks the stored row first, while delete removes the chat from the pending
 * map and the list and marks it sendok -2 in storage.
 */
package me.ixvera.masks.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.ixvera.masks.R;
import me.ixvera.masks.adapter.SingleChatAdapter;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.service.XMPP;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.single_chat_listview)
public class SingleChatListView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    @Bean
    public SingleChatAdapter adapter;
    String sessionId;
    long userId;
    /**
     * Created in initParameter; both the long-press handler and onClick use it.
     */
    Dialog dialog;
    @ViewById
    ListView listView;
    @ViewById
    public SwipeRefreshLayout refreshableView;

    public SingleChatListView(Context context) {
        super(context);
    }

    public SingleChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onRefresh() {
        // In normal transcript mode the list scrolls to the bottom on data changes only when its
        // last row is already visible, so paging in more rows does not drag the view down.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        // Once the adapter reports loadend, refresh is disabled and the spinner is stopped without
        // loading.
        if (adapter != null && adapter.loadend) {
            refreshableView.setEnabled(false);
            refreshableView.setRefreshing(false);
        } else {
            refreshableView.setRefreshing(true);
            // The Handler is bound to the thread running onRefresh, the UI thread, so the job
            // delayed by 1000 ms can touch the list and the spinner.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && adapter.datas != null) {
                        int oldc = adapter.datas.size();
                        adapter.loadMore();
                        if (adapter.loadend) {
                            refreshableView.setEnabled(false);
                        }
                        // Picks the selection index from how much the data grew. For example, 20
                        // rows before and 35 after gives 14, while no growth gives -1, which is
                        // clamped to 0.
                        int gonum = (adapter.datas.size() - oldc) - 1;
                        adapter.notifyDataSetChanged();
                        if (gonum < 0)
                            gonum = 0;
                        listView.setSelection(gonum);
                    }
                    refreshableView.setRefreshing(false);
                }
            }, 1000);
        }
    }

    public void initParameter(long userId, String sessionId, Activity context) {
        this.userId = userId;
        this.sessionId = sessionId;
        adapter.initData(userId, sessionId, listView);
        listView.setAdapter(adapter);
        // Jumps to the last row once the adapter holds the session's data.
        listView.setSelection(adapter.datas.size() - 1);
        dialog = new Dialog(context, R.style.Theme_CustomDialog);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_chat, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        dialogView.findViewById(R.id.resend).setOnClickListener(this);
        dialogView.findViewById(R.id.delete).setOnClickListener(this);
        dialogView.findViewById(R.id.cancel).setOnClickListener(this);
        dialogView.findViewById(R.id.copy).setOnClickListener(this);
    }

    Chat currentChat;
    View dialogView;

    @ItemLongClick
    public void listViewItemLongClicked(Chat chat) {
        currentChat = chat;
        // Resend is offered only for messages whose sendok is 0.
        if (chat.sendok == 0) {
            dialogView.findViewById(R.id.resend).setVisibility(VISIBLE);
        } else {
            dialogView.findViewById(R.id.resend).setVisibility(GONE);
        }

        TextView tv = (TextView) dialogView.findViewById(R.id.isToRec);

        // sendok=1 且 toUserIsRead=1 => 送达;
        if (chat.sendok == 1 && chat.toUserIsRead == 1) {
            tv.setVisibility(VISIBLE);
            tv.setText("消息已送达");
        } else {
            tv.setVisibility(GONE);
        }
        dialog.show();
    }

    /**
     * android.content.ClipboardManager exists only from API 11, which is why the target API is
     * raised for this method.
     */
    @TargetApi(11)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel does nothing itself; every case ends at the dismiss after the switch.
            case R.id.cancel:
                break;
            case R.id.copy:
                ClipboardManager clip = (ClipboardManager) getContext().getSystemService(
                        Context.CLIPBOARD_SERVICE);
                clip.setText(currentChat.msg);
                Toast.makeText(getContext(), "已复制", Toast.LENGTH_SHORT).show();
                break;
            case R.id.resend:
                // 点击重发，可能客户端中的状态与从库中取出的状态不一致，这时候以库中状态为准
                Chat chat =
                        DAOBase.queryForFirst(Chat.class, SqliteArguments.getDefaultArguments()
                                .setSelection("pid=?").setSelectionArgs(currentChat.pid));
                // A send starts only when the stored row still has sendok 0, and it sends the
                // in-memory chat. Any other stored value is copied onto the in-memory chat and the
                // list is redrawn. If no row is found, nothing changes.
                if (chat != null && chat.sendok == 0) {
                    ChatService.intent().sendPacket(currentChat).start();
                } else if (chat != null) {
                    currentChat.sendok = chat.sendok;
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.delete:
                // The removal is done while holding the lock on the shared pending map, so this
                // pid is no longer listed there.
                synchronized (XMPP.peddingMaps) {
                    XMPP.peddingMaps.remove(currentChat.pid);
                }
                adapter.datas.remove(currentChat);
                adapter.notifyDataSetChanged();
                // The row stays in storage and is marked sendok -2 instead of being deleted.
                currentChat.sendok = -2;
                DAOBase.update(currentChat);
                break;
        }
        dialog.dismiss();
    }

    @AfterViews
    public void initView() {
        refreshableView.setColorScheme(R.color.color1, R.color.color2, R.color.color3,
                R.color.color4);
        refreshableView.setOnRefreshListener(this);
    }

}
