/*
 * Shows the recorder's logging events in a read-only monospaced text area and lets the user save
 * them. Log.fetchLogRecorderInfo supplies the event model together with a screen layout and a file
 * layout; a null model means nothing is recorded, and Save is then disabled. refresh appends only
 * the events past the shown counter, so each event is formatted onto the screen once. doSave
 * instead re-formats the whole model with the file layout.
 */
package mivelia.ui.log;

import mivelia.Constants;
import mivelia.Log;
import mivelia.ui.bits.SafeFileChooser;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.slf4j.Logger;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Shows the log messages recorded since start-up, and keeps adding new ones while open. Save
 * writes them to a file in the log file layout. The dialog is modal.
 */
public class LogDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Log.getFor(LogDialog.class);

	private final DefaultListModel<ILoggingEvent> events;
	private final PatternLayout guiLayout;
	private final PatternLayout fileLayout;
	private final JTextArea text = new JTextArea();
	/**
	 * Count of events already appended to the text area; refresh starts from this index and moves
	 * it up to the model's size.
	 */
	private int shown = 0;

	@SuppressWarnings("unchecked")
	public LogDialog(JFrame owner)
	{
		super(owner, Constants.EW + " Log", true);
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		// The array is read by position: 0 is the event list, 1 the on-screen layout, 2 the
		// save-file layout, so the casts depend on that order.
		Object[] info = Log.fetchLogRecorderInfo();
		events = (DefaultListModel<ILoggingEvent>) info[0];
		guiLayout = (PatternLayout) info[1];
		fileLayout = (PatternLayout) info[2];

		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, text.getFont().getSize()));
		add(new JScrollPane(text), BorderLayout.CENTER);

		JButton save = new JButton("Save...");
		save.addActionListener(e -> doSave());
		JButton close = new JButton("Close");
		close.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(save);
		buttons.add(close);
		add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(close);

		// Returning here leaves no listener on the model, so refresh, which reads events, never
		// runs with a null model.
		if(events == null)
		{
			text.setText("Log messages are not being recorded in this session.");
			save.setEnabled(false);
			return;
		}
		// Messages arrive on the logging threads; the text is updated on the event thread.
		events.addListDataListener(new ListDataListener()
		{
			@Override
			public void intervalAdded(ListDataEvent e)
			{
				// Each added interval queues its own refresh; one that runs after an earlier
				// refresh has caught up finds shown equal to the size and appends an empty string.
				SwingUtilities.invokeLater(LogDialog.this::refresh);
			}

			@Override
			public void intervalRemoved(ListDataEvent e)
			{
			}

			@Override
			public void contentsChanged(ListDataEvent e)
			{
			}
		});
		refresh();
	}

	private void refresh()
	{
		StringBuilder sb = new StringBuilder();
		for(int n = events.getSize(); shown < n; ++shown)
		{
			String row = guiLayout.doLayout(events.getElementAt(shown));
			sb.append(row);
			// A newline is added only when the screen layout left one out, so consecutive events
			// never run together on one line.
			if(!row.endsWith("\n"))
				sb.append('\n');
		}
		text.append(sb.toString());
	}

	private void doSave()
	{
		SafeFileChooser chooser = SafeFileChooser.logs();
		if(chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		Path out = chooser.getSafeSelectedFile().toPath();
		try(BufferedWriter w = Files.newBufferedWriter(out, StandardCharsets.UTF_8))
		{
			for(int i = 0, n = events.getSize(); i < n; ++i)
				w.write(fileLayout.doLayout(events.getElementAt(i)));
			LOGGER.info("Log saved to '{}'", out);
		}
		catch(IOException e)
		{
			LOGGER.error("Could not save the log to '{}':  {}", out, Log.d(e));
			JOptionPane.showMessageDialog(this, "The log could not be saved:  " + e.getMessage(),
					"Save failed", JOptionPane.ERROR_MESSAGE);
		}
	}
}
