// Build step run by exec-maven-plugin in generate-sources: Maven cannot put an .aar on a
// classpath, so this unpacks each AAR that dependency:list wrote to target/aars.txt, copies
// its classes into target/classes (test scope: target/test-classes), runs aapt over the
// app's and the AARs' resources, and writes Robolectric's test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Prep {
    static Path base, target;
    /**
     * Filled by the source walk in main and read by copyClasses, so the walk must end before any
     * jar is copied; entries are '/' paths under src/main/java, such as
     * com/pelvotix/music/Foo.class and com/pelvotix/music/.
     */
    static Set<String> ownJava = new HashSet<>(), ownPackages = new HashSet<>();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path src = base.resolve("src/main/java");
        try (Stream<Path> files = Files.walk(src)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> {
                String name = src.relativize(p).toString();
                ownJava.add(name.replace(".java", ".class"));
                ownPackages.add(name.substring(0, name.lastIndexOf('/') + 1));
            });
        }
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        for (String line : Files.readAllLines(target.resolve("aars.txt"))) {
            // An entry looks like g:a:aar:v:compile:/repo/a.aar: text after the first space is
            // dropped, and the limit of 6 keeps any colons inside the path, so f[2] is the
            // packaging, f[4] the scope and f[5] the file.
            String[] f = line.trim().split(" ")[0].split(":", 6);
            if (f.length < 6 || !f[2].equals("aar")) continue;
            Path dir = target.resolve("aar/" + f[0] + "-" + f[1]);
            unzip(Paths.get(f[5]), dir);
            Path out = target.resolve(f[4].equals("test") ? "test-classes" : "classes");
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                    libs.forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                if (Files.exists(jar)) copyClasses(jar, out);
            }
            if (f[4].equals("test") || !Files.isDirectory(dir.resolve("res"))) continue;
            resDirs.add(dir.resolve("res").toString());
            try (Stream<Path> values = Files.walk(dir.resolve("res"))) {
                // Every file under a folder whose name starts with values, values-v21 included,
                // has each <id name="x"/> rewritten in place as <item type="id" name="x"/>.
                for (Path p : values.filter(p -> p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                    Files.writeString(p, Files.readString(p).replace("<id name=", "<item type=\"id\" name="));
                }
            }
            Path rTxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt add their manifest package to --extra-packages, and
            // aapt writes one more R.java under gen for each such package.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }

        // framework-res.apk (API 29) lacks android:lStar (API 31), which androidx.core declares
        Path lStar = target.resolve("lstar");
        Files.createDirectories(lStar.resolve("res/values"));
        Files.writeString(lStar.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>");
        Files.writeString(lStar.resolve("res/values/public.xml"), "<resources><attr name=\"lStar\" format=\"float\"/>"
                + "<public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/></resources>");
        run("aapt", "package", "-f", "-x", "-M", lStar + "/AndroidManifest.xml", "-S", lStar + "/res",
                "-F", target + "/lstar.apk");

        Path gen = target.resolve("gen");
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base + "/src/main/AndroidManifest.xml", "-I", target + "/lstar.apk",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", target + "/resources.ap_",
                "-J", gen.toString(), "-S", base + "/src/main/res", "-A", base + "/src/main/assets",
                "--extra-packages", String.join(":", packages)));
        // The app's res stays first among the -S folders, and aapt prefers the left-most match;
        // --auto-add-overlay accepts resources found only in AAR folders.
        for (String res : resDirs) aapt.addAll(List.of("-S", res));
        Files.createDirectories(gen);
        run(aapt.toArray(new String[0]));
        Files.deleteIfExists(gen.resolve("com/pelvotix/music/R.java"));

        // Robolectric reads this file from the test classpath to find the manifest, the assets,
        // the resources.ap_ written above and the package of R.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base + "/src/main/AndroidManifest.xml\n"
                + "android_merged_assets=" + base + "/src/main/assets\n"
                + "android_resource_apk=" + target + "/resources.ap_\n"
                + "android_custom_package=com.pelvotix.music\n");
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path out = dir.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyClasses(Path jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                // && binds tighter than ||, so this keeps .class files outside META-INF and
                // .kotlin_module files inside it; META-INF/versions/9/module-info.class is
                // dropped.
                boolean keep = name.endsWith(".class") && !name.startsWith("META-INF/")
                        || name.startsWith("META-INF/") && name.endsWith(".kotlin_module");
                // A jar class at the same path as one of the app's own source files is skipped, so
                // the jar's copy never lands in the output folder.
                if (e.isDirectory() || !keep || ownJava.contains(name)) continue;
                byte[] data = in.readAllBytes();
                // Its package also holds the app's own sources, as com/pelvotix/music/Foo.class
                // would, so its flags are edited in the array before it is written.
                if (ownPackages.contains(name.substring(0, name.lastIndexOf('/') + 1))) clearSynthetic(data);
                Path file = out.resolve(name);
                Files.createDirectories(file.getParent());
                Files.write(file, data);
            }
        }
    }

    // javac does not see synthetic members, yet the committed zz*.java call some of them
    static void clearSynthetic(byte[] c) {
        // Offset 10 skips the magic number, both version numbers and constant_pool_count, which is
        // read at offset 8; the pool has count - 1 entries, hence i starts at 1.
        int p = 10;
        for (int i = 1, n = u2(c, 8); i < n; i++) {
            int tag = c[p] & 0xff;
            // Entry size including the tag byte: Utf8 (1) is 3 plus its length, Long and Double
            // (5, 6) are 9 and use two slots, tags 7, 8, 16, 19 and 20 are 3, tag 15 is 4, and all
            // others are 5.
            p += tag == 1 ? 3 + u2(c, p + 1) : tag == 5 || tag == 6 ? 9 : tag == 7 || tag == 8 || tag == 16
                    || tag == 19 || tag == 20 ? 3 : tag == 15 ? 4 : 5;
            if (tag == 5 || tag == 6) i++;
        }
        // Skips access_flags, this_class, super_class and interfaces_count, then two bytes per
        // interface, so 3 interfaces move p by 14.
        p += 8 + 2 * u2(c, p + 6);
        for (int kind = 0; kind < 2; kind++) {
            // kind 0 walks the fields and kind 1 the methods that follow them; (p += 2) - 2 reads
            // each count and steps past it in one move.
            for (int i = 0, n = u2(c, (p += 2) - 2); i < n; i++) {
                // c[p] is the high byte of access_flags, so clearing 0x10 here clears only 0x1000,
                // the synthetic flag.
                c[p] &= ~0x10;
                int attrs = u2(c, p + 6);
                p += 8;
                for (int a = 0; a < attrs; a++) {
                    // An attribute is a 2-byte name index, a 4-byte length in c[p+2..p+5], then
                    // its data, so an attribute of length 40 moves p by 46.
                    p += 6 + ((c[p + 2] & 0xff) << 24 | (c[p + 3] & 0xff) << 16 | u2(c, p + 4));
                }
            }
        }
    }

    static int u2(byte[] c, int p) {
        return (c[p] & 0xff) << 8 | c[p + 1] & 0xff;
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the child cannot stall on a full pipe,
        // and on a non-zero exit it goes into the exception.
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + " failed:\n" + output);
    }
}
