package mivelia.ui.genpassword;

import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.WzdException;
import mivelia.util.PassGenSettings;
import mivelia.util.Pass;
import mivelia.util.PasswordGenerator;
import mivelia.wizard.ii.InformInquire;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

import org.slf4j.Logger;

/**
 * Shows a generated password with Regenerate and Copy, and the generator settings, which can be
 * saved as the defaults (passgen.conf). Embedded in the key chooser it also has "Use", which fires
 * "generate passphrase".
 */
public class GenPasswordPanel extends JPanel {

	private static final Logger LOGGER = Log.getFor(GenPasswordPanel.class);

	private final Hut8 crypto;
	private PassGenSettings settings;
	private Pass current;

	private final JTextField shown = new JTextField(24);
	private final JButton copy = new JButton("Copy");
	private final JButton use = new JButton("Use");
	private final JSpinner total, minUpper, minLower, minDigits, minSpecial;
	private final JCheckBox leadingSpecial = new JCheckBox("A special character may come first");
	private final JTextField excluded = new JTextField(12);
	private final EventListenerList listeners = new EventListenerList();

	/** The owner may be null (the key chooser builds this before it is in a window); dialogs use this panel. */
	public GenPasswordPanel(Window ownerOrNull, boolean embedded, Hut8 crypto) {
		super(new BorderLayout(6, 6));
		this.crypto = crypto;
		settings = PassGenSettings.getSettings();
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		shown.setEditable(false);
		shown.setFont(new Font(Font.MONOSPACED, Font.BOLD, shown.getFont().getSize() + 2));
		final JButton regen = new JButton("Regenerate");
		regen.addActionListener(e -> generate());
		copy.setToolTipText("Copy the password to the clipboard");
		copy.addActionListener(e -> copyToClipboard(current.asString()));
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(regen);
		buttons.add(copy);
		if (embedded) {
			use.setToolTipText("Add this password to the keys");
			use.addActionListener(e -> fire());
			buttons.add(use);
		}
		final JPanel top = new JPanel(new BorderLayout(4, 4));
		top.add(shown, BorderLayout.CENTER);
		top.add(buttons, BorderLayout.SOUTH);

		total = spinner(settings.getNumberOfChars(), 1);
		minUpper = spinner(settings.getMinUpper(), 0);
		minLower = spinner(settings.getMinLower(), 0);
		minDigits = spinner(settings.getMinDigits(), 0);
		minSpecial = spinner(settings.getMinSpecial(), 0);
		leadingSpecial.setSelected(settings.isLeadingSpecial());
		final StringBuilder sb = new StringBuilder();
		for (Character c : settings.getExcludedChars())
			sb.append(c);
		excluded.setText(sb.toString());

		final JPanel form = new JPanel(new GridLayout(0, 2, 6, 3));
		row(form, "Length:", total);
		row(form, "Minimum upper case:", minUpper);
		row(form, "Minimum lower case:", minLower);
		row(form, "Minimum digits:", minDigits);
		row(form, "Minimum special characters:", minSpecial);
		row(form, "Excluded characters:", excluded);
		final JButton save = new JButton("Save as Defaults");
		save.setToolTipText("Use these settings from now on");
		save.addActionListener(e -> saveDefaults());
		final JPanel saveRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		saveRow.add(save);
		final JPanel settingsPanel = new JPanel(new BorderLayout());
		settingsPanel.setBorder(BorderFactory.createTitledBorder("Settings"));
		settingsPanel.add(form, BorderLayout.NORTH);
		settingsPanel.add(leadingSpecial, BorderLayout.CENTER);
		settingsPanel.add(saveRow, BorderLayout.SOUTH);

		add(top, BorderLayout.NORTH);
		add(settingsPanel, BorderLayout.CENTER);

		for (JSpinner s : new JSpinner[] { total, minUpper, minLower, minDigits, minSpecial })
			s.addChangeListener(e -> generate());
		leadingSpecial.addActionListener(e -> generate());
		excluded.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { generate(); }
			@Override public void removeUpdate(DocumentEvent e) { generate(); }
			@Override public void changedUpdate(DocumentEvent e) { generate(); }
		});
		generate();
	}

	public void addActionListener(ActionListener l) {
		listeners.add(ActionListener.class, l);
	}

	/** The password currently shown, or null when the settings cannot be met. */
	public char[] getPassword() {
		return current != null ? current.asCharArray() : null;
	}

	/**
	 * Puts the text on the system clipboard and, after the configured clipboard clear delay
	 * (0 = never), empties the clipboard again unless something else was copied meanwhile.
	 */
	public static void copyToClipboard(String text) {
		final Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		final AtomicBoolean ours = new AtomicBoolean(true);
		cb.setContents(new StringSelection(text), (c, t) -> ours.set(false));
		final int delay = ConfigManager.getPreferences().get_clipboard_clear_delay();
		if (delay > 0) {
			final Timer t = new Timer(delay * 1000, e -> {
				if (ours.get()) {
					cb.setContents(new StringSelection(""), null);
					LOGGER.debug("Clipboard cleared after {} s", delay);
				}
			});
			t.setRepeats(false);
			t.start();
		}
	}

	private static JSpinner spinner(int value, int min) {
		return new JSpinner(new SpinnerNumberModel(Math.max(value, min), min, Math.max(value, 256), 1));
	}

	private static void row(JPanel form, String label, JComponent field) {
		form.add(new JLabel(label));
		form.add(field);
	}

	private void applySettings() {
		settings.setNumberOfChars((Integer) total.getValue());
		settings.setMinUpper((Integer) minUpper.getValue());
		settings.setMinLower((Integer) minLower.getValue());
		settings.setMinDigits((Integer) minDigits.getValue());
		settings.setMinimumSpecial((Integer) minSpecial.getValue());
		settings.setLeadingSpecial(leadingSpecial.isSelected());
		final Collection<Character> ex = new ArrayList<>();
		for (char c : excluded.getText().toCharArray())
			ex.add(c);
		settings.setExcludedChars(ex);
	}

	private void generate() {
		applySettings();
		if (current != null)
			current.close();
		current = null;
		try {
			current = new PasswordGenerator(settings, crypto).generate();
		} catch (WzdException e) {
			LOGGER.warn("Password generator unavailable", e);
		}
		shown.setText(current != null ? current.asString() : "(no password meets these settings)");
		copy.setEnabled(current != null);
		use.setEnabled(current != null);
	}

	private void saveDefaults() {
		applySettings();
		try {
			settings.save(PassGenSettings.defaultFile());
			PassGenSettings.setDefaults(settings);
			settings = PassGenSettings.getSettings();
			LOGGER.info("Saved password generator settings to {}", PassGenSettings.defaultFile());
		} catch (IOException e) {
			LOGGER.warn("Saving password generator settings failed", e);
			InformInquire.informErrorText("Save Error", "Could not save the settings to '%s':  %s",
					PassGenSettings.defaultFile(), e.getMessage());
		}
	}

	private void fire() {
		final ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "generate passphrase");
		for (ActionListener l : listeners.getListeners(ActionListener.class))
			l.actionPerformed(evt);
	}
}
