/*
 * Looks up one Chat by its pid through DAOBase.queryForFirst. Any exception is printed and null is
 * returned, the same value the method gives when no row matches.
 */
package me.ixvera.masks.daos;

import me.ixvera.masks.data.Chat;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;

import static me.ixvera.masks.provider.SqliteArguments.getDefaultArguments;

public class ChatDAO
{
    private static final String TAG = "ChatDAO";

    public static Chat findByPid(String pid)
    {
        Chat chat = null;
        try
        {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setSelection("pid=?");
            arguments.setSelectionArgs(pid);
            chat = DAOBase.queryForFirst(Chat.class, arguments);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return chat;
    }
}
