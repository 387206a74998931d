/*
 * Builds and migrates the diary's SQLite schema through SQLiteOpenHelper, running SQL scripts read
 * from raw resources. onCreate creates the pages, backgrounds, content, metadata and synchlog
 * tables and seeds three predefined backgrounds, while onUpgrade brings a version 1 schema up to
 * version 2. Both call insertMetadata to store one freshly generated UUID row. The helper chooses
 * the path: a new file gets onCreate, an older stored version gets onUpgrade, and a failing script
 * aborts the open.
 */
package app.diary;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.util.UUID;

import ru.valsavia.mydiary.R;

public final class DiaryDatabase extends SQLiteOpenHelper {
    public static final int INITIAL_VERSION = 0;
    private static final String TAG = "MyDiary";
    /**
     * Kept so scripts can be read from raw resources and, when an upgrade fails, a toast can be
     * shown.
     */
    private Context context;

    public DiaryDatabase(Context context) {
        // Database file "diary" at schema version 2; a file stored with a lower version is passed
        // to onUpgrade.
        super(context, "diary", null, 2);
        this.context = context;
    }

    public DiaryDatabase(Context context, String databaseName) {
        super(context, databaseName, null, 2);
        this.context = context;
    }

    public DiaryDatabase(Context context, String databaseName, int version) {
        super(context, databaseName, null, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "--- onCreate database ---");
        // создаем таблицы
        try {
            // The pages table is the same in every layout, so it is created before the branch.
            db.execSQL(FileUtils.readRawResource(context, R.raw._create_table_pages)); //create table pages
            //создаем таблицы, зависящие от версии базы
            int ver = db.getVersion();
            switch (ver) {
                case 2:
                    db.execSQL(FileUtils.readRawResource(context, R.raw._create_table_metadata));
                    insertMetadata(db);
                    db.execSQL(FileUtils.readRawResource(context, R.raw._create_table_synchlog));
                    db.execSQL(FileUtils.readRawResource(context, R.raw._create_table_backgrounds_v2)); //create table backgrounds_v2
                    break;

                // Version 1 layout: the older backgrounds table, with no metadata or synchlog
                // tables.
                case 1:
                    db.execSQL(FileUtils.readRawResource(context, R.raw._create_table_backgrounds)); //create table backgrounds
                    break;
                default:
                    db.execSQL(FileUtils.readRawResource(context, R.raw._create_table_metadata));
                    insertMetadata(db);
                    db.execSQL(FileUtils.readRawResource(context, R.raw._create_table_synchlog));
                    db.execSQL(FileUtils.readRawResource(context, R.raw._create_table_backgrounds_v2));
                    break;
            }

            // The content table follows the same split: version 1 gets the old layout, every other
            // version the v2 one.
            if (ver == 1) {
                db.execSQL(FileUtils.readRawResource(context, R.raw._create_table_content)); //create table content
            } else {
                db.execSQL(FileUtils.readRawResource(context, R.raw._create_table_content_v2)); //create table content_v2
            }

            //создаем предустановленные данные
            db.execSQL(FileUtils.readRawResource(context, R.raw._insert_predefined_background_1)); //insert predefined backgrounds
            // The predefined background rows are inserted only after every table exists.
            db.execSQL(FileUtils.readRawResource(context, R.raw._insert_predefined_background_2));
            db.execSQL(FileUtils.readRawResource(context, R.raw._insert_predefined_background_3));
        } catch (Exception e) {
            // Rethrown, so the open fails, the half-built schema is rolled back and no version is
            // recorded; the next open tries again.
            Log.d(TAG, "Error: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    protected final void insertMetadata(SQLiteDatabase db) {
        // Seconds since the epoch, cut to int: 1,700,000,000,000 ms becomes 1,700,000,000, which
        // fits below the int limit of 2,147,483,647.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        // The same random UUID is written to both value and uuid, under the fixed name UUID.
        String value = UUID.randomUUID().toString();
        ContentValues cv = new ContentValues();
        cv.put("name", "UUID");
        cv.put("value", value);
        cv.put("modification_time", timestamp);
        cv.put("uuid", value);
        // insertOrThrow raises an SQLException on failure, which the callers' catch blocks wrap in
        // a RuntimeException.
        db.insertOrThrow("metadata", null, cv);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an old version of 1 is migrated; from any other old version nothing runs. The eight
        // upgrade scripts run in order, then the metadata table, its UUID row and the synchlog
        // table are added, in the same order as in onCreate.
        if (oldVersion == 1) {
            try {
                db.execSQL(FileUtils.readRawResource(context, R.raw.upgrade_1_2_1));
                db.execSQL(FileUtils.readRawResource(context, R.raw.upgrade_1_2_2));
                db.execSQL(FileUtils.readRawResource(context, R.raw.upgrade_1_2_3));
                db.execSQL(FileUtils.readRawResource(context, R.raw.upgrade_1_2_4));
                db.execSQL(FileUtils.readRawResource(context, R.raw.upgrade_1_2_5));
                db.execSQL(FileUtils.readRawResource(context, R.raw.upgrade_1_2_6));
                db.execSQL(FileUtils.readRawResource(context, R.raw.upgrade_1_2_7));
                db.execSQL(FileUtils.readRawResource(context, R.raw.upgrade_1_2_8));
                db.execSQL(FileUtils.readRawResource(context, R.raw._create_table_metadata));
                insertMetadata(db);
                db.execSQL(FileUtils.readRawResource(context, R.raw._create_table_synchlog));
            } catch (Exception e) {
                // Shown to the user and rethrown, so the upgrade is rolled back, version 1 stays
                // recorded and the next open runs it again.
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                throw new RuntimeException(e);
            }
        }
    }
}
