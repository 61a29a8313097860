/*
 * Builds a RecievePacketListener and fills its three parser fields through their generated
 * getInstance_ factories for the given Context.
 */
package me.ixvera.masks.service;

import android.content.Context;

import me.ixvera.masks.api.SystemMessageParser_;

public final class RecievePacketListener_
    extends RecievePacketListener
{

    private Context context_;

    private RecievePacketListener_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Returns a new listener on every call; rebind swaps the Context and fetches the parsers
     * again.
     */
    public static RecievePacketListener_ getInstance_(Context context) {
        return new RecievePacketListener_(context);
    }

    private void init_() {
        topicMessageParser = TopicMessageParser_.getInstance_(context_);
        systemMessageParser = SystemMessageParser_.getInstance_(context_);
        charmMessageParser = CharmMessageParser_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
