/*
 * Opens the app's SQLite database and defines its schema. A users table keys each login to its
 * password. An uploadInfo table holds one row per queued upload, tracking its destination, source,
 * metadata, retry timing, bytes written and state.
 */
package org.alretor.android.yandexphotos.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class InfoDbHelper extends SQLiteOpenHelper
{
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases. Version 2 is the
     * one that has uploadInfo.
     */
    private static final int    DATABASE_VERSION             = 2;
    private static final String DATABASE_NAME                = "InfoDBase";

    private static final String USERS_TABLE_NAME             = "users";
    /**
     * Column names of the users table, in the order onCreate declares them.
     */
    public final static String  userColumns[]                = { "user", "password" };

    public InfoDbHelper(final Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        StringBuilder sb = new StringBuilder("create table ").append(USERS_TABLE_NAME).append(" (");
        sb.append("user text primary key, ");
        sb.append("password text");
        sb.append(");");
        db.execSQL(sb.toString());
        db.execSQL("CREATE TABLE uploadInfo(_id integer primary key autoincrement, destUrl text, userLogin text, imageUri text, mimeType text, mediaTitle text, filename text, visibility text, numUploadAttempts integer, nextRunTime integer, backOffTime integer, imageSize integer, bytesWritten integer, timeStamp integer, state integer, disableComments integer, hideOriginal integer, album text);");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        // Version 1 databases lack only uploadInfo, so it is added with the same statement
        // onCreate uses. The two statements must stay identical, and each later version needs its
        // own branch here.
        if (oldVersion < 2)
        {
            db.execSQL("CREATE TABLE uploadInfo(_id integer primary key autoincrement, destUrl text, userLogin text, imageUri text, mimeType text, mediaTitle text, filename text, visibility text, numUploadAttempts integer, nextRunTime integer, backOffTime integer, imageSize integer, bytesWritten integer, timeStamp integer, state integer, disableComments integer, hideOriginal integer, album text);");
        }
    }
}
