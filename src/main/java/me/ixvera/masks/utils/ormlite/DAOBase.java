/*
 * Maps annotated entity objects to and from rows of an Android content provider using reflection.
 * Every operation finds the target Uri by reading a public `URL` field on the entity class. For
 * writes, the annotated public fields are collected with `getAllFieldByClass` and turned into
 * `ContentValues`. For reads, the `Cursor` columns are copied back onto a fresh instance by
 * matching column names to field names. `init` must run first, because every resolver call goes
 * through the stored application context. Reflection errors are printed, and the caller gets null,
 * 0 or -1 instead of an exception.
 */
package me.ixvera.masks.utils.ormlite;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import me.ixvera.masks.data.KeyVal;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.LangUtil;
import me.ixvera.masks.utils.LogHelper;

import org.apache.log4j.Logger;

public class DAOBase {
	final private static String TAG = "DAOBase";
	final private static Logger log = LogHelper.getLogger(DAOBase.class);
	/**
	 * Set by `init`; every resolver call reads it, so any operation before `init` fails on a null
	 * context.
	 */
	private static Context sContext;
	private static DAOBase sDaoBase;
	/**
	 * Message of the exception thrown by `update(E)`; `createOrUpdate` compares against it to tell
	 * "no key value" apart from other runtime errors.
	 */
	private static final String NO_KEY = "SQL异常，没有主键。";

	/**
	 * The application context is kept, rather than the caller's, so that an Activity passed in is
	 * not held by this static field.
	 */
	public static void init(Context context) {
		DAOBase.sContext = context.getApplicationContext();
	}

	//多层次继承查询该类的所有注解字段
	private static List<Field> getAllFieldByClass(Class<?> cls, List<Field> list) {
		// `getFields` already returns inherited public fields, so a superclass field can be added
		// once per level of the recursion; it stops at `Object`.
		if (cls != Object.class) {
			Field[] fss = cls.getFields();
			for (Field f : fss) {
				DatabaseField df = f.getAnnotation(DatabaseField.class);
				if (df != null) {
					list.add(f);
				}
			}
			list = getAllFieldByClass(cls.getSuperclass(), list);
		}
		return list;
	}

	/**
	 * Returns the Uri the provider gives for the new row, or null if the class has no readable
	 * `URL` field or it is not a `Uri`.
	 */
	public static <T> Uri insert(Class<T> cls, ContentValues values) {
		Uri uri = null;
		try {
			Field field = cls.getField("URL");
			Object obj = field.get(null);
			if (obj instanceof Uri) {
				uri = (Uri) obj;
				uri = sContext.getContentResolver().insert(uri, values);
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return uri;
	}

	public static <T> Uri insert(T object) {
		Uri uri = null;
		ContentValues contentValues = new ContentValues();
		List<Field> fl = getAllFieldByClass(object.getClass(),
				new LinkedList<Field>());
		for (Field f : fl) {
			try {
				DatabaseField df = f.getAnnotation(DatabaseField.class);
				if (df != null) {
					// Generated ids are left out, so the provider assigns them.
					if (!df.generatedId()) {
						Object obj = f.get(object);
						// Null values are written as explicit SQL NULLs rather than omitted.
						if (obj == null) {
							contentValues.putNull(f.getName());
							continue;
						}
						fieldToContentValue(contentValues, f, obj);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			Field field = object.getClass().getField("URL");
			Object obj = field.get(null);
			if (obj instanceof Uri) {
				uri = (Uri) obj;
				uri = sContext.getContentResolver().insert(uri, contentValues);
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * 批量插入。
	 *
	 * 
	 * @param list
	 *            实体集合
	 * @return 成功导入的行数
	 */
	public static <T> int bulkInsert(List<T> list) {
		// A null or empty list returns 0 without calling the provider.
		if (list != null && list.size() >= 1) {
			int size = list.size();
			ContentValues[] vs = new ContentValues[size];
			for (int i = 0; i < size; i++) {
				T object = list.get(i);
				ContentValues v = new ContentValues();
				List<Field> fl = getAllFieldByClass(object.getClass(),
						new LinkedList<Field>());
				for (Field f : fl) {
					try {
						DatabaseField df = f.getAnnotation(DatabaseField.class);
						if (df != null) {
							if (!df.generatedId()) {
								Object obj = f.get(object);
								if (obj == null) {
									v.putNull(f.getName());
									continue;
								}
								fieldToContentValue(v, f, obj);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				vs[i] = v;
			}
			try {
				// The target Uri comes from the first element's class only, so every element is
				// expected to share one table.
				Field field = list.get(0).getClass().getField("URL");
				Object obj = field.get(null);
				if (obj instanceof Uri) {
					Uri uri = (Uri) obj;
					return sContext.getContentResolver().bulkInsert(uri, vs);
				}
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Returns the number of rows the provider deleted, or -1 when the `URL` field cannot be read
	 * or is not a `Uri`.
	 */
	public static <T> int delete(T object, String where, String[] args) {
		try {
			Field field = object.getClass().getField("URL");
			Object obj = field.get(null);
			if (obj instanceof Uri) {
				Uri uri = (Uri) obj;
				return sContext.getContentResolver().delete(uri, where, args);
			}
		} catch (NoSuchFieldException e) {
			log.error("出错了(没有字段):" + object.getClass().getSimpleName());
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return -1;
	}

	//删除的通用方法
	public static <T> int delete(Class<T> cls, SqliteArguments arguments) {
		try {
			Field field = cls.getField("URL");
			Object obj = field.get(null);
			if (obj instanceof Uri) {
				Uri uri = (Uri) obj;
				return sContext.getContentResolver().delete(uri,
						arguments.getSelection(), arguments.getSelectionArgs());
			}
		} catch (NoSuchFieldException e) {
			log.error("出错了(没有字段):" + cls.getName());
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Same -1 convention as `delete` when the `URL` field is missing or not a `Uri`.
	 */
	public static <T> int update(Class<T> cls, ContentValues values,
			SqliteArguments arguments) {
		int result = -1;
		try {
			Field field = cls.getField("URL");
			Object obj = field.get(null);
			if (obj instanceof Uri) {
				Uri uri = (Uri) obj;
				result = sContext.getContentResolver().update(uri, values,
						arguments.getSelection(), arguments.getSelectionArgs());
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static <T> int update(Class<T> cls, ContentValues values,
			String where, String[] selectionArgs) {
		int result = -1;
		try {
			Field field = cls.getField("URL");
			Object obj = field.get(null);
			if (obj instanceof Uri) {
				Uri uri = (Uri) obj;
				result = sContext.getContentResolver().update(uri, values,
						where, selectionArgs);
			}

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Writes every non-generated annotated field, nulls included, to each row that matches
	 * `where`.
	 */
	public static <T> int update(T object, String where, String[] selectionArgs) {
		int result = -1;
		ContentValues cv = new ContentValues();
		List<Field> fl = getAllFieldByClass(object.getClass(),
				new LinkedList<Field>());
		for (Field f : fl) {
			try {
				DatabaseField df = f.getAnnotation(DatabaseField.class);
				if (df != null) {
					if (!df.generatedId()) {
						Object obj = f.get(object);
						if (obj == null) {
							cv.putNull(f.getName());
							continue;
						}
						fieldToContentValue(cv, f, obj);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			Field field = object.getClass().getField("URL");
			Object obj = field.get(null);
			if (obj instanceof Uri) {
				Uri uri = (Uri) obj;
				result = sContext.getContentResolver().update(uri, cv, where,
						selectionArgs);
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the provider's cursor, which the caller must close, or null on reflection failure;
	 * the scalar and list helpers below all go through here.
	 */
	public static <T> Cursor query(Class<T> cls, SqliteArguments arguments) {
		try {
			Field field = cls.getField("URL");
			Object obj = field.get(null);
			log.debug("class URL field:" + obj + " class:"
					+ obj.getClass().getSimpleName());
			if (obj instanceof Uri) {
				log.info("query arguments = " + arguments);
				Uri uri = (Uri) obj;
				return sContext.getContentResolver().query(uri,
						arguments.getProjections(), arguments.getSelection(),
						arguments.getSelectionArgs(), arguments.getOrder());
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static <T> int queryInt(Class<T> cls, SqliteArguments arguments) {
		return queryInt(cls, arguments, 0);
	}

	/**
	 * Reads column 0 of the first row, e.g. a `count(*)` projection; `defInt` is returned when
	 * there is no cursor or no row, and the cursor is always closed.
	 */
	public static <T> int queryInt(Class<T> cls, SqliteArguments arguments,
			int defInt) {
		int res = defInt;

		Cursor cursor = query(cls, arguments);
		if (cursor != null && cursor.moveToFirst()) {
			res = cursor.getInt(0);
		}

		if (cursor != null)
			cursor.close();

		return res;
	}

	public static <T> long queryLong(Class<T> cls, SqliteArguments arguments,
			long defLong) {
		long res = defLong;

		Cursor cursor = query(cls, arguments);
		if (cursor != null && cursor.moveToFirst()) {
			res = cursor.getLong(0);
		}

		if (cursor != null)
			cursor.close();

		return res;
	}

	public static <T> String queryString(Class<T> cls, SqliteArguments arguments) {
		String res = null;

		Cursor cursor = query(cls, arguments);
		if (cursor != null && cursor.moveToFirst()) {
			res = cursor.getString(0);
		}

		if (cursor != null)
			cursor.close();

		return res;
	}

	/**
	 * Returns null when no row matches or conversion throws.
	 */
	public static <T> T queryForFirst(Class<T> cls, SqliteArguments arguments) {
		T obj = null;
		Cursor cursor = query(cls, arguments);
		if (cursor != null && cursor.moveToFirst()) {
			try {
				obj = DAOBase.convert(cls, cursor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (cursor != null)
			cursor.close();
		return obj;
	}

	/**
	 * Each row is pushed to the front, so rows A, B, C from the query end up as C, B, A ahead of
	 * the elements already in the list.
	 */
	public static <E> void listAddFirst(Class<E> cls, LinkedList<E> ll,
			SqliteArguments arguments) {
		Cursor cursor = null;
		try {
			cursor = query(cls, arguments);
			if (cursor != null)
				while (cursor.moveToNext())
					ll.addFirst(DAOBase.convert(cls, cursor));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static <T> void listAddLast(Class<T> cls, LinkedList<T> ll,
			SqliteArguments arguments) {
		Cursor cursor = null;
		try {
			cursor = query(cls, arguments);
			if (cursor != null)
				while (cursor.moveToNext())
					ll.addLast(DAOBase.convert(cls, cursor));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Only String, int/Integer, long/Long and boolean/Boolean fields are written; any other type
	 * is skipped and the method returns false.
	 */
	private static boolean fieldToContentValue(ContentValues v, Field f,
			Object obj) {
		boolean set = false;
		if (obj == null) {
			v.putNull(f.getName());
		}
		if (f.getType() == String.class) {
			v.put(f.getName(), (String) obj);
			set = true;
		} else if (f.getType() == int.class || f.getType() == Integer.class) {
			v.put(f.getName(), (Integer) obj);
			set = true;
		} else if (f.getType() == long.class || f.getType() == Long.class) {
			v.put(f.getName(), (Long) obj);
			set = true;
		} else if (f.getType() == boolean.class || f.getType() == Boolean.class) {
			v.put(f.getName(), (Boolean) obj);
			set = true;
		}
		return set;
	}

	/**
	 * For `String.class`, the whole row is read as its first column instead of being mapped onto
	 * fields.
	 */
	private static <T> T convert(Class<T> cls, Cursor cursor) throws Exception {
		if (cls == String.class) {
			return (T) cursor.getString(0);
		} else {
			return convert(cls, cursor, null);
		}
	}

	private static <T> T convert(Class<T> cls, Cursor cursor, List<Field> list)
			throws Exception {
		// Needs a public no-argument constructor on the entity class.
		T result = cls.newInstance();
		convert(cls, result, cursor, list);
		return result;
	}

	private static <T> void convert(Class<T> cls, T result, Cursor cursor,
			List<Field> fields) throws Exception {
		if (fields == null) {
			fields = getAllFieldByClass(cls, new ArrayList<Field>());
		}
		// Columns are matched to fields by exact name; a column without a matching annotated field
		// is only logged, and fields of other types keep their default values.
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String column = cursor.getColumnName(i);
			boolean found = false;
			for (Field f : fields) {
				if (!f.getName().equals(column))
					continue;
				DatabaseField df = f.getAnnotation(DatabaseField.class);
				if (df == null)
					continue;
				found = true;
				try {
					if (f.getType() == String.class) {
						f.set(result, cursor.getString(i));
					}
					if (f.getType() == int.class || f.getType() == Integer.class) {
						f.set(result, cursor.getInt(i));
					}
					if (f.getType() == long.class || f.getType() == Long.class) {
						f.set(result, cursor.getLong(i));
					}
					if (f.getType() == boolean.class
							|| f.getType() == Boolean.class) {
						// Booleans are stored as integers, so only 1 reads as true and any other
						// value reads as false.
						f.set(result, cursor.getInt(i) == 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// only the first matching field is filled per column
				break;
			}
			if (!found) {
				log.error("not find Field:" + cls.getName() + ";" + column);
			}
		}
	}

	/**
	 * Keeps query order; if a row fails to convert, the rows read before it are still returned.
	 */
	public static <E> LinkedList<E> list(Class<E> cls, SqliteArguments arguments) {
		LinkedList<E> ll = new LinkedList<E>();
		Cursor cursor = null;
		try {

			cursor = query(cls, arguments);
			if (cursor != null)
				while (cursor.moveToNext())
					ll.addLast(convert(cls, cursor));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ll;
	}

	/**
	 * Updates the row found by the first key field that holds a value, and writes the remaining
	 * annotated fields as the new values; returns the provider's changed-row count.
	 */
	public static <E> int update(E ele) {
		List<Field> fl = getAllFieldByClass(ele.getClass(),
				new LinkedList<Field>());
		ContentValues cv = new ContentValues();
		String where = null;
		String pk = null;
		for (Field f : fl) {
			try {
				DatabaseField df = f.getAnnotation(DatabaseField.class);
				if (df != null) {
					Object obj = f.get(ele);
					// Only the first usable field flagged `id`, `generatedId` or `unique` becomes
					// the key; once `where` is set, later key fields fall to the else branch and
					// are written as ordinary values.
					if ((df.id() || df.generatedId() || df.unique())
							&& where == null) {
						// A non-String key equal to 0 counts as unset, while any non-null String
						// counts. Example: id 0 with unique name "a" gives `name=?` and pk "a"; id
						// 5 gives `id=?` and pk "5".
						if (obj != null
								&& (!obj.toString().equals("0")
										&& f.getType() != String.class || f
										.getType() == String.class)) {
							where = f.getName() + "=?";
							pk = f.get(ele).toString();
						}
					} else {
						fieldToCV(cv, f, obj);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// For example, an entity whose only key is a generated id still at 0 reaches this point.
		if (where == null) {
			// Thrown when no key field has a value; createOrUpdate then creates the object, as a new
			// one whose generated id is still 0.
			throw new RuntimeException(NO_KEY);
		}
		int result = 0;
		try {
			Field field = ele.getClass().getField("URL");
			Object obj = field.get(ele);
			if (obj instanceof Uri) {
				Uri uri = (Uri) obj;
				result = sContext.getContentResolver().update(uri, cv, where,
						new String[] { pk });
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static boolean fieldToCV(ContentValues v, Field f, Object obj) {
		boolean set = false;
		if (obj == null) {
			v.putNull(f.getName());
		}
		if (f.getType() == String.class) {
			v.put(f.getName(), (String) obj);
			set = true;
		} else if (f.getType() == int.class || f.getType() == Integer.class) {
			v.put(f.getName(), (Integer) obj);
			set = true;
		} else if (f.getType() == long.class || f.getType() == Long.class) {
			v.put(f.getName(), (Long) obj);
			set = true;
		} else if (f.getType() == boolean.class || f.getType() == Boolean.class) {
			v.put(f.getName(), (Boolean) obj);
			set = true;
		}
		return set;
	}

	/**
	 * Inserts all non-generated annotated fields; the generated-id field is skipped on the way in
	 * and filled from the returned Uri afterwards.
	 */
	public static <E> void create(E ele) {
		ContentValues cv = new ContentValues();
		List<Field> fl = getAllFieldByClass(ele.getClass(),
				new LinkedList<Field>());
		for (Field f : fl) {
			try {
				DatabaseField df = f.getAnnotation(DatabaseField.class);
				if (df != null && !df.generatedId()) {
					Object obj = f.get(ele);
					if (obj == null) {
						cv.putNull(f.getName());
						continue;
					}
					fieldToCV(cv, f, obj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			Field field = ele.getClass().getField("URL");
			Object obj = field.get(ele);
			if (obj instanceof Uri) {
				Uri uri = (Uri) obj;
				Uri row = sContext.getContentResolver().insert(uri, cv);
				// The new row's id goes back into the object, as in the rows read back, so a new
				// object posted on the bus can be matched and deleted by its id.
				if (row != null)
					for (Field f : fl) {
						DatabaseField df = f.getAnnotation(DatabaseField.class);
						// `ContentUris.parseId` reads the trailing numeric path segment of the
						// returned Uri (e.g. `.../items/42` gives 42), cast to int.
						if (df != null && df.generatedId())
							f.set(ele, (int) ContentUris.parseId(row));
					}
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A changed-row count of 0 means no row matched the key, so the object is inserted instead;
	 * other exceptions are only printed.
	 */
	public static <E> void createOrUpdate(E ele) {
		try {
			int upv;
			try {
				upv = update(ele);
			} catch (RuntimeException e) {
				// With no key value set, the object is a new one (its generated id still 0): create it.
				if (!NO_KEY.equals(e.getMessage()))
					throw e;
				upv = 0;
			}
			if (upv == 0)
				create(ele);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the whole key/value table with one row per public field of `cls`, read as static
	 * values.
	 */
	public static <E> void saveAll(Class<E> cls) {
		Field[] fs = cls.getFields();
		// Every existing key/value row is removed before the new rows are inserted.
		delete(KeyVal.class, SqliteArguments.getDefaultArguments());
		ContentValues[] cvs = new ContentValues[fs.length];
		int size = 0;
		for (Field f : fs) {
			try {
				ContentValues cv = new ContentValues();
				String key = f.getName();
				Object obj = f.get(null);
				cv.put("key", key);
				// Values are stored through `toString`, with null stored as an empty string.
				cv.put("val", obj != null ? obj.toString() : "");
				cvs[size++] = cv;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			Field field = KeyVal.class.getField("URL");
			Object obj = field.get(null);
			if (obj instanceof Uri) {
				Uri uri = (Uri) obj;
				sContext.getContentResolver().bulkInsert(uri, cvs);
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each stored key whose name equals a field declared on `cls`, the stored string is
	 * converted to that field's type and set on `e`.
	 */
	public static <E> void loadKeyVal(Class<E> cls, E e) {
		try {
			Field[] fs = cls.getDeclaredFields();
			List<KeyVal> list = list(KeyVal.class,
					SqliteArguments.getDefaultArguments());
			if (list != null) {
				for (KeyVal kv : list) {
					for (Field f : fs) {
						if (f.getName().equals(kv.key)) {
							try {
								// A value that fails to convert or set is printed and skipped, and
								// the remaining fields still load.
								f.set(e, LangUtil.toObject(f.getType(), kv.val));
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

}
