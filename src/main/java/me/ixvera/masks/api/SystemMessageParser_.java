/*
 * Subclass of SystemMessageParser that holds a Context; getInstance_ builds a new instance on each
 * call, and rebind replaces the context and reruns the empty init_.
 */
package me.ixvera.masks.api;

import android.content.Context;

public final class SystemMessageParser_ extends SystemMessageParser {
  private Context context_;

  private SystemMessageParser_(Context context) {
    context_ = context;
    init_();
  }

  public static SystemMessageParser_ getInstance_(Context context) {
    return new SystemMessageParser_(context);
  }

  private void init_() {
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
