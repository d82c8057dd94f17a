/*
 * Runs the configurator's command-line program end to end and checks what it writes. Before each
 * test, makeTree lays out vendor folders of JposEntries XML under a JUnit temporary folder. Each
 * test then starts the program in a child JVM through run, which captures the exit code and the
 * merged console output. The test then reads the generated jpos.xml and setenv script. runOnTree
 * adds the base-path and output options, so a test passes only what it varies. A non-null
 * environment map makes run fake a Windows host.
 */
package jpos.configurator;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job of ../shared/JOBS.md. Each starts jpos.configurator.Main in a child JVM, as the
 * program ends with System.exit and keeps static state, on a tree made under a temporary folder.
 */
class MainTest {

    /**
     * A fresh folder is injected for each test, and it is also the child process's working
     * directory.
     */
    @TempDir
    Path tmp;
    Path base;
    /**
     * Nothing creates this folder up front, so a test that asserts it does not exist shows that
     * the program wrote no output.
     */
    Path out;

    /** A finished run: exit code and everything printed. */
    static class Run {
        /**
         * Exit status returned by waitFor in the child JVM.
         */
        int code;
        /**
         * Standard output and standard error interleaved, decoded as UTF-8.
         */
        String text;
    }

    @BeforeEach
    void makeTree() throws IOException {
        base = tmp.resolve("opt");
        out = tmp.resolve("out");
        // AcmePrinter carries a port property of COM1, so tests can see whether the input file
        // replaced or kept property values.
        write(base.resolve("acme/javapos/xml/acme.xml"), xml(
                entry("AcmePrinter", "POSPrinter", "<prop name=\"port\" type=\"String\" value=\"COM1\"/>")
                + entry("AcmeScanner", "Scanner", "")));
        write(base.resolve("beta/javapos/xml/beta.xml"), xml(entry("BetaDrawer", "CashDrawer", "")));
        // skip.xml is a third XML file in the beta folder. Its GhostEntry only disappears when
        // jpos.exclude.xml filters the file out, and "Found 3 XML files" counts acme, beta and
        // skip.
        write(base.resolve("beta/javapos/xml/skip.xml"), xml(entry("GhostEntry", "CashDrawer", "")));
    }

    /**
     * The name fills logicalName, the serviceClass suffix and the product name and description. A
     * contains check on a name therefore catches any leftover trace of that entry. The props
     * argument is raw XML placed inside the entry.
     */
    static String entry(String name, String category, String props) {
        return "<JposEntry logicalName=\"" + name + "\">"
                + "<creation factoryClass=\"x.Factory\" serviceClass=\"x." + name + "\"/>"
                + "<vendor name=\"V\" url=\"http://v\"/><jpos category=\"" + category + "\" version=\"1.14\"/>"
                + "<product description=\"" + name + "\" name=\"" + name + "\" url=\"http://v\"/>"
                + props + "</JposEntry>\n";
    }

    /**
     * Wraps entry elements in an XML declaration, a DOCTYPE that points at jcl.dtd, and the
     * JposEntries root element.
     */
    static String xml(String entries) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE JposEntries PUBLIC \"-//JavaPOS//DTD//EN\" \"jpos/res/jcl.dtd\">\n"
                + "<JposEntries>\n" + entries + "</JposEntries>\n";
    }

    static void write(Path file, String text) throws IOException {
        // Creates parent folders so callers can write deeply nested paths in one call. An existing
        // file is overwritten.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    Path input(String... lines) throws IOException {
        // The path is fixed, so a second call in the same test overwrites the first input file.
        Path p = tmp.resolve("in/javapos.config.properties");
        write(p, String.join("\n", lines) + "\n");
        return p;
    }

    Run run(Map<String, String> env, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        // Setting os.name in the child is how a Windows run is forced on any host. The env map is
        // merged into the inherited environment below.
        if (env != null) cmd.add("-Dos.name=Windows");
        cmd.add("jpos.configurator.Main");
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout leaves one stream to drain. The working directory tmp makes
        // relative output paths such as bare.sh land in tmp.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).directory(tmp.toFile());
        if (env != null) pb.environment().putAll(env);
        Process p = pb.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[8192];
        // The output is drained fully before waitFor, so a child that prints a lot cannot block on
        // a full pipe. The loop stops at end of stream, when read returns -1.
        for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
        Run r = new Run();
        r.code = p.waitFor();
        r.text = bytes.toString("UTF-8");
        return r;
    }

    /** Runs on the tree with -dpe, -ox out/jpos.xml and -os out/setenv.sh before the given args. */
    Run runOnTree(String... args) throws Exception {
        // These fixed options come first, and the caller's args follow them.
        List<String> all = new ArrayList<String>(Arrays.asList("-dpe", base.toString(),
                "-ox", out.resolve("jpos.xml").toString(), "-os", out.resolve("setenv.sh").toString()));
        all.addAll(Arrays.asList(args));
        return run(null, all.toArray(new String[0]));
    }

    @Test
    void helpAndUnknownOption() throws Exception {
        Run help = run(null, "-h");
        // On a non-Windows run the help text reports /opt as the default base for -dpe.
        assertEquals(0, help.code);
        assertTrue(help.text.contains("-dpe <path>"), help.text);
        assertTrue(help.text.contains("Default Base path for option -dpe is:\"/opt\""), help.text);

        Run unknown = run(null, "-zz");
        // An unknown option prints an error plus the usage text, yet still exits with 0.
        assertEquals(0, unknown.code);
        assertTrue(unknown.text.contains("ERROR: unknown option '-zz'"), unknown.text);
        assertTrue(unknown.text.contains("Calling option:"), unknown.text);
    }

    @Test
    void oneInputFileSelectsRenamesModifiesAndSorts() throws Exception {
        // Printer, Drawer and Ghost are logical names mapped onto XML entries. The port override
        // is keyed by the entry name AcmePrinter and the timeout by the logical name Drawer, and
        // the assertions expect both to apply.
        Path in = input("jpos.names=Printer,Drawer,Ghost", "jpos.name.Printer=AcmePrinter",
                "jpos.name.Drawer=BetaDrawer", "jpos.name.Ghost=GhostEntry",
                "jposentry.AcmePrinter.port=COM3", "jposentry.Drawer.timeout=500",
                "jpos.exclude.xml=skip\\\\.xml");
        Run r = runOnTree("-ip", in.toString());
        assertEquals(0, r.code, r.text);
        String x = read(out.resolve("jpos.xml"));
        // Drawer appearing before Printer shows the entries are sorted by logical name. Scanner is
        // absent because it is not listed, and Ghost is absent because skip.xml is excluded.
        assertAll(
                () -> assertTrue(x.indexOf("logicalName=\"Drawer\"") > 0, x),
                () -> assertTrue(x.indexOf("logicalName=\"Drawer\"") < x.indexOf("logicalName=\"Printer\""), x),
                () -> assertTrue(x.contains("name=\"port\" value=\"COM3\""), x),
                () -> assertTrue(x.contains("name=\"timeout\" value=\"500\""), x),
                () -> assertFalse(x.contains("COM1"), x),
                () -> assertFalse(x.contains("Scanner"), x),
                () -> assertFalse(x.contains("Ghost"), x));
    }

    @Test
    void inputDirectoryMergesItsSubdirectories() throws Exception {
        // A missing input directory gives exit code 2 and writes nothing, the same as a missing
        // input file in exitCodes.
        Run missing = runOnTree("-ip", tmp.resolve("dir").toString());
        assertEquals(2, missing.code, missing.text);
        assertFalse(Files.exists(out), missing.text);

        // more.xml supplies AcmeDisplay, so every name in both subdirectory files resolves and no
        // "not found (ignored)" notice is expected.
        write(base.resolve("acme/javapos/xml/more.xml"), xml(entry("AcmeDisplay", "LineDisplay", "")));
        // Each subdirectory holds its own properties file, and the lists from a and b are merged
        // into one set of entries.
        write(tmp.resolve("dir/a/javapos.config.properties"),
                "jpos.names=Printer\njpos.name.Printer=AcmePrinter\njposentry.Printer.port=COM9\n");
        write(tmp.resolve("dir/b/javapos.config.properties"),
                "jpos.names=Drawer,Display\njpos.name.Drawer=BetaDrawer\njpos.name.Display=AcmeDisplay\n");
        Run r = runOnTree("-ip", tmp.resolve("dir").toString());
        assertEquals(0, r.code, r.text);
        String x = read(out.resolve("jpos.xml"));
        assertAll(
                () -> assertTrue(x.contains("logicalName=\"Printer\""), x),
                () -> assertTrue(x.contains("logicalName=\"Drawer\""), x),
                () -> assertTrue(x.contains("logicalName=\"Display\""), x),
                () -> assertTrue(x.contains("name=\"port\" value=\"COM9\""), x),
                () -> assertFalse(r.text.contains("not found (ignored)"), r.text));
    }

    @Test
    void optionAWritesAllEntriesUnchanged() throws Exception {
        // With -a, all four entries are written as found. No exclusion is given, so GhostEntry
        // stays, and the COM3 override is ignored, leaving COM1.
        Path in = input("jposentry.AcmePrinter.port=COM3");
        Run r = runOnTree("-a", "-ip", in.toString());
        assertEquals(0, r.code, r.text);
        String x = read(out.resolve("jpos.xml"));
        for (String name : new String[] {"AcmePrinter", "AcmeScanner", "BetaDrawer", "GhostEntry"})
            assertTrue(x.contains("logicalName=\"" + name + "\""), x);
        assertTrue(x.contains("value=\"COM1\""), x);
    }

    /** The values that the lines "NAME=$NAME:value" of a Linux setenv.sh append, in order. */
    static List<String> appended(String sh, String name) {
        List<String> values = new ArrayList<String>();
        // For example, with name JAVAPOS_CLASSPATH the line
        // "JAVAPOS_CLASSPATH=$JAVAPOS_CLASSPATH:/jcl" yields "/jcl".
        String prefix = name + "=$" + name + ":";
        for (String line : sh.split("\n"))
            if (line.startsWith(prefix)) values.add(line.substring(prefix.length()));
        return values;
    }

    @Test
    void setenvHasPathsClasspathInOrderAndOptions() throws Exception {
        Path etc = tmp.resolve("etc");
        Path jdir = tmp.resolve("jdir");
        // Only acme has a bin folder, so the library path expects -b's /x/bin first and then
        // acme's bin.
        Files.createDirectories(base.resolve("acme/javapos/bin"));
        Files.createDirectories(base.resolve("acme/javapos/config"));
        // The etc root holds only beta's config folder. With -dpec listing base then etc, acme's
        // config is expected from base and beta's from etc.
        Files.createDirectories(etc.resolve("beta/javapos/config"));
        // notes.txt is not an archive and old.jar matches jpos.exclude.jar, so neither should
        // reach the classpath. extra.zip is supplied through -j.
        for (Path jar : new Path[] {base.resolve("acme/javapos/lib/acme.jar"),
                base.resolve("acme/javapos/lib/sub/jpos114.jar"), base.resolve("beta/javapos/lib/beta.jar"),
                base.resolve("beta/javapos/lib/old.jar"), base.resolve("beta/javapos/lib/notes.txt"),
                jdir.resolve("extra.zip")})
            write(jar, "");
        // The blank line is expected to produce no JAVAPOS_OPTIONS line, so the two options appear
        // back to back, followed by export.
        write(base.resolve("acme/javapos/joption/acme.options"), "-Xmx64m\n\n-Dacme.port=COM1\n");
        Path in = input("jpos.order.jar=jpos,beta", "jpos.exclude.jar=old\\.jar");
        Run r = runOnTree("-a", "-ip", in.toString(), "-dpec", base + "," + etc, "-jcl", "/jcl",
                "-j", jdir.toString(), "-b", "/x/bin");
        assertEquals(0, r.code, r.text);
        String sh = read(out.resolve("setenv.sh"));
        assertEquals(Arrays.asList("/x/bin", base.resolve("acme/javapos/bin").toString()),
                appended(sh, "JAVAPOS_LD_PATH"), sh);
        assertTrue(sh.contains("JAVAPOS_PATH=$JAVAPOS_LD_PATH\n"), sh);
        // Expected order: -jcl, the jpos.xml folder, the config folders, jars matching
        // jpos.order.jar in order (jpos then beta), the -j archives, and finally the remaining
        // acme.jar.
        assertEquals(Arrays.asList("/jcl", out.toString(),
                base.resolve("acme/javapos/config").toString(), etc.resolve("beta/javapos/config").toString(),
                base.resolve("acme/javapos/lib/sub/jpos114.jar").toString(),
                base.resolve("beta/javapos/lib/beta.jar").toString(),
                jdir.resolve("extra.zip").toString(),
                base.resolve("acme/javapos/lib/acme.jar").toString()),
                appended(sh, "JAVAPOS_CLASSPATH"), sh);
        assertTrue(sh.contains("JAVAPOS_OPTIONS=\"$JAVAPOS_OPTIONS -Xmx64m\"\n"
                + "JAVAPOS_OPTIONS=\"$JAVAPOS_OPTIONS -Dacme.port=COM1\"\nexport "), sh);

        // Relative output names resolve against the working directory tmp. Its real path is
        // expected, so a symlinked temporary root still matches.
        Run bare = run(null, "-dpe", base.toString(), "-a", "-ip", in.toString(), "-ox", "jpos.xml", "-os", "bare.sh");
        assertEquals(0, bare.code, bare.text);
        assertTrue(appended(read(tmp.resolve("bare.sh")), "JAVAPOS_CLASSPATH").contains(tmp.toRealPath().toString()), bare.text);
    }

    @Test
    void nothingSilentAndVerbose() throws Exception {
        // This exclusion pattern matches none of the XML files, so all three are read.
        Path in = input("jpos.exclude.xml=none");
        // -n writes nothing. Repeating -v raises the detail so that search folders, entries and
        // system properties are all printed.
        Run nop = runOnTree("-n", "-v", "-v", "-a", "-ip", in.toString());
        assertEquals(0, nop.code, nop.text);
        assertFalse(Files.exists(out), nop.text);
        assertAll(
                () -> assertTrue(nop.text.contains("(nothing done)"), nop.text),
                () -> assertTrue(nop.text.contains("SEARCH DIRECTORIES are:"), nop.text),
                () -> assertTrue(nop.text.contains("Found 3 XML files"), nop.text),
                () -> assertTrue(nop.text.contains("JPOSEntries are:"), nop.text),
                () -> assertTrue(nop.text.contains(" property name=java.home="), nop.text));

        // -s suppresses the program's prefixed messages, but the files are still written.
        Run silent = runOnTree("-s", "-a", "-ip", in.toString());
        assertEquals(0, silent.code, silent.text);
        assertFalse(silent.text.contains("JavaPOSConfigurator:"), silent.text);
        assertTrue(Files.exists(out.resolve("setenv.sh")));
    }

    @Test
    void exitCodes() throws Exception {
        // An option missing its value exits with 1 before anything else runs.
        Run noValue = run(null, "-ip");
        assertEquals(1, noValue.code, noValue.text);
        assertTrue(noValue.text.contains("illegal use of option '-ip'"), noValue.text);

        Run missing = runOnTree("-ip", tmp.resolve("none/javapos.config.properties").toString());
        assertEquals(2, missing.code, missing.text);

        // A file without jpos.names exits with 3 and creates no output folder.
        Run noNames = runOnTree("-ip", input("jpos.name.Printer=AcmePrinter").toString());
        assertEquals(3, noNames.code, noNames.text);
        assertFalse(Files.exists(out), noNames.text);
    }

    @Test
    void windowsPathsAndSetenv() throws Exception {
        Path pf86 = tmp.resolve("pf86");
        Path pf64 = tmp.resolve("pf64");
        Map<String, String> env = new HashMap<String, String>();
        // The default base is the javapos folder under ProgramFiles(x86), and -x64 switches it to
        // the one under ProgramFiles.
        env.put("ProgramFiles(x86)", pf86.toString());
        env.put("ProgramFiles", pf64.toString());
        assertTrue(run(env, "-h").text.contains("is:\"" + pf86.resolve("javapos") + "\""));
        assertTrue(run(env, "-x64", "-h").text.contains("is:\"" + pf64.resolve("javapos") + "\""));

        // No -dpe is passed, so the default base is searched. Here the vendor folder holds xml,
        // lib and bin directly, with no javapos level.
        Path acme = pf86.resolve("javapos/acme");
        write(acme.resolve("xml/acme.xml"), read(base.resolve("acme/javapos/xml/acme.xml")));
        write(acme.resolve("lib/acme.jar"), "");
        Files.createDirectories(acme.resolve("bin"));
        Run r = run(env, "-a", "-ip", input("jpos.exclude.xml=none").toString(),
                "-ox", out.resolve("jpos.xml").toString(), "-os", out.resolve("setenv.sh").toString());
        assertEquals(0, r.code, r.text);
        assertTrue(read(out.resolve("jpos.xml")).contains("logicalName=\"AcmePrinter\""));
        String sh = read(out.resolve("setenv.sh"));
        // A Windows script is expected: REM comments, SET lines using %VAR% and ';', CRLF line
        // ends, and no export.
        assertAll(
                () -> assertTrue(sh.startsWith("REM "), sh),
                () -> assertTrue(sh.contains("SET JAVAPOS_LD_PATH=%JAVAPOS_LD_PATH%;" + acme.resolve("bin") + "\r\n"), sh),
                () -> assertTrue(sh.contains("SET JAVAPOS_CLASSPATH=%JAVAPOS_CLASSPATH%;"
                        + acme.resolve("lib/acme.jar") + "\r\n"), sh),
                () -> assertFalse(sh.contains("export"), sh));
    }
}
