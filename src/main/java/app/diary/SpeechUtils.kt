/*
 * One static helper, callable from Java without an instance, that starts the speech intent; the
 * calling activity reads the recognised text in its own result handler.
 */
package app.diary

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent

object SpeechUtils {

    /**
     * Asks the platform speech recogniser for free-form text; the result comes back to the
     * activity's onActivityResult under request 111.
     */
    @JvmStatic
    fun startSpeechRecognition(activity: Activity) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        activity.startActivityForResult(intent, 111)
    }
}
