package mivelia.ui.genpassword;

import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.WzdException;
import mivelia.util.PassGenSettings;
import mivelia.util.Pass;
import mivelia.util.PasswordGenerator;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;

import org.slf4j.Logger;

/**
 * Shows a password made with the generator's current defaults ({@link PassGenSettings#getSettings()}),
 * with Regenerate and Copy. Embedded in the key chooser it also has "Use", which fires
 * "generate passphrase".
 */
public class GenPasswordPanel extends JPanel {

	private static final Logger LOGGER = Log.getFor(GenPasswordPanel.class);

	private final Hut8 crypto;
	private Pass current;

	private final JTextField shown = new JTextField(24);
	private final JButton copy = new JButton("Copy");
	private final JButton use = new JButton("Use");
	private final EventListenerList listeners = new EventListenerList();

	/** The owner may be null (the key chooser builds this before it is in a window); dialogs use this panel. */
	public GenPasswordPanel(Window ownerOrNull, boolean embedded, Hut8 crypto) {
		super(new BorderLayout(4, 4));
		this.crypto = crypto;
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
		add(shown, BorderLayout.NORTH);
		add(buttons, BorderLayout.SOUTH);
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

	private void generate() {
		if (current != null)
			current.close();
		current = null;
		try {
			current = new PasswordGenerator(PassGenSettings.getSettings(), crypto).generate();
		} catch (WzdException e) {
			LOGGER.warn("Password generator unavailable", e);
		}
		shown.setText(current != null ? current.asString() : "(no password meets these settings)");
		copy.setEnabled(current != null);
		use.setEnabled(current != null);
	}

	private void fire() {
		final ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "generate passphrase");
		for (ActionListener l : listeners.getListeners(ActionListener.class))
			l.actionPerformed(evt);
	}
}
