/*
 * Feedback form. send_sug rejects empty text, disables the send button and hands the text to post.
 * post sends it URL-encoded to the feedback endpoint on a background thread. Success closes the
 * screen; a failure shows a network-error toast and enables the send button again.
 */
package me.ixvera.masks.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.URLEncoder;

import me.ixvera.masks.R;
import me.ixvera.masks.utils.HttpUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_suggestion)
@SuppressLint("HandlerLeak")
public class SuggestionActivity extends BaseActivity {

    @ViewById EditText et_content;
    @ViewById ImageView send_sug;
    @ViewById LinearLayout ll_notify;
    protected InputMethodManager imm;
    
    
    protected static final int IO_ERROR = 2;
    protected static final int SCCEESS = 0;
    protected static final int SERVER_ERROR = 1;

    @AfterViews
    public void afterView() {
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); // 取得软件盘对象
    }

    @Background
    public void post(String content) {
        try {
           // UTF-8 URL-encoding keeps the body a valid form field; for example, "a&b" is sent as
           // msg=a%26b.
           String msg = HttpUtil.post("feedback/create.json", "msg="+URLEncoder.encode(content,"UTF-8"));
           System.out.println(msg);
           // Any reply that arrives without an exception counts as success; its content is only
           // printed.
           this.finish();
        } catch (Exception e) {
            e.printStackTrace();
            toast("网络异常！");
            // The button is re-enabled on the UI thread because this method runs on a background
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    send_sug.setEnabled(true);
                }
            });
        }
    }

    @Click
    public void send_sug() {
        imm.hideSoftInputFromWindow(send_sug.getWindowToken(), 0); // 隐藏键盘
        String content = et_content.getText().toString();
        // Only a fully empty string is rejected; text made only of spaces is sent.
        if("".equals(content)){
            Toast.makeText(this, "说点什么吧", Toast.LENGTH_SHORT).show();
        }else {
            // Disabled to block duplicate submissions; a failed post enables it again.
            send_sug.setEnabled(false);
            post(content);
        }
    }

    @Click public void btn_back() {
        this.finish();
        // Closing uses the pre animations, while SettingActivity opens this screen with the next
        // ones.
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
