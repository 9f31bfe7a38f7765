// Stand-in for IBM's License Acceptance Process, com.ibm.lex.lapapp.LAP (the lapapp jar, which no
// registry serves). Callers: com.elsadex.ap.install.LAPLauncher (new LAP(args), getStatus() == 1 means
// declined) and com.elsadex.ap.install.LapTest (LAP.main(args)).
//
// Arguments: -s <status folder> -l <licence folder>. It prints every licence file in the -l folder on the
// console and asks the person to accept. Only the answer "accept" accepts; any other answer, end of
// input, or a licence folder without files declines. Status 0 = accepted, 1 = declined.
// It writes no status file and remembers nothing, so every run asks again.
package com.ibm.lex.lapapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class LAP {

    public static final int ACCEPTED = 0;
    public static final int DECLINED = 1;

    private final int status;

    public LAP(String[] args) {
        this(args, System.in);
    }

    LAP(String[] args, InputStream answers) {
        String licenceDir = null;
        for (int i = 0; i < args.length; i++) {
            if ((args[i].equals("-s") || args[i].equals("-l")) && i + 1 < args.length) {
                if (args[i].equals("-l")) {
                    licenceDir = args[i + 1];
                }
                i++;
            } else {
                System.out.println("LAP: ignoring argument " + args[i]);
            }
        }
        status = run(licenceDir, answers);
    }

    public int getStatus() {
        return status;
    }

    public static void main(String[] args) {
        int status = new LAP(args).getStatus();
        System.exit(status);
    }

    private static int run(String licenceDir, InputStream answers) {
        File[] files = licenceDir == null ? null : new File(licenceDir).listFiles();
        if (files != null) {
            files = Arrays.stream(files).filter(File::isFile).sorted().toArray(File[]::new);
        }
        if (files == null || files.length == 0) {
            System.out.println("No licence files found in " + licenceDir + ": licence agreement declined.");
            return DECLINED;
        }
        for (File file : files) {
            System.out.println("==== " + file.getName() + " ====");
            try {
                System.out.println(readText(file));
            } catch (IOException e) {
                System.out.println("Cannot read " + file + ": " + e.getMessage());
                System.out.println("Licence agreement declined.");
                return DECLINED;
            }
        }
        System.out.print("Type \"accept\" to accept the licence agreement; anything else declines: ");
        System.out.flush();
        String answer;
        try {
            answer = readLine(answers);
        } catch (IOException e) {
            answer = null;
        }
        if (answer != null && answer.trim().equalsIgnoreCase("accept")) {
            System.out.println("Licence agreement accepted.");
            return ACCEPTED;
        }
        System.out.println(answer == null ? "\nNo answer: licence agreement declined." : "Licence agreement declined.");
        return DECLINED;
    }

    /** Licence text; files with a UTF-16 or UTF-8 byte order mark are decoded by it, others as UTF-8. */
    private static String readText(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        Charset charset = StandardCharsets.UTF_8;
        int skip = 0;
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
            charset = StandardCharsets.UTF_16BE;
            skip = 2;
        } else if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
            charset = StandardCharsets.UTF_16LE;
            skip = 2;
        } else if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb
                && (bytes[2] & 0xff) == 0xbf) {
            skip = 3;
        }
        return new String(bytes, skip, bytes.length - skip, charset);
    }

    /** One line from the stream, read byte by byte so nothing after it is taken; null at end of input. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), Charset.defaultCharset());
    }
}
