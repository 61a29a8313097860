/*
 * Entry point for returns from a share. It reads a topic sysId from the launching URI's name query
 * parameter, or failing that from a name extra. It opens that topic's comments when TopicDAO finds
 * it, and the main tabs screen otherwise. In every branch it finishes itself at once.
 */
package me.ixvera.masks.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import me.ixvera.masks.daos.TopicDAO;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.friends.activity.TopicCommentActivity_;

import org.androidannotations.annotations.EActivity;

/**
 * 用户分享的目标，name 参数为话题的 sysId
 *
 */
@EActivity
public class ShareCallbackActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String topicSysId = null;
        try {
            if (this.getIntent().getData() != null) {
                topicSysId = this.getIntent().getData().getQueryParameter("name");
            }
        } catch (Exception e) {
        }
        if (topicSysId == null) {
            topicSysId = this.getIntent().getStringExtra("name");
        }
        if (topicSysId != null) {
            Log.i("android:scheme","----share call back:room="+topicSysId);
            // "name" must be a numeric topic sysId; any other value is taken as an unknown topic.
            Topic t = null;
            try {
                t = TopicDAO.getBySysId(Long.parseLong(topicSysId));
            } catch (NumberFormatException e) {
            }
            if (t != null) {
                Intent intent = new Intent(ShareCallbackActivity.this, TopicCommentActivity_.class);
                intent.putExtra("topicSysId", t.sysId);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }else {
                Intent intent = new Intent(ShareCallbackActivity.this, TabsMainActivity_.class);
                startActivity(intent);
            }
            // Finishing removes this screen, which has no layout of its own, from the back stack.
            finish();
        }else {
            Log.i("android:scheme","share app back");
            Intent intent = new Intent(ShareCallbackActivity.this, TabsMainActivity_.class);
            startActivity(intent);
            finish();
        }
    }

}
