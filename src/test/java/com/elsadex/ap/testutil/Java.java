package com.elsadex.ap.testutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs the packaged installer (or a class in it) in a separate JVM, as a user would. */
public class Java {
    /**
     * Resolved against the working directory when the class loads, so tests must run from the
     * project root after the jar is built.
     */
    public static final File JAR = new File("target/ProvisoPackInstaller.jar").getAbsoluteFile();

    public final int exit;
    public final String out;

    private Java(int exit, String out) {
        this.exit = exit;
        this.out = out;
    }

    /** Copies the installer jar into dir, where the packs beside it are found. */
    public static File installer(File dir) throws Exception {
        File jar = new File(dir, JAR.getName());
        Files.copy(JAR.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return jar;
    }

    /** java -jar jar args, in dir, HOME=dir, with env added; stdin is written to the process. */
    public static Java jar(File jar, File dir, Map<String, String> env, String stdin, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(javaBin(), "-jar", jar.getPath()));
        cmd.addAll(Arrays.asList(args));
        return run(cmd, dir, env, stdin);
    }

    /** java -cp installer-jar mainClass args, in dir. */
    public static Java main(String mainClass, File dir, Map<String, String> env, String stdin, String... args) throws Exception {
        return classPath(JAR.getPath(), mainClass, dir, env, stdin, args);
    }

    /** java -cp classPath mainClass args, in dir, as the scripts that Unpack writes start the installer. */
    public static Java classPath(String classPath, String mainClass, File dir, Map<String, String> env, String stdin,
            String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(javaBin(), "-cp", classPath, mainClass));
        cmd.addAll(Arrays.asList(args));
        return run(cmd, dir, env, stdin);
    }

    /**
     * The java of the running JVM, not whichever one is on PATH.
     */
    static String javaBin() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    private static Java run(List<String> cmd, File dir, Map<String, String> env, String stdin) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        // HOME points at dir so files the installer writes under the home folder stay in the test
        // folder. PVMHOME from the outer shell is dropped, though env may set it again.
        builder.environment().put("HOME", dir.getPath());
        builder.environment().remove("PVMHOME");
        if (env != null) {
            builder.environment().putAll(env);
        }
        Process process = builder.start();
        // stdin is closed even when no text is given, so a prompt sees end of input instead of
        // waiting.
        try (OutputStream in = process.getOutputStream()) {
            if (stdin != null) {
                in.write(stdin.getBytes("UTF-8"));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is drained on another thread so a full pipe cannot block the process before
        // waitFor returns.
        Thread reader = new Thread(() -> copy(process.getInputStream(), out));
        reader.start();
        // A run still going after 240 seconds is killed.
        if (!process.waitFor(240, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        // Waits at most 5 s for the last output; anything later is not in text.
        reader.join(5000);
        String text = out.toString("UTF-8");
        // Echoed so a failing test's log shows the command and what it printed.
        System.out.println("$ " + String.join(" ", cmd) + "\n" + text);
        return new Java(process.exitValue(), text);
    }

    private static void copy(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // process ended
        }
    }
}
