/*
 * start() must run before share() or write(), because both resolve against root, which start()
 * sets and stop() clears. start() writes the configuration into a new temporary folder, makes sure
 * the user exists, registers its password and launches the two daemons, recording each Process in
 * processes. It then polls until the port accepts connections and the srvsvc pipe exists, and
 * fails with both daemon logs if a daemon exits or 20 s pass. stop() ends those processes and
 * their children, then deletes the folder.
 */
package com.belrivio.implayer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Debian's Samba on 127.0.0.1:445 for the NAS tests: smbd and samba-dcerpcd (which serves the share list
 * over srvsvc) with a configuration, a password database and two shares in a temporary folder. The share
 * {@link #SHARE} is for {@link #USER} (a local user made when missing), {@link #GUEST_SHARE} takes guests.
 */
final class Samba {

    /**
     * Values the NAS tests connect with; HOST is also the only interface the server binds.
     */
    static final String HOST = "127.0.0.1";
    static final String DOMAIN = "WORKGROUP";
    static final String USER = "implayer";
    static final String PASSWORD = "nas-secret";
    static final String SHARE = "recordings";
    static final String GUEST_SHARE = "guest";

    /**
     * The port accepts() probes, both before start and while waiting for readiness.
     */
    private static final int PORT = 445;

    /**
     * Null before start() and after stop().
     */
    private static Path root;
    /**
     * Every daemon started by daemon(), kept so stop() can end them.
     */
    private static final List<Process> processes = new ArrayList<>();

    private Samba() {
    }

    /** Writes the configuration, adds the user and starts the servers; returns once the share list is served. */
    static void start() throws Exception {
        // A server already listening would satisfy the readiness check below, so start() refuses
        // to run.
        if (accepts()) {
            throw new IllegalStateException("port " + PORT + " on " + HOST + " is already taken");
        }
        root = Files.createTempDirectory("samba");
        // smbd works as the user or as nobody inside the shares, so the folders on the way must be open.
        Files.setPosixFilePermissions(root, PosixFilePermissions.fromString("rwxr-xr-x"));
        // Every state folder named in the configuration lives under root, so the servers write
        // nothing outside it.
        for (String dir : new String[]{"private", "lock", "state", "cache", "pid", "ncalrpc"}) {
            Files.createDirectories(root.resolve(dir));
        }
        for (String name : new String[]{SHARE, GUEST_SHARE}) {
            Path share = Files.createDirectories(root.resolve("shares").resolve(name));
            Files.setPosixFilePermissions(share.getParent(), PosixFilePermissions.fromString("rwxr-xr-x"));
            // The share folders are writable by all so the user or a guest mapping can create
            // files in them.
            Files.setPosixFilePermissions(share, PosixFilePermissions.fromString("rwxrwxrwx"));
        }
        Path conf = root.resolve("smb.conf");
        // Bad User maps logins with unknown user names to guest, which lets the guest share work.
        // Turning on-demand helpers off matches starting samba-dcerpcd separately below.
        Files.writeString(conf, String.join("\n",
                "[global]",
                "    workgroup = " + DOMAIN,
                "    server role = standalone server",
                "    interfaces = " + HOST,
                "    bind interfaces only = yes",
                "    smb ports = " + PORT,
                "    disable netbios = yes",
                "    server min protocol = SMB2",
                "    map to guest = Bad User",
                "    passdb backend = tdbsam:" + root.resolve("private/passdb.tdb"),
                "    private dir = " + root.resolve("private"),
                "    lock directory = " + root.resolve("lock"),
                "    state directory = " + root.resolve("state"),
                "    cache directory = " + root.resolve("cache"),
                "    pid directory = " + root.resolve("pid"),
                "    ncalrpc dir = " + root.resolve("ncalrpc"),
                "    log file = " + root.resolve("log.%m"),
                "    rpc start on demand helpers = no",
                "    load printers = no",
                "    printing = bsd",
                "    printcap name = /dev/null",
                "    disable spoolss = yes",
                "",
                "[" + SHARE + "]",
                "    path = " + share(SHARE),
                "    read only = no",
                "    valid users = " + USER,
                "",
                "[" + GUEST_SHARE + "]",
                "    path = " + share(GUEST_SHARE),
                "    read only = no",
                "    guest ok = yes",
                ""));

        // A nonzero exit from id means the user is missing; it is created with no home and a
        // nologin shell.
        if (run(null, "id", "-u", USER) != 0) {
            run(null, "useradd", "-M", "-s", "/usr/sbin/nologin", USER);
        }
        // With -s, smbpasswd reads the new password twice from standard input; -c points it at
        // this configuration, so the entry goes into root's passdb.
        if (run(PASSWORD + "\n" + PASSWORD + "\n", "smbpasswd", "-c", conf.toString(), "-s", "-a", USER) != 0) {
            throw new IllegalStateException("smbpasswd could not add " + USER);
        }

        // smbd leaves the named pipes to samba-dcerpcd, run here on its own rather than started on demand.
        // Each keeps its own process group: smbd signals its whole group when it stops.
        daemon("smbd.out", "/usr/sbin/smbd", "--foreground", "--debug-stdout", "-s", conf.toString());
        daemon("dcerpcd.out", "/usr/libexec/samba/samba-dcerpcd", "--libexec-rpcds", "--foreground",
                "--debug-stdout", "-s", conf.toString());

        // The readiness condition needs both the open port and this pipe under the ncalrpc folder.
        Path srvsvc = root.resolve("ncalrpc/np/srvsvc");
        long end = System.currentTimeMillis() + 20_000;
        while (!(accepts() && Files.exists(srvsvc))) {
            for (Process process : processes) {
                if (!process.isAlive()) {
                    throw new IllegalStateException("Samba stopped:\n" + logs());
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("Samba did not start:\n" + logs());
            }
            Thread.sleep(100);
        }
    }

    /** The folder behind a share. */
    static File share(String name) {
        // root.resolve throws NullPointerException if start() has not run or stop() has already
        // cleared root.
        return root.resolve("shares").resolve(name).toFile();
    }

    /** Puts a file into a share as if its user had written it (folders and file open to that user). */
    static File write(String share, String path, byte[] data) throws IOException {
        Path file = share(share).toPath().resolve(path);
        // Walks from the file's parent up to the share folder and opens each level; for "a/b/x.ts"
        // it handles b, then a. The path must lie below the share.
        for (Path dir = file.getParent(); !dir.equals(share(share).toPath()); dir = dir.getParent()) {
            Files.createDirectories(dir);
            Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        }
        Files.write(file, data);
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-rw-rw-"));
        return file.toFile();
    }

    /** Stops the servers and their workers and removes the temporary folder. */
    static void stop() throws Exception {
        for (Process process : processes) {
            List<ProcessHandle> children = new ArrayList<>();
            // Descendants are collected before destroy, while the parent still links them, so
            // workers that smbd forked are ended too.
            process.descendants().forEach(children::add);
            process.destroy();
            children.forEach(ProcessHandle::destroy);
            // Each parent and each child gets 10 s after a normal destroy before it is killed
            // forcibly.
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            for (ProcessHandle child : children) {
                try {
                    child.onExit().get(10, TimeUnit.SECONDS);
                } catch (Exception e) {
                    child.destroyForcibly();
                }
            }
        }
        processes.clear();
        // When root is null, stop() does nothing beyond clearing the list, so a second call
        // changes nothing.
        if (root != null) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order visits children before their folders, so each folder is empty by
                // the time it is deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
            root = null;
        }
    }

    private static void daemon(String output, String... command) throws IOException {
        // Output and errors go to one file under root, which logs() reads back.
        processes.add(new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(root.resolve(output).toFile()).start());
    }

    private static int run(String input, String... command) throws Exception {
        // Output is discarded and standard input is closed after the optional text, so the command
        // reads end-of-input; the result is the exit code.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try (var in = process.getOutputStream()) {
            if (input != null) {
                in.write(input.getBytes(StandardCharsets.UTF_8));
            }
        }
        return process.waitFor();
    }

    private static boolean accepts() {
        try (Socket socket = new Socket()) {
            // Waits at most 200 ms; any IOException counts as not accepting.
            socket.connect(new InetSocketAddress(HOST, PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String logs() throws IOException {
        StringBuilder text = new StringBuilder();
        for (String name : new String[]{"smbd.out", "dcerpcd.out"}) {
            Path log = root.resolve(name);
            // A daemon that never started has no log file and is skipped.
            if (Files.exists(log)) {
                text.append(name).append(":\n").append(Files.readString(log));
            }
        }
        return text.toString();
    }
}
