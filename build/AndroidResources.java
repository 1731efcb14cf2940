/*
 * Compiles each library's res folder and the app's res folder with aapt2 into flat archives, then
 * links them all against the framework APK into one resource APK plus generated R sources, and
 * writes a properties file pointing at the manifest, that APK and the assets. main drives the
 * whole run: it clears earlier output, then builds the link command step by step while walking the
 * expanded library folders in name order. Each library's res passes through copyFiltered before it
 * is compiled. Library archives are added with -R before the app's archive, so the app's resources
 * come last among the overlays. run aborts the build as soon as any aapt2 call exits non-zero.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

/**
 * Build helper: links the app's resources with those of the AARs it runs (Debian's aapt2 against
 * framework-res.apk), writes the R classes of the app and of every library package, and the
 * test_config.properties through which Robolectric finds the manifest, the resource APK and assets.
 *
 * args: manifest appRes assets aarResRoot frameworkApk outDir testConfigDir
 */
public class AndroidResources {
    /** Framework attributes newer than the API 29 framework-res.apk that Debian ships. */
    static final List<String> NEWER_FRAMEWORK_ATTRS = List.of("android:lStar");

    /**
     * Arguments are positional, and fewer than seven throws ArrayIndexOutOfBoundsException before
     * anything is written.
     */
    public static void main(String[] a) throws Exception {
        Path manifest = Paths.get(a[0]), appRes = Paths.get(a[1]), assets = Paths.get(a[2]);
        Path aarRoot = Paths.get(a[3]), framework = Paths.get(a[4]), out = Paths.get(a[5]);
        Path testConfig = Paths.get(a[6]);
        Path flat = out.resolve("flat"), rJava = out.resolve("r"), filtered = out.resolve("aar-res");
        // Clearing earlier output keeps the flat archives or R classes of an AAR removed since the
        // last run from surviving. It also stops copyFiltered's Files.copy from failing on an
        // existing file. The filtered folder is not created here because copyFiltered creates it
        // on its first walk step.
        deleteTree(flat); deleteTree(rJava); deleteTree(filtered);
        Files.createDirectories(flat); Files.createDirectories(rJava);

        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", out.resolve("resources.ap_").toString(),
                "-I", framework.toString(), "--manifest", manifest.toString(), "--auto-add-overlay",
                "--java", rJava.toString(), "--no-version-vectors"));
        // Assets are optional; without the folder no -A is passed.
        if (Files.isDirectory(assets)) { link.add("-A"); link.add(assets.toString()); }
        List<String> packages = new ArrayList<>();
        try (Stream<Path> s = Files.list(aarRoot)) {
            // Sorting fixes the order of the -R arguments and of the package list, so repeated
            // runs pass aapt2 the same command.
            for (Path aar : s.sorted().collect(Collectors.toList())) {
                // An AAR without res is skipped entirely: its manifest is not read, so no R class
                // is generated for its package.
                if (!Files.isDirectory(aar.resolve("res"))) continue;
                Path res = filtered.resolve(aar.getFileName()).resolve("res");
                copyFiltered(aar.resolve("res"), res);
                Path zip = flat.resolve(aar.getFileName() + ".zip");
                run("aapt2", "compile", "--dir", res.toString(), "-o", zip.toString());
                link.add("-R"); link.add(zip.toString());
                String m = Files.readString(aar.resolve("AndroidManifest.xml"));
                // Only the first package="…" attribute counts. Two AARs declaring the same package
                // add it once, so --extra-packages lists each package one time.
                java.util.regex.Matcher pm = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                if (pm.find() && !packages.contains(pm.group(1))) packages.add(pm.group(1));
            }
        }
        Path appZip = flat.resolve("app.zip");
        run("aapt2", "compile", "--dir", appRes.toString(), "-o", appZip.toString());
        link.add("-R"); link.add(appZip.toString());
        // The packages are joined with colons, e.g. "a.b" and "c.d" become "a.b:c.d"; aapt2 then
        // writes an R class for each of them.
        if (!packages.isEmpty()) { link.add("--extra-packages"); link.add(String.join(":", packages)); }
        run(link.toArray(new String[0]));
        // The app's own R.java is in the tree, with the same ids (res/values/public.xml).
        Files.deleteIfExists(rJava.resolve("com/telvovex/app/R.java"));

        // Absolute paths keep the properties valid whatever working directory the tests later run
        // from.
        Files.createDirectories(testConfig);
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
        p.setProperty("android_resource_apk", out.resolve("resources.ap_").toAbsolutePath().toString());
        p.setProperty("android_merged_assets", assets.toAbsolutePath().toString());
        p.setProperty("android_custom_package", "com.telvovex.app");
        try (Writer w = Files.newBufferedWriter(testConfig.resolve("test_config.properties"))) {
            p.store(w, "written by build/AndroidResources.java");
        }
    }

    /**
     * Files.walk yields each directory before its contents, so every target directory exists
     * before a file is written into it; the first path, from itself, relativizes to the empty path
     * and creates to.
     */
    static void copyFiltered(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.collect(Collectors.toList())) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) { Files.createDirectories(t); continue; }
                // Every line of an XML file that contains a quoted attribute from
                // NEWER_FRAMEWORK_ATTRS is dropped whole. Other files are copied byte for byte.
                if (f.toString().endsWith(".xml")) {
                    List<String> lines = Files.readAllLines(f).stream()
                            .filter(l -> NEWER_FRAMEWORK_ATTRS.stream().noneMatch(x -> l.contains("\"" + x + "\"")))
                            .collect(Collectors.toList());
                    Files.write(t, lines);
                } else {
                    Files.copy(f, t);
                }
            }
        }
    }

    static void run(String... cmd) throws Exception {
        // inheritIO sends aapt2's output and errors straight to the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // In reverse lexicographic order a child path sorts before its parent, so each
            // directory is already empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
