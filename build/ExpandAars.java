/*
 * Unpacks each .aar in a folder, in name order. Code jars are extracted straight into one shared
 * class folder, so a class file of a later AAR replaces one with the same name from an earlier
 * AAR. When a third argument is given, each AAR's res entries, R.txt and manifest are copied into
 * a folder named after the AAR. That per-AAR layout of res/ and AndroidManifest.xml is what
 * AndroidResources then reads.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build helper: expands every AAR in a folder (args[0]) into a class folder (args[1]):
 * classes.jar and libs/*.jar are unpacked there; res/, R.txt and AndroidManifest.xml go to
 * args[2]/&lt;aar name&gt;/ so that aapt can link the libraries' resources with the app's.
 */
public class ExpandAars {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]), classes = Paths.get(args[1]);
        // Without a third argument only class files are extracted.
        Path res = args.length > 2 ? Paths.get(args[2]) : null;
        Files.createDirectories(classes);
        // listFiles returns null when the folder is missing or not a directory, and then nothing
        // is expanded.
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        if (files == null) return;
        Arrays.sort(files);
        for (File aar : files) {
            // Only a trailing ".aar" is stripped, e.g. "widgets.aar" becomes the folder "widgets".
            String name = aar.getName().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                    } else if (res != null && !e.isDirectory()
                            && (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) {
                        Path to = res.resolve(name).resolve(n);
                        Files.createDirectories(to.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the nested jar as a stream without a temporary file. Directory entries and
     * module-info.class are skipped. Entries whose normalized path lands outside the class folder,
     * such as "../x.class", are ignored.
     */
    static void unjar(InputStream jar, Path into) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
                Path to = into.resolve(e.getName()).normalize();
                if (!to.startsWith(into)) continue;
                Files.createDirectories(to.getParent());
                Files.copy(zin, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
