/*
 * Queries stored Contact rows through DAOBase to test friendship, look contacts up by user id or
 * phone, count unread messages and rank contacts by upnum. The owner filters use Globals.userId,
 * and rows with owner 0 count for every user. Most methods catch query exceptions, print them and
 * return null, false or 0.
 */
package me.ixvera.masks.dao;

import java.util.LinkedList;
import java.util.List;

import me.ixvera.masks.Globals;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;

public class ContactDAO {

	/**
	 * 判断对方是否是朋友，如果联系人中有该用户就是朋友
	 */
	public static boolean isFriend(long userId) {
		try {
			// Counts contacts with this userId that belong to the current user or to owner 0. A
			// count of one or more makes the user a friend.
			return DAOBase.queryInt(
					Contact.class,
					SqliteArguments.getDefaultArguments().setProjections("count(*)")
							.setSelection("(owner=0 or owner=" + Globals.userId + ") and userId=" + userId)) >= 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static Contact findByUserId(long userId) {
		try {
			return DAOBase.queryForFirst(Contact.class,
					SqliteArguments.getDefaultArguments().setSelection("userId=" + String.valueOf(userId)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean ishaveUnreadNum() {
		// There is no try block here, so a failing query reaches the caller instead of yielding
		// false.
		int unreadNum = DAOBase.queryInt(Contact.class, SqliteArguments.getDefaultArguments()
				.setProjections("count(*)").setSelection("unreadMsgnum>0"));
		return unreadNum > 0;

	}

	/**
	 * 获取联系人在列表中的排名
	 */
	public static int getOrderNum(String phone) {
		// The rank is the 1-based position among all contacts sorted by upnum descending, with no
		// owner filter. An absent phone yields the list size plus one, e.g. 4 for three contacts.
		int orderNum = 1;
		List<Contact> contactsByUpnum = DAOBase.list(Contact.class,
				SqliteArguments.getDefaultArguments().setOrder("upnum desc"));
		for (Contact cnt : contactsByUpnum) {
			if (cnt.phone.equals(phone)) {
				break;
			} else {
				orderNum++;
			}
		}
		return orderNum;
	}

	public static Contact findByPhone(String phone) {
		try {
			return DAOBase.queryForFirst(Contact.class,
					SqliteArguments.getDefaultArguments().setSelection("phone=?").setSelectionArgs(phone));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取当前用户所有的联系人对象
	 */
	public static LinkedList<Contact> findAllOrderUpnumDesc() {
		try {
			// Contacts with equal upnum are ordered by sortLetters.
			return DAOBase.list(
					Contact.class,
					SqliteArguments.getDefaultArguments().setSelection("(owner=0 or owner=?)")
							.setSelectionArgs(String.valueOf(Globals.userId)).setOrder("upnum desc,sortLetters"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 统计所有未读消息数
	 */
	public static int findUnreadNum() {
		try {
			return DAOBase.queryInt(Contact.class, SqliteArguments.getDefaultArguments().setSelection("unreadMsgnum>0"),
					0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
