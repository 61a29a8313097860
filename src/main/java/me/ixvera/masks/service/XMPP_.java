/*
 * Subclass of XMPP built with a Context. Each getInstance_ call makes a new instance whose
 * recievePacketListener comes from RecievePacketListener_.getInstance_, and rebind swaps the
 * context and sets the listener again.
 */
package me.ixvera.masks.service;

import android.content.Context;

public final class XMPP_ extends XMPP {

    private Context context_;

    private XMPP_(Context context) {
        context_ = context;
        init_();
    }

    public static XMPP_ getInstance_(Context context, Object rootFragment) {
        return getInstance_(context);
    }

    public static XMPP_ getInstance_(Context context) {
        return new XMPP_(context);
    }

    private void init_() {
        recievePacketListener = RecievePacketListener_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
