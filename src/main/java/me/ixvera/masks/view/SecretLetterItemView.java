/*
 * Fills one row of the private-letter list from a Msg. buildView stores the Msg as the row's tag,
 * then writes the name, a content line, the update time and an unread badge. getName falls back to
 * an empty string. getContent chooses between a short preview of the message and a session-state
 * notice, depending on msgState.
 */
package me.ixvera.masks.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.ixvera.masks.R;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.utils.TimeUtil;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * 私信列表的一行：名字、最后一条消息（或会话状态）、时间和未读数。行的 tag 是它的 Msg。
 */
@EViewGroup(R.layout.secret_letter_item)
public class SecretLetterItemView extends RelativeLayout {

    @ViewById
    TextView msgName, content, time, num;

    public SecretLetterItemView(Context context) {
        super(context);
    }

    public SecretLetterItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void buildView(Msg msg) {
        // 点击时从 tag 取回 Msg
        setTag(msg);

        msgName.setText(getName(msg));
        content.setText(getContent(msg));

        // An updateTime of zero or below leaves the time blank. Setting empty text also clears any
        // time written by an earlier buildView call on this view.
        if (msg.updateTime > 0) {
            time.setText(TimeUtil.formatTime(msg.updateTime));
        } else {
            time.setText("");
        }

        // 未读数，100 以上显示“99+”图
        if (msg.num >= 100) {
            // From 100 upward the badge shows no digits, only the new_more drawable as its
            // background, so a num of 150 shows just that image. Values from 1 to 99 show the
            // number on a solid color, and 0 or a negative value hides the badge.
            num.setVisibility(View.VISIBLE);
            num.setText(null);
            num.setBackgroundResource(R.drawable.new_more);
        } else if (msg.num > 0) {
            num.setVisibility(View.VISIBLE);
            num.setText(Integer.toString(msg.num));
            num.setBackgroundColor(Color.parseColor("#FF4A5A"));
        } else {
            num.setVisibility(View.GONE);
        }
    }

    private String getName(Msg msg) {
        // 只查了部分字段的行（如话题提示）name 可能为空
        if (msg.type < 0 && msg.name == null) {
            return "";
        }
        // Any other row takes its name from msg.getName(), with null turned into an empty string
        // so setText never receives null.
        String name = msg.getName();
        return name == null ? "" : name;
    }

    private String getContent(Msg msg) {
        // The preview is msg.getSubMsg(20), with null mapped to an empty string so the length
        // check below is always possible.
        String sub = msg.getSubMsg(20);
        if (sub == null) {
            sub = "";
        }
        String state = null;
        // Only the states 8, -7, 7, 6 and -6 have a notice. Any other msgState returns the preview
        // unchanged.
        switch (msg.msgState) {
            case 8:
                state = "对方请求你解除拉黑";
                break;
            case -7:
                state = "你已被对方拉黑";
                break;
            case 7:
                state = "你已拉黑对方";
                break;
            case 6:
                state = "你已结束此会话";
                break;
            case -6:
                state = "对方已结束此会话";
                break;
            default:
                break;
        }
        if (state == null) {
            return sub;
        }
        // 请求解除拉黑和对方结束会话时，消息内容本身就是提示
        if ((msg.msgState == 8 || msg.msgState == -6) && sub.length() > 0) {
            return sub;
        }
        // For 7, -7 and 6 the notice always replaces the preview. For 8 and -6 the notice is used
        // only when the preview is empty; for example, msgState -6 with an empty body yields the
        // ended-session notice.
        return state;
    }
}
