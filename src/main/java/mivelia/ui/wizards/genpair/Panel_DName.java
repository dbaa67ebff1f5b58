/*
 * Collects the certificate subject's CN, e-mail, OU, O and C in comment-click fields laid out on a
 * three-column grid. Advancing is blocked until the CN field reports a change. When the
 * gatekeeper's done callback runs, the e-mail gets a loose shape check, and an odd address makes
 * the user choose between going back and proceeding. The status consumer then either keeps the
 * panel open or builds an escaped, comma-separated DN string. The wizard's post hook reads that
 * string and the e-mail through the two getters.
 */
package mivelia.ui.wizards.genpair;

import mivelia.ui.UIU;
import mivelia.ui.bits.ButtonGatekeeper;
import mivelia.ui.bits.CommentClickField;
import mivelia.ui.bits.FieldFilters;
import mivelia.ui.bits.GBJPanel;
import mivelia.ui.bits.OptionPanel;
import mivelia.wizard.ii.InformInquire;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Get X509-style subject name parts from the user.
 * Components are CN, OU, O and C, plus a separate e-mail address.
 *
 */
class Panel_DName extends OptionPanel
{
    private static final Pattern VAGUE_EMAIL_REGEX =
    		Pattern.compile("\\S+@\\S+\\.\\p{Alpha}{2,4}", Pattern.CASE_INSENSITIVE);
    
    private final JTextField cnf;
    private final JTextField emailf;
    private final JTextField ouf;
    private final JTextField of;
    private final JTextField cf;
    private String x500_dn;
    private String x500_email;
    /**
     * Written by the done callback and read by the status consumer; false keeps the panel open.
     */
    private boolean email_proceed;

    Panel_DName(ResourceBundle br, String k, String presets)
    {
        super(br, k);

        SBMap sb = STD_BUTTONS_MAP.apply(this);
        JButton advance = sb.get(OptPanelStatus.ADVANCE);
        ButtonGatekeeper readycheck = new ButtonGatekeeper(advance);
        ButtonGatekeeper.Reason RC_NO_NAME = readycheck.reason(msgFormat("rc_no_cname"));
        RC_NO_NAME.prevent();

        cnf = makeCCF("comment_CN", 40);
        cnf.getDocument().addDocumentListener(new DocumentListener()
        {
            private void check() {RC_NO_NAME.eval(((CommentClickField) cnf).isChanged());}
            
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                check();
            }
            
            @Override
            public void insertUpdate(DocumentEvent e)
            {
            	check();
            }

            @Override public void changedUpdate(DocumentEvent e) {}
        });
        // Filling the field fires the CN listener, so the CN check is re-evaluated for the preset
        // text.
        cnf.setText(presets);
        
        emailf = makeCCF("comment_EMAIL", 40);
        ouf = makeCCF("comment_OU", 25);
        of = makeCCF("comment_O", 25);
        cf = makeCCF("comment_C", 3);
        

        GBJPanel tgtp = new GBJPanel();
        // Column 0 holds right-aligned labels; columns 1 and 2 hold left-aligned fields and
        // descriptions.
        GBJPanel.Builder gbb = tgtp.buildByColumn(c -> c.anchor=GridBagConstraints.EAST,
                c -> {c.gridx=GridBagConstraints.RELATIVE; c.anchor=GridBagConstraints.WEST;},
                c -> {c.gridx=GridBagConstraints.RELATIVE; c.anchor=GridBagConstraints.WEST;});

        GridBagConstraints gbc = gbb.constraints();
        gbc.insets = new Insets(5,5,5,5);
        gbc.gridy = 0;
        // The instruction row spans every column (gridwidth 0 is REMAINDER), fills the width and
        // leaves a 10-pixel gap below it.
        gbb.tweak(0, c -> {c.anchor = GridBagConstraints.WEST; c.fill=GridBagConstraints.BOTH; c.gridwidth = 0; c.insets = new Insets(0, 0, 10, 0); c.weightx=1;})
            .place(0, GenKeyPairWizard.newJLabel(msgFormat("inst")));
        // The constraints object is shared by all placements, so bumping gridy here moves the
        // following placements down to the next row.
        gbc.gridy++;

        gbb.place(0, GenKeyPairWizard.newJLabel("CN"));
        gbb.tweak(1, c -> c.gridwidth=GridBagConstraints.REMAINDER)
            .place(1, cnf);
        gbc.gridy++;
        
        gbb.place(0, GenKeyPairWizard.newJLabel("EMAIL"));
        gbb.tweak(1, c -> c.gridwidth=GridBagConstraints.REMAINDER)
            .place(1, emailf);
        gbc.gridy++;
        
        gbb.place(0, GenKeyPairWizard.newJLabel("OU"));
        gbb.tweak(1, c -> {c.gridwidth=2;}).place(1, ouf);
        gbb.tweak(2, c -> {c.fill=GridBagConstraints.HORIZONTAL; c.gridwidth=GridBagConstraints.REMAINDER;}).place(2, GenKeyPairWizard.newJLabel(msgFormat("OU_desc")));
        gbc.gridy++;

        gbb.place(0, GenKeyPairWizard.newJLabel("O"));
        gbb.tweak(1, c -> {c.gridwidth=2;}).place(1, of);
        gbb.tweak(2, c -> {c.fill=GridBagConstraints.HORIZONTAL; c.gridwidth=GridBagConstraints.REMAINDER;}).place(2, GenKeyPairWizard.newJLabel(msgFormat("O_desc")));
        gbc.gridy++;

        gbb.place(0, GenKeyPairWizard.newJLabel("C"));
        gbb.tweak(1, c -> {c.gridwidth=1;}).place(1, cf);
        gbb.tweak(2, c -> {c.fill=GridBagConstraints.HORIZONTAL; c.gridwidth=GridBagConstraints.REMAINDER;}).place(2, GenKeyPairWizard.newJLabel(msgFormat("C_desc")));
        
        // Resets email_proceed to true and trims the e-mail. Only a non-empty address that fails
        // the regex prompts the user, and proceeding requires the answer to equal ADVANCE's
        // ordinal.
        readycheck.whendone(() ->
        {
        	email_proceed = true;
        	x500_email = trimField(emailf);
        	if (x500_email != null)
        	{
	        	if (!VAGUE_EMAIL_REGEX.matcher(x500_email).matches())
	        	{
	        		email_proceed = (InformInquire.inquire(UIU.getWindowForComponent(Panel_DName.this),
	        				"Check email address", -1,
	        				msgFormat("err_weird_email", x500_email),
	        				OptPanelStatus.RETREAT.ordinal(), msgFormat("weird_email_back"),
	        				OptPanelStatus.ADVANCE.ordinal(), msgFormat("weird_email_forward"))
	        				== OptPanelStatus.ADVANCE.ordinal());
	        	}
        	}
        });
        
        addStatusConsumer(jc ->
        {
            // Only an advance matters; other statuses leave the stored values unchanged.
            if (!(jc.status() == OptPanelStatus.ADVANCE))
            {
                return;
            }

            if (!email_proceed)
            {
                // A declined e-mail keeps the panel open and leaves x500_dn as it was.
                jc.dontCloseSourcePanel();
                return;
            }
            StringBuilder tb = new StringBuilder(150);
            // CN always comes first, and OU, O and C are added only when non-blank. For example,
            // CN "Ann, Lee" with C "gb" gives "CN=Ann\, Lee, C=GB".
            tb.append("CN=").append(escapeDNValue(trimField(cnf)));
            String texti;
            if ((texti = trimField(ouf)) != null) tb.append(", OU=").append(escapeDNValue(texti));
            if ((texti = trimField(of)) != null) tb.append(", O=").append(escapeDNValue(texti));
            // Upper-casing with Locale.ROOT keeps the country code independent of the default
            // locale.
            if ((texti = trimField(cf)) != null) tb.append(", C=").append(escapeDNValue(texti).toUpperCase(Locale.ROOT));
            x500_dn = tb.toString();
        });

        setupPanel(k, null, null, tgtp, sb.mainButtons());
    }

    private final JTextField makeCCF(String governing_message, int idealchars)
    {
    	CommentClickField jtf = new CommentClickField(msgFormat(governing_message), idealchars);
    	// Leading whitespace is blocked while typing; trimField removes trailing whitespace later.
    	FieldFilters.installOn(jtf, FieldFilters.NO_LEADING_WHITESPACE);
    	UIU.constrainSizeToPreferred(jtf, UIU.S_MIN_ONLY);
    	return jtf;
    }

    /**
     * Writes the trimmed text back into the field so it matches what is used. Returns null for
     * blank text, which callers treat as "omit this part".
     */
    private final String trimField(JTextField jtf)
    {
        String tf = jtf.getText();
        if (tf == null) return null;
        String ts = tf.trim();
        if (!ts.equals(tf)) jtf.setText(ts);
        return ts.isEmpty() ? null : ts;
    }
    
    // escape backslashes, commas, plus signs, semicolons and equals signs so a value can't split the DN
    private String escapeDNValue(String s) {return s.replace("\\", "\\\\").replace(",", "\\,").replace("+", "\\+").replace(";", "\\;").replace("=", "\\=");}
    
    String getX500Name() {return x500_dn;}
    String getX500Email() {return x500_email;}
}
