/*
 * Exposes one SQLite database through a ContentProvider, with every table created from an entity
 * class's @DatabaseField public fields when the database file is first made. Each call takes the
 * table name from the first path segment of its uri and passes the caller's arguments to the
 * matching SQLiteDatabase method. Writes that change at least one row notify observers of the same
 * uri. Queries register that uri on the returned cursor so observers can reload. The helper is
 * built in onCreate and opens the database on first use.
 */
package me.ixvera.masks.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.Locale;

import me.ixvera.masks.data.CharmMsg;
import me.ixvera.masks.data.Chat;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.data.KeyVal;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.data.Reply;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.data.UpUser;
import me.ixvera.masks.utils.ormlite.DatabaseField;

/**
 * 所有实体表的 ContentProvider。uri 为 content://me.ixvera.masks.provider/<表名>，
 * 表名是实体类名的小写。projection、selection、sortOrder 原样交给 SQLite，
 * 所以 projection 可以是 count(*) 之类的表达式，sortOrder 里可以带 limit。
 */
public class DataBaseContentProvider extends ContentProvider {
    private static final String AUTHORITY = "me.ixvera.masks.provider";
    private static final String DB_NAME = "masks.db";
    private static final int DB_VERSION = 1;

    /**
     * Entity classes whose tables DBHelper.onCreate builds; tables are only created when the
     * database file is first made.
     */
    private static final Class<?>[] TABLES = { CharmMsg.class, Chat.class, Contact.class,
            KeyVal.class, Msg.class, Reply.class, Topic.class, UpUser.class };

    private DBHelper helper;

    /** 表的 uri，不需要 Context(实体类静态初始化时调用) */
    public static Uri getTableUri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    @Override
    public boolean onCreate() {
        helper = new DBHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        // Only the first segment counts, so a uri with an appended id such as .../chat/5 still
        // maps to table chat and the id takes no part in the query.
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // groupBy and having are always null, and sortOrder goes in as the ORDER BY text.
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        // Ties the cursor to this uri so a notifyChange from a later write on the same table marks
        // it as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // For table chat this gives vnd.android.cursor.dir/me.ixvera.masks.provider.chat.
        return "vnd.android.cursor.dir/" + AUTHORITY + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, which comes back as a null uri with no
        // notification.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /** 批量插入，跳过 null 项，在一个事务里完成；返回插入成功的行数 */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri);
        int count = 0;
        // One transaction makes the whole batch a single commit; a row whose insert returns -1 is
        // simply not counted and does not undo the others.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (v != null && db.insert(table, null, v) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // No notification when nothing was inserted, including for an empty array.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection,
                selectionArgs);
        // Observers are told only when at least one row actually changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** 按实体类的 @DatabaseField 字段建表 */
    private static String createSql(Class<?> cls) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        // The table name is the lowercased simple class name, matching the uri path, e.g. Contact
        // becomes contact. Locale.US keeps the lowercasing independent of the device language.
        sql.append(cls.getSimpleName().toLowerCase(Locale.US)).append(" (");
        boolean first = true;
        // getFields returns public fields only, inherited ones included, so a non-public field
        // never becomes a column even when annotated.
        for (Field f : cls.getFields()) {
            DatabaseField df = f.getAnnotation(DatabaseField.class);
            if (df == null) {
                continue;
            }
            if (!first) {
                sql.append(", ");
            }
            first = false;
            // Column names are quoted so that a field named like an SQL keyword still works.
            sql.append('"').append(f.getName()).append('"');
            // A generated id takes its own type and key clause and skips the checks below.
            if (df.generatedId()) {
                sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
                continue;
            }
            // Only String maps to TEXT; every other field type is declared INTEGER.
            sql.append(f.getType() == String.class ? " TEXT" : " INTEGER");
            // id takes precedence over unique when both are set.
            if (df.id()) {
                sql.append(" PRIMARY KEY");
            } else if (df.unique()) {
                // unique 自带索引，index 不用另建
                sql.append(" UNIQUE");
            }
        }
        // For a class Contact with a generatedId field id and a unique String field phone, this
        // yields CREATE TABLE IF NOT EXISTS contact ("id" INTEGER PRIMARY KEY AUTOINCREMENT,
        // "phone" TEXT UNIQUE).
        return sql.append(")").toString();
    }

    /**
     * Opens masks.db at version 1 and builds a table for every TABLES entry when the file is first
     * created.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (Class<?> cls : TABLES) {
                db.execSQL(createSql(cls));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
