/*
 * Static lookups over stored CharmMsg rows through DAOBase. Each one builds a SqliteArguments
 * query, and if the query throws it prints the stack trace and returns null.
 */
package me.ixvera.masks.dao;

import java.util.LinkedList;

import me.ixvera.masks.data.CharmMsg;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;

public class CharmMsgDAO {

	/**
	 * Lists the rows for one mobile number that are not flagged isDelete=1, with the newest
	 * creatAt first.
	 */
	public static LinkedList<CharmMsg> findByPhone(String phone) {
		try {
			return DAOBase.list(CharmMsg.class, SqliteArguments.getDefaultArguments().setProjections("*")
					.setSelection("mobile=? and isDelete!=1").setSelectionArgs(phone).setOrder("creatAt desc"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static CharmMsg findByMsgId(long charmID) {
		try {
			return DAOBase.queryForFirst(CharmMsg.class,
					SqliteArguments.getDefaultArguments().setSelection("msgId=?").setSelectionArgs(charmID + ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 用于存储接收时判断
	 */
	public static CharmMsg findForSave(String mobile, long creatAt) {
		try {
			// Returns the first row whose mobile and creatAt both match. Because of mobile + "", a
			// null mobile becomes the text "null" instead of a null argument.
			return DAOBase.queryForFirst(
					CharmMsg.class,
					SqliteArguments.getDefaultArguments().setSelection("mobile=? and creatAt=?")
							.setSelectionArgs(mobile + "", String.valueOf(creatAt)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
