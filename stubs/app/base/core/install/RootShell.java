package app.base.core.install;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Stand-in for a root shell ("su") on a rooted device; it never runs the host machine's own su.
 * Root access is granted, and it answers the commands the app sends as a rooted device would:
 * "id" reports uid 0, and "pm install -r FILE" answers "Success" for a readable APK (a zip that
 * holds AndroidManifest.xml) and a "Failure [...]" line otherwise. Any other command is refused
 * with an IOException.
 */
public final class RootShell {
    private RootShell() {
    }

    /** Whether root access is granted: always, on the stand-in's rooted device. */
    public static boolean isAvailable() {
        return true;
    }

    /**
     * Runs a command as root and returns its output.
     *
     * @throws IOException for a command the stand-in does not run
     */
    public static String exec(String command) throws IOException {
        String line = command == null ? "" : command.trim();
        if (line.equals("id")) {
            return "uid=0(root) gid=0(root) groups=0(root)";
        }
        String[] words = line.split("\\s+", 3);
        if (words.length == 3 && words[0].equals("pm") && words[1].equals("install")) {
            return install(words[2]);
        }
        throw new IOException("Command not supported by the root shell stand-in: " + line);
    }

    /** pm install: options (words starting with '-') first, then the file, which may be quoted. */
    private static String install(String arguments) {
        String rest = arguments.trim();
        while (rest.startsWith("-")) {
            int space = rest.indexOf(' ');
            if (space < 0) {
                return "Failure [INSTALL_FAILED_INVALID_URI: no file given]";
            }
            rest = rest.substring(space + 1).trim();
        }
        if (rest.length() >= 2 && (rest.startsWith("\"") && rest.endsWith("\"")
                || rest.startsWith("'") && rest.endsWith("'"))) {
            rest = rest.substring(1, rest.length() - 1);
        }
        File file = new File(rest);
        if (!file.isFile() || !file.canRead()) {
            return "Failure [INSTALL_FAILED_INVALID_URI: cannot read " + rest + "]";
        }
        try (ZipFile zip = new ZipFile(file)) {
            if (zip.getEntry("AndroidManifest.xml") == null) {
                return "Failure [INSTALL_PARSE_FAILED_NOT_APK: no AndroidManifest.xml in " + rest + "]";
            }
        } catch (IOException e) {
            return "Failure [INSTALL_PARSE_FAILED_NOT_APK: " + e.getMessage() + "]";
        }
        return "Success";
    }
}
