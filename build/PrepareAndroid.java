/*
 * Turns the AAR lists that Maven left in the target folder into compiler and test inputs. Every
 * listed AAR is unpacked and its classes are copied into the main or test output. The resource
 * folders and packages of main AARs are collected for one aapt run, which writes R sources and a
 * packed resource file. The Robolectric properties are written last because they name that packed
 * file, so they only make sense once aapt has succeeded.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run at generate-sources: unpacks the AARs that Maven resolved (their classes into
 * target/classes, test-only ones into target/test-classes), runs aapt once over the app's and the
 * AARs' resources, and writes Robolectric's test_config.properties.
 * Arguments: the project folder and its target folder.
 */
public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        List<String> mainAars = list(target.resolve("aars-main.txt"));
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        for (String aar : list(target.resolve("aars-test.txt"))) {
            // The loop runs only over aars-test.txt. Whether an AAR also appears in aars-main.txt
            // decides where its classes go and whether its resources are used.
            boolean main = mainAars.contains(aar);
            Path dir = target.resolve("aars").resolve(Paths.get(aar).getFileName().toString());
            unzip(Files.newInputStream(Paths.get(aar)), dir);
            Path classes = dir.resolve("classes.jar");
            if (Files.exists(classes)) {
                unzip(Files.newInputStream(classes), target.resolve(main ? "classes" : "test-classes"));
            }
            Path res = dir.resolve("res");
            // A main AAR with a non-empty res folder adds that folder and its manifest package, so
            // aapt also generates an R class under that package.
            if (main && Files.isDirectory(res) && res.toFile().list().length > 0) {
                resDirs.add(res.toString());
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        Path gen = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        Files.createDirectories(gen);
        // The app's own res folder comes first, and --auto-add-overlay lets the AAR folders that
        // follow add resources it lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", apk.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) { cmd.add("-S"); cmd.add(res); }
        cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString());
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=ru.valsavia.mydiary\n");
    }

    static List<String> list(Path file) throws IOException {
        // Trim drops the trailing newline, so a blank file gives an empty list rather than one
        // empty path.
        String text = Files.readString(file).trim();
        return text.isEmpty() ? List.of() : Arrays.asList(text.split(File.pathSeparator));
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Skips entries whose normalised path falls outside dir, folder entries and
                // anything under META-INF. A file that already exists is overwritten.
                if (!out.startsWith(dir) || e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
