/*
 * Stores diary pages, their backgrounds and their content entries in SQLite, and reads them back
 * as the nested Background, Page and EntryRecord objects. Each method checks the database version
 * first: version 1 has none of the uuid, removed, row_id and md5 columns, so writes skip them and
 * reads fill in defaults, while later versions mark deletions with a flag and select rows by
 * modification time. Reads chain: a page loads its background through loadBackground, and an entry
 * loads its page through findPage, so one entry read runs several queries. On later versions,
 * reading an entry that has no md5 saves it again so the row gets one. A synchlog table records
 * start and modification times per uuid for the sync-time lookups.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.diary.FileUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class PageStore {

    /**
     * Holds one backgrounds row in memory; an id of 0 means the row has not been stored yet, and
     * saveBackground sets the id after inserting it.
     */
    public static final class Background {
        private long id;
        private String name;
        private String uuid;
        private long rowId;
        private boolean removed;
        private int modificationTime;
        private boolean predefined;
        public Background() {
            this(0L, null, false, 0, null, false, 0);
        }

        public final String getName() {
            return this.name;
        }

        public final long getId() {
            return this.id;
        }

        public final int getModificationTime() {
            return this.modificationTime;
        }

        public final boolean isPredefined() {
            return this.predefined;
        }

        public final long getRowId() {
            return this.rowId;
        }

        public final String getUuid() {
            return this.uuid;
        }

        public final boolean isRemoved() {
            return this.removed;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final void setId(long id) {
            this.id = id;
        }

        public final void setModificationTime(int modificationTime) {
            this.modificationTime = modificationTime;
        }

        public final void setPredefined(boolean predefined) {
            this.predefined = predefined;
        }

        public final void setRemoved(boolean removed) {
            this.removed = removed;
        }

        public final void setRowId(long row_id) {
            this.rowId = row_id;
        }

        public final void setUuid(String uuid) {
            this.uuid = uuid;
        }

        @Override
        public String toString() {
            return "Background{id=" + this.id + ", data='" + this.name + "', predefined=" + this.predefined + ", modification_time=" + this.modificationTime + ", uuid='" + this.uuid + "', isRemoved=" + this.removed + ", row_id=" + this.rowId + '}';
        }

        /**
         * Orders by modificationTime first. On a tie, a stored background (id > 0) ranks above an
         * unstored one (id 0), and null ranks below everything. For example, times 10 and 10 with
         * ids 5 and 0 give 1. Two stored backgrounds with equal times compare as 0 whatever their
         * ids.
         */
        public final int compareTo(Background obj) {
            if (obj == null) {
                return 1;
            }
            int i = this.modificationTime;
            int i2 = obj.modificationTime;
            if (i > i2) {
                return 1;
            }
            if (i < i2) {
                return -1;
            }
            long id = this.id;
            if (id > 0 && obj.id == 0) {
                return 1;
            }
            if (id == 0 && obj.id > 0) {
                return -1;
            }
            return 0;
        }

        /**
         * The parameter order (name, predefined, modificationTime, uuid, removed, rowId) differs
         * from the field order, and every call in this file passes values in this parameter order.
         */
        public Background(long id, String name, boolean predefined, int modificationTime, String uuid, boolean removed, long rowId) {
            this.id = id;
            this.name = name;
            this.predefined = predefined;
            this.modificationTime = modificationTime;
            this.uuid = uuid;
            this.removed = removed;
            this.rowId = rowId;
        }
    }

    /**
     * One pages row: a date string and an optional background, which is null when the page has
     * none.
     */
    public static final class Page {
        private long id;
        private String date;
        private Background background;
        public Page() {
            this(0L, null, null);
        }

        public final Background getBackground() {
            return this.background;
        }

        public final String getDate() {
            return this.date;
        }

        /**
         * Parses the date as yyyyMMdd. When the string does not parse, it prints the stack trace
         * and returns the current time, so a caller cannot tell a bad date from now.
         */
        public final Date toDate() {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            Date parsed;
            try {
                parsed = simpleDateFormat.parse(this.date);
            } catch (ParseException parseException) {
                parseException.printStackTrace();
                parsed = new Date();
            }
            return parsed;
        }

        public final long getId() {
            return this.id;
        }

        public final void setBackground(Background background) {
            this.background = background;
        }

        public final void setDate(String date) {
            this.date = date;
        }

        public final void setId(long id) {
            this.id = id;
        }

        public Page(long id, String date, Background background) {
            this.id = id;
            this.date = date;
            this.background = background;
        }
    }

    /**
     * One content row. Type 1 is text, type 2 is image and type 3 is video, as saveContent and
     * computeMd5 treat them. For text, data is the text itself; for media it is a file path. The
     * time and modification time fields hold epoch seconds as ints.
     */
    public static final class EntryRecord {
        private long id;
        private Page page;
        private int type;
        private String data;
        private int time;
        private int modificationTime;
        private String uuid;
        private boolean removed;
        private long rowId;
        private String md5;
        public EntryRecord() {
            this(0L, null, 0, null, 0, 0, null, false, 0L, null);
        }

        /**
         * Uses the same rule as Background.compareTo, written from the other side: modification
         * time first, then a stored entry (id > 0) above an unstored one. A null argument ranks
         * below this entry.
         */
        public final int compareTo(EntryRecord obj) {
            if (obj == null) {
                return 1;
            }
            int i = this.modificationTime;
            int i2 = obj.modificationTime;
            if (i > i2) {
                return 1;
            }
            if (i < i2) {
                return -1;
            }
            long id = obj.id;
            if (id == 0 && this.id > 0) {
                return 1;
            }
            if (id != 0 && this.id == 0) {
                return -1;
            }
            return 0;
        }

        public EntryRecord(long id, Page page, int type, String data, int time, int modificationTime, String uuid, boolean removed, long rowId, String md5) {
            this.id = id;
            this.page = page;
            this.type = type;
            this.data = data;
            this.time = time;
            this.modificationTime = modificationTime;
            this.uuid = uuid;
            this.removed = removed;
            this.rowId = rowId;
            this.md5 = md5;
        }

        public final String getData() {
            return this.data;
        }

        public final long getId() {
            return this.id;
        }

        public final String getMd5() {
            return this.md5;
        }

        public final int getModificationTime() {
            return this.modificationTime;
        }

        public final Page getPage() {
            return this.page;
        }

        public final long getRowId() {
            return this.rowId;
        }

        public final int getTime() {
            return this.time;
        }

        public final int getType() {
            return this.type;
        }

        public final String getUuid() {
            return this.uuid;
        }

        public final boolean isRemoved() {
            return this.removed;
        }

        public final void setData(String data) {
            this.data = data;
        }

        public final void setId(long id) {
            this.id = id;
        }

        public final void setMd5(String md5) {
            this.md5 = md5;
        }

        public final void setModificationTime(int modification_time) {
            this.modificationTime = modification_time;
        }

        public final void setPage(Page page) {
            this.page = page;
        }

        public final void setRemoved(boolean removed) {
            this.removed = removed;
        }

        public final void setRowId(long row_id) {
            this.rowId = row_id;
        }

        public final void setTime(int time) {
            this.time = time;
        }

        public final void setType(int type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "Content{id=" + this.id + ", page=" + this.page + ", type=" + this.type + ", data='" + this.data + '\'' + ", time=" + this.time + ", modification_time=" + this.modificationTime + ", uuid='" + this.uuid + '\'' + ", isRemoved=" + this.removed + ", row_id=" + this.rowId + ", md5='" + this.md5 + '\'' + '}';
        }

        public final void setUuid(String uuid) {
            this.uuid = uuid;
        }

        /**
         * Builds a short label such as "[id=5, type=image, page: ]" when there is no page. Every
         * type other than 1 or 2 is labelled video, including 0. The string builder supplies
         * everything after the type.
         */
        public final String summary() {
            long id = this.id;
            int type = this.type;
            StringBuilder sb = new StringBuilder();
            sb.append(", page: ");
            Page page = this.page;
            sb.append(page != null ? page.getDate() : "");
            sb.append(']');
            return "[id=" + id + ", type=" + (type == 1 ? "text" : type == 2 ? "image" : "video") + sb.toString();
        }
    }
    /**
     * Shared by every method here; its getVersion() is read on each call to choose between the
     * version 1 schema and the later one.
     */
    private SQLiteDatabase db;
    /**
     * Stays empty on version 1 databases, and also when the metadata table has no UUID row.
     */
    private String localUuid;
    public PageStore(SQLiteDatabase mDB) {
        this.localUuid = "";
        this.db = mDB;
        if (mDB.getVersion() > 1) {
            // The selection is a fixed literal, so no arguments are bound; only the first matching
            // row is used.
            Cursor query = this.db.query("metadata", new String[]{"value"}, "name = 'UUID'", null, null, null, null);
            if (query.moveToFirst()) {
                String value = query.getString(query.getColumnIndex("value"));
                this.localUuid = value;
            }
            query.close();
        }
    }

    /**
     * Updates the row when the entry's id is above 0 and inserts it otherwise, with the given
     * stamp as the row's modification_time. The entry's page must not be null, because its id is
     * read without a check.
     */
    public final void saveContent(EntryRecord entryRecord, int modificationTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", Integer.valueOf(entryRecord.getType()));
        contentValues.put("modification_time", Integer.valueOf(modificationTime));
        // A time of 0 means the entry was never saved, so the first save also uses the stamp as
        // its time. This changes the passed record.
        if (entryRecord.getTime() == 0) {
            entryRecord.setTime(modificationTime);
        }
        Page page = entryRecord.getPage();
        contentValues.put("page_id", Long.valueOf(page.getId()));
        contentValues.put("time", Integer.valueOf(entryRecord.getTime()));
        if (this.db.getVersion() > 1) {
            contentValues.put("uuid", entryRecord.getUuid());
            contentValues.put("removed", Boolean.valueOf(entryRecord.isRemoved()));
            contentValues.put("row_id", Long.valueOf(entryRecord.getRowId()));
            // A text entry is hashed from its own text. An entry whose type is not 1, 2 or 3 gets
            // neither data nor md5 written here.
            if (entryRecord.getType() == 1) {
                contentValues.put("data", entryRecord.getData());
                contentValues.put("md5", computeMd5(entryRecord.getData(), entryRecord.getType()));
            } else if (entryRecord.getType() == 2 || entryRecord.getType() == 3) {
                // For media, data is a file path; a null path is treated the same as a missing
                // file.
                File file = entryRecord.getData() != null ? new File(entryRecord.getData()) : null;
                String md5;
                if (file == null || !file.exists()) {
                    // When the file is gone, the md5 already on the record is kept, so the row's
                    // checksum is not replaced with an empty one.
                    md5 = entryRecord.getMd5();
                } else {
                    // A removed media entry also loses its file
                    if (entryRecord.isRemoved()) {
                        file.delete();
                        // The path is cleared after the file is deleted, so the md5 below is
                        // computed from the emptied path.
                        entryRecord.setData("");
                    }
                    md5 = computeMd5(entryRecord.getData(), entryRecord.getType());
                }
                contentValues.put("md5", md5);
                contentValues.put("data", entryRecord.getData());
            }
        }
        // An update returns here, so the record's own modificationTime stays as it was; only an
        // insert copies the stamp into the record.
        if (entryRecord.getId() > 0) {
            this.db.update("content", contentValues, "_id = ?", new String[]{String.valueOf(entryRecord.getId())});
            return;
        }
        // insertOrThrow throws on failure instead of returning -1, so a failed insert never leaves
        // the record with id -1.
        entryRecord.setId(this.db.insertOrThrow("content", null, contentValues));
        entryRecord.setModificationTime(modificationTime);
    }

    /**
     * Saves the entry stamped with the current time in seconds.
     */
    public final void saveContent(EntryRecord entryRecord) {
        // Epoch milliseconds are divided down to seconds and cast to int to match the integer time
        // columns.
        saveContent(entryRecord, (int) (System.currentTimeMillis() / 1000));
    }

    /**
     * Always stamps the page with the current time in seconds. A page with no background is stored
     * with background_id 0.
     */
    public final void savePage(Page page) {
        int now = (int) (System.currentTimeMillis() / 1000);
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", page.getDate());
        long backgroundId = 0;
        if (page.getBackground() != null) {
            Background background = page.getBackground();
            backgroundId = background.getId();
        }
        contentValues.put("background_id", Long.valueOf(backgroundId));
        contentValues.put("modification_time", Integer.valueOf(now));
        if (page.getId() > 0) {
            this.db.update("pages", contentValues, "_id = ?", new String[]{String.valueOf(page.getId())});
            return;
        }
        String date = page.getDate();
        // A null date is looked up as the empty string, although contentValues above still holds
        // the null date.
        if (date == null) {
            date = "";
        }
        // A page for the same date is reused instead of inserting a second one
        Page existing = findPageByDate(date);
        // The existing row takes this page's background and the caller's page takes the existing
        // id. The recursive call then follows the update branch, because that id is above 0, so
        // the recursion goes only one level deep.
        if (existing != null) {
            existing.setBackground(page.getBackground());
            page.setId(existing.getId());
            savePage(existing);
            return;
        }
        page.setId(this.db.insertOrThrow("pages", null, contentValues));
    }

    /**
     * Inserts when the id is 0 or below and otherwise updates. The predefined column is always
     * written as 0, whatever the object holds.
     */
    public final void saveBackground(Background background, int modificationTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", background.getName());
        contentValues.put("predefined", 0);
        if (this.db.getVersion() > 1) {
            contentValues.put("modification_time", Integer.valueOf(modificationTime));
            contentValues.put("uuid", background.getUuid());
            // The removed flag is stored as the integer 1 or 0.
            contentValues.put("removed", Integer.valueOf(background.isRemoved() ? 1 : 0));
            contentValues.put("row_id", Long.valueOf(background.getRowId()));
        }
        if (background.getId() > 0) {
            this.db.update("backgrounds", contentValues, "_id = ?", new String[]{String.valueOf(background.getId())});
            return;
        }
        background.setId(this.db.insertOrThrow("backgrounds", null, contentValues));
    }

    /**
     * Returns null when no row has this id. Callers such as queryPages pass a page's background_id
     * directly, so a page stored with background_id 0 normally gets a null background.
     */
    public final Background loadBackground(long id) {
        Background background = null;
        if (this.db.getVersion() != 1) {
            // The ifnull wrappers make null sync columns read as 0, so older rows load without
            // null checks.
            Cursor query = this.db.query("backgrounds", new String[]{"_id as id", "name", "predefined", "ifnull(modification_time,0) as modification_time", "uuid", "ifnull(removed,0) as removed", "ifnull(row_id,0) as row_id"}, "_id = " + id, null, null, null, null);
            if (query.getCount() > 0) {
                query.moveToFirst();
                background = new Background();
                background.setId(query.getLong(query.getColumnIndex("id")));
                background.setName(query.getString(query.getColumnIndex("name")));
                background.setPredefined(query.getInt(query.getColumnIndex("predefined")) > 0);
                background.setModificationTime(query.getInt(query.getColumnIndex("modification_time")));
                background.setUuid(query.getString(query.getColumnIndex("uuid")));
                background.setRemoved(query.getInt(query.getColumnIndex("removed")) != 0);
                background.setRowId(query.getLong(query.getColumnIndex("row_id")));
            }
            query.close();
        } else {
            // Version 1 databases have no sync columns
            Cursor query2 = this.db.query("backgrounds", new String[]{"_id as id", "name", "predefined"}, "_id = " + id, null, null, null, null);
            if (query2.getCount() > 0) {
                query2.moveToFirst();
                background = new Background();
                background.setId(query2.getLong(query2.getColumnIndex("id")));
                background.setName(query2.getString(query2.getColumnIndex("name")));
                background.setPredefined(query2.getInt(query2.getColumnIndex("predefined")) > 0);
            }
            query2.close();
        }
        return background;
    }
    /**
     * The caller's record keeps its id after a version 1 delete, even though the row no longer
     * exists.
     */
    public final void deleteContent(EntryRecord entryRecord) {
        if (this.db.getVersion() == 1) {
            this.db.delete("Content", "_id = ?", new String[]{String.valueOf(entryRecord.getId())});
            return;
        }
        // Later versions keep the row and mark it removed so the removal can be synced
        entryRecord.setRemoved(true);
        // Stamped with the current time, so the removal falls inside later modified-between
        // ranges.
        saveContent(entryRecord);
    }

    /**
     * Matches on uuid together with row_id, where a null row_id counts as 0. Returns null on
     * version 1 and when nothing matches; if several rows match, only the first is used.
     */
    public final Background findBackgroundByUuid(String uuid, long rowId) {
        if (this.db.getVersion() != 1) {
            Cursor query = this.db.query("backgrounds", new String[]{"_id as id", "name", "predefined", "ifnull(modification_time,0) as modification_time", "uuid", "ifnull(removed,0) as removed", "ifnull(row_id,0) as row_id"}, "uuid = ? AND ifnull(row_id,0) = " + rowId, new String[]{uuid}, null, null, null);
            Background background = null;
            if (query.getCount() > 0) {
                query.moveToFirst();
                background = new Background(query.getLong(query.getColumnIndex("id")), query.getString(query.getColumnIndex("name")), query.getInt(query.getColumnIndex("predefined")) > 0, query.getInt(query.getColumnIndex("modification_time")), query.getString(query.getColumnIndex("uuid")), query.getInt(query.getColumnIndex("removed")) != 0, query.getLong(query.getColumnIndex("row_id")));
            }
            query.close();
            return background;
        }
        return null;
    }

    /**
     * On later versions it calls the range query from 0 with no upper bound, which returns every
     * row whose modification time (null read as 0) is 0 or more, removed rows included.
     */
    public final ArrayList<Background> listBackgrounds() {
        if (this.db.getVersion() != 1) {
            return queryBackgroundsModifiedBetween(0, -1);
        }
        return listAllBackgrounds();
    }

    /**
     * Reads only id, name and predefined, so the other fields keep their constructor defaults. The
     * counter i always points at the element just added.
     */
    protected final ArrayList<Background> listAllBackgrounds() {
        ArrayList<Background> arrayList = new ArrayList<>();
        int i = 0;
        Cursor query = this.db.query("backgrounds", new String[]{"_id as id", "name", "predefined"}, null, null, null, null, null);
        if (query.moveToFirst()) {
            do {
                arrayList.add(new Background());
                arrayList.get(i).setId(query.getLong(query.getColumnIndex("id")));
                arrayList.get(i).setName(query.getString(query.getColumnIndex("name")));
                arrayList.get(i).setPredefined(query.getInt(query.getColumnIndex("predefined")) > 0);
                i++;
            } while (query.moveToNext());
        }
        query.close();
        return arrayList;
    }

    /**
     * On version 1 there is no modification time to filter on, so the range is ignored and every
     * background is returned.
     */
    public final ArrayList<Background> listBackgroundsModifiedBetween(int fromTime, int toTime) {
        return this.db.getVersion() != 1 ? queryBackgroundsModifiedBetween(fromTime, toTime) : listAllBackgrounds();
    }

    // A non-positive toTime leaves the range open at the top
    protected final ArrayList<Background> queryBackgroundsModifiedBetween(int fromTime, int toTime) {
        ArrayList<Background> arrayList = new ArrayList<>();
        // Both ends are inclusive. For example, fromTime 100 and toTime 200 give
        // "ifnull(modification_time,0) >= 100 AND ifnull(modification_time,0) <= 200", while
        // toTime 0 gives only ">= 100". Removed rows are included, so a sync can see deletions.
        Cursor query = this.db.query("backgrounds", new String[]{"_id as id", "name", "predefined", "ifnull(modification_time,0) as modification_time", "uuid", "ifnull(removed,0) as removed", "ifnull(row_id,0) as row_id"}, "ifnull(modification_time,0) >= " + (toTime > 0 ? fromTime + " AND ifnull(modification_time,0) <= " + toTime : String.valueOf(fromTime)), null, null, null, null);
        if (query.moveToFirst()) {
            do {
                arrayList.add(new Background(query.getLong(query.getColumnIndex("id")), query.getString(query.getColumnIndex("name")), query.getInt(query.getColumnIndex("predefined")) > 0, query.getInt(query.getColumnIndex("modification_time")), query.getString(query.getColumnIndex("uuid")), query.getInt(query.getColumnIndex("removed")) != 0, query.getLong(query.getColumnIndex("row_id"))));
            } while (query.moveToNext());
        }
        query.close();
        return arrayList;
    }

    /**
     * Returns 0 for a null page. On later versions, entries marked removed are not counted. The
     * count() aggregate always yields one row.
     */
    public final int countContents(Page page) {
        if (page == null) {
            return 0;
        }
        Cursor query = this.db.query("content", new String[]{"count(_id) as count"}, (this.db.getVersion() > 1 ? "ifnull(removed,0) = 0 AND page_id = " : "page_id = ") + page.getId(), null, null, null, null);
        int i = 0;
        if (query.getCount() > 0) {
            query.moveToFirst();
            i = query.getInt(query.getColumnIndex("count"));
        }
        query.close();
        return i;
    }
    /**
     * Returns the page's entries in ascending time order. On later versions, removed entries are
     * left out. Every returned entry refers to the same Page object that was passed in.
     */
    public final ArrayList<EntryRecord> loadPageContents(Page page) {
        if (this.db.getVersion() != 1) {
            ArrayList<EntryRecord> arrayList = new ArrayList<>();
            Cursor query = this.db.query("content", new String[]{"_id as id", "type", "data", "time", "modification_time", "uuid", "ifnull(removed,0) as removed", "ifnull(row_id,0) as row_id", "md5"}, "ifnull(removed,0) = 0 AND page_id = " + page.getId(), null, null, null, "time");
            if (query.moveToFirst()) {
                do {
                    EntryRecord entryRecord = new EntryRecord(query.getLong(query.getColumnIndex("id")), page, query.getInt(query.getColumnIndex("type")), query.getString(query.getColumnIndex("data")), query.getInt(query.getColumnIndex("time")), query.getInt(query.getColumnIndex("modification_time")), query.getString(query.getColumnIndex("uuid")), query.getInt(query.getColumnIndex("removed")) != 0, query.getLong(query.getColumnIndex("row_id")), query.getString(query.getColumnIndex("md5")));
                    arrayList.add(entryRecord);
                    // Rows without a checksum are saved again so one gets computed
                    if (entryRecord.getMd5() == null) {
                        // The row's own modification time is passed back in, so this repair leaves
                        // the stamp unchanged and the row does not look newly modified to range
                        // queries.
                        saveContent(entryRecord, entryRecord.getModificationTime());
                    }
                } while (query.moveToNext());
            }
            query.close();
            return arrayList;
        }
        ArrayList<EntryRecord> arrayList2 = new ArrayList<>();
        Cursor query2 = this.db.query("content", new String[]{"_id as id", "type", "data", "time", "modification_time"}, "page_id = " + page.getId(), null, null, null, "time");
        if (query2.moveToFirst()) {
            do {
                // Version 1 rows have no uuid, removed, row id or md5, so those take their
                // defaults and the remaining fields come from the row.
                arrayList2.add(new EntryRecord(query2.getLong(query2.getColumnIndex("id")), page, query2.getInt(query2.getColumnIndex("type")), query2.getString(query2.getColumnIndex("data")), query2.getInt(query2.getColumnIndex("time")), query2.getInt(query2.getColumnIndex("modification_time")), null, false, 0L, null));
            } while (query2.moveToNext());
        }
        query2.close();
        return arrayList2;
    }

    /**
     * Uses the same inclusive range rule as queryBackgroundsModifiedBetween, but without ifnull,
     * so rows whose modification_time is null never match. Removed entries are included. Each
     * row's page is fetched with findPage, which adds a page query and a background query per row.
     */
    public final ArrayList<EntryRecord> loadContentsModifiedBetween(int fromTime, int toTime) {
        if (this.db.getVersion() != 1) {
            ArrayList<EntryRecord> arrayList = new ArrayList<>();
            Cursor query = this.db.query("content", new String[]{"_id as id", "page_id", "type", "data", "time", "modification_time", "uuid", "ifnull(removed,0) as removed", "ifnull(row_id,0) as row_id", "md5"}, toTime > 0 ? "modification_time >= " + fromTime + " AND modification_time <= " + toTime : "modification_time >= " + fromTime, null, null, null, null);
            if (query.moveToFirst()) {
                do {
                    EntryRecord entryRecord = new EntryRecord(query.getLong(query.getColumnIndex("id")), findPage(query.getLong(query.getColumnIndex("page_id"))), query.getInt(query.getColumnIndex("type")), query.getString(query.getColumnIndex("data")), query.getInt(query.getColumnIndex("time")), query.getInt(query.getColumnIndex("modification_time")), query.getString(query.getColumnIndex("uuid")), query.getInt(query.getColumnIndex("removed")) != 0, query.getLong(query.getColumnIndex("row_id")), query.getString(query.getColumnIndex("md5")));
                    arrayList.add(entryRecord);
                    if (entryRecord.getMd5() == null) {
                        // Same md5 repair as in loadPageContents, again keeping the row's own
                        // stamp.
                        saveContent(entryRecord, entryRecord.getModificationTime());
                    }
                } while (query.moveToNext());
            }
            query.close();
            return arrayList;
        }
        ArrayList<EntryRecord> arrayList2 = new ArrayList<>();
        // On version 1 the same range applies, and the sync fields take their defaults.
        Cursor query2 = this.db.query("content", new String[]{"_id as id", "page_id", "type", "data", "time", "modification_time"}, toTime > 0 ? "modification_time >= " + fromTime + " AND modification_time <= " + toTime : "modification_time >= " + fromTime, null, null, null, null);
        if (query2.moveToFirst()) {
            do {
                arrayList2.add(new EntryRecord(query2.getLong(query2.getColumnIndex("id")), findPage(query2.getLong(query2.getColumnIndex("page_id"))), query2.getInt(query2.getColumnIndex("type")), query2.getString(query2.getColumnIndex("data")), query2.getInt(query2.getColumnIndex("time")), query2.getInt(query2.getColumnIndex("modification_time")), null, false, 0L, null));
            } while (query2.moveToNext());
        }
        query2.close();
        return arrayList2;
    }

    /**
     * Returns null when no row has this id. A removed entry is still returned, with removed set to
     * true. The page is null if the page row no longer exists.
     */
    public final EntryRecord loadContent(long id) {
        if (this.db.getVersion() != 1) {
            Cursor query = this.db.query("content", new String[]{"_id as id", "page_id", "type", "data", "time", "modification_time", "uuid", "ifnull(removed,0) as removed", "ifnull(row_id,0) as row_id", "md5"}, "_id = " + id, null, null, null, null);
            EntryRecord entryRecord = null;
            if (query.getCount() > 0) {
                query.moveToFirst();
                EntryRecord entryRecord2 = new EntryRecord(query.getLong(query.getColumnIndex("id")), findPage(query.getLong(query.getColumnIndex("page_id"))), query.getInt(query.getColumnIndex("type")), query.getString(query.getColumnIndex("data")), query.getInt(query.getColumnIndex("time")), query.getInt(query.getColumnIndex("modification_time")), query.getString(query.getColumnIndex("uuid")), query.getInt(query.getColumnIndex("removed")) != 0, query.getLong(query.getColumnIndex("row_id")), query.getString(query.getColumnIndex("md5")));
                if (entryRecord2.getMd5() == null) {
                    saveContent(entryRecord2, entryRecord2.getModificationTime());
                }
                entryRecord = entryRecord2;
            }
            query.close();
            return entryRecord;
        }
        Cursor query2 = this.db.query("content", new String[]{"_id as id", "page_id", "type", "data", "time", "modification_time"}, "_id = " + id, null, null, null, null);
        EntryRecord entryRecord3 = null;
        if (query2.getCount() > 0) {
            query2.moveToFirst();
            entryRecord3 = new EntryRecord(query2.getLong(query2.getColumnIndex("id")), findPage(query2.getLong(query2.getColumnIndex("page_id"))), query2.getInt(query2.getColumnIndex("type")), query2.getString(query2.getColumnIndex("data")), query2.getInt(query2.getColumnIndex("time")), query2.getInt(query2.getColumnIndex("modification_time")), null, false, 0L, null);
        }
        query2.close();
        return entryRecord3;
    }

    /**
     * Matches on uuid plus row_id, with a null row_id counting as 0, and repairs a missing md5 the
     * same way the other readers do. Returns null on version 1 and when nothing matches.
     */
    public final EntryRecord findContentByUuid(String uuid, long rowId) {
        EntryRecord entryRecord = null;
        if (this.db.getVersion() != 1) {
            Cursor query = this.db.query("content", new String[]{"_id as id", "page_id", "type", "data", "time", "modification_time", "uuid", "ifnull(removed,0) as removed", "ifnull(row_id,0) as row_id", "md5"}, "uuid = ? AND ifnull(row_id,0) = " + rowId, new String[]{uuid}, null, null, null);
            if (query.getCount() > 0) {
                query.moveToFirst();
                EntryRecord entryRecord2 = new EntryRecord(query.getLong(query.getColumnIndex("id")), findPage(query.getLong(query.getColumnIndex("page_id"))), query.getInt(query.getColumnIndex("type")), query.getString(query.getColumnIndex("data")), query.getInt(query.getColumnIndex("time")), query.getInt(query.getColumnIndex("modification_time")), query.getString(query.getColumnIndex("uuid")), query.getInt(query.getColumnIndex("removed")) != 0, query.getLong(query.getColumnIndex("row_id")), query.getString(query.getColumnIndex("md5")));
                if (entryRecord2.getMd5() == null) {
                    saveContent(entryRecord2, entryRecord2.getModificationTime());
                }
                entryRecord = entryRecord2;
            }
            query.close();
        }
        return entryRecord;
    }

    public final Page findPage(long id) {
        // allPages is true, so a page with no entries is still found.
        ArrayList<Page> queryPages = queryPages("_id = ?", new String[]{String.valueOf(id)}, null, true, null);
        if (queryPages.size() > 0) {
            return queryPages.get(0);
        }
        return null;
    }

    public final Page findPageByDate(String date) {
        // If several pages share the date, the first row of the date-ordered result is returned.
        ArrayList<Page> queryPages = queryPages("p.date = ?", new String[]{date}, null, true, null);
        if (queryPages.size() > 0) {
            return queryPages.get(0);
        }
        return null;
    }

    // Unless allPages is set, only pages that have content (or the given page) are returned; sortOrder is ignored, pages are always ordered by date.
    public final ArrayList<Page> queryPages(String selection, String[] selectionArgs, String sortOrder, boolean allPages, Page page) {
        String joinClause;
        ArrayList<Page> arrayList = new ArrayList<>();
        StringBuilder tables = new StringBuilder();
        tables.append("pages p");
        if (allPages) {
            joinClause = "";
        } else {
            StringBuilder join = new StringBuilder();
            join.append(" inner join (select _id from pages as p2 where ");
            // When a page is given it is kept even if it has no entries. For page 7 the inner
            // select reads "_id == 7 OR  _id in (...)".
            join.append(page == null ? "" : "_id == " + page.getId() + " OR ");
            join.append(" _id in (");
            join.append("select distinct page_id from content as c");
            // On later versions a page whose entries are all removed counts as empty and is left
            // out.
            join.append(this.db.getVersion() == 1 ? "" : " where ifnull(c.removed,0)=0");
            join.append(")) as p2 on p._id = p2._id");
            joinClause = join.toString();
        }
        tables.append(joinClause);
        Cursor query = this.db.query(tables.toString(), new String[]{"p._id as id", "p.date as date", "p.background_id as background_id"}, selection, selectionArgs, null, null, "p.date", null);
        if (query.moveToFirst()) {
            do {
                // The background comes from loadBackground, so it is null when background_id has
                // no matching row.
                arrayList.add(new Page(query.getLong(query.getColumnIndex("id")), query.getString(query.getColumnIndex("date")), loadBackground(query.getLong(query.getColumnIndex("background_id")))));
            } while (query.moveToNext());
        }
        query.close();
        return arrayList;
    }

    public final String getUuid() {
        return this.localUuid;
    }

    public final boolean isLocalUuid(String uuid) {
        // Returns true on version 1, for a null or empty uuid, and when the uuid equals localUuid.
        // With localUuid empty, only null or empty uuids match on later versions.
        return this.db.getVersion() == 1 || (uuid == null ? 0 : uuid.length()) == 0 || (uuid != null && uuid.compareTo(this.localUuid) == 0);
    }

    // Text entries are hashed directly, image and video entries by the file they point to
    protected final String computeMd5(String data, int type) {
        try {
            // Types other than 1, 2 or 3 hash to the empty string.
            if (type != 1) {
                if (type != 2 && type != 3) {
                    return "";
                }
                // A null path makes the File constructor throw NullPointerException, which the
                // catch below turns into the empty string.
                File file = new File(data);
                if (!file.exists()) {
                    return "";
                }
                return FileUtils.fileMd5(file);
            }
            if (data == null) {
                data = "";
            }
            return FileUtils.md5(data);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the newest modification_time in the sync log, or 0 on version 1. Math.max keeps the
     * result at 0 or above.
     */
    public final int getLastSyncTime() {
        if (this.db.getVersion() == 1) {
            return 0;
        }
        Cursor query = this.db.query("synchlog", new String[]{"max(modification_time) as max_time"}, null, null, null, null, null);
        int i = 0;
        if (query.getCount() > 0) {
            query.moveToFirst();
            i = query.getInt(query.getColumnIndex("max_time"));
        }
        query.close();
        return Math.max(i, 0);
    }

    /**
     * Returns the time a sync for this uuid should start from. The newest log row for the uuid
     * gives lastId and its modification time. If any later log rows exist, the earliest start_time
     * among them can pull the result lower. For example, the uuid's last row has id 4 and time
     * 500, and row 5 started at 450, so the result is 450.
     */
    public final int getLastSyncFor(String uuid) {
        if (this.db.getVersion() == 1) {
            return 0;
        }
        Cursor query = this.db.query("synchlog", new String[]{"_id,modification_time"}, "uuid = ?", new String[]{uuid}, null, null, "modification_time desc", null);
        int lastId = 0;
        int lastModificationTime = 0;
        // If the uuid has no log row, lastId stays 0, so the next query covers the whole log, and
        // the base time is 0.
        if (query.getCount() > 0) {
            query.moveToFirst();
            lastId = query.getInt(query.getColumnIndex("_id"));
            lastModificationTime = query.getInt(query.getColumnIndex("modification_time"));
        }
        query.close();
        // Syncs logged after the last one for this uuid may have started earlier
        Cursor query2 = this.db.query("synchlog", new String[]{"min(start_time) as min_time, count(_id) as count"}, "_id > " + lastId, null, null, null, null);
        int minTime = lastModificationTime;
        int count = 0;
        if (query2.getCount() > 0) {
            query2.moveToFirst();
            minTime = query2.getInt(query2.getColumnIndex("min_time"));
            count = query2.getInt(query2.getColumnIndex("count"));
        }
        query2.close();
        // The count check keeps the min over an empty set of later rows from being used; with no
        // later rows the result is just lastModificationTime.
        return count > 0 ? Math.min(minTime, lastModificationTime) : lastModificationTime;
    }

    /**
     * Adds one synchlog row; getLastSyncTime and getLastSyncFor read these rows back. This does
     * nothing on version 1.
     */
    public final void logSync(String uuid, int startTime, int modificationTime) {
        if (this.db.getVersion() == 1) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("uuid", uuid);
        contentValues.put("start_time", Integer.valueOf(startTime));
        contentValues.put("modification_time", Integer.valueOf(modificationTime));
        this.db.insertOrThrow("synchlog", null, contentValues);
    }
}
