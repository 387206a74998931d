/*
 * Runs a synchronization of diary data to a destination chosen by the "synch_mode" intent extra,
 * and shows its progress. A headless SynchProgressFragment, found or added under the tag
 * "SAVE_FRAGMENT", holds the worker (a Drive, local or SMB manager) and the step, progress and log
 * texts, so a re-created activity finds them again. The activity registers itself with the
 * fragment in onCreate and unregisters in onDestroy. Menu items and the status image start, stop
 * or clear work, and updateStatus and updateMenu redraw the screen from the worker's state flags.
 * Google sign-in results and connection failures are passed back to the Drive worker.
 */
package ru.valsavia.synchronization

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient

import ru.valsavia.mydiary.R

class SynchActivity : AppCompatActivity(), GoogleApiClient.OnConnectionFailedListener {
	companion object {
		/**
		 * Used when the intent has no synch_mode extra. A value other than 0, 1 or 2 builds no
		 * worker, so onCreate shows a toast and finishes.
		 */
		const val DEFAULT_SYNCH_MODE = 0 // 0-Google Drive, 1-Sdcard , 2-Network

		/**
		 * Passed to startResolutionForResult in onConnectionFailed and matched in
		 * onActivityResult, which hands the result to a DriveSynchManager worker.
		 */
		const val RC_SIGN_IN = 9002
	}

	private var syncFragment: SynchProgressFragment? = null
	private lateinit var progressBar: ProgressBar
	private lateinit var statusImage: ImageView
	private lateinit var logoImage: ImageView
	private lateinit var statusView: View
	private lateinit var statusText: TextView
	private lateinit var leftText: TextView
	private lateinit var rightText: TextView
	/**
	 * Confirmation text for the clear dialog, set per mode in onCreate; it stays 0 for any other
	 * mode.
	 */
	private var clearMessageRes: Int = 0
	/**
	 * Null until onCreateOptionsMenu runs, so earlier updateMenu calls do nothing.
	 */
	private var menu: Menu? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

		setContentView(R.layout.synch_activity)

		statusImage = findViewById(R.id.statusImage)
		leftText = findViewById(R.id.leftText)
		rightText = findViewById(R.id.rightText)
		statusText = findViewById(R.id.statusText)
		progressBar = findViewById(R.id.progressBar)
		logoImage = findViewById(R.id.ivLogoDest)
		statusView = findViewById(R.id.statusView)
		statusView.visibility = View.GONE

		statusImage.setOnClickListener {
			startSynch()
		}

		val fm = supportFragmentManager
		// Reusing an existing fragment keeps a running worker and its texts when the activity is
		// re-created.
		syncFragment = fm.findFragmentByTag("SAVE_FRAGMENT") as SynchProgressFragment?

		if (syncFragment == null) {
			syncFragment = SynchProgressFragment()
			val transaction = fm.beginTransaction()
			transaction.add(syncFragment!!, "SAVE_FRAGMENT")
			transaction.commit()
			val pref = PreferenceManager.getDefaultSharedPreferences(this)
			// The log preference is read only when the fragment is new; a found fragment keeps its
			// earlier setting.
			syncFragment!!.setLogEnabled(pref.getBoolean("ShowSynchLog", false))
		}
		// Runs on every creation, so fragment callbacks reach the current activity instance.
		syncFragment!!.setActivity(this)

		// A worker is built once per fragment. Modes 0 to 2 need the "backgrounds", "images" and
		// "video" extras, because all three are force-unwrapped.
		if (syncFragment!!.getWorker() == null) {
			val pref = PreferenceManager.getDefaultSharedPreferences(this)
			val fullMode = pref.getBoolean("FullModeSynch", true)
			val share = intent.getStringExtra("backgrounds")
			val photo = intent.getStringExtra("images")
			val video = intent.getStringExtra("video")

			val synchMode = intent.getIntExtra("synch_mode", DEFAULT_SYNCH_MODE)

			if (synchMode == 0)
				syncFragment!!.setWorker(DriveSynchManager(this, syncFragment!!, share!!, photo!!, video!!, fullMode))
			else if (synchMode == 1)
				syncFragment!!.setWorker(LocalSynchManager(this, syncFragment!!, share!!, photo!!, video!!, fullMode))
			else if (synchMode == 2)
				syncFragment!!.setWorker(SmbSynchManager(this, syncFragment!!, share!!, photo!!, video!!, fullMode))

			// Still null for an unknown mode. finish() does not return, so the rest of onCreate
			// runs, and updateStatus skips the worker part when it is null.
			if (syncFragment!!.getWorker() == null) {
				Toast.makeText(this, R.string.synch_mode_no_selected, Toast.LENGTH_LONG).show()
				finish()
			}
		}

		// Read again here because the logo and message are needed whether the worker was just
		// built or reused.
		val synchMode = intent.getIntExtra("synch_mode", DEFAULT_SYNCH_MODE)

		if (synchMode == 0) {
			clearMessageRes = R.string.clear_gdrive_message
			logoImage.setImageResource(R.drawable.cloud)
		} else if (synchMode == 1) {
			clearMessageRes = R.string.clear_sdbackup_message
			logoImage.setImageResource(R.drawable.android_sdcard)
		} else if (synchMode == 2) {
			clearMessageRes = R.string.clear_netbackup_message
			logoImage.setImageResource(R.drawable.network)
		}

		val permissions = arrayOf(
			Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_NETWORK_STATE
		)

		// If any permission is missing, both are requested together once with request code 101.
		for (permission in permissions)
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, permissions, 101)
				break
			}

		// Draws the fragment's current texts and state on first show.
		updateStatus()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.synch_activity, menu)

		this.menu = menu

		// updateStatus ran before the menu existed, so visibility is applied here.
		updateMenu()

		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		val id = item.itemId

		if (id == R.id.action_start) {
			startSynch()
		} else if (id == R.id.action_stop) {
			// The spinner is swapped for the status image at once; the image itself comes from the
			// next updateStatus.
			progressBar.visibility = View.GONE
			statusImage.visibility = View.VISIBLE
			syncFragment!!.getWorker()!!.cancelTask()
		} else if (id == R.id.action_delete) {
			// The dialog is not cancelable, and only the Yes button calls clearData.
			val builder = AlertDialog.Builder(this)
			builder.setTitle(R.string.clear_gdrive_title)
				.setMessage(clearMessageRes)
				.setCancelable(false)
				.setPositiveButton(R.string.yes) { _, _ -> clearData() }
				.setNegativeButton(R.string.no, null)
			builder.create().show()
		} else if (id == R.id.action_settings) {
			// updateMenu shows this item only for an idle SmbSynchManager worker.
			if (syncFragment!!.getWorker() != null)
				syncFragment!!.getWorker()!!.onAttach(this)
		}

		return super.onOptionsItemSelected(item)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		if (requestCode == 10) {
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			} else {
				Toast.makeText(this, "We Need permission Storage", Toast.LENGTH_SHORT).show()
			}
		}
	}

	/**
	 * Commits any pending worker batch first, then sets the fragment's operation to clean_share.
	 */
	fun clearData() {
		// Clearing goes ahead only when the worker is ready or has succeeded; else the screen
		// stays as it is.
		if (!syncFragment!!.getWorker()!!.isReady() && !syncFragment!!.getWorker()!!.isSuccess())
			return

		progressBar.visibility = View.VISIBLE
		statusImage.visibility = View.GONE

		syncFragment!!.getWorker()!!.commitBatchIfNeeded()
		syncFragment!!.setOperation(SynchProgressFragment.SynchOperation.clean_share)
	}

	/**
	 * The same guard as clearData applies, so tapping the status image during a run does nothing.
	 */
	fun startSynch() {
		if (!syncFragment!!.getWorker()!!.isReady() && !syncFragment!!.getWorker()!!.isSuccess())
			return

		progressBar.visibility = View.VISIBLE
		statusImage.visibility = View.GONE

		syncFragment!!.getWorker()!!.startTask()
		syncFragment!!.setOperation(SynchProgressFragment.SynchOperation.synch_data)
	}

	/**
	 * Busy work shows the spinner. Otherwise the image follows the priority failed, then success,
	 * then ready: a worker reporting both failed and success shows the failed image. A worker in
	 * none of these states leaves the views unchanged.
	 */
	fun updateStatus() {
		leftText.text = syncFragment!!.getStepText()
		rightText.text = syncFragment!!.getProgressText()
		statusText.text = syncFragment!!.getLog()

		updateMenu()

		if (syncFragment!!.getWorker() != null)
			if (syncFragment!!.getWorker()!!.isBusy()) {
				statusImage.visibility = View.GONE
				progressBar.visibility = View.VISIBLE
			} else {
				val res: Int
				if (syncFragment!!.getWorker()!!.isFailed())
					res = R.drawable.failed
				else if (syncFragment!!.getWorker()!!.isSuccess())
					res = R.drawable.success
				else if (syncFragment!!.getWorker()!!.isReady())
					res = R.drawable.start
				else
					return

				statusImage.setImageResource(res)
				statusImage.visibility = View.VISIBLE
				progressBar.visibility = View.GONE
			}
	}

	/**
	 * All four items are hidden first, then set from isRunning. A running worker shows only stop;
	 * an idle SMB worker shows start, delete and settings.
	 */
	fun updateMenu() {
		if (menu != null) {
			menu!!.findItem(R.id.action_settings).isVisible = false
			menu!!.findItem(R.id.action_start).isVisible = false
			menu!!.findItem(R.id.action_delete).isVisible = false
			menu!!.findItem(R.id.action_stop).isVisible = false

			if (syncFragment!!.getWorker() != null) {
				val isRunning = syncFragment!!.getWorker()!!.isRunning()

				menu!!.findItem(R.id.action_start).isVisible = !isRunning
				menu!!.findItem(R.id.action_delete).isVisible = !isRunning
				menu!!.findItem(R.id.action_stop).isVisible = isRunning
				menu!!.findItem(R.id.action_settings).isVisible = syncFragment!!.getWorker() is SmbSynchManager && !isRunning
			}
		}
	}

	/**
	 * Results with null data are ignored, as are other request codes and non-Drive workers.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (data != null)
			if (requestCode == RC_SIGN_IN) {
				if (syncFragment!!.getWorker() is DriveSynchManager) {
					(syncFragment!!.getWorker() as DriveSynchManager).onSignInResult(requestCode, resultCode, data)
				}
			}
	}

	/**
	 * A resolvable failure starts its resolution under RC_SIGN_IN, so the outcome comes back
	 * through onActivityResult. Otherwise the Play services error dialog is shown, if one exists.
	 */
	override fun onConnectionFailed(connectionResult: ConnectionResult) {
		if (connectionResult.hasResolution())
			try {
				connectionResult.startResolutionForResult(this, RC_SIGN_IN)
			}
			catch (e: IntentSender.SendIntentException) {
				Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
			}
		else
			GooglePlayServicesUtil.getErrorDialog(connectionResult.errorCode, this, 0)?.show()
	}

	override fun onDestroy() {
		// Clears the fragment's reference so it stops reporting to an activity that is being
		// destroyed.
		syncFragment!!.setActivity(null)
		super.onDestroy()
	}

	override fun onStart() {
		super.onStart()

		// onBeforeSync is called each time the activity becomes visible, if a worker exists.
		if (syncFragment!!.getWorker() != null)
			syncFragment!!.getWorker()!!.onBeforeSync()
	}

	override fun onStop() {
		super.onStop()

		if (syncFragment!!.getWorker() != null)
			syncFragment!!.getWorker()!!
	}
}
