/*
 * Generates a key pair and a self-signed X.509 certificate on a SwingWorker, streaming progress
 * lines into a non-modal dialog's text area. The caller constructs it, calls configureGenerator,
 * then starts the worker; doInBackground shows the dialog and hands doKeyWork to a JobManager,
 * blocking on its result. doKeyWork reports through publish(), which process() prints on the event
 * thread through a PrintStream over the text area; done() shuts the job manager down and closes
 * that stream. The job manager is also stored as a client property on the text area, so closing
 * the dialog mid-run stops the work. On success the key entry is written into the keystore, the
 * keystore file and a certificate file are saved, and the certificate is read back from disk for a
 * short summary.
 */
package mivelia.ui.wizards.genpair;

import mivelia.Constants;
import mivelia.Constants.LocalStatus;
import mivelia.Log;
import mivelia.ui.UIU;
import mivelia.ui.bits.TextAreaOutputStream;
import mivelia.util.CertUtils;
import mivelia.util.FileUtils;
import mivelia.util.Pass;
import mivelia.util.task.JobManager;
import mivelia.util.task.Jobs;
import mivelia.wizard.EncryptionWizard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.util.DefaultJcaJceHelper;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;

/**
 * Work and output panel for the key pair generator.
 *
 */
public final class RealWorkOutputPanelSW extends SwingWorker<LocalStatus,String>
{
    private static final Logger LOGGER = Log.getFor(Log.Cat.GENERAL, "GKPW Gen");


    /** Immutable bits from the wizard **/
    private final Frame _parent;
    /**
     * Single source of randomness for the key generator, the certificate serial number and the
     * content signer.
     */
    private final SecureRandom _random;
    /**
     * Runs doKeyWork on its own thread; it is shut down in done() and, while work is pending, by
     * the dialog's close handler.
     */
    private final JobManager _taskmaster;
    /**
     * Lets the worker thread wait until lines published so far have been printed by process().
     */
    private final PublishProcessSync _ppsync;

    /** Output tools **/
    private final JTextArea _output_textarea;
    /**
     * Scroll pane around the output area, kept so done() can reset its vertical scroll bar to the
     * top.
     */
    private final JScrollPane _output_scroll;
    private final JDialog _output_dialog;
    /**
     * Print stream over the text area; done() closes it and sets it to null, which process()
     * checks before printing.
     */
    private PrintStream _os;



    /** Parameters passed in **/
    private Provider BC;
    private Path keystorePath;
    private String alias;
    private String keyAlg;
    private Integer keySize;
    private String sigAlg;
    /**
     * Certificate lifetime in calendar months, added to the current time to get notAfter.
     */
    private Integer months;
    private String x500dn;
    /**
     * Null when the wizard supplied an empty string, in which case no subjectAlternativeName
     * extension is added.
     */
    private String email;
    private Path certPath;
    private KeyStore keyStore;
    private Pass ksPass;



    /**
     * Builds the output dialog but does not show it; rows and cols size the text area, and offset
     * shifts the dialog diagonally by that many pixels so several dialogs stair-step.
     */
    public RealWorkOutputPanelSW(Frame parent,
                                 SecureRandom random,
                                 int rows,
                                 int cols,
                                 int offset)
    {
        _parent = parent;
        _random = Objects.requireNonNull(random);
        _taskmaster = Jobs.newManager("gkpw");
        _ppsync = new PublishProcessSync();


        JLabel heading = new JLabel("Key pair creation:");

        _output_textarea = new JTextArea(rows, cols);
        // Using the label's font gives the output the same look as the heading.
        _output_textarea.setFont(heading.getFont());
        _output_textarea.setLineWrap(true);
        _output_textarea.setWrapStyleWord(true);
        _output_textarea.setEditable(false);
        _output_scroll = new JScrollPane(_output_textarea);
        _output_scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // Clears any fixed preferred size so pack() sizes the pane from the text area's rows and
        // columns.
        _output_scroll.setPreferredSize(null);

        // Establish position.
        final Point position;

        if (_parent != null)
        {
            // Place dialog in parent's upper right.
            position = _parent.getLocation();
            // With the parent at (200,100) and 900 pixels wide this gives (1000,180); an offset of
            // 20 then moves it to (1020,200).
            position.translate(_parent.getSize().width - 100, 80);
        }
        else
        {
            final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // On a 1920x1080 screen this starts at (640,360), and the translate below moves it to
            // (690,410) before the offset is added.
            position = new Point(screenSize.width / 3, screenSize.height / 3);
            position.translate(50, 50);
        }

        // In case multiple dialogs appear, kind of stairstep them.
        position.translate(offset, offset);

        // The false argument makes the dialog non-modal, so the wizard stays usable while
        // generation runs.
        _output_dialog = new JDialog(parent, "New Key Pair (" + Constants.EWFULL + ")", false);
        _output_dialog.setVisible(false);
        _output_dialog.setAlwaysOnTop(false);
        _output_dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        _output_dialog.addWindowListener
        (
            new WindowAdapter()
            {
                @Override
                public void windowClosing(WindowEvent e)
                {
                    // The property is set only between doInBackground and done(), so closing the
                    // dialog after completion does not touch the job manager again.
                    final Object o = _output_textarea.getClientProperty("job manager");
                    if (o != null)
                        ((JobManager)o).shutdownNow();
                }
            }
        );
        UIU.setEWIcons(_output_dialog);

        _output_dialog.setLayout(new BorderLayout());
        _output_dialog.add(heading, BorderLayout.NORTH);
        _output_dialog.add(_output_scroll, BorderLayout.CENTER);
        _output_dialog.pack();
        _output_dialog.setLocation(position);
        _output_dialog.setResizable(true);

        // All output, whether from process() or the progress ticker, goes through this stream into
        // the text area.
        _os = new PrintStream(new TextAreaOutputStream(_output_textarea));
    }



    /**
     * Must be called before the worker is started, because doKeyWork reads every field set here;
     * nothing is validated at this point.
     */
    public void configureGenerator(final Provider BC,
                                   final Path ksPath,
                                   final String ksAlias,
                                   final String keyAlg,
                                   final Integer keySize,
                                   final String certSAlg,
                                   final Integer certLife,
                                   final String certDN,
                                   final String email,
                                   final Path certPath,
                                   final KeyStore ks,
                                   final Pass ksPass)
    {
        this.BC = BC;
        this.keystorePath = ksPath;
        this.alias = ksAlias;
        this.keyAlg = keyAlg;
        this.keySize = keySize;
        this.sigAlg = certSAlg;
        this.months = certLife;
        this.x500dn = certDN;
        // Normalizes a blank address to null so doKeyWork can test for null alone.
        this.email = "".equals(email) ? null : email;
        this.certPath = certPath;
        this.keyStore = ks;
        this.ksPass = ksPass;
    }



    /**
     * Exposes the output dialog, for example so callers can position or close it.
     */
    public java.awt.Window getWindow()
    { return _output_dialog; }



    /**
     * Shows the dialog, runs doKeyWork through the job manager and turns each failure into a
     * status: cancellation or interruption gives CANCEL, an exception thrown by doKeyWork gives
     * ERRORHARD with its cause logged and shown.
     */
    @Override
    protected LocalStatus doInBackground()
    {
        LocalStatus result = LocalStatus.UNKNOWN;
        try
        {
            _output_dialog.setVisible(true);
            // Publishing the manager here is what lets the window-closing handler shut it down
            // while work is running.
            _output_textarea.putClientProperty("job manager", _taskmaster);

            // Blocks this worker thread until doKeyWork returns or the manager is shut down.
            result = _taskmaster.work(this::doKeyWork).get();
        }
        catch (final CancellationException e)
        {
            _os.flush();
            result = LocalStatus.CANCEL;

            error("Cancelled.");
        }
        catch (final InterruptedException e)
        {
            _os.flush();
            result = LocalStatus.CANCEL;

            error("Interrupted.");
            // Restores the interrupt flag that the caught exception cleared.
            Thread.currentThread().interrupt();
        }
        catch (final ExecutionException e)
        {
            _os.flush();
            result = LocalStatus.ERRORHARD;

            final Throwable cause = e.getCause();
            LOGGER.error("generating and extraction failure, stack trace follows", cause);
            error("Error generating keypair:  %s", Log.d(cause));
        }
        catch (final Throwable e)
        {
            result = LocalStatus.ERRORHARD;
            // Failures outside the expected ones are reported through the wizard's failure dump
            // rather than the output area.
            EncryptionWizard.dumpFailure("RWSW invocation failure", e, false);
        }
        finally
        {
            // Appends the bug-report instructions only when the status reports an error.
            if (result.error())
                postbug();

            // Give us a little chance for the last lines written to show up.
            try { Thread.sleep(100); } catch (final InterruptedException xx) { }
        }
        return result;
    }




    /**
     * Runs on the event thread after doInBackground; it releases the job manager and output stream
     * before inspecting the result.
     */
    @Override
    protected void done()
    {
        // Removing the property first means a later window close will not call into the manager
        // being shut down here.
        _output_textarea.putClientProperty("job manager", null);
        _taskmaster.shutdownNow();
        _os.close();
        // Any process() batch delivered after this point sees null and returns without printing.
        _os = null;

        LocalStatus status;
        // A get() that fails for any reason is treated as a user cancel.
        try { status = get(); }
        catch (final InterruptedException | ExecutionException | CancellationException e)
        { status = LocalStatus.CANCEL; }

        // On success the dialog is raised and scrolled to the top so the user reads the output
        // from its first line.
        if (status.okay())
        {
            LOGGER.info("RWSW completed");
            _output_dialog.setVisible(true);
            _output_dialog.toFront();

            final JScrollBar bar = _output_scroll.getVerticalScrollBar();
            bar.setValue(bar.getMinimum());
        }
        else if (status == LocalStatus.CANCEL)
            LOGGER.info("RWSW done() reports user cancel");

        // Give us a little chance for the last lines written to show up.
        try { Thread.sleep(100); } catch (final InterruptedException xx) { }

        System.gc();
    }



    /**
     * Formats with the ENGLISH locale after prefixing "*** "; because the prefix joins the format
     * string, any % in the prefix would be read as a format directive.
     */
    private final void msg(final String format, final Object... args)
    { publish(String.format(Locale.ENGLISH, "*** " + format, args)); }



    /**
     * Same as msg but with a "!!! " prefix to mark error lines.
     */
    private final void error(final String format, final Object... args)
    { publish(String.format(Locale.ENGLISH, "!!! " + format, args)); }



    /**
     * Publishes bug-report instructions naming the detected copy keystroke, followed by three
     * blank lines.
     */
    private final void postbug()
    {
        error("This is an unexpected error.  Please consider emailing us a bug report");
        error("about it at <%s>, and", "bugreports@lab.example");
        error("include as much information as you can.  The log may be viewed and stored");
        error("via Help -> Log, and any errors above may be copied out:  use the mouse");
        error("to highlight the appropriate text, then use %s to copy to the clipboard.", COPY_KEYSTROKE);
        publish("", "", "");
    }



    /**
     * Runs on the event thread with batches of published lines; the sentinel is consumed here
     * rather than printed.
     */
    @Override
    protected void process(final List<String> lines)
    {
        // done() might have been hit first, so this needs to be a controlled
        // window.
        if (_os == null)
            return;

        // The stream is flushed before notifying so the waiting worker resumes only after earlier
        // lines are in the text area.
        for (final String s : lines)
            if (s.equals(_ppsync.sentinel))
            {
                _os.flush();
                _ppsync.notifyProcessed();
            }
            else
                _os.println(s);
    }



    /**
     * This does the actual work.  Needs the constructor/config to be
     * invoked first.
     */
    private LocalStatus doKeyWork()
    {
        // Some platforms have certain guidelines for manually rolling the
        // keys and certs for similar parameters.  We can dump those to the
        // screen as a nice touch.
        String remindUD = null;   // XXX keepsake
        String remindCSR = null;  // XXX keepsake
        if (remindUD != null)
        {
            msg("For reference, a similar keypair could be constructed on the current "
                + "platform using a command line similar to:");
            publish(remindUD, "");
            remindUD = null;
        }

        // If this has a broken DN, we'd shut down pretty fast here.
        final X500Principal xPrinc;
        // An unparseable DN ends the run with ERRORSOFT before any key is generated.
        try { xPrinc = new X500Principal(x500dn); }
        catch (final IllegalArgumentException e)
        {
            LOGGER.error("failed to create X.500 principal", e);
            error("There was an error creating the Distinguished Name from step 5.");
            return LocalStatus.ERRORSOFT;
        }

        // Fire up that generator.
        final KeyPairGenerator kpg;
        try
        {
            // Looks up the key algorithm only in the configured provider, so an algorithm
            // available elsewhere still fails here.
            kpg = KeyPairGenerator.getInstance(keyAlg, BC);
            msg("Prepared a key generator using %s algorithm.", keyAlg);
        }
        catch (final NoSuchAlgorithmException nsae)
        {
            LOGGER.error("failed to create a key generator", nsae);
            error("The key algorithm selected in step 4 isn't available on this platform.");
            return LocalStatus.ERRORSOFT;
        }

        // Set the key size and source of random bits.  Some key generators
        // don't support all defined values.
        try
        {
            // The generator draws all its random bits from the shared SecureRandom; an unsupported
            // size ends with ERRORHARD.
            kpg.initialize(keySize, _random);
            msg("Initialized source of random bits from %s using %s algorithm.",
                _random.getProvider(), _random.getAlgorithm());
        }
        catch (final InvalidParameterException ipe)
        {
            LOGGER.error("failed to initialize keypair generator", ipe);
            error("The key size '%s' is reported as not acceptable for the", keySize);
            error("key generator algorithm '%s', but we offered it to", keyAlg);
            error("you anyhow by mistake.");
            return LocalStatus.ERRORHARD;
        }

        // Block this thread, to be assured that any pending status output
        // actually appears before this next bit.
        _ppsync.awaitProcessing(2000);

        // This line and the ticker dots bypass publish(), which is why the worker first waits for
        // queued lines to be printed; otherwise they could appear after the dots.
        _os.print("*** Generating public/private key pair... ");
        ScheduledFuture<?> dots = null;
        ScheduledExecutorService ses = null;
        try
        {
            // A one-element array lets the lambda change the counter; it prints ten dots, then a
            // space, then resets to ten.
            final int[] wait = new int[1];
            wait[0] = 10;

            // A separate scheduler thread prints progress while generateKeyPair blocks this
            // thread.
            ses = Executors.newSingleThreadScheduledExecutor();
            final Runnable dotDotDot =
                () ->
                {
                    _os.print('.');
                    if (--wait[0] == 0)
                    {
                        _os.print(' ');
                        wait[0] = 10;
                    }
                    _os.flush();
                };

            // The first dot appears one second after scheduling, then one every second; if
            // scheduling fails, generation simply proceeds without dots.
            dots = ses.scheduleAtFixedRate(dotDotDot, 1L, 1L, TimeUnit.SECONDS);
        }
        catch (final Throwable t)
        {
            // Doesn't really affect this function.
        }

        final KeyPair pair;
        // If generation throws, the exception leaves doKeyWork and surfaces in doInBackground as
        // an ExecutionException.
        try { pair = kpg.generateKeyPair(); }
        finally
        {
            // Stops the periodic ticker and lets its thread end, whether or not generation failed.
            if (ses != null)
                ses.shutdown();
        }
        final PublicKey  pk = pair.getPublic();
        final PrivateKey sk = pair.getPrivate();

        // Cancelling the tick and printing a newline ends the dot line before the next message.
        if (dots != null)
        {
            dots.cancel(false);
            dots = null;
            _os.println();
        }
        // Logs the requested size and algorithm, not values read back from the key.
        LOGGER.info("Generated key pair ({}-bit {}).", keySize, keyAlg);

        // Need this readable.
        if (!"X.509".equalsIgnoreCase(pk.getFormat()))
        {
            // A key with no encoding reports a null format, replaced by a placeholder text for the
            // messages below.
            String fmt = pk.getFormat();
            if (fmt == null)
                fmt = "[does not suppport encoding]";

            LOGGER.error("generated public key format is {}", fmt);
            error("The key pair was successfully generated, but the public half should");
            error("have been encoded with X.509 and instead reports %s.", fmt);

            return LocalStatus.ERRORHARD;
        }
        msg("...done!  Creating the public certificate next.");
        if (remindCSR != null)
        {
            publish("");
            msg("For reference, this step could also be done on the current platform "
                + "using a command line similar to:");
            publish(remindCSR, "");
            remindCSR = null;
        }


        // Fill out the rest of the certificate.
        final BigInteger serial =
            new BigInteger(30, _random).add(BigInteger.ONE);
        // The serial above is a random 30-bit value plus one, so it lies between 1 and 2^30;
        // notBefore is now, and notAfter adds the months, with Calendar clamping the day, so Jan
        // 31 plus one month gives the last day of February.
        final Calendar calendar =
            Calendar.getInstance(Locale.US);
        final Date notBefore =
            calendar.getTime();
        calendar.add(Calendar.MONTH, months);
        final Date notAfter =
            calendar.getTime();

        // Subject and issuer are the same principal; basic constraints (critical) mark it as not a
        // CA, key usage (critical) allows signing and encipherment, and extended key usage
        // (non-critical) names email protection.
        final X509v3CertificateBuilder certBuilder;
        try
        {
            // Remember we're doing a self-signed certificate, issued by the same
            // DN.  Oh, and don't forget the fixups required for sig/enc usage.
            certBuilder =
                new JcaX509v3CertificateBuilder(xPrinc,
                                                serial,
                                                notBefore,
                                                notAfter,
                                                xPrinc,
                                                pk)
                    .addExtension(Extension.basicConstraints,
                                  true,
                                  new BasicConstraints(false))
                    .addExtension(Extension.keyUsage,
                                  true,
                                  new KeyUsage(KeyUsage.digitalSignature
                                               | KeyUsage.keyEncipherment
                                               | KeyUsage.dataEncipherment))
                    .addExtension(Extension.extendedKeyUsage,
                                  false,
                                  new ExtendedKeyUsage(KeyPurposeId.id_kp_emailProtection));
            // The address goes in as an rfc822Name alternative name, which is only added when an
            // email was given.
            if (email != null)
            {
                final GeneralNames gns = new GeneralNames(new GeneralName(GeneralName.rfc822Name, email));
                certBuilder.addExtension(Extension.subjectAlternativeName, false, gns);
            }
            // The DN echoed is the raw string from the wizard, not the principal's normalized
            // form.
            msg("Prepared to create an X.509 certificate using the Distinguished Name previously entered:  %s",
                x500dn);
        }
        catch (final CertIOException cioe)
        {
            LOGGER.error("Error from certificate creation package", cioe);
            error("The public key could not be built into an X.509 public certificate due");
            error("to \"%s\".  Further details are in the log.", Log.d(cioe));
            return LocalStatus.ERRORHARD;
        }

        // Look up the algorithm identifier and find out which provider
        // supplies that signature algorithm.
        final String sigProv;
        // Resolves the signature algorithm name to its identifier and asks the JCA helper for a
        // Signature, keeping the name of whichever provider supplies it for loading the
        // certificate later.
        try
        {
            final AlgorithmIdentifier algID = new DefaultSignatureAlgorithmIdentifierFinder().find(sigAlg);
            final DefaultJcaJceHelper defSigHelper = new DefaultJcaJceHelper();
            final Signature sig = defSigHelper.createSignature(algID.getAlgorithm().getId());
            sigProv = sig.getProvider().getName();
            LOGGER.trace("signing algorithm {} provided by {}", sigAlg, sigProv);
        }
        catch (final NoSuchAlgorithmException nsae)
        {
            LOGGER.error("no provider can support {} sigalg {}", sigAlg, nsae);
            error("The signature algorithm '%s' is reported as not acceptable", sigAlg);
            error("for the key generator algorithm '%s', but we offered it to", keyAlg);
            error("you anyhow by mistake.");
            return LocalStatus.ERRORHARD;
        }

        final X509CertificateHolder certHolder;
        X509Certificate x509;
        final ContentSigner signer;
        try
        {
            // The signer draws on our SecureRandom.
            signer =
                new JcaContentSignerBuilder(sigAlg).setSecureRandom(_random).build(sk);
            msg("Prepared to self-sign the certificate using %s algorithm.", sigAlg);
            // Giving x509 a definite value lets the later finally block test it for null.
            x509 = null;
        }
        catch (final OperatorCreationException | AssertionError e)
        {
            LOGGER.error("Error from certificate signing package", e);
            error("The digital signature capabilities could not be activated due");
            error("to \"%s\".  Further details are in the log.", Log.d(e));
            return LocalStatus.ERRORHARD;
        }

        try
        {
            // Signing happens here, over the builder's fields and extensions.
            certHolder = certBuilder.build(signer);
            // Turn the encoded holder into a certificate, preferring the
            // signing provider's loader and falling back to the default.
            CertUtils.CertLoader fact;
            // Tries a certificate loader from the signing provider first and falls back to the
            // default loader if that provider has none.
            try { fact = CertUtils.loadCert(sigProv); }
            catch (final CertificateException ce)
            { fact = CertUtils.loadCert(); }
            x509 = fact.from(certHolder.getEncoded());
            msg("Exported the public half of the key into a self-signed certificate.");
        }
        catch (final GeneralSecurityException gse)
        {
            LOGGER.error("Error from certificate extraction package", gse);
            error("The self-signed certificate could not be created.");
        }
        catch (final IOException e)
        {
            LOGGER.error("I/O error extracting certificate", e);
            error("The self-signed certificate could not be extracted.");
        }
        finally
        {
            // Either catch above leaves x509 null, so any failure in this step ends with ERRORHARD
            // after the log pointer.
            if (x509 == null)
            {
                error("Further details are in the log.");
                return LocalStatus.ERRORHARD;
            }
        }

        try
        {
            // Checks the signature against the freshly generated public key, confirming the
            // certificate is self-signed by this pair.
            x509.verify(pk);
            msg("Verified that the certificate was properly self-signed.");
        }
        catch (final InvalidKeyException  | CertificateException |
                     NoSuchAlgorithmException | NoSuchProviderException |
                     SignatureException e)
        {
            // Can't happen.
            LOGGER.error("Should-not-happen error happened after all", e);
            error("The self-signed certificate has failed its own signature check!");
            return LocalStatus.ERRORHARD;
        }

        // That's the KeyStore work.  Stuff the key in first, then store out
        // the file.
        try
        {
            final char [] password = ksPass.asCharArray();
            // Stores the private key with a one-certificate chain; per the KeyStore contract an
            // existing entry under the same alias is overwritten.
            keyStore.setKeyEntry(alias, sk, password, new X509Certificate[] { x509 });
            msg("Assigned the new key pair into the private key storage under the '%s' friendly name, "
                + "using the password from earlier.",
                alias);
        }
        catch (final KeyStoreException kse)
        {
            LOGGER.error("setKeyEntry failure", kse);
            error("The generated public/private pair could not be stored into the key storage due");
            error("to \"%s\".  Further details are in the log.", Log.d(kse));
            return LocalStatus.ERRORSOFT;
        }

        // Keystore is the priority thing.  Stream it into memory first, then
        // write the file.
        publish("");
        // Collects the first failure from the nested blocks so the finally clause makes the single
        // success or error decision.
        Exception ioex = null;
        String past = null;
        try
        {
            // Speculate.
            int sizeGuess = 4096;
            // The buffer starts at 4096 bytes plus the current file size, so a 10,000-byte
            // existing keystore gives a 14,096-byte initial capacity.
            final String phase;
            if (Files.notExists(keystorePath))
            {
                phase = "Creating";
                past = "created";
            }
            else
            {
                phase = "Updating";
                past = "updated";
                sizeGuess += Files.size(keystorePath);
            }

            msg("%s '%s'...", phase, keystorePath);
            // Serializing to memory first means a store() failure happens before the file is
            // opened, so the existing keystore file is not truncated.
            try (final ByteArrayOutputStream baos = new ByteArrayOutputStream(sizeGuess))

            {
                final char [] password = ksPass.asCharArray();
                keyStore.store(baos, password);
                // Opened with default options, the file is created or truncated, then filled with
                // the complete serialized keystore.
                try (OutputStream os = Files.newOutputStream(keystorePath))
                { os.write(baos.toByteArray()); }
                catch (final IOException ibe)
                { ioex = ibe; }
            }
            catch (final KeyStoreException | NoSuchAlgorithmException |
                         CertificateException ce)
            { ioex = ce; }

        }
        catch (final IOException ibe)
        { ioex = ibe; }
        finally
        {
            // Returning from finally makes a keystore save failure end the run with ERRORHARD.
            if (ioex == null)
            {
                LOGGER.info("Stored keystore at {}", keystorePath);
                msg("...%s '%s'", past, keystorePath);
            }
            else
            {
                LOGGER.error("Error saving the keystore", ioex);
                error("The private key storage file could not be stored due");
                error("to \"%s\".  Further details are in the log.", Log.d(ioex));
                return LocalStatus.ERRORHARD;
            }
        }

        // Reused for the certificate file step; past is likewise reassigned below.
        ioex = null;
        try
        {
            // Always overwrite the certificate file with whatever we have
            // at the time.
            final String phase;
            // The certificate file is written in either case; only the wording differs.
            if (Files.notExists(certPath))
            {
                phase = "Creating";
                past = "created";
            }
            else
            {
                phase = "Replacing";
                past = "replaced";
            }

            msg("%s '%s'...", phase, certPath);
            try (PrintStream ps = new PrintStream(Files.newOutputStream(certPath)))
            {
                CertUtils.storeCertTo(x509, ps, true);
                LOGGER.info("Stored certificate at {}", certPath);
            }
            catch (final IOException | CertificateEncodingException ibe)
            { ioex = ibe; }

            // Runs after the stream is closed, whether or not the write succeeded.
            FileUtils.sanePermissions(certPath, false);
        }
        finally
        {
            if (ioex == null)
            {
                msg("...%s '%s'", past, certPath);
                publish("");
            }
            else
            {
                LOGGER.error("Error saving the certificate file", ioex);
                error("The public certificate file could not be stored due");
                error("to \"%s\".  Further details are in the log.", Log.d(ioex));
                // The keystore is already saved at this point, so a certificate file failure is
                // reported as ERRORSOFT.
                return LocalStatus.ERRORSOFT;
            }
        }

        // Done, but give the user a little feedback anyway:  expiration and
        // fingerprint, read back from the file just written.
        msg("Certificate factlets follow.  These are read from '%s' on disk, not from the certificate data in memory.",
            certPath.getFileName());
        // Reading the file back with the default X.509 factory checks that what was written parses
        // as a certificate.
        try (InputStream is = Files.newInputStream(certPath))
        {
            final CertificateFactory fact = CertificateFactory.getInstance("X.509");
            final X509Certificate t = (X509Certificate) fact.generateCertificate(is);

            msg("X.500 Distinguished Name (Subject/Issuer) is:");
            publish(t.getSubjectX500Principal().getName(), "");

            msg("Certificate expires:");
            // Uses the default locale with FULL date and time styles for the expiry.
            publish(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(t.getNotAfter()), "");

            msg("SHA-1 fingerprint is:");
            publish(CertUtils.createFingerprint(t));
        }
        catch (final IOException | CertificateException e)
        {
            // Display problems are ERRORSOFT because both files were written successfully.
            EncryptionWizard.logFailure("GKPP could not open new cert", e);
            error("Tried to display the new certificate, but encountered problems.");
            error("Complete error text is in the log.");
            return LocalStatus.ERRORSOFT;
        }
        finally
        { publish("", ""); }

        msg("Finished!  This window may be closed at your convenience.  The information above may be copied out if you need");
        msg("to preserve it; use the mouse to highlight the appropriate text, then use %s to copy to the clipboard.",
            COPY_KEYSTROKE);
        // Ends the output with a rule of 80 dashes between blank lines.
        publish("",
                String.join("", Collections.nCopies(80, "-")),
                "");

        return LocalStatus.OKAY;
    }

    /**
     * Default copy keystroke text, replaced by the static block below when the look and feel
     * defines one.
     */
    private static String COPY_KEYSTROKE = "Ctrl+C";

    /**
     * Finds the text-field keystroke bound to copy-to-clipboard so the instructions match the
     * current look and feel.
     */
    static
    {
        // Decide on what keystroke is in use for text copy.
        try
        {
            // Look through the text field input map for the copy action.
            final InputMap im = (InputMap)UIManager.get("TextField.focusInputMap");
            // Iterates the bindings of the text field's focus input map; a missing map throws, and
            // the catch below keeps the default.
            for (final KeyStroke t : im.keys())
            {
                final int kc = t.getKeyCode();
                final int mod = t.getModifiers();
                // Letter key codes equal the uppercase character, so this accepts only letter keys
                // bound to the copy action.
                if (Character.isUpperCase(kc) &&
                        "copy-to-clipboard".equals(im.get(t).toString()))
                {
                    // With a Ctrl modifier this yields text such as "Ctrl+C"; without modifiers
                    // only the key name is used.
                    String s = KeyEvent.getKeyText(kc);
                    if (mod != 0)
                        s = InputEvent.getModifiersExText(mod) + '+' + s;
                    // The first matching binding wins.
                    COPY_KEYSTROKE = s;
                    break;
                }
            }
            // Depends how much you want to depend on Swing L&F, I guess, and
            // what kind of crossplatform braveness you're looking for.
        }
        catch (final Throwable t)
        {
            // Not fatal.
        }

    }

  /*—— Inner classes ————————————————————————————————————————————————————————*/
    private final class PublishProcessSync
    {
        // We need to cause a delay mid-thread, mainly to ensure that the
        // process() method catches up with status messages for debugging.
        // It's important that this causes the working thread to *wait* until
        // the publish() calls up to this point on the queue have been sent to
        // the process().  So the publish() call should be done from the
        // working thread, and the process() should notify the waiting
        // thread when it's caught up.

        // Sentinel string in lieu of actual text that indicates that the
        // waiting thread should be notified that the queue has been drained.

        final String sentinel;



        /**
         * The sentinel is the outer instance's hash in hex repeated five times joined by "PPS", so
         * a hash of 1a2b gives "1a2bPPS1a2bPPS1a2bPPS1a2bPPS1a2b"; it is also the lock object for
         * waiting.
         */
        PublishProcessSync()
        { sentinel = String.join("PPS", Collections.nCopies(5, Integer.toHexString(RealWorkOutputPanelSW.this.hashCode()))); }



        /**
         * Publishing while holding the lock means process() cannot notify before wait() releases
         * it, so the signal is not lost; after limitMsec the worker continues anyway, and an
         * interrupt ends the wait early without being reported.
         */
        public void awaitProcessing(final int limitMsec)
        {
            synchronized (sentinel)
            {
                // Push a sentinel into the output queue.
                publish(sentinel);

                // Wait until that sentinel comes back and is caught by an
                // overridden method in output processing.  Only wait so long,
                // to prevent deadlock in the case of a processing error,
                // such as if this is instantiated in done(), i.e. there's
                // no more process() execution to notify this.

                try { sentinel.wait(limitMsec); }
                catch (final InterruptedException ie) { }
            }
        }



        /**
         * Wakes the worker waiting in awaitProcessing; called by process() on the event thread
         * when the sentinel arrives.
         */
        public void notifyProcessed()
        {
            synchronized (sentinel)
            { sentinel.notify(); }
        }
    }
}
