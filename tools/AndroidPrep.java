/*
 * Keeps an unpacked copy of every listed AAR under target/aar, removes what an AAR no longer on
 * the lists had brought, rewrites library res/ folders, runs aapt once over the app's and
 * libraries' res/ folders together and turns its symbol table into R classes. The steps share
 * static state: main sets the paths, loadFrameworkAttrs fills frameworkAttrs, and rewriteRes and
 * rewriteStyleables read it, so the framework attributes must be loaded before any prepare call.
 * prepare caches by a per-AAR .extracted record, so an AAR is unpacked and rewritten only once
 * until its record is deleted. Library R classes take their values from the app's merged R.txt,
 * not from the library's own.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by Maven in generate-sources (java tools/AndroidPrep.java BASEDIR FRAMEWORK_RES).
 * Maven has no AAR handler, so this unpacks each AAR listed by maven-dependency-plugin, puts its classes
 * into target/classes (test AARs into target/test-classes), rewrites its res/ so that Debian's aapt1
 * accepts it, runs aapt over the app's and the libraries' resources, writes the R classes and writes
 * Robolectric's test_config.properties.
 */
public class AndroidPrep {
    /**
     * Set at the start of main from the first argument; only main reads them.
     */
    static Path base, target;
    /**
     * Names of the framework's android:attr resources; an android: attribute whose name is not
     * here is dropped from rewritten XML.
     */
    static Set<String> frameworkAttrs = new HashSet<>();
    /** Class-file prefixes that a stand-in in stubs/ replaces. */
    static List<String> leftOut = List.of();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        Path frameworkRes = Paths.get(args[1]);
        // The optional third argument is a comma-separated list; unzip skips any entry whose path
        // starts with one of its items.
        if (args.length > 2) leftOut = List.of(args[2].split(","));
        target = base.resolve("target");
        Path aarDir = target.resolve("aar");
        Files.createDirectories(aarDir);
        List<Path> mainAars = readList(target.resolve("aars-main.txt"));
        List<Path> testAars = readList(target.resolve("aars-test.txt"));
        // An AAR on both lists is handled once, as a main AAR, so its classes go only into
        // target/classes.
        testAars.removeAll(mainAars);

        // Keys of the AARs still listed; an .extracted record whose key is not here is stale.
        Set<String> keys = new HashSet<>();
        for (Path p : mainAars) keys.add(key(p));
        for (Path p : testAars) keys.add(key(p));
        // An AAR that left the lists takes the classes it brought with it.
        try (Stream<Path> s = Files.list(aarDir)) {
            for (Path rec : s.filter(p -> p.toString().endsWith(".extracted")).collect(Collectors.toList())) {
                String k = rec.getFileName().toString().replace(".extracted", "");
                if (!keys.contains(k)) {
                    // The record holds every class file copied out of that AAR's jars, so deleting
                    // them takes those classes out of the output folders.
                    for (String f : Files.readAllLines(rec)) Files.deleteIfExists(Paths.get(f));
                    Files.delete(rec);
                    deleteTree(aarDir.resolve(k));
                }
            }
        }

        // Must run before prepare, because rewriteRes filters attributes against frameworkAttrs.
        loadFrameworkAttrs(frameworkRes);
        List<String[]> libs = new ArrayList<>(); // {package, R.txt path, rewritten res dir}
        for (Path p : mainAars) libs.add(prepare(p, target.resolve("classes"), aarDir));
        for (Path p : testAars) libs.add(prepare(p, target.resolve("test-classes"), aarDir));

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        String appPackage = attr(read(manifest), "package");
        Path gen = target.resolve("generated-sources/r");
        Path aaptOut = target.resolve("aapt");
        Files.createDirectories(aaptOut.resolve("java"));
        Path assets = base.resolve("src/main/assets");
        // aapt's -A is given an existing folder even when the app has no assets.
        if (!Files.isDirectory(assets)) {
            assets = target.resolve("empty-assets");
            Files.createDirectories(assets);
        }
        // aapt gives earlier -S folders precedence, so the app's resources win over a library's of
        // the same name, and --auto-add-overlay lets the library folders add resources the app
        // lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes.toString(), "-J", aaptOut.resolve("java").toString(),
                "--output-text-symbols", aaptOut.toString(), "-F", aaptOut.resolve("resources.ap_").toString(),
                "-A", assets.toString(), "-S", base.resolve("src/main/res").toString()));
        // Only AARs whose rewritten res/ holds at least one file are passed to aapt.
        for (String[] lib : libs) if (lib != null && lib[2] != null) { cmd.add("-S"); cmd.add(lib[2]); }
        Process proc = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO shows aapt's messages in the build log; a nonzero exit stops the build before
        // any R class is written.
        if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> symbols = new LinkedHashMap<>(); // "type name" -> full R.txt line
        for (String line : Files.readAllLines(aaptOut.resolve("R.txt"))) {
            // An R.txt line is "int type name value" or "int[] styleable name { ... }"; the limit
            // of 4 keeps the whole brace list in f[3].
            String[] f = line.split(" ", 4);
            if (f.length == 4) symbols.put(f[1] + " " + f[2], line);
        }
        // The app's R class gets every merged symbol.
        writeR(gen, appPackage, symbols.values(), null);
        // Sorted by package; the set drops lines that two AARs of the same package both list.
        Map<String, Set<String>> byPackage = new TreeMap<>();
        for (String[] lib : libs) {
            // A library with the app's package is skipped, since writing it would overwrite the
            // app's R.java.
            if (lib == null || lib[1] == null || lib[0].equals(appPackage)) continue;
            Set<String> set = byPackage.computeIfAbsent(lib[0], k -> new LinkedHashSet<>());
            for (String line : Files.readAllLines(Paths.get(lib[1]))) {
                String[] f = line.split(" ", 4);
                if (f.length == 4) set.add(line);
            }
        }
        List<String> warnings = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) {
            List<String> lines = new ArrayList<>();
            for (String line : e.getValue()) {
                String[] f = line.split(" ", 4);
                // The value aapt assigned in resources.ap_ replaces the library's own, so library
                // code and the packaged resources agree.
                String merged = symbols.get(f[1] + " " + f[2]);
                if (merged == null) {
                    warnings.add(e.getKey() + " " + f[1] + " " + f[2]);
                    // A symbol aapt did not produce still gets a field, e.g. "int id foo 0" or
                    // "int[] styleable Bar { }", so the library's classes find it; the symbol is
                    // also listed in missing-symbols.txt.
                    merged = f[0].equals("int[]") ? f[0] + " " + f[1] + " " + f[2] + " { }" : f[0] + " " + f[1] + " " + f[2] + " 0";
                }
                lines.add(merged);
            }
            writeR(gen, e.getKey(), lines, e.getKey());
        }
        Files.write(aaptOut.resolve("missing-symbols.txt"), warnings);

        // Robolectric reads this file from the test classpath to find the manifest, resource
        // package, assets and package name.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        writeIfChanged(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + aaptOut.resolve("resources.ap_") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    /**
     * A missing file gives an empty list; entries are separated by the platform path separator and
     * blank ones are skipped.
     */
    static List<Path> readList(Path file) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        for (String s : read(file).trim().split(File.pathSeparator)) if (!s.isBlank()) out.add(Paths.get(s.trim()));
        return out;
    }

    /**
     * In a Maven repository layout, e.g. .../a/b/widgets/2.1/widgets-2.1.aar gives
     * "b_widgets-2.1"; the path needs at least three parent folders.
     */
    static String key(Path aar) {
        // The artifact's group folder keeps apart AARs of the same name and version (dm7 core, androidx core).
        return aar.getParent().getParent().getParent().getFileName() + "_" + aar.getFileName().toString().replaceAll("\\.aar$", "");
    }

    /** Unpacks one AAR; returns {package, R.txt or null, rewritten res dir or null}. */
    static String[] prepare(Path aar, Path classesDir, Path aarDir) throws IOException {
        String k = key(aar);
        Path dir = aarDir.resolve(k);
        Path rec = aarDir.resolve(k + ".extracted");
        // The record is written last, so an unpack that stopped midway has none and is redone from
        // an emptied folder.
        if (!Files.exists(rec)) {
            deleteTree(dir);
            // The AAR's own files are not recorded, since deleteTree removes the whole folder.
            unzip(aar, dir, null);
            List<String> extracted = new ArrayList<>();
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            Path libsDir = dir.resolve("libs");
            if (Files.isDirectory(libsDir)) try (Stream<Path> s = Files.list(libsDir)) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
            // Jar contents are recorded for later removal; a class file already present is
            // replaced by the later jar's copy.
            for (Path jar : jars) unzip(jar, classesDir, extracted);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) rewriteRes(res, dir.resolve("res-aapt1"));
            Files.write(rec, extracted);
        }
        // Read on every run, cached or not.
        String pkg = attr(read(dir.resolve("AndroidManifest.xml")), "package");
        Path rtxt = dir.resolve("R.txt");
        Path res = dir.resolve("res-aapt1");
        boolean hasRes = Files.isDirectory(res) && hasFiles(res);
        // An empty R.txt or a res-aapt1 folder without files gives null, and main then leaves that
        // AAR out of aapt and of R generation.
        return new String[]{pkg, Files.exists(rtxt) && Files.size(rtxt) > 0 ? rtxt.toString() : null,
                hasRes ? res.toString() : null};
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static void unzip(Path zip, Path into, List<String> record) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                // Skips folder entries, the jar manifest, multi-release copies, module descriptors
                // and the leftOut prefixes.
                if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.startsWith("META-INF/versions/")
                        || name.endsWith("module-info.class") || leftOut.stream().anyMatch(name::startsWith)) continue;
                Path out = into.resolve(name).normalize();
                // An entry whose normalized path falls outside the target folder is not written.
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes from the zip stream.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                if (record != null) record.add(out.toString());
            }
        }
    }

    static void loadFrameworkAttrs(Path frameworkRes) throws Exception {
        // stderr is merged into stdout so a single reader drains all output; lines look like "spec
        // resource 0x... android:attr/NAME:".
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes.toString()).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) frameworkAttrs.add(m.group(1));
            }
        }
        p.waitFor();
    }

    /**
     * Matches a folder ending in an API level, e.g. "values-v31" gives 31 and is skipped, while
     * "values-v29" is kept.
     */
    static final Pattern QUALIFIED_V = Pattern.compile("-v(\\d+)$");
    /**
     * A macro definition with its trailing whitespace, so removing it leaves no blank gap.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
    static final Pattern ANDROID_ATTR_IN_XML = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");
    static final Pattern STYLE_ITEM = Pattern.compile("\\s*<item name=\"android:(\\w+)\"[^>]*?(/>|>[^<]*</item>)");
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    static final Pattern STYLEABLE_ATTR = Pattern.compile("\\s*<attr\\s[^>]*?name=\"([^\"]+)\"([^>]*?)(/>|>.*?</attr>)", Pattern.DOTALL);

    /** Copies res/ into out, rewritten to what aapt1 with an API 29 framework accepts. */
    static void rewriteRes(Path res, Path out) throws IOException {
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        // Macros are gathered from every file before any is rewritten, since a file can use a
        // macro defined in another; a repeated name keeps the last one read.
        for (Path f : files) {
            if (!f.toString().endsWith(".xml")) continue;
            Matcher m = MACRO.matcher(read(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString();
            Matcher v = QUALIFIED_V.matcher(folder);
            if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
            Path dest = out.resolve(res.relativize(f).toString());
            Files.createDirectories(dest.getParent());
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String text = read(f);
            // Each "@macro/name" reference is replaced by the macro's text.
            text = MACRO.matcher(text).replaceAll("");
            for (Map.Entry<String, String> e : macros.entrySet()) text = text.replace("@macro/" + e.getKey(), e.getValue());
            if (folder.startsWith("values")) {
                // The <id> element is rewritten to the equivalent <item type="id"> form.
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*>([^<]*)</id>", "<item type=\"id\" name=\"$1\">$2</item>");
                // A percentage dimen, e.g. <dimen name="w">50%</dimen>, becomes a fraction item
                // with the same value.
                text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                text = rewriteStyleables(text);
                Matcher m = STYLE_ITEM.matcher(text);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
                m.appendTail(sb);
                text = sb.toString();
            } else {
                // Turning references into declarations lets an id be used before any file declares
                // it.
                text = text.replaceAll("\"@id/", "\"@+id/");
                Matcher m = ANDROID_ATTR_IN_XML.matcher(text);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
                m.appendTail(sb);
                text = sb.toString();
            }
            Files.writeString(dest, text);
        }
    }

    /**
     * Inside each declare-styleable, a repeated attr name is dropped after its first use, and an
     * android: attr is kept only if the framework has it, reduced to a bare reference without
     * format or children; other attrs and the text between them stay as they were.
     */
    static String rewriteStyleables(String text) {
        Matcher m = STYLEABLE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Matcher a = STYLEABLE_ATTR.matcher(m.group(2));
            StringBuilder body = new StringBuilder();
            Set<String> seen = new HashSet<>();
            while (a.find()) {
                String name = a.group(1);
                String replacement;
                if (!seen.add(name)) replacement = "";
                else if (name.startsWith("android:")) {
                    replacement = frameworkAttrs.contains(name.substring(8)) ? "<attr name=\"" + name + "\"/>" : "";
                } else replacement = a.group();
                a.appendReplacement(body, Matcher.quoteReplacement(replacement));
            }
            a.appendTail(body);
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Fields are grouped into one nested class per resource type, sorted by type, in the order the
     * lines arrive; R.txt values, such as hex ints and brace lists, are already valid Java
     * initializers.
     */
    static void writeR(Path gen, String pkg, Collection<String> lines, String libPackage) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : lines) {
            String[] f = line.split(" ", 4);
            StringBuilder b = types.computeIfAbsent(f[1], t -> new StringBuilder());
            if (f[0].equals("int[]")) b.append("        public static final int[] ").append(f[2]).append(" = ")
                    .append(f[3].trim()).append(";\n");
            else b.append("        public static final int ").append(f[2]).append(" = ").append(f[3].trim()).append(";\n");
        }
        StringBuilder src = new StringBuilder("/* Written by tools/AndroidPrep.java from aapt's R.txt. */\npackage ")
                .append(pkg).append(";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet())
            src.append("    public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("    }\n");
        src.append("}\n");
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        writeIfChanged(file, src.toString());
    }

    /**
     * Unchanged content leaves the file and its modification time untouched, so later build steps
     * don't see it as new.
     */
    static void writeIfChanged(Path file, String text) throws IOException {
        if (Files.exists(file) && read(file).equals(text)) return;
        Files.writeString(file, text);
    }

    /**
     * Returns the first match or null; the required whitespace before the name keeps, e.g.,
     * android:package from matching "package".
     */
    static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]+)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order visits children before their parent folder, so each folder is empty
            // when deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
