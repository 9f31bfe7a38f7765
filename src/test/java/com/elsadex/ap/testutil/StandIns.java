/*
 * Starts three server processes from the installer jar, each writing its console output to
 * name.out in dir, and prepares the database they share. The order matters: the database server
 * comes first because the schema script and the registration insert need it. The bundle jar is
 * written before the second server starts, and the collector row is inserted only after its
 * process is listening. Tests pass options() to the installer, use query and update to inspect the
 * database, and call close to kill every started process.
 */
package com.elsadex.ap.testutil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * The hosts of an install, started as the README starts them: the H2 server holding the Proviso schema,
 * the SilverStream stand-in (user administrator, password admin) and a collector registered in cfg_register.
 */
public class StandIns implements AutoCloseable {
    /**
     * Field initializers run before the constructor, so all three ports are chosen before any
     * process starts; each is the port the system assigned to a socket that was then closed.
     */
    public final int dbPort = freePort(), ssPort = freePort(), collectorPort = freePort();
    public final File dir, ssFolder;
    /**
     * Every started process is kept here so close can kill it.
     */
    private final List<Process> processes = new ArrayList<>();

    public StandIns(File dir) throws Exception {
        this.dir = dir;
        ssFolder = new File(dir, "silverstream");
        // With -ifNotExists the server creates database PV under dir/db on the first connection.
        start("h2", dbPort, "org.h2.tools.Server", "-tcp", "-tcpPort", "" + dbPort, "-ifNotExists", "-baseDir", new File(dir, "db").getPath());
        // The schema runs in a separate JVM; a nonzero exit aborts the constructor with the
        // script's output as the message.
        Java schema = Java.main("org.h2.tools.RunScript", dir, null, null, "-url", url(), "-user", "PV_Admin", "-password", "pv",
                "-script", new File("stubs/proviso-schema.sql").getAbsolutePath());
        if (schema.exit != 0) {
            throw new IllegalStateException(schema.out);
        }
        // a DataView server already holds its bundle jar
        File bundles = new File(ssFolder, "PV/SilverStream/Classes/Jars/DVAppPackBundles.jar");
        bundles.getParentFile().mkdirs();
        // The entry holds a single global key, which a merge keeps when no pack supplies that key.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(bundles))) {
            jar.putNextEntry(new JarEntry("General/DVAppPacksBundle.properties"));
            jar.write("AP.global.Title=Proviso\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        // Started after the jar is written so the server finds it under ssFolder.
        start("silverstream", ssPort, "silverstream.SilverStreamServer", "" + ssPort, "administrator", "admin", ssFolder.getPath());
        start("collector", collectorPort, "collector.CollectorServer", "" + collectorPort);
        // This row directs the installer to the collector process at localhost and collectorPort.
        update("INSERT INTO CFG_REGISTER (STR_NAME, STR_HOST, INT_PORT) VALUES ('pvmd_1', 'localhost', " + collectorPort + ")");
    }

    public String url() {
        // MODE=Oracle makes H2 accept Oracle syntax; db adds SCHEMA=PV_ADMIN so unqualified table
        // names resolve in that schema.
        return "jdbc:h2:tcp://localhost:" + dbPort + "/PV;MODE=Oracle";
    }

    public Connection db() throws Exception {
        return DriverManager.getConnection(url() + ";SCHEMA=PV_ADMIN", "PV_Admin", "pv");
    }

    /**
     * Each call opens and closes its own connection, so no connection stays open between calls.
     */
    public void update(String sql) throws Exception {
        try (Connection con = db(); Statement stmt = con.createStatement()) {
            stmt.executeUpdate(sql);
        }
    }

    /** The first column of the query's rows, one line each. */
    public String query(String sql) throws Exception {
        StringBuilder rows = new StringBuilder();
        // A null first column is appended as the text "null".
        try (Connection con = db(); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                rows.append(rs.getString(1)).append('\n');
            }
        }
        return rows.toString();
    }

    /** What a stand-in printed. */
    public String output(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name + ".out").toPath()), StandardCharsets.UTF_8);
    }

    /** The installer's connection options for these hosts. */
    public String[] options(String... more) {
        // The extra arguments follow the connection options.
        List<String> args = new ArrayList<>(java.util.Arrays.asList("-PVPW", "pv", "-PVPort", "" + dbPort, "-SSPW", "admin", "-SSPort", "" + ssPort));
        args.addAll(java.util.Arrays.asList(more));
        return args.toArray(new String[0]);
    }

    private void start(String name, int port, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(java.util.Arrays.asList(Java.javaBin(), "-cp", Java.JAR.getPath(), mainClass));
        cmd.addAll(java.util.Arrays.asList(args));
        File out = new File(dir, name + ".out");
        processes.add(new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start());
        // Polls up to 200 times with 100 ms pauses, about 20 seconds; if the port never accepts a
        // connection, the method returns without an error.
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Port 0 asks the system for any free port, and getLocalPort reports which one was assigned.
     */
    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Kills each process without waiting for it to exit.
     */
    public void close() {
        for (Process process : processes) {
            process.destroyForcibly();
        }
    }
}
