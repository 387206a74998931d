/*
 * Base for the Robolectric tests. Before each test it resets process-wide static state, so each
 * test starts like a fresh launch. Tests open a child screen with menu, build it from the intent
 * the parent started with child, and hand its result back with returnResult. pick answers a
 * chooser with a file, and waitFor covers work that finishes later.
 */
package ru.valsavia.mydiary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.calendar.adapters.RecordListAdapter;
import ru.valsavia.mydiary.forms.MainActivity;

/** Helpers that drive the app as a user would: menus, started activities and their results. */
public abstract class DiaryTestBase {

    /**
     * A new process on a device with external storage mounted and no Google account signed in:
     * static handles and FileProvider's cached roots start empty, as after a restart.
     */
    @Before
    public void freshProcess() throws Exception {
        // Closes MainActivity's static database handle before clearing it and the static listener
        // field, so the next launch opens both anew.
        for (String name : new String[]{"database", "preferenceListeners"}) {
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            if (f.get(null) instanceof SQLiteDatabase) ((SQLiteDatabase) f.get(null)).close();
            f.set(null, null);
        }
        // Clears FileProvider's static cache of path roots, so URIs built in this test use the
        // storage chosen in this test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the last signed-in account makes Drive sync ask for sign-in again.
        Field account = GoogleSignIn.class.getDeclaredField("lastAccount");
        account.setAccessible(true);
        account.set(null, null);
    }

    /** The activity that parent started last, created with the intent it was started with. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T child(Activity parent, Class<T> type) {
        // A child started for result is preferred, otherwise the plainly started intent is used.
        // peek leaves the intent queued so returnResult can still take it.
        ShadowActivity.IntentForResult started = shadowOf(parent).peekNextStartedActivityForResult();
        Intent intent = started != null ? started.intent : shadowOf(parent).peekNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands child's result back to parent under the request parent started it with. */
    static void returnResult(Activity parent, Activity child) {
        ShadowActivity shadowChild = shadowOf(child);
        // Takes the parent's next for-result intent, which must be the one child was built from.
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(intent, shadowChild.getResultCode(), shadowChild.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Answers the chooser that activity started last with a file, as a picker app would. */
    static void pick(Activity activity, File picked) {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** Lets the main looper and background work run until condition holds, a minute at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Sleeps before the first check, so the looper is always drained at least once. Reaching
        // the deadline returns without throwing and leaves the failure to the caller's assert.
        long deadline = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    static RecordListAdapter list(MainActivity activity) {
        return (RecordListAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
    }
}
