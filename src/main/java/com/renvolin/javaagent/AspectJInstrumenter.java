/*
 * Weaves AspectJ aspects from configured library jars into classes as they are loaded, and returns
 * rewritten bytecode for each request. The constructor builds a weaver over the system class path
 * plus extra jars. It tries each configured aspect-jar group until one yields a weaver; if none
 * does, every later call does nothing. hookClass pushes the class into the shared BCEL world, runs
 * the weaver on a one-class provider, then pops the class again, all under the instance lock. A
 * nested message handler turns weaver errors into exceptions, and the set of classes that grew
 * during weaving is used to explain later subclasses that were not woven.
 */
package com.renvolin.javaagent;

import com.renvolin.util.Debug;
import com.renvolin.util.GenericLog;
import com.renvolin.util.JavaClassHelper;
import com.renvolin.util.Log;
import com.renvolin.util.PropertyFile;
import com.renvolin.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.util.ClassPath;
import org.aspectj.bridge.AbortException;
import org.aspectj.bridge.IMessage;
import org.aspectj.bridge.IMessageHandler;
import org.aspectj.weaver.IClassFileProvider;
import org.aspectj.weaver.IWeaveRequestor;
import org.aspectj.weaver.bcel.BcelObjectType;
import org.aspectj.weaver.bcel.BcelWeaver;
import org.aspectj.weaver.bcel.UnwovenClassFile;

class AspectJInstrumenter implements Instrumenter {

    private final static String LOG_TAG = "AspectJInstrumenter";

    /**
     * Read once when the class loads, and also consulted by the nested message handler.
     */
    public static boolean _trace =
        PropertyFile.getBoolean("AspectJInstrumenter.Trace", false);

    private final InstrumenterHelper _instHelper;
    private final JavaClassHelper javaClassHelper = JavaClassHelper.getInstance();

    /**
     * Created by createWeaver and shared by every hookClass call; its per-class push and pop state
     * is why weaving runs inside a synchronized block.
     */
    private FakeBcelWorld _bcelWorld;
    /**
     * Names of classes whose woven bytecode came out longer than the input; hookClass reads it
     * only to label a later non-woven class whose superclass is in it.
     */
    private final Set _wovenClassSet = Collections.synchronizedSet(new HashSet());
    private BcelWeaver _weaver;
    /**
     * True only after a weaver was built and a helper was supplied; when false, parseClass and
     * hookClass return at once.
     */
    private boolean _enabled;
    /**
     * Counts of parse and hook requests seen while enabled, passed to the world's statistics log
     * after each weave.
     */
    private int _parsed;
    private int _woven;

    AspectJInstrumenter(InstrumenterHelper instHelper) {
        _instHelper = instHelper;
        BcelWeaver weaver = null;
        // Holds only the file names of system class path entries, so a condition such as x.jar
        // matches that jar in any directory.
        List systemClassPathJarList = new ArrayList();
        // Full paths handed to the weaver's world: the system class path first, then jars found in
        // lib/classpath.
        List classPathList = new ArrayList();
        try {
            int i = 0;
            final String classPath = ClassPath.getClassPath();
            final String delim = System.getProperty("path.separator");
            final StringTokenizer st = new StringTokenizer(classPath, delim);
            while (st.hasMoreTokens()) {
                final String path = st.nextToken();
                if (_trace) {
                    Debug.info.msg(LOG_TAG, "ClassPath[", i++, "] = ", path);
                }
                classPathList.add(path);
                systemClassPathJarList.add( new File(path).getName());
            }
            
            // Entries are separated by ';' and each is a ','-separated jar group, optionally
            // prefixed by a condition jar and '?'; for example "x.jar?a.jar,b.jar;c.jar" tries
            // a.jar with b.jar only if x.jar is on the system class path, and otherwise, or if
            // that group fails, tries c.jar.
            final String aspectJarPropName = "AspectJInstrumenter.AspectJarFile";
            final String aspectJarProperty = PropertyFile.getString(aspectJarPropName, null);

            // Without this property no weaver is built, so the instrumenter ends up disabled
            // below.
            if (aspectJarProperty == null) {
                Log.err.msg(LOG_TAG, "Required property not defined: ",
                        aspectJarPropName);
            } else {
                final File libDir = new File(PropertyFile.getHome() + File.separator + "lib");
                if (!libDir.isDirectory()) {

                }
                else {

                }

                // add jar files in sub dir "classpath" to the Aspect/J class path
                File aspectClassDir = new File(libDir, "classpath");
                // Every .jar listed there joins the class path for all groups tried below; entries
                // without that suffix are only logged.
                if (aspectClassDir.exists() && aspectClassDir.isDirectory()) {
                    String[] jarfiles = aspectClassDir.list();
                    if (jarfiles.length == 0) {
                        Log.warn.msg(LOG_TAG, "Directory exists but is empty: ", aspectClassDir.getPath());
                    }
                    for (int k = 0; k < jarfiles.length; k++) {
                        File jarFile = new File(aspectClassDir, jarfiles[k]);
                        String jarPath = jarFile.getPath();
                        if (!jarFile.exists()) {
                            Log.info.msg(LOG_TAG, jarPath, " not found");
                        } else if (!jarPath.endsWith(".jar")) {
                            Log.info.msg(LOG_TAG, jarPath, " not a .jar file");
                        } else {
                            Log.info.msg(LOG_TAG, "adding ", jarPath,
                                    " to Aspect/J class path");
                            classPathList.add(jarPath);
                        }
                    }
                }
                else {
                    Log.info.msg(LOG_TAG, aspectClassDir.getPath(), " no directory found");
                }

                // add particular jar files from lib dir
                final List aspectJarListOfLists = Util.stringToList(aspectJarProperty, ";");

                for (int k = 0; k < aspectJarListOfLists.size(); k++) {
                    final String aspectJarListStr;
                    final String aspectJarDesc = (String) aspectJarListOfLists.get(k);
                    final int condIdx = aspectJarDesc.indexOf("?");
                    // The '?' must come after the first character, so an entry starting with '?'
                    // is taken whole as the jar list.
                    if (condIdx > 0) {
                        final String condition =
                            aspectJarDesc.substring(0, condIdx);

                        aspectJarListStr = aspectJarDesc.substring(condIdx + 1);
                        // Compares against bare file names, so the condition must be the jar name
                        // without any directory.
                        if (!systemClassPathJarList.contains(condition)) {
                            Log.warn.msg(LOG_TAG, "createWeaver: ", condition,
                                    " not in system class path, skipping ", aspectJarListStr);
                            continue;
                        }

                    }
                    else {
                        aspectJarListStr = aspectJarDesc;
                    }

                    // Groups are tried in order and the first one that yields a weaver wins; a
                    // group with any missing jar returns null and the next group is tried.
                    weaver = createWeaver(classPathList, 
                                          aspectJarListStr, 
                                          libDir);
                    if (weaver != null) {
                        _enabled = true;
                        break;
                    }
                }

            }

        } catch (Throwable th) {
            // Any failure while reading the class path or properties leaves the weaver null, which
            // disables the instrumenter instead of ending construction with an exception.
            Log.recordException(th, LOG_TAG);
        }
        _weaver = weaver;
        // A missing helper disables instrumentation even when a weaver was built.
        if ((_instHelper == null) || (_weaver == null)) {
            _enabled = false;
        }
        if (!_enabled) {
            Log.warn.msg(LOG_TAG, "disabled");
        }
    }

    public boolean isTrace() {
        return _trace;
    }

    /**
     * Asks the caller to parse each class into a JavaClass, since hookClass rejects requests whose
     * javaClass is null.
     */
    public boolean needsJavaClass() {
        return true;
    }

    public void registerClass(String className, JavaClass javaClass) {
        if (!_enabled) {
            return;
        }
    }

    /**
     * Only counts requests for the statistics log; no weaving state changes here.
     */
    public void parseClass(InstrumentationRequest request, String loaderDesc) {
        if (_trace) {
            Debug.info.msg(LOG_TAG, "parseClass: ", request.className, " ",
                    request.classCodeID);
        }
        if (!_enabled) {
            return;
        }
        // Counted under the lock that hookClass counts and logs under.
        synchronized (this) {
            _parsed++;
        }
    }

    /**
     * Returns null when disabled or when no parsed class was supplied, the original bytes when
     * weaving fails, and otherwise the weaver's output, which may be no larger than the input.
     */
    public byte[] hookClass(InstrumentationRequest request, 
                            LoaderHelper loadHelper) 
    {

        if (!_enabled) {
            return null;
        }

        long before = System.currentTimeMillis();

        final String className = request.className;
        final JavaClass javaClass = request.javaClass;
        if (javaClass == null) {
            Log.err.msg(LOG_TAG, "hookClass: null JavaClass for ", className, " ", request.classCodeID);
            return null;
        }
        byte bytecode[] = request.bytecode;
        final String loaderDesc = loadHelper.getLoaderDesc();
        if (_trace) {
            Debug.info.msg(LOG_TAG, "hookClass: ", className, " ", request.classCodeID);
        }
        byte newbytecode[] = null;
        BcelObjectType bcelObjectType;

        // The world and weaver are shared per instance, so only one class is woven at a time; the
        // push makes this class resolvable while the weaver runs.
        synchronized (this) {

            bcelObjectType = _bcelWorld.pushClassToWeave(className, 
                                                         javaClass, 
                                                         loadHelper);

            try {
                // Wraps just this class; the provider also registers it as a source type in the
                // world.
                final ClassFileProvider cfp =
                        new ClassFileProvider(className, bytecode);
                _weaver.weave(cfp);
                // If the weaver never delivered a result, getBytes throws a NullPointerException,
                // which the catch below records, leaving newbytecode null.
                newbytecode = cfp.getBytes();
            } catch (Throwable th) {
                Log.recordException(th, className);
            } finally {
                // Runs even when weaving throws, including the AbortException raised by the
                // message handler, so the pushed class is always popped.
                _bcelWorld.popWovenClass(className, bcelObjectType);
            }
        }
        synchronized (this) {
            _woven++;
            _bcelWorld.logStats(_parsed, _woven);
        }
        // A failed weave falls back to the unmodified bytecode so the class still loads.
        if (newbytecode == null) {
            Log.err.msg(LOG_TAG, "weaveClass: weave error: ", 
                        className, " ", request.classCodeID, " ", loaderDesc);
            return bytecode;
        } else {
            long after = System.currentTimeMillis();
            final int oldLen = bytecode.length;
            final int newLen = newbytecode.length;
            // Growth in length is taken as the sign that advice was woven; for example 1200 bytes
            // in and 1850 out records the class, while 1200 in and 1200 out is logged as not
            // woven.
            if (newLen > oldLen) {
                Log.info.msg(LOG_TAG, "weaveClass: weaved " 
                        + className
                        + " elapsed " + (int) (after - before) + "ms " +
                        oldLen + "/" + newLen + " " +
                        request.propFileRule + " " +
                        loaderDesc);
                _wovenClassSet.add(className);
            } 
            else {
                final String propFileRule = request.propFileRule;
                String wovenSuperclass = null;
                // Only for rules without '@' is the superclass checked, so a class whose parent
                // was woven earlier is logged with that parent's name.
                if (propFileRule.indexOf('@') == -1) {
                    // report a superclass that has already been woven
                    wovenSuperclass = javaClass.getSuperclassName();
                    if (!_wovenClassSet.contains(wovenSuperclass)) {
                        wovenSuperclass = null;
                    }
                }
                if (wovenSuperclass != null) {
                    Log.info.msg(LOG_TAG, "weaveClass: not weaved: ",
                            className, " ", request.classCodeID,
                            "  ",
                            propFileRule, " ", loaderDesc, " woven superClass: ",
                            wovenSuperclass);
                }
                else {
                        Log.info.msg(LOG_TAG, "weaveClass: not weaved: ",
                            className, "  ", request.classCodeID, " ",
                            propFileRule, " ", loaderDesc,
                            ((javaClass.isAbstract())?" isAbstract":""));
                    }
            }
        }
        return newbytecode;
    }

    /**
     * Merges the helper's argument classes into its referenced-class set, adding each one that is
     * absent while the inspected class name does not start with "java.", and returns that same
     * set.
     */
    private SortedSet getReferencedClasses(final String className, 
                                           final JavaClass javaClass)
    {
        final SortedSet refClassSet = javaClassHelper.getReferencedClasses(className, javaClass);

        final SortedSet argClassSet = javaClassHelper.getArgumentClasses(className, javaClass);
        final Iterator it = argClassSet.iterator();
        while (it.hasNext()) {
            final String argClassName = (String)it.next();
            if (!refClassSet.contains(argClassName) && !className.startsWith("java.")) {
                Debug.info.msg(LOG_TAG, "getReferencedClasses: ", className, " adding argClass ", argClassName);
                refClassSet.add(argClassName);
            }
        }
        
        return refClassSet;
    }
    
    /**
     * Returns null if any jar of the group is missing from libDir or fails to load, or if building
     * the world or preparing the weaver throws; because the constructor stops at the first
     * success, the _bcelWorld left in use is the one built alongside the returned weaver.
     */
    private BcelWeaver createWeaver(List classPathList,
                                    String jarListStr,
                                    File libDir) 
    {
        Log.info.msg(LOG_TAG, "createWeaver: trying ", jarListStr);
        final List aspectList = new ArrayList();
        int errs = 0;

        final List jarNameList = Util.stringToList(jarListStr, ",");

        for (int k = 0; k < jarNameList.size(); k++) 
        {
            final String aspectJarName = (String) jarNameList.get(k);
            final File aspectJar = new File(libDir, aspectJarName);
            if (!aspectJar.exists()) {
                Log.err.msg(LOG_TAG, "createWeaver: aspect jar file not found: ", 
                            aspectJarName);
                errs++;
            } 
            else {
                aspectList.add(aspectJar.getPath());
            }
        }
        // One missing jar rejects the whole group, so a partial aspect set from that group is
        // never used.
        if (errs > 0) {
            return null;
        }

        BcelWeaver weaver = null;
        try {

            if (_trace) {
                Debug.info.msg(LOG_TAG, "classPath=\"", classPathList.toString(),
                        "\"");
            }
            _bcelWorld = new FakeBcelWorld(classPathList, new MessageHandler());
            _bcelWorld.setXnoInline(false);
            _bcelWorld.getLint().loadDefaultProperties();
            weaver = new BcelWeaver(_bcelWorld);
            Log.info.msg(LOG_TAG, "aspectLibs(", aspectList.toString(), ")");
            for (int k = 0; k < aspectList.size(); k++) {
                final String lib = (String) aspectList.get(k);
                final File libFile = new File(lib);
                // Non-jar entries are skipped, with messages only in trace mode. A jar that fails to
                // load rejects the group, as a missing one does, so the next group is tried.
                if (libFile.isFile() && lib.endsWith(".jar")) {
                    try {
                        if (_trace) {
                            Debug.info.msg(LOG_TAG, "adding aspect '", lib, "' to weaver");
                        }
                        weaver.addLibraryJarFile(libFile);
                    } catch (IOException ioEx) {
                        Log.warn.msg(LOG_TAG, "Warning - could not load aspect path entry ",
                                lib, " : ", ioEx.toString());
                        return null;
                    }
                } else {
                    if (_trace) {
                        Debug.warn.msg(LOG_TAG, "Warning - ignoring aspect path entry: ", lib);
                    }
                }
            }

            // Runs after every library jar is added; only a weaver that gets through this call is
            // returned.
            weaver.prepareForWeave();
            Log.info.msg(LOG_TAG, "createWeaver: using: ", jarListStr);
            return weaver;
        } catch (Throwable th) {
            Log.recordException(th, LOG_TAG);
            Log.warn.msg(LOG_TAG, "createWeaver: adaptor creation failed with ", jarListStr);
            if (_trace) {
                Debug.recordException(th, LOG_TAG);
            }
            return null;
        }

    }

    /**
     * Receives the weaver's messages: error, fail and abort kinds become AbortException, which
     * unwinds out of weave into the caller's catch, while other kinds that are not ignored are
     * logged.
     */
    private class MessageHandler implements IMessageHandler {

        public boolean handleMessage(IMessage message) throws AbortException {
            final IMessage.Kind kind = message.getKind();

            if (AspectJInstrumenter._trace) {
                Debug.info.msg(LOG_TAG, "handleMessage: ", kind.toString(), " ",
                        message.getMessage());
            }

            if (!isIgnoring(kind)) {

                String sourceLocation = "";
                if (message.getSourceLocation() != null) {
                    sourceLocation = message.getSourceLocation().toString();
                }

                if (kind == IMessage.ERROR || 
                    kind == IMessage.FAIL || 
                    kind == IMessage.ABORT) 
                {
                    throw new AbortException(message);
                }

                // logging 

                GenericLog log = Debug.warn;
                // WARNING messages go to the error log, WEAVEINFO to the info log, and kinds
                // without a branch to debug warnings.
                if (kind == IMessage.WARNING) {
                    log = Log.err;
                } else if (kind == IMessage.INFO) {
                    log = Log.warn;
                } else if (kind == IMessage.WEAVEINFO) {
                    log = Log.info;
                } else if (kind == IMessage.DEBUG) {
                    log = Debug.info;
                }
                String msgText = message.getMessage();
                // Xlint lint messages are logged at info level whatever their kind.
                if (msgText.indexOf("Xlint:") >= 0) {
                    log = Log.info;
                }
                log.msg(LOG_TAG, sourceLocation, ": ", msgText);
            }
            // Returns true for every message that does not abort, including ignored ones.
            return true; // we handled this message
        }

        /**
         * INFO and DEBUG messages are dropped apart from the trace line above; ignore and
         * dontIgnore leave this set fixed.
         */
        public boolean isIgnoring(IMessage.Kind kind) {
            return (kind == IMessage.INFO || kind == IMessage.DEBUG);
        }

        public void ignore(IMessage.Kind kind) {
        }

        public void dontIgnore(IMessage.Kind kind) {
        }
    }

    /**
     * Feeds the weaver exactly one unwoven class and keeps the first woven result it hands back.
     */
    private class ClassFileProvider implements IClassFileProvider {

        private List unwovenClasses = new ArrayList();
        private UnwovenClassFile wovenClass;

        public ClassFileProvider(String name, byte[] bytes) {
            final UnwovenClassFile unwoven = new UnwovenClassFile(name, bytes);
            unwovenClasses.add(unwoven);
            _bcelWorld.addSourceObjectType(unwoven.getJavaClass());
        }

        public byte[] getBytes() {
            return wovenClass.getBytes();
        }

        public Iterator getClassFileIterator() {
            return unwovenClasses.iterator();
        }

        public IWeaveRequestor getRequestor() {
            return new IWeaveRequestor() {
                public void acceptResult(org.aspectj.weaver.IUnwovenClassFile unwoven) {
                    // Keeps only the first result, so any later class the weaver passes back is
                    // not returned by getBytes.
                    if (wovenClass == null) {
                        wovenClass = (UnwovenClassFile) unwoven;
                    }
                }

                public void processingReweavableState() {
                }

                public void addingTypeMungers() {
                }

                public void weavingAspects() {
                }

                public void weavingClasses() {
                }

                public void weaveCompleted() {
                }
            };
        }

        public boolean isApplyAtAspectJMungersOnly() {
            return false;
        }
    }
}
