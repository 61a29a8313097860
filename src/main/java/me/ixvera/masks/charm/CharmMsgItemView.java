/*
 * Renders one comment or reply entry in a message list: the author's name, an optional "reply to"
 * target, the text, a relative age label and a reply button. buildView fills every child view from
 * a CharmMsg and stores the message, contact and context in fields. The click handlers read those
 * fields, so buildView must run before any tap is handled. A reply tap posts a CharmMsgEvent on
 * the shared bus, and a name tap opens a chat through Utils.chat.
 */
package me.ixvera.masks.charm;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.Utils;
import me.ixvera.masks.data.CharmMsg;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.event.CharmMsgEvent;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.comment_item)
public class CharmMsgItemView extends LinearLayout {

    @ViewById
    TextView name, reply_mark, reply_to, num, content;
    @ViewById
    ImageView reply;
    CharmMsg charmMsg;
    Contact contact;
    Context context;

    public CharmMsgItemView(Context context) {
        super(context);
    }

    /**
     * isMe picks which rule decides whether the reply button shows. contact is read only when the
     * message is a reply (type not 0), and also by init.
     */
    public void buildView(CharmMsg charmMsg, boolean isMe, Contact contact, Context context) {
        this.charmMsg = charmMsg;
        this.contact = contact;
        this.context = context;

        // Messages written by the signed-in user get the "(我)" suffix so the user can pick out
        // their own entries.
        if (charmMsg.creator == Globals.userId) {
            name.setText(charmMsg.createMaskName + "(我)");
        } else {
            name.setText(charmMsg.createMaskName);
        }

        // Type 0 is a top-level comment. INVISIBLE rather than GONE keeps the row's layout the
        // same width as reply rows.
        if (charmMsg.type == 0) {
            reply_mark.setVisibility(View.INVISIBLE);
            reply_to.setVisibility(View.INVISIBLE);
        } else {
            reply_mark.setVisibility(View.VISIBLE);
            reply_to.setVisibility(View.VISIBLE);

            // Name order is the current user first, then the viewed contact's stored name, then
            // the mask name carried on the message.
            if (charmMsg.replyId == Globals.userId) {
                reply_to.setText(charmMsg.replyMaskName + "(我)");
            } else if (charmMsg.replyId == contact.userId) {
                reply_to.setText(contact.name);
            } else {
                reply_to.setText(charmMsg.replyMaskName);
            }
        }


        content.setText(charmMsg.msg);
        num.setText(getTime());


        if (isMe) {
            init_isMe();
        } else {
            init();
        }
    }

    /**
     * When viewing one's own page, every message not written by the current user can be answered,
     * and the user's own messages cannot.
     */
    public void init_isMe() {
        if (charmMsg.creator != Globals.userId) {
            reply.setVisibility(View.VISIBLE);
        } else {
            reply.setVisibility(View.GONE);
        }
    }

    /**
     * On someone else's page, only replies aimed at the current user can be answered. The author
     * label is then replaced with the contact's name, overwriting the name buildView set.
     */
    public void init() {
        if (charmMsg.replyId == Globals.userId) {
            reply.setVisibility(View.VISIBLE);
            name.setText(contact.name);
        } else {
            reply.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the largest whole unit of age, checking years (365 days), then months (30 days),
     * days, hours and minutes. For example, 90 minutes gives years, months and days of 0 and hours
     * of 1, so the label is "1小时以前". 40 days gives "1月以前".
     */
    public String getTime() {
        String time = "";
        long ageMillis = 0;

        // A creation time in the future, or equal to now, leaves the age at 0, which falls through
        // to "刚刚".
        if (System.currentTimeMillis() - charmMsg.creatAt > 0)
            ageMillis = System.currentTimeMillis() - charmMsg.creatAt;

        // The 365L literal forces long arithmetic. The product in milliseconds exceeds the int
        // range. The smaller divisors below still fit in an int.
        int YY = (int) (ageMillis / (365L * 24 * 60 * 60 * 1000));
        if (YY > 0) {
            time = YY + "年以前";
            return time;
        }
        int MM = (int) (ageMillis / (30L * 24 * 60 * 60 * 1000));
        if (MM > 0) {
            time = MM + "月以前";
            return time;
        }
        int DD = (int) (ageMillis / (24 * 60 * 60 * 1000));
        if (DD > 0) {
            time = DD + "天以前";
            return time;
        }

        int h = (int) (ageMillis / (60 * 60 * 1000));
        if (h > 0) {
            time = h + "小时以前";
            return time;
        }

        int m = (int) (ageMillis / (60 * 1000));
        if (m > 0) {
            time = m + "分钟以前";
            return time;
        }


        time = "刚刚";

        return time;
    }

    @Click
    void reply() {
        // Sends the author's id and mask name with reply type 1, so a listener can open a reply
        // aimed at this message's creator.
        Consts.BUS.post(new CharmMsgEvent(charmMsg.creator, charmMsg.createMaskName, 1, charmMsg.replyMaskName));
    }

    @Click
    void name() {
        // There is no self-chat: tapping one's own name does nothing.
        if (charmMsg.creator != Globals.userId) {
            Utils.chat(context, charmMsg.createMaskName, charmMsg.mobile, charmMsg.creator);
        }
    }

    @Click
    void reply_to() {
        if (charmMsg.replyId != Globals.userId) {
            Utils.chat(context, charmMsg.replyMaskName, charmMsg.mobile, charmMsg.replyId);
        }
    }

}
