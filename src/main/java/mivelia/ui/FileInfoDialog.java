/*
 * Displays a dialog about one file and, for a regular file, hashes it in a background worker whose
 * results fill one text field per algorithm. The constructor builds a label grid through addRow,
 * which shares one GridBagConstraints and moves it down a row after each call, so rows appear in
 * call order. The worker's done step stores the digests and calls updateTexts, which formats them
 * and enables the copy buttons. Each dialog joins a shared set when built and leaves it when its
 * window closes; that set decides when a parentless run ends the program.
 */
package mivelia.ui;

import mivelia.Log;
import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.io.EWFile;
import mivelia.util.StringUtils;
import mivelia.wizard.EncryptionWizard;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.slf4j.Logger;

/**
 * Shows facts about one file and, for regular files, its hashes in the chosen algorithms. The
 * hashes are computed in the background. Without a parent window (the --hash mode), closing the
 * last of these dialogs ends the program.
 */
public class FileInfoDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Log.getFor(FileInfoDialog.class);

	/**
	 * Insertion-ordered set of the open dialogs, guarded by locking the set itself; the
	 * constructor adds to it and windowClosed removes from it.
	 */
	private static final Set<FileInfoDialog> ACTIVE = new LinkedHashSet<>();

	/**
	 * Parallel arrays indexed like algs; both have length zero for a directory, so the loops over
	 * them do nothing.
	 */
	private final JTextField[] hashFields;
	private final JButton[] copyButtons;
	/**
	 * Stays null until the worker succeeds; while it is null, updateTexts returns without touching
	 * the fields.
	 */
	private List<byte[]> digests = null;

	public FileInfoDialog(JFrame parentOrNull, List<MessageDigestAlgorithm> algs, EWFile f)
	{
		super(parentOrNull, "File Info:  " + f.getFullPath().getFileName(), false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel grid = new JPanel(new GridBagLayout());
		grid.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 4, 2, 4);
		gbc.gridy = 0;

		addRow(grid, gbc, "Name:", new JLabel(String.valueOf(f.getFullPath().getFileName())), null);
		addRow(grid, gbc, "Location:", new JLabel(String.valueOf(f.getFullPath().getParent())), null);
		if(f.isFile())
			addRow(grid, gbc, "Size:", new JLabel(StringUtils.getByteSizeString(f.getFileSize())), null);
		else
			addRow(grid, gbc, "Type:", new JLabel("Directory"), null);
		FileTime modified = f.getLastModified();
		if(modified != null)
			addRow(grid, gbc, "Modified:",
					new JLabel(DateFormat.getDateTimeInstance().format(new Date(modified.toMillis()))), null);
		addRow(grid, gbc, "Encrypted:", new JLabel(f.isEncrypted() ? "Yes" : "No"), null);

		boolean hashing = f.isFile();
		hashFields = new JTextField[hashing ? algs.size() : 0];
		copyButtons = new JButton[hashFields.length];
		for(int i = 0; i < hashFields.length; ++i)
		{
			final JTextField field = new JTextField("Calculating\u2026");
			field.setEditable(false);
			field.setFont(new Font(Font.MONOSPACED, Font.PLAIN, field.getFont().getSize()));
			final JButton copy = new JButton("Copy");
			copy.setEnabled(false);
			// Reads the field when clicked, so it copies whatever formatted text is shown; the
			// button stays disabled until updateTexts finds a hash for that row.
			copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
					.setContents(new StringSelection(field.getText()), null));
			hashFields[i] = field;
			copyButtons[i] = copy;
			addRow(grid, gbc, algs.get(i).algorithm + ":", field, copy);
		}

		JPanel buttons = new JPanel(new BorderLayout());
		buttons.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
		if(hashing)
		{
			JButton gear = new JButton(UIU.iiByName("gear", 12, "gear cogwheel"));
			gear.setToolTipText("Hash display options");
			gear.addActionListener(e -> HashingOptionsDialog.show(gear, gear));
			buttons.add(gear, BorderLayout.WEST);
		}
		JButton close = new JButton("Close");
		close.addActionListener(e -> dispose());
		buttons.add(close, BorderLayout.EAST);

		add(grid, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(close);

		final SwingWorker<List<byte[]>, Void> hasher = new SwingWorker<List<byte[]>, Void>()
		{
			@Override
			protected List<byte[]> doInBackground() throws Exception
			{
				return MessageDigestAlgorithm.hashmulti(algs, f.getFullPath());
			}

			@Override
			protected void done()
			{
				try
				{
					// get throws CancellationException for a cancelled worker and wraps a hashing
					// failure in an ExecutionException, which the general catch below handles.
					digests = get();
					updateTexts();
				}
				catch(CancellationException e)
				{
					// the dialog was closed
				}
				catch(Exception e)
				{
					LOGGER.warn("Hashing '{}' failed:  {}", f.getFullPath(), Log.d(e));
					for(JTextField field : hashFields)
						field.setText("(the file could not be read)");
				}
			}
		};

		// Registered before the close listener is added, so windowClosed always finds this dialog
		// in the set.
		synchronized(ACTIVE)
		{
			ACTIVE.add(this);
		}
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				// For a directory the worker never started; cancelling it then only makes done see
				// a CancellationException, which is ignored.
				hasher.cancel(true);
				boolean last;
				synchronized(ACTIVE)
				{
					ACTIVE.remove(FileInfoDialog.this);
					last = ACTIVE.isEmpty();
				}
				// With no parent, two open dialogs do not exit when the first closes; closing the
				// second empties the set and ends the program.
				if(last && parentOrNull == null)
					EncryptionWizard.exit(EncryptionWizard.EXIT.SUCCESS);
			}
		});

		// Sized while the fields still show the placeholder; updateTexts packs again once the
		// longer hashes arrive.
		packOnScreen();
		if(hashing)
			hasher.execute();
	}

	/**
	 * Column 0 holds the right-aligned caption, column 1 takes all extra width, and the optional
	 * column 2 keeps its preferred size.
	 */
	private static void addRow(JPanel grid, GridBagConstraints gbc, String label, JComponent value, JComponent extra)
	{
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		grid.add(new JLabel(label), gbc);
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		grid.add(value, gbc);
		if(extra != null)
		{
			gbc.gridx = 2;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			grid.add(extra, gbc);
		}
		gbc.gridy++;
	}

	/** The dialogs currently open. */
	public static Collection<FileInfoDialog> getActiveDialogs()
	{
		synchronized(ACTIVE)
		{
			// Returns a copy so callers can iterate without holding the lock.
			return new ArrayList<>(ACTIVE);
		}
	}

	/** Formats the hashes again, following the current display options. */
	public void updateTexts()
	{
		if(digests == null)
			return;
		List<String> texts = MessageDigestAlgorithm.format(digests);
		for(int i = 0; i < hashFields.length; ++i)
		{
			// A null entry means no text was produced for that algorithm; the row then shows a
			// note and its copy button stays disabled.
			String s = texts.get(i);
			hashFields[i].setText(s != null ? s : "(algorithm not available)");
			copyButtons[i].setEnabled(s != null);
		}
		packOnScreen();
	}

	/** Packs, but ends at the screen's right edge; a longer hash scrolls in its field. */
	private void packOnScreen()
	{
		pack();
		Rectangle screen = getGraphicsConfiguration().getBounds();
		// Room is the distance from the dialog's left edge to the screen's right edge: with a
		// screen at x 0, width 1920 and the dialog at x 1500, room is 420, so a packed width of
		// 600 is cut to 420.
		int room = screen.x + screen.width - getX();
		if(getWidth() > room)
			setSize(room, getHeight());
	}
}
