/*
 * Collects the four parts of a SQLite query: columns, WHERE clause, its arguments and ordering.
 * Each setter returns this, so calls chain, as in
 * getDefaultArguments().setSelection("toUserId=42").setOrder("id desc"). The query code reads the
 * parts back through the getters. A field that is never set stays null.
 */
package me.ixvera.masks.provider;

public class SqliteArguments {

	private String[] mProjections = null;
	private String mSelection = null;
	private String[] mSelectionArgs = null;
	private String mOrder = null;
	
	
	/**
	 * @Description getDefaultArguments是用来取得一个实例<br/>
	 * 
	 * @return
	 */
	public static SqliteArguments getDefaultArguments() {
		return new SqliteArguments();
	}

	/**
	 * 设置projection,不设置相当于"*"
	 * 
	 * @param projection
	 * @return
	 */
	public SqliteArguments setProjections(String... projection) {
		// The varargs array is kept by reference, so a caller that passes its own array and later
		// changes it changes these projections too.
		mProjections = projection;
		return this;
	}

	/**
	 * 设置限制查询的条件,不设置的话,将查询所有的
	 * 
	 * @param selection
	 * @return
	 */
	public SqliteArguments setSelection(String selection) {
		mSelection = selection;
		return this;
	}

	/**
	 * 设置上面selection中?的值,和?一一对应,如
	 * "(column1 = ?) AND (column2 = ?)",这里有两个?所以这个参数包含两个值
	 * 
	 * @param selectionArgs
	 * @return
	 */
	public SqliteArguments setSelectionArgs(String... selectionArgs) {
		// The same by-reference rule as for projections applies to this array.
		mSelectionArgs = selectionArgs;
		return this;
	}

	/**
	 * 查询结果排序的方式,等同于sql的order by column
	 * 
	 * @param order
	 * @return
	 */
	public SqliteArguments setOrder(String order) {
		mOrder = order;
		return this;
	}
	
	
	// getter
	public String[] getProjections() {
		return mProjections;
	}
	
	public String getSelection() {
		return mSelection;
	}
	
	public String[] getSelectionArgs() {
		return mSelectionArgs;
	}
	
	public String getOrder() {
		return mOrder;
	}
	
	
	/** 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// The arrays are concatenated with their default toString, so they print as a
		// type-and-hash token rather than their elements, and unset fields print as "null".
		sb.append("projection : " + mProjections).append(" selection : " + mSelection).append(" selectionArgs : " + mSelectionArgs).append(" order : " + mOrder);
		return sb.toString();
	}
	
}
