/*
 * Builds a Swing option panel that collects a passphrase, can ask for it a second time, and gates
 * its advance button through a ButtonGatekeeper whose reasons track an empty main field and a
 * mismatch between the two fields. The two static factories set up a decipher form, with one field
 * and no strength display, and an encipher form, with a strength estimate or requirement list plus
 * a verify field. Document listeners on both fields keep the gatekeeper reasons, the verify
 * field's enabled state and the strength label current on each edit. A toolkit-wide key listener
 * and a window focus listener keep a caps lock warning up to date. Accepted input is handed to
 * action listeners before both fields are cleared.
 */
package mivelia.ui.wizards;

import mivelia.ui.UIU;
import mivelia.ui.bits.ButtonGatekeeper;
import mivelia.ui.bits.OptionPanel;
import mivelia.util.Pass;
import mivelia.util.SysUtils;
import mivelia.util.task.Jobs;

import com.skjegstad.utils.BloomFilter;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;

public class PasswordPanel extends OptionPanel {
    /**
     * Alternates with a single space, never an empty string, in capsLockLabel.
     */
    private static final String TEXT_CAPS_ALERT = "Caps lock is on";

    private static final String TEXT_TOGGLE_SHOW_HIDE = "Show passphrase text";

    /**
     * Modes for showStrength: NONE adds no strength row, ESTIMATE shows a weak, medium or strong
     * rating, and ENFORCE shows the requirement list and lets getPasswordReqs drive the verify
     * field's enabled state.
     */
    private static final int STRENGTH_NONE = 0;
    private static final int STRENGTH_ESTIMATE = 1;
    private static final int STRENGTH_ENFORCE = 2;

    /**
     * Encipher form: the button is relabelled Add, fields get 25 columns, and the enforce flag
     * picks ENFORCE or ESTIMATE mode; the empty-field check is added before the verify field, and
     * the anonymous map reports only the ADVANCE button as a main button.
     */
    public static PasswordPanel getForEncipher(String mainTextCaption, String needMainMessage, String verifyTextCaption, String needVerifyMessage, boolean enforce) {
        JButton b = OKAY_BUTTONER.clickFor(null); b.setText("Add");
        SBMap bm = new SBMap() { @Override public Collection<JButton> mainButtons() { return Collections.singleton(get(OptPanelStatus.ADVANCE)); } };
            bm.put(OptPanelStatus.ADVANCE, b);
        PasswordPanel result = new PasswordPanel(mainTextCaption, enforce ? STRENGTH_ENFORCE : STRENGTH_ESTIMATE, 25, bm, null);
        result.requireText(needMainMessage);
        result.andVerify(verifyTextCaption, needVerifyMessage);
        return result;
    }

    /**
     * Decipher form: the same button map with the button relabelled OK, no strength row and no
     * verify field, only the empty-field check.
     */
    public static PasswordPanel getForDecipher(String mainTextCaption, String needMainMessage) {
        JButton b = OKAY_BUTTONER.clickFor(null); b.setText("OK");
        SBMap bm = new SBMap() { @Override public Collection<JButton> mainButtons() { return Collections.singleton(get(OptPanelStatus.ADVANCE)); } };
            bm.put(OptPanelStatus.ADVANCE, b);
        PasswordPanel result = new PasswordPanel(mainTextCaption, STRENGTH_NONE, 25, bm, null);
        result.requireText(needMainMessage);
        return result;
    }

    /**
     * Colored HTML labels for the strength rating; WEAKDICT adds a parenthesised note after the
     * word.
     */
    private enum Strength {
        WEAK   ("ff0000", "weak"),
        WEAKDICT("ff0000", "weak", UIManager.getString("MIVELIA.StrApproxEqual") + "dictionary word"),
        MEDIUM ("ccaa00", "medium"),
        STRONG ("00aa00", "strong");

        private final String html;

        Strength(String color, String strength) {
            // A null Locale makes String.format apply no localisation.
            html = String.format((Locale)null, "<html><b style=\"color: %s;\">%s</b></html>", color, strength);
        }

        @SuppressWarnings("SameParameterValue")
        Strength(String color, String strength, String info) {
            html = String.format((Locale)null, "<html><b style=\"color: %s;\">%s</b> (%s)</html>", color, strength, info);
        }

        public String get() { return html; }
    }

    /**
     * Shared across panels and loaded lazily by the first constructor that shows strength. It
     * stays null if loading fails, in which case the dictionary check is skipped and later panels
     * retry the load.
     */
    private static BloomFilter<String> COMMON_WORDS = null;

    protected final JPasswordField passField;
    /**
     * Default echo char, kept so the show checkbox can restore masking.
     */
    private final char passFieldEcho;
    private final int showStrength;

    private boolean alsoVerify;
    protected final JPasswordField verifyField;

    private final AbstractButton okButton;
    protected final ButtonGatekeeper readycheck;
    /**
     * rc_empty is created by requireText and rc_mismatch by andVerify, so either may be null
     * before those calls.
     */
    private ButtonGatekeeper.Reason rc_empty, rc_mismatch;

    private final DocumentListener emptyPassFieldListener;

    private final JLabel capsLockLabel;
    private boolean capsStatus = false;
    /**
     * Fixed at construction; when false, isCapsLockOn guesses from typed letters instead of asking
     * the toolkit.
     */
    private final boolean capsDetectionSupported;
    private AWTEventListener keypressListener;

    protected PasswordPanel(String mainText, final int ss, int cols, SBMap bm, String oklabel) {

        // Without a button map, the standard one built for this panel is used, and its ADVANCE
        // button becomes okButton.
        if(bm == null) bm = STD_BUTTONS_MAP.apply(this);

        Function<String, JLabel> labelFactory = s -> {
            JLabel lb = new JLabel(s, SwingConstants.CENTER);
            lb.setAlignmentX(CENTER_ALIGNMENT);
            return lb;
        };

        boolean capsSupported = false;
        // getLockingKeyState throws UnsupportedOperationException where the platform cannot report
        // the key; the probe result is stored once, so later checks avoid the exception.
        try { getToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK); capsSupported = true; }
        catch(UnsupportedOperationException ignored) { capsSupported = false; }
        finally { capsDetectionSupported = capsSupported; logger.debug("Caps lock detection {} on this platform", capsDetectionSupported); }

        List<Component> centerOn = new ArrayList<>();

        Box contents = Box.createVerticalBox();
        centerOn.add(contents);

        JPanel cLStatus = new JPanel(new FlowLayout()); {
            cLStatus.setOpaque(false);
            // Works this early because capsDetectionSupported is already set above; with no
            // support and no key event it returns the initial false.
            capsLockLabel = labelFactory.apply(isCapsLockOn(null) ? TEXT_CAPS_ALERT : " ");
            Font font = capsLockLabel.getFont();
            font = font.deriveFont(Font.BOLD, font.getSize2D()*1.05f);
            capsLockLabel.setFont(font);
            capsLockLabel.setForeground(UIU.Colors.RR_RED);
            cLStatus.add(capsLockLabel);
        }
        contents.add(cLStatus);
        contents.add(Box.createVerticalStrut(8));

        passField = new JPasswordField(cols);
        passFieldEcho = passField.getEchoChar();
        showStrength = ss;
        alsoVerify = false;
        verifyField = new JPasswordField(cols);
        okButton = bm.get(OptPanelStatus.ADVANCE);
        // An empty label picks the one-argument gatekeeper; any other value, including the null
        // the factories pass, goes to the two-argument constructor.
        readycheck = "".equals(oklabel) ? new ButtonGatekeeper(okButton) : new ButtonGatekeeper(okButton, oklabel);

        //noinspection ResultOfMethodCallIgnored
        UIU.constrainSizeToPreferred(passField, UIU.S_MIN_AND_MAX);

        // Enter in the main field moves on to the verify field when verifying, and otherwise
        // clicks the advance button.
        passField.addActionListener(ae -> {
            if(alsoVerify) verifyField.requestFocus();
            else okButton.doClick();
        });


        JLabel label_main = labelFactory.apply(mainText);
        contents.add(label_main);
        centerOn.add(label_main);
        contents.add(passField);



        // Caption is replaced by andVerify
        JLabel label_verify = labelFactory.apply(mainText);
        contents.add(Box.createVerticalStrut(8));
        contents.add(label_verify);
        centerOn.add(label_verify);
        contents.add(verifyField);
        label_verify.setVisible(false);
        verifyField.setVisible(false);
        // The verify label is kept on the field as a client property, so andVerify and dontVerify
        // can find it later.
        verifyField.putClientProperty("PP label", label_verify);

        JCheckBox show = new JCheckBox(TEXT_TOGGLE_SHOW_HIDE);

        show.setFocusable(false);
        show.setAlignmentX(Component.CENTER_ALIGNMENT);
        centerOn.add(show);

        show.addItemListener(e -> {
            // An echo char of zero makes JPasswordField show the typed text; unchecking restores
            // the saved default on both fields.
            char c = e.getStateChange() == ItemEvent.SELECTED ? (char)0 : passFieldEcho;
            passField.setEchoChar(c);
            verifyField.setEchoChar(c);
        });

        contents.add(Box.createVerticalStrut(12));
        Box hb = Box.createHorizontalBox();
        hb.add(Box.createHorizontalGlue());
        hb.add(show);
        hb.add(Box.createHorizontalGlue());
        contents.add(hb);
        contents.add(Box.createVerticalStrut(8));

        if(STRENGTH_NONE != showStrength)
        {
            // The second check under the class lock keeps two panels built at the same moment from
            // both loading the file.
            if(COMMON_WORDS == null) synchronized(PasswordPanel.class) {
                if(COMMON_WORDS == null) {
                    final String filename = "res/wordfilt.ser";
                    COMMON_WORDS = loadCommonWords(logger, filename);
                }
            }

            JPanel validationWidget = new JPanel();

            final JLabel strength = new JLabel();
            strength.setHorizontalAlignment(SwingConstants.CENTER);
            // Caps the label's maximum size at its preferred size on every text change, so the
            // horizontal Box sizes it to its content between the glue.
            strength.addPropertyChangeListener("text", e -> strength.setMaximumSize(strength.getPreferredSize()));

            passField.getDocument().addDocumentListener(new DocumentListener() {
                private void updateStrengthLabel(JPasswordField source) {
                    String strengthOrReq;

                    // The Pass is built fresh from the field on each edit and closed by
                    // try-with-resources once the label text is computed. In ENFORCE mode,
                    // getPasswordReqs also enables or disables the verify field as a side effect.
                    try(Pass pw = Pass.mkpass(source)) {
                        strengthOrReq = ss == STRENGTH_ENFORCE ? getPasswordReqs(pw) : getPasswordStrength(pw);
                    }
                    strength.setText(strengthOrReq);
                }

                @Override public void insertUpdate(DocumentEvent e) { updateStrengthLabel(passField); }
                @Override public void removeUpdate(DocumentEvent e) { updateStrengthLabel(passField); }
                @Override public void changedUpdate(DocumentEvent e) { /* nada */ }
            });

            Box row = Box.createHorizontalBox();
            row.add(Box.createHorizontalGlue());

            if(ss == STRENGTH_ENFORCE) {
                // Called with null to produce the initial text, before anything is typed.
                strength.setText(getPasswordReqs(null));
                row.add(strength);
            } else {
                // Starts at the weak label until the first edit.
                strength.setText(Strength.WEAK.get());
                row.add(new JLabel("Passphrase strength is "));
                row.add(strength);
            }
            row.add(Box.createHorizontalGlue());

            validationWidget.setLayout(new BoxLayout(validationWidget, BoxLayout.Y_AXIS));
            validationWidget.setOpaque(false);
            validationWidget.add(row);
            validationWidget.add(Box.createVerticalGlue());

            centerOn.add(validationWidget);
            contents.add(validationWidget);
        }


        contents.add(Box.createVerticalGlue());

        // On a completed click, when verifying and the fields differ, only the verify field is
        // cleared and an error dialog shown. Otherwise the accept listeners get the "passphrase
        // entered" action before reset() clears both fields, so the field still holds the text
        // when the action is fired.
        readycheck.whendone(() -> { if(alsoVerify && !Pass.equalsThenDestroy(passField.getPassword(), verifyField.getPassword())) {
            verifyField.setText(null);
            JOptionPane.showMessageDialog(getTopLevelAncestor(), "Passwords do not match", "Error", JOptionPane.ERROR_MESSAGE);
        } else {
            fireOwnAction("passphrase entered");
            reset();
        }});

        // Attached only by requireText. An insert always satisfies the empty reason; outside
        // ENFORCE mode it also re-enables the verify field, since in ENFORCE mode getPasswordReqs
        // owns that state.
        emptyPassFieldListener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) {
                readycheck.satisfy(rc_empty);
                if(alsoVerify) {
                    if(!verifyField.isEnabled() && ss != STRENGTH_ENFORCE)
                        verifyField.setEnabled(true);
                    comparePassVerify();
                }
            }
            @Override public void removeUpdate(DocumentEvent e) {
                // Emptying the main field disables the verify field and vetoes the empty reason; a
                // partial delete only re-runs the comparison.
                if(e.getDocument().getLength() == 0) {
                    if(alsoVerify && verifyField.isEnabled()) verifyField.setEnabled(false);
                    readycheck.veto(rc_empty);
                } else comparePassVerify();
            }
            @Override public void changedUpdate(DocumentEvent e) { /* nada */ }
        };

        // Registered toolkit-wide while the panel is visible, so it sees key presses in any
        // component; only KEY_PRESSED events update the caps label.
        keypressListener = e -> {
            if(!(e instanceof KeyEvent)) return;
            KeyEvent ke = (KeyEvent) e;
            if(ke.getID() != KeyEvent.KEY_PRESSED) return;

            boolean caps = isCapsLockOn(ke);
            capsLockLabel.setText(caps ? TEXT_CAPS_ALERT : " ");
        };

        WindowAdapter kbListener = new WindowAdapter() {
            // Refreshes the caps label only on the first focus gain after a loss, not on repeated
            // gain events.
            private boolean hasFocus = false;

            @Override public void windowLostFocus(WindowEvent e) { hasFocus = false; }

            @Override public void windowGainedFocus(WindowEvent e) {
                if(!hasFocus) {
                    boolean caps = isCapsLockOn(null);
                    capsLockLabel.setText(caps ? TEXT_CAPS_ALERT : " ");
                    hasFocus = true;
                }
            }

            // Toggles caps lock twice, leaving its state unchanged
            @Override
            public void windowActivated(WindowEvent e) {
                Robot rob = null;
                // If a Robot cannot be created, the handler returns without pressing anything.
                try { rob = new Robot(); } catch(AWTException ignored) { return; }
                rob.keyPress(KeyEvent.VK_CAPS_LOCK);
                rob.keyRelease(KeyEvent.VK_CAPS_LOCK);
                rob.keyPress(KeyEvent.VK_CAPS_LOCK);
                rob.keyRelease(KeyEvent.VK_CAPS_LOCK);
            }
        };

        // Each time the panel is shown, a Jobs.primary() worker waits 250 ms, then each component
        // in centerOn gets its current laid-out size fixed as its preferred size and its maximum
        // height capped. The focus and window listener is attached to the top-level ancestor when
        // that is a Window.
        UIU.registerOnDisplay(this, p -> {
            Jobs.primary().work(()-> {
                try { Thread.sleep(250); } catch (InterruptedException ignored) { }
                // Sizes are read and set on the event thread: off it, the layout locks taken here
                // deadlock against a document edit (typing) on the event thread.
                javax.swing.SwingUtilities.invokeLater(() -> {
                    for (Component c : centerOn) {
                        c.setPreferredSize(c.getSize());
                            {
                                    UIU.constrainMaxHeight(c);
                            }
                    }
                });
            });
            Container ta = getTopLevelAncestor();
            if(ta instanceof Window) {
                ((Window)ta).addWindowFocusListener(kbListener);
                ((Window)ta).addWindowListener(kbListener);
            }
        });

        // setVisible(true) goes through the override below, which registers the toolkit-wide key
        // listener.
        setupPanel("PasswordPanel", null, null, contents, bm.mainButtons());
        setVisible(true);
    }

    /**
     * Throws Error on a second call. The initial satisfy or veto matches whatever text the field
     * already holds, because the listener only sees later edits.
     */
    public void requireText(String want) {
        if(rc_empty != null)
            throw new Error("this PP already requires text!");

        rc_empty = readycheck.reason(want);

        passField.getDocument().addDocumentListener(emptyPassFieldListener);
        if(passField.getDocument().getLength() > 0) readycheck.satisfy(rc_empty);
        else readycheck.veto(rc_empty);
    }

    /**
     * Returns at once when already verifying. With text already present, the mismatch reason is
     * evaluated now; otherwise it starts satisfied, since there is nothing to compare. The verify
     * field stays disabled until the main field gets text, or until getPasswordReqs enables it in
     * ENFORCE mode.
     */
    public void andVerify(String textForVerifyCaption, String matchOrNot) {
        if(alsoVerify) return;
        alsoVerify = true;

        rc_mismatch = readycheck.reason(matchOrNot);
        if(rc_empty != null && rc_empty.isSatisfied()) comparePassVerify();
        else readycheck.satisfy(rc_mismatch);


        verifyField.setEnabled(false);

        //noinspection ResultOfMethodCallIgnored
        UIU.constrainSizeToPreferred(verifyField, UIU.S_MIN_AND_MAX);

        verifyField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { comparePassVerify(); }
            @Override public void removeUpdate(DocumentEvent e) {
                if(e.getDocument().getLength() == 0)
                    readycheck.prevent(rc_mismatch);
                else
                    comparePassVerify();
            }
            @Override public void changedUpdate(DocumentEvent e) { /* nada */ }
        });

        // Enter in the verify field clicks the advance button directly.
        verifyField.addActionListener(e -> okButton.doClick());

        JLabel label_verify = (JLabel) verifyField.getClientProperty("PP label");
        label_verify.setText(textForVerifyCaption);
        label_verify.setVisible(true);
        verifyField.setVisible(true);

    }

    /**
     * Marks the mismatch reason satisfied, if one exists, so a hidden verify field no longer
     * counts against the button.
     */
    public void dontVerify() {
        alsoVerify = false;
        if(rc_mismatch != null) readycheck.satisfy(rc_mismatch);
        ((JLabel)verifyField.getClientProperty("PP label")).setVisible(false);
        verifyField.setEnabled(false);
        verifyField.setVisible(false);
    }

    /**
     * Lets an owner add its own condition to the same gatekeeper that guards the advance button.
     */
    public ButtonGatekeeper.Reason addReason(String reason) {
        return readycheck.reason(reason);
    }

    /**
     * Does nothing unless verifying; otherwise the mismatch reason takes the result of comparing
     * the two fields' current contents.
     */
    private void comparePassVerify() {
        if(!alsoVerify) return;
        rc_mismatch.eval(Pass.equalsThenDestroy(passField.getPassword(), verifyField.getPassword()));
    }

    /**
     * Ties registration and removal of the toolkit-wide key listener to visibility, so a hidden
     * panel stops watching keys.
     */
    @Override
    public void setVisible(boolean vis) {
        super.setVisible(vis);

        if(vis) getToolkit().addAWTEventListener(keypressListener, AWTEvent.KEY_EVENT_MASK);
        else getToolkit().removeAWTEventListener(keypressListener);
    }

    @Override
    protected Component getInitialFocus() {
        // Focus goes to the verify field only when verifying and that field is enabled, which
        // happens once the main field holds text.
        return (alsoVerify && verifyField.isEnabled()) ? verifyField : passField;
    }

    public void reset() {
        passField.setText(null);        // do not destroy, this is just the input entry
                                        // it is up to owner to invoke `getPassword` and destroy THAT as
                                        // soon as they're done with it

        verifyField.setText(null);      // do not destroy, same as above

        capsLockLabel.setText(isCapsLockOn(null) ? TEXT_CAPS_ALERT : " ");

        // The gatekeeper is reset and the empty reason vetoed again, since both fields are now
        // empty.
        readycheck.reset();
        if(rc_empty != null)
            readycheck.veto(rc_empty);
    }


    // May be null if not yet entered.
    public Pass getPassword() {
        // Returns null for an empty field rather than an empty Pass.
        if(passField.getDocument().getLength() == 0) return null;
        else return Pass.mkpass(passField);
    }


    /**
     * With toolkit support, the real state is read. Otherwise a typed letter sets the status:
     * uppercase without Shift means on, while lowercase or Shift plus uppercase means off. Digits,
     * symbols and null events leave the previous value in capsStatus.
     */
    private boolean isCapsLockOn(KeyEvent ke)
    {
        if(capsDetectionSupported) {
            capsStatus = getToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
        } else if(null != ke) {
            // Without platform support, infer caps lock from letter case versus shift state
            char c = ke.getKeyChar();
            boolean up = Character.isUpperCase(c);
            boolean lo = Character.isLowerCase(c);

            if (up || lo) {
                boolean pressed = (ke.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0;
                capsStatus = up && !pressed;
            }
        }

        return capsStatus;
    }


    /**
     * Removes every listener added through addAcceptPasswordListener, along with any other own
     * action listeners.
     */
    public synchronized void resetAcceptPasswordListeners() {
        clearOwnActionListeners();
    }

    /**
     * Listeners receive the "passphrase entered" command once input is accepted.
     */
    public void addAcceptPasswordListener(ActionListener l) {
        addOwnActionListener(l);
    }

    @SuppressWarnings("unused")
    protected String getPasswordStrength(Pass source) {
        // Dictionary words rate weak regardless of length
        if(COMMON_WORDS != null && COMMON_WORDS.contains(source.asString().toLowerCase(Locale.ROOT)) )
            return Strength.WEAKDICT.get();

        // A 10-character passphrase with two uppercase, two lowercase, a digit and a symbol scores
        // 21 + 6 + 4 = 31, which is strong; without that mix it scores 25, which is medium.
        int bits = estimateBitsOfEntropy(source.length(), doCompositionCheck(source.citerator()));
        // Below 24 bits rates weak, 24 to 29 medium, and 30 and up strong.
        if(bits < 24) return Strength.WEAK.get();
        else if(bits < 30) return Strength.MEDIUM.get();
        else return Strength.STRONG.get();
    }

    /**
     * True only with at least two uppercase, two lowercase, one digit and one other character,
     * where spaces and anything not a letter or digit count as other. "AbCd1!" passes, while
     * "Abcd1!" fails on uppercase.
     */
    private boolean doCompositionCheck(CharacterIterator cit) {
        int countUC = 0, countLC = 0, countDIG = 0, countSPEC = 0;
        for(char c = cit.first(); c != CharacterIterator.DONE; c = cit.next()) {
            if(Character.isUpperCase(c)) countUC++;
            else if(Character.isLowerCase(c)) countLC++;
            else if(Character.isDigit(c)) countDIG++;
            else countSPEC++; // unicode etc
        }

        return countUC >= 2 && countLC >= 2 && countDIG >= 1 && countSPEC >= 1;
    }

    /**
     * Each loop decrements length, so the tiers are used up in order. Length 25 gives 4 + 14 + 18
     * + 5 = 41 with no length bonus; length 4 gives 4 + 6 = 10 plus a bonus of 4, making 14.
     */
    protected int estimateBitsOfEntropy(int length, boolean compliance) {
        // char 1      : 4b
        // char 2-8    : 2b
        // char 9-20   : 1.5b
        // char 21-?   : 1b
        // complexity  : 6b

        float bitsOfEntropy = 0;
        final int origlen = length;

        if(length > 0) {
            bitsOfEntropy += 4;
            --length;
        }

        for(int i = 0; i < 7 && length!= 0; ++i, --length)
            bitsOfEntropy += 2;

        for(int i = 0; i < 12 && length!= 0; ++i, --length)
            bitsOfEntropy += 1.5f;

        if(length > 0)
            bitsOfEntropy += length;

        // Rounded up before the integer bonuses are added, so an odd count of 1.5-bit characters
        // keeps its half bit.
        int re = (int) Math.ceil(bitsOfEntropy);
        if(compliance) re += 6;
        if(origlen < DICTIONARY_BONUS.length) re += DICTIONARY_BONUS[origlen];
        return re;
    }

    /**
     * Indexed by the original length: lengths 0 to 3 and 14 or more get nothing, and the bonus
     * peaks at 6 for lengths 6 to 8.
     */
    private static final int[] DICTIONARY_BONUS = {
            0, 0, 0, 0, 4, 5, 6, 6, 6, 5, 4, 3, 2, 1, 0
    };


    /**
     * Carries a pass or fail flag plus the human-readable texts shown for unmet requirements.
     */
    public static class PasswordRequirementsTest {
        public boolean result;
        public List<String> texts;
        { texts = new LinkedList<>(); }

        @SuppressWarnings("SameParameterValue")
        public void fmtFailure(String pattern, int n, Object ... params) {
            Object[] newparms = new Object[params.length+1];
            System.arraycopy(params, 0, newparms, 1, params.length);
            newparms[0] = n;
            if(n > 1) pattern += "s"; // really BAD practice....
            texts.add(String.format(Locale.ROOT, pattern, newparms));
            result = false;
        }

        private static PasswordRequirementsTest PASS() { return new PasswordRequirementsTest(true); }
        private static PasswordRequirementsTest FAIL() { return new PasswordRequirementsTest(false); }

        private PasswordRequirementsTest(boolean r) { result = r; }
    }

    public static PasswordRequirementsTest testPasswordRequirements(Pass source) {
        return PasswordRequirementsTest.PASS();
    }

    /**
     * Turns a test result into label text: a single line on success, or an HTML list of the
     * remaining texts on failure. The verify field is enabled only on success.
     */
    private String getPasswordReqs(Pass source) {
        PasswordRequirementsTest prt = testPasswordRequirements(source);

        if(prt.result) {
            verifyField.setEnabled(true);
            return "Password meets all requirements";
        } else {
            StringBuilder sb = new StringBuilder("<html><body>Requirements remaining<br/>");
            for(String str : prt.texts) sb.append(str).append("<br/>");
            sb.append("</body></html>");
            verifyField.setEnabled(false);
            return sb.toString();
        }
    }




    /**
     * Reads, in order, the expected element count, the bits per element, the hash count and the
     * BitSet, so the file must be written in that same order. Any IO or missing-class failure is
     * logged and yields null.
     */
    private static BloomFilter<String> loadCommonWords(Logger logger, String filename) {
        BloomFilter<String> re = null;

        try(InputStream is = SysUtils.getEWStream(filename);
            ObjectInputStream ois = new ObjectInputStream(is))
        {
            int expectedNumberOfElements = ois.readInt(),
                    bitsPerElement = ois.readInt(),
                    k = ois.readInt();

            BitSet bitset = (BitSet) ois.readObject();
            re = new BloomFilter<>(expectedNumberOfElements, bitsPerElement, k, bitset);

        }
        catch(IOException x) { logger.error("Failure loading dictionary words filter!", x); }
        catch(ClassNotFoundException x) {
            logger.error("Cannot create dictionary words filter!");
            logger.error("Please report this to the Example Project team!", x);
        }

        if(re != null)
        {
            // Reports the entry count and the false-positive probability as a percentage.
            logger.info("Loaded dictionary words filter with {} entries", re.count());
            if(logger.isDebugEnabled())
                logger.debug(String.format("FPP is %3f%%", re.getFalsePositiveProbability() * 100d));
        }

        return re;
    }

}
