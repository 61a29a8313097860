/*
 * Offers two ways to invite people: sharing through the Umeng social service to QQ, or opening the
 * contact invite list. The share image, text and QQ platform settings are applied in afterView,
 * which onResume calls again. onActivityResult hands results to Umeng's SSO handler so QQ
 * authorization can finish.
 */
package me.ixvera.masks.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

import me.ixvera.masks.R;
import me.ixvera.masks.contact.InviteContactListActivity_;
import me.ixvera.masks.view.UMShare;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.way_invite)
public class GuideInviteActivity extends Activity{
	@ViewById
	ImageView btn_back;
	@ViewById
	TextView cancel;
	@ViewById
	TextView qq_invite;
	@ViewById
	TextView contact_invite;
	
	/**
	 * One service instance under the "com.umeng.share" descriptor is shared by afterView,
	 * qq_invite and onActivityResult.
	 */
	UMSocialService mc = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
	
	@AfterViews
	public void afterView() {
		mc.setShareImage(UMShare.getUMImage(null, this));
		mc.setShareContent("卸下面具，做真实的自己。");
		mc.getConfig().supportQQPlatform(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY", UMShare.getShareURL());
	}
	
	@Click
	void cancel() {
		// Cancel opens the main tabs and closes this screen, while btn_back only closes it.
		Intent intent = new Intent(this, TabsMainActivity_.class);
		startActivity(intent);
		finish();
	}
	
	@Click
	void qq_invite() {
		mc.postShare(this, SHARE_MEDIA.QQ, new SocializeListeners.SnsPostListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Reapplies the share configuration every time the screen returns to the foreground,
		// before the platform's onResume.
		afterView();
		super.onResume();
	}
	
	@Click
	void contact_invite() {
		Intent intent = new Intent(this, InviteContactListActivity_.class);
		startActivity(intent);
	}
	
	@Click
	void btn_back() {
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request codes that Umeng registered map to a handler; any other result is ignored.
		UMSsoHandler ssoHandler = mc.getConfig().getSsoHandler(requestCode) ;
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
