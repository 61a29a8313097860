// Stand-in for the Umeng social share SDK: anything that can be shared as media.
package com.umeng.socialize.media;

public interface UMediaObject {
}
