/*
 * Row mapping for the charmmsg table. Each @DatabaseField public field becomes a column, id is
 * generated locally, and URL is the content-provider URI built from the table name.
 */
package me.ixvera.masks.data;

import android.net.Uri;

import me.ixvera.masks.provider.DataBaseContentProvider;
import me.ixvera.masks.utils.ormlite.DatabaseField;

public class CharmMsg {
	/**
	 * The table name is the lowercased simple class name, so renaming the class also renames the
	 * table.
	 */
	public static final String _TABLE = CharmMsg.class.getSimpleName().toLowerCase();
	public static final Uri URL = DataBaseContentProvider.getTableUri(_TABLE);
	// 消息ID本地自增量
	@DatabaseField(generatedId = true)
	public int id;
	// 消息服务器ID
	@DatabaseField
	public long msgId;
	// 回复消息Id
	@DatabaseField
	public long replyId;
	// 消息内容
	@DatabaseField
	public String msg;
	// 消息创建时间
	@DatabaseField
	public long creatAt;
	// 消息创建者
	@DatabaseField
	public long creator;
	//手机号
	@DatabaseField
	public String mobile; 
	// 消息类型决定了显示内容
	// type  1 : 赞， 2: 留言
	@DatabaseField
	public int type;
	
	// 发送是否成功
	@DatabaseField
	public int sendOk;
	
	// 是否删除(默认：0未删除，1被删除)
	@DatabaseField
	public long isDelete;
	
	/**
	 * Mask names of the replied-to side and of the creator, stored as plain text columns.
	 */
	@DatabaseField
	public String replyMaskName;
	@DatabaseField	
	public String createMaskName;
}
