/*
 * Simple key/value row. key is the primary key (id=true) and is not generated, so each key appears
 * once and val holds its string value.
 */
package me.ixvera.masks.data;

import android.net.Uri;

import java.io.Serializable;

import me.ixvera.masks.provider.DataBaseContentProvider;
import me.ixvera.masks.utils.ormlite.DatabaseField;

public class KeyVal  implements Serializable{
	public static final String _TABLE = KeyVal.class.getSimpleName().toLowerCase();
	public static final Uri URL = DataBaseContentProvider.getTableUri(_TABLE);
	
	@DatabaseField(id=true)
	public String key;
	@DatabaseField
	public String val;
	
}
