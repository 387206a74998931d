/*
 * Finishes Drive setup once Google sign-in succeeds: it builds a Drive service for the account,
 * stores a helper wrapping it on the manager, then starts folder setup. The helper has to be
 * stored first, because every folder lookup goes through it.
 */
package ru.valsavia.synchronization;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.services.drive.Drive;

import app.diary.DriveHelper;

final class DriveSignInListener implements OnSuccessListener<GoogleSignInAccount> {
    final DriveSynchManager manager;

    @Override
    public final void onSuccess(GoogleSignInAccount googleSignInAccount) {
        Drive googleDriveService = this.manager.buildDrive(googleSignInAccount);
        this.manager.driveHelper = new DriveHelper(googleDriveService);
        this.manager.setupFolders();
    }

    DriveSignInListener(final DriveSynchManager manager) {
        this.manager = manager;
    }
}
