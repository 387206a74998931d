/*
 * Appends timestamped, level-filtered entries to a text file in a logs folder under the app's
 * files directory, and can clear, measure or zip that folder. All state is static behind the
 * single INSTANCE. init must run first to set the folder and open a new file named by the current
 * time. After that, writeEntry, reached through logError and logInfo, checks the level map and
 * appends one entry. setVerbosity changes that map through setLevel, and writing, clearing and
 * level changes lock the instance, so they do not interleave.
 */
package app.diary;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Logger {
    public static final Logger INSTANCE = new Logger();
    /**
     * Levels on by default are fatal and error, the same set that verbosity 1 selects.
     */
    private static HashMap<LogLevel, Boolean> mLevels = new HashMap<>();

    static {
        mLevels.put(LogLevel.fatal, true);
        mLevels.put(LogLevel.error, true);
        mLevels.put(LogLevel.warning, false);
        mLevels.put(LogLevel.information, false);
    }

    private static File mLogDir;
    private static File mLogFile;
    private static FileWriter writer;

    private Logger() {}

    public final synchronized void writeEntry(LogLevel type, String msg) {
        // A level missing from the map counts as off.
        if (!(mLevels.containsKey(type) ? mLevels.get(type) : false)) { return; }
        // A fixed depth of the current stack supplies the file, class, method and line recorded
        // with the entry.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[2];
        String fmt = "dd.MM.yyyy HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        Date date = new Date();
        // Each entry spans two lines: time, level and message, then a tab-indented
        // file:class:method:line.
        String s = sdf.format(date) + "; " + type +
                "; " + msg + "\n\t" + ste.getFileName() + ":" + ste.getClassName() +
                ":" + ste.getMethodName() + ":" + ste.getLineNumber() + "\n";
        // Flushing after each entry puts it on disk at once. Before init the writer is null; the
        // resulting exception is caught and printed to standard output, and nothing is written.
        try {
            writer.append(s);
            writer.flush();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Walks the tree depth-first and adds each regular file as an entry named by its full path, so
     * nested files keep their folders inside the archive.
     */
    private void addFilesToZip(ZipOutputStream zipStream, File dir) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, and then nothing is added.
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                try (FileInputStream fis = new FileInputStream(files[i])) {
                    ZipEntry ze = new ZipEntry(files[i].getPath());
                    zipStream.putNextEntry(ze);
                    byte[] buff = new byte[4048];
                    int rb;
                    while ((rb = fis.read(buff)) > 0) {
                        zipStream.write(buff, 0, rb);
                    }
                    zipStream.closeEntry();
                }
            } else {
                addFilesToZip(zipStream, files[i]);
            }
        }
    }

    private long directorySize(File dir) {
        // Sums file lengths recursively; a missing directory counts as 0 bytes.
        long result = 0L;
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (File f : files) {
                if (f.isFile()) {
                    result += f.length();
                } else {
                    result += directorySize(f);
                }
            }
        }
        return result;
    }

    public final void logError(String msg) {
        INSTANCE.writeEntry(LogLevel.error, msg);
    }

    public final void logInfo(String msg) {
        INSTANCE.writeEntry(LogLevel.information, msg);
    }

    public final void init(Context context) {
        // The second-precision timestamp names each file, so each init starts a new log; two inits
        // within one second reuse the name and truncate that file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        mLogDir = new File(context.getFilesDir(), "logs");
        if (!mLogDir.exists()) {
            mLogDir.mkdirs();
        }
        File logFile = new File(mLogDir, sdf.format(new Date()) + ".txt");
        try {
            FileWriter previous = writer;
            writer = new FileWriter(logFile.getPath());
            mLogFile = logFile;
            // The writer of an earlier init is closed once it is replaced.
            if (previous != null) previous.close();
        } catch (Exception e) {
            // If the file cannot be opened, the error is shown as a toast and the previous writer,
            // if any, stays in use.
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes only the direct children of the log directory. The file open for writing is deleted
     * too and then opened again empty, so later entries still reach a file.
     */
    public final synchronized void clearLogs() {
        if (mLogDir.exists() && mLogDir.isDirectory()) {
            String[] files = mLogDir.list();
            for (String fn : files) {
                File f = new File(mLogDir, fn);
                f.delete();
            }
        }
        try {
            if (writer != null) {
                writer.close();
                writer = new FileWriter(mLogFile.getPath());
            }
        } catch (IOException e) {
            System.out.println(e.toString());
        }
    }

    public final synchronized void setLevel(LogLevel type, boolean value) {
        // Removing first and then putting gives the same result as a plain put.
        if (mLevels.containsKey(type)) {
            mLevels.remove(type);
        }
        mLevels.put(type, value);
    }

    public final void setVerbosity(int level) {
        // 0 turns every level off, 1 keeps only fatal and error, and 2 turns all four on; any
        // other value leaves the map unchanged. Each setLevel call locks on its own, so an entry
        // written meanwhile may see a mix of old and new levels.
        switch (level) {
            case 0:
                setLevel(LogLevel.error, false);
                setLevel(LogLevel.information, false);
                setLevel(LogLevel.fatal, false);
                setLevel(LogLevel.warning, false);
                break;

            case 1:
                setLevel(LogLevel.error, true);
                setLevel(LogLevel.information, false);
                setLevel(LogLevel.fatal, true);
                setLevel(LogLevel.warning, false);
                break;

            case 2:
                setLevel(LogLevel.error, true);
                setLevel(LogLevel.information, true);
                setLevel(LogLevel.fatal, true);
                setLevel(LogLevel.warning, true);
                break;
        }
    }

    public final long getLogSize() {
        // Counts every file under the log folder, subfolders included.
        return directorySize(mLogDir);
    }

    public final void zipLogs(String zipFile) throws IOException {
        // Both streams are closed by try-with-resources even when adding files fails. The folder
        // is created if missing, so the walk always has a directory to list.
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            if (!mLogDir.exists()) {
                mLogDir.mkdirs();
            }
            addFilesToZip(zos, mLogDir);
        }
    }

    public enum LogLevel {
        fatal,
        error,
        warning,
        information
    }
}
