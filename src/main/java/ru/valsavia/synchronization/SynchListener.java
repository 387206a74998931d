/*
 * Callbacks a synchronization run uses to report status, progress, file changes and errors.
 */
package ru.valsavia.synchronization;

public interface SynchListener {
   void onStatusChanged(SynchStatus stat);

   void onProgress(int message, int stage, int stageCount);

   void onFileChanged(String file);

   void onError(SynchException ex);
}
