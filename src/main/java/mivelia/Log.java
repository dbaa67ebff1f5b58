package mivelia;

import mivelia.util.FallbackLogger;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.DesktopProvider;
import mivelia.util.desktop.LinuxDesktopProvider;
import mivelia.util.desktop.MacDesktopProvider;
import mivelia.wizard.ii.InformInquire;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.recovery.ResilientFileOutputStream;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.bridge.SLF4JBridgeHandler;

import uk.org.lidalia.sysoutslf4j.context.LogLevel;
import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

/** Hands out SLF4J loggers per logging category and sets up Logback from
 * the bundled configuration plus a comma-separated control string.
 */
public final class Log
{
  /** Whether the PLATFORM category hook is supported; currently it is not. */
  public static final boolean PLATFORM_LOGGING_HOOK_SUPPORTED = false;

  /** category sub-argument that keeps the category's events away from the root appenders */
  private static final String NO_ADDITIVE_SUBARG = "nocon";

  /** Logging categories, each with its initial active state and whether
   * the 'v' control activates it.
   */
  public enum Cat
  { //  (initially active, activated by 'v')
    GENERAL                                        (true,  true),
    SUBPROCESS                                     (false, true),
    PREFS                                          (false, true),
    WZDIO                                          (false, false),
    TASK                                           (false, true),
    SMARTCARD                                      (false, false),
    PASSGEN                                        (false, true),
    /**
     * 'v' activates PLATFORM only while the hook is supported.
     */
    PLATFORM                                       (false, PLATFORM_LOGGING_HOOK_SUPPORTED),
    ;

    /**
     * want is static shared state and is not reset between setup calls.
     */
    private boolean want;
    private final boolean verbose_activated;
    private Cat(boolean want, boolean verbose_activated)
    { this.want = want; this.verbose_activated = verbose_activated; }
    public boolean isActive () { return this.want; }
    /** whether the Cat gets activated when 'v' is used */
    public boolean beVerbose() { return this.verbose_activated; }
  }

  private static boolean REDIRECTED_STDSTREAMS_P =  false;
  private static boolean SETUP_COMPLETE_P        =  false;
  private static boolean BAD_MESSAGES_SEEN_P     =  false;
  private static Set<String> PLATFORM_NAMES_REQUESTED;
  private static Set<ch.qos.logback.classic.Logger> PLATFORM_LOGGERS;

  /**
   * This cast requires Logback to be the SLF4J binding.
   */
  private static final LoggerContext LOG_FACTORY_CONTEXT = (LoggerContext)LoggerFactory.getILoggerFactory();

  /** flat list of (category, name, field) triples for loggers handed out
   * before setup completed; they are re-initialized once setup succeeds,
   * after which the list is dropped (null).
   */
  private static ArrayList<Object> FALLBACK_RESET_TRIPLES = new ArrayList<>();
  static {
    //  InformInquire's logger is created before setup, so register it up front
    try {
      // If InformInquire has no LOGGER field, loading Log fails.
      FALLBACK_RESET_TRIPLES.addAll(Arrays.asList(new Object[] { Cat.GENERAL, InformInquire.class.getName(),
        InformInquire.class.getDeclaredField("LOGGER") }));
    } catch (NoSuchFieldException | SecurityException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }
  private static FileAppender<ILoggingEvent> BASE_FILE_APPENDER;

  private static String LOG_PATTERN_FILE, LOG_PATTERN_GUI;
  private static Set<String> LOG_FILENAMES_IN_USE;

  private final static PrintStream DBG = Constants.toggledPrefixed("log");

  private static boolean strippedHighlighting = false;

  /**
   * Loggers obtained here before setup carry no field to reset, so they stay fallbacks for good.
   */
  public static final org.slf4j.Logger getFor(final Cat category, final String name)
  { return doGetFor(category, name, null, null); }
  public static final org.slf4j.Logger getFor(final Cat category, final String name, final Class<?> cl, final String fieldname)
  { return doGetFor(category, name, cl, fieldname); }
  public static final org.slf4j.Logger getFor(final Cat category, final Class<?> cl)
    { return doGetFor(category, cl.getName(), cl, "LOGGER"); }
  public static final org.slf4j.Logger getFor(final Class<?> cl, final String fieldname)
    { return doGetFor(Cat.GENERAL, cl.getName(), cl, fieldname); }
  public static final org.slf4j.Logger getFor(final Class<?> cl)
    { return doGetFor(Cat.GENERAL, cl.getName(), cl, "LOGGER"); }

  private static final org.slf4j.Logger doGetFor(final Cat category, final String name, final Class<?> cl, final String fieldname)
  { //  The Logger name is the category name, a period, then <name>.
    // Example: Cat.TASK with "mivelia.X" gives "TASK.mivelia.X", a child of the "TASK" logger
    // configured in setCategoryState.
    final String fullname = category.name() + '.' + name; DBG.format("request for %s, ", fullname);
    if (SETUP_COMPLETE_P) {
      org.slf4j.Logger ret; DBG.print("setup complete, ");
      if (category.isActive())
      { ret = LOG_FACTORY_CONTEXT.getLogger(fullname);
        DBG.format(Locale.ROOT, "active returning %s of type %s%n", ret, ret.getClass().getName()); }
      else
      { //  Inactive categories log under GENERAL, through a ThresholdLogger.
        DBG.format(Locale.ROOT, "INACTIVE returning %s%n", Cat.GENERAL.name() + '.' + fullname);
        // An inactive category's logger is named "GENERAL.<CAT>.<name>", e.g.
        // "GENERAL.PREFS.mivelia.X". It therefore sits outside the "<CAT>" logger whose level
        // setCategoryState sets.
        ret = new ThresholdLogger(LOG_FACTORY_CONTEXT.getLogger(Cat.GENERAL.name() + '.' + fullname));
      }
      return ret; }
    else { //  Setup is NOT complete
      DBG.print("setup NOT yet complete, ");
      // A triple is kept only when the mivelia.load.IF property is not true, the list has not been
      // dropped yet, and both a class and a field name were given.
      if (!Boolean.getBoolean("mivelia.load.IF")
        && null != FALLBACK_RESET_TRIPLES && null != cl && null != fieldname)
      { DBG.print("registering triple, ");
        try {
          final Field f = cl.getDeclaredField(fieldname);
          FALLBACK_RESET_TRIPLES.add(category);
          FALLBACK_RESET_TRIPLES.add(name);
          FALLBACK_RESET_TRIPLES.add(f);
        } catch (NoSuchFieldException | SecurityException ex) {
          //  NOP
        }
      }
      DBG.print("returning fallback"); DBG.println();
      // Only a class whose simple name is "EncryptionWizard" gets the flag set.
      return mkfallback(cl!=null && cl.getSimpleName().equals("EncryptionWizard"));
    }
  }

  /**
   * @param logger the logger to attach the new file appender to
   * @param logfile_part file name relative to the user base dir; a leading
   *   '+' or '-' forces append or overwrite, %N is replaced by a number
   * @return {@code <LocalStatus,outfile>}
   */
  private static final SysUtils.Pair<Constants.LocalStatus,String> makeFileLogger(
    final ch.qos.logback.classic.Logger logger
    , final String logfile_part
    )
  { final String desired_pattern = ((PatternLayoutEncoder)BASE_FILE_APPENDER.getEncoder()).getPattern();
    // File appenders reuse FILEBase's encoder pattern, which must match EW_LOG_FILEPAT from
    // log.properties.
    assert LOG_PATTERN_FILE.equals(desired_pattern);
    if (null == LOG_FILENAMES_IN_USE) {
      LOG_FILENAMES_IN_USE = new HashSet<>(3, 0.9f); }
    final PatternLayoutEncoder pe = new PatternLayoutEncoder();
    pe.setContext(LOG_FACTORY_CONTEXT);
    pe.setPattern(desired_pattern);
    pe.start();
    boolean append;
    final String actual_pattern;

    // logfile_part must not be empty. Both callers pass only non-empty names.
    if ('+' == logfile_part.charAt(0)) {
       append = true;
      actual_pattern = logfile_part.substring(1); }
    else if ('-' == logfile_part.charAt(0)) {
      append = false;
      actual_pattern = logfile_part.substring(1); }
    else {
      // Without a '+' or '-' prefix, the append setting of FILEBase from logback.xml applies.
      append = BASE_FILE_APPENDER.isAppend();
      actual_pattern = logfile_part; }
    Path path;
    try {
      // A relative name resolves under the user base dir. An absolute name replaces that dir.
      path = SysUtils.getUserBaseDir().resolve(actual_pattern); }
    catch (InvalidPathException ex) {
      ex.printStackTrace();
      return SysUtils.Pair.mkpair(Constants.LocalStatus.ERRORHARD, ex.getMessage()); }
    // The path that is registered still holds the literal %N, so a second request with the same
    // pattern is cancelled rather than given a new number.
    if (!LOG_FILENAMES_IN_USE.add(path.toString()))
      return SysUtils.Pair.mkpair(Constants.LocalStatus.CANCEL, "Logfile already in use this session.");
    String actual_outfile;
    int nn = 0;
    if (actual_pattern.contains("%N")) {
      try { //  grab then replace %N with %d
        Path nmfil = path.getFileName();
        if (null == nmfil) {
          String msg = String.format(Locale.ENGLISH, "Logfile pattern '%s' consists only of a directory!", path);
          System.err.println(msg);
          return SysUtils.Pair.mkpair(Constants.LocalStatus.ERRORSOFT, msg); }
        String pattern2 = nmfil.toString().replace("%N", "%d");
        //  step the number by a time-derived amount until the file does not exist
        do {
          // Each pass adds (millis >>> 3) modulo 100 times the path length, so with a 40-character
          // path the step is 0 to 3999. A step of 0 retries the same name until the clock moves
          // on.
          nn = (int)(nn + (System.currentTimeMillis() >>> 3)
              % (100 * path.toString().length()));
          nmfil = path.resolveSibling(String.format(pattern2, nn));
        } while (Files.exists(nmfil));
        actual_outfile = nmfil.toString(); }
      catch (InvalidPathException ex) {
        ex.printStackTrace();
        return SysUtils.Pair.mkpair(Constants.LocalStatus.ERRORHARD, ex.getMessage()); } }
    else {
      actual_outfile = path.toString(); }

    FileAppender<ILoggingEvent> apdr = new FileAppender<>();
    apdr.setContext(LOG_FACTORY_CONTEXT);
    // nn stays 0 when the name has no %N.
    apdr.setName(logger.getName()+"File"+nn);
    apdr.setFile(actual_outfile);
    apdr.setEncoder(pe);
    apdr.setAppend(append);
    //  FILEBase's filters too, so that the trouble noticer sees what goes to the file
    BASE_FILE_APPENDER.getCopyOfAttachedFiltersList().forEach(apdr::addFilter);
    apdr.setBufferSize(FileSize.valueOf("256kb"));
    apdr.start();
    if (!apdr.isStarted()) {
      StatusPrinter.print(LOG_FACTORY_CONTEXT);
      return SysUtils.Pair.mkpair(Constants.LocalStatus.ERRORHARD, "Logback internal state not started"); }
    logger.addAppender(apdr);
    // A started FileAppender writes through a ResilientFileOutputStream. Its absolute path becomes
    // the reported name.
    return SysUtils.Pair.mkpair(Constants.LocalStatus.OKAY
      , ((ResilientFileOutputStream)apdr.getOutputStream()).getFile().getAbsolutePath());
  }

  private static final void redirectStandardStreams()
  { if (REDIRECTED_STDSTREAMS_P) return;
    Appender<ILoggingEvent> cnsl = LOG_FACTORY_CONTEXT.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getAppender("CONSOLE");
    // The console appender is stopped while System.out and System.err are sent to SLF4J, then
    // started again.
    cnsl.stop();
    SysOutOverSLF4J.sendSystemOutAndErrToSLF4J(LogLevel.DEBUG, LogLevel.DEBUG);
    cnsl.start();
    //  route raw byte writes on System.err through the redirected stream as text
    System.setErr(new PrintStream(System.err, true) {
      @Override
      public void write(int b) { ((PrintStream)out).print((char)b); }
      @Override
      public void write(byte[] buf, int off, int len) { ((PrintStream)out).print(new String(buf, off, len)); } });
    REDIRECTED_STDSTREAMS_P = true;
  }

  /** Sets up logging with the console on and, if requested, the 'v' control.
   */
  public static final boolean setupLogbackAllDefault(final boolean verbose)
  { return setupLogback(false, verbose ? "v" : null).getFirst().okay(); }

  /** Configures Logback from the bundled configuration and the control
   * string, then re-initializes the loggers handed out before setup.
   *
   * @param noConsole stop the console appender; the 'c' control keeps it
   * @param jarg comma-separated controls, each of the form "A:B:C"
   * @return Pair&lt;Constants.LocalStatus,List&lt;complaints | CLI-enabled filenames>>
   *   the complaints have also been output to {@link System#err}.
   */
  public static final SysUtils.Pair<Constants.LocalStatus,List<String>> setupLogback(
    boolean noConsole
  , final String jarg
  ) {
    SysUtils.Pair<Constants.LocalStatus,List<String>> ret = SysUtils.Pair.mkpair(
      Constants.LocalStatus.ERRORHARD, Collections.singletonList("UNKNOWN LOG ERROR"));
    try {
      ret = doSetupLogback(noConsole, jarg); }
    finally { SETUP_COMPLETE_P = ret.getFirst().okay(); }
    // The triples are taken three at a time, in the order they were added. Once the list is set to
    // null, doGetFor registers nothing more.
    if (SETUP_COMPLETE_P && null != FALLBACK_RESET_TRIPLES && !FALLBACK_RESET_TRIPLES.isEmpty())
    { //  replace the fallback loggers handed out before setup
      String nm = "<setup>"; try {
        while (!FALLBACK_RESET_TRIPLES.isEmpty())
        { final Cat cat = (Cat)FALLBACK_RESET_TRIPLES.remove(0);
          nm = (String)FALLBACK_RESET_TRIPLES.remove(0);
          final Field f = (Field)FALLBACK_RESET_TRIPLES.remove(0);
          f.setAccessible(true);
          if (Modifier.isFinal(f.getModifiers()))
            { System.err.format((Locale)null, "Cannot fixup %s as field %s is final%n", nm, f.getName()); }
          else {
            // Passing no class means nothing is registered again. SETUP_COMPLETE_P is already true
            // here, so a real logger comes back.
            final org.slf4j.Logger fixlog = doGetFor(cat, nm, null, null);
            // The field must be static, since it is set with a null instance. setAccessible lets
            // private fields be reset.
            f.set(null, fixlog);
            fixlog.trace("Logger reinitialized"); }
        }
      } catch (IllegalAccessException | SecurityException ex) {
        // Triples still in the list are discarded, because the finally block drops the list.
        return ret;
      } finally { FALLBACK_RESET_TRIPLES = null; }
    }
    return ret;
  }

  private static class SetupState
  {
    public final Cat[] categories = Cat.values();
    /** log file name per category, indexed by ordinal */
    public final String[] catFilenames = new String[categories.length];
    /** log files added to the root logger via the 'f' control */
    public final List<String> fctlFilenames = new ArrayList<>();
  }

  /** Does the actual setup; see {@link #setupLogback}.
  *
  * @param noConsole stop the console appender unless 'c' is given
  */
  private static final SysUtils.Pair<Constants.LocalStatus,List<String>> doSetupLogback(
    boolean noConsole
  , final String jarg
  )
  { //  jarg is comma-separated "A:B:C" sets
    { //  First up, load the log patterns
      try (InputStream is = SysUtils.getEWStream("config/log.properties")) {
        final Properties p = new Properties();
        p.load(is);
        LOG_PATTERN_FILE = p.getProperty("EW_LOG_FILEPAT");
        LOG_PATTERN_GUI  = p.getProperty("EW_LOG_GUIPAT"); }
      catch (IOException ex) {
        ex.printStackTrace();
        return SysUtils.Pair.mkpair(Constants.LocalStatus.ERRORHARD, Arrays.asList(stack(ex))); } }
    int res = 0;
    Level defLvl = Level.INFO; final SetupState ss = new SetupState();
    //  actions run once Logback has been configured
    final List<Function<SetupState,Boolean>> todo = new ArrayList<>(ss.categories.length);
    if (null != jarg && !jarg.isEmpty()) {
      for (final String jarg0 : jarg.split(",")) {
        // A limit of 0 drops trailing empty parts, so "f:" gives one part and the 'f' case ignores
        // it. An empty control between commas reaches the category lookup as '' and is rejected.
        final String[] jsplit = jarg0.split(":", 0);
        // Controls and category names match regardless of case.
        switch (jsplit[0].toLowerCase(Locale.ROOT)) {
          case "+":
            defLvl = Level.ALL;
            break;
          case "b": {
            todo.add(_s -> { colorSafe(true); return true; });
            break; }
          case "c":
            noConsole = false;
            break;
          case "p":
            break;
          case "f": //  f:file adds a log file to the root logger
            if (jsplit.length < 2 || jsplit[1].isEmpty())
              break;
            String f = null;
            switch (jsplit.length) {
              // "f:C:log.txt" splits into three parts and is rejoined as "C:log.txt". With a
              // longer second part, the third part is dropped.
              case 3: //  drive-letter path, e.g. C:file
                if (jsplit[1].length() == 1) {
                  f = jsplit[1]+':'+jsplit[2];
                  break; }
                //  fall through to the next case
              case 2:
                f = jsplit[1];
                break;
              default:
                final String msg = String.format("invalid 'f' argument <<%s>>",jarg0);
                System.err.println(msg);
                return SysUtils.Pair.mkpair(Constants.LocalStatus.ERRORHARD, Arrays.asList(msg)); }
            // Names shorter than three characters, such as "ab", are rejected.
            if (null == f || f.length() < 3) {
              final String msg = String.format("invalid 'f' filename <<%s>>",f);
              System.err.println(msg);
              return SysUtils.Pair.mkpair(Constants.LocalStatus.ERRORHARD, Arrays.asList(msg)); }
            final String fn = f;
            todo.add(_s -> {
              final SysUtils.Pair<Constants.LocalStatus,String> p =
                makeFileLogger(LOG_FACTORY_CONTEXT.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)
                , fn);
              final String msg = p.getSecond();
              switch (p.getFirst()) {
                case OKAY:
                  ss.fctlFilenames.add(msg);
                  break;
                case CANCEL: //  already in use this session
                  break;
                case ERRORHARD: case ERRORSOFT:
                  System.err.println(msg);
                  return false;
                default:
                  return false; }
              return true; }); break;
          // 'r' also does everything 'v' does.
          case "r":
            todo.add(_s -> {
              redirectStandardStreams();
              return true; });
            //  falls through to "v"
          case "v":
            defLvl = Level.ALL;
            todo.add(_s -> {
              LOG_FACTORY_CONTEXT.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).setLevel(Level.ALL);
              for (Cat cat : ss.categories)
                cat.want |= cat.beVerbose();
              return true; }); break;
          // The actions still run before the listing is printed, so any requested files are
          // created. The result is then CANCEL with a null list.
          case "?": //  print the available controls and cancel
            res = 1;
            break;
          default: //  category[:on|off|file[:nocon]]
            Cat cat;
            try {
              cat = Cat.valueOf(jsplit[0].toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ex) {
              String msg = String.format("Unknown logging category '%s'", jsplit[0].toLowerCase(Locale.ROOT));
              System.err.println(msg);
              return SysUtils.Pair.mkpair(Constants.LocalStatus.ERRORHARD, Arrays.asList(msg)); }
            // A category named without a sub-argument is switched on.
            Boolean wantit = Boolean.TRUE; f = null; String subarg = null;
            if (1 < jsplit.length && !jsplit[1].isEmpty()) {
              switch (jsplit[1].toUpperCase(Locale.US)) {
                case "ON": case "YES": case "ENABLE":
                  wantit = Boolean.TRUE; break;
                case "OFF": case "NO": case "DISABLE":
                  wantit = Boolean.FALSE; break;
                default:
                  f = jsplit[1];
                  // A one-letter file part is taken as a drive letter and rejoined, so
                  // "task:C:t.log" logs to "C:t.log". jsplit[2] is blanked so it is not read again
                  // as the sub-argument.
                  if (2 < jsplit.length && 1 == f.length()) {
                    f = f + ':' + jsplit[2];
                    jsplit[2] = ""; //  consumed by the drive letter
                  }
                  break;
              }
            }
            if (2 < jsplit.length && !jsplit[2].isEmpty()) {
              subarg = jsplit[2]; }
            todo.add(setCategoryState(cat, wantit, f, subarg)); }
      }
    }
    try {
      final JoranConfigurator jc = new JoranConfigurator();
      jc.setContext(LOG_FACTORY_CONTEXT);
      // reset() clears the context properties, so EW_LOG_DEFAULT_LEVEL must be put after the reset
      // and before doConfigure reads logback.xml.
      LOG_FACTORY_CONTEXT.reset();
      // levelStr is "INFO", or "ALL" after '+', 'v' or 'r'.
      LOG_FACTORY_CONTEXT.putProperty("EW_LOG_DEFAULT_LEVEL", defLvl.levelStr);
      try (InputStream lbs = SysUtils.getEWStream("config/logback.xml")) {
        jc.doConfigure(lbs); }
      LOG_FACTORY_CONTEXT.setPackagingDataEnabled(true);

      //  remembers whether anything at WARN or above was logged
      final Filter<ILoggingEvent> troubleSeen = new Filter<ILoggingEvent>() {
        @Override
        public FilterReply decide(ILoggingEvent event) {
          if (event.getLevel().isGreaterOrEqual(Level.WARN)) {
            BAD_MESSAGES_SEEN_P = true; }
          // NEUTRAL leaves the decision to the other filters, so this filter only records what it
          // sees.
          return FilterReply.NEUTRAL;
        }
      };
      troubleSeen.setContext(LOG_FACTORY_CONTEXT);
      troubleSeen.setName("Bad Message Noticer");
      troubleSeen.start();

      final Appender<ILoggingEvent> cnsl = LOG_FACTORY_CONTEXT.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getAppender("CONSOLE");
      cnsl.addFilter(troubleSeen);
      if (noConsole)
        cnsl.stop();

      //  the base file appender only supplies settings for makeFileLogger and the log recorder
      BASE_FILE_APPENDER = (FileAppender<ILoggingEvent>)LOG_FACTORY_CONTEXT
        .getLogger("_PLACEHOLDER").getAppender("FILEBase");
      BASE_FILE_APPENDER.addFilter(troubleSeen);
      BASE_FILE_APPENDER.stop();

      // java.util.logging root handlers are removed before the bridge is installed, so JUL records
      // are not printed twice.
      SLF4JBridgeHandler.removeHandlersForRootLogger();
      SLF4JBridgeHandler.install();
    } catch (JoranException | IOException ex) {
      ex.printStackTrace(System.err);
      return SysUtils.Pair.mkpair(Constants.LocalStatus.ERRORHARD, Arrays.asList(stack(ex))); }
    // allMatch stops at the first action that returns false, so the actions after it never run.
    // The result then carries a null list.
    if (!todo.stream().allMatch( (Function<SetupState,Boolean> f) -> { return f.apply(ss); } )) {
      return SysUtils.Pair.mkpair(Constants.LocalStatus.ERRORSOFT, null); }
    if (res != 0) {
      final String[] ss2 = Arrays.stream(ss.categories)
        .map(x -> x.name().toLowerCase(Locale.US))
        .toArray(s -> new String[s]
      );
      System.err.format(
        ">> controls +(thlds), v(thlds,cats), b(nocol,atend), p:cname,%n>>"
          + "    c(onsole), r, f:file, cat:file:nocon%n"
          + ">> categories %s%n",
        StringUtils.join(ss2, ", "));
      if (!ss.fctlFilenames.isEmpty())
        System.err.format(">> main logfile %s%n", StringUtils.join(ss.fctlFilenames, ", "));
      Arrays.stream(ss.categories).filter(Cat::isActive).forEach( cat -> {
        int i = cat.ordinal();
        System.err.format(">> active %s%s%n", cat.name(), ss.catFilenames[i] != null ? " to " + ss.catFilenames[i] : "");
      });
      return SysUtils.Pair.mkpair(Constants.LocalStatus.CANCEL, null); }
    return SysUtils.Pair.mkpair(Constants.LocalStatus.OKAY, ss.fctlFilenames);
  }

  private static Function<SetupState,Boolean> setCategoryState(
    final Cat cat, final Boolean wantit, final String fname, final String subarg
  ) { return ( final SetupState ss ) -> {
    cat.want = wantit;
    // The logger named by the category alone is the parent of every "<CAT>.<name>" logger, so its
    // level, additivity and file appender reach all of them.
    final ch.qos.logback.classic.Logger log = LOG_FACTORY_CONTEXT.getLogger(cat.name());
    if (cat.want) {
      log.setLevel(Level.ALL);
      //  keep the category's events away from the root appenders
      if (NO_ADDITIVE_SUBARG.equals(subarg))
        log.setAdditive(false);
      if (null != fname) {
        SysUtils.Pair<Constants.LocalStatus,String> p =
          makeFileLogger(log, fname);
        String msg = p.getSecond();
        switch (p.getFirst()) {
          case OKAY:
            ss.catFilenames[cat.ordinal()] = msg;
            break;
          case CANCEL:
            break;
          case ERRORHARD: case ERRORSOFT:
            System.err.println(msg);
            return Boolean.FALSE;
          default:
            return Boolean.FALSE; }
      }
    } else {
      log.setLevel(Level.OFF);
    }
    return Boolean.TRUE;
  }; }

  /** Strips %highlight from the console pattern, unless not forced and
   * running in a terminal or on a Linux or Mac desktop.
   */
  public static final void colorSafe(boolean forceIt) {
    // The pattern is stripped at most once per run.
    if (strippedHighlighting)
      return;
    if (!forceIt)
    { if (null != System.getenv("TERM")) {
        return; }
      else {
        Class<?> desktopish = DesktopProvider.getDesktopClass(Self.getOSName());
        if (LinuxDesktopProvider.class.isAssignableFrom(desktopish)
          || MacDesktopProvider.class.isAssignableFrom(desktopish))
          { return; } } }
    PatternLayoutEncoder pe = (PatternLayoutEncoder)
      ((ConsoleAppender<ILoggingEvent>)LOG_FACTORY_CONTEXT.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("CONSOLE"))
        .getEncoder();
    final String p0 = pe.getPattern();
    DBG.format("colorSafe starting pattern %s%n", p0);
    // The lazy match runs to the first ") ", so "%highlight(%-5level) " becomes "%-5level ". A
    // highlight not followed by a space is left as it is.
    final String p = p0.replaceAll("%highlight\\((.+?)\\) ", "$1 ");
    DBG.format("colorSafe ending pattern %s%n", p);
    pe.setPattern(p);
    // The encoder is restarted so that the changed pattern takes effect.
    pe.start();
    strippedHighlighting = true;
  }

  /** @return the recorded events model (or null), the GUI layout and the file layout */
  public static final Object[] fetchLogRecorderInfo()
  { PatternLayout guiLayout = new PatternLayout();
    guiLayout.setContext(LOG_FACTORY_CONTEXT);
    guiLayout.setPattern(LOG_PATTERN_GUI);
    guiLayout.start();
    final PatternLayout fileLayout = new PatternLayout();
    fileLayout.setContext(LOG_FACTORY_CONTEXT);
    fileLayout.setPattern(LOG_PATTERN_FILE);
    fileLayout.start();
    return new Object[] { GUILOG, guiLayout, fileLayout };
  }

  private static Object GUILOG = null;
  public static final void startLogRecorder()
  { DefaultListModel<ILoggingEvent> modelVector = new DefaultListModel<>();
    GUILOG = modelVector;
    modelVector.ensureCapacity(100);

    AppenderBase<ILoggingEvent> refcl = new AppenderBase<ILoggingEvent>() {
      @Override
      protected void append(final ILoggingEvent event) {
        // The event is kept and read later, possibly from another thread. Thread name, MDC and
        // message are fixed now, and the caller stack is captured while it still exists.
        event.prepareForDeferredProcessing();
        event.getCallerData(); //  capture caller data before the event is kept
        SwingUtilities.invokeLater(() -> modelVector.addElement(event));
      }
    };
    refcl.setContext(LOG_FACTORY_CONTEXT);
    refcl.setName("Log Recorder");
    BASE_FILE_APPENDER.getCopyOfAttachedFiltersList().forEach(refcl::addFilter);
    refcl.start();
    LOG_FACTORY_CONTEXT.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(refcl);
  }

  public static final void haltLogRecorder(final boolean remove)
  { if (null == GUILOG)
    return;
    Logger log = LOG_FACTORY_CONTEXT.getLogger(Logger.ROOT_LOGGER_NAME);
    Appender<ILoggingEvent> refc = log.getAppender("Log Recorder");
    if (null != refc)
    { refc.stop();
      log.detachAppender(refc); }
    // With remove false, the model is kept so that recorded events can still be fetched.
    if (remove)
      GUILOG = null;
  }

  /** {@summary convenience notifier for Warning or worse conditions} */
  public static final boolean alertMessagesLogged()
    { return BAD_MESSAGES_SEEN_P; }

  public static final String d(final Throwable ex) {
      // getCanonicalName is null for anonymous and local classes, so getName is used instead.
      // Example: "[java.io.IOException]: <<disk full>>", with "<<null>>" for a missing message.
      return null != ex
        ? "["+(ex != null ? ( ex.getClass().getCanonicalName() != null
            ? ex.getClass().getCanonicalName() : ex.getClass().getName() ) : "<<null exception>>")+"]"
          + ": <<"+String.valueOf(ex.getMessage())+">>"
        : "<<null exception>>";
  }

  public static final String[] stack(final Throwable ex) {
    if (null == ex)
      return new String[] { "<<null exception>>" };
    final StackTraceElement[] ste = ex.getStackTrace();
    // Entry 0 holds ex.toString() and is followed by one entry per frame. Causes are not included.
    final String[] ret = new String[ste.length+1];
    ret[0] = ex.toString();
    for (int ix = 0; ix < ste.length; ix++)
      ret[1+ix] = ste[ix].toString();
    return ret;
  }

  public static final org.slf4j.Logger mkfallback(boolean infoToo)
  { return new FallbackLogger(System.err, infoToo); }

  //  doDecide filters PLATFORM loggers by requested name; decide does not
  //  use it, so this filter is currently inert.
  public static class PLFilter extends TurboFilter
  {
    final private static String namePrefix = (Cat.PLATFORM.name()+'.');
    /**
     * len is the length of "PLATFORM.", i.e. 9, which the substring strips.
     */
    final private static int len = namePrefix.length();
    @Override
    public FilterReply decide(Marker marker
      , Logger logger
      , Level level
      , String format
      , Object[] params
      , Throwable throwable
      ) { return FilterReply.NEUTRAL; }
    public FilterReply doDecide(Marker marker
      , ch.qos.logback.classic.Logger logger
      , ch.qos.logback.classic.Level level
      , String text
      , Object[] array
      , Throwable throwable
      ) { final String suffix;
        { final String fullName = logger.getName();
        if (PLATFORM_LOGGERS == null || !PLATFORM_LOGGERS.contains(logger)) return FilterReply.NEUTRAL;
        suffix = fullName.substring(len); }
        // PLATFORM_NAMES_REQUESTED must be non-null whenever PLATFORM_LOGGERS holds the logger.
        return PLATFORM_NAMES_REQUESTED.contains(suffix)
          ? FilterReply.ACCEPT : FilterReply.DENY;
    }
  }
}
