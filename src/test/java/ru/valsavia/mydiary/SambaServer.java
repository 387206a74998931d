/*
 * Starts a real smbd for tests. It takes a free loopback port, writes an smb.conf whose state
 * directories all sit under target/smb/<port>, and adds a local system user with an SMB password.
 * It then launches smbd in the foreground and blocks until the port accepts connections. Callers
 * use url() as host:port/share and must close the server to stop the process.
 */
package ru.valsavia.mydiary;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** A real smbd on a free loopback port, with its config, share and state under target/smb. */
final class SambaServer implements AutoCloseable {
    static final String USER = "diarytest";
    static final String PASSWORD = "secret-pw";
    final int port;
    final File share;
    private final File dir;
    private final Process process;

    SambaServer() throws Exception {
        // Binding port 0 makes the system choose a free port. The socket is closed at once so smbd
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        dir = new File("target/smb/" + port).getAbsoluteFile();
        share = new File(dir, "share");
        share.mkdirs();
        StringBuilder conf = new StringBuilder("[global]\nserver min protocol = NT1\ninterfaces = 127.0.0.1\n"
                + "bind interfaces only = yes\nsmb ports = " + port + "\ndisable netbios = yes\n"
                + "rpc start on demand helpers = no\nmap to guest = Bad User\nlog file = " + dir + "/log\n");
        for (String d : new String[]{"private", "lock", "state", "cache", "pid", "ncalrpc"}) {
            new File(dir, d).mkdirs();
            // Every runtime directory is created and named in the config. lock uses "lock
            // directory", ncalrpc uses "ncalrpc dir", and the rest use "<name> directory".
            conf.append(d.equals("lock") ? "lock directory" : d.equals("ncalrpc") ? "ncalrpc dir" : d + " directory")
                    .append(" = ").append(dir).append('/').append(d).append('\n');
        }
        // The diary share maps to the share folder, writable and open to guests, with file access
        // done as root.
        conf.append("[diary]\npath = ").append(share).append("\nread only = no\nguest ok = yes\nforce user = root\n");
        File confFile = new File(dir, "smb.conf");
        // The generated "private directory" line is written out as "private dir".
        Files.writeString(confFile.toPath(), conf.toString().replace("private directory", "private dir"));
        // run does not check the exit code, so an already existing user does not stop the setup.
        run("useradd", "-M", USER);
        Process passwd = new ProcessBuilder("smbpasswd", "-c", confFile.getPath(), "-s", "-a", USER).start();
        // With -s, smbpasswd reads the new password twice from stdin. Closing the stream ends that
        // input so the process can finish before waitFor.
        try (OutputStream in = passwd.getOutputStream()) {
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes());
        }
        passwd.waitFor();
        // stdin comes from /dev/null and all output goes to a file in the server directory, so
        // smbd never blocks on an unread pipe.
        process = new ProcessBuilder("smbd", "--foreground", "-s", confFile.getPath(), "--debug-stdout")
                .redirectInput(new File("/dev/null")).redirectErrorStream(true)
                .redirectOutput(new File(dir, "stdout")).start();
        // Tries up to 100 connects 50 ms apart, about 5 seconds plus connect time. The first
        // success returns from the constructor, otherwise it throws.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("smbd did not start");
    }

    String url() {
        return "127.0.0.1:" + port + "/diary";
    }

    private static void run(String... cmd) throws Exception {
        new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start().waitFor();
    }

    @Override
    public void close() throws Exception {
        // Waiting after destroy makes sure smbd has exited before close returns.
        process.destroy();
        process.waitFor();
    }
}
