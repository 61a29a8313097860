package me.ixvera.masks.api;

import android.telephony.SmsManager;
import android.util.Log;

import java.net.URLEncoder;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.activity.BaseActivity;
import me.ixvera.masks.event.XMPPLoginFromOther;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.service.ContactService;
import me.ixvera.masks.utils.AppBaseUtil;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.NetUtil;

import org.json.JSONObject;

public class UserAPI {

	public static void registBySimId(String nickname, final String simId,
			String password) {

		try {
			// Login state is cleared before the request, so a failed registration leaves the user
			// logged out.
			BaseActivity.exit = false;
			Globals.userId = 0;
			Globals.token = null;

			if (simId == null) {
				Log.e(TAG, "SIMID非法，不用注册。");
				return;
			}

			StringBuffer param = new StringBuffer();
			param.append("deviceId=").append(AppBaseUtil.getDeviceId());
			param.append("&simId=").append(simId);
			param.append("&password=").append(URLEncoder.encode(password, "utf-8"));
			param.append("&nickname=").append(
					URLEncoder.encode(nickname, "utf-8"));

			String result = HttpUtil.post("registBySimId.jspx",
					param.toString(), false);

			JSONObject jo = new JSONObject(result);

			boolean hasMobile = jo.has("mobile");

			if (hasMobile) {
				String m = jo.getString("mobile");

				// A blank mobile counts as missing and sends the SMS path.
				if (m == null || m.trim().length() < 1) {
					hasMobile = false;
				} else {
					Globals.mobile = m;
				}
			}
			saveInfo(jo, password, true, null);
			ChatService.intent().initXMPP().start();

			if (!hasMobile) {
				Log.w(TAG, "第一次注册，发送SimId info.");
				// 发送短信，让服务器获知手机号。
				checkServerRecMobile(simId);
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}
	
	
	private static long reGetSmsRegisterMobile;
	
	public static void checkServerRecMobile(String simId) {
		try {
			// Runs only when logged in, with no known mobile and a token present.
			if (Globals.isLogin() && (Globals.mobile == null
					|| Globals.mobile.trim().length() < 1)
					&& Globals.token != null
					&& Globals.token.length() > 1) {
				// The reply has either "mobile", meaning the server already knows the number, or
				// "rec", the number to text the simId to in angle brackets.
				String result = HttpUtil.post("sms/recnum.json", null);
				JSONObject json = new JSONObject(result);
				if (json.has("mobile")) {
					Globals.mobile = json.getString("mobile");
				} else if (json.has("rec")) {
					boolean send = false;
					// Send schedule: the first send goes out at once. Sends two to four go out
					// only within 100 s of the previous send. After that, a send happens only once
					// 12 h (43200000 ms) have passed, which also resets the count to 0.
					if (Globals.smsSendRegistCount == 0) {
						// 第一次，直接发送。
						send = true;
						Globals.smsSendRegistCount++;
					} else if (Globals.smsSendRegistCount < 4
							&& System.currentTimeMillis() 
							- Globals.smsSendLastTime <
								100000) {
						// 前几个连续发送点。
						send = true;
						Globals.smsSendRegistCount++;
					} else if (System.currentTimeMillis()
							- Globals.smsSendLastTime
							> 43200000) {
						send = true;
						Globals.smsSendRegistCount= 0;
					}
					// A send also needs 180 s since the last one in this process, because this
					// stamp is not persisted. The count above has already moved even when this
					// check stops the send.
					if (send && System.currentTimeMillis() 
							- reGetSmsRegisterMobile > 180000) {
						reGetSmsRegisterMobile=System.currentTimeMillis();
						Log.e(TAG, "未获得手机号，重试发送短信");
						Globals.smsSendLastTime = System.currentTimeMillis();
						Globals.saveAll();
						SmsManager smsManager = SmsManager.getDefault();
						smsManager.sendTextMessage(json.getString("rec"),
								null, "<" + simId + ">", null, null);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void saveInfo(JSONObject json, String password,
			boolean force, String mobile) throws Exception {
		if (json != null && json.has("id")) {
			Globals.userId = json.getLong("id");
			// Token and password are stored only for an id above 0. Contacts and the welcome
			// message are handled whenever an id is present.
			if (Globals.userId > 0) {
				Globals.token = json.getString("token");
				Globals.password = password;
				if (mobile != null) {
					Globals.mobile = mobile;
				}
				Globals.saveAll();
			}

			if (json.has("contacts")) {
				ContactService.mergeContact(json.getString("contacts"));
			}

			if (json.has("welcome")) {
				SystemMessageParser.parseWelcome(json.getString("welcome"));
			}

		}
	}

	/**
	 * Returns null on any exception, with userId and token already cleared.
	 */
	public static JSONObject doLoginImpl(String mobile, String password) {
		JSONObject object = null;
		try {
			BaseActivity.exit = false;
			Globals.userId = 0;
			Globals.token = null;
			String res = HttpUtil.post("user/login.jspx",
					"deviceId=" + AppBaseUtil.getDeviceId() + "&password="
							+ URLEncoder.encode(password, "utf-8") + "&mobile="
							+ mobile);
			object = new JSONObject(res);
			saveInfo(object, password, true, mobile);
		} catch (Exception e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}

	private static final String TAG = "UserAPI";

	public static boolean doLoginById() {
		boolean success = false;
		try {
			String res = HttpUtil.post("user/loginById.jspx",
					"deviceId=" + AppBaseUtil.getDeviceId() + "&password="
							+ URLEncoder.encode(Globals.password, "utf-8")
							+ "&userId=" + Globals.userId);
			boolean loginFail = true;
			// A reply of five characters or fewer counts as a failed login without parsing. A
			// failed login resets globals and posts the event, but an exception just returns
			// false.
			if (res.trim().length() > 5) {
				JSONObject json = new JSONObject(res);
				if (json.has("id") && json.getLong("id") > 0) {
					loginFail = false;
				}
			}

			if (loginFail) {
				Globals.resetGlobas();
				Consts.BUS.post(new XMPPLoginFromOther());
			} else {
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	public static boolean checkLogin() {
		if (Globals.isLogin() && NetUtil.networkCheck()) {
			try {
				String str = HttpUtil.post("user/loginDeviceId.json", "");
				JSONObject object = new JSONObject(str);
				if (object.getInt("state") == 0) {
					String deviceId = object.getString("deviceId");
					if (AppBaseUtil.getDeviceId().equals(deviceId)) {
						return true;
					}
				}
				// A nonzero state or a different device id clears the stored credentials. The
				// event is posted only while the app is in the foreground. Exceptions change
				// nothing.
				Consts.LoginFromOther=true;
				Globals.password = null;
				Globals.token = null;
				Globals.saveAll();
				if (BaseApplication.isTopActivity()) {
					Consts.BUS.post(new XMPPLoginFromOther());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return false;
	}

	public static boolean doQQLoginImpl(String uid, String accesstoken) {
		// Success means no exception was thrown. A reply without an id still returns true.
		boolean success = true;
		try {
			BaseActivity.exit = false;
			Globals.userId = 0;
			Globals.token = null;
			String res = HttpUtil.post("qq/register.jspx",
					"deviceId=" + AppBaseUtil.getDeviceId() + "&openId="
							+ URLEncoder.encode(uid, "utf-8") + "&token="
							+ accesstoken);
			JSONObject json = new JSONObject(res);
			String pass = json.getString("password");
			saveInfo(json, pass, true, null);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

}
