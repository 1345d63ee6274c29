// The Android step of the Maven build (run by exec-maven-plugin in generate-sources, JDK only), standing in for what
// the Android Gradle plugin does: unpacks the AARs' classes onto the class paths, makes the AARs' resources readable
// by Debian's aapt 1, gives every app resource the id the checked-in R.java names, packages the resources with aapt
// and writes the test_config.properties that Robolectric reads.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Runs once per build with the project folder and the framework APK as its two arguments; main
 * sets the static base and target paths first, and every other method depends on them. It reads
 * the two AAR lists, expands their jars into target/classes and target/test-classes, then copies
 * each compile-scope AAR's resources into its own folder under target/aar-res. Only when the app's
 * resources, manifest, assets or tools folder are newer than resources.ap_, or the generated
 * sources are gone, does it write public.xml and ids.xml from R.java and run aapt over all
 * resource folders. Class unpacking and resource copying keep a stamp or marker file and aapt is
 * gated by timestamps, so an unchanged rebuild skips them; the test config is rewritten on every
 * run.
 */
public class AndroidPrep {
    static final String APP_PACKAGE = "com.example.zuizhongban";
    static final int MAX_API = 29; // the API level of Debian's framework-res.apk
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        String framework = args[1];
        target = base.resolve("target");
        List<Path> compile = readList(target.resolve("aars-compile.txt"));
        List<Path> test = readList(target.resolve("aars-test.txt"));
        // An AAR on both lists is unpacked only into target/classes, which the Maven test class
        // path also includes.
        test.removeAll(compile);
        unpackClasses(compile, target.resolve("classes"), "compile");
        unpackClasses(test, target.resolve("test-classes"), "test");

        List<Path> aarRes = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // List.sort is stable, so AARs of equal priority keep their listed order; this order
        // becomes the order of the AAR -S folders and of the extra packages given to aapt.
        compile.sort(Comparator.comparingInt(AndroidPrep::priority));
        for (Path aar : compile) prepareRes(aar, aarRes, packages);

        Path appRes = base.resolve("src/main/res");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path assets = base.resolve("src/main/assets");
        Path apk = target.resolve("resources.ap_");
        Path gen = target.resolve("generated-sources/aapt");
        Path publicDir = target.resolve("aapt-public");
        // newest walks every file and folder under the four paths; a missing resources.ap_ or
        // generated-sources folder forces the run even when nothing is newer.
        if (!Files.exists(apk) || newest(List.of(appRes, manifest, assets, base.resolve("tools"))) > Files.getLastModifiedTime(apk).toMillis()
                || !Files.exists(gen)) {
            // Must run before aapt, whose first -S folder is the public.xml and ids.xml this
            // writes.
            writePublic(appRes, aarRes, publicDir);
            // With several -S folders aapt takes the first match from left to right, so the public
            // ids come first, then the app's own resources, then the AARs in priority order;
            // --auto-add-overlay lets later folders add resources the earlier ones lack.
            List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                    "--no-version-vectors", "-M", manifest.toString(), "-I", framework,
                    "-S", publicDir.resolve("res").toString()));
            if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
            for (Path r : aarRes) cmd.addAll(List.of("-S", r.toString()));
            if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
            // Cleared first so R.java files of packages no longer listed do not linger among the
            // generated sources.
            deleteTree(gen);
            Files.createDirectories(gen);
            // aapt writes one R.java per extra package, colon-separated, each with the same ids as
            // the app's resources.
            cmd.addAll(List.of("-J", gen.toString(), "--extra-packages", String.join(":", packages), "-F", apk.toString()));
            run(cmd);
            // The checked-in R.java is the app's R class.
            Files.deleteIfExists(gen.resolve(APP_PACKAGE.replace('.', '/') + "/R.java"));
        }
        // Written even when aapt was skipped; the manifest and apk paths are absolute because base
        // was made absolute in main.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * Lower sorts first: "material-..." gives 0, "appcompat-..." gives 1, any other AAR 2.
     */
    static int priority(Path aar) {
        String n = aar.getFileName().toString();
        if (n.startsWith("material-")) return 0;
        if (n.startsWith("appcompat-")) return 1;
        return 2;
    }

    /**
     * The file holds paths joined by the platform path separator; entries not ending in .aar are
     * dropped, and a missing or empty file gives an empty list, so that scope unpacks nothing.
     */
    static List<Path> readList(Path file) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        for (String p : Files.readString(file).trim().split(File.pathSeparator)) {
            if (p.endsWith(".aar")) out.add(Paths.get(p));
        }
        return out;
    }

    static void unpackClasses(List<Path> aars, Path dir, String scope) throws IOException {
        Path stamp = target.resolve("aar-" + scope + ".stamp");
        String want = aars.toString();
        // The stamp holds the list's toString, so any change in which AARs are listed, or in their
        // order, expands them all again.
        if (Files.exists(stamp) && Files.readString(stamp).equals(want) && Files.isDirectory(dir)) return;
        Files.createDirectories(dir);
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Both the AAR's classes.jar and any jar bundled under libs/ are expanded,
                    // their entries copied straight into dir.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzip(zip.getInputStream(e), dir);
                    }
                }
            }
        }
        Files.writeString(stamp, want);
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                // Folders and jar signature or manifest files are skipped, so the merged class
                // folder carries no per-jar signing data.
                if (e.isDirectory() || n.startsWith("META-INF/") && (n.endsWith(".SF") || n.endsWith(".RSA")
                        || n.endsWith(".DSA") || n.endsWith("MANIFEST.MF"))) continue;
                Path out = dir.resolve(n).normalize();
                // An entry whose name resolves outside dir, for example through "..", is skipped.
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
                // Only class files of that SDK's package are patched; all other entries are copied
                // unchanged.
                if (n.startsWith("com/tencent/mm/opensdk/") && n.endsWith(".class")) withoutFramesAsV50(out);
            }
        }
    }

    /**
     * Android needs no stack map frames, so the WeChat SDK's classes are version 51 without them, which the JVM
     * refuses. Marked as version 50 (they use nothing newer), the JVM verifies them by type inference instead.
     */
    static void withoutFramesAsV50(Path classFile) throws IOException {
        byte[] b = Files.readAllBytes(classFile);
        // After the 4-byte magic and 2-byte minor version, bytes 6 and 7 hold the big-endian major
        // version; for example 0x00 0x33 gives 51.
        int major = (b[6] & 0xff) << 8 | (b[7] & 0xff);
        // ISO-8859-1 maps each byte to one char, so the search finds the attribute name in the
        // constant pool byte for byte; a class below 51 or with such frames is left untouched.
        if (major < 51 || new String(b, StandardCharsets.ISO_8859_1).contains("StackMapTable")) return;
        // 0x00 0x32 writes major version 50 in place; no other byte of the file changes.
        b[6] = 0;
        b[7] = 50;
        Files.write(classFile, b);
    }

    /** Copies an AAR's res/ into target/aar-res, rewritten so aapt 1 at API 29 accepts it. */
    static void prepareRes(Path aar, List<Path> resDirs, List<String> packages) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path out = target.resolve("aar-res/" + name);
        Path res = out.resolve("res");
        Path pkgFile = out.resolve("package.txt");
        // package.txt is written last, so an AAR whose copy was cut short has no marker and is
        // redone; deleteTree then clears its partial output.
        if (!Files.exists(pkgFile)) {
            deleteTree(out);
            Files.createDirectories(res);
            String pkg = "";
            boolean hasSymbols = false;
            Map<String, String> macros = new HashMap<>();
            Map<String, byte[]> files = new TreeMap<>();
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        // An empty R.txt means the AAR declares no resources of its own, so its
                        // package is left out of --extra-packages (see the first line of
                        // package.txt).
                        hasSymbols = zip.getInputStream(e).readAllBytes().length > 0;
                    } else if (n.startsWith("res/")) {
                        // The folder between "res/" and the file name, e.g. "values-v31" for
                        // res/values-v31/values-v31.xml; a -v qualifier above 29 such as v31 is
                        // dropped, while "layout-v21" is kept.
                        String dir = n.substring(4, n.lastIndexOf('/'));
                        Matcher v = Pattern.compile("-v(\\d+)(-|$)").matcher(dir);
                        if (v.find() && Integer.parseInt(v.group(1)) > MAX_API) continue;
                        // Translations of the libraries' own texts are left out (the app's texts are inline Chinese).
                        if (dir.matches("[a-z]+-([a-z]{2}|b\\+.*)(-.*)?")) continue;
                        // Keys drop "res/" (e.g. "values/values.xml"); the TreeMap hands the files
                        // out in name order.
                        files.put(n.substring(4), zip.getInputStream(e).readAllBytes());
                    }
                }
            }
            // Every macro defined in any values file becomes a name-to-text entry, e.g. <macro
            // name="a"> ?attr/b </macro> maps a to "?attr/b".
            Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                if (!f.getKey().startsWith("values")) continue;
                Matcher m = macro.matcher(new String(f.getValue(), StandardCharsets.UTF_8));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
            // Only values/values.xml is scanned: <dimen name="x">50%</dimen> records "dimen/x" to
            // "@fraction/x", so rewrite turns references to @dimen/x into @fraction/x and the
            // definition into a fraction item.
            Matcher fractionDimen = Pattern.compile("<dimen name=\"([^\"]+)\">[0-9.]+%</dimen>").matcher(
                    new String(files.getOrDefault("values/values.xml", new byte[0]), StandardCharsets.UTF_8));
            while (fractionDimen.find()) macros.put("dimen/" + fractionDimen.group(1), "@fraction/" + fractionDimen.group(1));
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                Path p = res.resolve(f.getKey());
                Files.createDirectories(p.getParent());
                if (f.getKey().endsWith(".xml")) {
                    Files.writeString(p, rewrite(new String(f.getValue(), StandardCharsets.UTF_8), macros, f.getKey().startsWith("values")));
                } else {
                    Files.write(p, f.getValue());
                }
            }
            // Line one is the package if the AAR has symbols, else empty; line two is "res" if any
            // resource file was kept, e.g. "androidx.core\nres".
            Files.writeString(pkgFile, (hasSymbols ? pkg : "") + "\n" + (files.isEmpty() ? "" : "res"));
        }
        // The -1 limit keeps trailing empty strings, so "\n" still splits into two empty entries;
        // a package is listed once however many AARs share it.
        String[] info = Files.readString(pkgFile).split("\n", -1);
        if (!info[0].isEmpty() && !packages.contains(info[0])) packages.add(info[0]);
        if (info.length > 1 && info[1].equals("res")) resDirs.add(res);
    }

    static String rewrite(String xml, Map<String, String> macros, boolean values) {
        for (int i = 0; i < 5 && xml.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            m.appendTail(sb);
            xml = sb.toString();
        }
        // Only "@dimen/x" followed by < or a quote is replaced, so a longer name such as
        // @dimen/x_large is not touched by the entry for x.
        for (Map.Entry<String, String> m : macros.entrySet()) {
            if (m.getKey().startsWith("dimen/")) xml = xml.replace("@" + m.getKey() + "<", m.getValue() + "<").replace("@" + m.getKey() + "\"", m.getValue() + "\"");
        }
        if (values) {
            // In values files the macro definitions are dropped once their uses are inlined, and
            // <id> elements, empty or self-closing, become <item type="id"> elements.
            xml = xml.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // A percentage dimen such as <dimen name="x">50%</dimen> becomes <item name="x"
            // type="fraction">50%</item>, matching the @fraction/x references made above.
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item name=\"$1\" type=\"fraction\">$2</item>");
            // Inside styleables an android: attr takes no format (constraintlayout repeats it).
            xml = xml.replaceAll("(<attr name=\"android:[A-Za-z]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[A-Za-z]+\")", "<attr $1");
            // android:lStar is unknown at API 29: a local attr keeps R.styleable.*_android_lStar.
            xml = xml.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            xml = xml.replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
        } else {
            // Outside values files the attribute is removed outright from layouts, colors and
            // drawables.
            xml = xml.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        }
        return xml;
    }

    /** Writes public.xml (R.java's ids for the resources that exist) and ids.xml (every id referenced anywhere). */
    static void writePublic(Path appRes, List<Path> aarRes, Path publicDir) throws Exception {
        Map<String, Map<String, Integer>> rIds = readRJava();
        Set<String> ids = new TreeSet<>();
        Set<String> existing = new TreeSet<>();
        Pattern idRef = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
        List<Path> roots = new ArrayList<>(aarRes);
        if (Files.isDirectory(appRes)) roots.add(0, appRes);
        for (Path root : roots) {
            try (Stream<Path> s = Files.walk(root)) {
                for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    if (!f.toString().endsWith(".xml")) continue;
                    Matcher m = idRef.matcher(Files.readString(f));
                    while (m.find()) ids.add(m.group(1));
                }
            }
        }
        if (Files.isDirectory(appRes)) {
            try (Stream<Path> s = Files.walk(appRes)) {
                for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    String dir = f.getParent().getFileName().toString();
                    // The resource type is the folder name up to its first qualifier, so
                    // drawable-hdpi/ic_a.png counts as "drawable/ic_a".
                    String type = dir.split("-")[0];
                    String file = f.getFileName().toString();
                    if (!type.equals("values")) {
                        existing.add(type + "/" + file.substring(0, file.indexOf('.')));
                        continue;
                    }
                    for (String entry : topLevel(Files.readString(f))) {
                        Matcher e = Pattern.compile("^<([a-z-]+)\\b[^>]*?\\bname=\"([^\"]+)\"").matcher(entry);
                        if (!e.find()) continue;
                        String t = e.group(1);
                        if (t.equals("item")) {
                            Matcher it = Pattern.compile("\\btype=\"([^\"]+)\"").matcher(entry);
                            if (!it.find()) continue;
                            t = it.group(1);
                        }
                        // string-array and integer-array both map to R's "array" class;
                        // declare-styleable is skipped because it has no single resource id.
                        if (t.endsWith("-array")) t = "array";
                        if (t.equals("declare-styleable")) continue;
                        existing.add(t + "/" + e.group(2));
                    }
                }
            }
        }
        for (String id : ids) existing.add("id/" + id);
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // ids.xml defines every referenced id, so an @id/x reference resolves even where no @+id/x
        // creates it.
        for (String id : ids) idXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        for (String e : existing) {
            String[] typeAndName = e.split("/", 2);
            Map<String, Integer> byName = rIds.get(typeAndName[0]);
            // R.java writes dots as underscores, so the style "Theme.App" is looked up as
            // Theme_App.
            Integer id = byName == null ? null : byName.get(typeAndName[1].replace('.', '_'));
            // A resource R.java does not name gets no public entry, and aapt numbers it itself.
            if (id == null) continue;
            // The id is printed as eight hex digits, e.g. 2131230720 becomes 0x7f080000.
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", typeAndName[0], typeAndName[1], id));
        }
        Path values = publicDir.resolve("res/values");
        // The folder is cleared first so entries for removed resources do not survive.
        deleteTree(publicDir);
        Files.createDirectories(values);
        Files.writeString(values.resolve("public.xml"), pub.append("</resources>\n").toString());
        Files.writeString(values.resolve("ids.xml"), idXml.append("</resources>\n").toString());
    }

    /** The top-level elements of a values file, each as its opening tag. */
    static List<String> topLevel(String xml) {
        List<String> out = new ArrayList<>();
        // Comments and <?...?> declarations are removed first so tags inside them are not counted.
        xml = xml.replaceAll("(?s)<!--.*?-->", "").replaceAll("(?s)<\\?.*?\\?>", "");
        int depth = 0;
        Matcher m = Pattern.compile("<(/?)([a-zA-Z-]+)\\b[^>]*?(/?)>").matcher(xml);
        while (m.find()) {
            boolean close = !m.group(1).isEmpty(), self = !m.group(3).isEmpty();
            if (close) { depth--; continue; }
            // The root <resources> opens at depth 0, so its children are at depth 1; e.g. in
            // <resources><string name="a">x</string><item .../></resources> both string and item
            // are returned, and a self-closing tag leaves the depth unchanged.
            if (depth == 1) out.add(m.group());
            if (!self) depth++;
        }
        return out;
    }

    static Map<String, Map<String, Integer>> readRJava() throws IOException {
        String src = Files.readString(base.resolve("src/main/java/" + APP_PACKAGE.replace('.', '/') + "/R.java"));
        Map<String, Map<String, Integer>> out = new HashMap<>();
        // Each nested class runs from its header to a line holding four spaces and a closing
        // brace; inside it every "name = number;" becomes an entry, so the result maps type to
        // name to id.
        Matcher cls = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(src);
        while (cls.find()) {
            Map<String, Integer> ids = new HashMap<>();
            Matcher m = Pattern.compile("(\\w+) = (-?\\d+);").matcher(cls.group(2));
            while (m.find()) ids.put(m.group(1), Integer.parseInt(m.group(2)));
            out.put(cls.group(1), ids);
        }
        return out;
    }

    /**
     * Covers files and folders alike and gives 0 when none of the paths exists.
     */
    static long newest(List<Path> paths) throws IOException {
        long t = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : s.collect(Collectors.toList())) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return t;
    }

    static void run(List<String> cmd) throws Exception {
        // stderr is merged into stdout and read in full before waitFor, so aapt cannot stall on a
        // full output pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int code = p.waitFor();
        // aapt repeats harmless warnings about the libraries' resources; show only errors.
        for (String line : output.split("\n")) {
            // "rror" catches both "error" and "Error"; on a nonzero exit every line is printed
            // before the exception.
            if (code != 0 || line.contains("rror")) System.out.println(line);
        }
        if (code != 0) throw new IllegalStateException("aapt failed: " + code);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts each child path before its parent, so every folder is empty when
            // it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
