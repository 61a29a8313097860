/*
 * Renders one chat message row. buildView picks the sender or receiver half of the layout from
 * sendok, sets the text for msgType 0, lets fmtDate decide from the previous chat whether the time
 * line shows, and then sets the progress and error indicators for a message whose sendok is
 * neither 1 nor 2. For such messages it can schedule showErrorState, which runs ten seconds later
 * on the UI thread, re-reads the stored row by pid, and finds the error icon through the "err_"
 * tag that buildView set. A message with createAt 0 is stamped with the current time and handed to
 * ChatService for sending. The in-memory chat's sendok can be set to 1 when the stored row is
 * marked 1, and showErrorState also does this when no stored row is found.
 */
package me.ixvera.masks.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.ixvera.masks.R;
import me.ixvera.masks.dao.ChatDAO;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.service.XMPP;
import me.ixvera.masks.utils.NetUtil;
import me.ixvera.masks.utils.TimeUtil;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup
public class SingleChatItemView extends RelativeLayout {

    public SingleChatItemView(Context context) {
        super(context);
        // The layout is inflated in the constructor so that buildView's findViewById calls find
        // the row's children.
        inflate(getContext(), R.layout.single_chat_item, this);
    }

    public SingleChatItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.single_chat_item, this);
    }

    @ViewById
    TextView tv_msg_time;

    public void buildView(Chat preChat, Chat chat) {

        // Only sendok 2 counts as received. Every other value, including 0, is drawn on the sender
        // side.
        boolean from_me = (chat.sendok != 2);
        int id_txt;
        int id_error;
        int id_process;
        if (from_me) {
            findViewById(R.id.rl_item_other).setVisibility(View.GONE);
            findViewById(R.id.rl_item_me).setVisibility(View.VISIBLE);
            id_txt = R.id.me_content_char;
            id_error = R.id.send_progress_img;
            id_process = R.id.send_progress_bar;
        } else {
            findViewById(R.id.rl_item_me).setVisibility(View.GONE);
            findViewById(R.id.rl_item_other).setVisibility(View.VISIBLE);
            id_txt = R.id.other_content_char;
            id_error = R.id.send_progress_img_other;
            id_process = R.id.send_progress_bar_other;
        }

        // Text is set only for msgType 0. For other types the text view is left as it was.
        if (chat.msgType == 0) {
            TextView tv_content_char = (TextView) findViewById(id_txt);
            tv_content_char.setVisibility(View.VISIBLE);
            tv_content_char.setText(chat.msg);
        }

        final View err = findViewById(id_error);
        final View pro = findViewById(id_process);
        // The tag is cleared first so that a tag from an earlier bind cannot match
        // showErrorState's lookup. It is set again only on the online path.
        err.setTag(null);
        fmtDate(preChat, chat);

        // Indicators are worked out only for sendok values other than 1 and 2; those two hide both
        // indicators.
        if (!(chat.sendok == 1 || chat.sendok == 2)) {
            if (!NetUtil.networkCheck()) {
                // When offline, a message that has already been stamped and is no longer in
                // XMPP.peddingMaps shows the error icon. A message that is still in the map, or
                // has never been stamped, shows the progress bar.
                if (!XMPP.peddingMaps.containsKey(chat.pid) && chat.createAt != 0) {
                    pro.setVisibility(View.GONE);
                    err.setVisibility(View.VISIBLE);
                } else {
                    pro.setVisibility(View.VISIBLE);
                    err.setVisibility(View.GONE);
                }
            } else {
                err.setVisibility(View.GONE);
                pro.setVisibility(View.GONE);
                // Tagging the error view by pid lets showErrorState find it later, as long as this
                // view has not been rebound to another message.
                err.setTag("err_" + chat.pid);
                // A message not sent yet (createAt 0, sent below) or sent less than 10 s ago gets
                // a delayed re-check instead of an immediate error, so slow acks are not shown as
                // failures.
                if (chat.createAt == 0 || System.currentTimeMillis() - chat.createAt < 10000) {
                    showErrorState(chat);
                } else {
                    // A message stamped 10 s ago or more is judged by its stored row at once. If
                    // the row is missing or has sendok 1, both indicators are hidden, the object
                    // is marked sent, and the method returns before the send step.
                    Chat dbChat = ChatDAO.findByPid(chat.pid);
                    if (dbChat != null && dbChat.sendok != 1) {
                        err.setVisibility(View.VISIBLE);
                    } else {
                        err.setVisibility(View.GONE);
                        pro.setVisibility(View.GONE);
                        chat.sendok = 1;
                        return;
                    }
                }
            }
            // This step is also reached when offline, so a new message is stamped and sent without
            // a network check. Because it is stamped first, a later bind of the same chat does not
            // send it again.
            if (chat.createAt == 0) {
                chat.createAt = System.currentTimeMillis();
                ChatService.intent().sendPacket(chat).start();
            }
        } else {
            err.setVisibility(View.GONE);
            pro.setVisibility(View.GONE);
        }
    }

    /**
     * The body runs on the UI thread 10000 ms after the call. By then this view may show a
     * different chat, which is why the error view is looked up by its pid tag and a null result is
     * ignored.
     */
    @UiThread(delay = 10000)
    public void showErrorState(Chat chat) {
        Chat dbChat = ChatDAO.findByPid(chat.pid);
        if (dbChat != null && dbChat.sendok != 1) {
            View err = findViewWithTag("err_" + chat.pid);
            if (err != null) {
                err.setVisibility(View.VISIBLE);
            }
        } else {
            chat.sendok = 1;
        }

    }

    /**
     * The time is hidden for sendok 0 or an unstamped message, and shown for the first chat.
     * Otherwise it shows only when 120000 ms or more have passed since preChat: 90 s apart hides
     * it, while 3 minutes apart shows it.
     */
    public void fmtDate(Chat preChat, Chat chat) {
        if (chat.sendok == 0 || chat.createAt == 0) {
            tv_msg_time.setVisibility(View.GONE);
        } else if (preChat == null) {
            tv_msg_time.setVisibility(View.VISIBLE);
            tv_msg_time.setText(TimeUtil.formatTime(chat.createAt));
        } else if (preChat != null) {
            if (chat.createAt - preChat.createAt < 60 * 2 * 1000) {
                tv_msg_time.setVisibility(View.GONE);
            } else {
                tv_msg_time.setVisibility(View.VISIBLE);
                tv_msg_time.setText(TimeUtil.formatTime(chat.createAt));
            }
        }
    }

}
