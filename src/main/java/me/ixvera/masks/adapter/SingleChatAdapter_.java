/*
 * A subclass, built through getInstance_, that copies the given Context into the inherited context
 * field and repeats that copy on rebind. Both bus handlers are overridden to post the event to a
 * Handler on the main looper and call the base handler from there. As a result, datas is read and
 * changed, and the list notified, only on the UI thread. Events run in the order they were posted
 * to that Handler.
 */
package me.ixvera.masks.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Subscribe;

import me.ixvera.masks.data.Chat;
import me.ixvera.masks.event.ChatSendOKEvent;

public final class SingleChatAdapter_ extends SingleChatAdapter {
    private Context context_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private SingleChatAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static SingleChatAdapter_ getInstance_(Context context) {
        return new SingleChatAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    @Subscribe()
    public void onChat(final Chat chat) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                SingleChatAdapter_.super.onChat(chat);
            }
        });
    }

    @Override
    @Subscribe()
    public void onChatSendOKEvent(final ChatSendOKEvent chatSendOKEvent) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                SingleChatAdapter_.super.onChatSendOKEvent(chatSendOKEvent);
            }
        });
    }

}
