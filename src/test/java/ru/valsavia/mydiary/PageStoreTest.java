/*
 * Tests PageStore directly on a writable DiaryDatabase opened from the Robolectric application,
 * with no activity involved. Before each test, a page dated 20240101 is saved, and the entry
 * helper attaches every record to it. The tests cover inserting then updating entries with MD5 of
 * text or file bytes, soft deletion that keeps the row for sync, and reuse of pages by date.
 */
package ru.valsavia.mydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.PageStore;
import app.diary.DiaryDatabase;
import app.diary.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class PageStoreTest {
    private PageStore store;
    private PageStore.Page page;

    @Before
    public void open() {
        store = new PageStore(new DiaryDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase());
        page = new PageStore.Page();
        page.setDate("20240101");
        store.savePage(page);
    }

    private PageStore.EntryRecord entry(int type, String data) {
        PageStore.EntryRecord e = new PageStore.EntryRecord();
        e.setPage(page);
        e.setType(type);
        e.setData(data);
        return e;
    }

    @Test
    public void saveInsertsThenUpdatesAndHashesText() {
        PageStore.EntryRecord e = entry(1, "hello");
        // The second argument is a time. The first save assigns an id above 0 and creation time
        // 100. The update at 200 changes only the modification time, keeps the id, and so leaves
        // the page with one entry.
        store.saveContent(e, 100);
        assertTrue(e.getId() > 0);
        assertEquals(100, e.getTime());
        // For type 1 the hash is of the string itself. For type 3 below it is of the file's bytes.
        assertEquals(FileUtils.md5("hello"), store.loadContent(e.getId()).getMd5());
        e.setData("changed");
        store.saveContent(e, 200);
        PageStore.EntryRecord loaded = store.loadContent(e.getId());
        assertEquals("changed", loaded.getData());
        assertEquals(200, loaded.getModificationTime());
        assertEquals(100, loaded.getTime());
        assertEquals(FileUtils.md5("changed"), loaded.getMd5());
        assertEquals(1, store.loadPageContents(page).size());
    }

    @Test
    public void softDeleteKeepsRowForSyncAndRemovesMediaFile() throws Exception {
        File media = File.createTempFile("clip", ".mp4");
        try (FileOutputStream out = new FileOutputStream(media)) {
            out.write(new byte[]{7, 7, 7});
        }
        PageStore.EntryRecord e = entry(3, media.getPath());
        store.saveContent(e, 100);
        assertEquals(FileUtils.fileMd5(media), store.loadContent(e.getId()).getMd5());

        // Deleting removes the media file but keeps the row, flagged removed and with empty data.
        // It drops out of page listings and counts, yet a query from its own modification time
        // with upper bound -1 still returns it.
        store.deleteContent(e);
        assertFalse(media.exists());
        PageStore.EntryRecord removed = store.loadContent(e.getId());
        assertTrue(removed.isRemoved());
        assertEquals("", removed.getData());
        assertEquals(0, store.loadPageContents(page).size());
        assertEquals(0, store.countContents(page));
        assertEquals(1, store.loadContentsModifiedBetween(removed.getModificationTime(), -1).size());
    }

    @Test
    public void pagesAreReusedByDateAndListedOnlyWithContent() {
        PageStore.Page same = new PageStore.Page();
        same.setDate("20240101");
        // A second Page with the same date takes the existing id instead of inserting a new row.
        store.savePage(same);
        assertEquals(page.getId(), same.getId());
        // With null filters, only pages that have content are listed, unless a page is passed as
        // the last argument, which then appears while still empty.
        assertEquals(0, store.queryPages(null, null, null, false, null).size());
        assertEquals(1, store.queryPages(null, null, null, false, page).size());
        store.saveContent(entry(1, "x"), 5);
        assertNotNull(store.findPageByDate("20240101"));
        assertEquals(1, store.queryPages(null, null, null, false, null).size());
    }
}
