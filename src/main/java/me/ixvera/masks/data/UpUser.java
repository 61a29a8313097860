/*
 * Mapping of a row in the upuser table, unique by server msgId, recording a mobile number, source
 * mask name, user id, send status and creation time. UpUserDAO queries it by upMobile and msgId
 * and orders it by creatAt.
 */
package me.ixvera.masks.data;

import android.net.Uri;

import java.io.Serializable;

import me.ixvera.masks.provider.DataBaseContentProvider;
import me.ixvera.masks.utils.ormlite.DatabaseField;

public class UpUser implements Serializable{
	public static final String _TABLE = UpUser.class.getSimpleName().toLowerCase();
	public static final Uri URL = DataBaseContentProvider.getTableUri(_TABLE);
	// 消息内容 本地Id
	@DatabaseField(generatedId = true)
	public int id;
	// 服务器Id
	@DatabaseField(unique = true)
	public long msgId;
	
	// 手机号
	@DatabaseField
	public String upMobile;
	
	// 消息来源匿名名称
	@DatabaseField
	public String userMaskName;
	
	// 消息来源用户Id
	@DatabaseField
	public long userId;
	
	// 发送是否成功
	@DatabaseField
	public int sendOk;
	
	// 创建时间
	@DatabaseField
	public long creatAt;
}
