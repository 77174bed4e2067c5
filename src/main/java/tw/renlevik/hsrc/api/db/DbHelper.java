/*
 * Keeps one SQLiteOpenHelper for the app's database file. init creates it, and the table classes
 * reach it through db(). The schema is the offer table alone, and any version change rebuilds it
 * empty.
 */
package tw.renlevik.hsrc.api.db;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    private static DbHelper sHelper;
    private final Context mContext;

    private DbHelper(Context context) {
        super(context, "hsrc.db", null, 1);
        mContext = context;
    }

    /** Opens the app's database once; a later call for the same application keeps it. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // The helper is rebuilt when init gets a different Application instance, so a new
        // application never uses a helper bound to an old one.
        if (sHelper == null || sHelper.mContext != app) {
            sHelper = new DbHelper(app);
        }
    }

    static SQLiteDatabase db() {
        // Requires init first. The first call opens the file, and onCreate runs when the file is
        // new.
        return sHelper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DbTableAdv.CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored offers are dropped with the table, not migrated.
        db.execSQL("DROP TABLE IF EXISTS " + DbTableAdv.TABLE);
        onCreate(db);
    }

    /** Adds the cursor's current row to m, column by column. */
    public static void insertRow(Cursor c, MatrixCursor m) {
        Object[] row = new Object[c.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            // Every column is read as text, so numbers are copied as strings.
            row[i] = c.getString(i);
        }
        m.addRow(row);
    }
}
