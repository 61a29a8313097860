/*
 * Chat input bar built from R.layout.editor. initParameter must be called first to set the peer
 * user id and the session id. Each tap on sendButton turns the trimmed input into an unsent Chat,
 * posts it on the shared bus and clears the field. Empty input shows a tip toast instead.
 */
package me.ixvera.masks.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import me.ixvera.masks.Consts;
import me.ixvera.masks.R;
import me.ixvera.masks.data.Chat;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.jivesoftware.smack.packet.Message;

/**
 * 私聊输入框。点发送只把新消息发到总线上，由聊天列表追加显示，
 * 列表项（SingleChatItemView）看到 createAt 为 0 的消息时才真正发送。
 */
@EViewGroup(R.layout.editor)
public class ChatEditor extends RelativeLayout {

    @ViewById
    public EditText chat_UserInput;

    @ViewById
    public ImageView sendButton;

    /**
     * Zero and null until initParameter runs; copied into each outgoing Chat.
     */
    long userId;
    String sessionId;

    public ChatEditor(Context context) {
        super(context);
    }

    public ChatEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置聊天对象和会话
     */
    public void initParameter(long userId, String sessionId) {
        this.userId = userId;
        this.sessionId = sessionId;
    }

    @Click
    public void sendButton() {
        // Trimmed, so whitespace-only input counts as empty.
        String text = chat_UserInput.getText().toString().trim();
        if (text.length() > 0) {
            Chat chat = new Chat();
            chat.sessionId = sessionId;
            chat.toUserId = userId;
            chat.msg = text;
            chat.msgType = 0;
            chat.sendok = 0;
            // createAt 为 0 表示还没发送，列表显示时再发送并记下时间
            chat.createAt = 0;
            // Packet id from Smack's Message.nextID, set before posting so the message carries its
            // id from the start.
            chat.pid = Message.nextID();
            Consts.BUS.post(chat);
            // Cleared only after posting, and only for non-empty text.
            chat_UserInput.setText("");
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.tv_null_tips),
                    Toast.LENGTH_LONG).show();
        }
    }
}
