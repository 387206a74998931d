package ru.valsavia.synchronization;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.services.drive.Drive;

import app.diary.DriveHelper;

/**
 * Receives the account after an interactive sign-in and starts the Drive folder setup.
 */
final class DriveSignInListener<TResult> implements OnSuccessListener {
    final DriveSynchManager manager;

    @Override
    public final void onSuccess(Object result) {
        GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) result;
        Drive googleDriveService = DriveSynchManager.buildDriveService(this.manager, googleSignInAccount);
        DriveHelper driveHelper = new DriveHelper(googleDriveService);
        // Helper must be stored before folder setup, because setup queries through it.
        this.manager.driveHelper = driveHelper;
        DriveSynchManager.startFolderSetup(this.manager);
    }

    DriveSignInListener(final DriveSynchManager manager) {
        this.manager = manager;
    }
}
