/*
 * Wraps the bubble server calls. post sends a message under a mask name and reports success as a
 * boolean. getPaopao fetches one bubble and unpacks it into a Bubble. chat hands a bubble to the
 * chat screen. Both network methods use HttpUtil.post with a relative path, and they turn any
 * exception into a failure result instead of throwing.
 */
package me.ixvera.masks.paopao;

import android.app.Activity;

import java.net.URLEncoder;

import me.ixvera.masks.Utils;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.RandomUtil;

import org.json.JSONArray;
import org.json.JSONObject;

// http数据请求类
public class PaopaoAPI {

	// 发送泡泡
	public static boolean post(String message, String mask) {
		// Every path below reassigns this, so true comes back only when the reply parses and
		// carries state 0.
		boolean reslut_b = true;
		try {
			StringBuffer param = new StringBuffer();
			// Both values are URL-encoded as UTF-8, so spaces, '&' or non-ASCII text cannot break
			// the form-encoded body.
			param.append("message=").append(URLEncoder.encode(message, "utf-8"));
			param.append("&name=").append(URLEncoder.encode(mask, "utf-8"));
			String reslut = HttpUtil.post("bubble/saveBubble.json",
					param.toString(), true);
			// A reply that is not a JSON object throws here, and the catch turns that into false.
			JSONObject jso = new JSONObject(reslut);
			if (jso.has("state")) {
				int state = jso.getInt("state");
				if (state == 0) {
					System.out.println("发送泡泡成功");
					reslut_b = true;
				} else {
					reslut_b = false;
				}
			} else {
				reslut_b = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			reslut_b = false;
		}
		return reslut_b;
	}

	// 随机生成面具
	public static String getMaskName() {
		return RandomUtil.randomNickName();
	}

	// 获取泡泡
	public static Bubble getPaopao() {
		Bubble bubble = null;
		try {
			String result = HttpUtil.post("bubble/getBubble.json", null, true);
			// A null or blank reply skips parsing and returns null.
			if (result != null) {
				if (result.trim().length() != 0) {
					JSONObject jso = new JSONObject(result);
					// getInt throws when state is absent, which the catch turns into a null
					// result.
					int state = jso.getInt("state");
					if (state == 0) {
						System.out.println("");
						JSONArray bubbleFields = jso.getJSONArray("bubble");
						// The array is positional: 0 recipient user id, 1 name, 2 message, 3
						// creation time, 4 bubble id. An empty array means there is no bubble.
						if (bubbleFields.length() > 0) {
							bubble = new Bubble();
							bubble.toUserId = bubbleFields.getLong(0);
							bubble.name = bubbleFields.getString(1);
							bubble.msg = bubbleFields.getString(2);
							bubble.createTime = bubbleFields.getLong(3);
							bubble.id = bubbleFields.getLong(4);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null covers a blank or failed reply, a non-zero state and an empty bubble array alike.
		return bubble;
	}

	public static void chat(Bubble bubble, Activity activity) {
		Utils.PPchat(activity, bubble);
	}

	public PaopaoAPI() {
	}

	// call back
	public void postResponse(String result) {

	}
}
