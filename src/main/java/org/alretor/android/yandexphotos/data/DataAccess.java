/*
 * Static persistence helpers over the InfoDbHelper database and the image-cache file. Users live
 * in a "users" table, with each password passed through LicenseCrypto unless it is empty; upload
 * records live in "uploadInfo", keyed by _id and filtered by an integer state. Each database call
 * opens its own connection and closes it before returning, and the write paths plus
 * getUploadsByState hold the DataAccess class lock so they do not interleave. Most methods print
 * and swallow errors, so callers get an empty result or null instead of an exception. Saving an
 * upload then trims rows in states 1, 2 and 3 to the 25 newest.
 */
package org.alretor.android.yandexphotos.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.alretor.android.yandexphotos.api.TransferInfo;
import org.alretor.android.yandexphotos.api.model.UploadInfo;

public class DataAccess {

    /**
     * Removes the row whose user column equals the name; a missing row deletes nothing.
     */
    public static void deleteUser(Context context, User user) {
        synchronized (DataAccess.class) {
            try {
                SQLiteDatabase db = new InfoDbHelper(context).getWritableDatabase();
                try {
                    db.delete("users", "user=?", new String[]{user.getName()});
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns every stored user sorted by name through User.compareTo. On an exception the vector
     * built so far is returned, possibly partial and unsorted.
     */
    public static Vector getUsers(Context context) {

        Vector users = new Vector();

        try {
            SQLiteDatabase db = new InfoDbHelper(context).getWritableDatabase();

            Cursor cursor = db.query("users", InfoDbHelper.userColumns, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    User user = new User(cursor.getString(0));
                    String str = cursor.getString(1);
                    // An empty string bypasses LicenseCrypto so an account with no password stays
                    // empty; saveUser makes the same split on the way in.
                    if (str.equals("")) {
                        user.setPassword(str);
                    } else {
                        str = LicenseCrypto.decrypt(context, cursor.getString(1));
                        user.setPassword(str);
                    }
                    users.add(user);
                }

                cursor.close();
                Collections.sort(users);
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return users;
    }

    /**
     * Returns null when no row matches; if several rows matched, the loop would keep the last one.
     */
    public static User getUser(Context context, String usr) {

        User u = null;
        try {
            SQLiteDatabase db = new InfoDbHelper(context).getWritableDatabase();
            Cursor cursor = db.query("users", InfoDbHelper.userColumns, "user=?", new String[]{usr}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    u = new User(cursor.getString(0));

                    String pass = cursor.getString(1);

                    if (pass.equals("")) {
                        u.setPassword(pass);
                    } else {
                        pass = LicenseCrypto.decrypt(context, cursor.getString(1));
                        u.setPassword(pass);
                    }
                }
                cursor.close();
            }
            db.close();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return u;
    }

    /**
     * Upserts by name: one query decides between update and insert, and the class lock keeps
     * another DataAccess write from inserting the same name between the check and the write.
     */
    public static void saveUser(Context context, User user) {
        synchronized (DataAccess.class) {
            try {
                SQLiteDatabase db = new InfoDbHelper(context).getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("user", user.getName());

                if (user.getPassword().equals("")) {
                    values.put("password", user.getPassword());
                } else {
                    values.put("password", LicenseCrypto.encrypt(context, user.getPassword()));
                }

                try {
                    //Проверка на уникальность
                    Cursor cursor = db.query("users", InfoDbHelper.userColumns, "user=?", new String[]{user.getName()}, null, null, null);
                    if (cursor.getCount() > 0) {
                        db.update("users", values, "user=?", new String[]{user.getName()});
                    } else {
                        db.insert("users", null, values);
                    }
                    cursor.close();
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                db.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An id of 0 or less is treated as never saved: a new row is inserted and its rowid written
     * back into the task, so the next save of the same task updates that row. A positive id
     * updates its row, or inserts one when no row has that id. trimUploadHistory then runs inside
     * the same lock, which Java reacquires reentrantly.
     */
    public static void saveUpload(Context context, TransferInfo task) {
        Cursor cursor = null;

        synchronized (DataAccess.class) {
            try {
                SQLiteDatabase db = new InfoDbHelper(context).getWritableDatabase();
                ContentValues values = task.toContentValues();
                String whereClause = null;

                if (task.getUploadId() > 0) {
                    whereClause = "_id=" + task.getUploadId();
                }

                if (whereClause != null) {
                    cursor = db.query("uploadInfo", new String[]{"_id"}, whereClause, null, null, null, null);
                    if (cursor.getCount() > 0) {
                        db.update("uploadInfo", values, whereClause, null);
                    } else {
                        db.insert("uploadInfo", null, values);
                    }
                } else {
                    long rowId = db.insert("uploadInfo", null, values);

                    if (rowId != -1) {
                        // insert returns -1 on failure, which leaves the id unchanged so a later
                        // save inserts again.
                        task.setUploadId((int) rowId);
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            trimUploadHistory(context);
        }

    }

    public static void deleteUpload(Context context, TransferInfo upload) {
        synchronized (DataAccess.class) {
            try {
                // An id of 0 still issues a delete; only negative ids skip the database.
                if (upload.getUploadId() >= 0) {
                    SQLiteDatabase db = new InfoDbHelper(context).getWritableDatabase();
                    db.delete("uploadInfo", "_id=" + upload.getUploadId(), null);
                    db.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins the states with OR, so {1, 3} gives "state=1 OR state=3". With no states the clause is
     * empty, which SQLiteDatabase.delete treats as no WHERE at all, removing every row.
     */
    public static void deleteUploadsByState(Context context, int... states) {
        synchronized (DataAccess.class) {
            try {
                SQLiteDatabase db = new InfoDbHelper(context).getWritableDatabase();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < states.length; i++) {
                    sb.append("state");
                    sb.append('=');
                    sb.append(states[i]);
                    if (i < states.length - 1) {
                        sb.append(" OR ");
                    }
                }
                db.delete("uploadInfo", sb.toString(), null);
                db.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns UploadInfo rows for the given states, state-0 rows first, each group ordered by
     * timeStamp ascending. This method has no catch, so database errors reach the caller.
     */
    public static ArrayList getUploadsByState(Context context, int... states) {
        synchronized (DataAccess.class) {
            ArrayList uploads = new ArrayList<UploadInfo>();

            InfoDbHelper db = new InfoDbHelper(context);
            SQLiteDatabase sqdb = db.getWritableDatabase();

            // State 0 is queried separately, ahead of the other states
            boolean hasNotLoaded = false;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < states.length; i++) {
                if (states[i] == 0x00) {
                    hasNotLoaded = true;
                } else {
                    // " OR " joins each state to the ones before it; 0 is queried separately.
                    // For example, {1, 0, 2} gives "state=1 OR state=2".
                    if (sb.length() > 0) {
                        sb.append(" OR ");
                    }
                    sb.append("state");
                    sb.append('=');
                    sb.append(states[i]);
                }
            }

            if (hasNotLoaded) {
                Cursor cursor = sqdb.query("uploadInfo", null, "state=0", null, null, null, "timeStamp asc");

                // The count check avoids reading an empty cursor, and moveToFirst positions it on
                // the first row before the do/while reads it.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        uploads.add(new UploadInfo(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();

                sqdb.close();
                sqdb = db.getWritableDatabase();
            }

            String selection = sb.toString();
            // When only state 0 was asked for, the selection is empty and no second query runs;
            // passing an empty selection would match every row and repeat the state-0 rows.
            if (selection.length() > 0) {
                Cursor cursor = sqdb.query("uploadInfo", null, selection, null, null, null, "timeStamp asc");

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    do {
                        uploads.add(new UploadInfo(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            sqdb.close();

            return uploads;
        }
    }

    /**
     * Reads path/images.dat into the cache when the file exists; a missing file leaves the cache
     * empty. A path of "/" gets no extra slash, giving "/images.dat".
     */
    public static void loadImageCache(String path, BitmapCache cache) {
        try {
            if (!path.equals("/")) {
                path += "/";
            }

            File file = new File(path + "images.dat");

            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                DataInputStream dis = new DataInputStream(fis);

                cache.readFrom(dis);

                dis.close();
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites path/images.dat from scratch: the directory is created if missing (mkdir makes one
     * level only), any old file is deleted, and writeTo streams the cache into a new one.
     */
    public static void saveImageCache(String path, BitmapCache cache) {
        try {

            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
            }

            if (!path.equals("/")) {
                path += "/";
            }

            File file = new File(path + "images.dat");

            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);
            DataOutputStream dos = new DataOutputStream(fos);

            cache.writeTo(dos);

            dos.flush();
            dos.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps at most 25 rows in states 1, 2 and 3. With 30 such rows, x is 5, so the second query
     * returns the 5 oldest by timeStamp and each is deleted by its _id. Rows in other states are
     * neither counted nor removed.
     */
    private static void trimUploadHistory(Context context) {
        
    	synchronized (DataAccess.class) {
        	
			try {
	            SQLiteDatabase db = new InfoDbHelper(context).getWritableDatabase();
	            Cursor cursor = db.query("uploadInfo", new String[]{"_id"},
	                    "state=1 OR state=3 OR state=2", null, null, null, null);
	
	            int rows = cursor.getCount();
	
	            Log.v("DataAccess.addUpload", "HISTORY ROWS = " + rows);
	
	            if (rows > 25) {
	
	                int x = rows - 25;
	
	                cursor.close();
	                cursor = db.query("uploadInfo", new String[]{"_id"},
	                        "state=1 OR state=3 OR state=2", null, null, null, "timeStamp asc", x + "");
	
	                if (cursor != null) {
	                    if (cursor.moveToFirst()) {
	                        do {
	                            db.delete("uploadInfo", "_id=" + cursor.getInt(0), null);
	                        } while (cursor.moveToNext());
	                    }
	                }
	            }
	            if (cursor != null) {
	                cursor.close();
	            }
	
	            db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}                
    }
}
