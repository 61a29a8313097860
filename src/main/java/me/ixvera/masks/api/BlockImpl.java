/*
 * Builds the block-related dialogs for a chat. One lets the user unblock a peer; the others tell a
 * blocked user they were blocked and, when a mobile number is on record, let them ask the peer to
 * lift the block. Every dialog inflates the same brief layout and fills its title, content, cancel
 * and confirm views. On confirm, unBlockRequest updates local Msg and Chat data and starts a
 * ChatService unblock post. The blocked-user path chains doBlockImpl into unit_dialog_show, whose
 * confirm starts an unblock request through ChatService.
 */
package me.ixvera.masks.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.utils.ormlite.DAOBase;
import me.ixvera.masks.view.SecretLetterListView;

public class BlockImpl {
    /**
     * Only the confirm button changes any state; cancel just dismisses. The listView is used only
     * in the branch where the message has no sessionId.
     */
    public static void unBlockRequest(Context context, final Msg msg, final SecretLetterListView listView) {
        final Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
        View unitView = LayoutInflater.from(context).inflate(R.layout.unit_brief_dialog, null);
        TextView title = (TextView) unitView.findViewById(R.id.title);
        TextView messa = (TextView) unitView.findViewById(R.id.content);
        TextView cancel = (TextView) unitView.findViewById(R.id.cancel);
        TextView sure = (TextView) unitView.findViewById(R.id.sure);
        title.setText("提示");
        messa.setTextSize(20);
        messa.setText("取消拉黑");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before any data work, so it closes whichever branch runs
                // below.
                dialog.dismiss();
                // This is set on the in-memory msg; only the sessionId branch writes msg back
                // through DAOBase.update.
                msg.msgState = 0;
                if (msg.sessionId == null) {//没发成功的消息
                    // With no session, every Msg row for this peer that still lacks a sessionId is
                    // deleted, and the list is then reloaded so those rows leave the view.
                    DAOBase.delete(Msg.class, SqliteArguments.getDefaultArguments().setSelection("sessionId is null and toUserId=" + msg.toUserId));
                    ChatService.intent().postUbBlock(msg.toUserId, msg.sessionId).start();
                    listView.reloadList();
                } else {
                    // With a session, the newest Chat row for this session and peer (ordered by id
                    // desc, first row taken) supplies the preview text; when there is no such row
                    // the preview becomes an empty string.
                    Chat chat = DAOBase.queryForFirst(Chat.class, SqliteArguments.getDefaultArguments().setSelection("sessionId=? and toUserId=" + msg.toUserId)
                            .setSelectionArgs(msg.sessionId).setOrder("id desc"));
                    if (chat != null) {
                        msg.msg = chat.msg;
                    } else {
                        msg.msg = "";
                    }
                    // The time and num = 1 are set before the update, so the stored row and the
                    // msg posted on the bus hold the same values.
                    msg.updateTime = System.currentTimeMillis();
                    msg.num = 1;
                    DAOBase.update(msg);
                    // Posting after DAOBase.update means the row is already written when bus
                    // subscribers are notified.
                    Consts.BUS.post(msg);
                    ChatService.intent().postUbBlock(msg.toUserId, msg.sessionId).start();
                }
            }
        });
        dialog.setContentView(unitView);
        dialog.show();
    }

    /**
     * Passes straight through to doBlockImpl; the Activity serves only as the Context for the
     * dialogs.
     */
    public static void blockImpl(Activity activity,final long userId, final String sessionId) {
        doBlockImpl(activity, userId, sessionId);
    }

    /***
     * userId, sessionId 被拉黑的人员信息
     * 如果有手机号，可申请解除拉黑；否则提示手机号还没激活
     *
     */
    private static void doBlockImpl(final Context context,final long userId, final String sessionId) {
        // A number counts as present only when it is non-null and non-blank after trim; for
        // example "  " trims to length 0 and takes the else branch, a notice with a single dismiss
        // button.
        if (Globals.mobile != null && Globals.mobile.trim().length() >= 1) {
            final Dialog unit_dialog = new Dialog(context, R.style.Theme_CustomDialog);
            View unitView = LayoutInflater.from(context).inflate(R.layout.unit_brief_dialog, null);
            TextView title = (TextView) unitView.findViewById(R.id.title);
            TextView messa = (TextView) unitView.findViewById(R.id.content);
            TextView cancel = (TextView) unitView.findViewById(R.id.cancel);
            TextView sure = (TextView) unitView.findViewById(R.id.sure);
            title.setText("提示");
            messa.setTextSize(20);
            sure.setText("申请解除拉黑");
            messa.setText("你已被对方拉黑!");
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unit_dialog.dismiss();
                }
            });
            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unit_dialog.dismiss();
                    // The request is not sent here: a second, warning dialog must also be
                    // confirmed in unit_dialog_show.
                    unit_dialog_show("提示", "申请解出拉黑后\n对方将知道你的手机号", userId, sessionId, context);
                }
            });
            unit_dialog.setContentView(unitView);
            unit_dialog.show();
        } else {
            final Dialog unit_dialog = new Dialog(context, R.style.Theme_CustomDialog);
            View unitView = LayoutInflater.from(context).inflate(R.layout.unit_brief_dialog, null);
            TextView title = (TextView) unitView.findViewById(R.id.title);
            TextView messa = (TextView) unitView.findViewById(R.id.content);
            TextView cancel = (TextView) unitView.findViewById(R.id.cancel);
            TextView sure = (TextView) unitView.findViewById(R.id.sure);
            title.setText("提示");
            messa.setTextSize(17);
            messa.setText("你的手机号还没激活，不能请求解拉黑请求");
            // With cancel hidden, the confirm button is the only button left, and it only
            // dismisses.
            cancel.setVisibility(View.GONE);
            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unit_dialog.dismiss();
                }
            });
            unit_dialog.setContentView(unitView);
            unit_dialog.show();
        }
    }


    /**
     * Two-button dialog with a caller-supplied title and text. Confirming dismisses it and starts
     * ChatService's unblock request for userId and sessionId; cancelling sends nothing.
     */
    public static void unit_dialog_show(String tit, String msg,
                                         final long userId,
                                         final String sessionId,
                                        final Context context) {
        final Dialog unit_dialog = new Dialog(context, R.style.Theme_CustomDialog);
        View unitView = LayoutInflater.from(context).inflate(R.layout.unit_brief_dialog, null);
        TextView title = (TextView) unitView.findViewById(R.id.title);
        TextView messa = (TextView) unitView.findViewById(R.id.content);
        TextView cancel = (TextView) unitView.findViewById(R.id.cancel);
        TextView sure = (TextView) unitView.findViewById(R.id.sure);
        title.setText(tit);
        messa.setTextSize(17);
        messa.setText(msg);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unit_dialog.dismiss();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unit_dialog.dismiss();
                ChatService.intent().postUnBlockRequest(userId, sessionId).start();
            }
        });
        unit_dialog.setContentView(unitView);
        unit_dialog.show();
    }

}
