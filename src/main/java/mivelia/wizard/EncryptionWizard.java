/*
 * Drives program startup and shutdown. main runs the startup checks and calls Self.startup.
 * continuity then fixes the interaction mode, sets up logging, loads preferences, builds the
 * crypto provider and checks escrow keys and the AES key size. It handles one-shot actions such as
 * --sys-info, --hash help, --run-platform and --list-inputs, and finally starts the CLI or GUI
 * front-end. Every termination goes through exit, which reports the EXIT code's annotated reason,
 * stops logging and calls System.exit. Failures are rendered by dumpFailure and logFailure as the
 * exception, its numbered cause chain and an optional bug note.
 */
package mivelia.wizard;

import mivelia.Constants;
import mivelia.Launch;
import mivelia.Log;
import mivelia.Self;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.io.EWFile;
import mivelia.ui.UIU;
import mivelia.ui.bits.GBJPanel;
import mivelia.util.CryptoUtils;
import mivelia.util.EscrowKeyManager;
import mivelia.util.FileUtils;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.DesktopException;
import mivelia.util.desktop.DesktopProvider;
import mivelia.util.task.Job;
import mivelia.util.task.Jobs;
import mivelia.wizard.ii.InformInquire;
import mivelia.wizard.ii.InformInquire.Interactivity;
import mivelia.wizard.prefs.ConfigManager;

import ch.qos.logback.classic.LoggerContext;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Program entry point; sets up logging, preferences and crypto, then starts the GUI or CLI front-end.
 */
public final class EncryptionWizard
{
  /**
   * out and err default to the process streams. dlaunch is the launch-tracing debug stream, which
   * continuity replaces with the "main" channel on entry. exit sets err to null, so nothing in
   * this class may print to err once exit has begun.
   */
  private static                PrintStream out=System.out, err=System.err, dlaunch =Constants.debugLaunch("init");
  /**
   * Set by continuity and handed the EXIT value just before System.exit; while it is null no
   * callback runs.
   */
  private static Consumer<EXIT> ONEXIT =null;
  private static Logger         LOGGER =Log.getFor(EncryptionWizard.class);
  /**
   * Set from --verbose in continuity; exit reads it to decide whether to suggest --verbose after a
   * hard failure.
   */
  private static boolean        _saw_verbose =false;

  /**
   * Process exit codes; each constant carries its numeric code and an ExTxt annotation whose text
   * is read back through reflection for messages.
   */
  public static enum EXIT {@ExTxt("success")
                           SUCCESS(0),
                           @ExTxt("insufficient Java Runtime Environment version")
                           JAVA_VERSION(1),
                           @ExTxt("generic unrecoverable error")
                           HARDFAIL(2),
                           @ExTxt("problem with the contents of the command line, such as an option typo")
                           CMDLINE_PARSE(3),
                           @ExTxt("uncaught exception (our programming mistake)")
                           UNCAUGHT(4),
                           @ExTxt("user-requested cancel, possibly indirectly")
                           CANCEL(5),
                           @ExTxt("FIPS 140-2 module strictly required but failed to load")
                           NOFIPS(6),
                           @ExTxt("secure file deletion failure")
                           SECDELETE(7),
                           @ExTxt("error handling escrow keys")
                           ESCROW_KEYS(8);

                           private EXIT(int actual) { _val =actual; }
                           private final int _val;
                           public int value() { return _val; }
                           /**
                            * Finds the public static field with this constant's name and returns
                            * its ExTxt text. A missing field, a security refusal or a missing
                            * annotation all give "?".
                            */
                           public String user_explanation_code()
                           {
                             try
                             {
                               Field f =EXIT.class.getField(name());
                               ExTxt foundann =f.getAnnotation(ExTxt.class);
                               if ( foundann!=null )
                                 return foundann.value();
                             } catch (NoSuchFieldException nsfe) {
                               ;
                             } catch (SecurityException se) {
                               ;
                             }
                             return "?";
                           }

                           public String formatted_reason()
                           {
                             // A null Locale turns off localized formatting. For CANCEL this
                             // yields "Exiting with code 5, user-requested cancel, possibly
                             // indirectly".
                             return String.format((Locale) null, "Exiting with code %d, %s", value(), user_explanation_code());
                           }
                          }

  /**
   * Ends the process. The RuntimeException return type lets callers write throw exit(...) so the
   * compiler treats that branch as finished; System.exit does not return, so the trailing null is
   * never seen.
   */
  public static RuntimeException exit(EXIT val)
  {
    String prt =val.formatted_reason();
    // Every reason goes to the launch debug stream, but only non-success reasons reach the log.
    dlaunch.println(prt);
    if ( val!=EXIT.SUCCESS )
    {
      LOGGER.info(prt);
    }
    // Stopping the logback context before System.exit lets appenders flush and close their files;
    // the logger cannot be relied on after this point.
    LoggerContext lc =(LoggerContext) LoggerFactory.getILoggerFactory();
    lc.stop();
    // Two garbage collections are separated by a 50 ms sleep at minimum thread priority; an
    // interrupt only ends the sleep early.
    System.gc();
    try { Thread.currentThread().setPriority(Thread.MIN_PRIORITY);  Thread.sleep(50); } catch(InterruptedException ie) { ; }
    System.gc();

    // The --verbose hint appears only for HARDFAIL, only when output is not silenced (ATTIC comes
    // from --quiet), and only if --verbose was not already given.
    if ( (val==EXIT.HARDFAIL) && (InformInquire.CURRENT()!=InformInquire.Interactivity.ATTIC) && !_saw_verbose )
      err.println(StringUtils.wrap("Additional error information might be obtainable by adding '--verbose' to the command."));
    err.flush();
    err =null;
    // The callback runs after logging has been stopped, so it cannot count on the log.
    if ( ONEXIT!=null )
      ONEXIT.accept(val);
    System.exit(val.value());
    return null;
  }

  /**
   * Returns default_ unless the debug value under key k parses to a positive int, in which case
   * that value wins and is logged under the label id. A non-number, zero or negative value is
   * warned about and ignored; an absent or empty value is ignored silently.
   */
  public static final int getStaticParam(String k, String id, int default_)
  {
    String v =Constants.isDebugVal(k);
    if ( (v!=null) && !v.isEmpty() )
    {
      try
      {
        int val =Integer.parseInt(v);
        if ( val>0 )
        {
          default_ =val;
          LOGGER.info("Override {}:  {}", id, val);
        } else
          LOGGER.warn("The {} '{}' isn't positive, not changing.", id, val);
      } catch (NumberFormatException nfe) {
        LOGGER.warn("Failed to parse {} '{}', not changing.", id, v);
      }
    }
    return default_;
  }

  /**
   * Applies getStaticParam, then clamps into [lower, upper]. Example: default 8, bounds 1..16 and
   * debug value "32" give 32 from the override, pinned to 16; a debug value "-3" is rejected and
   * leaves 8. A default that already lies outside the bounds is clamped as well.
   */
  public static final int getStaticBoundedParam(String k, String id, int default_, final int lower, final int upper)
  {
    assert lower<=upper : "coder is confused about how math works";
    default_ =getStaticParam(k, id, default_);
    if ( default_<lower )
    {
      LOGGER.info("The {} cannot pass lower bound {}, pinning.", id, lower);
      default_ =lower;
    } else if ( default_>upper )
    {
      LOGGER.info("The {} cannot pass upper bound {}, pinning.", id, upper);
      default_ =upper;
    }
    return default_;
  }

  // Currently always hands back the given value unchanged.
  private static int bc090warn(final boolean flag, final int value, final int other1, int other2)
  {
    return value;
  }

  /**
   * Renders a throwable as its Log.d line followed by one line per stack frame, each line prefixed
   * with indent. With reduce set, output stops right after the frame for this class's main method
   * and drops the frames beneath it; without reduce every frame is kept.
   */
  private static String stackchunk(Throwable tossed, String indent, boolean reduce)
  {
    String myname =EncryptionWizard.class.getName();
    String str ="";
    str +=indent + Log.d(tossed) + '\n';
    for (StackTraceElement ste : tossed.getStackTrace())
    {
      str +=indent + ste.toString() + '\n';
      if ( !reduce )
        continue;
      String cname =ste.getClassName();
      if ( cname!=null )
        if ( cname.equals(myname) )
          if ( ste.getMethodName().equals("main") )
            break;
    }
    return str;
  }

  /**
   * Builds a report of the throwable and its whole cause chain, prints it to err unless the
   * interactivity is ATTIC, and returns it so callers can also log it. Frames are trimmed at main
   * unless the debug flag "stack" is on.
   */
  public static String dumpFailure(String problem, Throwable tossed, boolean bugnote)
  {
    boolean reduce =!Constants.isDebug("stack");
    String str ="<EW> Serious error (" + problem + "), data and stack trace follow:\n";
    str +=stackchunk(tossed, "", reduce);

    str +="\n<EW> Chained cause with numbered stack traces follows:  ";
    // Causes are numbered outward from 1: the direct cause gets "[c1] ", its cause "[c2] ", and so
    // on until getCause returns null. With no cause at all, the section reads "unknown".
    Throwable chain =tossed.getCause();
    if ( chain==null )
      str +="unknown\n";
    else
    {
      int chlevel =1;
      str +=stackchunk(chain, "[c" + chlevel + "] ", reduce);
      chain =chain.getCause();
      while ( chain!=null )
      {
        chlevel +=1;
        str +=stackchunk(chain, "[c" + chlevel + "] ", reduce);
        chain =chain.getCause();
      }
    }
    // The bug note is wrapped at 78 columns, each line prefixed with "** ", and the block is
    // framed by "**" lines.
    if ( bugnote )
    {
      String rmsg ="This is almost certainly a bug.  Please consider filing a bug report with <ew-support@mail.example> containing as much information as possible, including the output of running with '--sys-info'.";
      str +="\n**\n" + StringUtils.wrap(rmsg, "\\s+", " ", "\n", "** ", 78) + "**\n";
    }

    if ( InformInquire.CURRENT()!=InformInquire.Interactivity.ATTIC )
      err.println(str);
    return str;
  }
  /**
   * The bug note is added only when general debug mode is off.
   */
  public static String dumpFailure(String problem, Throwable tossed)
  {
    return dumpFailure(problem, tossed, !Constants.isDebug());
  }

  /**
   * Prints the report as dumpFailure does and also records it in the log at error level.
   */
  public static String logFailure(String problem, Throwable tossed)
  {
    String str =dumpFailure(problem, tossed);
    LOGGER.error(str);
    return str;
  }

  /**
   * Runs the platform action named prog with optional args and returns an exit code for the caller
   * to pass to exit. "help" lists the available actions, an unknown name gives CMDLINE_PARSE, and
   * a DesktopException gives HARDFAIL.
   */
  private static EXIT handleRunPlatform(DesktopProvider oss, String prog, String args)
  {
    if ( prog.isEmpty() )
    {
      err.println("Platform command cannot be empty.");
      return EXIT.CMDLINE_PARSE;
    }
    if ( "help".equals(prog) )
    {
      // The option list holds flag and description pairs, so it must have an even, non-zero size.
      // A null, empty or odd-sized list is reported as having no actions.
      List<String> poss =oss.getPlatformCLIOpts();
      int opl =poss!=null?poss.size():0;
      if ( (poss==null) || (opl==0) || (opl%2!=0) )
      {
        out.format("There are no actions specific to %s in this release.\n", oss.osLabel());
        return EXIT.SUCCESS;
      }

      out.format("\nPossible --run-platform actions for %s:\n\n", oss.osLabel());
      for (int idx =0; idx<opl; idx +=2)
      {
        String flag =poss.get(idx);
        String blob =poss.get(idx+1);
        // Descriptions are word-wrapped by hand within one less than the terminal width. The flag
        // fills a 29-character first column, and each word is appended with a leading space. A
        // word that would overflow flushes the line and starts a new one indented 31 spaces. A
        // word longer than the width is still appended whole.
        String[] parts =blob.split("\\s+");
        StringBuilder sb =new StringBuilder(100);
        final int screenw =StringUtils.getColumns()-1;
        sb.append(String.format("  %-27s", flag));
        for (String chunk : parts)
        {
          if ( sb.length()+1+chunk.length()>screenw )
          {
            out.println(sb.toString());
            sb.setLength(0);
            for (int space =31;  space>0;  space-=1)
              sb.append(' ');
          }
          sb.append(' ').append(chunk);
        }
        out.println(sb.toString());
        out.println();
      }
      out.println(StringUtils.wrap("Optionally, the running log may be captured to 'logfile' for later review by appending '-Lf:logfile' to the command.", 80));
      return EXIT.SUCCESS;
    }
    // Starts as HARDFAIL so that only a handled action raises it to SUCCESS.
    EXIT rv =EXIT.HARDFAIL;
    try
    {
      if ( oss.isKnownPlatformOpt(prog) )
      {
        oss.handlePlatformOpt(prog, args);
        rv =EXIT.SUCCESS;
      } else
      {
        err.format("Unknown platform option '%s'", prog);
        err.println();
        rv =EXIT.CMDLINE_PARSE;
      }
    } catch (DesktopException de)
    {
      InformInquire.informErrorText("Platform command", "Error while processing action '%s':  %s\n", prog, de.getMessage());
      rv =EXIT.HARDFAIL;
    }
    return rv;
  }

  /**
   * Resolves where saved preferences live and builds the ConfigManager over the bundled base
   * preferences. Every failure along the way is reported to the user and ends the program through
   * exit.
   */
  private static ConfigManager initConfig(CommandLine.Results r)
  {
    String[] base_prefs =new String[] { "config/basepref.properties" };
    Path prefs;
    {
      // The value comes from --config or the default "@@/prefs.xml", as picked by
      // SysUtils.getFirst. An empty value means no stored preferences file, and prefs stays null.
      String preffile =SysUtils.getFirst(new String[] { r.argFor("config"), "@@/prefs.xml" });
      Logger PCTRL =Log.getFor(Log.Cat.PREFS, "initConfig");
      PCTRL.trace("Stored preferences control passed as '{}'", preffile);
      if ( preffile.isEmpty() )
        prefs =null;
      else
      {
        try
        {
          {
            // A leading "@@" names a file in the program's config location rather than a path. The
            // marker and all leading slashes and backslashes are stripped, so "@@/prefs.xml"
            // becomes "prefs.xml", while "@@//" ends up empty and raises an IOException.
            boolean direct =preffile.startsWith("@@");
            if ( direct )
            {
              preffile =preffile.substring(2);
              while ( preffile.isEmpty()
                      ||
                      preffile.startsWith("/")
                      ||
                      preffile.startsWith("\\") )
                if ( preffile.isEmpty() )
                  throw new IOException("preferences file @@name cannot be empty");
                else
                  preffile =preffile.substring(1);
            }
            PCTRL.trace("Stored preferences control massaged to {}/'{}'", direct, preffile);
            // Direct names go through FileUtils.getConfigFile; any other value is resolved against
            // SysUtils.getUserBaseDir, so relative paths start there.
            if ( direct )
            {
              // Only the final name element of the trimmed value is kept, so "@@sub/x.xml" is
              // reduced to "x.xml" with a warning. A value that is not a valid path ends the
              // program with CMDLINE_PARSE.
              String trimmed =preffile.trim();
              String fs;
              try
              {
                Path x =Paths.get(trimmed);
                Path filename =x.getFileName();
                fs =String.valueOf(filename);
              } catch (InvalidPathException ipe) {
                throw exit(EXIT.CMDLINE_PARSE);
              }
              if ( !fs.equals(preffile) )
                PCTRL.warn("Argument to -C/--config replaced with '@@{}' for safety.", fs);
              prefs =FileUtils.getConfigFile(fs);
            } else
              prefs =SysUtils.getUserBaseDir().resolve(preffile);
          }
        } catch (IOException ioe) {
          // Any IOException from this block, including the empty "@@" name, shows an error and
          // ends with HARDFAIL.
          logFailure("Specified preferences filename is invalid.", ioe);
          InformInquire.informErrorText("Configuration preferences error", "The specified '%s' cannot be used as a saved preferences filename.", preffile);
          throw exit(EXIT.HARDFAIL);
        }
      }
      PCTRL.trace("Stored preferences control concluded with '{}'", prefs);
    }

    ConfigManager rv =null;
    try
    {
      // The parsed command line and whether --config was given are passed along. An IOException is
      // reported as an existing but unreadable file, and any other exception as a preferences
      // subsystem failure; both end with HARDFAIL.
      rv =ConfigManager.createPreferences(Constants.CONFIG_TAG, base_prefs, prefs, r, r.seen("config"));
    } catch (IOException ioe) {
      logFailure("Specified preferences file cannot be accessed.", ioe);
      InformInquire.informErrorText("Configuration preferences error", "The saved preferences '%s' exists but cannot be accessed.  Please check that the type and permissions of the file are correct.", prefs);
      exit(EXIT.HARDFAIL);
    } catch (Exception e) {
      logFailure("Preferences subsystem flagged serious error.", e);
      InformInquire.informErrorText("Configuration preferences error", "The underlying saved preferences system has gone badly awry.  This should probably be reported as a bug.");
      exit(EXIT.HARDFAIL);
    }
    return rv;
  }

  /**
   * Builds the crypto provider from the "crypto" debug value and traces the provider's name and
   * version to the launch stream.
   */
  private static Hut8 initCrypto(boolean hot_fips, ConfigManager cfg, boolean usergui)
  {
    dlaunch.println("creating the crypto provider...");
    Hut8 rv;
    {
      rv =Hut8.createCryptoProvider(Constants.isDebugVal("crypto"));
    }
    dlaunch.format("...done with crypto provider, %s version %f%n", rv.getName(), rv.getProviderVersion());
    return rv;
  }

  /**
   * Probes the key strength of a cipher transformation, then applies the configured AES key size.
   * When the JRE does not allow larger keys, it asks the user whether to drop to 128 bits.
   * Afterwards it keeps the active provider in step with later changes to the "aes" preference.
   */
  private static void initAESkeysize(Hut8 c, CommandLine.Results r, ConfigManager cfg, boolean usergui)
  {
    Hut8.Hut4 keyUtils =c.keyUtils();
    boolean unlim =false;
    String aest =null;
    try
    {
        // --cryptotest names the transformation to probe, defaulting to "AES/CBC/PKCS5Padding".
        // When that option is given, the description is printed and the program ends with SUCCESS.
        aest =r.argFor("cryptotest");
        if ( aest==null )
          aest ="AES/CBC/PKCS5Padding";
        String desc =keyUtils.keyStrengthDescription(aest);
        unlim =keyUtils.unlimitedKeys(aest);
        if ( r.seen("cryptotest") )
        {
          out.println(desc);
          exit(EXIT.SUCCESS);
        } else
          LOGGER.info("INIT; {}", desc);
    } catch (Throwable t) {
      // Any throwable during the probe is fatal and ends with HARDFAIL. --verbose gets the full
      // report; otherwise the user sees a message that names the transformation unless it is the
      // default.
      LOGGER.error("initAES fatal error, about to exit", t);
      if ( r.seen("verbose") )
        dumpFailure("Could not probe for '" + aest +"' crypto capabilities!", t);
      else if ( "AES/CBC/PKCS5Padding".equalsIgnoreCase(aest) )
        InformInquire.informErrorText("Crypto test failure", "Encountered an error when testing cryptography capabilities!  Something is likely very wrong with your Java installation.  You can get more information by re-running this program from a command line with the '--verbose' flag.");
      else
        InformInquire.informErrorText("Crypto test failure", "Encountered an error when testing for '%s' capabilities.  You can get more information by re-running this program from a command line with the '--verbose' flag.", aest);
      exit(EXIT.HARDFAIL);
    }

    // Up to three attempts at applying the configured key size.
    boolean use_fast =false;
    Integer test_aes =cfg.get_aes();
    // The do-while repeats while --count stays positive, giving passes at count 3, 2 and 1. A
    // failed set leaves test_aes unchanged, so each retry tries the same size.
    int count =3;
    do
    {
      LOGGER.trace("Examining {}, starting p{}", test_aes, count);
      // Sizes above 128 need unlimited-strength keys. Example: a stored 256 without unlimited
      // support prompts the user. Choice 7 keeps 128 out of the saved preferences, choice 8 saves
      // it, and any other answer ends with CANCEL.
      if ( (test_aes>128) && !unlim )
      {
        LOGGER.warn("Couldn't set requested AES key size ({}).", test_aes);
        String use_128l ="128" + "&nbsp;" + "For" + "&nbsp;" + "Now",
               use_128byd ="128" + "&nbsp;" + "Ongoing",
               quit ="Exit";

        // Choices: 7 = 128 bits for this session, 8 = 128 bits from now on, 2 = exit
        int rsp =InformInquire.inquire(null, "Crypto strength not allowed", 2, String.format("The jurisdiction policy files for your current Java Runtime Environment do not legally permit AES keys of the requested strength (%d-bit).", test_aes) + String.format("##Choose <b>%1$s</b> to reduce the key size to 128 bits for this session, but request %4$d the next time %5$s runs. Choose <b>%2$s</b> to reduce the key size to 128 for this and all future sessions, until/unless changed in the Advanced Options. Choose <b>%3$s</b> to end the program.", use_128l, use_128byd, quit, test_aes, "Encryption Wizard"), 7, StringUtils.stripHTML(use_128l), 8, StringUtils.stripHTML(use_128byd), 2, StringUtils.stripHTML(quit));
        LOGGER.info("User chose option {}.", rsp);
        switch (rsp)
        {
          case 7:
          {
            cfg.putGenericTransient("aes", test_aes=128);
            break;
          }
          case 8:
            cfg.set_aes(test_aes =128);
            break;
          default: exit(EXIT.CANCEL);
        }
      }
      try
      {
        // An IllegalStateException from the provider is logged, fully dumped under --verbose, and
        // triggers another pass. After three failures the program ends with HARDFAIL.
        int check_set =keyUtils.setCurrentKeySize(test_aes);
        LOGGER.trace("initial-user AES key size at {} bits", check_set);
        use_fast =true;
      } catch (IllegalStateException ise) {
        LOGGER.error("Failed to set AES key size to {} bits.", test_aes, ise);
        if ( r.seen("verbose") )
          dumpFailure("AES key size failure!", ise);
      }
    } while (!use_fast && (--count>0));
    if ( !use_fast )
    {
      InformInquire.informErrorText("AES key settings failure", "Encountered repeated problems trying to set the AES key strength.  You can get more information by re-running this program from a command line with the '--verbose' flag.");
      exit(EXIT.HARDFAIL);
    }
    // Checked only with assertions enabled: the preference and the provider must report the same
    // size.
    assert cfg.get_aes().intValue()==keyUtils.getCurrentKeySize(): "config manager and hut4 disagree on key size";

    // The listener applies later size changes to whatever provider Hut8.getActive returns at that
    // moment, not to c.
    cfg.addListener("aes", "primary key size", (Integer newsize) -> { Hut8.getActive().keyUtils().setCurrentKeySize(newsize); });
  }

  /**
   * Wraps input discovery in a job. Explicitly named inputs are resolved against userbase first,
   * then --match patterns, and the two lists are concatenated in that order.
   */
  private static Job<List<EWFile>> examineInitialInputs(String[] incl, List<String> match, Path userbase)
  {
    // reada runs a lookup that returns the found files paired with paths lacking access
    // permission. An IllegalArgumentException shows its message and ends the program with
    // CMDLINE_PARSE. Inaccessible paths are reported as skipped, and the found files are kept.
    Function<Supplier<SysUtils.Pair<List<EWFile>,List<Path>>>, List<EWFile>> reada =(Supplier<SysUtils.Pair<List<EWFile>,List<Path>>> src) -> {
      SysUtils.Pair<List<EWFile>,List<Path>> fn_nope;
      try
      {
        fn_nope =src.get();
      } catch (IllegalArgumentException iie) {
        LOGGER.error(InformInquire.informErrorText("Bad input filename", iie.getMessage()));
        throw EncryptionWizard.exit(EXIT.CMDLINE_PARSE);
      }
      List<Path> nope_list =fn_nope.getSecond();
      if ( nope_list.size()>0 )
        InformInquire.informErrorText("Access error", "These files have permissions that do not allow access. They have been skipped:##" + StringUtils.join(nope_list, "##"));
      return fn_nope.getFirst();
    };
    Job<List<EWFile>> filetask =Jobs.work("input file expansion", (v1) -> {
          List<EWFile> inc_f =new ArrayList<>();
          inc_f.addAll(reada.apply(() -> { return EWFile.newResolveNamesAgainstBase(userbase, incl); }));
          inc_f.addAll(reada.apply(() -> { return EWFile.newMatchNamesAgainstBase(userbase, match); }));
          // With the debug flag "launch", the collected list is traced with one statistics line
          // per file.
          if ( Constants.isDebug("launch") )
          {
            dlaunch.println("accumulated file list BEGINS");
            inc_f.forEach((EWFile item) -> { dlaunch.println(item.getStatistics()); });
            dlaunch.println("accumulated file list ENDS");
          }
          return inc_f;
        }, Collections.<EWFile>emptyList());
    return filetask;
  }

  /** Main startup sequence: logging, preferences, crypto and escrow keys, then the CLI or GUI front-end. */
  public static void continuity(Path launched, Consumer<EXIT> onexit, String[] argv0, int argv0_count, final String[] incl, CommandLine.Results r)
  {
    // On entry, err is reset to the process stream and the debug stream switches from the "init"
    // channel to the "main" channel.
    err =System.err;
    dlaunch =Constants.debugLaunch("main");
    // The mivelia.load.userdir property is preferred over user.dir, and the result is made
    // absolute.
    Path rundir =Paths.get(SysUtils.getFirst(new String[] { System.getProperty("mivelia.load.userdir"), System.getProperty("user.dir"), "" })).toAbsolutePath();
    dlaunch.format("continuity %s | %s%n", rundir, launched!=null?launched:"pipe");

    // The previous default handler is captured before the new one is installed, so the new handler
    // can still forward to it.
    final Thread.UncaughtExceptionHandler EXH =Thread.getDefaultUncaughtExceptionHandler();
    // The LogCatcher also records the current thread's own handler as its predecessor. A single
    // failure is therefore logged once and then passed both to that handler and to the earlier
    // default handler.
    Thread.UncaughtExceptionHandler ourhandler =new EncryptionWizard.LogCatcher("EW main")
    {
      @Override
      public void uncaughtException(Thread t, Throwable e)
      {
        super.uncaughtException(t, e);
        if ( null!=EXH )
          EXH.uncaughtException(t, e);
      }
    };
    Thread.setDefaultUncaughtExceptionHandler(ourhandler);
    // Stored for exit, which calls it just before the process ends.
    ONEXIT =onexit;
    SysUtils.registerStartupData(argv0, rundir);
    boolean usergui;
		// The interaction mode starts from the available I/O: GUI only when the current capability
		// is WINDOWED.
		Interactivity oio =InformInquire.CURRENT();
		usergui =Interactivity.WINDOWED==oio;
    {
      boolean gui =false, useExclusive =false;
      // --smart forces GUI; otherwise an exclusive action or --sys-info forces text. --usermode,
      // checked next, overrides both, and only the exact value "gui" selects GUI.
      if ( r.seen("smart") )
        gui =true;
      else if ( r.seenExclusiveActions() || r.seen("sys-info") )
        useExclusive =true;
      if ( gui )
      {
        usergui =true;
        if ( Constants.isDebug("cli") )
          err.println("<s/smart> presets usermode to GUI");
      } else if ( useExclusive )
      {
        usergui =false;
        if ( Constants.isDebug("cli") )
          err.println("exclusive[-ish] action presets usermode to text");
      }
    }
    if ( r.seen("usermode") )
    {
      String m =r.argFor("usermode");
      usergui =m.equals("gui");
    }
    dlaunch.format("usermode GUI is %s, I/O capabilities %s%n", usergui, oio);
		// A GUI request without windowed I/O falls back to text. --quiet then overrides either
		// choice with ATTIC, which stops this class from printing error reports.
		if (usergui && oio != Interactivity.WINDOWED)
		{
			LOGGER.warn("Requested GUI mode but I/O capabilities are " + oio.toString() + ", falling back to text.");
			usergui = false;
		}
		InformInquire.SET(usergui ? Interactivity.WINDOWED : Interactivity.TEXTONLY);
    if ( r.seen("quiet") )
      InformInquire.SET(Interactivity.ATTIC);
		_saw_verbose =r.seen("verbose");
		InformInquire.STATE(1, _saw_verbose);

    {
      List<String> logfiles =null;
      {
        // Default log destinations are suppressed in text mode and with --quiet or --list-inputs.
        // The --log arguments are joined with commas and passed on, or null is passed when none
        // were given.
        boolean restrict_using_current_interactivity =!usergui;
        boolean restrict_using_userint =r.seen("quiet")
                                        ||
                                        r.seen("list-inputs");
        boolean lostdefs =restrict_using_current_interactivity || restrict_using_userint;
        SysUtils.Pair<Constants.LocalStatus,List<String>> pu =null;
        {
          List<String> logwants =new ArrayList<>();
          {
            List<String> defs =r.argsFor("log");
            if ( defs!=null )
              logwants.addAll(defs);
          }
          pu =Log.setupLogback(lostdefs, logwants.isEmpty() ? null : String.join(",", logwants));
        }
        List<String> results =pu.getSecond();
        // UNKNOWN and CANCEL end with CANCEL. ERRORHARD prints its messages and then falls through
        // to ERRORSOFT, so both end with CMDLINE_PARSE. OKAY supplies the names of the log files.
        switch ( pu.getFirst() )
        {
          case UNKNOWN:
          case CANCEL:
            exit(EXIT.CANCEL);
            break;
          case ERRORHARD:
            results.stream().forEach(err::println);
          case ERRORSOFT:
            exit(EXIT.CMDLINE_PARSE);
            break;
          case OKAY:
            // An AtomicBoolean is used because a lambda cannot assign a local variable. It becomes
            // true only if at least one log file was reported, and only then is logfiles set; each
            // file first goes through FileUtils.sanePermissions.
            AtomicBoolean made =new AtomicBoolean(false);
            results.stream().forEach((fn) -> {
                Path ff =Paths.get(fn);
                FileUtils.sanePermissions(ff, false);
                made.lazySet(true);
                dlaunch.format("logging to file %s%n", fn);
              });
            if ( made.get() )
              logfiles =results;
             break;
          default:
            break;
        }
      }

      // The in-memory log recorder starts only for GUI use, and the text path below halts it
      // again.
      if ( usergui )
        Log.startLogRecorder();
      if ( Constants.isDebug() || r.seen("log") )
        Log.colorSafe(false);
      dlaunch.println("logging subsystem configured and running");
      DesktopProvider oss =DesktopProvider.getInstance();
      dlaunch.println("platform support created");

      if ( launched!=null )
        FileUtils.sanePermissions(launched, false);

      // Preferences must exist before the Swing setup below, which reads the look-and-feel name
      // from them.
      ConfigManager cfg =initConfig(r);
      dlaunch.println("configuration/preferences manager created");

      if ( usergui )
      {
        // Class-loading errors for the look-and-feel leave GUI mode on. Any other throwable
        // switches to text mode and updates InformInquire to match; that catch comes last so the
        // specific cases are matched first.
        try
        {
          UIU.initSwingUI(cfg.get_guilaf().toLowerCase(Locale.ENGLISH));
          dlaunch.println("GUI settings initialized");
        } catch (ClassNotFoundException cnfe) {
          LOGGER.warn(dumpFailure("Failed to set system look-and-feel, continuing anyhow.  Error follows.  Consider --usermode or --quiet if this continues.", cnfe));
        } catch (InstantiationException ie) {
          LOGGER.warn(dumpFailure("Failed to set system look-and-feel, continuing anyhow.  Error follows.  Consider --usermode or --quiet if this continues.", ie));
        } catch (IllegalAccessException iae) {
          LOGGER.warn(dumpFailure("Failed to set system look-and-feel, continuing anyhow.  Error follows.  Consider --usermode or --quiet if this continues.", iae));
        } catch (Throwable t) {
          LOGGER.warn(dumpFailure("Failed to set system look-and-feel, continuing in text mode.  Error follows.  Consider --usermode or --quiet if this continues.", t));
          usergui =false;
          InformInquire.SET(Interactivity.TEXTONLY);
        }
      }

      {
        LOGGER.info("INIT; startup '{}' in {}", String.join(" ", Self.getRunningJREComponents()), rundir);
        String debugger =System.getProperty("mivelia.debug");
        if ( debugger!=null )
          LOGGER.info("INIT; mivelia.debug={}", debugger);
        {
          String acmd =System.getProperty("sun.java.command");
          if ( r.seen("pass") && !Constants.isDebug("privacy") )  // keep the password out of the log
            acmd =removePass(acmd);
          LOGGER.info("INIT; command {}", acmd);
        }
        // argv0_count limits how many leading argv0 entries are logged as additional arguments.
        if ( argv0_count>0 )
          LOGGER.info("INIT; additional arguments (potentially from previous session) {}", Arrays.stream(argv0, 0, argv0_count).collect(Collectors.joining(" ")));
        String nonsense =null;
        LOGGER.info("INIT; JRE {} running {} {}, {}", System.getProperty("java.version"), "Encryption Wizard", Constants.VERSION, Constants.IMPLEMENTATION);
        LOGGER.debug("INIT; cp {}", System.getProperty("java.class.path"));
        boolean assert_has =false;
        // The assignment inside assert runs only when assertions are enabled, so assert_has
        // reflects that setting. The condition itself is always true and never fails.
        assert (assert_has =true)==true : "false positive";
        if ( assert_has )
          LOGGER.debug("INIT; assertions are ON");
        if ( logfiles!=null )
          LOGGER.info("INIT; logging to {}", String.join(", ", logfiles));
      }

      // -s cannot be combined with a non-GUI -u
      if ( r.seen("smart") )
        if ( r.seen("usermode") && !r.argFor("usermode").equals("gui") )
        {
          InformInquire.informErrorText("Conflicting options", "The '-s' and '-u' options cannot be used together.");
          exit(EXIT.CMDLINE_PARSE);
        }
      // Stays 0 unless the escrow check below changes it, and is then handed to GuiMode.startGUI.
      int opened_window_idx =0;  // 1: user asked to view the log; 2: show the log, then exit
      Hut8 c =initCrypto(r.seen("strict-fips"), cfg, usergui);
      // MessageDigestAlgorithm takes its hashes from this provider, so this call must come before
      // any hashing.
      MessageDigestAlgorithm.setSource(c);
      dlaunch.println("prepared hash probes");
      {
        EscrowKeyManager mgr =EscrowKeyManager.getManager();
        // UNUSUAL asks the user: any answer below 2 ends with ESCROW_KEYS, 2 continues, and 3
        // continues and requests the log view. UNSET logs a warning and falls through to ERROR.
        // ERROR shows an error, then in the GUI requests the log view followed by exit, and in
        // text mode ends at once.
        switch ( mgr.status() )
        {
          case OKAY_KEYSLOADED:
            int ekcount =mgr.size();
            LOGGER.info("INIT; Loaded {} escrow {}.", ekcount, ekcount==1 ? "key" : "keys");
            break;
          case UNUSUAL:
            int choice =InformInquire.inquireSimple("Something odd happened while loading the escrow key certificates.  Details are available in Help->Log.",
                                                    1, "Exit Program",
                                                    2, "Continue",
                                                    3, "View Log"
                                                   );
            if ( choice<2 )
              exit(EXIT.ESCROW_KEYS);
            LOGGER.info("INIT; problems with escrow key manager but user chose to continue");
            if ( choice==3 )
              opened_window_idx =1;
            break;
          case UNSET:
            LOGGER.warn("Escrow key manager didn't complete setup!");
          case ERROR:
            InformInquire.informErrorText("Escrow Key Manager error", "A serious problem occurred while loading the escrow key certificates.  Details are available in Help->Log, which will be displayed before exiting.");
            if ( usergui )
              opened_window_idx =2;
            else
              exit(EXIT.ESCROW_KEYS);
            break;
          default:
            break;
        }
        dlaunch.println("escrow keys figured out");
      }
      dlaunch.println("prepping key strength");
      // Runs after the escrow check and before the one-shot actions, so the key-size probe and any
      // prompt happen even when --sys-info is given.
      initAESkeysize(c, r, cfg, usergui);
      dlaunch.println("key strength configured");

      // --sys-info dumps system data to out and ends with SUCCESS. --hash with "help" prints usage
      // and ends the same way; --hash without it continues to the front-end.
      if ( r.seen("sys-info") )
      {
        SysUtils.gatherSystemInfo(false).dump(out, "\n== ", " ==", "", "");
        exit(EXIT.SUCCESS);
      }
      if ( r.seen("hash") )
      {
        List<String> htypes =r.argsFor("hash");
        if ( htypes.contains("help") )
        {
          out.println("Usage:");
          out.println("  -H/-HTYPE/--hash/--hash=TYPE");
          out.println("Print TYPE hash for each input file.\n");
          out.println(StringUtils.wrap(MessageDigestAlgorithm.getHelpString()));
          out.println(StringUtils.wrap("If you specify this option more than once, the hashes will be printed in the same order in which you passed the options.  If you pass several algorithms, and are not using the GUI, consider also passing one or more '-v/--verbose' flags to avoid potential confusion.  Recall that 'user' might actually be many algorithms."));
          exit(EXIT.SUCCESS);
        }
      }
      if ( r.seen("run-platform") )
      {
        String pltreq =r.argFor("run-platform");
        String thing, item =null;
        boolean hasverb =false;
        // The request is split at the first colon only. "Foo:bar:baz" gives action "foo" with
        // argument "bar:baz", while "foo" or "foo:" gives a null argument. handleRunPlatform's
        // result always ends the program.
        String[] bits =pltreq.split(":", 2);
        thing =bits[0].toLowerCase(Locale.ENGLISH);
        if ( bits.length>=2 )
        {
          item =bits[bits.length-1];
          if ( !item.isEmpty() )
            hasverb =true;
        }
        if ( !hasverb )
          item =null;
        exit(handleRunPlatform(oss, thing, item));
      }
      // The input job is created before the front-end is chosen and is handed to whichever
      // front-end runs.
      Job<List<EWFile>> filetask =examineInitialInputs(incl, r.argsFor("match"), rundir);
      SysUtils.Pair<List<EWFile>,List<String>> init_inc_f =null;

      dlaunch.println("prepping the front-end");
      // Preferences may be saved at exit, and the compat33_siter listener forwards later changes
      // to the active provider's key utilities.
      cfg.possiblySaveAtExit();
      cfg.addListener("compat33_siter", "3.3 key compatibility", (Boolean c33) -> { Hut8.getActive().keyUtils().setCompat33Stretch(c33); });

      if ( r.seen("list-inputs") )
      {
        // Without --hash, each input's stored name is written in order to the named file, or to
        // standard output for "-". The program then ends with SUCCESS unless an exclusive action
        // is pending. A failure to open the output ends with CMDLINE_PARSE.
        if ( !r.seen("hash") )
        {
          String lif =r.argFor("list-inputs");
          try
          {
            try (PrintWriter pw =FileUtils.openOUTFILE(lif).writer; )
            {
              LOGGER.info("Listing input filenames to '{}' as requested.", "-".equals(lif) ? "stdout" : lif);
              filetask.getNT().stream().forEachOrdered((fp) -> { pw.println(fp.getStoredName()); });
            }
          } catch (IOException ioe) {
            String msg =String.format("Failed to open '%s' for writing:  %s", lif, Log.d(ioe));
            LOGGER.error(msg);
            err.println(msg);
            exit(EXIT.CMDLINE_PARSE);
          } finally {
            if ( !r.seenExclusiveActions() )
              exit(EXIT.SUCCESS);
          }
        }
      }
      // The text path shuts down GUI-only pieces and pushes out the current preferences before the
      // CLI starts. When startCLI returns, the program ends with SUCCESS.
      if ( !usergui )
      {
        InformInquire.clearSplashScreen();
        Log.haltLogRecorder(true);
        Log.colorSafe(false);
        oss.prepRealWork(false);
        cfg.broadcastCurrent();
        dlaunch.println("starting front-end:  CLI");
        CommandLineMode.startCLI(r, filetask, c);
        exit(EXIT.SUCCESS);
      }

      // Under the debug flag "io.hmac", the GUI log recorder is stopped so it does not accumulate
      // the heavy output.
      if ( Constants.isDebug("io.hmac") )
      {
        LOGGER.warn("Expecting tons of logging and stderr output; disabling GUI log accumulator.");
        Log.haltLogRecorder(false);
      }
      oss.prepRealWork(true);
      dlaunch.println("starting front-end:  GUI");
      List<Runnable> armed =GuiMode.startGUI(r, filetask, c, opened_window_idx);
      InformInquire.STATE(0, GuiMode.getPrimaryFrame());

      // Only the first log file is shown, HTML-encoded, with " (and others)" appended when there
      // are more. Nothing is shown if GuiMode.get returns null.
      if ( null!=logfiles )
      {
        GuiMode thegui =GuiMode.get();
        if ( null!=thegui )
        {
          String note =StringUtils.encodeHTML(logfiles.get(0), true);
          if ( logfiles.size()>1 )
            note +=" (and others)";
          thegui.addMainPanelNote("<font color=green>Logging to " + note + "</font>");
        }
      }

      // Deferred startup work from startGUI runs on the primary job queue, in list order, after
      // the recommended stretch iterations are calculated.
      if ( null!=armed )
        Jobs.primary().work(() -> { CryptoUtils.calculateRecommendedStretchIterations();
                                    armed.forEach((fn) -> { fn.run(); });
                                  });
    }
  }

  /** Entry point; a failure escaping startup is reported and ends the program. */
  public static void main(String[] argv0)
  {
    try
    {
      // A problem reported by the startup checks is thrown so it reaches the same backstop as any
      // other failure.
      Exception startupProblem =Launch.startupChecks(false, null, null);
      if ( startupProblem!=null )
        throw startupProblem;
      Self.startup(argv0, System.err, null, dlaunch, false);
    } catch (Throwable t) {
      // logFailure is used only when the lookup reports mivelia.Constants as loaded. Otherwise the
      // raw stack trace goes to err.
      ClassLoader cll =new ClassLoader() { @Override public Class<?> loadClass(String name) { return super.findLoadedClass(name); } };
      // A ClassNotFoundException from the lookup is ignored; whatever the lookup finds, this catch
      // ends with UNCAUGHT.
      try
      {
        Class<?> cls =cll.loadClass("mivelia.Constants");
        if ( null!=cls )
          logFailure("backstop catch", t);
        else
        {
          err.println("Sketchy top-level stack trace follows.");
          t.printStackTrace(err);
        }
      } catch(ClassNotFoundException cfe) {
        ;
      }
      exit(EXIT.UNCAUGHT);
    }
  }

  /** Masks the password given with -p or --pass in a command line. */
  private static String removePass(String src)
  {
    // Splits on whitespace and rebuilds with single spaces. Example: "app -p secret --pass=x y"
    // becomes "app -p [REDACTED] --pass=[REDACTED] y", and "-pabc" becomes "-p[REDACTED]".
    StringBuilder sb =new StringBuilder(src.length());
    String[] bits =src.split("\\s+");
    boolean makegone =false;
    for (String bit : bits)
    {
      EncryptionWizard.dlaunch.format("rmP exmaines '%s'\n", bit);
      if ( makegone )
      {
        bit ="[REDACTED]";
        makegone =false;
      } else if ( bit.equals("-p") || bit.equals("--pass") )
      {
        makegone =true;
      } else if ( bit.startsWith("--pass=") )
        bit ="--pass=[REDACTED]";
      else if ( bit.startsWith("-p") )
        bit ="-p[REDACTED]";
      sb.append(bit)
        .append(' ');
    }
    sb.deleteCharAt(sb.length()-1);  // drop the trailing space
    return sb.toString();
  }

  // Adds the panel to the host, matching its background, when the flag is off.
  private static void addPanelWhenOff(JCheckBox cb, JPanel pl, GridBagConstraints gbc, GBJPanel host, Boolean flag)
  {
    if ( !flag )
    {
      cb.setBackground(host.getBackground());
      pl.setBackground(host.getBackground());
      host.add(pl, gbc);
    }
  }

  // Enables the label while the item is selected.
  private static void toggleLabel(JLabel jl, ItemEvent e)
  {
    final boolean flip =e.getStateChange()==ItemEvent.SELECTED;
    jl.setEnabled(flip);
  }

  /** Logs uncaught exceptions, then passes them on to the previous handler.
   */
  public static class LogCatcher implements Thread.UncaughtExceptionHandler
  {
    /**
     * Names the role in the failure message; with label "EW main" and the main thread, the intro
     * reads "failure in EW main thread 'main', id" followed by the thread id.
     */
    private final String label;
    private final Thread.UncaughtExceptionHandler prev;
    /**
     * Volatile so that a flag set during one thread's failure is visible to other threads.
     */
    private volatile boolean happening;

    public LogCatcher(String l, Thread.UncaughtExceptionHandler p)
    {
      label =l;
      prev =p;
      happening =false;
    }

    /**
     * Chains to the handler of the constructing thread. If that thread has no handler of its own,
     * Thread.getUncaughtExceptionHandler returns its ThreadGroup.
     */
    public LogCatcher(String l)
    {
      this(l, Thread.currentThread().getUncaughtExceptionHandler());
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
      if ( happening )
        return;  // only the first failure is handled
      happening =true;

      String intro =String.format("failure in %s thread '%s', id %d", label, t.getName(), t.getId());
      logFailure(intro, e);

      if ( prev!=null )
        prev.uncaughtException(t, e);
    }
  }

  /**
   * Runtime retention on fields is what lets user_explanation_code read the text through
   * Field.getAnnotation.
   */
  @Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD})
  private @interface ExTxt { String value(); }
}
