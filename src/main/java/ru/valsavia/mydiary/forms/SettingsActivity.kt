/*
 * Shows the app's preferences, defined in R.xml.settings, in a fragment hosted by this activity,
 * which is the click listener for several of them. Clicking the default background preference
 * opens BackgroundActivity with request code 6, and the id it returns is saved under
 * "DefaultBackground" and pushed into that preference. The fragment fills the external storage
 * list with each directory's free and total space, enables it only when "UseExternalStorage" is
 * on, and sets the PIN code preference's enabled state from the authorization checkbox. A
 * background result relies on the fragment's onCreate having set preferences and
 * defBackgroundPreference.
 */
package ru.valsavia.mydiary.forms

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import java.io.File
import ru.valsavia.mydiary.R
import ru.valsavia.mydiary.preferences.BasePreference
import ru.valsavia.mydiary.preferences.DefaultBackgroundPreference
import ru.valsavia.mydiary.preferences.LogPreference

class SettingsActivity : PreferenceActivity(), Preference.OnPreferenceClickListener {

    /**
     * Sent to BackgroundActivity as "path"; empty when the starting intent lacks the extra.
     */
    lateinit var backgroundDir: String
    lateinit var fragment: SettingsFragment

    // when we selected background image
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 6 is the one used for BackgroundActivity in onPreferenceClick.
        if (requestCode == 6) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra yields 0, the same default used when the fragment reads
                // "DefaultBackground".
                val id = data!!.getLongExtra("background_id", 0)

                val editor = fragment.preferences.edit()
                editor.putLong("DefaultBackground", id)
                editor.apply()

                // The preference is updated directly because the fragment reads the stored id only
                // in its onCreate.
                fragment.defBackgroundPreference.backgroundId = id
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fragment = SettingsFragment()
        // Set before the commit; the fragment's onCreate also sets it from its activity, as a
        // fragment the system rebuilds on recreation never gets this line.
        this.fragment.settingsActivity = this
        fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        backgroundDir = intent.getStringExtra("BackgroundDirectory") ?: ""
    }

    /**
     * Keys other than the two checked here, such as "UseAuthorization" and "PinCode", do nothing;
     * false is returned for every key.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        if (preference.key == "DefaultBackground") {
            val intent = Intent(this, BackgroundActivity::class.java)
            intent.putExtra("path", backgroundDir)
            startActivityForResult(intent, 6)
        } else if (preference.key == "LogPref") {
            val logIntent = Intent(this, LogActivity::class.java)
            startActivity(logIntent)
        }
        return false
    }

    class SettingsFragment : PreferenceFragment() {
        lateinit var defBackgroundPreference: DefaultBackgroundPreference
        lateinit var preferences: SharedPreferences
        private var useAuthorization: CheckBoxPreference? = null
        private var pinCodePreference: BasePreference? = null
        lateinit var settingsActivity: SettingsActivity
        lateinit var logPreference: LogPreference

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            settingsActivity = activity as SettingsActivity

            addPreferencesFromResource(R.xml.settings)

            defBackgroundPreference = findPreference("DefaultBackground") as DefaultBackgroundPreference
            defBackgroundPreference.onPreferenceClickListener = settingsActivity

            preferences = PreferenceManager.getDefaultSharedPreferences(settingsActivity.baseContext)
            defBackgroundPreference.backgroundId = preferences.getLong("DefaultBackground", 0)

            // external storage configuration
            val storagePreference = findPreference("ExternalStorageSelected") as ListPreference
            // Stays disabled unless at least one storage directory is found below.
            storagePreference.isEnabled = false

            run {
                val context = settingsActivity.baseContext
                // The values are directory paths; the labels built below sit at the same indices.
                val entryValues = MainActivity.getExternalStorageDirs(context).toTypedArray()

                // calculate free space on storages
                val entries: Array<String>? =
                        if (entryValues.isNotEmpty()) {
                            val e = Array(entryValues.size) { "" }
                            for (i in entryValues.indices) {
                                val f = File(entryValues[i])

                                // Each division by 1024 moves up one unit, e.g. 5,368,709,120
                                // bytes divides three times to 5 with unit index 3; integer
                                // division truncates, so 1.5 of a unit shows as 1.
                                var bite = 0
                                var free = f.freeSpace
                                while (free >= 1024) {
                                    free /= 1024
                                    bite++
                                }

                                var total = f.totalSpace
                                var bite2 = 0

                                while (total >= 1024) {
                                    total /= 1024
                                    bite2++
                                }

                                val units = resources.getStringArray(R.array.x_bite)
                                // R.array.x_bite must have an entry for the largest unit index
                                // reached.
                                e[i] = String.format(getString(R.string.storage_info), f.name, free, units[bite], total, units[bite2])
                            }
                            e
                        } else null

                if (entries != null && entries.isNotEmpty()) {
                    storagePreference.entries = entries
                    storagePreference.entryValues = entryValues
                    storagePreference.isEnabled = preferences.getBoolean("UseExternalStorage", true)
                    // The stored value is compared case-insensitively with the labels, and the
                    // last matching label's index is selected; the "" default keeps the !! below
                    // from throwing.
                    val selected = preferences.getString("ExternalStorageSelected", "")
                    for (i in entries.indices) {
                        if (entries[i].compareTo(selected!!, true) == 0) {
                            storagePreference.setValueIndex(i)
                        }
                    }
                }
            }

            val useExternalStorage = findPreference("UseExternalStorage") as CheckBoxPreference
            // The click listener runs after the checkbox has toggled and stored its value, so this
            // read gets the new state; returning false lets normal handling continue.
            useExternalStorage.setOnPreferenceClickListener {
                storagePreference.isEnabled = preferences.getBoolean("UseExternalStorage", true)
                false
            }

            // The nullable cast yields null when the key is missing, so authorization handling is
            // skipped then.
            useAuthorization = findPreference("UseAuthorization") as CheckBoxPreference?
            if (useAuthorization != null)
                useAuthorization!!.onPreferenceClickListener = settingsActivity
            // The PIN preference's enabled state is set once here from the checkbox, and is false
            // when the checkbox is missing.
            pinCodePreference = findPreference("PinCode") as BasePreference?
            if (pinCodePreference != null) pinCodePreference!!.isEnabled = useAuthorization?.isChecked
                    ?: false
            if (pinCodePreference != null) pinCodePreference!!.onPreferenceClickListener = settingsActivity
            // Unlike the authorization preferences, this cast throws if "LogPref" is missing from
            // the XML.
            logPreference = findPreference("LogPref") as LogPreference
            logPreference.onPreferenceClickListener = settingsActivity
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    companion object {
        const val flagDefault = 0
    }
}
