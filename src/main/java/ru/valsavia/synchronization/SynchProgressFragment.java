/*
 * Receives synchronization callbacks and turns them into user-facing text: a status change becomes
 * a string resource that is logged, shown as a toast and followed by a call to the activity's
 * updateStatus, while progress calls store step and percentage text for the activity to read back
 * through getters. The current operation must be set with setOperation before a running or success
 * status arrives, or those statuses are ignored, and it is cleared again after a terminal status.
 * Log entries are stored only while logging is enabled.
 */
package ru.valsavia.synchronization;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;

import ru.valsavia.mydiary.R;

public final class SynchProgressFragment extends androidx.fragment.app.Fragment implements ru.valsavia.synchronization.SynchListener {
    /**
     * Both texts start empty so the activity can read them before the first onProgress call.
     */
    private String stepText = "";
    private String progressText = "";
    /**
     * Stays null until the first appendLog call made while logging is enabled, so getLog may
     * return null.
     */
    private String log;
    private boolean logEnabled;
    /**
     * May be null; the methods that touch the activity check it before use.
     */
    private SynchActivity activity;
    private SynchronizationTask worker;

    public enum SynchOperation {
        synch_data, clean_share
    }

    /**
     * Chooses which message a running, success or failed status produces; null means no operation
     * is set.
     */
    private SynchOperation operation;

    /**
     * A res of 0 means no message, so only updateStatus is called; any other value is looked up as
     * a string resource, logged and shown as a toast.
     */
    private void showResult(int res) {
        if (activity == null) return;
        if (res != 0 )
        {
            String text = activity.getResources().getString(res);
            appendLog(text);
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
        activity.updateStatus();
    }
    @Override
    public void onError(SynchException ex)
    {
        String msg;
        // With no attached activity the resources can't be resolved, so the exception's own
        // localized message is used.
        if (activity == null) {
            msg = ex.getLocalizedMessage();
        //Если ошибка содержит локализованное сообщение, то формируем сообщение:
        } else if (ex.getCode() != 0)
            msg = String.format(ex.getErrorMessage(), getActivity().getString(ex.getCode()));
        else
            msg = ex.getErrorMessage();
        appendLog(msg);
    }
    @Override
    public void onStatusChanged(SynchStatus status)
    {
        int resStatus;
        // noready, ready and canceled ignore the operation; running or success with no operation
        // return without any update, while failed with no operation still calls showResult(0),
        // which refreshes the status without a toast.
        switch (status) {
            case noready:
                resStatus=R.string.connect;break;
            case ready:
                resStatus=R.string.gdrive_connected_success;break;
            case runing:
                if(operation==null) return;
                switch (operation) {
                    case clean_share:
                        resStatus=R.string.clear_is_started;break;
                    case synch_data:
                        resStatus=R.string.synch_is_started;break;
                    default:return;
                }
                break;
            //TODO Отображать прогресс выполнения задачи
            case success:
                if(operation==null) return;
                switch (operation)
                {
                    case clean_share:
                        resStatus=R.string.clear_is_success;break;
                    case synch_data:
                        resStatus=R.string.synch_is_success;break;
                    default:return;
                }
                break;
            case failed:
                if(operation==null) {resStatus=0;break;}
                switch (operation)
                {
                    case clean_share:
                        resStatus=R.string.clear_is_failed;    break;
                    case synch_data:
                        resStatus=R.string.synch_is_failed;    break;
                    default:return;
                }
                break;
            case canceled:
                resStatus=R.string.synch_is_break;    break;
            default: return;
        }
        showResult(resStatus);
        //Операция завершена (успешно, с ошибкой или отменена) - сбрасываем её
        if (status == SynchStatus.success || status == SynchStatus.failed || status == SynchStatus.canceled)
            operation = null;
    }

    @Override
    public void onProgress(int currentStep, int stepsCount, int currentProgress)
    {
        // For example, step 2 of 5 gives the step label, a newline and "2 / 5".
        stepText = String.format("%s\n%d / %d", getResources().getString(R.string.step),
                                                currentStep, stepsCount);
        // The percent sign is appended after formatting so it isn't read as a format specifier; a
        // progress of 40 gives the label, a newline and "40 %".
        progressText = String.format("%s\n%d ", getResources().getString(R.string.progress),   //Вот это
                                                currentProgress) + "%";                        //Не %, а "%"
        // The texts are stored even without an activity, so a later activity can still read them
        // through the getters.
        if (activity == null) return;
        activity.updateStatus();
    }
    @Override
    public void onFileChanged(String message)
    {
        appendLog(message);
    }
    public void appendLog(@NonNull String message) {
        // While logging is disabled, messages are dropped and not buffered.
        if (!logEnabled) return;
        long timestamp = System.currentTimeMillis();
        @SuppressLint("SimpleDateFormat") String datetime = new SimpleDateFormat("H:mm:s").format(timestamp);
        // Each entry goes on its own line; the first entry also starts with a newline, because a
        // null log is treated as an empty string.
        log = String.format("%s\n%s %s", (log == null)?"":log, datetime, message);
    }
    //---------------------------- Accessors ----------------------------------//
    public String getStepText() {
        return stepText;
    }
    public SynchronizationTask getWorker() {
        return worker;
    }
    public String getProgressText() {
        return progressText;
    }
    public String getLog() {
        return log;
    }
    //---------------------------- Mutators -----------------------------------//
    public void setOperation(SynchOperation operation) {
        this.operation = operation;
    }
    public void setActivity(SynchActivity activity) {
        this.activity = activity;
    }
    public void setWorker(SynchronizationTask worker) {
        this.worker = worker;
    }

    //---------------------------- FragmentEvents --------------------------//
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the log, texts, operation and worker when the activity is
        // recreated; setActivity has to be called with the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }
}
