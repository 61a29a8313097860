/*
 * Static lookups over the UpUser table. Each one builds default SqliteArguments, sets a
 * parameterised selection on upMobile, msgId or both, and passes it to DAOBase. Exceptions are
 * caught and printed, so a caller gets null rather than a thrown error.
 */
package me.ixvera.masks.daos;

import java.util.LinkedList;

import me.ixvera.masks.data.UpUser;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;

public class UpUserDAO {
	public static LinkedList<UpUser> findTopByMobile(String account)
	{
		LinkedList<UpUser> upUsers = null;
		try {
			SqliteArguments arguments = SqliteArguments.getDefaultArguments();
			arguments.setSelection("upMobile=?");
			arguments.setSelectionArgs(account);
			// The order string also carries the limit clause, so at most the ten newest rows by
			// creatAt are returned, starting at offset 0.
			arguments.setOrder("creatAt desc limit 0,10");
			// On any exception the method returns null rather than an empty list.
			upUsers  = DAOBase.list(UpUser.class, arguments);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return upUsers;
	}
	public static UpUser findUpUserForHttp(String account, long msgId)
	{
		UpUser upUser = null;
		try {
			SqliteArguments arguments = SqliteArguments.getDefaultArguments();
			arguments.setSelection("upMobile=? and msgId=?");
			// Both conditions must match. msgId is turned into a string because selection
			// arguments are strings.
			arguments.setSelectionArgs(account, String.valueOf(msgId));
			upUser = DAOBase.queryForFirst(UpUser.class, arguments);
			if(upUser != null) return upUser;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing row and a caught exception both end here and return null.
		return null;
	}
	public static UpUser findUpUserByMsgId(long msgId)
	{
		UpUser upUser = null;
		try {
			SqliteArguments arguments = SqliteArguments.getDefaultArguments();
			arguments.setSelection("msgId=?");
			arguments.setSelectionArgs(String.valueOf(msgId));
			upUser = DAOBase.queryForFirst(UpUser.class, arguments);
			if(upUser != null) return upUser;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
