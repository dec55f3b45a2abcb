/*
 * Prepares Android resources and classes for a plain-JVM build in a fixed sequence of steps. main
 * first collects the framework's attribute names, then unpacks every AAR: jars go into the main or
 * test class output, res files are filtered and rewritten into one directory per library, and each
 * library's R.txt and manifest package are kept. aapt then links the app's res with those library
 * directories into resources.ap_ and a merged R.txt. writeLibraryRClasses builds one R class per
 * library package from that merged R.txt. Each step reads what the one before it wrote, so the
 * order in main cannot change.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android step of the Maven build (generate-sources), in place of Gradle's: unpacks the AARs
 * that maven-dependency-plugin copied, links the app's and the libraries' resources with Debian's
 * aapt, writes each library's R class and Robolectric's test_config.properties.
 *
 * Usage: java AndroidResources.java BASEDIR BUILDDIR APP_PACKAGE FRAMEWORK_RES_APK
 */
public class AndroidResources {
    /**
     * Finds an API-level qualifier only at the end of a res directory name, such as the 31 in
     * values-night-v31; a -vN elsewhere in the name is not seen.
     */
    private static final Pattern QUALIFIER_API = Pattern.compile("-v(\\d+)$");
    /**
     * The self-closing <id name="…"/> form, with the resource name in group 1.
     */
    private static final Pattern ID_SHORTHAND = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    /**
     * Self-closing attr references to android: attributes, as used inside declare-styleable; group
     * 1 is the bare attribute name.
     */
    private static final Pattern ANDROID_ATTR_REF = Pattern.compile("<attr\\s+name=\"android:(\\w+)\"[^>]*/>");
    /**
     * Style items naming an android: attribute, either self-closing or with a body; DOTALL lets
     * the body span lines and the lazy quantifier stops at the first </item>.
     */
    private static final Pattern ANDROID_ITEM = Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL);
    /**
     * An android:name="value" XML attribute together with its leading whitespace, so removing it
     * leaves the tag well formed.
     */
    private static final Pattern ANDROID_ATTRIBUTE = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path build = Path.of(args[1]);
        String appPackage = args[2];
        String frameworkApk = args[3];
        Path android = build.resolve("android");
        Path libRes = android.resolve("lib-res");
        Path rTxtDir = android.resolve("r-txt");
        // Output from an earlier run is cleared so an AAR that is no longer a dependency leaves no
        // res directory or R.txt behind.
        deleteTree(libRes);
        deleteTree(rTxtDir);
        Files.createDirectories(rTxtDir);

        Set<String> frameworkAttrs = frameworkAttributes(frameworkApk);
        Set<String> mainAars = new HashSet<>();
        try (Stream<Path> files = Files.list(build.resolve("aar-files/main"))) {
            files.forEach(p -> mainAars.add(p.getFileName().toString()));
        }
        List<Path> aars;
        try (Stream<Path> files = Files.list(build.resolve("aar-files/all"))) {
            // Sorting fixes the order of the -S directories and of the package map, so repeated
            // builds link the same way.
            aars = files.sorted().toList();
        }
        List<String> resDirs = new ArrayList<>();
        Map<String, String> packages = new LinkedHashMap<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // Jar contents of AARs listed in aar-files/main go into the main class output, all
            // others into test-classes.
            Path classes = build.resolve(mainAars.contains(aar.getFileName().toString()) ? "classes" : "test-classes");
            Path res = libRes.resolve(name);
            unpackAar(aar, classes, res, rTxtDir.resolve(name + ".txt"), frameworkAttrs, packages, name);
            // The library's res directory exists only if at least one res file got past the API
            // filter, so AARs without resources add no -S.
            if (Files.isDirectory(res)) resDirs.add(res.toString());
        }

        Path scratch = android.resolve("app-r");
        Files.createDirectories(scratch);
        // aapt writes packaged resources to resources.ap_, Java R sources into scratch and the
        // merged symbol table as R.txt in the android directory, which writeLibraryRClasses reads
        // next.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", frameworkApk, "--min-sdk-version", "26", "--target-sdk-version", "35",
            "-F", android.resolve("resources.ap_").toString(), "-J", scratch.toString(),
            "--output-text-symbols", android.toString(),
            "-S", base.resolve("src/main/res").toString()));
        for (String dir : resDirs) {
            command.add("-S");
            command.add(dir);
        }
        // inheritIO sends aapt's messages to the build log; a non-zero exit stops the build before
        // any R class is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        writeLibraryRClasses(android.resolve("R.txt"), rTxtDir, packages,
            build.resolve("generated-sources/android-r"), appPackage);

        // Placed under test-classes at this resource path so it is on the test classpath, pointing
        // Robolectric at the manifest, the linked resources and the app package.
        Path config = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
            "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + android.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    /** The attribute names that the framework (API 29) defines. */
    private static Set<String> frameworkAttributes(String frameworkApk) throws Exception {
        // stderr is merged into stdout and the whole output is read before waitFor, so neither
        // pipe can fill up and stall aapt.
        Process dump = new ProcessBuilder("aapt", "dump", "resources", frameworkApk).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        // Matches dump lines of the form "spec resource 0x… android:attr/NAME:" and keeps NAME.
        Pattern spec = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+):");
        for (String line : new String(dump.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            Matcher m = spec.matcher(line);
            if (m.find()) attrs.add(m.group(1));
        }
        dump.waitFor();
        return attrs;
    }

    private static void unpackAar(Path aar, Path classes, Path res, Path rTxt, Set<String> frameworkAttrs,
                                  Map<String, String> packages, String name) throws IOException {
        // Entries are streamed in archive order; each branch reads only the current entry from the
        // shared stream.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String path = entry.getName();
                if (entry.isDirectory()) continue;
                // classes.jar and any jar under libs/ are nested zips, extracted straight into the
                // class directory without writing the jar itself.
                if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                    unpackJar(zip, classes);
                } else if (path.startsWith("res/")) {
                    String[] parts = path.split("/");
                    // parts[1] is the qualifier directory. E.g. values-v31 (31 ≥ 30, not a layout)
                    // is skipped, layout-v31 (≤ 33) is kept, layout-v34 is skipped, and
                    // drawable-v21 or unqualified directories are kept.
                    Matcher api = QUALIFIER_API.matcher(parts[1]);
                    // aapt links against API 29; Glance's layouts for S and T (widgets on the
                    // SDK 35 host) link too, but not the -v31 values and drawables.
                    if (api.find() && Integer.parseInt(api.group(1)) >= 30
                        && !(parts[1].startsWith("layout") && Integer.parseInt(api.group(1)) <= 33)) continue;
                    // substring(4) strips the leading res/, so the library directory mirrors the
                    // AAR's res tree.
                    Path target = res.resolve(path.substring(4));
                    Files.createDirectories(target.getParent());
                    byte[] data = zip.readAllBytes();
                    if (path.endsWith(".xml")) {
                        data = rewriteXml(new String(data, StandardCharsets.UTF_8), frameworkAttrs).getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(target, data);
                } else if (path.equals("R.txt")) {
                    // Stored as r-txt/NAME.txt, where writeLibraryRClasses pairs it with the
                    // package from the same AAR's manifest.
                    Files.write(rTxt, zip.readAllBytes());
                } else if (path.equals("AndroidManifest.xml")) {
                    // A manifest without a package attribute leaves the library out of the package
                    // map, so no R class is written for it.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) packages.put(name, m.group(1));
                }
            }
        }
    }

    private static void unpackJar(InputStream jarStream, Path classes) throws IOException {
        // Not closed, since closing it would also close the enclosing AAR stream that unpackAar
        // keeps reading.
        ZipInputStream jar = new ZipInputStream(jarStream);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            // module-info.class and multi-release entries under META-INF/versions/ are skipped;
            // everything else, resources included, is copied.
            if (entry.isDirectory() || entry.getName().equals("module-info.class")
                || entry.getName().startsWith("META-INF/versions/")) continue;
            Path target = classes.resolve(entry.getName());
            Files.createDirectories(target.getParent());
            // REPLACE_EXISTING lets a later jar overwrite a file at the same path and lets reruns
            // overwrite earlier output.
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** What Debian's aapt 1 can't read: the id shorthand and android attributes newer than API 29. */
    private static String rewriteXml(String xml, Set<String> frameworkAttrs) {
        // E.g. <id name="btn"/> becomes <item name="btn" type="id"/>. The three drops then remove
        // every android: item, attr reference or attribute whose name is not in frameworkAttrs.
        xml = ID_SHORTHAND.matcher(xml).replaceAll("<item name=\"$1\" type=\"id\"/>");
        xml = drop(ANDROID_ITEM, xml, frameworkAttrs);
        xml = drop(ANDROID_ATTR_REF, xml, frameworkAttrs);
        return drop(ANDROID_ATTRIBUTE, xml, frameworkAttrs);
    }

    private static String drop(Pattern pattern, String xml, Set<String> frameworkAttrs) {
        Matcher m = pattern.matcher(xml);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // A match is kept verbatim when group 1 is a framework attribute and replaced by
            // nothing otherwise; quoteReplacement stops $ or \ in the kept text from being read as
            // group references.
            m.appendReplacement(out, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        }
        m.appendTail(out);
        return out.toString();
    }

    /** One R class a library package: the names of its R.txt with the ids of the merged R.txt. */
    private static void writeLibraryRClasses(Path mergedRTxt, Path rTxtDir, Map<String, String> packages,
                                             Path out, String appPackage) throws IOException {
        // Indexes the merged R.txt by "type name". Lines such as "int string title 0x…" split into
        // kind, type, name and value.
        Map<String, String> merged = new LinkedHashMap<>();
        for (String line : Files.readAllLines(mergedRTxt)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) merged.put(p[1] + " " + p[2], line);
        }
        // TreeMaps order packages, resource types and field names, so the generated sources come
        // out identical on each run.
        Map<String, Map<String, TreeMap<String, String>>> byPackage = new TreeMap<>();
        for (Map.Entry<String, String> lib : packages.entrySet()) {
            Path rTxt = rTxtDir.resolve(lib.getKey() + ".txt");
            // An AAR without R.txt, or whose package equals the app's, gets no class here; AARs
            // sharing one package are merged into a single R.
            if (!Files.exists(rTxt) || lib.getValue().equals(appPackage)) continue;
            Map<String, TreeMap<String, String>> types = byPackage.computeIfAbsent(lib.getValue(), k -> new TreeMap<>());
            for (String line : Files.readAllLines(rTxt)) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                String found = merged.get(p[1] + " " + p[2]);
                // Symbols missing from the merged table are left out, so a library's R lists only
                // what aapt linked.
                if (found == null) continue;
                String[] f = found.split(" ", 4);
                // Styleable arrays come as "int[] styleable Name { 0x…, 0x… }" and become a new
                // int[] { … } initialiser; plain ints keep their hex value.
                String value = f[0].equals("int[]") ? "new int[] " + f[3] : f[3];
                types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], "public static " + f[0] + " " + p[2] + " = " + value + ";");
            }
        }
        // The output directory is rebuilt on each run, removing R classes of packages no longer
        // present.
        deleteTree(out);
        for (Map.Entry<String, Map<String, TreeMap<String, String>>> pkg : byPackage.entrySet()) {
            StringBuilder java = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeMap<String, String>> type : pkg.getValue().entrySet()) {
                java.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String field : type.getValue().values()) java.append("    ").append(field).append('\n');
                java.append("  }\n");
            }
            java.append("}\n");
            Path file = out.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.toString());
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts every child before its parent, because a parent path is a prefix
            // of its children and sorts first. Each directory is therefore empty by the time it is
            // deleted.
            for (Path p : walk.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        }
    }
}
