/*
 * Keeps the user's favourite wallpapers in a local SQLite table, with one row per image id. It
 * extends SQLiteOpenHelper, so the framework calls onCreate for a new database and onUpgrade when
 * the stored version is below 3. Writers call addFavourite and deleteFavourite; readers call
 * getFavourites or the two count methods. The count, add and delete methods reopen the database
 * through the helper each time and keep the handle in one shared field.
 */
package com.prisanex.propix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.prisanex.propix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.List;

public class DeviceHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the framework call onUpgrade on existing installs, so each new
     * column needs a matching case there as well as in tableCreate.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "ProPix.db";
    //favourites
    private static final String TABLE_FAV = "Fav";
    private static final String IMAGE_ID = "ID";
    private static final String IMAGE_URL = "img";
    private static final String IMAGE_CATEGORY = "category";
    private static final String IMAGE_DESC = "descr";
    private static final String IMAGE_DOWN = "downloads";
    private static final String IMAGE_SIZE = "size";
    private static final String IMG_ID = "imgid";
    private static final String PRO = "pro";
    private static final String RES = "res";

    private SQLiteDatabase database;

    public DeviceHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Column order here sets the cursor indexes that getFavourites reads by position, 0 for ID
     * through 8 for res. The UNIQUE on imgid stops the same image being stored twice.
     */
    private static final String tableCreate = "create table IF NOT EXISTS " + TABLE_FAV + " ( "
            + IMAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + IMAGE_URL + " VARCHAR, "
            + IMAGE_CATEGORY + " VARCHAR,"
            + IMAGE_DESC + " VARCHAR,"
            + IMAGE_DOWN + " VARCHAR, "
            + IMAGE_SIZE + " VARCHAR,"
            + IMG_ID  + " INTEGER UNIQUE,"
            + PRO  + " INTEGER DEFAULT 0,"
            + RES  + " VARCHAR DEFAULT '4096x2160');";

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(tableCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){

        // each case falls through so every later migration step also runs
        switch (oldVersion){
            // A database at version 1 runs both statements and one at version 2 runs only the
            // second, while a new install skips this and gets every column from tableCreate. ALTER
            // appends columns at the end in the same order as tableCreate, so the positional reads
            // stay valid.
            case 1:
                db.execSQL("ALTER TABLE " + TABLE_FAV + " ADD COLUMN " + PRO + " INTEGER DEFAULT 0;");
            case 2:
                db.execSQL("ALTER TABLE " + TABLE_FAV + " ADD COLUMN " + RES + " VARCHAR DEFAULT '4096x2160';");
        }
    }


    public void deleteFavourite(String imgid){
        database = this.getReadableDatabase();
        database.delete(TABLE_FAV, IMG_ID + " = ?",
                new String[] { imgid });
        database.close();
    }

    /**
     * Returns every row newest first, since AUTOINCREMENT makes ID grow with each insert. An empty
     * table gives an empty list because moveToFirst is false. ID goes into the item's id and imgid
     * into its image id.
     */
    public List<WallpaperItem> getFavourites() {
        List<WallpaperItem> result = new ArrayList<WallpaperItem>();

        // Select Query
        String query = "SELECT  * FROM " + TABLE_FAV + " ORDER BY ID DESC";

        // Execute the Query
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                WallpaperItem item = new WallpaperItem();
                item.setId(cursor.getString(0));
                item.setImg(cursor.getString(1));
                item.setCategory(cursor.getString(2));
                item.setDescription(cursor.getString(3));
                item.setDownloads(cursor.getString(4));
                item.setSize(cursor.getString(5));
                item.setImageId(cursor.getInt(6));
                item.setPro(cursor.getInt(7));
                item.setRes(cursor.getString(8));
                result.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Counts the rows for that image id, and with imgid UNIQUE the result is 0 or 1, so it works
     * as an is-favourite check. SQLite matches column names regardless of case, so IMGID finds
     * imgid.
     */
    public int countByImageId(int id){
        database = this.getReadableDatabase();
        String q = "SELECT  * FROM " + TABLE_FAV + " WHERE IMGID =" + id;
        Cursor cursor = database.rawQuery(q, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int countFavourites() {
        database = this.getReadableDatabase();
        String query = "SELECT  * FROM " + TABLE_FAV;
        Cursor cursor = database.rawQuery(query, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * A second insert with an imgid already stored breaks the UNIQUE rule, so insert returns -1
     * and adds no row. Values are stored as given, so a null res is stored as NULL and not as the
     * column default.
     */
    public void addFavourite(String img, String category, String desc, String downloads, String size, int imgid, int pro, String res) {
        database = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(IMAGE_URL, img);
        values.put(IMAGE_CATEGORY, category);
        values.put(IMAGE_DESC, desc);
        values.put(IMAGE_DOWN, downloads);
        values.put(IMAGE_SIZE, size);
        values.put(IMG_ID,  imgid);
        values.put(PRO, pro);
        values.put(RES, res);
        Log.d("sxs", res);
        database.insert(TABLE_FAV, null, values);
        database.close();
    }

}
