/*
 * Plays a video file whose path comes in the "file_name" intent extra. onCreate stores the path.
 * onResume points the VideoView at it, attaches a MediaController and starts playback, or shows a
 * file-not-found toast when there is no path.
 */
package ru.valsavia.mydiary.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import ru.valsavia.mydiary.R;

public final class PlayVideoActivity extends AppCompatActivity {
    private HashMap _$_findViewCache;
	/**
	 * Null when the launching intent had no "file_name" extra.
	 */
	private String fileName;

	public View _$_findCachedViewById(int i) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View v = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (v == null) {
            v = findViewById(i);
            this._$_findViewCache.put(Integer.valueOf(i), v);
        }
        return v;
    }

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
        setContentView(R.layout.play_video);
        this.fileName = getIntent().getStringExtra("file_name");
    }

    protected void onResume() {
        super.onResume();
        // Because this runs in onResume, the path, controller and playback are set up again each
        // time the activity returns to the foreground.
        if (this.fileName != null) {
            ((VideoView) _$_findCachedViewById(R.id.videoView)).setVideoPath(this.fileName);
            ((VideoView) _$_findCachedViewById(R.id.videoView)).setMediaController(new MediaController(this));
            ((VideoView) _$_findCachedViewById(R.id.videoView)).requestFocus(0);
            ((VideoView) _$_findCachedViewById(R.id.videoView)).start();
            return;
        }
        // Reached only when the extra was absent, so no playback is attempted.
        Toast.makeText(getBaseContext(), R.string.file_not_found, Toast.LENGTH_LONG).show();
    }
}
