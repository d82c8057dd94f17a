package jpos.configurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import jpos.config.JposEntry;

/**
 * JJPOS Configurator
 * 
 * tries to configure an installed POS appliction that the JavaPOS is configured as requested and written into config file etc/opt/javapos/jpos.xml
 * 
 *    1. reads in all JavaPOS XML files and created a summarized XML file for
 *       usage with a POSappication. Usually the output XML file is /etc/opt/javapos/jpos.xml
 *       the XML files need to be located under /opt/<cname>/javapos/xml
 *    2. adds config directories with possible properties files from 
 *       /opt/<cname>/javapos/config and /etc/opt/<cname>/javapos/config
 *       to the CLASSPATH in the output file
 *    3. reads in all names of JAR files located under /opt/<cname>/javapos/lib and
 *       creates a sentenv.sh file containing a CLASSPATH set by the found entries.
 *    4. checks for binary directories under /opt/<cname>/javapos/bin and
 *       creates a sentenv.sh file containing a PATH extension as found in the file system.
 */
public class Main {
  static String APPL_NAME = "xappl";
  String outputXMLFile         = "/etc/opt/javapos/jpos.xml";
  String outputShellFile       = "/etc/opt/javapos/setenv.sh";
  String inputJposPropertyfilename    = "/etc/opt/" + APPL_NAME + "/javapos.config.properties";
  
  String jclConfigurationPath = "";
  
  String xmlConfigPath = "";
  static int DIR_IS_BIN = 0;
  static int DIR_IS_CONFIG = 1;
  static int DIR_IS_LIB = 2;
  static int DIR_IS_XML = 3;
  static int DIR_IS_OPTION = 4;
  
  class AllDirs { 
    String dir;
    String[] baseDirs;
    public AllDirs(String dir,String[] baseDirs) {this.dir = dir;this.baseDirs=baseDirs;}
  }
  
  /**
   * This array is indexed by the DIR_IS_* constants and filled by initialize, which must run
   * before parseOptions or any search method reads it.
   */
  static AllDirs[] allConfigDirs = new AllDirs[5];
 
  static int flagVerboseLevel = 0;
  static int flagSilent=0;
  
  boolean takeAllEntries=false;
  Vector<String> jarPATH     = new Vector<String>();
  Vector<String> binPATH     = new Vector<String>();
  Vector<String> configPATH  = new Vector<String>();
  Vector<String> optionPATH  = new Vector<String>();
  Vector<String> jarFileNames = new Vector<String>();
  Vector<String> xmlFileNames = new Vector<String>();
  String[] xmlExcluded   = new String[0];
  String[] jarExcluded   = new String[0];
  String[] jarConfigOrder= new String[0];
  static boolean isLinux = System.getProperty("os.name","unknown").toUpperCase().contains("LINUX");
  static boolean is64Bit = false;
  static boolean optionNop=false;
  
  public static void main(String[] args) {
    Main m = new Main();
    m.doIt(args);
  }

  static void exitError(int exitCode,String msg) {
    System.out.println("JavaPOS Configurator: "+msg);
    System.exit(exitCode);
  }

  boolean doIt(String[] args) {
    int i;
    
    // -x64 is looked up before parseOptions because initialize chooses the Windows base path.
    // initialize must run before parseOptions: the -dpe options overwrite the baseDirs arrays it
    // creates, and the help text reads baseDirs[0].
    for(i=0;i<args.length;i++) {
      if (args[i].equals("-x64")) {is64Bit=true;break;}
    }
    if (isLinux) {
      initialize("/opt", "javapos/", "/etc");
    } else {
      String basePath;
      basePath = System.getenv("ProgramFiles(x86)");
      // ProgramFiles(x86) is used unless it is not set or -x64 was given.
      if (basePath == null || is64Bit) basePath = System.getenv("ProgramFiles");
      basePath += File.separator + "javapos";
      initialize(basePath, null, null);
    }

    // collect all PATHs and jar names
    parseOptions(args);
    if (flagVerboseLevel > 0) {
      Utils.doMessage("SEARCH DIRECTORIES are:");
      for(i=0;i< allConfigDirs[DIR_IS_BIN].baseDirs.length;i++) {
        System.out.println("Binary files under :'" + allConfigDirs[DIR_IS_BIN].baseDirs[i] + "  * " + allConfigDirs[DIR_IS_BIN].dir);
      }
      for(i=0;i< allConfigDirs[DIR_IS_CONFIG].baseDirs.length;i++) {
          System.out.println("Config files under :'" + allConfigDirs[DIR_IS_CONFIG].baseDirs[i] + "  * " + allConfigDirs[DIR_IS_CONFIG].dir);
      }
      for(i=0;i< allConfigDirs[DIR_IS_LIB].baseDirs.length;i++) {
        System.out.println("JAR    files under :'" + allConfigDirs[DIR_IS_LIB].baseDirs[i] + "  * " + allConfigDirs[DIR_IS_LIB].dir);
      }
      for(i=0;i< allConfigDirs[DIR_IS_XML].baseDirs.length;i++) {
        System.out.println("XML    files under :'" + allConfigDirs[DIR_IS_XML].baseDirs[i] + "  * " + allConfigDirs[DIR_IS_XML].dir);
      }
      for(i=0;i< allConfigDirs[DIR_IS_OPTION].baseDirs.length;i++) {
        System.out.println("option files under :'" + allConfigDirs[DIR_IS_OPTION].baseDirs[i] + "  * " + allConfigDirs[DIR_IS_OPTION].dir);
      }
    }
    
    // prepare output 
    Properties jposInputProperties = null;
    String jposPropertyfilename = "javapos.config.properties";
    
    // A name ending in javapos.config.properties is read as one file. Any other -ip value is taken
    // as a directory whose immediate subdirectories may each hold such a file;
    // readJavaPOSConfigFiles merges those files.
    if (inputJposPropertyfilename.endsWith(jposPropertyfilename)) {
      jposInputProperties = readJavaPOSConfigFile(inputJposPropertyfilename);
    } else {
      jposInputProperties = readJavaPOSConfigFiles(inputJposPropertyfilename, jposPropertyfilename);
    }
    Utils.doMessage("number of properties are " + (jposInputProperties == null ? 0 : jposInputProperties.size()));
    // Exit code 2 means the input is missing, unreadable or has no properties; in that case
    // nothing is written.
    if (jposInputProperties == null || jposInputProperties.isEmpty()) System.exit(2); 

    jarExcluded = Utils.getCommaList(jposInputProperties.getProperty("jpos.exclude.jar", ""));
    if (jarExcluded.length > 0) Utils.doMessage("Excluding JAR files: "+Utils.getCommaListFromStringArray(jarExcluded));
    xmlExcluded = Utils.getCommaList(jposInputProperties.getProperty("jpos.exclude.xml", ""));
    if (xmlExcluded.length > 0) Utils.doMessage("Excluding XML files: "+Utils.getCommaListFromStringArray(xmlExcluded));
    jarConfigOrder = Utils.getCommaList(jposInputProperties.getProperty("jpos.order.jar", ""));
    if (jarConfigOrder.length > 0) Utils.doMessage("Classpath/jar configuration order: "+Utils.getCommaListFromStringArray(jarConfigOrder));
    
    if (flagVerboseLevel > 1) verboseSystemProperties();
    
    // get all JAR files
    searchJARFiles(jarFileNames,jarExcluded);
    // -j directories are scanned only at their top level. Their JARs are appended after those
    // found under the lib directories.
    for(i=0;i<jarPATH.size();i++) addJars(jarFileNames, jarPATH.elementAt(i), jarExcluded);
    if (flagVerboseLevel > 0) verboseVectorContent(jarFileNames, "Found " + jarFileNames.size() + " JAR files");
    
    // get all binary paths
    searchBinDirectory(binPATH);
    if (flagVerboseLevel > 0) verboseVectorContent(binPATH,"Found "+binPATH.size()+" Binary directories");
    
    // get all config paths
    searchConfigDirectory(configPATH);
    if (flagVerboseLevel > 0) verboseVectorContent(configPATH,"Found "+configPATH.size()+" config directories");

    // get all joption paths
    searchOptionDirectory(optionPATH);
    if (flagVerboseLevel > 0) verboseVectorContent(optionPATH,"Found "+optionPATH.size()+" joption directories");
    
    // search all XML Files
    searchXMLFiles(xmlFileNames,xmlExcluded);
    if (flagVerboseLevel > 0) verboseVectorContent(xmlFileNames,"Found "+xmlFileNames.size()+" XML files");
    // read in all JPOS entries from the XML files
    for(i=0;i<xmlFileNames.size();i++) {
      String fileName = xmlFileNames.elementAt(i);
      if (flagVerboseLevel > 0) Utils.doMessage("adding JposEntries from " + fileName);
      Utils.addJPosEntries(fileName);
    }
    if (flagVerboseLevel> 1){
        Utils.showJposEntries();
        
    }
    
    // do modifications on JPOS entries and save them to the XML file
    Vector<?> relevantJposEntries = modifyJposEntries(takeAllEntries,
                                                      jposInputProperties,
                                                      inputJposPropertyfilename,
                                                      Utils.jposEntries);
    // write relevant entries in output jpos.xml file
    int ret = 0;
    // With -n nothing is written and ret stays 0.
    if (!optionNop) ret = Utils.writeXMLFile(outputXMLFile,relevantJposEntries);
    Utils.doMessage("" + ret + " JPOS XML entries saved to file '"+outputXMLFile+"'"+((optionNop)?"(nothing done)" : ""));

    // This is the directory part of the output XML file, handed to the shell file writer. For
    // example, /etc/opt/javapos/jpos.xml gives /etc/opt/javapos; a bare file name gives the
    // current directory.
    xmlConfigPath = new File(outputXMLFile).getParent();
    if (xmlConfigPath == null) xmlConfigPath = new File("").getAbsolutePath();
    Utils.doMessage(" Writing JPOS environment '" + outputShellFile + "'." + ((optionNop)?"(nothing done)" : ""));
    boolean writeConfigResult = true;
    // Under -n writeConfigResult stays true.
    if (!optionNop) {
      writeConfigResult = Utils.writeConfiguredShellFile(outputShellFile,jarConfigOrder,binPATH,configPATH, jarFileNames, jclConfigurationPath,xmlConfigPath,optionPATH);
    }
    return writeConfigResult;
  }

  void parseOptions(String[] args) {
    String s=null;
    // idx is a one-element array so checkStringOption can advance the shared index past an
    // option's value.
    int [] idx = new int[1];
    idx[0] = 0;
     // Options are applied left to right, so a later option overrides an earlier one of the same
     // kind.
     while ( idx[0] < args.length) {
       if (args[idx[0]].equals("-a"))       {takeAllEntries=true;}
       else if (args[idx[0]].equals("-x64")) {/* already evaluated in doIt() */}
       else if (args[idx[0]].equals("-x86")) {is64Bit=false;}
       else if (args[idx[0]].equals("-v"))  {flagVerboseLevel++;}
       else if (args[idx[0]].equals("-s"))  {flagSilent++;}
       else if (args[idx[0]].equals("-n"))  {optionNop=true;}
       else if ((s=checkStringOption("-j",idx,args))  !=null) {jarPATH.add(s);}
       else if ((s=checkStringOption("-b",idx,args))  !=null) {binPATH.add(s);}
       else if ((s=checkStringOption("-ox",idx,args)) !=null) {outputXMLFile = s;}
       else if ((s=checkStringOption("-os",idx,args)) !=null) {outputShellFile = s;}
       else if ((s=checkStringOption("-ip",idx,args)) !=null) {inputJposPropertyfilename = s;}
       else if ((s=checkStringOption("-jcl",idx,args)) !=null) {jclConfigurationPath = s;}
       else if ((s=checkStringOption("-dpex",idx,args))!=null) {allConfigDirs[DIR_IS_XML].baseDirs = Utils.getCommaList(s);}
       else if ((s=checkStringOption("-dpec",idx,args))!=null) {allConfigDirs[DIR_IS_CONFIG].baseDirs = Utils.getCommaList(s);}
       else if ((s=checkStringOption("-dpel",idx,args))!=null) {allConfigDirs[DIR_IS_LIB].baseDirs = Utils.getCommaList(s);}
       else if ((s=checkStringOption("-dpeb",idx,args))!=null) {allConfigDirs[DIR_IS_BIN].baseDirs = Utils.getCommaList(s);}
       else if ((s=checkStringOption("-dpeo",idx,args))!=null) {allConfigDirs[DIR_IS_OPTION].baseDirs = Utils.getCommaList(s);}
       else if ((s=checkStringOption("-dpe",idx,args))!=null) {
         // All five kinds share this one array. A -dpex, -dpec, -dpel, -dpeb or -dpeo given
         // afterwards replaces only its own slot.
         String[] sa = Utils.getCommaList(s);
         allConfigDirs[DIR_IS_XML].baseDirs = sa;
         allConfigDirs[DIR_IS_CONFIG].baseDirs = sa;
         allConfigDirs[DIR_IS_LIB].baseDirs = sa;
         allConfigDirs[DIR_IS_BIN].baseDirs = sa;
         allConfigDirs[DIR_IS_OPTION].baseDirs = sa;
       }
       else if (args[idx[0]].equals("-?") || args[idx[0]].equals("-h") || args[idx[0]].equals("--help")) {
         for(int j=0;j<HelpText.length;j++) System.out.println(HelpText[j]);
         System.out.println("Default Base path for option -dpe is:\"" + allConfigDirs[DIR_IS_BIN].baseDirs[0] + "\"");
         System.exit(0);
       }
       else {
         // An unknown option prints the help and ends with exit code 0, the same as -h.
         System.out.println("ERROR: unknown option '" + args[idx[0]] + "'");
         for(int j=0;j<HelpText.length;j++) System.out.println(HelpText[j]);
         System.out.println("Default Base path for option -dpe is:\"" +
         allConfigDirs[DIR_IS_BIN].baseDirs[0] + "\"");
         System.exit(0);
         
       }
       idx[0]++;
     }
  }
  
  String checkStringOption(String option,int [] idx,String[] args) {
    int n=option.length();
    String s=null;
    // Only an exact match is accepted here. An attached form such as "-j/opt/x" is not recognised
    // and ends up as an unknown option.
    if (!args[idx[0]].equals(option)) return null;
    // The value is always the next argument. When the option is the last argument, substring(n)
    // yields "", which ends the program with exit code 1.
    if (args[idx[0]].length() == n && idx[0]+1 < args.length ) {
      s = args[++idx[0]];
     } else s = args[idx[0]].substring(n);
     if (s.length() == 0) exitError(1,"illegal use of option '"+option+"'");
    return s;
  }
  
  void initialize(String basePath,String addPostfix,String addConfPath) {
    // On Linux, initialize("/opt", "javapos/", "/etc") gives confBasePath "/etc/opt". The outputs
    // are /etc/opt/javapos/jpos.xml and /etc/opt/javapos/setenv.sh, and the input is
    // /etc/opt/xappl/javapos.config.properties. The postfixes "javapos/bin" and so on are searched
    // under /opt; config is also searched under /etc/opt.
    String confBasePath=((addConfPath != null)? addConfPath : "")+basePath;
    // On Windows no postfix is passed, so subdirectories are searched for plain "bin", "config",
    // "lib", "xml" and "joption".
    if (addPostfix==null) addPostfix="";
    outputXMLFile = confBasePath + "/javapos/jpos.xml";
    outputShellFile =  confBasePath + "/javapos/setenv.sh";
    inputJposPropertyfilename = confBasePath + "/" + APPL_NAME + "/javapos.config.properties";
    allConfigDirs[DIR_IS_BIN]    = new AllDirs(addPostfix + "bin",new String[] {basePath});
    if (addConfPath==null)
      allConfigDirs[DIR_IS_CONFIG] = new AllDirs(addPostfix + "config",new String[] {basePath});
    else
      allConfigDirs[DIR_IS_CONFIG] = new AllDirs(addPostfix + "config",new String[] {basePath,confBasePath});
    allConfigDirs[DIR_IS_LIB]    = new AllDirs(addPostfix + "lib",new String[] {basePath});
    allConfigDirs[DIR_IS_XML]    = new AllDirs(addPostfix + "xml",new String[] {basePath});
    allConfigDirs[DIR_IS_OPTION] = new AllDirs(addPostfix + "joption",new String[] {basePath});
  }
  
  
  /*
   *  reads the JPOS configuration input file into Properties,
   *  returns null if the file cannot be read
   */
   
  static Properties readJavaPOSConfigFile(String fileName) {
    Utils.doMessage("reading input file '" + fileName + "'.");
    Properties p = new Properties();
    try (InputStream is = new FileInputStream(fileName)) {
      p.load(is);
    } catch (IOException | IllegalArgumentException ioe) {
      Utils.doMessage("error reading javapos config file '" + fileName + "' : "+ioe.getMessage());
      return null;
    }
    Utils.doMessage("reading input done.");
    return p;
  }

  /**
   *  @param allJposEntries Vector(JposEntry) all JPOS entries read from the XML files
   *  @return JPOS entries in allJposEntries as given by the relevant entries in jposInputProperties.
   *          Returned name entries depend on the property "jposentry." and "jpos.name.".
   */
  static Vector<JposEntry> modifyJposEntries(boolean takeAllEntries,
                                             Properties jposInputProperties,
                                             String jposInputPropertiesFileName,
                                             Vector<JposEntry> allJposEntries) {
    // The returned vector is new, but the JposEntry objects in it are the ones from allJposEntries
    // and are modified in place.
    Vector<JposEntry> v = new Vector<JposEntry>();
    // With -a, all entries are copied unchanged. No renaming and no jposentry.* changes are
    // applied, and jpos.names is not required.
    if (takeAllEntries) { 
      Utils.doMessage("Saving ALL found XML entries");
      for(int i=0;i<allJposEntries.size();i++) v.add(allJposEntries.elementAt(i));
      return v;
    }
    // get the deposited PosNames as in jpos.config.properties in the entry jpos.names
    String value = jposInputProperties.getProperty("jpos.names","");
    // Exit code 3 is used when jpos.names is missing or empty.
    if (value.length() == 0) {
      Utils.doMessage("error reading javapos config file '" + jposInputPropertiesFileName
           + "' : entry jpos.names not found.");
      System.exit(3);
    }
    String allNewNames[] = Utils.getCommaList(value);
    String allOldNames[] = new String[allNewNames.length];
    // search for the given PosNames and selected the relevant JPOS entries from
    //   all JPOS entries
    Enumeration<JposEntry> E = null;
    for(int i=0;i<allNewNames.length;i++) {
      // A new name without a jpos.name.<new> key leaves allOldNames[i] null, so
      // replaceLogicalNames renames nothing for it.
      allOldNames[i]=jposInputProperties.getProperty("jpos.name."+allNewNames[i],null);
      if (allOldNames[i] == null) {
        Utils.doMessage("error reading javapos config file '" + jposInputPropertiesFileName
            + "' : entry 'jpos.name."+allNewNames[i]+"' not found (ignored).");
        continue;
      }
      E= allJposEntries.elements();
      while (E.hasMoreElements()) {
        JposEntry e = E.nextElement();
        // Only the first entry with this logical name is selected.
        if (e.getLogicalName().equals(allOldNames[i])) {
          v.add(e);
          break;
        }
      }
    }
    // modify JPOS entries according to the properties "jposentry."
    Enumeration E1 = jposInputProperties.propertyNames();
    while (E1.hasMoreElements()) {
      String propertyName = (String)E1.nextElement();
      if (propertyName.startsWith("jposentry.")) {
        String name = propertyName.substring("jposentry.".length());
        // The entry name ends at the first dot, so it cannot contain a dot, while the property
        // name can. For example, "jposentry.POS1.port.name" targets entry "POS1", property
        // "port.name".
        int pos = name.indexOf('.');
        if (pos < 0) continue; // JPOS entry has not the right format "jposentry."
        String nameOfEntry = name.substring(0, pos);
        String nameOfProperty = name.substring(pos + 1);
        String newPropertyValue = jposInputProperties.getProperty(propertyName,""); 
        E = v.elements();
        while (E.hasMoreElements()) {
          JposEntry e = E.nextElement();
          if (e.getLogicalName().equals(nameOfEntry)) {
            if (e.hasPropertyWithName(nameOfProperty)){
                e.modifyPropertyValue(nameOfProperty, newPropertyValue);
            }
            else{
                e.addProperty(nameOfProperty, newPropertyValue);
            }
          }
        }
      }
    }
    
    // modify JPOS names according to the properties "jpos.names". If a vector (v) contains
    // an jpos entry with a name matching the old name, the matching name will be overwritten by the new name
    replaceLogicalNames(v, allNewNames, allOldNames);
     
    // modify JPOS entries again according to the properties "jposentry.", now matched against the new names
    E1 = jposInputProperties.propertyNames();
    while (E1.hasMoreElements()) {
      String propertyName = (String)E1.nextElement();
      if (propertyName.startsWith("jposentry.")) {
        String name = propertyName.substring("jposentry.".length());
        int pos = name.indexOf('.');
        if (pos < 0) continue; // JPOS entry has not the right format "jposentry."
        String nameOfEntry = name.substring(0, pos);
        String nameOfProperty = name.substring(pos + 1);
        String newPropertyValue = jposInputProperties.getProperty(propertyName,""); 
        E = v.elements();
        while (E.hasMoreElements()) {
          JposEntry e = E.nextElement();
          if (e.getLogicalName().equals(nameOfEntry)) {
            if (e.hasPropertyWithName(nameOfProperty)){
                e.modifyPropertyValue(nameOfProperty, newPropertyValue);
            }
            else{
                e.addProperty(nameOfProperty, newPropertyValue);
            }
          }
        }
      }
    }            
    return v;
  }

    private static void replaceLogicalNames(Vector<JposEntry> v, String[] allNewNames, String[] allOldNames) 
    {
        for (int n = 0; n < allNewNames.length; n++) 
        {
            for (Enumeration<JposEntry> jposEntries = v.elements(); jposEntries.hasMoreElements(); ) 
            {
                JposEntry entry = jposEntries.nextElement();
                // allOldNames[n] may be null, and equals(null) is false, so that name renames
                // nothing. Entries already renamed stay in v and are still compared for later
                // names.
                if (entry.getLogicalName().equals(allOldNames[n])) 
                {
                    // The logical name is changed through the "logicalName" property.
                    entry.modifyPropertyValue("logicalName", allNewNames[n]);
                    break;
                }
            }
        }
    }
  /*
   * search in a given baseDirectory for subdirectories
   *   - the directories having the given postFix
   *   - and, if withSubDirs is set, all subdirectories of those found directories
   */
  static int searchDirectoryHelper(String baseDirectory,
                                   Vector<String> v,
                                   String postFix,
                                   boolean withSubDirs)
  {
    // list() returns null when baseDirectory does not exist or is not a directory, which counts as
    // zero finds.
    String names[] = (new File(baseDirectory)).list();
    int num=0;
    if (names == null) return num;
    // v may already hold directories from earlier base directories. Those were traversed by their
    // own call and must not be traversed again.
    int firstNew = v.size();
    for(int i=0;i<names.length;i++)
    {
        File f = new File(baseDirectory + File.separator + names[i]);
        if (f.isDirectory()) {
            // Only immediate children of baseDirectory are looked at. For example, base "/opt",
            // child "acme" and postFix "javapos/lib" give "/opt/acme/javapos/lib".
            String path = baseDirectory+File.separator+names[i]+File.separator+postFix;
            if (flagVerboseLevel > 2) System.out.println("\t\t:VERBOSE3: searchDirectoryHelper(): directory is: "+path);
            File f2 = new File(path);
            if (f2.isDirectory()) {
                v.add(path);
                num++;
            }
        }
    }
    if (withSubDirs) {
        // only the directories found in this call; traverseDirectory already descends recursively
        int lastNew = v.size();
        // lastNew is fixed before the loop because traverseDirectory appends to v. Reading
        // v.size() on each step would traverse the appended subdirectories a second time.
        for(int i=firstNew;i<lastNew;i++) num += traverseDirectory(v,v.elementAt(i));
    }
    return num;
  }
  
  private static int traverseDirectory(Vector<String> v,String path)
  {
    String names[] = (new File(path)).list();
    int num=0;
    if (names == null) return num;
    for(int i=0;i<names.length;i++)
    {
      // The walk is depth first: each directory is added before its own subdirectories. The
      // starting path itself is not added.
      String newpath = path+File.separator+names[i];
      if ((new File (newpath)).isDirectory()) {
        v.add(newpath);
        num++;
        num+=traverseDirectory(v,newpath);
      }
    }
    return num;
  }

  /*
   * searches the binary directories where 
   *   allConfigDirs[DIR_IS_BIN].dir is assumed as postfix e.g. <cname>/javapos/bin
   */
  static int searchBinDirectory(Vector<String> v)
  {
    int numDirectories = 0;
    for(int i=0;i< allConfigDirs[DIR_IS_BIN].baseDirs.length;i++) {
      numDirectories +=
          searchDirectoryHelper(allConfigDirs[DIR_IS_BIN].baseDirs[i],v, allConfigDirs[DIR_IS_BIN].dir,false);
    }
   return numDirectories;
  }
  
  /*
   * searches the config directories where 
   *   allConfigDirs[DIR_IS_CONFIG].dir is assumed as postfix e.g. <cname>/javapos/config
   */
  static int searchConfigDirectory(Vector<String> v)
  {
    int numDirectories = 0;
      for(int i=0;i< allConfigDirs[DIR_IS_CONFIG].baseDirs.length;i++) {
        numDirectories +=
            searchDirectoryHelper(allConfigDirs[DIR_IS_CONFIG].baseDirs[i],v,allConfigDirs[DIR_IS_CONFIG].dir,false);
      }
    return numDirectories;
  }
  
  /*
   * searches the joption directories where 
   *   allConfigDirs[DIR_IS_OPTION].dir is assumed as postfix e.g. <cname>/javapos/joption
   */
  static int searchOptionDirectory(Vector<String> v)
  {
    int numDirectories = 0;
    for(int i=0;i< allConfigDirs[DIR_IS_OPTION].baseDirs.length;i++) {
      numDirectories +=
          searchDirectoryHelper(allConfigDirs[DIR_IS_OPTION].baseDirs[i],v, allConfigDirs[DIR_IS_OPTION].dir,false);
    }
    return numDirectories;
  }

  /**
   * searchJARFiles.
   * @param v Vector where to store the found jar names.
   * @param excludedJars  String[] the excluded jar patterns.
   * @return number of added jar files
   * search in allConfigDirs[DIR_IS_LIB].baseDirs for subdirectories with a name of allConfigDirs[DIR_IS_LIB].dir 
   * search in each found directory for JAR files .
   */
  private static int searchJARFiles(Vector<String> v,String[] excludedJars) {
    int num  = 0;
    int numDirectories = 0;
    Vector<String> directories = new Vector<String>();
    int i=0;
    
    // prepare additional directories as in allConfigDirs[DIR_IS_LIB]
    for (i=0; i< allConfigDirs[DIR_IS_LIB].baseDirs.length; i++) {
      Utils.doMessage("TAEST dir is " + allConfigDirs[DIR_IS_LIB].baseDirs[i]);
      // Only the lib search descends into subdirectories; bin, config and XML directories are
      // taken at one level.
      numDirectories +=
          searchDirectoryHelper(allConfigDirs[DIR_IS_LIB].baseDirs[i],directories,allConfigDirs[DIR_IS_LIB].dir,true);
      Utils.doMessage("Number of serched directories is " + numDirectories);
    }
    for(i=0;i<directories.size();i++) {
      num += addJars(v,directories.elementAt(i),excludedJars);
    }
    
    return num;
  }

  /**
   * addJars.
   * @param jarNames Vector where to store the found jar names.
   * @param directory String the directory where jar files shall be searched for.
   * @param excludedJARs String[] the excluded jar filename patterns 
   * @return the number of found JAR files
   * Scan all entries of a directory and add an entry if it is the name of a JAR file.
   */
  static int addJars(Vector jarNames,String directory,String[] excludedJARs) {
    int num = 0;
    String names[] = (new File(directory)).list();
    if (names == null) return num;
    for(int i=0;i<names.length;i++) {
      // Suffixes are matched case-sensitively, and exclusions are tested against the bare file
      // name, not the path. File.list gives no guaranteed order, so the order of the collected
      // names follows the file system.
      if ((names[i].endsWith(".jar") || names[i].endsWith(".zip")) && !Utils.fileNameMatches(names[i],excludedJARs)) {
        num++;
        jarNames.addElement(directory + File.separator + names[i]);
      }
    }
    return num;
  }

  /**
   * searchXMLFiles.
   * @param v Vector where to store the found xml names.
   * @param excludedXMLs  String[] the excluded xml patterns.
   * @return number of added xml files
   * search in allConfigDirs[DIR_IS_XML].baseDirs for subdirectories with a name of allConfigDirs[DIR_IS_XML].dir 
   * search in each found directory for XML files .
   */
  private static int searchXMLFiles(Vector v,String[] excludedXMLs) {
    int num  = 0;
    int numDirectories = 0;
    Vector<String> directories = new Vector<String>();
    int i=0;
    
    // prepare additional directories as in allConfigDirs[DIR_IS_XML]
    for (i=0; i< allConfigDirs[DIR_IS_XML].baseDirs.length; i++) {
      numDirectories +=
          searchDirectoryHelper(allConfigDirs[DIR_IS_XML].baseDirs[i],directories, allConfigDirs[DIR_IS_XML].dir, false);
    }
    for(i=0;i<directories.size();i++) {
      num += addXmls(v,directories.elementAt(i),excludedXMLs);
    }
    return num;
  }

  /**
   * addXmls.
   * @param xmlNames Vector where to store the found xml names.
   * @param directory String the directory which would be scanned for xml files.
   * @param excludedXMLs  String[] the excluded xmlnames patterns.
   * @return number of added xml files
   * search in the given directory for all xml files. 
   */
  static int addXmls(Vector xmlNames,String directory,String[] excludedXMLs) {
    int num = 0;
    String names[] = (new File(directory)).list();
    if (names == null) return num;
    for(int i=0;i<names.length;i++) {
      // Only names ending in lower-case ".xml" are taken.
      if (names[i].endsWith(".xml") && !Utils.fileNameMatches(names[i],excludedXMLs)) {
        num++;
        xmlNames.addElement(directory + File.separator + names[i]);
        Utils.doMessage("Added elemet " + directory + File.separator + names[i]);
      }
    }
    return num;
  }

  static void verboseVectorContent(Vector v,String headerText) {
    Utils.doMessage(headerText);
    // Level 1 prints only the header; the items need -v given twice.
    if (flagVerboseLevel < 2) return;
    for(int i=0; i<v.size(); i++)
      Utils.doMessage("  #" + (i+1)+ " " + v.elementAt(i));
  }
  
  /**
   * verboseSystemProperties  
   * show all found system properties
   */
  static void verboseSystemProperties() {
    Properties P = System.getProperties();
    Enumeration E = P.propertyNames();
    while (E.hasMoreElements()) {
        String propertyName = (String) E.nextElement();
        Utils.doMessage(" property name=" + propertyName+"="+P.getProperty(propertyName));
    }
  }
  /**
 * Sucht im Basisverzeichnis nach Verzeichnissen und diese durchsuchen nach
 * einer angegebenen Datei. Der angeforderte Inhalt der Datei wird gespeichert.
 *
 * @param baseDirectory: String: Verzeichnis, in dem gesucht wird
 * @param fileName: String: zu suchender Dateiname
 * @return properties: Properties: gefundene Properties
 */
    private static Properties collectJposConfigProperties(String baseDirectory, String fileName,
            Vector<String> collectedJposConfigurationNames, Vector<String> collectedJposConfigurationEntries) {
        Properties collectedProperties = new Properties();
        Utils.doMessage("start scanning subdirectories below the dictory: \"" + baseDirectory + "\" for input files: \"" + fileName + "\"."); 
        File namesAndFiles[] = (new File(baseDirectory)).listFiles();
        if (namesAndFiles == null) return null;
        for (File dName : namesAndFiles) {
            if (dName.isDirectory()) {
                Utils.doMessage("scanning directory " + dName);
                // Test: javapos.config.properties vorhanden?
                String readfileName = dName + File.separator + fileName;
                File readFile = new File(readfileName);
                if (readFile.exists()) {
                    Properties foundProperties = readJavaPOSConfigFile(readfileName);
                    if (foundProperties == null) return null;
                    Enumeration<Object> props = foundProperties.elements();
                    while (props.hasMoreElements()) {
                        System.out.println(props.nextElement());
                    }
                    // Map.Entry.toString of a Properties entry gives "key=value", so the tests
                    // below match on the key prefix and split at the first '='. Only jpos.names,
                    // jpos.name.* and jposentry.* keys reach collectedProperties; other keys in
                    // these files, such as jpos.exclude.jar or jpos.order.jar, are not copied.
                    for (Map.Entry<Object, Object> entry : foundProperties.entrySet()) {
                        String entryElement = entry.toString();
                        // This test must come before the jpos.name test, because "jpos.names=..."
                        // also starts with "jpos.name".
                        if (entryElement.startsWith("jpos.names")) {
                            // "jpos.names." has the same length as "jpos.names=", so this cuts off
                            // both the key and the '='. For example, "jpos.names=POS1,POS2" gives
                            // "POS1,POS2".
                            String names = entryElement.substring("jpos.names.".length());
                            String[] jposConfigurationNames = Utils.getCommaList(names);
                            for (String jposConfigurationName : jposConfigurationNames) {
                                // A name listed by several files is kept once. The first file
                                // scanned wins, and later files only log a warning.
                                if (isJposConfigurationNameCollected(collectedJposConfigurationNames,
                                        jposConfigurationName)) {
                                    Utils.doMessage(
                                            "Warning: redundant jpos.names entry " + jposConfigurationName
                                                    + " found in " + dName + "!");
                                } else {
                                    collectedJposConfigurationNames.add(jposConfigurationName);
                                    Utils.doMessage("Add jposConfigurationName(s) \"" + jposConfigurationName + "\" to "
                                            + "\"jpos.names\"");
                                }
                            }
                            continue;
                        } else if (entryElement.startsWith("jpos.name")) {
                            String name = entryElement.substring("jpos.name.".length());
                            collectedJposConfigurationEntries.add(name);
                            Utils.doMessage("Add jposConfigurationName    " + entryElement);
                            int pos = entryElement.indexOf('=');
                            if (pos < 0) {
                                continue; 
                            }
                            // The split is at the first '=', so a value may itself contain '='.
                            // For example, "jpos.name.POS1=Printer" stores key "jpos.name.POS1"
                            // with value "Printer". A key set by more than one file keeps the
                            // value from the last file scanned, and listFiles gives no guaranteed
                            // order.
                            String nameOfEntry    = entryElement.substring(0,pos);
                            String nameOfProperty = entryElement.substring(pos+1);
                            collectedProperties.setProperty(nameOfEntry, nameOfProperty);
                        }
                        if (entryElement.startsWith("jposentry")) {
                            collectedJposConfigurationEntries.add(entryElement);

                            int pos = entryElement.indexOf('=');
                            if (pos < 0) {
                                continue; 
                            }
                            String nameOfEntry    = entryElement.substring(0,pos);
                            String nameOfProperty = entryElement.substring(pos+1);
                            collectedProperties.setProperty(nameOfEntry, nameOfProperty);
                        }
                    }
                }
            }
        }
        collectedProperties.setProperty("jpos.names",
                Utils.getCommaListFromStringArray(collectedJposConfigurationNames.toArray(new String[0])));

        return collectedProperties;
    }

    /*
     * Liest die JavaPOS-Dateien ein, die im Verzeichnis baseDirectory in Unterverzeichnissen liegen
     * 
     */
    static Properties readJavaPOSConfigFiles(String baseDirectory, String fileName) {
        Vector<String> collectedJposConfigurationNames = new Vector<String>();
        Vector<String> collectedJposConfigurationEntries = new Vector<String>();
        return collectJposConfigProperties(baseDirectory, fileName, collectedJposConfigurationNames,collectedJposConfigurationEntries);  
    }

    
    private static boolean isJposConfigurationNameCollected(Vector<String> collectedJposConfigurationNames, String jposConfigurationName) {
        for (String collectedJposConfigurationName : collectedJposConfigurationNames) {
            if (collectedJposConfigurationName.equals(jposConfigurationName)) {
                return true;
            }
        }
        return false;
    }

  static final String[] HelpText = {
      "JavaPOS Configurator : $Revision: 22464 $",
      "The JavaPOS configurator ",
      "    1. reads in all JavaPOS XML files and created a summarized XML file for",
      "        usage with a POSappication. Usually the output XML file is /etc/opt/javapos/jpos.xml",
      "        the XML files need to be located under /opt/<cname>/javapos/xml",
      "    2. adds config directories with possible properties files from ",
      "        /opt/<cname>/javapos/config and /etc/opt/<cname>/javapos/config",
      "       to the CLASSPATH in the output file",
      "    3. reads in all names of JAR files located under /opt/<cname>/javapos/lib and",
      "        creates a sentenv.sh file containing a CLASSPATH set by the found entries.",
      "    4. checks for binary directories under /opt/<cname>/javapos/bin and",
      "        creates a sentenv.sh file containing a PATH and LD_LIBRARY_PATH extension as found",
      "        in the file system.",
      "    5. adds joption directories with possible JavaVM options from /opt/<cname>/javapos/joption",
      "       to the calling arguments into the output file ",
      "    Calling option:",
      "    -j <path>          to add additional paths where to collect all JAR files.",
      "    -b <path>          to add additional binary paths where to search for binaries.",
      "    -jcl <path>        path to jcl configuration (jpos.properties) added in front of generated CLASSPATH",
      "    -ox <filename>     to set the output jpos.xml file name.",
      "    -os <filename>     to set the output setenv.sh file name.",
      "    -ip <filename>     to set the input properties javapos.config.properties.",
      "    -n                 do nothing just show what would be done...",
      "    -a                 do not read the input proerties but collect all JposEntries.",
      "    -v                 add verbose output.",
      "    -s                 no output (silent).",
      "    -h                 show help output.",
      "    -x64               to generate for 64 BIT OS.",
      "    For path names use / as directory separator.",
      "    Additional options are (in case the default PATH names shall not be used):",
      "    -dpe <path>   define base path for all, xml, config, lib, binary and joption, e.g. /opt ",
      "    -dpe[x|c|l|b|o]  <path>   define base path for specified , xml, config, lib, binary",
      "             and joption, e.g. -dpec /opt,/etc/opt  ",
      "             multiple paths have to be separated by a comma..",
      "    The input properties file contains the following entries:",
      "            jpos.names=<comma separates list of new opennames>",
      "            jpos.name.<newopenname1>=<original openname1>",
      "            jpos.name.<newopenname2>=<original openname2>",
      "            ...",
      "            jposentry.<original opennameX>.<property value>=<replaced property value>",
      "            ...",
      "            # list of excluded jars: list of filenames (without path) or patterns",
      "            # as pattern the usual pattern of Java Class java.util.regex.Pattern is used",
      "            # Note: a used backslash has to be duplicated since read in as properties file",
      "            # eg. \"jpos[0-9]*\\\\.jar\" matches to jpos112.jar, jpos123.jar jpos12.jar",
      "            jpos.exclude.jar=<comma separated list of names or patterns>",
      "            # list of excluded jars: list of filenames (without path) or patterns",
      "            jpos.exclude.xml=<comma separated list of names or patterns>",
      ""
  };

}
