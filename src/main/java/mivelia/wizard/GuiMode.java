/*
 * Builds and runs the main desktop window: a sortable file list over a decorated backdrop, a row
 * of operation buttons, a status line and menus, with each action looked up through an
 * ActionManager and carried out by the do* and show* methods here. Most operations follow one
 * path: getFilesToProcess picks the selected entries (or the whole list when nothing is selected),
 * panels and wizards gather options, a SwingWorker runs behind a progress glass pane, and a DONE
 * listener reports the outcome and edits the list model. Shared state lives in the Keys.GUI object
 * (operation running, batch suspension, compression), the current progress panel and its
 * Keys.Progress, and the failed and skipped file lists. startGUI is the entry point: it builds the
 * instance on the event thread, then startGUIaux loads files and keychains and may run smart mode.
 */
package mivelia.wizard;

import mivelia.BuildConfig;
import mivelia.Constants;
import mivelia.Constants.LocalStatus;
import mivelia.Constants.UserChoice;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestAlgorithm;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;
import mivelia.io.EWFile;
import mivelia.io.FileType;
import mivelia.io.WzdException;
import mivelia.io.WzdTransformer;
import mivelia.io.WzdTransformer.Mode;
import mivelia.io.WzdTransformer.Options;
import mivelia.io.WzdTransformer.XFListener;
import mivelia.io.WzdTransformer.XFPathListener;
import mivelia.ui.DiagnosticDisplay;
import mivelia.ui.FileConcatParameters;
import mivelia.ui.FileInfoDialog;
import mivelia.ui.FileSplitParameters;
import mivelia.ui.HelpDialog;
import mivelia.ui.UIU;
import mivelia.ui.UIU.LabelOnlyMenuItemUI;
import mivelia.ui.bits.Blockable;
import mivelia.ui.bits.DecoratedPanel;
import mivelia.ui.bits.EEEncodeSW;
import mivelia.ui.bits.FileDisplayStyle;
import mivelia.ui.bits.FileInputPanel;
import mivelia.ui.bits.FileOptionPanel;
import mivelia.ui.bits.FileSplitConcatSW;
import mivelia.ui.bits.GBJPanel;
import mivelia.ui.bits.MenuItemable;
import mivelia.ui.bits.OutputLocation;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.ui.bits.ProgressPanel;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.ui.bits.SimpleList;
import mivelia.ui.bits.TextAreaOutputStream;
import mivelia.ui.bits.WzdHTMLPane;
import mivelia.ui.bits.WzdTransformationSW;
import mivelia.ui.filelist.AddFileSW;
import mivelia.ui.filelist.FileListCellRenderer;
import mivelia.ui.filelist.FileListModel;
import mivelia.ui.filelist.FileListTransferHandler;
import mivelia.ui.keychain.KeychainManager;
import mivelia.ui.log.LogDialog;
import mivelia.ui.smartcard.SmartCardDialog;
import mivelia.ui.wizards.ArchivePanel;
import mivelia.ui.wizards.DecryptConfigWizard;
import mivelia.ui.wizards.EncryptConfigWizard;
import mivelia.ui.wizards.genpair.GenKeyPairWizard;
import mivelia.ui.wizards.genpair.RealWorkOutputPanelSW;
import mivelia.util.AudibleValues;
import mivelia.util.CertUtils;
import mivelia.util.EscrowKeyManager;
import mivelia.util.FileUtils;
import mivelia.util.Pass;
import mivelia.util.PassGenSettings;
import mivelia.util.SmartCard;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.DesktopProvider;
import mivelia.util.task.Job;
import mivelia.util.task.Jobs;
import mivelia.wizard.ActionManager.ActiveOn;
import mivelia.wizard.ActionManager.PrefToggle;
import mivelia.wizard.CommandLine.Results;
import mivelia.wizard.ii.InformInquire;
import mivelia.wizard.prefs.ConfigManager;
import mivelia.wizard.prefs.Keys;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicSeparatorUI;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;

/* GuiMode is the top-level class for Encryption Wizard's GUI
 * interface.  From here, the GUI is built, the user interacts with
 * his or her files, and work is dispatched to other classes.
 */
public final class GuiMode implements PropertyChangeListener
{
	// The text used for the default note in the file list area
	private static final String MAIN_PANEL_TEXT =
		"To encrypt or decrypt files, drag them into<br>this window and use the buttons below.";

	/**
	 * Shown in the main panel note when the "aes" preference is anything other than 128;
	 * warnStrongKeys keeps the marker that addMainPanelNote returns so the same note can be
	 * removed later.
	 */
	private static final String STRONG_KEYS_WARNING_TEXT = ("<font color=blue>High-strength AES keys are in use.</font>").intern();

	// Text format for messages when something weird happens while making transformations
	private static final String TRANSFORM_GENERAL_ERROR_TEXT = "Something went wrong during %s.  Any partially-completed files have been left behind for examination.##Details are in <b>Help-&gt;Log</b>.";

	// Get a logger for this class
	private static final Logger LOGGER = Log.getFor(GuiMode.class);

	//########################################################################
	//# Data attributes
	//########################################################################
	private static final GuiMode[] INSTANCE = { null };
	/**
	 * Returns the instance's frame, or null before startGUI has stored an instance; the
	 * one-element INSTANCE array is a mutable holder that the event-thread Runnable in startGUI
	 * can assign.
	 */
	static final JFrame getPrimaryFrame()
	{
		GuiMode gui = INSTANCE[0];
		return gui != null ? gui.mainFrame : null;
	}
	/**
	 * Returns null until the invokeAndWait call in startGUI has finished running the constructor.
	 */
	public static final GuiMode get()
	{
		return INSTANCE[0];
	}

	// The main frame of the GUI.
	private final JFrame mainFrame;

	// This panel contains the file list and draws the backdrop and notes.
	private final DecoratedPanel fileListBox;

	// Renderer for the file list
	private FileListCellRenderer fileListRenderer;

	// The file list
	SimpleList<EWFile> fileList;

	// The model for the list
	private final FileListModel fileListModel;

	// List of skipped files
	private final List<File> skippedFiles = new LinkedList<>();

	// List of failed files
	private final List<File> failedFiles = new LinkedList<>();

	// The progress panel
	private ProgressPanel progressPanel;

	// Just using a non-null marker to say a key size warning is present
	private Object strongKeysWarningMarker;

	//{ Warning icons on both sides of the main buttons

	private final JLabel[] bangs;

	//}

	//{ Configuration system

	private final ConfigManager confMgr;

	//}

	//{ The GUI state, such as whether an operation is running.

	private final Keys.GUI gstate;

	//}

	// This handles all the incoming GUI events from various sources
	private final ActionManager<GuiMode> actions;

	/**
	 * Worker for the encrypt, decrypt, archive or expand run in progress: configureTransformer
	 * creates it, transform starts it, and its DONE listener sets it back to null after
	 * transformComplete has read its result and cancellation state.
	 */
	private WzdTransformationSW transformTask;
	// Remember the last location used for the file add dialog.
	// Initializing it to null lets the JFileChooser decide a sane
	// starting point the first time.
	private File addFileLastDir = null;

	/**
	 * Shared keychain manager; this object registers as its property listener in the constructor,
	 * so keychain renames and count changes arrive in propertyChange.
	 */
	private final KeychainManager keychainMgr;
	/**
	 * Submenu with one item per open keychain, filled in the constructor and rebuilt by
	 * updateManageKeychainMenu and propertyChange; it is disabled whenever no keychain is open.
	 */
	private JMenu manageKeychain;
	/**
	 * One listener serves every keychain item; it finds the keychain by the clicked item's text,
	 * so item labels must stay equal to keychain names, which is why propertyChange renames items
	 * when a keychain is renamed.
	 */
	private ActionListener keychainManageActionListener = null;

	/**
	 * Named runtime values owned by this object; every operation method stores its final
	 * LocalStatus under "transform.end_status" through setRuntimeValue in its finally block.
	 */
	private final AudibleValues<Object> runtimeValues = new AudibleValues<>(this);

	// The command-line options used at startup
	private final Results cliFlags;

	/**
	 * Platform helper used for the OS family check, the platform submenu, desktop and data paths,
	 * and the user guide location.
	 */
	private final DesktopProvider desktop;

	// The crypto system provider
	private final Hut8 crypto;

	//####################################################################
	//# Constructor and initialization methods
	//####################################################################

	@SuppressWarnings("boxing")
	private GuiMode(JFrame parent, Results results, Hut8 crypto, int initialFileCount, List<Runnable> postDisplayTasks)
	{
		// Runs on the event dispatch thread, since startGUI calls it inside invokeAndWait, and
		// builds the whole window: actions, list, buttons, status row and menus. Two slow steps,
		// the platform submenu and the smart card probe, run as background jobs that each count
		// the latch down once; the constructor waits a bounded time for both before returning.
		LOGGER.trace("Construction beginning.");

		// Several operations are going on in parallel
		// This counter determines when it is safe to exit this method
		int jobCount=0;
		// Each job index comes from the running counter, so jobCount ends at 2 and the latch needs
		// exactly two countDown calls; a new background step needs its own index here and a
		// countDown on every path it can take, or the constructor waits out the full timeout.
		final int PLATFORM_MENU = jobCount++;
		final int SMARTCARD_APP_CREATE = jobCount++;

		final CountDownLatch latch = new CountDownLatch(jobCount);

		// Remember the command-line options used.
		cliFlags = results;

		desktop = DesktopProvider.getInstance();

		// Remember the crypto system provider.
		this.crypto = crypto;

		mainFrame = parent;
		keychainMgr = KeychainManager.getKeychainManager();
		// The crypto source is handed to the keychain manager before any keychain can be opened,
		// since startGUIaux opens keychains through this same manager.
		keychainMgr.setCryptoSource(crypto);

		((JComponent)(mainFrame.getContentPane())).setDoubleBuffered(true);

		// Start up the configuration system subsystem.
		confMgr = ConfigManager.getPreferences();

		// Session-only GUI state rather than stored preferences; its operation_running flag drives
		// the menu bar enablement set up below, and its batch fields let startBatchUpdate and
		// stopBatchUpdate pass state between separate methods.
		gstate = confMgr.ephemeralGUI("ongoing operations");

		// Register this object's actions.
		actions = ActionManager.registerManager(
				"GuiMode",
				GuiMode.class,
				this
				);

		// Broadly scoped actions must be registered afterwards.
		GuiModeActions.registerActions(
				confMgr,
				keychainMgr,
				mainFrame,
				desktop,
				crypto
				);

		// Every name fetched here must already be registered, which is why registerManager and
		// GuiModeActions.registerActions run first; a lookup of an unregistered name would leave a
		// null that later menu or button code receives.
		final Action addFileAction            = actions.getAction("addFile");
		final Action remFileAction            = actions.getAction("remFile");
		final Action refreshAction            = actions.getAction("refresh");
		final Action infoAction               = actions.getAction("info");
		final Action encryptAction            = actions.getAction("encrypt");
		final Action archiveAction            = actions.getAction("archive");
		final Action decryptAction            = actions.getAction("decrypt");
		final Action expandAction             = actions.getAction("expand");
		final Action mimeWrapAction           = actions.getAction("mimeWrap");
		final Action mimeUnwrapAction         = actions.getAction("mimeUnwrap");
		final Action fileSplitAction          = actions.getAction("fileSplit");
		final Action fileConcatAction         = actions.getAction("fileConcat");
		final Action scrubFileAction          = actions.getAction("scrubFile");
		final Action selectEncryptedAction    = actions.getAction("selectEncrypted");
		final Action selectUnencryptedAction  = actions.getAction("selectUnencrypted");
		final Action clearSelectionAction     = actions.getAction("clearSelection");
		final Action quitAction               = actions.getAction("quit");
		final Action displayLabelAction       = actions.getAction("displayLabel");
		final Action behaviorLabelAction      = actions.getAction("behaviorLabel");
		final Action fileDisplayFullAction    = actions.getAction("fileDisplayFull");
		final Action fileDisplayRelativeAction= actions.getAction("fileDisplayRelative");
		final Action fileDisplayNameAction    = actions.getAction("fileDisplayName");
		final Action fileDisplayStyleMenuAction = actions.getAction("fileDisplayStyleMenu");
		final Action keepFilesAction          = actions.getAction("keepFiles");
		final Action deleteFilesAction        = actions.getAction("deleteFiles");
		final Action askAboutFilesAction      = actions.getAction("askAboutFiles");
		final Action postProcInputMenuAction  = actions.getAction("postProcInputMenu");
		final Action locationSameAction       = actions.getAction("locationSame");
		final Action locationAskAction        = actions.getAction("locationAsk");
		final Action locationFixedAction      = actions.getAction("locationFixed");
		final Action outputLocationMenuAction = actions.getAction("outputLocationMenu");
		final Action advancedOptionsAction    = actions.getAction("advancedOptions");
		final Action keychainCreateAction     = actions.getAction("keychainCreate");
		final Action keychainOpenAction       = actions.getAction("keychainOpen");
		final Action keychainImportAction     = actions.getAction("keychainImport");
		final Action openDataDirAction    = actions.getAction("openDataDir");
		final Action genPassAction            = actions.getAction("genPass");
		final Action genKeypairAction         = actions.getAction("genKeypair");
		final Action exportCacAction          = actions.getAction("exportCAC");
		final Action configureSmartCardAction = actions.getAction("configureSmartCardConfig");
		final Action helpAction               = actions.getAction("help");
		final Action logAction                = actions.getAction("log");
		final Action systemInfoAction         = actions.getAction("systemInfo");
		final Action userGuideAction          = actions.getAction("userGuide");
		final Action restartAction            = actions.getAction("restart");
		final Action aboutAction              = actions.getAction("about");
		final PrefToggle sortEncryptedToggle  = actions.getPrefToggle("sortEncrypted");
		final PrefToggle showFileTooltipToggle= actions.getPrefToggle("showFileTooltip");
		final PrefToggle useSecureEraseToggle = actions.getPrefToggle("useSecureErase");
		final PrefToggle showMetadataDialogToggle = actions.getPrefToggle("showMetadataDialog");
		@SuppressWarnings("unused")
		final PrefToggle showMetadataButtonsToggle = actions.getPrefToggle("showMetadataButtons");
		final PrefToggle showKeychainPassphrasesToggle = actions.getPrefToggle("showKeychainPassphrases");

		// Submenus driven by enumerated preferences.
		final JMenu fileDisplayStyleMenu = genEnumPrefMenu(fileDisplayStyleMenuAction, "file_display_style", FileDisplayStyle.class, true,
				fileDisplayFullAction, fileDisplayRelativeAction, fileDisplayNameAction
		);
		// Actions are passed in the enum's declaration order because genEnumPrefMenu selects a
		// radio button by the constant's ordinal: the action at position i must correspond to the
		// constant whose ordinal is i.
		final JMenu postProcInputMenu = genEnumPrefMenu(postProcInputMenuAction, "post_proc_inputs", PostProcInputHandling.class, true,
				keepFilesAction, deleteFilesAction, askAboutFilesAction
		);
		// The buttons of this submenu are read back later by showFixedOutputDialog, through the
		// client property genEnumPrefMenu stores on outputLocationMenuAction, to restore the
		// previous choice on cancel.
		final JMenu outputLocationMenu = genEnumPrefMenu(outputLocationMenuAction, "file_output", OutputLocation.class, true,
				locationSameAction, locationAskAction, locationFixedAction
		);

		// Opens the manager dialog for the keychain named by the menu item
		keychainManageActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent manageKeyCommand) {
				// The menu item's own text is the keychain name; a null dialog from the manager
				// means no keychain by that name is open, and the click is ignored.
				String keychainName = ((JMenuItem) manageKeyCommand.getSource()).getText();
				JDialog manager = keychainMgr.getKeychainManagerDialog(keychainName);
				if(manager == null)
					return;
				manager.setVisible(true);
				manager.requestFocus();
			}

		};
		manageKeychain = new JMenu("Manage Keychain");
		keychainMgr.addPropertyChangeListener(this);

		// The initial menu mirrors keychains already open when the window is built; later changes
		// arrive through propertyChange and updateManageKeychainMenu.
		if (keychainMgr.getNumOpenKeychains() > 0)
		{
			manageKeychain.setEnabled(true);
			for(String keychainName : keychainMgr.getKeychainNames())
			{
				JMenuItem jItem = new JMenuItem(keychainName);
				jItem.addActionListener(keychainManageActionListener);
				manageKeychain.add(jItem);
			}
		}
		else
			manageKeychain.setEnabled(false);

		//{ List generation.

		fileListModel = new FileListModel(initialFileCount);
		// When the encrypted-first preference changes, the model's comparator is swapped and the
		// list resorted; selection indices refer to positions, so they are cleared before the sort
		// moves entries.
		confMgr.addListener("file_display_encfirst", "show encrypted first comparator", (Boolean b) -> {
			fileListModel.setEncryptedFirstComparison(b);
			// Selection indices are stale after a resort, so clear them first.
			fileList.clearSelection();
			fileListModel.sort();
		});

		// The renderer gets the model's path lookup, the same findMatchingPath that
		// configureTransformer uses to find an existing entry for an output path, plus colors for
		// path prefixes, encrypted entries and directories.
		this.fileListRenderer = new FileListCellRenderer(
				fileListModel::findMatchingPath,
				UIU.Colors.FILE_FULLPATH_PREFIX,
				UIU.Colors.ENCRYPTED_FILE,
				UIU.Colors.DIRECTORY
				);

		// The tooltip preference reaches the renderer only through this listener, so its first
		// value arrives when startGUIaux calls broadcastCurrent.
		confMgr.addListener("file_display_tooltip", "file list renderer tooltip on mouse hover", (Boolean b) -> {
			this.fileListRenderer.setTooltipVisible(b);
		});

		// The list is built over the model created above; all later adds, removes and sorts go
		// through fileListModel, and the list only shows them.
		this.fileList = new SimpleList<EWFile>(fileListModel);
		fileList.setCellRenderer(fileListRenderer);
		fileList.setVisibleRowCount(15);
		Color sc = fileList.getSelectionBackground();
		// The selection color keeps its RGB but gets alpha 180 of 255, so a selection of
		// (51,153,255) paints as (51,153,255,180) and the backdrop image stays faintly visible;
		// the list is non-opaque for the same reason.
		Color ssc = new Color(sc.getRed(), sc.getGreen(), sc.getBlue(), 180);
		fileList.setSelectionBackground(ssc);
		fileList.setOpaque(false);

		// Prototype value for cell sizing
		fileList.setPrototypeCellValue(EWFile.getFakeForGUIPrototype());

		// Drag, drop and paste feed launchAddFile; the returned supplier builds a menu entry for
		// that feature and is called separately for the popup and for the File menu.
		Supplier<?> dragDrop = FileListTransferHandler.setupDragDropPaste(fileList, this::launchAddFile);
		fileList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events are skipped, so a mouse drag or the batched change made by
				// doSelect triggers one state update when the adjustment ends.
				if(e.getValueIsAdjusting())
					return;
				updateStateFromFiles("GUI file list selection change");
			}
		});
		fileList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				// A double left-click runs the info action for the current selection, the same as
				// the menu entry.
				if (e.getButton() == MouseEvent.BUTTON1
						&& e.getClickCount() == 2)
				{
					((ActionManager.TracedAction) infoAction).act();
				}
			}
		});

		// A supplier rather than one menu, because a Swing component can have only one parent: the
		// popup and the File menu each need their own "File handling utilities" submenu.
		Supplier<JMenu> utilities = () -> {
			JMenu m = new JMenu("File handling utilities");
			UIU.assembleMenu(
					m,
					mimeWrapAction,
					mimeUnwrapAction,
					fileSplitAction,
					fileConcatAction
					);
			return m;
		};
		final JPopupMenu fileListPopupMenu = new JPopupMenu("Actions");
		// Null entries in the argument list mark where separators go; the returned array holds the
		// created items, two of which are used below for sizing.
		final JMenuItem fileListPopupMenuItems[] = UIU.assembleMenu(
				fileListPopupMenu,
				encryptAction,
				decryptAction,
				archiveAction,
				expandAction,
				null,
				scrubFileAction,
				utilities.get(),
				null,
				selectEncryptedAction,
				selectUnencryptedAction,
				clearSelectionAction,
				null,
				dragDrop.get(),
				infoAction
				);

		JMenuItem fileListPopupMenuItemMeasure = fileListPopupMenuItems[3];
		JMenuItem fileListPopupMenuItemToSize = fileListPopupMenuItems[5];

		fileList.setComponentPopupMenu(fileListPopupMenu);

		// When the measured item is first displayed, its preferred size is copied to the other
		// item; the popup is then hidden, revalidated and shown again on a later event so the new
		// size takes effect while the menu is still open.
		UIU.registerOnDisplay(fileListPopupMenuItemMeasure, c -> {
			// Match the submenu item's size to an ordinary item
			fileListPopupMenuItemToSize.setPreferredSize(c.getPreferredSize());
			SwingUtilities.invokeLater(() -> {
				// Force the popup menu to actually lay out.
				fileListPopupMenu.setVisible(false);
				fileListPopupMenu.revalidate();
				fileListPopupMenu.setVisible(true);
			});
		});

		// The panel holding the list, with its note.
		fileListBox = new DecoratedPanel();
		// A horizontal BoxLayout with a four-pixel rigid strip on each side of the scroller keeps
		// the list slightly inset from the window edges.
		fileListBox.setLayout(new BoxLayout(fileListBox, BoxLayout.X_AXIS));
		fileListBox.add(Box.createRigidArea(new Dimension(4,0)));
		mainFrame.add(fileListBox, BorderLayout.CENTER);
		// The default note is the first entry in allMainPanelNotes, so it gets marker 0; the
		// escrow note from startGUIaux and the strong-keys note are appended after it.
		addMainPanelNote(MAIN_PANEL_TEXT);
		fileListBox.setBackdropImage(UIU.iiByName("bg"));
		fileListBox.setForeground(Color.DARK_GRAY);
		JScrollPane listScroller = new JScrollPane(
				fileList,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
				);

		// Scroller, viewport and list are all non-opaque, so the DecoratedPanel's backdrop image
		// and note paint through behind the list entries.
		listScroller.setOpaque(false);
		listScroller.getViewport().setOpaque(false);
		listScroller.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		// 0x7fff is 32767; as the list's maximum size it lets BoxLayout stretch the list to fill
		// any realistic window instead of stopping at its preferred size.
		Dimension maxDim = new Dimension(0x7fff,0x7fff);
		fileList.setMaximumSize(maxDim);
		fileListBox.add(listScroller);
		fileListBox.add(Box.createRigidArea(new Dimension(4,0)));

		//}

		//{ The bottom panel

		final Dimension gapDim = new Dimension(16,0);
		final Dimension smallGapDim = new Dimension(0,8);

		// The south region stacks a separator over a control box holding the button row and the
		// file count line, with eight-pixel vertical gaps between them.
		final Box bottomBox = Box.createVerticalBox();
		mainFrame.add(bottomBox, BorderLayout.SOUTH);

		final JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		separator.setUI(new BasicSeparatorUI());
		bottomBox.add(separator);

		final Box controlBox = Box.createVerticalBox();
		bottomBox.add(controlBox);

		// The flow layout centers its content at preferred size, while the one-row GridLayout
		// inside, with eight-pixel gaps, gives every button and both warning icons the same width.
		final JPanel buttonFlowContainer = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		controlBox.add(Box.createRigidArea(smallGapDim));
		controlBox.add(buttonFlowContainer);
		controlBox.add(Box.createRigidArea(smallGapDim));

		// A grid inside the flow layout gives the buttons equal widths.
		final JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 8, 0));
		buttonFlowContainer.add(Box.createRigidArea(gapDim));
		buttonFlowContainer.add(buttonPanel);
		buttonFlowContainer.add(Box.createRigidArea(gapDim));

		// Get the bang icons going.
		Icon tinyBangs  = Jobs.lookup("guiutils tinybangs", Icon.class).getNT();
		// Two warning labels share one icon and flank the buttons; both stay hidden until
		// addMainFrameWarning gives them the same tooltip and shows them together.
		this.bangs = new JLabel[] {
				new JLabel(tinyBangs),
				new JLabel(tinyBangs)
		};
		for(JLabel bl : bangs)
			bl.setVisible(false);
		buttonPanel.add(bangs[0]);

		// Add the main buttons.
		final JButton enc = new JButton(encryptAction);
		// Buttons are not focusable, so clicking one leaves keyboard focus where it was, for
		// example on the file list.
		enc.setFocusable(false);
		buttonPanel.add(enc);

		// Add a button for the optional archiving operation.
		final JButton arc = new JButton(archiveAction);
		arc.setFocusable(false);
		buttonPanel.add(arc);

		final JButton dec = new JButton(decryptAction);
		dec.setFocusable(false);
		buttonPanel.add(dec);

		final JButton exp = new JButton(expandAction);
		exp.setFocusable(false);
		buttonPanel.add(exp);

		buttonPanel.add(bangs[1]);

		//}

		//{ The bottom status row

		final Box fileInfoLine = Box.createHorizontalBox();
		controlBox.add(fileInfoLine);
		controlBox.add(Box.createRigidArea(smallGapDim));

		fileInfoLine.add(Box.createRigidArea(gapDim));
		fileInfoLine.add(Box.createHorizontalGlue());

		// Starts with the text react would produce for an empty list; react rewrites it on every
		// add, remove or change event from the model.
		final JLabel numFiles = new JLabel("0 files (0 bytes)");
		fileListModel.addListDataListener(new ListDataListener() {
			@Override
			public void intervalAdded(ListDataEvent e) {
				react(e);
			}

			@Override
			public void intervalRemoved(ListDataEvent e) {
				react(e);
			}

			@Override
			public void contentsChanged(ListDataEvent e) {
				react(e);
			}

			private void react(ListDataEvent e)
			{
				// Example: one file of any size gives "1 file (...)" with the model's total size
				// formatted by getByteSizeString; an empty list skips the size lookup and shows "0
				// files (0 bytes)".
				final int numberFiles = fileListModel.getSize();
				final String fileText = (numberFiles == 0) ? "0 bytes" : StringUtils.getByteSizeString(fileListModel.getTotalFileSize());
				numFiles.setText(String.format("%d %s (%s)",
						numberFiles,
						(numberFiles == 1) ? "file" : "files",
								fileText
								));

				// Trigger update only in non-transform context.
				if(progressPanel != null && progressPanel.isShowing())
					return;
				// Reached only when no progress panel is showing; while one is, operations run
				// with list events batched, and their completion code calls updateStateFromFiles
				// itself after stopBatchUpdate.
				String updateReason = "";
				switch(e.getType())
				{
				case ListDataEvent.CONTENTS_CHANGED:
					updateReason = "GUI file list model change";
					break;
				case ListDataEvent.INTERVAL_ADDED:
					updateReason = "GUI file list model add";
					break;
				case ListDataEvent.INTERVAL_REMOVED:
					updateReason = "GUI file list model remove";
					break;
				}
				updateStateFromFiles(updateReason);
			}
		});
		fileInfoLine.add(numFiles);
		fileInfoLine.add(new JLabel(",  "));

		// Number and size of the selected files.
		final JLabel numSelected = new JLabel("0 selected");
		fileList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				if(e.getValueIsAdjusting())
					return;

				// The selection label is computed separately from updateStateFromFiles; with
				// nothing selected it shows "0 selected" without summing sizes, otherwise the
				// count and the formatted total size of the selected entries.
				List<EWFile> selected = fileList.getSelectedValuesList();
				if(selected.size() == 0)
				{
					numSelected.setText("0 selected");
					return;
				}

				String byteSize = StringUtils.getByteSizeString(FileUtils.totalSize(selected));

				numSelected.setText(String.format("%d selected (%s)", selected.size(), byteSize));
			}
		});
		fileInfoLine.add(numSelected);

		fileInfoLine.add(Box.createHorizontalGlue());
		fileInfoLine.add(Box.createRigidArea(gapDim));

		//}

		//{ Frame setup proper.

		//  Standard GUI icon load
		UIU.setEWIcons(mainFrame);

		mainFrame.setTitle(Constants.EWFULL);

		// Closing the window goes through the quit action.
		mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Closing the window is turned into the same quit action the menu item fires, so doQuit's
		// unsaved-keychain check, cleanup and process exit run either way.
		mainFrame.addWindowListener(new WindowAdapter(){

			@Override
			public void windowClosing(WindowEvent wevt) {
				quitAction.actionPerformed(new ActionEvent(this,
						ActionEvent.ACTION_PERFORMED,
						(String) quitAction.getValue(Action.NAME)));
			}

		});

		//{ Menu bar.

		// Build the text menu items.
		final JMenuBar menuBar = new JMenuBar();
		// On macOS no mnemonics are set, so each menu below adds one only when the OS family is
		// not "mac".
		mainFrame.setJMenuBar(menuBar);

		// No keyboard mnemonics on macOS.
		final boolean isMac = desktop.osFamily().equals("mac");

		// File
		final JMenu fileMenu = new JMenu("File");
		if(!isMac)
			fileMenu.setMnemonic(KeyEvent.VK_F);

		menuBar.add(fileMenu);
		// Null entries become separators; the drag-drop and utilities entries are built fresh from
		// their suppliers so they do not share components with the popup menu.
		final JMenuItem fileMenuItems[] = UIU.assembleMenu(
				fileMenu,
				addFileAction,
				remFileAction,
				refreshAction,
				dragDrop.get(),
				null,
				infoAction,
				null,
				encryptAction,
				archiveAction,
				decryptAction,
				expandAction,
				null,
				scrubFileAction,
				utilities.get(),
				null,
				selectEncryptedAction,
				selectUnencryptedAction,
				clearSelectionAction,
				null,
				quitAction
				);

		JMenuItem fileMenuItemMeasure = fileMenuItems[1];
		JMenuItem fileMenuItemToSize = fileMenuItems[12];

		// Same sizing step as for the popup menu, but the popup to relayout is the one owned by
		// the File menu.
		UIU.registerOnDisplay(fileMenuItemMeasure, c -> {
			// Match the submenu item's size to an ordinary item
			fileMenuItemToSize.setPreferredSize(c.getPreferredSize());
			SwingUtilities.invokeLater(() -> {
				// Force the popup menu to actually lay out.
				JPopupMenu popup = fileMenu.getPopupMenu();
				popup.setVisible(false);
				popup.revalidate();
				popup.setVisible(true);
			});
		});

		// Options
		final JMenu optionsMenu = new JMenu("Options");
		if(!isMac)
			optionsMenu.setMnemonic(KeyEvent.VK_O);

		menuBar.add(optionsMenu);

		//  Display-related options
		addMenuLabel(optionsMenu, displayLabelAction);
		// Each PrefToggle builds a check box item bound to its preference, so the menu state and
		// the stored preference change together.
		optionsMenu.add(sortEncryptedToggle.makeCheckBoxMenuItem());
		optionsMenu.add(showFileTooltipToggle.makeCheckBoxMenuItem());
		//    File name display style
		optionsMenu.add(fileDisplayStyleMenu);
		// Changing the display style updates the renderer and installs a matching sort key: full
		// path, stored relative path, or file name only. With NAME, "/b/a.txt" sorts before
		// "/a/z.txt" because only "a.txt" and "z.txt" are compared.
		confMgr.addListener("file_display_style", "updater for name list style", (FileDisplayStyle style) -> {
			this.fileListRenderer.setNameStyle(style);

			// Reset the sort order
			Comparator<EWFile> comparator = null;
			switch(style)
			{
			case FULL_PATH:
				comparator = Comparator.comparing(EWFile::getFullPath);
				break;

			case RELATIVE_PATH:
				comparator = Comparator.comparing(EWFile::getStoredPath);
				break;

			case NAME:
				comparator = Comparator.comparing( (EWFile ewf) -> {
					return ewf.getFullPath().getFileName();
				});
				break;
			}

			// The comparator is only installed here; the sort call after it applies it at once.
			fileListModel.setDisplayStyleComparison(comparator);
			fileListModel.sort();
		});
		optionsMenu.add(showKeychainPassphrasesToggle.makeCheckBoxMenuItem());

		// Behavior-related options
		optionsMenu.addSeparator();
		addMenuLabel(optionsMenu, behaviorLabelAction);
		optionsMenu.add(useSecureEraseToggle.makeCheckBoxMenuItem());
		optionsMenu.add(showMetadataDialogToggle.makeCheckBoxMenuItem());
		optionsMenu.add(outputLocationMenu);
		optionsMenu.add(postProcInputMenu);
		optionsMenu.addSeparator();
		// Added as an action, so the menu item follows the action's enabled state and text.
		optionsMenu.add(advancedOptionsAction);


		// Tools
		final JMenu toolsMenu = new JMenu("Tools");
		if(!isMac)
			toolsMenu.setMnemonic(KeyEvent.VK_T);

		menuBar.add(toolsMenu);
		toolsMenu.add(keychainCreateAction);
		toolsMenu.add(keychainOpenAction);
		toolsMenu.add(keychainImportAction);
		toolsMenu.add(manageKeychain);
		toolsMenu.addSeparator();

		// Platform stuff
		final JMenu platformMenu = new JMenu("Platform Support:  " + desktop.osLabel());
		// The platform submenu is created here with its data directory entry, while the
		// platform-specific entries are added by the background job below.
		platformMenu.add(openDataDirAction);

		// Remember to wait for this.
		Jobs.primary().work(() -> {
			// The job's thread is named so log lines and thread dumps show which background step
			// is running; the countDown at its end releases one of the latch's two counts.
			Thread.currentThread().setName("EW_Platform");
			desktop.populatePlatformMenu(this, mainFrame, platformMenu);
			latch.countDown();
		});
		toolsMenu.add(platformMenu);
		toolsMenu.addSeparator();

		toolsMenu.add(genPassAction);
		toolsMenu.add(genKeypairAction);
		// The export action starts disabled while the smart card is probed in the background and
		// is then set to whether a usable card was found; when the action was disabled from the
		// start no probe runs and the latch is counted down at once.
		if(exportCacAction.isEnabled())
		{
			exportCacAction.setEnabled(false);
			Jobs.primary().work(() -> {
				Thread.currentThread().setName("EW_smartcard");
				exportCacAction.setEnabled(
						SmartCard.getSmartCard().isUsable()
						);

				// Remember to wait for this.
				latch.countDown();
			});
		}
		else 		// if not required, don't wait
			latch.countDown();
		toolsMenu.add(exportCacAction);
		toolsMenu.add(configureSmartCardAction);

		// Help
		final JMenu helpMenu = new JMenu("Help");
		if(!isMac)
			helpMenu.setMnemonic(KeyEvent.VK_H);

		menuBar.add(helpMenu);
		UIU.assembleMenu(
				helpMenu,
				helpAction,
				userGuideAction,
				logAction,
				systemInfoAction,
				null,
				restartAction,
				null,
				aboutAction
				);
		// The user guide entry is enabled only when the platform helper reports a page path that
		// is not null and is readable.
		Path page = desktop.getUserGuideInfo().getFirst();
		userGuideAction.setEnabled( (page != null) && Files.isReadable(page));

		//}

		//}

		//{ Registrations to autoconfigure some of the static actions' state

		// Disable menus when the GUI is actively transforming data
		gstate.listen_operation_running(t -> { menuBar.setEnabled(!t); for(Component c : menuBar.getComponents()) c.setEnabled(!t); });

		//}

		//{ Final state.

		LOGGER.trace("Construction complete, preparing final state.");

		// Binds the "compressEncryption" toggle to the session compress key; ArchivePanel receives
		// this toggle and doArchive reads gstate.get_compress, and the initial value is whether
		// the "compress" command-line flag was seen.
		actions.registerToggle(
				"compressEncryption",
				"Compress",
				gstate.key_compress(),
				0,              // No tool button needed.
				null);
		gstate.set_compress(cliFlags.seen("compress"));

		//{ Frame size and placement

		// A sane preferred size
		mainFrame.setPreferredSize(new Dimension(550, 545));
		// Dynamic layout lets the window repaint its contents while being resized, and platform
		// placement lets the window system pick the first position.
		mainFrame.getToolkit().setDynamicLayout(true);
		mainFrame.setLocationByPlatform(true);

		//}

		//}

		// Wait (bounded) for the background menu preparation to complete.
		try {
			// The await's result is not checked: after eight seconds construction continues even
			// if a job is still running, so the platform entries or the export action state may
			// appear later.
			latch.await(8, TimeUnit.SECONDS);
		} catch (InterruptedException e) { /* NOTE:  empty interruption block */ }
	}

	/**
	 * Returns tasks the caller runs after the window first shows, or null when the hash or
	 * standalone secure-delete flag was handled without a window or when initialization failed.
	 * The window is built on the event thread; startGUIaux then runs on the calling thread.
	 */
	public static List<Runnable> startGUI(Results commandLineFlags, Job<List<EWFile>> inputFiles, Hut8 crypto, int problemLevel)
	{
		assert (commandLineFlags != null) : "startGUI called with null command line flags";

		// Handle file hash requests early, before the GUI is built.
		if (commandLineFlags.seen("hash"))
		{
			// Hashing runs without building the window; broadcastCurrent pushes the stored
			// preferences to their listeners first, and doFileHashes gets a null parent so its
			// dialogs are placed from a quarter of the screen size.
			try
			{
				// fetches the config settings from other mode selections
				ConfigManager.getPreferences().broadcastCurrent();
				List<EWFile> perhapsHashed = inputFiles.getNT();
				doFileHashes(
						commandLineFlags.argsFor("hash"),
						perhapsHashed,
						null
						);
			}
			catch(Exception e)
			{
				Throwable t = e;
				// invokeAndWait and reflective calls wrap failures in InvocationTargetException,
				// so the cause is unwrapped before logging.
				if( e instanceof InvocationTargetException )
					t = e.getCause();
				EncryptionWizard.logFailure("Error while performing file hashes", t);
			}
			return null;
		}

		// Standalone secure deletion happens only when the flag's argument is exactly "excl";
		// otherwise startup continues to the normal window.
		if (commandLineFlags.seen("secure-delete") &&
				commandLineFlags.argFor("secure-delete").equals("excl"))
		{
			try
			{
				// fetches the config settings from other mode selections
				ConfigManager.getPreferences().broadcastCurrent();
				@SuppressWarnings("unused")
				boolean success = doSecDelete(
						inputFiles.getNT(),
						crypto,
						crypto,
						null);
			}
			catch(Exception e)
			{
				Throwable t = e;
				if( e instanceof InvocationTargetException )
					t = e.getCause();
				EncryptionWizard.logFailure("Error while performing standalone secure deletion", t);
			}
			return null;
		}

		try
		{
			// Apply any password generator settings from the command line.
			if (commandLineFlags.seen("genpass-param"))
			{
				final String spex= commandLineFlags.argFor("genpass-param");
				PassGenSettings settings;

				// An argument starting with '{' is parsed as an inline settings expression; any
				// other value is treated as a path to a settings file. The result becomes the
				// password generator's defaults for the session.
				if(spex.charAt(0) == '{')
					settings = PassGenSettings.fromExpression(spex);
				else
					settings = PassGenSettings.getSettings(Paths.get(spex));

				PassGenSettings.setDefaults(settings);
			}

			// Build the GUI on the event dispatch thread.
			final List<Runnable> postFirstDisplay = new ArrayList<>();
			final JFrame frame = new JFrame();
			// invokeAndWait blocks until the constructor has run on the event thread, so
			// INSTANCE[0] is set before startGUIaux reads it; the input file count is only a
			// capacity hint and stays 0 if the input job did not finish with an okay status.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					Thread.currentThread().setUncaughtExceptionHandler( new EncryptionWizard.LogCatcher("GUI") );
					int numFiles = 0;
					if( inputFiles.status().okay() )
						numFiles = inputFiles.getNT().size();
					INSTANCE[0] = new GuiMode(frame, commandLineFlags, crypto, numFiles, postFirstDisplay);
				}
			});
			// The post-display list is passed along so startGUIaux shares it; the help dialog
			// creation added after it is queued onto the event thread instead of being built
			// during startup.
			startGUIaux(frame, INSTANCE[0], commandLineFlags, inputFiles, crypto, postFirstDisplay, problemLevel);

			// Prepare the help dialog after the first display.
			postFirstDisplay.add(() -> SwingUtilities.invokeLater(INSTANCE[0]::doHelpDialog));

			return postFirstDisplay;
		}
		catch(Exception e)
		{
			Throwable t = e;
			if( e instanceof InvocationTargetException )
				t = e.getCause();
			EncryptionWizard.logFailure("Error while initializing GUI", t);
			return null;
		}
	}

	/**
	 * Finishes startup after construction: reports earlier problems, adjusts title and size, loads
	 * input files, applies preferences, shows the window, offers keychain files from several
	 * places and optionally runs smart mode.
	 */
	private static void startGUIaux(
			JFrame frame,
			GuiMode gui,
			Results results,
			Job<List<EWFile>> inputFiles,
			Hut8 crypto,
			List<Runnable> postDisplayTasks,
			int problemLevel)
	{
		LOGGER.trace("Ancilliary-start beginning.");
		// A problem level above 0 opens the log dialog; above 1 the process exits with the
		// escrow-keys exit code right after.
		if( problemLevel > 0 )
		{
			gui.showLogDialog();
			if( problemLevel > 1 )
				EncryptionWizard.exit(EncryptionWizard.EXIT.ESCROW_KEYS);
		}

		try
		{
			String title = frame.getTitle();

			//{ Escrow keys
			try
			{
				// When escrow keys are present, the title gains a summary suffix and the main
				// panel a note; any failure while checking them is treated as fatal and exits
				// after showing the log.
				if( EscrowKeyManager.getManager().containsKeys() )
				{
					title += String.format(" - ESCROW (%s)",
							EscrowKeyManager.getManager().summaryIdent());
					gui.addMainPanelNote("This version of Encryption Wizard uses escrow keys.");
				}
			}
			catch(Exception e)
			{
				// This really, really never should happen.
				LOGGER.error("Failed testing escrow keys post-load!", e);
				gui.showLogDialog();
				EncryptionWizard.exit(EncryptionWizard.EXIT.ESCROW_KEYS);
			}

			//}

			frame.setTitle(title);
			// The frame is packed first so its preferred size and font metrics are real before the
			// title width is measured.
			frame.pack();

			// Adjust preferred size as the title grows.
			int titleWidth = SwingUtilities.computeStringWidth(frame.getFontMetrics(frame.getFont()), title);
			Dimension size = frame.getPreferredSize();
			// Keeps at least 128 pixels of width beyond the title text. Example: preferred width
			// 550 and title width 480 leave 70, so the width becomes 608; the height always gains
			// 20 pixels.
			if((size.width - titleWidth) < 128)
				size.width = titleWidth + 128;
			size.height += 20;
			frame.setPreferredSize(size.getSize());

			UIU.constrainSizeToPreferred(frame, UIU.S_MIN_ONLY);
			// The adjusted size becomes the minimum frame size, so the window cannot be shrunk
			// below it.
			UIU.fixMinimumFrameSize(frame, size.getSize());

		}
		catch(Exception e)
		{
			LOGGER.warn("Error ({}) adjusting frame title and size.", Log.d(e));
			EncryptionWizard.logFailure("error continues", e);
		}
		finally
		{
			// Packing in the finally block means the frame still gets a valid layout when the size
			// adjustment above failed.
			frame.pack();
		}

		// Registered before broadcastCurrent below, so the current key size is delivered at once
		// and the strong-keys note appears at startup when the size is not 128.
		ConfigManager.getPreferences().addListener(
				"aes",
				"GUI key size warning",
				(Integer integer) -> {
					gui.warnStrongKeys(integer != 128);
				});
		// getNT waits for the input-file job; the files are added through the model before the
		// window becomes visible.
		gui.addFiles(inputFiles.getNT());

		// Finally, broadcast all of the current preference settings.
		ConfigManager.getPreferences().broadcastCurrent();

		// Make the GUI visible.
		frame.setVisible(true);

		// Feed in any keychains given on the command line.
		KeychainManager kcmanager = gui.keychainMgr;

		// Helper for testing and loading keychain files.
		class KeychainTestAndLoad {
			/**
			 * Real paths of keychains already loaded, used to skip a file reached again through
			 * another directory or name.
			 */
			private List<Path> loadedYwzks = new ArrayList<>();

			/* Check on whether or not something looks like a keychain.
			 * The go/no-go decision is based on whether the named file
			 * can be opened for reading and hasn't been loaded already.
			 */
			public Path test(Path keychain) {
				// Resolves the path to its real form first, so links and relative parts cannot
				// make one file look like two; a missing or unreadable file is logged and reported
				// to the user, and null is returned for it.
				boolean r = false;
				Path sp = null;
				try {
					sp = keychain.toRealPath();
					r = Files.isReadable(sp) && Files.isRegularFile(sp);
				}
				catch(IOException | SecurityException e) {
					LOGGER.warn("Failed test for opening keychain '{}':  {}", keychain, Log.d(e));
				}

				if( !r )
					gui.informErrorHTML(
							"Keychain error",
							"Cannot open '%s' for reading.  This keychain will be skipped.",
							keychain
							);

				// A file already loaded is skipped without a prompt, even if it is found again in
				// a later directory scan.
				if( loadedYwzks.contains(sp) )
				{
					LOGGER.debug("Already loaded keychain file {}, not prompting for it again.", sp);
					r = false;
				}

				return r ? sp : null;
			}

			// Ask whether the checked file should be loaded, then load it.
			public void ask_load(Path validatedYwzk, String logLine) {
				// Directory scans ask before loading; only a YES answer loads the file, and a
				// declined file is not recorded, so a later scan can offer it again.
				int ch = JOptionPane.showConfirmDialog(
						frame,
						"Would you like to open the keychain file: " + validatedYwzk.toString(),
						"Open Keychain",
						JOptionPane.YES_NO_OPTION
						);
				if( ch != JOptionPane.YES_OPTION )
					return;

				load(validatedYwzk, logLine);
			}

			// Tell the user the checked file is being loaded, then load it.
			public void tell_load(Path validatedYwzk, String logLine) {
				// Files named on the command line are only announced, not offered, since the user
				// asked for them explicitly.
				JOptionPane.showMessageDialog(
						frame,
						"Opening keychain: " + validatedYwzk.toString(),
						"Open Keychain",
						JOptionPane.INFORMATION_MESSAGE
						);

				load(validatedYwzk, logLine);
			}

			// Load a checked file and remember that it has been loaded.
			private void load(Path validatedYwzk, String logLine) {
				// openKeychain returns the keychain's name, or null when nothing was opened; only
				// a successful load is logged and recorded.
				String name = kcmanager.openKeychain(frame, validatedYwzk.toFile());
				if( name != null )
				{
					LOGGER.info(String.format(logLine, name, validatedYwzk));
					loadedYwzks.add(validatedYwzk);
				}
			}

			// Offer every usable keychain file in a directory.
			public void loop(DirectoryStream<Path> dstream, String logLine)
			{
				// Every entry of the stream is tested and offered in turn; entries that fail the
				// test are skipped.
				for(Path keychain : dstream)
				{
					Path rp = test(keychain);
					if(rp == null)
						continue;
					ask_load(rp, logLine);
				}
			}
		}
		KeychainTestAndLoad load = new KeychainTestAndLoad();

		// Handle the command-line passed keychains
		if( results.seen("keychain") )
		for(String keychain : results.argsFor("keychain"))
		{
			// Each command-line keychain is tested like the scanned ones, so an unreadable or
			// already loaded file is skipped with the same handling.
			Path rp = load.test(Paths.get(keychain));
			if(rp == null)
				continue;
			load.tell_load(rp, "Opened keychain '%s' in file %s from command line.");
		}

		// Offer keychain files from the starting directory.
		try(DirectoryStream<Path> dstream = Files.newDirectoryStream(Paths.get("."), "*.wzk")) {
			// Scans the current working directory, matching only names ending in ".wzk".
			load.loop(dstream, "Opened keychain '%s' in file %s from startup directory.");
		}
		catch( IOException e )
		{
			LOGGER.warn("Error while scanning startup directory for *.wzk files.", e);
		}

		// Then from the JAR's directory and the application data directory.
		Path jarDir = null, appDir;
		// The data path is fetched before the JAR path so both are known when deciding whether
		// they are the same directory.
		appDir = DesktopProvider.getInstance().getApplicationDataPath(Boolean.FALSE);
		String jarFileName = Constants.JAR_FILE_NAME;
		// When the JAR location is the "(UNKNOWN_LOCATION)" marker, jarDir stays null and only the
		// application data directory is scanned below.
		if (! Constants.JAR_FILE_NAME.equals("(UNKNOWN_LOCATION)"))
			jarDir = Paths.get(jarFileName).getParent();

		if(jarDir != null && Files.isDirectory(jarDir))
		{
			try(DirectoryStream<Path> dstream = Files.newDirectoryStream(jarDir, "*.wzk")) {
				load.loop(dstream, "Opened keychain '%s' in file %s from JAR's directory.");
			}
			catch( IOException e )
			{
				LOGGER.warn("Error while scanning JAR directory for *.wzk files.", e);
			}
		}

		// Scan the application data directory unless it is the JAR's directory.
		try {
			// The data directory is scanned when there is no JAR directory, or when it exists and
			// is a different file than the JAR directory; isSameFile can throw IOException, which
			// the outer catch logs.
			if( jarDir == null ||
					(Files.isDirectory(appDir) && !Files.isSameFile(jarDir, appDir)))
			{
				try(
						DirectoryStream<Path> dstream = Files.newDirectoryStream(appDir, "*.wzk")
						) {
					load.loop(dstream, "Opened keychain '%s' in file %s from application data directory.");
				}
				catch( IOException e )
				{
					LOGGER.warn("Error while scanning application directory for *.wzk files.", e);
				}
			}
		}
		catch(IOException e) {
			// Could not tell whether the two directories are the same.
			LOGGER.warn("Error while comparing application's and JAR's directories.", e);
		}

		// Finally, make the manage keychain menu reflect the available keychains.
		gui.updateManageKeychainMenu();

		// Smart mode picks the operation from the input files.
		if (results.seen("smart"))
		{
			// Smart mode chooses an operation from the loaded files; the returned array holds a
			// LocalStatus, a title and a message, and only a non-OKAY status shows the message.
			LOGGER.trace("aux detects smart, dispatching");

			Object[] result = gui.doSmartOperation();

			if( (LocalStatus) result[0] == LocalStatus.OKAY )
				// No problems
				return;

			gui.informErrorHTML(
					(String) result[1],
					(String) result[2]
					);

			return;
		}

		LOGGER.trace("Ancilliary-start complete.");
	}

	/**
	 * Builds a submenu of radio items, one per action, and keeps it in step with an enumerated
	 * preference. Action i must correspond to the enum constant with ordinal i; the assertion
	 * checks only that the counts match. With overwriteToolTip true, the submenu text also shows
	 * the selected constant's short description.
	 */
	protected <E extends Enum<E> & MenuItemable>
	JMenu genEnumPrefMenu(
			Action action,
			final String prefKey,
			Class<E> enumeration,
			final boolean overwriteToolTip,
			Action ...actions)
	{
		// For this to make any sense...
		assert enumeration.getEnumConstants().length == actions.length :
			"submenu enumeration count mismatch";
		// Buttons are indexed by position, which the listener below maps to ordinals; the
		// ButtonGroup makes selecting one deselect the others.
		final JRadioButtonMenuItem buttons[] = new JRadioButtonMenuItem[actions.length];
		final JMenu sub = new JMenu(action);

		ButtonGroup bg = new ButtonGroup();

		// Remember the buttons so the selection can be reset later; the menu is built only once.
		assert action.getValue("GuiMode EnumPref Buttons") == null :
			"submenu generation called multiple times for " + action.getValue(Action.NAME);
		// Stored on the action so showFixedOutputDialog can find these buttons and restore the old
		// selection when the user cancels.
		action.putValue("GuiMode EnumPref Buttons", buttons);

		for(int ll = 0; ll < actions.length; ll++)
		{
			final JRadioButtonMenuItem b = new JRadioButtonMenuItem(actions[ll]);
			sub.add(b);
			bg.add(b);
			buttons[ll] = b;
		}

		Consumer<E> cons;
		if (overwriteToolTip)
		{
			// The prefix is captured once, so repeated changes replace the description instead of
			// stacking it: a menu named "M" reads "M:  " followed by the current constant's short
			// description.
			final String prefix = sub.getText() + ":  ";
			cons = e -> {
				buttons[e.ordinal()].setSelected(true);
				String newTT = e.getShortDesc();
				sub.setText(prefix + newTT);
			};
		}
		else {
			cons = e -> {
				buttons[e.ordinal()].setSelected(true);
			};
		}
		// The listener reacts to every change of the preference, including the broadcast at
		// startup, which sets the initial selection.
		confMgr.addListener(
				prefKey,
				"menu reactor for " + prefKey,
				cons
				);

		return sub;
	}

	/**
	 * Turns an action into a bold, centered heading inside a menu: a label-only UI that paints
	 * disabled text in a fixed color, disabled so it cannot be chosen, with no focus, margins,
	 * border or background.
	 */
	protected JMenuItem addMenuLabel(JMenu menu, Action action)
	{
		final JMenuItem r = menu.add(action);

		// Create label-only menu item UI and use it.
		LabelOnlyMenuItemUI labelUI =
				LabelOnlyMenuItemUI.createUI(r);
		labelUI.setDisabledForeground(
				UIU.Colors.USAF_BLUE);
		r.setUI(labelUI);

		// Make sure the item cannot be clicked.
		r.setEnabled(false);
		// Center the label text.
		r.setHorizontalAlignment(SwingConstants.CENTER);
		// Prevent the contents from accidentally "highlighting."
		r.setFocusable(false);
		r.setFocusPainted(false);
		// All margins are removed.
		r.setMargin(new Insets(0, 0, 0, 0));
		// No border.
		r.setBorderPainted(false);
		// Do not paint the background.
		r.setOpaque(false);
		// Finally, adjust the font to "bold".
		r.setFont(r.getFont().deriveFont(java.awt.Font.BOLD));
		return r;
	}

	//####################################################################
	//# Method support for the action manager
	//####################################################################

	void doQuit()
	{
		// Unsaved keychains are checked before anything closes, then the window is hidden, the
		// session state closed and the frame disposed, and the process exits with the success
		// code.
		keychainMgr.checkUnsavedKeychains();
		mainFrame.setVisible(false);
		gstate.close();
		mainFrame.dispose();
		EncryptionWizard.exit(EncryptionWizard.EXIT.SUCCESS);
	}

	//{ Operation support code.
	/**
	 * Initialize the progress panel; call at the start of an operation.
	 *
	 * @param hasGoodDisplay true for a panel with a progress bar, false
	 * for a panel that only shows activity.
	 */
	@SuppressWarnings("boxing")
	protected ProgressPanel initProgressPanel( boolean hasGoodDisplay )
	{
		// Release the state of any previous panel
		if( progressPanel != null )
		{
			// The previous panel's Keys.Progress is closed and detached, so its listeners stop
			// feeding a panel that is being replaced.
			Keys.Progress prog = (Keys.Progress) progressPanel.getClientProperty("state");
			prog.close();
			progressPanel.putClientProperty("state", null);
		}

		// A panel with a progress bar is used when progress can be measured; otherwise an activity
		// panel is used.
		if( hasGoodDisplay )
			progressPanel = ProgressPanel.getProgressPanel();
		else
			progressPanel = ProgressPanel.getActivityPanel();

		// Hidden until the operation shows it.
		progressPanel.setVisible(false);

		final String uniqueString = "panel";
		// A fresh progress state per panel; its note and percent listeners forward into the panel,
		// and other code reaches it through the "state" client property to set the percent
		// complete.
		final Keys.Progress prog = confMgr.ephemeralProgress(uniqueString);
		prog.listen_note(s -> progressPanel.setProgressNote(s));
		prog.listen_percent_complete( d -> progressPanel.setPercentComplete(d));
		progressPanel.putClientProperty("state", prog);

		// Zero the display.
		progressPanel.setProgressNote(" ");
		// Starts from a blank note and zero percent so values from an earlier operation never
		// show.
		progressPanel.setPercentComplete(0.0);

		return progressPanel;
	}

	/**
	 * Bind the progress panel's cancel control to a task.
	 *
	 * @param op task to cancel
	 */
	@SuppressWarnings("unchecked")
	protected void bindProgressPanelCanceller(final Future<?> op)
	{
		// The consumer runs when the panel reports a status event, such as its cancel control; an
		// already-cancelled task is left alone.
		progressPanel.addStatusConsumer(evt -> {
			// Don't hang with an already-cancelled task
			if(op.isCancelled())
				return;

			// Don't hang the whole app while waiting for the task
			final Thread canceller = new Thread(() -> {
				// The cancel runs on a separate daemon thread so the event thread stays free to
				// paint the "Cancelling..." message, and the thread cannot keep the process alive;
				// cancel(true) also interrupts a running worker.
				ProgressPanel panel = (ProgressPanel) evt.getSource();

				panel.setMessage("Cancelling...");
				((Keys.Progress) panel.getClientProperty("state")).set_note("Please wait...");

				// Complete the changes now.
				panel.repaint();

				// Actually cancel it
				op.cancel(true);
			}, "EW_Cancelling");
			canceller.setDaemon(true);
			canceller.start();
		});
	}

	/**
	 * Shows info dialogs for the selected entries only; with nothing selected it does nothing. A
	 * null algorithm list makes doFileHashes use the single name "user", and the main frame
	 * positions the dialogs.
	 */
	@SuppressWarnings({"unchecked", "boxing"})
	void doShowFileInfo()
	{
		List<EWFile> files = fileList.getSelectedValuesList();
		if( files.size() == 0 )
			// Use the current selection only; else, no-op.
			return;

		try {
			doFileHashes(
					null,
					files,
					mainFrame
					);
		}
		catch(Exception e)
		{
			// A read failure is reported to the user and the exception logged; the 2 is passed
			// through unchanged to InformInquire.inform.
			inform(JOptionPane.ERROR_MESSAGE, 2,
					mainFrame,
					"Error",
					"The selected file could not be read.");
			EncryptionWizard.logFailure("getting file info", e);
		}

	}

	/**
	 * Builds the help dialog once, from the bundled index and style sheet, and returns the cached
	 * copy afterwards; when loading fails it logs and returns null.
	 */
	@SuppressWarnings("boxing")
	HelpDialog doHelpDialog( )
	{
		final String uniqueString = "help";
		JDialog d = dialogCache.get(uniqueString);

		if(d == null)
		{
			try
			{
				LOGGER.trace("creating help dialog");

				d = new HelpDialog(
						mainFrame,
						SysUtils.getEWResource("help/index.html"),
						SysUtils.getEWResource("help/help.css")
						);

				LOGGER.trace("help dialog loaded");
				dialogCache.put(uniqueString, d);
			}
			catch (IOException e)
			{
				LOGGER.warn("Error loading help, expect a null pointer exception", e);
				return null;
			}
		}

		return (HelpDialog) d;
	}

	/**
	 * The log dialog is created once at 700 by 300 pixels and reused, so showing it again keeps
	 * earlier content and position.
	 */
	void showLogDialog()
	{
		final String uniqueString = "log";
		JDialog d = dialogCache.get(uniqueString);

		if(d == null) // no extant dialog
		{
			d = new LogDialog(mainFrame);
			d.setSize(700,300);
			dialogCache.put(uniqueString, d);
		}
		d.setVisible(true);
	}

	/**
	 * Builds the about dialog once from a template and caches it; later calls only pack and show
	 * the cached dialog.
	 */
	@SuppressWarnings("boxing")
	void showAboutDialog()
	{
		final String uniqueString = "about";
		JDialog d = dialogCache.get(uniqueString);

		// Break out the template fills.
		if(d == null) // no extant dialog
		{
			{
				String cont, tml;
				BufferedReader reader = null;

				try {
					reader = new BufferedReader(
							new InputStreamReader(
									Objects.requireNonNull(
											SysUtils.getEWStream("res/about_tmpl.html"),
											"File for 'About' page not present!"),
											StandardCharsets.US_ASCII
									)
							);
					final List<String> lines = reader.lines().collect(Collectors.toList());
					// The template's first line is the contact text used only to measure width;
					// the remaining lines, joined with no separator, form a format string with one
					// %s that receives the escrow message.
					cont = lines.get(0);
					tml = StringUtils.join(lines.subList(1, lines.size()), "");
				}
				catch(Exception e)
				{
					LOGGER.error("showAboutDialog failed to load file", e);
					informErrorHTML("Loading error",
							"Couldn't load the 'About' page!  This is a serious bug.  Please report this:  %s",
							StringUtils.encodeHTML(Log.d(e))
							);
					return;
				}
				finally
				{
					if(reader != null)
						try { reader.close(); } catch(IOException e) { /* nothing more to do */ }
				}

				EscrowKeyManager manager = EscrowKeyManager.getManager();
				List<String> idents = new ArrayList<>();

				String escrowMessage = "";
				if(manager.containsKeys())
				{
					String singleNums, keyType, issuerType, fingerType;
					// Wording follows the count: one key gives "one escrow key ... Issuer ...
					// fingerprint"; three give "3 escrow keys ... Issuers ... fingerprints".
					if(manager.size() == 1)
					{
						singleNums = "one";
						keyType = "key";
						issuerType = "Issuer";
						fingerType = "fingerprint";
					}
					else
					{
						singleNums = Integer.toString(manager.size());
						keyType = "keys";
						issuerType = "Issuers";
						fingerType = "fingerprints";
					}

					StringBuilder sb = new StringBuilder(200);
					sb.append("This release of Encryption Wizard automatically includes ")
					.append(singleNums).append(" escrow ").append(keyType).append(" with the ")
					.append("following ").append(issuerType).append(" and SHA-1 ")
					.append(fingerType).append(" in all encrypting/archiving operations:<ul>");
					for(String s : manager.getDisplayIdents())
					{
						final String ss = "<tt>" + s + "</tt>";
						idents.add(ss);
						sb.append("<li>").append(ss).append("</li>");
					}

					sb.append("</ul>For more information about these keys, or ")
					.append("assistance with escrow retrieval, contact&nbsp;");
					String ct = BuildConfig.contact;
					// A contact containing '@' is wrapped in an escaped angle-bracket pair inside
					// <tt>, so it renders literally in HTML; other contact text is appended as is.
					if(ct.indexOf('@') != -1)
						ct = "<tt>&lt;" + ct + "&gt;</tt>";
					sb.append(ct).append('.');

					escrowMessage = sb.toString();
				}

				final String message = String.format(tml, escrowMessage);

				WzdHTMLPane ahp = new WzdHTMLPane();
				ahp.setText(message);

				/* Set a minimum size for the dialog, and let
				 * the window manager pull it wider if needed.
				 */
				Font font = ahp.getFont();
				ArrayList<Integer> lnx = new ArrayList<>();
				lnx.add( UIU.getHTMLWidth("<h1>" + Constants.EWFULL + "</h1>", font) );
				lnx.add( UIU.getHTMLWidth("Contact:  " + cont, font) );
				for(String s : idents)
					lnx.add(30 + UIU.getHTMLWidth(s, font));
				// The minimum width is the widest of the title, the contact line and each
				// identifier plus 30 pixels. Example: widths 300, 250 and 200 + 30 give 300; the
				// preferred width is then 315, and with escrow keys the height is 252.
				final int MIN_X = Collections.max(lnx);

				Dimension dim = new Dimension(MIN_X, 0);
				ahp.setMinimumSize(dim.getSize());
				// Prefer a little more than the minimum width.
				dim.width *= 1.05;
				if(manager.containsKeys())
					dim.height = (int)(dim.width * 0.8);
				ahp.setPreferredSize(dim.getSize());
				ahp.setBackgroundImage(UIU.iiByName("bg_about"));

				// The dialog is fixed in size after creation; the minimum and preferred sizes
				// above determine its shape.
				d = ahp.createSmarterDialog(mainFrame, "About Encryption Wizard", -1);
				d.setResizable(false);

				dialogCache.put(uniqueString, d);
			}
		}

		// Packing on every call lets the cached dialog recompute its size before being shown
		// again.
		d.pack();
		d.setVisible(true);
		return;
	}

	void showRestartDebuggingDialog()
	{
		// Asks whether to restart with detailed logging, optionally to a file and with extra
		// logging areas, then builds a flag string and relaunches; the method returns normally
		// only when the user cancels or the relaunch fails.
		final String explain = "<html>" + StringUtils.wrapHTML(
				"Clicking &quot;Restart&quot; will exit Encryption Wizard, and then restart it with highly detailed messages in <b>Help-&gt;Log</b>.##" +   "Any files you have added to this window will be forgotten.##" +   "This does not enable any additional user-facing features or functionality.  This is only intended for tracking down problems."
		);
		final String warn = "<html>" + StringUtils.wrapHTML(
				"Some logging categories are <em>extremely&nbsp;</em>"
				+ "&nbsp;noisy and can easily produce hundreds of megabytes "
				+ "of text, which is only useful in specific situations.&nbsp;&nbsp;"
				+ "If you need that level of detail, check the appropriate box to "
				+ "get logging..."
		);
		final String ioteST  = "...about I/O on your own files.";
		final String smartST = "...when scanning for smartcards.";
		final String logfileST = "Once restarted, automatically begin logging to this file:";

		GBJPanel panel = new GBJPanel();
		// Three column setups: column 0 spans the row with no indent, column 1 is indented 20
		// pixels for the file name field, and column 2 holds the browse button beside it.
		GBJPanel.Builder b = panel.buildByColumn(
				(cn) -> {
					cn.anchor = GridBagConstraints.WEST;
					cn.insets = new Insets(0,0,0,0);
					cn.gridwidth = GridBagConstraints.REMAINDER;
				},
				(cn) -> {
					cn.anchor = GridBagConstraints.WEST;
					cn.insets = new Insets(0,20,0,1);
				},
				(cn) -> {
					cn.anchor = GridBagConstraints.WEST;
					cn.insets = new Insets(0,1,0,0);
				}
				);
		// The shared constraints' gridy is raised before each new row, so every place call lands
		// on the current row.
		GridBagConstraints pc = b.constraints();

		pc.gridy = 0;
		b.tweak(0, (cn)->{
			cn.insets = new Insets(2,0,2,0);
			cn.fill = GridBagConstraints.BOTH;
		});
		b.place(0, new JLabel(explain));
		pc.gridy += 1;

		b.tweak(0, (cn) -> {
			cn.insets = new Insets(5,20,15,25);
			cn.gridwidth = GridBagConstraints.REMAINDER;
			cn.fill = GridBagConstraints.BOTH;
		});
		b.place(0, new JSeparator(SwingConstants.HORIZONTAL));

		// Get filename field and remember it.
		final JCheckBox filelog = new JCheckBox(logfileST, true);
		pc.gridy += 1;
		b.place(0, filelog);
		final JTextField logfilename = new JTextField(30);
		// When the field becomes enabled and is empty, it is filled with a default name on the
		// desktop built from the current time in the pattern yyyy-MM-dd'T'HH:mm:ssZ, with each ':'
		// replaced by '.' because colons are not allowed in file names on some systems.
		logfilename.addPropertyChangeListener("enabled", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if( ((Boolean) evt.getNewValue()) && logfilename.getText().isEmpty() )
				{
					String nowd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date());
					String base = String.format("%s_%s.txt", "EncryptionWizard", nowd).replace(':', '.');
					String full = desktop.getDesktopPathString() + File.separator + base;
					logfilename.setText(full);
				}
			}

		});
		final JButton logfilebrowse = new JButton("Browse...");
		logfilebrowse.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The chooser starts on the desktop with the current field text preselected; only
				// an approved choice replaces the field.
				SafeFileChooser filer = SafeFileChooser.logs()
						.chdir(SafeFileChooser.TypicalLocations.DESKTOP);
				filer.setSafeSelectedFile(logfilename.getText());

				// Handle file-picking feedback.
				int returnFromPicker = filer.showSaveDialog(mainFrame);
				if( returnFromPicker != JFileChooser.APPROVE_OPTION )
					return;
				logfilename.setText(filer.getSelectedFile().getAbsolutePath());
			}

		});
		// The check box drives both the field and the browse button, so they are enabled exactly
		// when file logging is chosen.
		filelog.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e)
			{
				final boolean filelogging = (e.getStateChange() == ItemEvent.SELECTED);
				logfilename.setEnabled(filelogging);
				logfilebrowse.setEnabled(filelogging);
			}

		});

		// The box was created checked, so this change fires the item listener and disables the
		// field and button; checking it again enables the field, which fills in the default name.
		filelog.setSelected(false);
		pc.gridy += 1;
		b.place(1, logfilename);
		b.place(2, logfilebrowse);

		pc.gridy += 1;
		b.tweak(0, (cn)->{
			cn.insets = new Insets(10,0,3,0);
			cn.fill = GridBagConstraints.BOTH;
		});
		b.place(0, new JLabel(warn));

		// Add the i/o debugging checkbox item
		final JCheckBox iot = new JCheckBox(ioteST, false);
		pc.gridy += 1;
		b.place(0, iot);

		// Add the smartcard checkbox item
		final JCheckBox smartcard = new JCheckBox(smartST, false);
		pc.gridy += 1;
		b.place(0, smartcard);


		// If cancelled, don't restart.
		final int choice = inquire(
				mainFrame,
				"Restart Encryption Wizard",
				JOptionPane.INFORMATION_MESSAGE,
				panel,
				2,
				"Restart",
				1,
				"Cancel"
				);
		// Restart returns 2; any value below that, including Cancel's 1, leaves without
		// relaunching.
		if( choice < 2 )
			return;

		// Now, concat the debugging flag string.
		String flagstring = "-Lr";
		// Example: both areas checked and a file "/tmp/log.txt" give
		// "-Lr,wzdio:on,smartcard:on,f:/tmp/log.txt"; a name of three characters or fewer after
		// trimming is left out.
		if( iot.isSelected() )
			flagstring += ",wzdio:on";
		if( smartcard.isSelected() )
			flagstring += ",smartcard:on";
		if( filelog.isSelected() )
		{
			String fn = logfilename.getText().trim();
			// Sanity check the available filename
			if(fn.length() > 3)
				flagstring += ",f:" + fn;
		}

		// Writes the flags for the relaunched program.
		Runnable xfer;

		// The flags go both to relaunchProgram and to the transition file written by xfer.
		final List<String> flags = new ArrayList<>();
		flags.add(flagstring);
		xfer = () -> {

			// Write the flags to the transition file; remove it on failure.
			boolean success = false;
			// The transition file holds one flag string per line; a print error is turned into an
			// IOException, and the finally block deletes the file whenever writing did not
			// complete.
			FileUtils.NamedOpenFile rewrite =
					Objects.requireNonNull(
							FileUtils.writingConfigFile("ADDFLAGS"),
							"Could not open the transition file!"
							);

			try ( PrintWriter w = rewrite.writer )
			{
				for(String i : flags)
					w.println(i);
				if(w.checkError())
					throw new IOException("transition file println signaled checkError");
				success = true;
			}
			catch(IOException e)
			{
				success = false;
				throw new RuntimeException("I/O failure storing transition file", e);
			}
			finally
			{
				if(!success)
					FileUtils.unlink(rewrite.pathname);
			}
		};

		String err = "Something's gone wrong.  Check the running log for errors.";
		try
		{
			// relaunchProgram is expected to end this process; reaching the next statement means
			// it did not, and an IllegalStateException's details replace the generic message.
			SysUtils.relaunchProgram(flags, xfer);
		}
		catch( IllegalStateException e ) { err = Log.d(e); }

		// If we reached here, there was something wrong
		//  Inform the error to the user.
		informErrorHTML(
				"Could not restart",
				err
				);
	}

	/**
	 * Lets the user choose the fixed output location; saving stores the path, puts it in the menu
	 * item's tooltip and switches the output mode to FIXED, while any other close restores the
	 * radio selection to the mode in effect before.
	 */
	@SuppressWarnings("boxing")
	void showFixedOutputDialog(Action invoker)
	{
		/* Remember the current setting, so the menu selection can be
		 * restored if the user cancels, and fetch the current fixed
		 * output location.
		 */
		final OutputLocation old_mode = confMgr.get_file_output();
		Path current_fixed = confMgr.get_file_output_fixed();
		// An empty stored path counts as no location, so the panel opens without a preset.
		if( current_fixed.toString().length() == 0 )
			current_fixed = null;

		@SuppressWarnings("null")
		FileInputPanel selector = new FileInputPanel(
				JFileChooser.FILES_AND_DIRECTORIES,
				current_fixed,
				null,
				1,
				true,
				null
				);
		selector.setFilename(current_fixed);
		selector.add(
				UIU.newHTMLLabel("All output files will be placed in this location:"),
				BorderLayout.NORTH
				);

		// A dialog with custom Save and Cancel buttons.
		JOptionPane chooser = new JOptionPane(
				selector,
				JOptionPane.PLAIN_MESSAGE
				);
		JButton save_close = UIU.OptionButton.OK.makeFor(chooser);
		save_close.setText("Save and Close");
		selector.hookDependantButton(save_close);
		JButton cancel = UIU.OptionButton.CANCEL.makeFor(chooser);
		chooser.setOptions(new Object[] { save_close, cancel });
		chooser.setInitialValue(cancel);
		JDialog dialog = chooser.createDialog(mainFrame, "Always Store Outputs Here");

		try
		{
			// The dialog is at least 80% as wide as the main frame: with a 550-pixel frame, at
			// least 440 pixels even when the panel prefers less.
			int minWidth = (int) (0.8 * mainFrame.getWidth());
			Dimension dim = selector.getPreferredSize().getSize();
			dim.width = Math.max(minWidth, dim.width);
			dialog.setMinimumSize(dim);
			dialog.setResizable(true);
			dialog.pack();
			dialog.setLocationRelativeTo(mainFrame);

			dialog.setVisible(true);
			// Anything other than Save, including closing the window, counts as Cancel.
			if( chooser.getValue() == save_close )
			{
				// Save it
				Path fixed_output_dir = selector.getPath();
				confMgr.set_file_output_fixed(fixed_output_dir);

				// Show the location in the menu item's tooltip
				invoker.putValue(
						Action.SHORT_DESCRIPTION,
						"<html>" +
								OutputLocation.FIXED.getLongDesc() +
								"<br><br>" +
								fixed_output_dir.toString()
						);

				// Change the current output style.
				confMgr.set_file_output(OutputLocation.FIXED);
			}
			else
			{
				/* Reset the selection of menu item
				 * options in case it changed.
				 */
				JRadioButtonMenuItem choices[] = (JRadioButtonMenuItem[])
						actions.getAction("outputLocationMenu").
						getValue("GuiMode EnumPref Buttons");
				// The menu's radio button may already show FIXED when the dialog opens, so the
				// button for the old mode, found by ordinal, is selected again.
				choices[old_mode.ordinal()].setSelected(true);
			}
		}
		finally
		{
			dialog.dispose();
		}
	}

	/**
	 * Splits one selected regular file into pieces on a worker. completed becomes 1 only after the
	 * worker starts; the finally block shows the general error text when no worker started and the
	 * status is not CANCEL, then clears the operation-running flag.
	 */
	@SuppressWarnings("boxing")
	void doFileSplit()
	{
		int completed = 0;
		LocalStatus finished = LocalStatus.UNKNOWN;
		try
		{
			FilesToProcessBundle ftpb = getFilesToProcess( BundleFilter.ONLY_FILES );
			if( ftpb.filesArray.length == 0 )
				return;
			else if( ftpb.filesArray.length != 1 )
			{
				informErrorHTML(
						"File Splitting Error",
						"Only one file can be split at a time."
						);
				finished = LocalStatus.CANCEL;
				return;
			}

			final EWFile source = ftpb.filesArray[0];
			// Files of 128 bytes or less are refused, and so is any entry whose reported size is
			// at most 128, which the message treats as not a regular file.
			if( source.getFileSize() <= 128 )
			{
				informErrorHTML(
						"File Splitting Error",
						"The selected file is either too small to be worth splitting, or is not a regular file."
						);
				finished = LocalStatus.CANCEL;
				return;
			}

			// The parameters dialog supplies prefix, suffix style and splitting rule; a non-okay
			// result counts as a cancel.
			FileSplitParameters fsp = new FileSplitParameters(source);
			LocalStatus status = fsp.process(mainFrame);
			if( ! status.okay() )
			{
				finished = LocalStatus.CANCEL;
				return;
			}

			gstate.set_operation_running(true);
			final FileSplitConcatSW task = new FileSplitConcatSW(
					fileListModel,
					source,
					fsp.getOutputPrefix(),
					fsp.getSuffixAppended(),
					fsp.getSuffixStyle(),
					fsp.getSuffixDatum(),
					fsp.getSplittingRule(),
					fsp.getSplittingNumber()
					);
			final Object unused = null;
			// DONE hands off to doFileSplitComplete; "progress" values from 0 to 100 are scaled to
			// 0.0 to 1.0, so 45 becomes 0.45 in the panel's progress state.
			task.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt)
				{
					String name = evt.getPropertyName();
					if(name == null)
						return;

					if(	name.equals("state") &&
							((SwingWorker.StateValue)
									evt.getNewValue()) == SwingWorker.StateValue.DONE)
					{
						doFileSplitComplete(task, source);
						return;
					}

					if(name.equals("progress"))
					{
						double d = (Integer)evt.getNewValue() / 100.0;
						((Keys.Progress) progressPanel.getClientProperty("state")).set_percent_complete(d);
						return;
					}
				}
			});

			// Panel setup comes before execute so progress events have a panel to update;
			// startBatchUpdate suspends list events while the worker runs, and the completion
			// method calls stopBatchUpdate to restore them.
			mainFrame.setGlassPane(initProgressPanel(true));
			progressPanel.setVisible(true);
			progressPanel.setMessage("Splitting...");
			bindProgressPanelCanceller(task);

			startBatchUpdate();
			task.execute();

			// Work started
			completed = 1;
			finished = LocalStatus.OKAY;
		}
		catch (Exception e)
		{
			finished = LocalStatus.ERRORSOFT;

			LOGGER.error("Error during splitting:  {}", Log.d(e));
			LOGGER.error("error continues", e);
			return;
		}
		finally
		{
			setRuntimeValue("transform.end_status", finished);
			if( completed == 0 && finished != LocalStatus.CANCEL )
				informErrorHTML(
						"Encryption Wizard",
						TRANSFORM_GENERAL_ERROR_TEXT,
						"splitting");
			gstate.set_operation_running(false);
		}
	}

	protected void doFileSplitComplete(FileSplitConcatSW task, EWFile source)
	{
		try
		{
			// Exceptions from get are logged and leave output null, which the report below treats
			// as a failure unless the task was cancelled.
			List<EWFile> output = null;
			try {
				output = task.get();
			} catch (ExecutionException e) {
				EncryptionWizard.logFailure("Uncaught exception post-split", e.getCause());
			} catch (InterruptedException e) {
				LOGGER.info("GUI was interrupted while waiting on task result");
			} catch (CancellationException e) {
				LOGGER.info("Task was cancelled");
			} catch (Exception e) {
				LOGGER.warn("Error getting task result", e);
			}
			// false means no resort here; the list is changed afterwards inside a suspEvSort
			// block.
			stopBatchUpdate(false);
			progressPanel.setVisible(false);


			//  Report additional information as needed
			StringBuilder info = new StringBuilder(80);
			boolean seeBelow = false;
			String title = "Success";
			int errorLevel = JOptionPane.INFORMATION_MESSAGE;
			// Outcome order: cancellation first, then a null result as an error, otherwise success
			// with a link to the pieces.
			if( task.isCancelled() )
			{
				info.append("The splitting has been cancelled.<br>");
				errorLevel = JOptionPane.WARNING_MESSAGE;
				title = "Cancelled";
			}
			else if( output == null )
			{
				seeBelow = true;
				info.append("There was a problem splitting the file.<br>");
				errorLevel = JOptionPane.ERROR_MESSAGE;
				title = "Error";
			}
			else
			{
				boolean encrypted = source.isEncrypted();
				// Pieces are ordered by displayed name, then by natural order, so the first piece
				// supplies the link target.
				output.sort( EWFile.DISPLAYED_NAME_PARTIAL_ORDER.
						thenComparing(Comparator.naturalOrder())
						);

				// The common directory of the pieces is shown as the link text; if none can be
				// found, the method logs and returns without a dialog, while the finally block
				// still clears the running flag.
				Path path = FileUtils.getCommonOrBasePath(output);
				if( path == null )
				{
					LOGGER.error("file split completion gets null base!");
					return;
				}

				// Shorten long paths for display
				boolean trimmed = false;
				// Leading path elements are dropped until the text is 65 characters or less or
				// only one element is left, then shown after an ellipsis; a 70-character path with
				// five elements might become an ellipsis plus its last three.
				while(
						(path.getNameCount() > 1)	&&
						(path.toString().length() > 65)
						)
				{
					path = path.subpath(1, path.getNameCount());
					trimmed = true;
				}

				String spath = path.toString();
				if( trimmed )
					spath = UIManager.getString("MIVELIA.StrEllipsis") + File.separatorChar + spath;

				info.append("File was split into ").
				append(output.size()).
				append(" pieces successfully.  Outputs are in<br><br><a href=\"").
				append(output.get(0).getFullPath().toUri()).
				append("\">").
				append(spath).
				append("</a><br><br>Click the link to open a file manager.");
				seeBelow = false;

				// Splitting an encrypted file keeps its header in the first piece, so the user is
				// told to rejoin the pieces before decrypting.
				if( encrypted )
					info.append("<br><br>Please note that because you split an encrypted file, the first of the output pieces will be incorrectly detected as an encrypted file itself.  Remember to concatenate all the pieces back together before trying to decrypt!");

				// Finally, remove the input file from the GUI display.
				try ( AutoCloseable t = fileListModel.suspEvSort() )
				{
					// The selection is cleared before removing the source, since removal shifts
					// positions; exceptions from the edit or from closing suspEvSort are
					// swallowed.
					fileList.getSelectionModel().clearSelection();
					fileListModel.remove(source);
				} catch (Exception e) { }
			}

			DiagnosticDisplay diagDisp = new DiagnosticDisplay();
			diagDisp.setMessageType(errorLevel);
			diagDisp.setPreDiagnosticNote(info.toString());

			String problems = String.valueOf(task.getError());
			diagDisp.addDiagnostic("Problems", problems);
			if( seeBelow )
				diagDisp.setPostDiagnosticNote("<br>More information may be available in <b>Help-&gt;Log</b>.");
			diagDisp.prep(mainFrame, title).setVisible(true);

		}
		finally
		{
			gstate.set_operation_running(false);
		}
	}


	/**
	 * Joins two or more selected regular files into one output on a worker; the dialog sets their
	 * order and the output path. The consumed list positions are captured before the worker starts
	 * and are removed when it finishes successfully.
	 */
	@SuppressWarnings("boxing")
	void doFileConcatenate()
	{
		int completed = 0;
		LocalStatus finished = LocalStatus.UNKNOWN;
		try
		{
			FilesToProcessBundle ftpb = getFilesToProcess( BundleFilter.ONLY_FILES );
			if( ftpb.filesArray.length < 2 )
			{
				informErrorHTML(
						"File Concatenating Error",
						"At least 2 files must be selected to concatenate them."
						);
				finished = LocalStatus.CANCEL;
				return;
			}

			FileConcatParameters fcp = new FileConcatParameters( ftpb.filesList );
			LocalStatus status = fcp.process( mainFrame );
			if(! status.okay()) {
				finished = LocalStatus.CANCEL;
				return;
			}
			gstate.set_operation_running(true);
			// These are list positions from getFilesToProcess, sorted ascending; for example
			// [2,5,6] are removed together at completion and the single output is added.
			int[] consumed = ftpb.filesIndices;
			final FileSplitConcatSW task = new FileSplitConcatSW(
					fileListModel,
					fcp.getOrderedFileArray(),
					fcp.getOutputPath()
					);
			final Object unused = null;
			task.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt)
				{
					String name = evt.getPropertyName();
					if(name == null)
						return;

					if(	name.equals("state") &&
							((SwingWorker.StateValue)
									evt.getNewValue()) == SwingWorker.StateValue.DONE)
					{
						doFileConcatenateComplete(task, consumed);
						return;
					}

					if(name.equals("progress"))
					{
						double d = (Integer)evt.getNewValue() / 100.0;
						((Keys.Progress) progressPanel.getClientProperty("state")).set_percent_complete(d);
						return;
					}
				}
			});

			mainFrame.setGlassPane(initProgressPanel(true));
			progressPanel.setVisible(true);
			progressPanel.setMessage("Concatenating...");
			bindProgressPanelCanceller(task);

			startBatchUpdate();
			task.execute();

			// Work started
			completed = 1;
			finished = LocalStatus.OKAY;
		}
		catch (Exception e)
		{
			finished = LocalStatus.ERRORSOFT;

			LOGGER.error("Error during concatenating:  {}", Log.d(e));
			LOGGER.error("error continues", e);
			return;
		}
		finally
		{
			setRuntimeValue("transform.end_status", finished);
			if( completed == 0 && finished != LocalStatus.CANCEL )
				informErrorHTML(
						"Encryption Wizard",
						TRANSFORM_GENERAL_ERROR_TEXT,
						"concatenating");
			gstate.set_operation_running(false);
		}
	}

	protected void doFileConcatenateComplete(FileSplitConcatSW task, int[] consumed)
	{
		try
		{
			List<EWFile> output = null;
			try {
				output = task.get();
			} catch (ExecutionException e) {
				EncryptionWizard.logFailure("Uncaught exception post-concat", e.getCause());
			} catch (InterruptedException e) {
				LOGGER.info("GUI was interrupted while waiting on task result");
			} catch (CancellationException e) {
				LOGGER.info("Task was cancelled");
			} catch (Exception e) {
				LOGGER.warn("Error getting task result", e);
			}
			stopBatchUpdate(false);
			progressPanel.setVisible(false);


			//  Report additional information as needed
			StringBuilder info = new StringBuilder(80);
			boolean seeBelow = false;
			String title = "Success";
			int errorLevel = JOptionPane.INFORMATION_MESSAGE;
			if( task.isCancelled() )
			{
				info.append("The concatenating has been cancelled.<br>");
				errorLevel = JOptionPane.WARNING_MESSAGE;
				title = "Cancelled";
			}
			else if( output != null && output.size() == 1 )
			{
				info.append("Files concatenated successfully.");
				seeBelow = false;

				// Finally, remove the input file(s) from the GUI display AND ADD THE NEW ONE
				try ( AutoCloseable t = fileListModel.suspEvSort() )
				{
					// Selection is cleared, the consumed positions removed and the output added
					// inside one suspEvSort block; errors in this edit are swallowed.
					fileList.getSelectionModel().clearSelection();
					fileListModel.removeIndices(consumed);
					fileListModel.add( output.get(0) );
				} catch (Exception e) { }
			}
			else
			{
				seeBelow = true;
				info.append("There was a problem concatenating the files.<br>");
				errorLevel = JOptionPane.ERROR_MESSAGE;
				title = "Error";
			}

			DiagnosticDisplay diagDisp = new DiagnosticDisplay();
			diagDisp.setMessageType(errorLevel);
			diagDisp.setPreDiagnosticNote(info.toString());

			String problems = String.valueOf(task.getError());
			diagDisp.addDiagnostic("Problems", problems);
			if( seeBelow )
				diagDisp.setPostDiagnosticNote("<br>More information may be available in <b>Help-&gt;Log</b>.");
			diagDisp.prep(mainFrame, title).setVisible(true);

		}
		finally
		{
			gstate.set_operation_running(false);
		}
	}

	/**
	 * Encodes one selected regular file into a text file on a worker. The suggested name is the
	 * input path with the BASE64 type's extension appended; the save panel is shown as the glass
	 * pane and showPanelWait waits for the user's answer.
	 */
	@SuppressWarnings("boxing")
	void doEEWrap()
	{
		int completed = 0;
		LocalStatus finished = LocalStatus.UNKNOWN;
		try
		{
			FilesToProcessBundle ftpb = getFilesToProcess( BundleFilter.ONLY_FILES );
			if( ftpb.filesArray.length == 0 )
				return;
			else if( ftpb.filesArray.length != 1 )
			{
				informErrorHTML(
						"MIME Wrapping Error",
						"Only one file can be wrapped at a time.  (Multiple files can be Archived before wrapping.)"
						);
				finished = LocalStatus.CANCEL;
				return;
			}

			final EWFile source = ftpb.filesArray[0];
			Path suggests = source.safeTransform(FileType.BASE64::appendTo);
			FileOptionPanel savePanel = new FileOptionPanel(
					"Specify filename for encoded output",
					JFileChooser.FILES_ONLY,
					suggests.getParent(),
					FileType.BASE64,
					1,
					true
					);
			savePanel.setFilename(suggests);
			savePanel.setHelpText("Encoded text output will be written to the above file.");

			mainFrame.setGlassPane(savePanel);

			// A non-okay panel result counts as a cancel, which the finally block does not report
			// as an error.
			LocalStatus status = savePanel.showPanelWait();
			if( ! status.okay() )
			{
				finished = LocalStatus.CANCEL;
				return;
			}

			Path outputLocation = savePanel.getPath();
			// Possible, but in practice cannot happen
			if( outputLocation.getNameCount() == 0 )
			{
				finished = LocalStatus.CANCEL;
				return;
			}

			// This check cannot be performed by the panel itself
			if( source.getFullPath().equals(outputLocation) )
			{
				informErrorHTML(
						"Encryption Wizard",
						"Can't output to the same file being wrapped..."
						);
				finished = LocalStatus.CANCEL;
				return;
			}

			// Decision made...
			gstate.set_operation_running(true);
			// The final flag is true here and false in doEEUnwrap; otherwise both workers are
			// built the same way, from the full path, stored name and chosen output.
			final EEEncodeSW task = new EEEncodeSW(source.getFullPath(),
					source.getStoredName(),
					outputLocation,
					true);
			task.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt)
				{
					String name = evt.getPropertyName();
					if(name == null)
						return;

					if(	name.equals("state") &&
							((SwingWorker.StateValue)
									evt.getNewValue()) == SwingWorker.StateValue.DONE)
					{
						// The completion gets the input path for making the output path relative
						// and the list entry to replace.
						doEEWrapComplete(source.getFullPath(),
								task,
								source);
						return;
					}

					if(name.equals("progress"))
					{
						double d = (Integer)evt.getNewValue() / 100.0;
						((Keys.Progress) progressPanel.getClientProperty("state")).set_percent_complete(d);
						return;
					}
				}
			});

			mainFrame.setGlassPane(initProgressPanel(true));
			progressPanel.setVisible(true);
			progressPanel.setMessage("Wrapping...");
			bindProgressPanelCanceller(task);

			startBatchUpdate();
			task.execute();

			// Work started
			completed = 1;
			finished = LocalStatus.OKAY;
		}
		catch (Exception e)
		{
			finished = LocalStatus.ERRORSOFT;

			LOGGER.error("Error during wrapping:  {}", Log.d(e));
			LOGGER.error("error continues", e);
			return;
		}
		finally
		{
			setRuntimeValue("transform.end_status", finished);
			if( completed == 0 && finished != LocalStatus.CANCEL )
				informErrorHTML(
						"Encryption Wizard",
						TRANSFORM_GENERAL_ERROR_TEXT,
						"wrapping");
			gstate.set_operation_running(false);
		}
	}

	/**
	 * Reports the outcome of doEEWrap and, on success, replaces the input entry with the output.
	 * The link text is relative to the input's directory when the output lies under it: input
	 * /data/in/a.txt with output /data/in/sub/x shows "sub/x", while an output elsewhere shows its
	 * full path.
	 */
	protected void doEEWrapComplete(Path task_source, EEEncodeSW task, EWFile graphical_source)
	{
		try
		{
			Path result = null;
			try {
				result = task.get();
			} catch (ExecutionException e) {
				EncryptionWizard.logFailure("Uncaught exception post-encode", e.getCause());
			} catch (InterruptedException e) {
				LOGGER.info("GUI was interrupted while waiting on task result");
			} catch (CancellationException e) {
				LOGGER.info("Task was cancelled");
			} catch (Exception e) {
				LOGGER.warn("Error getting task result", e);
			}
			stopBatchUpdate(false);
			progressPanel.setVisible(false);


			//  Report additional information as needed
			StringBuilder info = new StringBuilder(80);
			boolean seeBelow = false;
			String title = "Success";
			int errorLevel = JOptionPane.INFORMATION_MESSAGE;
			if( task.isCancelled() )
			{
				info.append("The wrapping has been cancelled.<br>");
				errorLevel = JOptionPane.WARNING_MESSAGE;
				title = "Cancelled";
			}
			else if( result == null )
			{
				seeBelow = true;
				info.append("There was a problem wrapping the file.<br>");
				errorLevel = JOptionPane.ERROR_MESSAGE;
				title = "Error";
			}
			else
			{
				final Path source_base = task_source.getParent();
				Path relout = result;
				if( result.startsWith(source_base) )
					relout = source_base.relativize(result);

				info.append("File was wrapped successfully.  Output is in<br><br><a href=\"").
				append(result.toUri()).
				append("\">").
				append(relout.toString()).
				append("</a><br><br>Click the link to open a file manager.");
				seeBelow = false;

				// Finally, swap out the entry with the output file.
				EWFile output = new EWFile(result, graphical_source.getBasePath());
				try ( AutoCloseable t = fileListModel.suspEvSort() )
				{
					fileListModel.remove(graphical_source);
					fileListModel.add( output );
				} catch (Exception e) { }
			}

			DiagnosticDisplay diagDisp = new DiagnosticDisplay();
			diagDisp.setMessageType(errorLevel);
			diagDisp.setPreDiagnosticNote(info.toString());

			String problems = String.valueOf(task.getError());
			diagDisp.addDiagnostic("Problems", problems);
			if( seeBelow )
				diagDisp.setPostDiagnosticNote("<br>More information may be available in <b>Help-&gt;Log</b>.");
			diagDisp.prep(mainFrame, title).setVisible(true);

		}
		finally
		{
			gstate.set_operation_running(false);
		}
	}


	/**
	 * Decodes one selected regular file on a worker; the suggested name strips the BASE64 type's
	 * extension from the input path, and no file type is enforced on the output panel.
	 */
	@SuppressWarnings({"boxing"})
	void doEEUnwrap()
	{
		int completed = 0;
		LocalStatus finished = LocalStatus.UNKNOWN;
		try
		{
			FilesToProcessBundle ftpb = getFilesToProcess( BundleFilter.ONLY_FILES );
			if( ftpb.filesArray.length == 0 )
				return;
			else if( ftpb.filesArray.length != 1 )
			{
				informErrorHTML(
						"MIME Unwrapping Error",
						"Only one file can be unwrapped at a time.  (Multiple files can be Expanded after wrapping.)"
						);
				finished = LocalStatus.CANCEL;
				return;
			}

			EWFile source = ftpb.filesArray[0];
			// The suggestion is only a starting value; the user may pick any file except the input
			// itself.
			final Path suggests = source.safeTransform(FileType.BASE64::stripFrom);
			final FileOptionPanel savePanel = new FileOptionPanel(
					"Specify filename for decoded output",
					JFileChooser.FILES_ONLY,
					suggests.getParent(),
					null,
					1,
					true
					);
			savePanel.setFilename(suggests);
			savePanel.setHelpText("Decoded output will be written to the above file.");

			mainFrame.setGlassPane(savePanel);

			LocalStatus status = savePanel.showPanelWait();
			if( ! status.okay() )
			{
				finished = LocalStatus.CANCEL;
				return;
			}

			Path outputLocation = savePanel.getPath();
			// Possible, but in practice cannot happen
			if( outputLocation.getNameCount() == 0 )
			{
				finished = LocalStatus.CANCEL;
				return;
			}

			// This check cannot be performed by the panel itself
			if( source.getFullPath().equals(outputLocation) )
			{
				informErrorHTML(
						"Encryption Wizard",
						"Can't output to the same file being unwrapped..."
						);
				finished = LocalStatus.CANCEL;
				return;
			}

			// Decision made...
			gstate.set_operation_running(true);
			final EEEncodeSW task = new EEEncodeSW(source.getFullPath(),
					source.getStoredName(),
					outputLocation,
					false);
			task.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt)
				{
					String name = evt.getPropertyName();
					if(name == null)
						return;

					if(	name.equals("state") &&
							((SwingWorker.StateValue)
									evt.getNewValue()) == SwingWorker.StateValue.DONE)
					{
						// Completion is doEEUnwrapComplete with the same arguments doEEWrap passes
						// to its own completion.
						doEEUnwrapComplete(source.getFullPath(), task, source);
						return;
					}

					if(name.equals("progress"))
					{
						double d = (Integer)evt.getNewValue() / 100.0;
						((Keys.Progress) progressPanel.getClientProperty("state")).set_percent_complete(d);
						return;
					}
				}
			});

			mainFrame.setGlassPane(initProgressPanel(true));
			progressPanel.setVisible(true);
			progressPanel.setMessage("Unwrapping...");
			bindProgressPanelCanceller(task);

			startBatchUpdate();
			task.execute();

			// Work started
			completed = 1;
			finished = LocalStatus.OKAY;
		}
		catch (Exception e)
		{
			finished = LocalStatus.ERRORSOFT;

			LOGGER.error("Error during unwrapping:  {}", Log.d(e));
			LOGGER.error("error continues", e);
			return;
		}
		finally
		{
			setRuntimeValue("transform.end_status", finished);
			if( completed == 0 && finished != LocalStatus.CANCEL )
				informErrorHTML(
						"Encryption Wizard",
						TRANSFORM_GENERAL_ERROR_TEXT,
						"unwrapping");
			gstate.set_operation_running(false);
		}
	}

	/**
	 * Same reporting and entry replacement as doEEWrapComplete, with the text worded for decoding.
	 */
	protected void doEEUnwrapComplete(Path task_source, EEEncodeSW task, EWFile graphical_source)
	{
		try
		{
			Path result = null;
			try {
				result = task.get();
			} catch (ExecutionException e) {
				EncryptionWizard.logFailure("Uncaught exception post-decode", e.getCause());
			} catch (InterruptedException e) {
				LOGGER.info("GUI was interrupted while waiting on task result");
			} catch (CancellationException e) {
				LOGGER.info("Task was cancelled");
			} catch (Exception e) {
				LOGGER.warn("Error getting task result", e);
			}
			stopBatchUpdate(false);
			progressPanel.setVisible(false);


			//  Report additional information as needed
			StringBuilder info = new StringBuilder(80);
			boolean seeBelow = false;
			String title = "Success";
			int errorLevel = JOptionPane.INFORMATION_MESSAGE;
			if( task.isCancelled() )
			{
				info.append("The unwrapping has been cancelled.<br>");
				errorLevel = JOptionPane.WARNING_MESSAGE;
				title = "Cancelled";
			}
			else if( result == null )
			{
				seeBelow = true;
				info.append("There was a problem unwrapping the file.<br>");
				errorLevel = JOptionPane.ERROR_MESSAGE;
				title = "Error";
			}
			else
			{
				// Output shown relative to the input's directory when under it, full path
				// otherwise.
				final Path source_base = task_source.getParent();
				Path relout = result;
				if( result.startsWith(source_base) )
					relout = source_base.relativize(result);

				info.append("File was unwrapped successfully.  Output is in<br><br><a href=\"").
				append(result.toUri()).
				append("\">").
				append(relout.toString()).
				append("</a><br><br>Click the link to open a file manager.");
				seeBelow = false;

				// Finally, swap out the entry with the output file.
				EWFile output = new EWFile(result, graphical_source.getBasePath());
				try ( AutoCloseable t = fileListModel.suspEvSort() )
				{
					fileListModel.remove(graphical_source);
					fileListModel.add( output );
				} catch (Exception e) { }
			}

			DiagnosticDisplay diagDisp = new DiagnosticDisplay();
			diagDisp.setMessageType(errorLevel);
			diagDisp.setPreDiagnosticNote(info.toString());

			String problems = String.valueOf(task.getError());
			diagDisp.addDiagnostic("Problems", problems);
			if( seeBelow )
				diagDisp.setPostDiagnosticNote("<br>More information may be available in <b>Help-&gt;Log</b>.");
			diagDisp.prep(mainFrame, title).setVisible(true);

		}
		finally
		{
			gstate.set_operation_running(false);
		}
	}


	/**
	 * Wraps the transformer in a new worker and connects its events to the GUI: DONE runs
	 * transformComplete, then clears the running flag and the task field even if reporting throws.
	 * It also installs a question handler and the crypto providers, then runs checkInputs and
	 * prepareDestinations, whose exceptions reach the calling do* method before any work starts.
	 */
	protected void configureTransformer(final WzdTransformer transform)
	{
		// Create the transformer task...
		transformTask =
				new WzdTransformationSW(transform);
		transformTask.addPropertyChangeListener(
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt)
					{
						if(	"state".equals(evt.getPropertyName()) &&
								((SwingWorker.StateValue)
										evt.getNewValue()) == SwingWorker.StateValue.DONE)
						{
							try {
								transformComplete(transform);
							} finally {
								gstate.set_operation_running(false);
								transformTask = null;
							}
						}
					}
				});

		// GUI callbacks for questions raised by the transformer.
		transform.setHandler(new GuiTransformCallbackHandler(
				mainFrame,
				transformTask
				));

		transform.addPropertyChangeListener(
				"file_processing",
				new XFPathListener((before, after) -> {
					// The note shows the file being processed, with "(restarted)" added when the
					// event carries an earlier value.
					LOGGER.trace("[event] file_processing {} -> {}",
							String.valueOf(before),
							after.toString());

					String note = after.toString();
					if(before != null)
						note = note + " (restarted)";
					confMgr.putGenericTransient("Progress+panel+note", note);
				})
				);

		transform.addPropertyChangeListener(
				"file_processed",
				new XFListener<>(Void.class, String.class,(v, s) -> {
					LOGGER.trace("[event] file_processed {}", s.toString());
				})
				);
		transform.addPropertyChangeListener(
				"file_erasing",
				new XFPathListener((before, after) -> {
					// Files being erased are shown in red by file name only, through the same
					// transient note key.
					confMgr.putGenericTransient("Progress+panel+note",
							String.format(
									"<font color=\"red\">%s</font>",
									after.getFileName().toString()
									)
							);
				})
				);

		// Update the file list as outputs appear.
		final Mode transmode = transform.getMode();
		// The mode is read once and captured by the listener, which runs once per output file.
		transform.addPropertyChangeListener(
				"file_transformed",
				new XFListener<>(EWFile.class, Path.class, (before, after) -> {
					LOGGER.trace("[event] file_transformed");

					EWFile working = null;
					// ARCHIVE adds the new archive at the top with no base path; ENCRYPT and
					// DECRYPT replace the input entry with an existing entry for the output path
					// or a new one sharing the input's base path; other modes leave the list
					// alone.
					switch(transmode) {
					case ARCHIVE:
						working = new EWFile(after, null);
						fileListModel.add(0, working);
						break;

					case ENCRYPT:
					case DECRYPT:
						working = fileListModel.findMatchingPath(after);
						if(working == null)
							working = new EWFile(after, before.getBasePath());
						fileListModel.remove(before);
						fileListModel.add(working);
						break;

					default:
						break;
					}

					// Force UI update, since we got a list thing
					mainFrame.repaint();
				})
				);

		transform.addPropertyChangeListener(
				"file_failed",
				new XFPathListener((before, after) -> {
					LOGGER.trace("[event] file_failed");

					LOGGER.warn("Failed to transform {}", after.toString());
					// Failed and skipped inputs are collected here; transform clears both lists
					// before each run, and transformComplete reports an incomplete result when
					// either is non-empty.
					failedFiles.add(after.toFile());
				})
				);

		transform.addPropertyChangeListener(
				"file_skipped",
				new XFPathListener((before, after) -> {
					LOGGER.trace("[event] file_skipped");

					LOGGER.info("Skipped {}", after.toString());
					skippedFiles.add(after.toFile());
				})
				);

		transform.addPropertyChangeListener(
				"percent_complete",
				new XFListener<>(Double.class, Double.class,(v, d) -> {
					// Progress fractions go into a transient value whose key contains "panel", the
					// same unique name initProgressPanel uses for its progress state.
					confMgr.putGenericTransient("Progress+panel+percent_complete", d);
				})
				);

		// Supply the crypto providers from the crypto source object.
		transform.setSecureRandomProvider(crypto);
		// The same Hut8 object serves as the random and digest source; key utilities come from it
		// as well.
		transform.setMessageDigestProvider(crypto);
		transform.setKeyUtilitiesProvider(crypto.keyUtils());

		transform.checkInputs();

		transform.prepareDestinations();
	}

	/**
	 * Update the GUI state based on the file list and its selection.
	 */
	protected void updateStateFromFiles( String reason )
	{
		// Recomputes which actions are enabled from the list and selection. Example: 5 files, 2
		// encrypted, 3 selected of which 1 encrypted sets FILES, SELECTED, ENCRYPTED and
		// ENCRYPTED_SELECTED all true and passes (5, 2, 3, 1) to runNeedsCustom. An empty list
		// shows the note again and sets every flag false.
		LOGGER.trace("updateStateFromFiles called from '{}'", reason);

		// All assume the answer is 'no'
		int fileCount = 0;
		int fileCountEncrypted = 0;
		int fileCountSelected = 0;
		int fileCountSelectedEncrypted = 0;
		try {
			// File list empty or not.
			if( fileListModel.isEmpty() )
			{
				// Ensure that the panel explanation note is visible again.
				fileListBox.setNoteVisible(true);
				for(ActiveOn activeEvent : ActiveOn.values())
					actions.setNeedsState(activeEvent, false);
				actions.runNeedsCustom(fileCount,
						fileCountEncrypted,
						fileCountSelected,
						fileCountSelectedEncrypted);
				return;
			}

			// So at least one file.  Count files and encrypted files, total and selected.
			fileCount = fileListModel.size();
			// The encrypted count uses a parallel stream over the model; the selected count uses
			// the selection's positions to look entries up.
			fileCountEncrypted = (int)(fileListModel.parallelStream().filter(EWFile::isEncrypted).count());
			int[] selectedArray = fileList.getSelectedIndices();
			fileCountSelected = selectedArray.length;

			fileCountSelectedEncrypted = (int)(Arrays.stream(selectedArray).parallel().filter( (int i) -> {
				return fileListModel.get(i).isEncrypted();
			}).count());

			// messages, etc.
			fileListBox.setNoteVisible(false); // files present.
			actions.setNeedsState(ActiveOn.FILES, true);
			actions.setNeedsState(ActiveOn.SELECTED, fileCountSelected > 0);
			actions.setNeedsState(ActiveOn.ENCRYPTED, fileCountEncrypted > 0);
			actions.setNeedsState(ActiveOn.ENCRYPTED_SELECTED, fileCountSelectedEncrypted > 0);
			actions.runNeedsCustom(fileCount, fileCountEncrypted, fileCountSelected, fileCountSelectedEncrypted);
		}
		finally
		{
			// The finally block logs the four counts and repaints, including after the early
			// return for an empty list.
			LOGGER.trace("updateStateFF {}, {}, {}, {}",
					fileCount, fileCountEncrypted,
					fileCountSelected, fileCountSelectedEncrypted);

			// Before leaving, redraw it all...
			mainFrame.repaint();
		}
	}

	/**
	 * Selects every entry the predicate accepts; wrapping the change in an adjusting block makes
	 * the selection listeners skip the intermediate event and update once when adjusting ends.
	 */
	void doSelect(Predicate<EWFile> p)
	{
		int indices[] = IntStream.range(0, fileListModel.size()).
				filter( i -> p.test( fileListModel.get(i) ) ).toArray();

		try {
			fileList.setValueIsAdjusting(true);
			fileList.setSelectedIndices(indices);
		} finally {
			fileList.setValueIsAdjusting(false);
		}
	}

	/**
	 * Callback shape used by the drag-drop handler and doAddFile; the three-argument default uses
	 * a plain EWFile per path and a threshold of 20 before the progress display appears.
	 */
	public interface AddFileLauncher {
		public void trigger(
				Collection<File> source,
				String actionText,
				Function<Path, EWFile> builder,
				int threshold,
				SysUtils.CallableN<Void> callback
				);

		default public void trigger(
				Collection<File> source,
				String actionText,
				SysUtils.CallableN<Void> callback
				) {
			trigger( source,
					actionText,
					( Path p ) -> { return new EWFile(p); },
					20,
					callback
					);
		}
	}

	/**
	 * Adds files on an AddFileSW worker, showing progress only for larger batches: after more than
	 * threshold "path_add" events, or when a "path_count" event announces at least threshold
	 * paths. The DONE listener collects the result and calls finishAddFile.
	 */
	private void launchAddFile(
			Collection<File> source,
			String actionText,
			Function<Path, EWFile> builder,
			int threshold,
			SysUtils.CallableN<Void> callback
			)
	{
		// An empty collection is logged with a stack trace to show the caller, and nothing is
		// started.
		if( Objects.requireNonNull(source, "launchAddFile null source!").isEmpty() )
		{
			LOGGER.error("launchAddFile received an empty source list?  how?",
					(new Exception("only for stacktrace")).fillInStackTrace());
			return;
		}

		AddFileSW task = new AddFileSW(fileListModel, builder, source);

		SysUtils.Stopwatch stopwatch = SysUtils.Stopwatch.GO();
		final int THRESHOLD = threshold;
		final AtomicInteger rough = new AtomicInteger(0);
		/* Count added paths; once the threshold is passed, show the
		 * progress panel with a running count instead.
		 */
		task.addPropertyChangeListener("path_add", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Example with threshold 20: events 1 to 20 return early; the 21st sees count 20,
				// replaces this listener with one that writes "Examining files... n" to the panel,
				// resets the counter and shows the panel.
				int count = rough.get();
				rough.lazySet(count + 1);
				if(count < THRESHOLD)
					return;

				// From here out, show the count on the progress display.
				task.removePropertyChangeListener("path_add", this);
				rough.set(0);
				task.addPropertyChangeListener("path_add", subevt -> {
					int count2 = rough.get();
					rough.lazySet(count2 + 1);
					progressPanel.setMessage(String.format(
							"Examining files... %d",
							count2
							));
				});
				progressPanel.setVisible(true);
			}
		});
		// Number of paths about to be loaded
		task.addPropertyChangeListener("path_count", (PropertyChangeEvent evt) -> {
			// The announced count also reserves model capacity. At or above the threshold, a panel
			// with a progress bar replaces the activity panel, with listeners for the loading note
			// and the worker's 0 to 100 progress.
			int count = (Integer) (evt.getNewValue());
			fileListModel.ensureCapacity(count);
			if(count < THRESHOLD)
				return;

			initProgressPanel(true);
			task.addPropertyChangeListener("file_loading", subevt -> {
				confMgr.putGenericTransient("Progress+panel+note",
						"Loading " + String.valueOf(subevt.getNewValue())
						);
			});
			task.addPropertyChangeListener("progress", (subevt) -> {
				double d = (Integer)subevt.getNewValue() / 100.0;
				confMgr.putGenericTransient("Progress+panel+percent_complete", d);
			});
			progressPanel.setMessage("Loading files...");
			mainFrame.setGlassPane(progressPanel);
			bindProgressPanelCanceller(task);
			progressPanel.setVisible(true);
		});
		// Only DONE matters; without cancellation the result is the number of entries added, and
		// an ExecutionException passes its cause on to finishAddFile.
		task.addPropertyChangeListener("state", (PropertyChangeEvent evt)-> {
			if( (SwingWorker.StateValue) evt.getNewValue() !=
					SwingWorker.StateValue.DONE)
				return;

			stopwatch.stop();
			final boolean cancelled = task.isCancelled();

			int numAdded = 0;
			Throwable t = null;
			if( ! cancelled )
			{
				try {
					numAdded = task.get().intValue();
					LOGGER.debug("Time for {} to add {} file(s): {}",
							actionText,
							numAdded,
							stopwatch.format());
				} catch (ExecutionException e) {
					t = e.getCause();
				} catch (InterruptedException e) {
					// nothing was added
				}
			}

			finishAddFile(task, cancelled, t, numAdded, callback);
		});

		// The activity panel is installed but stays hidden until one of the threshold listeners
		// shows it; startBatchUpdate runs before execute so list events are suspended while the
		// worker fills the model.
		initProgressPanel(false);
		progressPanel.setMessage("Examining files...");
		mainFrame.setGlassPane(progressPanel);
		bindProgressPanelCanceller(task);

		startBatchUpdate();
		task.execute();
	}

	private void finishAddFile(
			AddFileSW task,
			boolean cancelled,
			Throwable th,
			int numAdded,
			SysUtils.CallableN<Void> callback
			)
	{
		// Order matters: hide the panel, clear the selection, restore list events with a resort,
		// then recompute action state before the callback sees the list.
		progressPanel.setVisible(false);
		fileList.clearSelection();
		stopBatchUpdate(true);
		updateStateFromFiles("addFileComplete");

		Throwable extra = null;
		if(callback != null)
			try {
				// The callback's success flag is true only when there was no worker exception and
				// no cancellation; anything it throws is kept and shown with the other problems.
				callback.call(this, th == null && ! cancelled, task, th, numAdded);
			} catch (Throwable e) {
				extra = e;
			}

		List<String> errors = task.getErrors();
		// The results dialog appears only when there are worker errors, a cancellation, a worker
		// exception or a callback exception.
		if(( errors != null    &&
				errors.size() != 0 ) ||
				cancelled          ||
				th != null                  ||
				extra != null
				)
		{
			//  Results dialog.
			DiagnosticDisplay diagDisp = new DiagnosticDisplay();
			diagDisp.setMessageType( JOptionPane.WARNING_MESSAGE );
			if( cancelled )
				diagDisp.addDiagnostic("Add files", "Cancelled.");
			else
			{
				if( th != null)
					diagDisp.addError(StringUtils.encodeHTML(Log.d(th)));
				if( extra != null)
					diagDisp.addError(StringUtils.encodeHTML(Log.d(extra)));
				if( errors != null && ! errors.isEmpty() )
					diagDisp.addDiagnostics("Problems", errors);
			}
			diagDisp.prep(mainFrame, "Encryption Wizard").
			setVisible(true);
		}
	}

	void doAddFile()
	{
		// The chooser starts in the last directory used, or its own default the first time; the
		// finally block remembers the directory even when the dialog is cancelled.
		JFileChooser filer = new JFileChooser(addFileLastDir);
		filer.setMultiSelectionEnabled(true);
		filer.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		int returnVal = 0;
		try
		{
			returnVal = filer.showOpenDialog(mainFrame);
		}
		finally
		{
			addFileLastDir = filer.getCurrentDirectory();
		}

		// Any result other than approval, including closing the dialog, ends here.
		if( returnVal != JFileChooser.APPROVE_OPTION )
		{
			LOGGER.trace("User cancelled file add.");
			return;
		}
		LOGGER.debug("User picked file(s)");

		((AddFileLauncher) this::launchAddFile).
		trigger( Arrays.asList(
				filer.isMultiSelectionEnabled()		  ?
						filer.getSelectedFiles()		  :
							new File[] { filer.getSelectedFile() }
							),
							"GUI Add File",
							null
							);
	}

	/**
	 * Drops entries for which is(true) returns false, then resorts. The selection is cleared first
	 * so getFilesToProcess considers the whole list. Example: of 10 entries, 2 fail the check and
	 * are removed; when none fail, the list is only resorted.
	 */
	void doRefreshList()
	{
		fileList.clearSelection();

		final FilesToProcessBundle ftpb = getFilesToProcess(BundleFilter.CALLBACK, (EWFile ewf, Integer index) -> {
			return ! (ewf.is(true));
		});

		if( ! ftpb.consideredAll )
			// This should never, ever happen...
			LOGGER.warn("GUI refresh still had selected entries!  How?");

		// Nothing to remove; just resort.
		if( ftpb.filesIndices.length == 0 ) {
			fileListModel.sort();
			mainFrame.repaint();
			return;
		}

		// Events are suspended during removal and resumed afterwards, so the state update below
		// runs once instead of once per removed entry.
		fileListModel.setListEventsSuspended(true);
		doRemoveFileEntries( ftpb.filesIndices );
		fileListModel.setListEventsSuspended(false);

		updateStateFromFiles("manual refresh");
	}

	/**
	 * Rebuilds the keychain submenu from the manager's current names, or disables it when none are
	 * open; startGUIaux calls it after loading keychains.
	 */
	public void updateManageKeychainMenu(){
		if (keychainMgr.getNumOpenKeychains() > 0)
		{
			manageKeychain.setEnabled(true);
			manageKeychain.removeAll();
			for(String keychainName : keychainMgr.getKeychainNames())
			{
				JMenuItem jItem = new JMenuItem(keychainName);
				jItem.addActionListener(keychainManageActionListener);
				manageKeychain.add(jItem);
			}
		}
		else
			manageKeychain.setEnabled(false);
	}

	//}

	//{ Busy display and batch update support code.

	public GuiMode.CursorWait startBusyWaiting()
	{
		// Clears the note, switches to the "wait" backdrop and sets a wait cursor; the returned
		// CursorWait should be passed to stopBusyWaiting, which restores the cursor.
		fileListBox.setNote(null);
		fileListBox.setBackdropImage(UIU.iiByName("wait"));
		fileListBox.repaint();
		return pushCursor(Cursor.WAIT_CURSOR);
	}

	/**
	 * Only the first CursorWait passed is closed; the normal backdrop comes back and the notes are
	 * rebuilt from allMainPanelNotes.
	 */
	public void stopBusyWaiting(final CursorWait... cws)
	{
		if( cws != null && cws.length > 0 )
			cws[0].close();
		fileListBox.setBackdropImage(UIU.iiByName("bg"));

		// Restore the notes
		addMainPanelNote(null);
	}

	/**
	 * Saves the current event suspension and a new wait cursor in the session state, then suspends
	 * list events. The saved values occupy single slots, so each start must be followed by one
	 * stopBatchUpdate before the next start.
	 */
	private void startBatchUpdate()
	{
		gstate.set_batch_event_suspend(fileListModel.getListEventsSuspended());
		fileListModel.setListEventsSuspended(true);
		gstate.set_batch_cursor_wait(pushCursor(Cursor.WAIT_CURSOR));
	}

	private void stopBatchUpdate( boolean sort )
	{
		// Restores the suspension saved by startBatchUpdate rather than forcing false, optionally
		// resorts, and closes the saved wait cursor to bring back the previous one.
		fileListModel.setListEventsSuspended(gstate.get_batch_event_suspend());
		if(sort)
			fileListModel.sort();
		gstate.get_batch_cursor_wait().close();
	}

	/**
	 * Created on first use; entries are kept for the session.
	 */
	private List<String> warningsListMainFrame = null;
	/**
	 * Add a warning to the tooltip of the warning icons and show them.
	 * A warning already present is not added again.
	 *
	 * @param s Warning text to add
	 */
	public void addMainFrameWarning( final String s )
	{
		if(warningsListMainFrame == null)
			warningsListMainFrame = new ArrayList<>();

		if(warningsListMainFrame.contains(s))
			return;
		// Newest warnings go first: after adding "A" then "B", the tooltip reads "B", a blank
		// line, then "A", on both icons.
		warningsListMainFrame.add(0,s);
		final String fmt = "<html>" + StringUtils.join(warningsListMainFrame, "<br><br>");

		for(JLabel bl : bangs)
		{
			bl.setToolTipText(fmt);
			bl.setVisible(true);
		}
	}

	/**
	 * Manipulate the note that the main panel displays for the user.
	 *
	 * @param s HTML note text to add, or null to only regenerate the display.
	 * @return A "marker" to pass to removeMainPanelNote.
	 */
	public Object addMainPanelNote(String s)
	{
		// A non-null note is appended and its list position returned as the marker; null only
		// re-renders. Example: with one note present, adding another returns 1 and the display
		// shows both separated by a blank line.
		Integer index = null;
		final StringBuilder fmt = new StringBuilder(256)
		.append("<html><center>");

		if(s != null)
		{
			index = allMainPanelNotes.size();
			allMainPanelNotes.add(s);
		}
		fmt.append(StringUtils.join(allMainPanelNotes, "<br><br>"));

		fileListBox.setNote( fmt.toString() );
		fileListBox.repaint();

		return index;
	}

	public void removeMainPanelNote( Object key )
	{
		if(key != null)
		{
			// The marker is unboxed to an int so List.remove removes by position; passing the
			// Integer object would remove by value instead.
			final int marker = (Integer) key;
			allMainPanelNotes.remove(marker);
		}

		// Re-render the note.
		addMainPanelNote(null);
	}

	/**
	 * Notes in display order; the positions in this list are the markers addMainPanelNote returns.
	 */
	@SuppressWarnings("boxing")
	private List<String> allMainPanelNotes = new ArrayList<>(5);
	/**
	 * Adds the note only when absent and removes it only when present, so repeated preference
	 * broadcasts do not stack copies.
	 */
	private void warnStrongKeys(boolean show)
	{
		if( show == true && strongKeysWarningMarker == null )
			strongKeysWarningMarker = addMainPanelNote(STRONG_KEYS_WARNING_TEXT);
		else if( show == false && strongKeysWarningMarker != null )
		{
			removeMainPanelNote(strongKeysWarningMarker);
			strongKeysWarningMarker = null;
		}
	}
	//}

	//{ File list support code.

	/**
	 * Add some files to the GUI input file list.
	 */
	protected void addFiles(Collection<EWFile> files)
	{
		// Adds entries straight to the model, whose list events then update the counts and action
		// state.
		fileListModel.addAll(files);
	}

	/**
	 * The files to work on, in several forms, plus facts about them.
	 */
	private class FilesToProcessBundle {
		/**
		 * filesList is a fixed-size list view over filesArray, built with Arrays.asList, so both
		 * hold the same matched entries in the same order.
		 */
		public List<EWFile> filesList = null;
		public EWFile[] filesArray = null;
		/**
		 * List positions of the matched entries, sorted ascending; they are not paired with
		 * filesArray by index, since filesArray uses the entries' own ordering.
		 */
		public int[] filesIndices = null;
		// Indices of considered entries that did not match the filter
		public int[] consideredNotMatched = null;
		// True when nothing was selected, so the whole list was considered
		public boolean consideredAll = true;
		// True when a matched file carries passphrase key slots
		public boolean passphrasesPresent = false;
		/**
		 * Set when a matched entry reports mustRelocate; operations then switch output mode SAME
		 * to ASK and suggest the desktop.
		 */
		public boolean mustRelocateFilesPresent = false;
	}

	/**
	 * CALLBACK requires the two-argument getFilesToProcess with a filter; the other values need
	 * none.
	 */
	private static enum BundleFilter { ALL, ONLY_FILES, ONLY_ENCRYPTED, CALLBACK }

	/*
	 * Main implementation.
	 */
	private FilesToProcessBundle getFilesToProcess(
			BundleFilter filtering,
			BiFunction<EWFile, Integer, Boolean> filter
			)
	{
		// Splits the considered entries into matched and unmatched using the filter, records
		// sorted positions for both, and examines matched entries for relocation and passphrase
		// flags. Example: selection {4,1,7} with ONLY_FILES where 7 is a directory gives
		// filesIndices [1,4], consideredNotMatched [7] and consideredAll false.
		final FilesToProcessBundle result = new FilesToProcessBundle();
		// Debug output is enabled by the "getfiles" debug key and only prints; results are the
		// same either way.
		final boolean printDebug = Constants.isDebug("getfiles");
		// Consider the selection, or the whole list when nothing is selected.
		final int[] fileSelectedIndices = fileList.getSelectedIndices();
		IntStream indexStream;
		if(fileSelectedIndices.length > 0)
		{
			indexStream = IntStream.of(fileSelectedIndices);
			result.consideredAll = false;
		}
		else
		{
			indexStream = IntStream.range(0, fileListModel.size());
			result.consideredAll = true;
		}

		// The stream runs in parallel, so filters and peeks may run on several threads and in any
		// order; order is restored by sorting below.
		IntStream indexStream_loc = indexStream.parallel();

		if(printDebug)
			indexStream_loc = indexStream_loc.peek(
					(int i) -> { System.out.println("considering source index " + i); }
					);

		// Basic EWFile+list-index storage in the context here only.
		class IndexAndFile {
			/**
			 * Pairs an entry with the list position it came from, so the position survives the
			 * unordered parallel partition.
			 */
			private int   position;
			private EWFile entry;

			public IndexAndFile(int i) {
				position = i;
				entry = fileListModel.getElementAt(i);
			}

			public int index() { return position; }
			public EWFile file() {return entry; }
		}

		Predicate<IndexAndFile> filterFirst = null;
		// The filter is chosen once; CALLBACK passes each entry and its list position to the
		// caller's function.
		switch( filtering )
		{
		case ALL:
			filterFirst = (IndexAndFile elem) -> {
				return true;
			};
			break;

		case ONLY_FILES:
			filterFirst = (IndexAndFile elem) -> {
				return elem.file().isFile();
			};
			break;

		case ONLY_ENCRYPTED:
			filterFirst = (IndexAndFile elem) -> {
				return elem.file().isEncrypted();
			};
			break;

		case CALLBACK:
			filterFirst = (IndexAndFile elem) -> {
				return filter.apply(elem.file(), elem.index());
			};
			break;
		}

		// The printing predicate always returns true and runs first, so every element is printed
		// before the real filter decides.
		if(printDebug)
			filterFirst = ( (Predicate<IndexAndFile>) (IndexAndFile elem) -> {
				System.out.format(
						"filtering %d %s on thread %s\n",
						elem.index(),
						elem.file(),
						Thread.currentThread().getName()
						);
				return true;
			}).and( filterFirst );

		if(printDebug)
			System.out.println("index stream parallel:  " + indexStream_loc.isParallel());
		// Split the considered entries into matched and unmatched, keeping their indices.
		Map<Boolean, List<IndexAndFile>> filtered = indexStream_loc.
				mapToObj((int i) -> new IndexAndFile(i)).
				unordered().
				collect( Collectors.partitioningBy(filterFirst) );

		// Examine the matched files in the background.
		final List<IndexAndFile> decisionListForExamination = filtered.get(true);
		// Examination of matched entries runs as a background job while unmatched positions are
		// collected; the flags it writes are only ever set to true, and getNT below waits for it
		// before the flags are read.
		Job<Object> auxExamineMatchedFiles = Jobs.work("gFTP matched examination", (ignored) -> {
			decisionListForExamination.parallelStream().forEach((IndexAndFile iaf) -> {
				// An interrupted worker thread skips its remaining entries, leaving the flags as
				// far as they got.
				if( Thread.currentThread().isInterrupted() )
					return;

				EWFile element = iaf.file();
				if(printDebug)
					System.out.format(
							"examining %d %s on thread %s\n",
							iaf.index(),
							element,
							Thread.currentThread().getName()
							);

				if( element.mustRelocate() )
					result.mustRelocateFilesPresent = true;

				// Only regular files are checked; passphrasesPresent is set when an entry's
				// peekdata reports kcount_pass above zero, and the decrypt wizards receive it.
				if( element.isFile() &&
						element.peekdata() != null &&
						element.peekdata().kcount_pass > 0
						)
					result.passphrasesPresent = true;
			});
			return null;
		}, null);

		// Meanwhile, collect the unmatched indices.
		Stream<IndexAndFile> ifaStream =
				filtered.get( false ).stream();
		if(printDebug)
			ifaStream = ifaStream.peek((IndexAndFile ifa) -> {
				System.out.println("unmatched/delisting index " + ifa.index() + " " + ifa.file());
			});
		// Unmatched positions are sorted so callers such as doEncrypt can remove them in one call.
		result.consideredNotMatched =
				ifaStream.mapToInt(IndexAndFile::index).
				sorted().
				toArray();

		final Object af = null;
		final Object an = af;
		@SuppressWarnings("unused")
		Object
		an0 = an,
		an1 = an,
		an2 = an,
		an3 = an;
		// Wait for the examination to finish.
		auxExamineMatchedFiles.getNT();
		// After getNT returns the background examination is complete, so the flags in result are
		// settled before it is returned.
		result.filesIndices =
				filtered.get( true ).
				stream().
				mapToInt(IndexAndFile::index).
				sorted().
				toArray();
		if(printDebug)
			System.out.println("matched indices " + Arrays.toString(result.filesIndices));

		// Matched entries are sorted by their own natural order, which can differ from list order:
		// positions [1,4] may yield an array whose first entry came from position 4.
		Stream<EWFile> matchedStream = decisionListForExamination.
				parallelStream().
				map(IndexAndFile::file).
				sorted();
		if(printDebug)
			matchedStream = matchedStream.peek((EWFile f) -> {
				System.out.println("matched entry " + f);
			});
		result.filesArray = matchedStream.toArray(EWFile[]::new);
		result.filesList = Arrays.asList(result.filesArray);
		if(printDebug)
			System.out.println("******* gFTP returning");

		return result;
	}

	/**
	 * Convenience form without a filter; CALLBACK is refused here because it needs one.
	 */
	private FilesToProcessBundle getFilesToProcess( BundleFilter filtering )
	{
		if(filtering == BundleFilter.CALLBACK)
			throw new IllegalArgumentException("cannot use CALLBACK criterion with single-argument fetch");
		return getFilesToProcess(filtering, null);
	}

	/**
	 * Remove one or more entries from the GUI file list model.
	 *
	 * @param indices An array of indices which need to be
	 * removed from the input file list display.  If null is
	 * passed, the current selection's elements are removed.
	 */
	void doRemoveFileEntries( int[] indices )
	{
		// With null, the selected entries are found through getFilesToProcess with ALL; since the
		// selection is non-empty only selected entries are considered.
		ListSelectionModel m = fileList.getSelectionModel();
		if(indices == null)
		{
			if(m.isSelectionEmpty())
				// Nothing selected, nothing to remove
				return;
			indices = getFilesToProcess( BundleFilter.ALL ).filesIndices;
		}

		// Clear the selection as one adjusting change, then remove.
		try {
			m.setValueIsAdjusting(true);
			// The whole selection is cleared as one adjusting change before removal, because
			// removed positions would otherwise leave selection indices pointing at different
			// entries.
			m.removeSelectionInterval(0, fileListModel.size());
			fileListModel.removeIndices(indices);
		} finally {
			m.setValueIsAdjusting(false);
			fileListModel.sort();
			mainFrame.repaint();
		}
	}

	@SuppressWarnings("boxing")
	int[] doEraseFiles()
	{
		// One shared empty array serves as the failure result; success returns the erased entries'
		// list positions so the caller can remove them.
		final int[] FAILED = new int[0]; // avoid multi-allocation

		// Get the current list of selected files (at the time of call)
		FilesToProcessBundle bundle = getFilesToProcess(
				BundleFilter.CALLBACK,
				(EWFile ewf, Integer i) -> {
					return (ewf.isFile() || ewf.isDir());
				});
		// Erasure works only on an explicit selection; consideredAll means nothing was selected,
		// and nothing is erased.
		if( bundle.consideredAll == true )
		{
			LOGGER.error("file erasure called without a main list selection!");
			return FAILED;
		}

		final List<EWFile> failures = new ArrayList<>(bundle.filesArray.length);
		// startBlocking is called before waiting for the job, and the job calls stopBlocking once
		// doSecDelete has returned.
		final Blockable blocker = new Blockable();
		final Job<Boolean> securityDelete = Jobs.work("guisecdel", (jp)-> {
			Boolean r = doSecDelete(
					bundle.filesList,
					crypto,
					crypto,
					failures::add);
			blocker.stopBlocking();
			return r;
		}, false);

		@SuppressWarnings("unused")
		Boolean success = false;

		blocker.startBlocking();
		success = securityDelete.getNT();
		// Full success returns the positions untouched; otherwise the list is refreshed and each
		// failed path listed in an error dialog, and the empty array is returned.
		if( success && failures.isEmpty() )
			// Everything was erased; the caller removes these entries.
			return bundle.filesIndices;

		// Refresh the display now.
		doRefreshList();

		if( ! failures.isEmpty() )
		{
			// Now display the failures.
			DiagnosticDisplay fails = new DiagnosticDisplay();
			fails.setMessageType( JOptionPane.ERROR_MESSAGE );
			fails.setPreDiagnosticNote("These files may still be present due to errors.");
			failures.stream().forEachOrdered( (EWFile f) -> {
				fails.addError( StringUtils.encodeHTML(f.getFullPath()) );
			});
			fails.setPostDiagnosticNote("More information may be available in <b>Help-&gt;Log</b>.");

			fails.prep(mainFrame, "Secure Delete Error").
			setVisible(true);
		}

		return FAILED;
	}
	//}

	//{ Smart mode.

	protected Object[] doSmartOperation()
	{
		// Picks an operation from counts of file types, tracing as follows. One entry: an archive
		// expands, a single encrypted file decrypts, anything else encrypts. Several of one type:
		// several archives give a note, encrypted files decrypt, others encrypt. Mixed types: any
		// encrypted or archive entry gives a note, otherwise encrypt.
		LocalStatus code = LocalStatus.UNKNOWN;
		String purpose = "Smart Mode not smart enough";
		String note = null;

		if( fileListModel.size() == 0 ) {
			purpose = "Smart Mode missing files";
			note = "No input files have been provided; nothing to do.";
			code = LocalStatus.CANCEL;
		}
		else
		{
			// Pick the operation from the counts of file types.
			final int fs = fileListModel.getFileTypeCount(FileType.SINGLE);
			final int fm = fileListModel.getFileTypeCount(FileType.ARCHIVE);
			final int files = fileListModel.size();
			final int unique = fileListModel.getUniqueFileTypesCount();
			LOGGER.trace("dSO counts {} model {} single {} multi",
					files, fs, fm);

			if( files == 1 )
			{
				if( fm > 0 )       doExpand();
				else if( fs > 0 )  doDecrypt();
				else               doEncrypt();
			}
			else if( unique == 1 )
			{
				 if( fm > 0 )       note = "Multiple archives are in this list; don't know what to do.";
				else if( fs > 0 )  doDecrypt();
				else               doEncrypt();
			}
			else if( fm > 0 || fs > 0 )
				 note = "Multiple extensions with encrypted files; don't know what to do.";
			else doEncrypt();
		}

		// Any note makes the status ERRORSOFT; when files were present the note also tells the
		// user the files are in the list for manual action. An empty list skips that addition.
		if( note != null )
		{
			LOGGER.warn(note);
			if( code != LocalStatus.CANCEL )
				note += "##The input files have been added to the GUI's display.&nbsp;&nbsp;"
				+ "Please perform appropriate actions on the files directly.";
			code = LocalStatus.ERRORSOFT;
		}
		else
			code = LocalStatus.OKAY;

		return new Object[] { code, purpose, note };
	}

	//}

	//{ File transformation action dispatches

	/**
	 * Initiate file encryption.  Starts with an EncryptConfigWizard,
	 * passes the parameters to transform, and runs the transform.
	 */
	@SuppressWarnings("boxing")
	void doEncrypt()
	{
		// Encrypts the matched regular files through a WzdTransformer run on the transform worker.
		// completed becomes 1 once the worker starts; the finally block cleans up the transformer
		// and shows the general error only when nothing started and the status counts as an error.
		int completed = 0;
		LocalStatus status = LocalStatus.UNKNOWN;
		WzdTransformer transform = null;

		try
		{
			// Grab the current status of the file entries...
			FilesToProcessBundle data = getFilesToProcess( BundleFilter.ONLY_FILES );
			if( data.filesArray.length == 0 )
				return;

			// Encryption options like the output location
			final Options transformOptions = new Options();
			// Existing outputs are not overwritten unless the save panel's overwrite choice says
			// so.
			transformOptions.overwriteOutput = UserChoice.NO;
			OutputLocation mode = confMgr.get_file_output();
			// Entries that must be relocated cannot be written beside their inputs, so SAME
			// becomes ASK for this run only; the stored preference is unchanged.
			if(mode == OutputLocation.SAME && data.mustRelocateFilesPresent)
				mode = OutputLocation.ASK;
			String outloc = null;

			switch(mode)
			{
			case SAME:
				// the transform call takes nothing
				break;

			case FIXED:
				// A FIXED mode with an empty stored path falls through to ASK.
				outloc = confMgr.get_file_output_fixed().toString();
				// Fall through to asking if the fixed path is empty.
				if( ! outloc.isEmpty() )
					break;

				// falls through
			case ASK:
				FileOptionPanel savePanel = null;
				Path defaultOutput, testPath;
				// Default to the desktop when files must be relocated, else to their common directory.
				if( data.filesArray.length > 1 )
				{
					// With several files the user picks a directory, suggested as the desktop when
					// relocation is needed or else the files' common directory; a single file may
					// be given a file name or a directory.
					testPath = data.mustRelocateFilesPresent ? desktop.getDesktopPath() :
						FileUtils.getCommonOrBasePath(data.filesList);
					savePanel = new FileOptionPanel(
							"Specify output directory for encrypted files",
							JFileChooser.DIRECTORIES_ONLY,
							testPath,
							null,
							1,
							false
							);
					savePanel.setFilename(testPath);
					savePanel.setHelpText("Encrypted files will be written to the specified directory.  Each file will have the <b>'.wzd'</b> extension added.");
				}
				else
				{
					// The suggestion is the input path with the SINGLE type's extension appended,
					// such as "report.txt" becoming "report.txt.wzd" as the help text describes.
					defaultOutput = data.filesArray[0].safeTransform(FileType.SINGLE::appendTo);
					savePanel = new FileOptionPanel(
							"Specify filename or directory for encrypted file",
							JFileChooser.FILES_AND_DIRECTORIES,
							defaultOutput.getParent(),
							FileType.SINGLE,
							1,
							true
							);
					savePanel.setFilename(defaultOutput);
					savePanel.setHelpText("Choosing a filename will write the encrypted data to that file.  Choosing a directory will write the encrypted data there, under the same filename with the <b>'.wzd'</b> extension added.");
				}

				mainFrame.setGlassPane(savePanel);

				// A cancelled panel sets CANCEL and returns, which the finally block does not
				// treat as an error.
				LocalStatus returnCode = savePanel.showPanelWait();
				if(returnCode.okay())
				{
					outloc = savePanel.getPath().toString();
					transformOptions.overwriteOutput = savePanel.getUserOverwriteChoice() ? UserChoice.YES : UserChoice.NO;
				}
				else
				{
					status = LocalStatus.CANCEL;
					return;
				}
				break;
			}

			// Build the basic transformer.
			transform = WzdTransformer.getEncrypting(
					data.filesArray,
					outloc,
					crypto.keyUtils().getCurrentKeySize(),
					crypto.getCiphers(WzdException.class),
					transformOptions
					);

			// Start configuring the config wizard.
			EncryptConfigWizard encryptConfig = new EncryptConfigWizard(
					mainFrame,
					confMgr.get_post_proc_inputs(),
					confMgr.get_prompt_for_metadata(),
					transform.getStretchBundle()
					);
			// The wizard collects passphrases, public keys and metadata, using the transformer's
			// stretch bundle and question object; false means the user left the wizard.
			if(! encryptConfig.getDataEncryptSettings(transform.getInquiring()) )
			{
				// User bailed?
				status = LocalStatus.CANCEL;
				return;
			}

			// Configure and start...
			gstate.set_operation_running(true);
			// Options are filled after the wizard because they depend on its answers; the
			// transformer holds this same Options object, built before the wizard.
			transformOptions.deleteInput = encryptConfig.getDeleteFiles();
			transformOptions.secureErase = confMgr.get_delete_files_securely();
			transformOptions.meta = encryptConfig.getMeta();
			transformOptions.extraCompatStretching = confMgr.get_compat33_siter();
			transform.setPassphrases( encryptConfig.getPasswords() );
			transform.setCipheringKeys(encryptConfig.getPubKeys());
			// configureTransformer must come before transform, since transform starts the worker
			// that configureTransformer creates.
			configureTransformer(transform);
			transform(transform);

			// Drop the unmatched entries when the whole list was considered.
			if(data.consideredAll)
				fileListModel.removeIndices(data.consideredNotMatched);
			// Unmatched entries, such as directories when only files were taken, are dropped only
			// when the whole list was used; with an explicit selection nothing else is removed.
			completed = 1;
			status = LocalStatus.OKAY;
		}
		catch (Exception e)
		{
			status = LocalStatus.ERRORSOFT;

			LOGGER.error("Error during encryption:  {}", Log.d(e));
			LOGGER.error("error continues", e);
			return;
		}
		finally
		{
			setRuntimeValue("transform.end_status", status);
			// Cleanup runs only when no worker was started and the status is an error, so a
			// started run is never cleaned up from here.
			if(completed == 0 && status.error())
			{
				if(transform != null)
					transform.cleanup(status);
				informErrorHTML(
						"Encryption Wizard",
						TRANSFORM_GENERAL_ERROR_TEXT,
						"encryption");
			}
			gstate.set_operation_running(false);
		}
	}

	/**
	 * Initiate file decryption.  Starts with an DecryptConfigWizard,
	 * passes parameters to transform, and runs the transform.
	 */
	@SuppressWarnings("boxing")
	void doDecrypt()
	{
		// Decrypts the matched encrypted entries like doEncrypt, adding a ".wza" check and a
		// credential choice; the finally block does nothing while the status is still UNKNOWN.
		int completed = 0;
		LocalStatus status = LocalStatus.UNKNOWN;
		WzdTransformer transform = null;

		try
		{
			FilesToProcessBundle data = getFilesToProcess( BundleFilter.ONLY_ENCRYPTED );
			if( data.filesArray.length == 0 )
				return;

			final EWFile[] decFiles = data.filesArray;
			// For the first .wza archive, ask whether an Expand was meant instead.
			for(EWFile file: decFiles)
				if( FileUtils.hasExtension(file.getStoredName(), ".wza") )
				{
					// Only the first ".wza" entry asks, since every answer leaves the loop: 3
					// continues decrypting, 4 runs doExpand instead, and any other answer cancels.
					final int choice = inquireSimple(
							"Normally, a <b>.wza</b> file is an archive which should be expanded separately.  Did you mean to click the Expand button?",
							2,
							"Cancel",
							3,
							"No, continue per-file Decrypt",
							4,
							"Yes, do an Expand instead"
							);

					if( choice == 3 )
						break;
					else if( choice == 4 )
					{
						doExpand();
						// The expansion reports its own outcome.
						status = LocalStatus.UNKNOWN;
						// The status stays UNKNOWN so the finally block here skips its bookkeeping
						// and leaves doExpand's own result in place.
						return;
					}
					else
					{
						status = LocalStatus.CANCEL;
						return;
					}
				}

			final Options transformOptions = new Options();
			transformOptions.overwriteOutput = UserChoice.NO;
			OutputLocation mode = confMgr.get_file_output();
			if(mode == OutputLocation.SAME && data.mustRelocateFilesPresent)
				mode = OutputLocation.ASK;
			String outloc = null;

			switch(mode)
			{
			case SAME:
				// the transform call takes nothing
				break;

			case FIXED:
				outloc = confMgr.get_file_output_fixed().toString();
				// Fall through to asking if the fixed path is empty.
				if( ! outloc.isEmpty() )
					break;

				// falls through
			case ASK:
				FileOptionPanel savePanel = null;
				Path defaultOutput, testPath;
				// Default to the desktop when files must be relocated, else to their common directory.
				if( data.filesArray.length > 1 )
				{
					testPath = data.mustRelocateFilesPresent ? desktop.getDesktopPath() :
						FileUtils.getCommonOrBasePath(data.filesList);
					savePanel = new FileOptionPanel(
							"Specify output directory for decrypted files",
							JFileChooser.DIRECTORIES_ONLY,
							testPath,
							null,
							1,
							false
							);
					savePanel.setFilename(testPath);
					savePanel.setHelpText("Decrypted files will be written to the specified directory.  Each file will have the <b>'.wzd'</b> extension removed.");
				}
				else
				{
					// The suggestion strips the SINGLE type's extension from the input path.
					defaultOutput = data.filesArray[0].safeTransform(FileType.SINGLE::stripFrom);
					savePanel = new FileOptionPanel(
							"Specify filename or directory for decrypted file",
							JFileChooser.FILES_AND_DIRECTORIES,
							defaultOutput.getParent(),
							null,
							1,
							true
							);
					savePanel.setFilename(defaultOutput);
					savePanel.setHelpText("Choosing a filename will write the decrypted data to that file.  Choosing a directory will write the decrypted data there, under the same filename with the <b>'.wzd'</b> extension removed.");
				}

				mainFrame.setGlassPane(savePanel);

				LocalStatus returnCode = savePanel.showPanelWait();
				if(returnCode.okay())
				{
					outloc = savePanel.getPath().toString();
					transformOptions.overwriteOutput = savePanel.getUserOverwriteChoice() ? UserChoice.YES : UserChoice.NO;
				}
				else
				{
					status = LocalStatus.CANCEL;
					return;
				}
				break;
			}

			// Ask for the decryption credentials.
			DecryptConfigWizard passwdPanel = new DecryptConfigWizard(mainFrame, confMgr.get_post_proc_inputs());

			// The wizard is told whether any matched file carries passphrase slots, from the flag
			// getFilesToProcess set.
			if(! passwdPanel.getDataDecryptSettings(data.passphrasesPresent) )
			{
				// User bailed?
				status = LocalStatus.CANCEL;
				return;
			}
			// A smart card key pair also selects the card's provider for PKI work; a file key pair
			// clears the provider; with neither, decryptionCreds stays null.
			KeyPair decryptionCreds = null;
			if(passwdPanel.getCacKeyPair() != null)
			{
				decryptionCreds = passwdPanel.getCacKeyPair();
				crypto.setPKIProvider( passwdPanel.getProvider().getProvider() );
			}
			else if (passwdPanel.getFileKeyPair() != null)
			{
				decryptionCreds = passwdPanel.getFileKeyPair();
				crypto.setPKIProvider(null);
			}

			// Build the transformer.
			transform = WzdTransformer.getDecrypting(
					data.filesArray,
					outloc,
					crypto.getCiphers(WzdException.class),
					transformOptions
					);

			gstate.set_operation_running(true);
			transformOptions.deleteInput =
					passwdPanel.getDeleteFiles();
			transformOptions.secureErase = confMgr.get_delete_files_securely();
			// The decision on ignoring E17 comes from the startup command-line flags through
			// CommandLineMode.
			transformOptions.ignoreE17 = CommandLineMode.getHMACE17Decision(cliFlags);
			transform.setPassphrases(new Pass[] { passwdPanel.getPassword() });
			transform.setDecipheringKey( decryptionCreds );
			configureTransformer(transform);
			transform(transform);

			// Drop the unmatched entries when the whole list was considered.
			if(data.consideredAll)
				fileListModel.removeIndices(data.consideredNotMatched);
			completed = 1;
			status = LocalStatus.OKAY;
		}
		catch (Exception e)
		{
			status = LocalStatus.ERRORSOFT;

			LOGGER.error("Error during decryption:  {}", Log.d(e));
			LOGGER.error("error continues", e);
			return;
		}
		finally
		{
			// UNKNOWN covers an empty match and the hand-off to doExpand; in both cases nothing is
			// recorded here.
			if(status != LocalStatus.UNKNOWN)
			{
				setRuntimeValue("transform.end_status", status);
				if(completed == 0 && status.error())
				{
					if(transform != null)
						transform.cleanup(status);
					informErrorHTML(
							"Encryption Wizard",
							TRANSFORM_GENERAL_ERROR_TEXT,
							"decryption");
				}
				gstate.set_operation_running(false);
			}
		}
	}

	/**
	 * Initiate file archiving.  Obtains configuration, builds the
	 * transform, and runs the task.
	 */
	@SuppressWarnings("boxing")
	void doArchive()
	{
		// Packs the considered entries, encrypted or not, into one archive; the input entries are
		// kept in the list and the new archive is added at the top by configureTransformer's
		// listener.
		int completed = 0;
		LocalStatus status = LocalStatus.UNKNOWN;
		WzdTransformer transform = null;

		try
		{
			// Grab the present filelist, encrypted or not.
			FilesToProcessBundle data = getFilesToProcess( BundleFilter.ALL );
			if( data.filesArray.length == 0 )
			{
				return;
			}

			// Ask for the file output.
			FileOptionPanel archivePanel = new ArchivePanel(actions.getPrefToggle("compressEncryption"));
			Path guess;
			// One entry suggests its stored path without extension, resolved against its base
			// path: stored "docs/report.txt" with base /home/u gives /home/u/docs/report.
			if(data.filesArray.length == 1)
			{
				String rawPath = FileUtils.stripExtension(data.filesArray[0].getStoredPath());
				guess = data.filesArray[0].getBasePath().resolve(rawPath);
			}
			else
			{
				// No suggested path when the common path is the base path itself.
				Path b0 = data.filesArray[0].getBasePath();
				Path base;
				// Several entries suggest their common path, but no suggestion when that path is
				// the first entry's base path itself, since relativizing then gives an empty path.
				guess = FileUtils.getCommonOrBasePath(data.filesList);
				if( guess != null &&
						guess.startsWith(b0) )
				{
					base = b0.relativize(guess);
					if(base.getNameCount() < 2 &&
							base.toString().isEmpty())
						guess = null;
				}
			}
			// Without a suggestion the name becomes "archive" plus the entry count, such as
			// "archive3" for three entries.
			archivePanel.setFilename(Objects.toString(guess, "archive" + data.filesArray.length));

			mainFrame.setGlassPane(archivePanel);

			LocalStatus status2 = archivePanel.showPanelWait();
			if( ! status2.okay() )
			{
				status = LocalStatus.CANCEL;
				return;
			}

			String outloc = archivePanel.getPath().toString();
			LOGGER.info("Creating archive at {}", outloc);

			Options options = new Options();
			transform = WzdTransformer.getArchiving(
					data.filesArray,
					outloc,
					crypto.keyUtils().getCurrentKeySize(),
					crypto.getCiphers(WzdException.class),
					options
					);

			// NOTHING is passed as the input handling, so archiving never offers to delete its
			// inputs.
			final EncryptConfigWizard passPanel = new EncryptConfigWizard(
					mainFrame,
					PostProcInputHandling.NOTHING,
					confMgr.get_prompt_for_metadata(),
					transform.getStretchBundle()
					);
			if( ! passPanel.getDataEncryptSettings(transform.getInquiring()) )
			{
				status = LocalStatus.CANCEL;
				return;
			}

			gstate.set_operation_running(true);
			// Compression follows the session toggle that ArchivePanel shows.
			options.compress = gstate.get_compress();
			options.meta = passPanel.getMeta();
			options.overwriteOutput =
					archivePanel.getUserOverwriteChoice() ?
							UserChoice.YES : UserChoice.NO
							;
			options.extraCompatStretching = confMgr.get_compat33_siter();
			final Path srcDir = null;
			transform.setPassphrases( passPanel.getPasswords() );
			transform.setCipheringKeys(passPanel.getPubKeys());
			configureTransformer(transform);
			transform(transform);

			// Nothing is removed from the listing.
			completed = 1;
			status = LocalStatus.OKAY;
		}
		catch (Exception e)
		{
			status = LocalStatus.ERRORSOFT;

			LOGGER.error("Error during archiving:  {}", Log.d(e));
			LOGGER.error("error continues", e);
			return;
		}
		finally
		{
			setRuntimeValue("transform.end_status", status);
			if(completed == 0 && status.error())
			{
				if(transform != null)
					transform.cleanup(status);
				informErrorHTML(
						"Encryption Wizard",
						TRANSFORM_GENERAL_ERROR_TEXT,
						"archiving");
			}
			gstate.set_operation_running(false);
		}
	}

	/**
	 * Initiate archive expansion.  Obtains password configuration,
	 * gets the output directory, and runs the transform.
	 */
	@SuppressWarnings("boxing")
	void doExpand()
	{
		int completed = 0;
		LocalStatus status = LocalStatus.UNKNOWN;
		WzdTransformer transform = null;

		try
		{
			// Expands one encrypted archive into a chosen directory; with several matched entries
			// the first ".wza" one is used and the user is told which, and when none has that
			// extension the user is told to select one.
			FilesToProcessBundle data = getFilesToProcess( BundleFilter.ONLY_ENCRYPTED );
			if( data.filesArray.length == 0 )
				return;

			EWFile[] sourceFiles = null;
			if( data.filesArray.length > 1 )
			{
				// Only the first archive among the selection is expanded.
				for(EWFile f : data.filesArray)
					if( FileUtils.hasExtension(f.getStoredName(), ".wza") )
					{
						sourceFiles = new EWFile[] { f };
						break;
					}

				if( sourceFiles == null )
				{
					inform(
							JOptionPane.ERROR_MESSAGE,
							2,
							mainFrame,
							"Encryption Wizard",
							"Multiple files are selected, but none of them are '%s'-style archives.  Please select a single archive to expand.",
							".wza"
							);
					status = LocalStatus.CANCEL;
					return;
				}
				else
					inform(
							JOptionPane.ERROR_MESSAGE,
							2,
							mainFrame,
							"Archive default",
							"Multiple files are selected.  Only the first archive (<b>%s</b>) will be expanded.",
							sourceFiles[0].getStoredName()
							);
			}
			else
				sourceFiles = data.filesArray;

			OutputLocation mode = confMgr.get_file_output();
			if(mode == OutputLocation.SAME && data.mustRelocateFilesPresent)
				mode = OutputLocation.ASK;

			// Ask for the output directory.
			Path guess = sourceFiles[0].safeTransform( p -> p ).getParent(); // need parent of archive, not archive path itself
			// The suggestion is the archive's parent directory, so output lands next to the
			// archive by default.
			FileOptionPanel archivePanel = new FileOptionPanel(
					"Specify output directory for expanded archive",
					JFileChooser.DIRECTORIES_ONLY,
					guess,
					null,
					1,
					false
					);
			mainFrame.setGlassPane(archivePanel);
			archivePanel.setFilename(guess);
			archivePanel.setHelpText("Files will be expanded into the directory named above.");

			LocalStatus status2 = archivePanel.showPanelWait();
			if( ! status2.okay() )
			{
				status = LocalStatus.CANCEL;
				return;
			}

			String outloc = archivePanel.getPath().toString();

			Options options = new Options();
			DecryptConfigWizard passPanel = new DecryptConfigWizard( mainFrame,
					PostProcInputHandling.NOTHING
					);

			// As in doDecrypt, the wizard learns whether passphrase slots are present and returns
			// false when the user leaves.
			if(! passPanel.getDataDecryptSettings( data.passphrasesPresent ) )
			{
				status = LocalStatus.CANCEL;
				return;
			}
			KeyPair creds=null;
			if( passPanel.getCacKeyPair() != null )
			{
				creds = passPanel.getCacKeyPair();
				crypto.setPKIProvider( passPanel.getProvider().getProvider() );
			}
			else if ( passPanel.getFileKeyPair() != null )
			{
				creds = passPanel.getFileKeyPair();
				crypto.setPKIProvider(null);
			}

			transform = WzdTransformer.getExpanding(
					sourceFiles,
					outloc,
					crypto.getCiphers(WzdException.class),
					options
					);
			gstate.set_operation_running(true);
			// Attribute restoring follows the stored preference, existing files are never
			// overwritten, and E17 handling comes from the command line.
			options.restoreAttrs = confMgr.get_restore_archive_attributes();
			options.ignoreE17 = CommandLineMode.getHMACE17Decision(cliFlags);
			options.overwriteOutput = UserChoice.NO;
			transform.setPassphrases( new Pass[] { passPanel.getPassword() } );
			transform.setDecipheringKey(creds);
			configureTransformer(transform);
			transform(transform);

			// Nothing is removed from the listing.
			completed = 1;
			status = LocalStatus.OKAY;
		}
		catch (Exception e)
		{
			status = LocalStatus.ERRORSOFT;

			LOGGER.error("Error during expansion:  {}", Log.d(e));
			LOGGER.error("error continues", e);
			return;
		}
		finally
		{
			setRuntimeValue("transform.end_status", status);
			if(completed == 0 && status.error())
			{
				if(transform != null)
					transform.cleanup(status);
				informErrorHTML(
						"Encryption Wizard",
						TRANSFORM_GENERAL_ERROR_TEXT,
						"expansion");
			}
			gstate.set_operation_running(false);
		}
	}

	//}

	void doExport()
	{
		// Saves a certificate chosen from a smart card to a file. A cancelled dialog, a missing
		// alias or certificate, or a cancelled save dialog returns before any result dialog; a
		// write or smart card error ends with the error dialog.
		boolean success = false;
		// GeneralSecurityException signals a smart card access problem.
		try
		{
			SmartCardDialog cardDialog = new SmartCardDialog(
					mainFrame,
					"Export",
					"Choose a public certificate to save to a file."
					);

			LocalStatus disposition = cardDialog.showDialog();
			if( disposition != LocalStatus.OKAY )
				// Nothing chosen, might be because the user cancelled
				return;

			String alias = cardDialog.panel().getCertAlias();
			Certificate cert = cardDialog.panel().getCertificate();
			if(alias == null || cert == null || alias.isEmpty())
			{
				// Let nothing bother the user.
				return;
			}

			// With a vaguely-sane filename generated from the user's alias.
			String casual = alias.replaceAll("[\\p{Punct}\\s]+", "_") + ".cer";
			// The default name replaces each run of punctuation and whitespace with one
			// underscore: "Signing Cert #1" becomes "Signing_Cert_1.cer".
			SafeFileChooser filer = SafeFileChooser.x509().
					chdir(SafeFileChooser.TypicalLocations.DESKTOP);
			filer.setSafeSelectedFile(casual);

			// Handle file-picking feedback.
			int returnVal = filer.showSaveDialog(mainFrame);
			if( returnVal != JFileChooser.APPROVE_OPTION )
				return;

			Path output = filer.getSelectedFile().toPath();

			// Write the certificate.
			PrintStream to = null;
			// The output stream creates or truncates the file and is closed by the try block, even
			// when storing fails.
			try(
					PrintStream toLocal = new PrintStream( Files.newOutputStream(output) )
					) {
				CertUtils.storeCertTo( cert, toLocal, true );
				LOGGER.info("Stored certificate at {}", output);
				success = true;
			}
			catch(FileNotFoundException fnfe)
			{
				LOGGER.warn("Opening certificate file <<{}>> failed.", output);
				LOGGER.warn("Opening failure follows: ", fnfe);
			}
			catch(IOException ioe)
			{
				LOGGER.warn("I/O <<{}>> failed.", output);
				LOGGER.warn("I/O failure follows: ", ioe);
			}
		}
		catch (GeneralSecurityException e)
		{
			LOGGER.warn("Error accessing smart card, " + Log.d(e), e);
		}

		// SHOW a dialog showing success or problems.
		if(success)
			inform(
					JOptionPane.INFORMATION_MESSAGE,
					1,
					mainFrame,
					"Success",
					"The certificate was stored successfully."
					);
		else
			inform(
					JOptionPane.ERROR_MESSAGE,
					1,
					mainFrame,
					"Certificate write error",
					"There was an error while storing the certificate.  See the log (under the Help menu) for details."
					);
	}

	/**
	 * Generate a key pair for public-key ciphering.
	 *
	 * @param keyWz first generation parameter for the wizard; 30 if zero.
	 *
	 * @param passWz second generation parameter for the wizard; 80 if zero.
	 */
	void doGenKeyPair(int keyWz, int passWz)
	{
		// Zero selects the defaults: 0x1e is 30 and 0x50 is 80.
		if(keyWz == 0)
			keyWz = 0x1e;
		if(passWz == 0)
			passWz = 0x50;

		// Do the work off the event dispatch thread.
		if( SwingUtilities.isEventDispatchThread() )
		{
			// Called on the event thread, the method re-submits itself to a background job and
			// returns, so the blocking get below never runs on the event thread.
			final int keySpinWz = keyWz, passSpinWz = passWz;
			Jobs.primary().work(() -> {
				doGenKeyPair(keySpinWz, passSpinWz);
			});
			return;
		}

		final String provider = "BC";
		// The "BC" provider is looked up by name and a BouncyCastle provider installed when
		// missing; any failure aborts with an error dialog.
		Provider pro = Security.getProvider(provider);

		// Install the provider if it is missing
		if(pro == null)
		{
			try {
				pro = new BouncyCastleProvider();
				int addPro = Security.addProvider(pro);
				LOGGER.trace("Signed provider at {}", addPro);
			} catch (Throwable t) {
				LOGGER.error("Cannot set up BC signed provider", t);
				informErrorHTML(
						"Provider error",
						"The cryptographic provider required for this feature could not be installed.  This should be reported as a bug.  Error details are in the running log."
						);
				return;
			}
		}

		SecureRandom sr;
		try {
			sr = crypto.getSecureRandom();
		}
		catch (GeneralSecurityException e)
		{
			LOGGER.error("GKPW failure fetching source of secure random numbers.", e);
			informErrorHTML( "PRNG error",
					"A source of secure random numbers could not be installed.  This should be reported as a bug.  Error details are in the running log."
					);
			return;
		}

		LOGGER.trace("Spawning all GKPW work from {}", Thread.currentThread().getName());

		// Use the wizard to handle the details.
		GenKeyPairWizard wizard = new GenKeyPairWizard(pro);

		// Repeat while generation fails and the user chooses to adjust.
		int repeatCount = 0;
		LocalStatus status;
		// Repeats while a run ends in ERRORSOFT and the user chooses to adjust; each adjustment
		// raises repeatCount by 15, so the second attempt passes 15 and the third 30.
		do
		{
			try {
				// A non-okay wizard result ends the method; the finally block still clears the
				// running flag and calls stopBatchUpdate.
				if(! wizard.process( mainFrame ).okay())
					return;

				gstate.set_operation_running(true);
				final RealWorkOutputPanelSW task = wizard.createRWOPSW(
						mainFrame,
						sr,
						keyWz,
						passWz,
						repeatCount);
				// On DONE the listener restores list events, hides the panel and clears the
				// running flag, independently of the blocking get below.
				task.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						String name = evt.getPropertyName();
						if(name == null)
							return;
						if(	name.equals("state") &&
								((SwingWorker.StateValue)
										evt.getNewValue()) == SwingWorker.StateValue.DONE)
						{
							stopBatchUpdate(false);
							progressPanel.setVisible(false);
							gstate.set_operation_running(false);
						}
					}
				});

				mainFrame.setGlassPane(initProgressPanel(false));
				progressPanel.setVisible(true);
				progressPanel.setMessage("Generating...");
				bindProgressPanelCanceller(task);

				startBatchUpdate();
				task.execute();

				try {
					// Waits for the worker's status; an ExecutionException's cause is rethrown so
					// the outer catch turns it into ERRORSOFT, which leads to the retry offer.
					status = task.get();
				} catch (ExecutionException ee) {
					throw ee.getCause();
				} catch (InterruptedException ie) {
					LOGGER.info("GUI was interrupted while waiting on task result");
					status = LocalStatus.CANCEL;
				} catch (CancellationException ce) {
					LOGGER.info("Task was cancelled");
					status = LocalStatus.CANCEL;
				} catch (Exception e) {
					LOGGER.warn("Error getting task result", e);
					status = LocalStatus.ERRORHARD;
				}
			} catch(Throwable e) {
				status = LocalStatus.ERRORSOFT;

				LOGGER.error("Error during keypair generation:  {}", Log.d(e));
				LOGGER.error("error continues", e);
			} finally {
				gstate.set_operation_running(false);
				stopBatchUpdate(false);
			}
			if( status == LocalStatus.ERRORSOFT )
			{
				// Offer to retry with adjusted parameters.
				String title = wizard.getToplevelMessage("dialogTitle");
				String text = wizard.getToplevelMessage("message");
				String cancelText = UIU.OptionButton.CANCEL.getText();
				String helpText = wizard.getToplevelMessage("btn_adjust");

				int choice = InformInquire.inquire(
						mainFrame,
						title,
						JOptionPane.INFORMATION_MESSAGE,
						text,
						Arrays.asList(cancelText, helpText));
				// A return of 2 is taken as the adjust choice; anything else sets CANCEL and ends
				// the loop.
				if(choice == 2)
					repeatCount += 15;
				else
					status = LocalStatus.CANCEL;
			}

		} while( status == LocalStatus.ERRORSOFT );
	}

	//{ Transform support methods.

	/**
	 * Queue up and start the transformer action.  The actions performed
	 * by the transformer can be canceled.
	 */
	protected void transform( WzdTransformer transformer )
	{
		// The panel is prepared first, so when the safety check fails the cancelled worker's
		// completion still finds a panel to hide.
		initProgressPanel(true);

		// A failed safety check cancels the task before it starts.
		try
		{
			// When a safety check fails, the worker is cancelled before it starts; a cancelled
			// SwingWorker still reaches DONE, so transformComplete runs and its stopBatchUpdate
			// pairs with the startBatchUpdate called here.
			transformer.doSafetyChecks();
		} catch(WzdException wzde) {
			LOGGER.error("Pre-transform check signals a halt.");
			startBatchUpdate();
			transformTask.cancel(false);
			return;
		}

		final String verbing =
				transformer.getMode().verbing();
		// Capitalize and add the expected tripledot.
		final String capitalTerse = Character.toUpperCase(verbing.charAt(0)) +
				verbing.substring(1) + "\u2026";
		// Both lists are cleared before each run, so transformComplete's incomplete check covers
		// only this run's files.
		failedFiles.clear();
		skippedFiles.clear();
		mainFrame.setGlassPane(progressPanel);
		progressPanel.setVisible(true);
		progressPanel.setMessage(capitalTerse);
		bindProgressPanelCanceller(transformTask);

		startBatchUpdate();
		transformTask.execute();
	}

	/**
	 * Finalize the transform and display an HTML-rich results dialog.
	 */
	protected void transformComplete( WzdTransformer transformer )
	{
		// Reads the worker's result only to surface exceptions; the outcome is judged from the
		// task and transformer state below.
		try {
			transformTask.get();
		} catch (ExecutionException e) {
			EncryptionWizard.logFailure("Uncaught exception post-transform", e.getCause());
		} catch (InterruptedException e) {
			LOGGER.info("GUI was interrupted while waiting on task result");
		} catch (CancellationException e) {
			LOGGER.info("Task was cancelled");
		} catch (Exception e) {
			LOGGER.warn("Error getting task result", e);
		}

		progressPanel.setVisible(false);

		fileList.clearSelection();

		// true resorts the list once now that outputs were added with events suspended.
		stopBatchUpdate(true);
		updateStateFromFiles("GUI transformComplete");

		Mode mode = transformer.getMode();
		String verbing = mode.verbing();
		String verbed = mode.verbed();
		//  Report additional information as needed
		StringBuilder info = new StringBuilder(80);
		boolean seeBelow = false;
		String title = "Success";
		int errorLevel = JOptionPane.INFORMATION_MESSAGE;
		final String preinf = "Any output files which were completely " + verbed + " before cancelling have been left behind.<br>";
		// Outcome order: cancellation, then transformer failure, then any failed or skipped file,
		// otherwise a success line for the mode.
		if( transformTask.isCancelled() )
		{
			info.append(preinf);
			errorLevel = JOptionPane.WARNING_MESSAGE;
			title = "Cancelled";
		}
		else if( transformer.isFailed() )
		{
			seeBelow = true;
			info.append("There was a problem " + verbing + " the file(s).<br>");
			errorLevel = JOptionPane.ERROR_MESSAGE;
			title = "Error";
		}
		else if( ( failedFiles.size() > 0 ) ||
				( skippedFiles.size() > 0 ) )
		{
			seeBelow = true;
			info.append("Not all files were successfully " + verbed + ".<br>");
			errorLevel = JOptionPane.WARNING_MESSAGE;
			title = "Incomplete";
		}
		else
		{
			switch(mode)
			{
			case ARCHIVE:
				info.append("Archive created successfully.<br>");
				break;

			case DECRYPT:
				info.append("File(s) decrypted successfully.<br>");
				break;

			case ENCRYPT:
				info.append("File(s) encrypted successfully.<br>");
				break;

			case EXPAND:
				info.append("Archive expanded successfully.<br>");
				break;
			}
			seeBelow = false;
		}

		DiagnosticDisplay diagDisp = new DiagnosticDisplay();

		final WzdHTMLPane display = diagDisp.getDisplayPane();
		// "help" links open the help dialog at the linked page.
		display.setCloseAfterClicked(true);
		// Links of kind "help" hide the results window and open the help dialog at the linked
		// page; returning true marks the click as handled.
		display.addClickHandler("help", (url) -> {
			Window containing = UIU.getWindowForComponent(display);
			containing.setVisible(false);

			final HelpDialog hd = doHelpDialog();
			hd.goHelp(url);
			hd.setVisible(true);

			return true;
		});

		diagDisp.setMessageType(errorLevel);
		diagDisp.setPreDiagnosticNote(info.toString());

		diagDisp.addErrors(transformer.getErrors());

		diagDisp.addWarnings(transformer.getWarnings());

		if( seeBelow )
			diagDisp.setPostDiagnosticNote("<br>More information may be available in <b>Help-&gt;Log</b>.");

		diagDisp.prep(mainFrame, title).setVisible(true);
	}
	//}

	//{ Support elements.

	// Sets a cursor on a window and restores the previous one on close.
	public static class CursorWait implements AutoCloseable
	{
		/**
		 * The window whose cursor was replaced and the cursor to put back; both are null after
		 * close.
		 */
		private Window _parent;
		private Cursor _prev;

		/**
		 * A CursorWait made with no arguments holds no window, so close does nothing.
		 */
		public CursorWait()
		{
			// Does nothing
		}

		/**
		 * Remembers the window's current cursor before setting the predefined one, so close
		 * restores exactly what was there.
		 */
		private CursorWait(Window parent, int type)
		{
			_parent = parent;
			// Grab the old, set the new...
			_prev = _parent.getCursor();
			_parent.setCursor( Cursor.getPredefinedCursor(type) );
		}

		@SuppressWarnings( "synthetic-access" )
		@Override
		public void close()
		{
			// Closing twice is harmless: the first close nulls the window and later calls skip the
			// restore.
			if(_parent != null)
			{
				_parent.setCursor( _prev );
				_parent = null;
				_prev = null;
			}
		}

		// Restore the cursor if the object was never closed.
		@SuppressWarnings({"deprecation","synthetic-access"})
		@Override
		protected void finalize() throws Throwable {
			// Restores the cursor if the object is collected without being closed.
			try {
				close();
			}
			finally {
				super.finalize();
			}
		}
	}

	/**
	 * Sets a cursor on the main frame and returns the CursorWait that restores it; with no
	 * argument the wait cursor is used.
	 */
	public CursorWait pushCursor(final int ... args)
	{
		return new CursorWait(
				mainFrame,
				(args != null && args.length > 0) ? args[0] : Cursor.WAIT_CURSOR
				);
	}

	//}

	private void setRuntimeValue(String key, Object value)
	{
		// Every key goes into the one AudibleValues store created for this object.
		runtimeValues.setValue(key, value);
	}

	// Keeps the Manage Keychain menu in step with the open keychains.
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Only events from a KeychainManager are handled. A "keychain name" event renames the
		// first item showing the old name; a "num keychains" event empties and disables the menu
		// at 0, and otherwise rebuilds it from the current names.
		if( ! (evt.getSource() instanceof KeychainManager) )
			return;

		if( evt.getPropertyName().equals("keychain name") )
		{
			for(Component c : manageKeychain.getMenuComponents())
			{
				if( c instanceof JMenuItem )
				{
					JMenuItem jItem = (JMenuItem) c;
					if( jItem.getText().equals(evt.getOldValue()) )
					{
						jItem.setText((String) evt.getNewValue());
						return;
					}
				}
			}
		}
		else if( evt.getPropertyName().equals("num keychains") )
		{
			if( ((Integer) evt.getNewValue()).intValue() == 0 )
			{
				manageKeychain.removeAll();
				manageKeychain.setEnabled(false);
			}
			else
			{
				// Going from 0 to 2 keychains only enables the menu, which was emptied when the
				// count reached 0 or never filled; other changes clear the items before
				// rebuilding.
				if( ((Integer) evt.getOldValue()).intValue() == 0 )
					manageKeychain.setEnabled(true);
				else
					manageKeychain.removeAll();
				for(String keychainName : keychainMgr.getKeychainNames())
				{
					JMenuItem jItem = new JMenuItem(keychainName);
					jItem.addActionListener(keychainManageActionListener);
					manageKeychain.add(jItem);
				}
			}
		}
	}

	/**
	 * Show a hash/info dialog for each file; directories are shown only
	 * when no regular files are given.  Unavailable hash algorithms are
	 * logged.
	 */
	private static void doFileHashes(
			final List<String> algorithms,
			final Collection<EWFile> files,
			final JFrame parent
			) throws IllegalArgumentException
	{
		// Nothing is shown for a null or empty collection; regular files and other entries are
		// separated so directories are shown only when no regular file is given.
		if(files == null || files.isEmpty() )
			return;

		// Separate regular files from the other entries
		final Map<Boolean,List<EWFile>> lofe = files.stream().collect(
				Collectors.partitioningBy(EWFile::isFile)
				);

		List<String> usealgs;
		// A null algorithm list becomes the single name "user", the same default doShowFileInfo
		// relies on.
		if(algorithms != null)
			usealgs = new LinkedList<>(algorithms);
		else
		{
			usealgs = new LinkedList<>();
			usealgs.add("user");
		}
		List<MessageDigestAlgorithm> algs = MessageDigestAlgorithm.algsByNames(usealgs);

		// Names that did not load are reported and dropped; algorithms that loaded but are
		// unavailable in this runtime are only logged and kept.
		for(ListIterator<MessageDigestAlgorithm> lit = algs.listIterator(); lit.hasNext();)
		{
			MessageDigestAlgorithm mda = lit.next();
			if(mda == null)
			{
				String badname = usealgs.get(lit.previousIndex());
				LOGGER.error("Algorithm name '{}' passed inspection but could not load!",
						badname);
				InformInquire.informErrorHTML("Algorithm error",
						"Algorithm name '%s' passed inspection but could not load!",
						badname);
				lit.remove();
			}
			else if(! mda.available)
			{
				String algorithm = mda.algorithm;
				LOGGER.error("Hash algorithm '{}' is not supported in this JRE!",
						algorithm);
			}
		}
		if( algs.isEmpty() )
		{
			InformInquire.informErrorHTML("Algorithm error",
					"No hashing algorithms were loaded, nothing to do!");
			return;
		}

		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Point parentPoint;
		// With a parent, dialogs cascade from its screen position; without one they start from a
		// quarter of the screen's width and height.
		if(parent != null)
			parentPoint = parent.getLocationOnScreen(); // can throw
		else
			parentPoint = new Point(
					screenSize.width / 4,
					screenSize.height / 4
					);

		// Fall back to directories only when there are no regular files.
		List<EWFile> shown = lofe.get( true );
		if( shown.isEmpty() )
		{
			LOGGER.info("No regular files for hash/info display; falling back to directories.");
			shown = lofe.get(false);
		}

		LOGGER.info("Displaying hash/info for {} entries.", shown.size());
		Point nextParentPoint = parentPoint.getLocation();
		for(EWFile f : shown)
		{
			// Each dialog is offset 30 pixels right and down: from (100,100) the first sits at
			// (130,130) and the second at (160,160). When a 300 by 150 area would leave the
			// screen, the start point moves 5 pixels from the parent's position and the cascade
			// restarts there.
			nextParentPoint.x += 30; // Moving the hash dialogs a little, so they don't directly overlap.
			nextParentPoint.y += 30;

			if(nextParentPoint.x + 300 > screenSize.width ||
					nextParentPoint.y + 150 > screenSize.height)
			{
				nextParentPoint.x = (parentPoint.x += 5);
				nextParentPoint.y = (parentPoint.y += 5);
			}

			FileInfoDialog dialog = new FileInfoDialog(parent, algs, f);
			dialog.setLocation(nextParentPoint);
			dialog.setVisible(true);
		}
	}

	/**
	 * Asks for confirmation, shows a progress window and erases the files through
	 * CommandLineMode.doSecDelete, returning true only when everything was removed; an empty
	 * collection returns true without asking.
	 */
	private static boolean doSecDelete(
			final Collection<EWFile> files,
			final SecureRandomSource rand,
			final MessageDigestSource hasher,
			final Consumer<EWFile> notify)
	{
		boolean success = true;

		if(files.isEmpty())
			return success;

		//{ Inquire of the user

		final String selectString;
		if(files.size() > 1)
			selectString = "these " + files.size() + " files";
		else
			selectString = files.iterator().next().getStoredName();

		// The numbers paired with each label are what inquireSimple returns for that choice, so
		// only 42, the "Delete" answer, continues.
		int userChoice = InformInquire.inquireSimple("Delete " + selectString + " securely?<br>"
				+ "<b>This cannot be undone.</b>",
				17,
				"Cancel", 42, "Delete");
		if(userChoice != 42)
		{
			LOGGER.info("Standalone secure delete cancelled by user.");
			return false;
		}

		//}

		//{ Build progress display stuff

		JLabel progressLabel = new JLabel("Progress:");
		// The text area copies the label's font and background so the progress log looks like part
		// of the window.
		progressLabel.setBackground(UIU.Colors.STANDARD_MAIN_BG);
		JTextArea ptaDisplay = new JTextArea(10,85);
		ptaDisplay.setFont(progressLabel.getFont());
		ptaDisplay.setBackground(progressLabel.getBackground());
		ptaDisplay.setLineWrap(true);
		ptaDisplay.setWrapStyleWord(true);
		ptaDisplay.setEditable(false);
		JScrollPane tadScroller = new JScrollPane(ptaDisplay);
		tadScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		tadScroller.setPreferredSize(null);

		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The window's top-left corner is placed at the screen center rather than centering the
		// window itself.
		final Point locator = new Point(screenSize.width / 2, screenSize.height / 2);
		final JFrame window = new JFrame(Constants.EWFULL);
		window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		UIU.setEWIcons(window);
		window.setLayout(new BorderLayout());
		window.add(progressLabel, BorderLayout.NORTH);
		window.add(tadScroller, BorderLayout.CENTER);
		window.pack();
		window.setLocation(locator);
		window.setResizable(false);
		window.setVisible(true);

		//}

		//{ Do the work

		final PrintWriter pw = new PrintWriter(new TextAreaOutputStream(ptaDisplay));

		// Without a caller's consumer, failures are written to the display.
		Consumer<EWFile> failReport = notify;
		// Without a caller's consumer, each failed file is written to the progress display
		// instead.
		if(failReport == null) {
			failReport = (EWFile f) -> {
				pw.format("FAILED: %s", f);
			};
		}

		try
		{
			// Progress text goes through pw into the text area; any throwable counts as failure
			// and is logged.
			success = CommandLineMode.doSecDelete(
					files,
					pw,
					rand,
					hasher,
					failReport,
					true
					);
		}
		catch(Throwable t)
		{
			success = false;
			LOGGER.error("Could not securely remove files.", t);
		}

		if(success)
			pw.println("\n*** All files removed.");
		else
			pw.println("\n*** At least one file remains due to errors!");

		// Flushing pushes the final summary line into the text area before returning.
		pw.flush();

		//}

		return success;
	}
	//}

	// Cache of the dialogs created by this class.
	private final UIU.DialogCache dialogCache = UIU.mkDialogCache("dialogs");

	/**
	 * Thin wrappers so the methods here can call InformInquire's dialogs without qualifying them;
	 * arguments pass through unchanged.
	 */
	String inform(
			final int messageType,
			final int cncl,
			final Object parent,
			final String title,
			final Object message,
			final Object... args
			)
	{
		return InformInquire.inform( messageType, cncl, parent, title, message, args );
	}


	String informErrorHTML(
			final String title,
			final String message,
			final Object... args
			)
	{
		return InformInquire.informErrorHTML( title, message, args );
	}

	/**
	 * The arguments alternate between a return value and a button label, as in doDecrypt's pairs
	 * 2, 3 and 4.
	 */
	int inquireSimple(final String message, final Object ... args)
	{
		return InformInquire.inquireSimple(
				message,
				args
				);
	}

	/**
	 * defaultChoice is passed through in the position InformInquire.inquire expects; doGenKeyPair
	 * calls InformInquire.inquire directly instead.
	 */
	int inquire(
			final Object parent,
			final String title,
			final int defaultChoice,
			final Object message,
			final Object... args
			)
	{
		return InformInquire.inquire( parent, title, defaultChoice, message, args );
	}
}
