/*
 * Finds the first stored Chat whose pid matches; it returns null when none matches, or when the
 * query throws, in which case it prints the stack trace.
 */
package me.ixvera.masks.dao;

import me.ixvera.masks.data.Chat;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;

public class ChatDAO {

	public static Chat findByPid(String pid) {
		try {
			return DAOBase.queryForFirst(Chat.class,
					SqliteArguments.getDefaultArguments().setSelection("pid=?").setSelectionArgs(pid));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
