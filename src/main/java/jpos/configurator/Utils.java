/*
 * Static helpers for a JavaPOS configuration tool. They load JposEntry objects from XML files into
 * a shared vector, save entries back sorted by logical name, and generate a script that sets the
 * JAVAPOS_* environment variables. Main.isLinux picks the script dialect in every write helper:
 * POSIX assignments with LF endings, or SET/REM lines with CRLF endings. Both script writers build
 * JAVAPOS_LD_PATH before deriving JAVAPOS_PATH from it, and then append classpath entries, so the
 * order of the writes matters. Comma-list conversion, regex file-name matching and a
 * substring-priority sort support the configuration steps.
 */
package jpos.configurator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import jpos.config.JposEntry;
import jpos.config.JposRegPopulator;
import jpos.config.simple.xml.SimpleXmlRegPopulator;

public class Utils {

    /**
     * Shared entry list. addJPosEntries appends to it, clearJPosEntries empties it and
     * showJposEntries prints it. Loading the same file twice adds its entries twice, because
     * nothing here checks for duplicates.
     */
    static Vector jposEntries = new Vector();

    // Use dateformatter to output the current time
    static SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Create a new populator object (static-class) Typicaly: com.k2.util.config.propfile.PropertyFilePopulator
     * @param populatorName fullname of populator
     * @return populator object doe populator or null if not found
     */
    static JposRegPopulator createPopulator(final String populatorName) {
        try {
            // The class is resolved by name and built through its no-argument constructor. A class
            // that loads but does not implement JposRegPopulator fails at the cast and is reported
            // as "is not a populator". Each caught failure logs and returns null, so callers must
            // check for null.
            Class populatorClass = Class.forName(populatorName);
            Object populator = populatorClass.newInstance();
            return (JposRegPopulator) populator;
        } catch (final NoClassDefFoundError ncdfe) {
            doMessage("error creating populator (class definition not found) " + ncdfe.getMessage());
            return null;
        } catch (final java.lang.ClassNotFoundException cnfe) {
            doMessage("error creating populator (class not found) " + cnfe.getMessage());
            return null;
        } catch (final java.lang.InstantiationException ie) {
            doMessage("error creating populator " + ie.getMessage());
            return null;
        } catch (final java.lang.IllegalAccessException ia) {
            doMessage("error creating populator (illegal access)" + ia.getMessage());
            return null;
        } catch (final java.lang.ClassCastException cce) {
            doMessage("error creating populator (is not a populator)" + cce.getMessage());
            return null;
        }
    }

    /**
     * Output a log message to stdout
     * @param s string to output
     */
    static void doMessage(final String s) {
        // Check if there is no silent is on
        if (Main.flagSilent > 0) return;

        // Messages take the form prefix, timestamp (yyyy-MM-dd HH:mm:ss.SSS), then the text.
        // Nothing is printed at all while Main.flagSilent is above zero.
        System.out.println("JavaPOSConfigurator:" + dateformat.format(new Date()) + ":" + s);
    }

    /**
     * Clear the list with configured jpos entries
     */
    static void clearJPosEntries() {
        jposEntries.removeAllElements();
    }

    /**
     * Add the jpos entries the xmlFile to the common entries vector
     * @param xmlFile filename of the xml file containing the jpos entries
     */
    static void addJPosEntries(String xmlFile) {
        // If load or getEntries throws, the error is logged and the method returns before the
        // loop, so the shared vector keeps exactly its earlier contents.
        Enumeration entries = null;
        SimpleXmlRegPopulator pop = new SimpleXmlRegPopulator();
        try {
            pop.load(xmlFile);
            entries = pop.getEntries();

        } catch (final Exception e) {
            doMessage("ERROR during loading entries: " + e.getMessage());
            return;
        }

        while (entries.hasMoreElements()) jposEntries.addElement(entries.nextElement());
    }

    /**
     * Show a list of the configured jposentries (logicalnames only)
     */
    static void showJposEntries() {
        JposEntry e;
        doMessage("JPOSEntries are:");
        for (int i = 0; i < jposEntries.size(); i++) {
            e = (JposEntry) jposEntries.elementAt(i);
            // Numbering is 1-based for display, so the element at index 0 prints as #1.
            doMessage("    #" + (i + 1) + ": " + e.getLogicalName());
        }
    }

    private static void writeShellLine(FileWriter f, String line) throws IOException {
        if (Main.isLinux)
            f.write(line + "\n");
        else
            f.write(line + "\r\n");
    }

    private static void writeShellComment(FileWriter f, String comment) throws IOException {
        if (Main.isLinux)
            f.write("# " + comment + "\n");
        else
            f.write("REM " + comment + "\r\n");
    }

    private static void writeShellSetVar(FileWriter f, String name, String value) throws IOException {
        if (Main.isLinux)
            f.write(name + "=" + value + "\n");
        else
            f.write("SET " + name + "=" + value + "\r\n");
    }

    /**
     * Appends to an existing variable. For example, name JAVAPOS_LD_PATH with value /opt/bin gives
     * JAVAPOS_LD_PATH=$JAVAPOS_LD_PATH:/opt/bin on Linux. On Windows it gives SET
     * JAVAPOS_LD_PATH=%JAVAPOS_LD_PATH%;/opt/bin, using ':' or ';' as the separator.
     */
    private static void writeShellAddVar(FileWriter f, String name, String value) throws IOException {
        if (Main.isLinux)
            f.write(name + "=$" + name + ":" + value + "\n");
        else
            f.write("SET " + name + "=%" + name + "%;" + value + "\r\n");
    }

    /**
     * Appends one JavaVM option to JAVAPOS_OPTIONS, separated by a space.
     */
    private static void writeShellAddOption(FileWriter f, String option) throws IOException {
        // On Linux the double quotes keep the space-separated options together as one value. On
        // Windows, SET takes the rest of the line as the value.
        if (Main.isLinux)
            f.write("JAVAPOS_OPTIONS=\"$JAVAPOS_OPTIONS " + option + "\"\n");
        else
            f.write("SET JAVAPOS_OPTIONS=%JAVAPOS_OPTIONS% " + option + "\r\n");
    }

    /**
     * Each non-blank line of each file in the given directories is one JavaVM option.
     */
    private static void writeShellOptions(FileWriter f, final Vector optionDirs) throws IOException {
        for (int i = 0; i < optionDirs.size(); i++) {
            // listFiles returns null for a path that is not a readable directory, and such entries
            // are skipped. The File API does not guarantee file order, so the order of the options
            // follows what the file system returns.
            File[] files = new File((String) optionDirs.elementAt(i)).listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (!file.isFile()) continue;
                BufferedReader r = new BufferedReader(new FileReader(file));
                try {
                    String line;
                    while ((line = r.readLine()) != null) {
                        // Each line is trimmed before it is written, and blank or whitespace-only
                        // lines add nothing.
                        if (line.trim().length() > 0) writeShellAddOption(f, line.trim());
                    }
                } finally {
                    // The reader is closed even when a write fails. The IOException still
                    // propagates to the caller's catch block.
                    r.close();
                }
            }
        }
    }

    /**
     * Write a shell script file to 'filename' containing the configured information add entries in the 'binDirs' vector
     * with binaries (for JAVAPOS_PATH and JAVAPOS_LD_PATH) add entries in the 'libDirs' vecotr with library (for
     * JAVAPOS_CLASSPATH) add entries in the 'jarFiles' vecotr with jar files (for JAVAPOS_CLASSPATH)
     * @param filename filename of the shell file to write
     * @param binDirs directories containing binaries
     * @param libDirs directories containing library's
     * @param jarFiles jar files (full filenames)
     * @param jclConfigurationPath name of JCL configuration file (blank if not used)
     * @param xmlConfigPath name of XML file configuration file (blank if not used)
     * @return true if not error found
     */
    static boolean writeShellFile(final String filename, final Vector binDirs, final Vector libDirs, final Vector jarFiles, final String jclConfigurationPath, final String xmlConfigPath) {

        FileWriter f = null;
        try {
            // Check if the directory existst (else write will fail)
            File containingDir = new File(filename).getParentFile();
            // The result of mkdirs is not checked. If the directory still cannot be created, the
            // FileWriter constructor throws, and the catch block below reports it.
            if (containingDir != null && !containingDir.exists()) {
                doMessage("INFO: creating non-existent directory " + containingDir.getAbsolutePath());
                containingDir.mkdirs();
            }

            f = new FileWriter(filename);

            writeShellComment(f, "shell script containing JavaPOS environment settings\n");
            writeShellComment(f, "Created by JavaPOS configurator at " + dateformat.format(new Date()) + "\n");
            writeShellSetVar(f, "JAVAPOS_JAVA_HOME", System.getProperty("java.home") + "\n");
            writeShellSetVar(f, "JAVAPOS_JAVA_VERSION", System.getProperty("java.version") + "\n");
            // These four variables are reset to empty first, so the appends below start fresh
            // instead of extending values inherited from the calling environment.
            writeShellSetVar(f, "JAVAPOS_PATH", "");
            writeShellSetVar(f, "JAVAPOS_LD_PATH", "");
            writeShellSetVar(f, "JAVAPOS_CLASSPATH", "");
            writeShellSetVar(f, "JAVAPOS_OPTIONS", "");
            writeShellLine(f, "");
            int i;
            for (i = 0; i < binDirs.size(); i++)
                writeShellAddVar(f, "JAVAPOS_LD_PATH", (String) binDirs.elementAt(i));
            // This must follow the loop, because JAVAPOS_PATH copies JAVAPOS_LD_PATH only after
            // all binary directories have been appended.
            if (Main.isLinux)
                writeShellSetVar(f, "JAVAPOS_PATH", "$JAVAPOS_LD_PATH");
            else
                writeShellSetVar(f, "JAVAPOS_PATH", "%JAVAPOS_LD_PATH%");
            writeShellLine(f, "");

            // An empty string means the configuration file is not used. The path arguments must
            // not be null, because length() is called on them.
            if (jclConfigurationPath.length() != 0) writeShellAddVar(f, "JAVAPOS_CLASSPATH", jclConfigurationPath);
            if (xmlConfigPath.length() != 0) writeShellAddVar(f, "JAVAPOS_CLASSPATH", xmlConfigPath);

            for (i = 0; i < libDirs.size(); i++)
                writeShellAddVar(f, "JAVAPOS_CLASSPATH", (String) libDirs.elementAt(i));
            writeShellLine(f, "");

            for (i = 0; i < jarFiles.size(); i++)
                writeShellAddVar(f, "JAVAPOS_CLASSPATH", (String) jarFiles.elementAt(i));
            writeShellLine(f, "");

            // Only the POSIX dialect writes an export line, so that the listed variables reach
            // child processes.
            if (Main.isLinux) f.write("export JAVAPOS_CLASSPATH JAVAPOS_LD_PATH JAVAPOS_OPTIONS JAVAPOS_JAVA_HOME\n");

            f.close();
            return true;

        } catch (final java.io.IOException e) {
            doMessage("ERROR: writing to file '" + filename + "':" + e.getMessage());
            e.printStackTrace();
            // The writer is closed on the failure path as well. Errors from that close are
            // ignored, and false is returned.
            if (f != null) try { f.close(); } catch (final java.io.IOException ce) { }
            return false;
        }
    }

    /**
     * Saves a sorted copy of the given entries and returns how many were saved: 0 for an empty
     * vector, or -1 if saving fails. The parameter hides the static field of the same name, so the
     * shared list is used only when the caller passes it in.
     */
    static int writeXMLFile(final String filename, final Vector jposEntries) {

        JposEntry[] e = new JposEntry[jposEntries.size()];
        jposEntries.copyInto(e);
        // sort entries (on logicalname);
        boolean isChanged = true;
        // Bubble sort by logical name that repeats passes until one makes no swap. For names C, A,
        // B, the first pass swaps to A, C, B and then to A, B, C; the second pass makes no swap
        // and the loop ends. compareTo is case-sensitive, so uppercase names sort before lowercase
        // ones.
        while (isChanged) {
            isChanged = false;
            if (e.length >= 2) {
                for (int i = 0; i < e.length - 1; i++) {
                    String s1 = e[i].getLogicalName();
                    String s2 = e[i + 1].getLogicalName();
                    if (s1.compareTo(s2) > 0) {
                        JposEntry tmp = e[i];
                        e[i] = e[i + 1];
                        e[i + 1] = tmp;
                        isChanged = true;
                    }
                }
            }
        }

        // convert to vector
        Vector v = new Vector();
        for (int i = 0; i < e.length; i++)
            v.add(e[i]);

        // Check if the directory existst (else write will fail)
        File containingDir = new File(filename).getParentFile();
        // A failed mkdirs shows up as an exception from save, which returns -1.
        if (containingDir != null && !containingDir.exists())
            containingDir.mkdirs();

        SimpleXmlRegPopulator pop = new SimpleXmlRegPopulator();
        try {
            pop.save(v.elements(), filename);
        } catch (final Exception ex) {
            doMessage("ERROR saving xml file '" + filename + "' error: " + ex.getMessage());
            return (-1);
        }

        return v.size();
    }

    /**
     * Splits on commas, trims each piece and drops empty pieces. For " a, ,b ,", the steps yield
     * "a", then an empty piece (skipped), then "b", then an empty tail (skipped), giving
     * {"a","b"}. An empty input gives an empty array.
     */
    static String[] getCommaList(String commaList) {
        Vector v = new Vector();
        String s = "";
        while (true) {
            int pos = commaList.indexOf(',');
            if (pos < 0) {
                s = commaList.trim();
                if (s.length() > 0)
                    v.add(s);
                String[] arr = new String[v.size()];
                v.copyInto(arr);
                return arr;
            } else {
                s = commaList.substring(0, pos).trim();
                if (s.length() > 0)
                    v.add(s);
                commaList = commaList.substring(pos + 1);
            }
        }
    }

    /**
     * Joins with ", ", so {"a","b"} becomes "a, b" and an empty array becomes "". Feeding the
     * result to getCommaList gives back the trimmed, non-empty elements.
     */
    static String getCommaListFromStringArray(String[] sa) {
        String s = "";

        for (int i = 0; i < sa.length; i++)
            s = s + (i != 0 ? ", " : "") + sa[i];

        return s;
    }

    static boolean fileNameMatches(final String fileName, final String[] patterns) {
        // check if the filename matches any pattern
        for (int i = 0; i < patterns.length; i++) {
            // Pattern.matches requires the whole name to match, so ".*\\.jar" matches "x.jar" but
            // "jar" does not. Each call recompiles the pattern, and an invalid regex throws
            // PatternSyntaxException.
            if (Pattern.matches(patterns[i], fileName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same layout as writeShellFile, with two differences. Jar files are reordered by
     * configurationOrder and appended right after the library directories, without a blank line
     * between them. The lines from the option files are then appended to JAVAPOS_OPTIONS.
     */
    public static boolean writeConfiguredShellFile(final String filename, final String[] configurationOrder, final Vector binDirs, final Vector libDirs, final Vector jarFiles, final String jclConfigurationPath, final String xmlConfigPath, final Vector optionDirs) {

        FileWriter f = null;
        try {
            // Check if the directory existst (else write will fail)
            File containingDir = new File(filename).getParentFile();
            if (containingDir != null && !containingDir.exists()) {
                doMessage("INFO: creating non-existent directory " + containingDir.getAbsolutePath());
                containingDir.mkdirs();
            }

            f = new FileWriter(filename);

            writeShellComment(f, "shell script containing JavaPOS environment settings\n");
            writeShellComment(f, "Created by JavaPOS configurator at " + dateformat.format(new Date()) + "\n");
            writeShellSetVar(f, "JAVAPOS_JAVA_HOME", System.getProperty("java.home") + "\n");
            writeShellSetVar(f, "JAVAPOS_JAVA_VERSION", System.getProperty("java.version") + "\n");
            writeShellSetVar(f, "JAVAPOS_PATH", "");
            writeShellSetVar(f, "JAVAPOS_LD_PATH", "");
            writeShellSetVar(f, "JAVAPOS_CLASSPATH", "");
            writeShellSetVar(f, "JAVAPOS_OPTIONS", "");
            writeShellLine(f, "");
            int i;
            for (i = 0; i < binDirs.size(); i++)
                writeShellAddVar(f, "JAVAPOS_LD_PATH", (String) binDirs.elementAt(i));
            if (Main.isLinux)
                writeShellSetVar(f, "JAVAPOS_PATH", "$JAVAPOS_LD_PATH");
            else
                writeShellSetVar(f, "JAVAPOS_PATH", "%JAVAPOS_LD_PATH%");
            writeShellLine(f, "");

            if (jclConfigurationPath.length() != 0) writeShellAddVar(f, "JAVAPOS_CLASSPATH", jclConfigurationPath);
            if (xmlConfigPath.length() != 0) writeShellAddVar(f, "JAVAPOS_CLASSPATH", xmlConfigPath);

            for (i = 0; i < libDirs.size(); i++)
                writeShellAddVar(f, "JAVAPOS_CLASSPATH", (String) libDirs.elementAt(i));
            // The array is wrapped in a Vector to match the parameter type of configureFiles.
            Vector vConfigurationOrder = new Vector(Arrays.asList(configurationOrder));
            List<String> result = configureFiles(vConfigurationOrder, jarFiles);
            for (String element : result) {
                writeShellAddVar(f, "JAVAPOS_CLASSPATH", element);
            }
            writeShellLine(f, "");

            // Failures while reading option files arrive as IOException. The catch block below
            // handles them like write errors and returns false.
            writeShellOptions(f, optionDirs);

            if (Main.isLinux) f.write("export JAVAPOS_CLASSPATH JAVAPOS_LD_PATH JAVAPOS_OPTIONS JAVAPOS_JAVA_HOME\n");

            f.close();
            return true;

        } catch (final java.io.IOException e) {
            doMessage("ERROR: writing to file '" + filename + "':" + e.getMessage());
            e.printStackTrace();
            if (f != null) try { f.close(); } catch (final java.io.IOException ce) { }
            return false;
        }
    }

    /**
     * Returns a new sorted list, and the given classpath vector keeps its order.
     */
    private static List<String> configureFiles(final Vector<String> configurationOrder, final Vector<String> classpathEntries) {
        List<String> out = new ArrayList<String>();
        out.addAll(classpathEntries);

        Collections.sort(out, new Comparator<String>() {

            // The first order element contained in either string decides the result: the string
            // that contains it comes first, and if both contain it they compare lexicographically.
            // If no element is contained, the strings compare lexicographically. Containment is a
            // case-sensitive substring test. For example, order {"core","driver"} sorts
            // x-driver.jar, a.jar and my-core.jar into my-core.jar, x-driver.jar, a.jar.
            public int compare(String left, String right) {
                // entries matching an earlier configuration order element sort first
                for (int i = 0; i < configurationOrder.size(); i++) {
                    String orderElement = configurationOrder.get(i);
                    if (left.contains(orderElement) && right.contains(orderElement)) {
                        return left.compareTo(right);
                    }

                    if (left.contains(orderElement)) {
                        return -1;
                    }

                    if (right.contains(orderElement)) {
                        return 1;
                    }
                }

                return left.compareTo(right);
            }
        });

        return out;
    }
}
