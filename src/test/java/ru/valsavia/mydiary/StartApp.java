/*
 * Launches the main activity as the launcher would and prints its date header, entries and menu
 * titles. It then lays the window out at 480 by 800 pixels and draws it into a PNG; native
 * graphics mode lets that bitmap hold the real drawing.
 */
package ru.valsavia.mydiary;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ru.valsavia.mydiary.forms.MainActivity;

/**
 * The app's start here: launches MainActivity as the launcher does, under Robolectric, prints its
 * first screen and saves it as target/main-screen.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends DiaryTestBase {
    @Test
    public void start() throws Exception {
        // visible() attaches the window, so the decor view can be drawn and the options menu is
        // built.
        MainActivity activity = OpenDiaryTest.launch().visible().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Date header: " + ((TextView) activity.findViewById(R.id.text)).getText());
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("Entry: " + list.getAdapter().getItem(i));
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        // The decor view is measured and laid out by hand at an exact 480 by 800 so that drawing
        // fills the bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
