/*
 * Settings screen. Two switches mirror the notification voice and shake flags in Globals and save
 * them. A log-upload button appears only when the server reports this device as a debug device.
 * That check runs on a background thread, and the static isDebugDevice state keeps its answer for
 * later visits; the button is then shown on the UI thread. Other buttons open feedback, return to
 * the tabs screen, or log out by disconnecting chat, resetting Globals and reopening the splash
 * screen past its image pages.
 */
package me.ixvera.masks.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.mvimpl.SettingsImpl;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.utils.AppBaseUtil;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.view.SwichButton;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.robobinding.binder.Binders;

@EActivity
public class SettingActivity extends Activity implements SwichButton.OnSwitchChangedListener {
    /**
     * The field names match the layout ids: AndroidAnnotations injects the views by them, and
     * onSwitchChanged compares against them.
     */
    @ViewById SwichButton voice_switch, shake_switch;
    @Bean SettingsImpl modelView;

    @ViewById Button btn_log_upload;
    /**
     * Static, so the answer outlives this activity instance. After a failed check it stays 0, so
     * the next visit asks the server again.
     */
    static int  isDebugDevice = 0; // 0-未查过 1是  2不是

    private static final Logger log = LogHelper.getLogger(SplashActivity.class);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from this RoboBinding call rather than from the @EActivity annotation,
        // which names no layout.
        Binders.bind(this, R.layout.activity_setting, modelView);
        
        if (isDebugDevice == 1) {
            btn_log_upload.setVisibility(View.VISIBLE);
        }else {
            btn_log_upload.setVisibility(View.GONE);
            // Only the unchecked state sends a request; a device already known to be non-debug (2)
            // keeps the button hidden without asking again.
            if (isDebugDevice == 0) {
                checkIsDebug();
            }
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        voice_switch.setStatus(Globals.notifyVoice);
        shake_switch.setStatus(Globals.notifyShake);
        voice_switch.setOnSwitchChangedListener(this);
        shake_switch.setOnSwitchChangedListener(this);
    }
    
    @UiThread
    void viewButton() {
        btn_log_upload.setVisibility(View.VISIBLE);
    }   
  @Background
  public void checkIsDebug() {
      try {
          // The server answers with JSON whose state field is 0 for a debug device; any other
          // value marks the device as not debug.
          String msg =  HttpUtil.post("debug/isDebug.jspx", "deviceId="+ 
                  AppBaseUtil.getDeviceId());
          JSONObject json = new JSONObject(msg);
          int state = json.getInt("state");
          if (state == 0) {
              isDebugDevice = 1;
              // This method runs on a background thread, so the visibility change goes to the UI
              // thread through viewButton.
              viewButton();
          }else {
              isDebugDevice = 2;
          }
      } catch (Exception e) {
          log.error("检查是否是调试设备时出错."+e.getMessage(),e);
      }
  }
    @Override
    public void onSwitchChanged(SwichButton switchButton, int status) {
        if (switchButton.getId() == R.id.voice_switch) {
            Log.v("Tag", "voice");
            Globals.notifyVoice = status;
        } else if (switchButton.getId() == R.id.shake_switch) {
            Log.v("Tag", "shake");
            Globals.notifyShake = status;
        }
        // Both flags are saved on every change, whichever switch fired.
        Globals.saveAll();
    }

    @Click
    void btn_back() {
        Intent intent = new Intent(this, TabsMainActivity_.class);
        startActivity(intent);
        this.finish();
    }

    @Click
    void rl_feedback() {
        Intent intent = new Intent(this, SuggestionActivity_.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @Click
    void btn_quit() {
        ChatService.intent().doDisconnect().start();
        Globals.resetGlobas();
        // SplashActivity.initShow sets this flag back to false when the splash screen starts.
        BaseActivity.exit = true;
        Intent i = new Intent(this, SplashActivity_.class);
        // SplashActivity.firstLogin reads this extra, skips its image pages and shows only the
        // entry page.
        i.putExtra("overSplash", true);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        // Returns true for every key, so all key presses are consumed here. Back only finishes
        // this screen, without starting the tabs screen as btn_back does.
        return true;
    }
    
    @Click
    void btn_log_upload() {
        uploadLog();
    }
    @Background
    public void uploadLog() {
        try {
          String logFilePath = LogHelper.getLogFile(getApplicationContext());
          File file = new File(logFilePath);
          // A missing or empty log file is skipped silently, with no toast.
          if (file.exists() && file.length()>0) {
              HttpUtil.uploadFile("debug/uploadFile.jspx", file);
              // The toast appears only when uploadFile returns without throwing.
              uploadEnd();
          }
      } catch (Exception e) {
          log.error("上传日志失败.",e);
      }
    }
    @UiThread
    public void uploadEnd() {
        Toast.makeText(this, "上传日志OK.", Toast.LENGTH_SHORT).show();
    }
}
