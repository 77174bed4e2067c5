package tw.renlevik.hsrc.api.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The offer table. Values are stored as the server's JSON gives them, so a JSON null is the text
 * "null"; a key the JSON lacks (such as body in the lists) stays NULL. position > 0 marks a
 * promotion, at that 1-based slot of the list.
 */
public class DbTableAdv {
    static final String TABLE = "adv";
    private static final String[] COLUMNS = { "_id", "category", "category_path", "cate_code",
            "subject", "img_url", "view_count", "display_price", "list_price", "time", "label",
            "position", "area", "area_code", "area_path", "address", "phone", "url", "body",
            "start_time", "stop_time" };
    static final String CREATE = "CREATE TABLE " + TABLE + " (_id TEXT PRIMARY KEY, category TEXT, "
            + "category_path TEXT, cate_code TEXT, subject TEXT, img_url TEXT, view_count TEXT, "
            + "display_price TEXT, list_price TEXT, time TEXT, label TEXT, position INTEGER DEFAULT 0, "
            + "area TEXT, area_code TEXT, area_path TEXT, address TEXT, phone TEXT, url TEXT, body TEXT, "
            + "start_time TEXT, stop_time TEXT)";

    /** Inserts the offers, replacing stored ones with the same _id. */
    public static void update(ArrayList<JSONObject> advList) {
        SQLiteDatabase db = DbHelper.db();
        db.beginTransaction();
        try {
            for (JSONObject adv : advList) {
                update(adv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void update(JSONObject adv) {
        ContentValues values = new ContentValues();
        for (String col : COLUMNS) {
            values.put(col, adv.has(col) ? adv.optString(col) : null);
        }
        DbHelper.db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void delete() {
        DbHelper.db().delete(TABLE, null, null);
    }

    public static Cursor read(String id) {
        return read(new String[] { id });
    }

    public static Cursor read(ArrayList<String> ids) {
        return read(ids.toArray(new String[0]));
    }

    public static Cursor read(String[] ids) {
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        return DbHelper.db().query(TABLE, null, "_id IN (" + in + ")", ids, null, null, null);
    }

    /**
     * The list screen's offers, promotions left out: area_code LIKE any of areas, cate_code LIKE
     * any of cates and none of catesExcluded; a null list filters nothing.
     */
    public static Cursor read(ArrayList<String> areas, String orderBy, ArrayList<String> cates,
            ArrayList<String> catesExcluded) {
        StringBuilder where = new StringBuilder("position <= 0");
        ArrayList<String> args = new ArrayList<String>();
        appendLike(where, args, "", "area_code", areas);
        appendLike(where, args, "", "cate_code", cates);
        appendLike(where, args, "NOT ", "cate_code", catesExcluded);
        return DbHelper.db().query(TABLE, null, where.toString(), args.toArray(new String[0]), null,
                null, orderBy);
    }

    private static void appendLike(StringBuilder where, ArrayList<String> args, String not,
            String col, ArrayList<String> patterns) {
        if (patterns == null) {
            return;
        }
        where.append(" AND ").append(not).append("(0");
        for (String p : patterns) {
            where.append(" OR ").append(col).append(" LIKE ?");
            args.add(p);
        }
        where.append(")");
    }

    public static Cursor readRand() {
        return DbHelper.db().query(TABLE, null, null, null, null, null, "RANDOM()", "1");
    }

    /** The promotion at this 1-based slot of the list. */
    public static Cursor readPromo(int slot) {
        return DbHelper.db().query(TABLE, null, "position = ?", new String[] { String.valueOf(slot) },
                null, null, null);
    }

    public static int getMaxPromoPosition() {
        Cursor c = DbHelper.db().rawQuery("SELECT MAX(position) FROM " + TABLE, null);
        int max = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return max;
    }
}
