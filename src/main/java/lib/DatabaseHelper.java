/*
 * Opens the app's SQLite database, and creates the Books table the first time it is opened at
 * version 1.
 */
package lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地书籍数据库，表Books保存已下载的书籍
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "BrasaVel.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column is TEXT, AddTime included, so dates are stored as strings.
		db.execSQL("CREATE TABLE Books (BookID TEXT, BookName TEXT, CoverPic TEXT, ContentLinkUrl TEXT, AddTime TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
