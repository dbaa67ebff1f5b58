/*
 * Builds and shows a small modal, borderless dialog for the hash display options: an uppercase
 * checkbox and a one-character byte separator. Both options are read from and written straight
 * back to the shared ConfigManager preferences. show() lengthens the shared tooltip dismiss delay,
 * builds the options panel and passes the old delay to the constructor. The constructor's Close
 * button restores that delay, refreshes every open FileInfoDialog and hides the dialog. The
 * separator label is kept current through a ConfigManager listener, which the panel removes once
 * it stops showing.
 */
package mivelia.ui;

import mivelia.ui.bits.GBJPanel;
import mivelia.util.StringUtils;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;

public class HashingOptionsDialog extends JDialog {

	// shows the modal options dialog next to the given component
	public static void show(Component target, JComponent parent) {
		// tell the TTM to like dismiss for like 30 seconds
		ToolTipManager ttm = ToolTipManager.sharedInstance();
		// The previous delay is saved so that Close can put it back; the new delay is 30000 ms.
		int oldDismiss = ttm.getDismissDelay();
		ttm.setDismissDelay(30 * 1000);
		Dialog w = (Dialog) UIU.getWindowForComponent(target);
		HashingOptionsDialog dialog = new HashingOptionsDialog(w, optionsPanel(), oldDismiss);
		// put it at center-left of the parent
		Point targetLoc = parent.getLocationOnScreen();
		// The dialog's top-left corner is placed at the parent's left edge and halfway down it,
		// e.g. a parent at y=100 that is 80 high puts the dialog at y=140.
		targetLoc.y += parent.getHeight()/2;
		dialog.setLocation(targetLoc);
		dialog.setVisible(true);
	}


	/**
	 * Each control writes its change to preferences at once, without waiting for Close.
	 */
	private static JPanel optionsPanel() {
		ConfigManager confMgr = ConfigManager.getPreferences();

		// uppercase checkbox
		JCheckBox upperCheck = new JCheckBox("Uppercase");
		upperCheck.setSelected(confMgr.get_hash_upper());
		// Flips the stored flag instead of reading the box, so the two stay matched only because
		// the box was initialized from the same setting just above.
		upperCheck.addActionListener(e -> {
			confMgr.set_hash_upper(!confMgr.get_hash_upper());
		});

		// separator text field
		String curSep = confMgr.get_hash_separator();
		// Only the first character of a stored separator is shown, matching what the Enter handler
		// below would accept.
		if( !curSep.isEmpty() ) {
			curSep = curSep.substring(0, 1);
		}
		JTextField separator = new JTextField(curSep, 2);
		JLabel sepLabel = new JLabel();
		// JTextField fires this on Enter, so typed text takes effect only then.
		separator.addActionListener(e -> {
			String sep = separator.getText();
			if( sep.isEmpty() ) ; // blank ok
			else {
				// separator itself must be suitable
				char c = sep.charAt(0);
				// A hex digit used as the separator could not be told apart from the hex digits of
				// the output itself. In that case the field keeps the typed text and the setting
				// is left as it was.
				if( (c >= 'a' && c <= 'f')
						|| (c >= 'A' && c <= 'F')
						|| (c >= '0' && c <= '9') )
					return; // hex digits are rejected, setting stays unchanged
				// Longer text is cut to its first character, e.g. typing "-:x" stores and
				// redisplays "-".
				sep = String.valueOf(c);
			}
			separator.setText(sep);
			confMgr.set_hash_separator(sep);
		});
		// update the label when separator changes
		Object removal = confMgr.addListener("hash_separator", "format and display current sep",
				(String sep) -> {
					if( sep.isEmpty() ) {
						sep = "&lt;none&gt;";
					} else if( sep.equals(" ") ) {
						sep = "&lt;space&gt;";
					} else {
						sep = "&nbsp;"+sep+"&nbsp;&nbsp;&nbsp;";
					}
					sepLabel.setText("<html>Current&nbsp;separator&nbsp;is&nbsp;<b>"+sep+"</b></html>");
				});
		// Runs after addListener, so the label callback is already registered when current values
		// are broadcast.
		confMgr.broadcastCurrentRecent();

		// formatter, with standard insets
		JPanel options = new GBJPanel();
		// Four constraint setters, one per grid column 0 to 3 in order, and place(col, comp) adds
		// a component with that column's settings. Only the last column gets weightx, so it takes
		// up any extra width.
		GBJPanel.Builder _bb = ((GBJPanel)options).buildByColumn(
				gbc -> {
					gbc.anchor = GridBagConstraints.EAST;
					gbc.insets = new Insets(9, 0, 0, 0);
				},
				gbc -> {
					gbc.anchor = GridBagConstraints.EAST;
					gbc.insets = new Insets(10, 5, 0, 0);
				},
				gbc -> {
					gbc.anchor = GridBagConstraints.WEST;
					gbc.insets = new Insets(10, 10, 0, 10);
				},
				gbc -> {
					gbc.anchor = GridBagConstraints.WEST;
					gbc.insets = new Insets(10, 0, 0, 10);
					gbc.weightx = 0.9;
				} );
		// The builder's constraints are shared, so changing gridy here moves every following
		// place() call to that row.
		GridBagConstraints gbc = _bb.constraints();
		//
		// row 0:  uppercase
		// first thing on that row
		gbc.gridy = 0;
		_bb.place(1, upperCheck);
		_bb.place(2, UIU.newHTMLLabel("<html>Whether to display the output strings in <b>ALL&nbsp;CAPITALS</b>"
				+ " or <b>all&nbsp;lowercase</b>.", 300));
		_bb.place(3, UIU.iconQuestionHover(UPPER_INST));
		//
		// row 1:  separator
		gbc.gridy++;
		// separator description, spanning all columns
		GridBagConstraints tmpgbc = (GridBagConstraints) gbc.clone();
		// A clone is used so the spanning settings do not leak into the shared constraints that
		// row 2 uses next.
		tmpgbc.gridx = 0;
		tmpgbc.gridwidth = 4;
		tmpgbc.anchor = GridBagConstraints.CENTER;
		tmpgbc.fill = GridBagConstraints.HORIZONTAL;
		tmpgbc.insets = new Insets(20, 20, 0, 10);
		options.add(UIU.newHTMLLabel("<html>Separator between bytes.&nbsp;&nbsp;Only one character will be used;"
				+ " leave completely blank to not use any separator.&nbsp;&nbsp;Press the <b>Enter</b> key after typing to confirm"
				+ " the change.", 450), tmpgbc);
		// then row 2:  fields and icon
		gbc.gridy++;

		// separator, starts on column 1
		_bb.place(1, separator);
		// the humanized separator descriptin is on col 2
		_bb.place(2, sepLabel);
		// hover-tooltips over separator help icon, seems the cleanest way
		_bb.place(3, UIU.iconQuestionHover(SEP_INST));

		// unregister ourselves when no longer on-screen
		options.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				long mask = HierarchyEvent.SHOWING_CHANGED;
				// Acts only when the showing state itself changed, not on other hierarchy changes.
				if( (e.getChangeFlags() & mask) == mask ) {
					if( !options.isShowing() ) {
						confMgr.removeListener("hash_separator", removal);
					}
				}
			}
		});
		//
		return options;
	}

	private static final Color HOD_BG = UIU.Colors.STANDARD_SUB_BG;

	private static final String INST =
			"<html>"
			+ "Display options also affect the text put on the clipboard by the \"Copy\" buttons,"
			+ " and the default appearance printed by the command-line mode."
			+ "<br><br>"
			+ "All choices made here will persist for subsequent sessions.";

	// used as tooltip in wrapped-label
	private static final String UPPER_INST = StringUtils.wrapHTML(
			"Any modern checksum/hashing output strings are always <b>case-insensitive</b>,"
			+ " and should be compared as such.  That is, <i>2BA93D</i> and <i>2ba93d</i> are matching hash outputs."
			+ "  Choose the display option that works best for you."
			+ "##Uppercase is traditional, but lowercase is often easier to read.");

	// description of uppercase checkbox
	private static final String UPPER_DESCRIP =
			"<html>Whether to display the output strings in <b>ALL&nbsp;CAPITALS</b> or <b>all&nbsp;lowercase</b>.";

	// tooltip for ? icon
	private static final String SEP_INST = StringUtils.wrapHTML(
			"Each byte of the output is shown as a pair of hexidecimal characters."
			+ "  For ease of reading, you can choose to insert a separator between bytes."
			+ "  Any separator should be <b>ignored</b> when comparing output strings."
			+ "##Common separators are a hyphen (-), a colon (:), or a space character.");

	// description of separator field
	private static final String SEP_DESCRIP =
			"<html>Separator between bytes."
			+ "&nbsp;&nbsp;Only one character will be used; leave completely blank to not use any separator."
			+ "&nbsp;&nbsp;Press the <b>Enter</b> key after typing to confirm the change.";




	private static final long serialVersionUID = 3772099251786742180L;


	/**
	 * restoreTTMDismiss is the tooltip dismiss delay that Close puts back.
	 */
	private HashingOptionsDialog(Dialog owner, JPanel optionsPanel, int restoreTTMDismiss) {
		super(owner, true /*modal*/);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// With no window frame, the titled line border set on the root pane below is the dialog's
		// only visible edge and caption.
		setUndecorated(true);
		setOpacity(1f);
		setBackground(UIU.Colors.USAF_BLUE);

		JPanel content = new JPanel(new BorderLayout());
		// top and bottom boxes stack a panel and a separator vertically
		Box top = Box.createVerticalBox();
		JPanel topPanel = new JPanel();
		top.add(topPanel);
		JSeparator topSep = new JSeparator(SwingConstants.HORIZONTAL);
		topSep.setBackground(HOD_BG);
		top.add(topSep);
		Box bottom = Box.createVerticalBox();
		JPanel bottomPanel = new JPanel();
		JSeparator botSep = new JSeparator(SwingConstants.HORIZONTAL);
		botSep.setBackground(HOD_BG);
		// spacing
		bottom.add(Box.createRigidArea(new Dimension(16,8)));
		bottom.add(botSep);
		bottom.add(bottomPanel);
		content.add(top, BorderLayout.NORTH);
		content.add(optionsPanel, BorderLayout.CENTER);
		content.add(bottom, BorderLayout.SOUTH);
		setMinimumSize(new Dimension(500, 200));
		setContentPane(content);
		TitledBorder tb = BorderFactory.createTitledBorder(
				// add a line border as we don't have window border
				BorderFactory.createLineBorder(Color.WHITE, 2, true),
				"Hash Formatting Options" );
		tb.setTitleColor(Color.WHITE);

		getRootPane().setBorder(tb);

		// All three panels get the same opaque background, so the dialog shows as one surface.
		for( JPanel p : Arrays.asList(topPanel, optionsPanel, bottomPanel) ) {
			p.setOpaque(true);
			p.setBackground(HOD_BG);
		}

		// ===== ActionListeners etc =====

		final ActionListener closeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// update all the open file dialogs
				for( FileInfoDialog fid : FileInfoDialog.getActiveDialogs() ) {
					fid.updateTexts();
				}
				setVisible(false);
				ToolTipManager ttm = ToolTipManager.sharedInstance();
				ttm.setDismissDelay(restoreTTMDismiss);
			}
		};

		// ===== View =====
		topPanel.add(
				UIU.newHTMLLabel(INST, 400) );

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(closeListener);
		bottomPanel.add(closeButton);

		// focus the close button the first time the window gains focus
		WindowAdapter firstFocusListener = new WindowAdapter() {
			private boolean gotFocus = false;
			@Override
			public void windowGainedFocus(WindowEvent ev) {
				if (!gotFocus) {
					closeButton.requestFocusInWindow();
					gotFocus = true;
				}
			}
		};
		addWindowListener(firstFocusListener);
		addWindowFocusListener(firstFocusListener);

		// pack sizes the dialog to its content, but no smaller than the 500x200 minimum set above.
		pack();
		setResizable(false);
	}

}
