/*
 * Screen for writing a new bubble. It shows the mask name from PaopaoAPI and checks the typed
 * text. For a non-blank message it sets MainActivity.isCreate, returns to the main screen and
 * posts the text on a background thread. Every call to finish opens MainActivity_ before this
 * screen closes.
 */
package me.ixvera.masks.paopao;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import me.ixvera.masks.R;
import me.ixvera.masks.utils.LogHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;

@EActivity(R.layout.fragment_create_pp)
public class BubbleCreateActivity extends Activity {
    @ViewById
    TextView pp_create_nickname;
    @ViewById
    EditText pp_create_message;
    @ViewById
    TextView create_pp_blow;
    private Logger log = LogHelper.getLogger(BubbleCreateActivity.class);

    String maskname;

    @AfterViews
    public void init() {
        setNickName();
    }

    @UiThread
    public void setNickName() {
        // maskname is kept in a field because post later sends it along with the message.
        maskname = PaopaoAPI.getMaskName();
        pp_create_nickname.setText(maskname);
    }

    public String getInputMessage() {
        return pp_create_message.getText().toString();
    }

    @Click
    void close() {
        finish();
    }

    @Click
    void create_pp_blow() {
        log.info("BubbleCreateActivity 创建泡泡");
        // The button is disabled first so a second tap cannot post twice; it is enabled again only
        // when the text is blank.
        create_pp_blow.setClickable(false);
        String msg = getInputMessage();
        if (msg != null && msg.trim().length() > 0) {
            MainActivity.isCreate = true;
            // Finishing before posting works because post only queues background work that uses
            // msg and the maskname field.
            finish();
            post(msg);
        } else {
            toast("泡泡内容不能为空哟！");
            create_pp_blow.setClickable(true);
        }
    }

    @Background
    void post(String msg) {
        PaopaoAPI.post(msg, maskname);
    }

    @UiThread
    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Overridden so that close, a successful create and every other finish call all start
     * MainActivity_ before this screen closes.
     */
    public void finish() {
        Intent intent = new Intent(this, MainActivity_.class);
        startActivity(intent);
        super.finish();
    }

}
