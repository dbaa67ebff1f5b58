/*
 * Builds and registers every menu and toolbar action of the "GuiMode" action manager in one static
 * pass, then calls finish on that manager. Each handler receives two arguments. File-list and
 * crypto work goes to methods of the second argument, while preference, keychain, desktop and
 * dialog handlers use the config, keychain manager, frame and desktop objects captured from the
 * parameters. Many actions are created disabled and given either an ActiveOn value or a
 * needsCustom predicate. Preference choices are plain actions that each write one enum value into
 * the config, while toggles are bound to a named preference key.
 */
package mivelia.wizard;

import mivelia.Constants;
import mivelia.crypto.Hut8;
import mivelia.io.EWFile;
import mivelia.ui.SystemInfoDialog;
import mivelia.ui.UIU;
import mivelia.ui.bits.FileDisplayStyle;
import mivelia.ui.bits.OutputLocation;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.ui.genpassword.GenPasswordDialog;
import mivelia.ui.keychain.KeychainManager;
import mivelia.ui.smartcard.config.SCConfigDialog;
import mivelia.ui.wizards.AdvOptionsPanel;
import mivelia.util.FileUtils;
import mivelia.util.desktop.DesktopProvider;
import mivelia.wizard.ii.InformInquire;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public final class GuiModeActions
{
	public static void registerActions(ConfigManager cfg, KeychainManager km, JFrame mf, DesktopProvider desktop, Hut8 hut)
	{
		ActionManager<GuiMode> am = ActionManager.getManager("GuiMode");
		Action temp;
		// Every collaborator is checked up front, so a missing one fails here during registration
		// rather than later inside a handler that captured it.
		Objects.requireNonNull(cfg);
		Objects.requireNonNull(km);
		Objects.requireNonNull(mf);
		Objects.requireNonNull(desktop);
		Objects.requireNonNull(hut);
		
		// Adding files is enabled from the start because it needs no existing list entries.
		am.register("addFile", "Add file/directory", (a, m) -> m.doAddFile(), KeyEvent.VK_A, "A").setEnabled(true);
		
		// Passing null rather than a list leaves the choice of entries to doRemoveFileEntries;
		// compare scrubFile below, which passes the erase result instead.
		temp = am.register("remFile", "Remove list entry", (a, m) -> m.doRemoveFileEntries(null),
			KeyEvent.VK_R, "DELETE", ActionManager.ActiveOn.SELECTED);
		// Starts disabled so it cannot fire before anything is selected; SELECTED is the condition
		// handed to the manager for this action.
		temp.setEnabled(false);
		temp.putValue(Action.SHORT_DESCRIPTION, "Remove file from the GUI list (does not affect the actual file)");
		
		am.register("refresh", "Refresh list", (a, m) -> m.doRefreshList(), KeyEvent.VK_F, "F5");
		
		am.register("info", "Get file info", (a, m) -> m.doShowFileInfo(),
			KeyEvent.VK_I, "I", ActionManager.ActiveOn.SELECTED).setEnabled(false);
		
		temp = am.register("encrypt", "Encrypt", (a, m) -> m.doEncrypt(),
			KeyEvent.VK_E, "E", ActionManager.ActiveOn.FILES);
		temp.setEnabled(false);
		temp.putValue(Action.SHORT_DESCRIPTION, "Encrypt each file separately");
		
		temp = am.register("archive", "Archive", (a, m) -> m.doArchive(),
			KeyEvent.VK_C, "C", ActionManager.ActiveOn.FILES);
		temp.setEnabled(false);
		temp.putValue(Action.SHORT_DESCRIPTION, "Encrypt files into one bundled file");
		
		temp = am.register("decrypt", "Decrypt", (a, m) -> m.doDecrypt(),
			KeyEvent.VK_D, "D");
		temp.setEnabled(false);
		temp.putValue(Action.SHORT_DESCRIPTION, "Decrypt each file using the same key");
		// This action uses a predicate instead of an ActiveOn value: it needs e above zero and p
		// equal to d, so e=2, p=3, d=3 passes while e=2, p=3, d=2 fails.
		am.needsCustom("decrypt", (a, t, e, p, d) -> (e > 0) && (p == d));
		
		temp = am.register("expand", "Expand", (a, m) -> m.doExpand(),
			KeyEvent.VK_X, "X");
		temp.setEnabled(false);
		temp.putValue(Action.SHORT_DESCRIPTION, "Decrypt an archive into its contents");
		// There are two ways to pass: p=0 with t=1 and e=1, or p=1 with d=1; with p=2 both clauses
		// fail whatever the other counts are.
		am.needsCustom("expand", (a, t, e, p, d) -> ((p == 0) && (t == 1) && (e == 1)) || ((p == 1) && (d == 1)));
		
		temp = am.register("mimeWrap", "MIME wrap", (a, m) -> m.doEEWrap(), 0, null);
		temp.setEnabled(false);
		temp.putValue(Action.SHORT_DESCRIPTION, "Encodes to text as per RFC 2045");
		// Wrap, unwrap and split all use the same test, which passes when t or p equals exactly
		// one.
		am.needsCustom("mimeWrap", (a, t, e, p, d) -> ((t == 1) || (p == 1)));
		
		temp = am.register("mimeUnwrap", "MIME unwrap", (a, m) -> m.doEEUnwrap(), 0, null);
		temp.setEnabled(false);
		temp.putValue(Action.SHORT_DESCRIPTION, "Decodes from text as per RFC 2045");
		am.needsCustom("mimeUnwrap", (a, t, e, p, d) -> ((t == 1) || (p == 1)));
		
		temp = am.register("fileSplit", "Split", (a, m) -> m.doFileSplit(), 0, null);
		temp.setEnabled(false);
		temp.putValue(Action.SHORT_DESCRIPTION, "Splits a file into multiple smaller files");
		am.needsCustom("fileSplit", (a, t, e, p, d) -> ((t == 1) || (p == 1)));
		
		temp = am.register("fileConcat", "Concatenate", (a, m) -> m.doFileConcatenate(), 0, null);
		temp.setEnabled(false);
		temp.putValue(Action.SHORT_DESCRIPTION, "Combines multiple selected files into one larger file");
		// Passes only for p of two or more, so p=2 enables it and p=1 does not.
		am.needsCustom("fileConcat", (a, t, e, p, d) -> (p > 1));
		
		// Java evaluates doEraseFiles first, so the erase runs before any list change and its
		// return value decides which entries doRemoveFileEntries drops.
		temp = am.register("scrubFile", "Secure delete", (a, m) -> m.doRemoveFileEntries(m.doEraseFiles()),
			0, null, ActionManager.ActiveOn.SELECTED);
		temp.setEnabled(false);
		temp.putValue(Action.SHORT_DESCRIPTION, "Perform secure erasure of file");
		temp.putValue(Action.SMALL_ICON, UIU.miByName("close", 16, "X for scrub"));
		
		am.register("selectEncrypted", "Select encrypted", (a, m) -> m.doSelect(EWFile::isEncrypted),
			0, null, ActionManager.ActiveOn.ENCRYPTED).setEnabled(false);
		
		// The casts give each method reference a Predicate target type so that and/negate can be
		// called on it; the combined test keeps entries that are files and not encrypted.
		am.register("selectUnencrypted", "Select unencrypted",
			(a, m) -> m.doSelect(((Predicate<EWFile>) EWFile::isFile).and(((Predicate<EWFile>)
				EWFile::isEncrypted).negate())), 0, null, ActionManager.ActiveOn.FILES).setEnabled(false);
		
		am.register("clearSelection", "Clear selection", (a, m) -> m.fileList.clearSelection(),
			0, "ESCAPE", ActionManager.ActiveOn.SELECTED).setEnabled(false);
		
		am.register("quit", "Quit", (a, m) -> m.doQuit(), KeyEvent.VK_Q, "Q");
		
		// Data-only entries register a name, and sometimes a tooltip, without any handler.
		am.registerDataOnly("displayLabel", "Appearance Options", 0, null);
		
		am.registerDataOnly("behaviorLabel", "Behavior Options", 0, null);
		
		// Each of these three actions writes one FileDisplayStyle into the config, and both the
		// label and the tooltip come from the enum constant itself.
		am.register("fileDisplayFull", FileDisplayStyle.FULL_PATH.getShortDesc(),
			(a, m) -> cfg.set_file_display_style(FileDisplayStyle.FULL_PATH), 0, null)
			.putValue(Action.SHORT_DESCRIPTION, FileDisplayStyle.FULL_PATH.getLongDesc());
		
		am.register("fileDisplayRelative", FileDisplayStyle.RELATIVE_PATH.getShortDesc(),
			(a, m) -> cfg.set_file_display_style(FileDisplayStyle.RELATIVE_PATH), 0, null)
			.putValue(Action.SHORT_DESCRIPTION, FileDisplayStyle.RELATIVE_PATH.getLongDesc());
		
		am.register("fileDisplayName", FileDisplayStyle.NAME.getShortDesc(),
			(a, m) -> cfg.set_file_display_style(FileDisplayStyle.NAME), 0, null)
			.putValue(Action.SHORT_DESCRIPTION, FileDisplayStyle.NAME.getLongDesc());
		
		am.registerDataOnly("fileDisplayStyleMenu", "File list shows", 0, null)
			.putValue(Action.SHORT_DESCRIPTION, "How to display files in the main GUI window");
		
		
		// Same pattern as the display style group, here storing a PostProcInputHandling value.
		am.register("keepFiles", PostProcInputHandling.NOTHING.getShortDesc(),
			(a, m) -> cfg.set_post_proc_inputs(PostProcInputHandling.NOTHING), 0, null)
			.putValue(Action.SHORT_DESCRIPTION, PostProcInputHandling.NOTHING.getLongDesc());
		
		am.register("deleteFiles", PostProcInputHandling.DELETE.getShortDesc(),
			(a, m) -> cfg.set_post_proc_inputs(PostProcInputHandling.DELETE), 0, null)
			.putValue(Action.SHORT_DESCRIPTION, PostProcInputHandling.DELETE.getLongDesc());
		
		am.register("askAboutFiles", PostProcInputHandling.ASK.getShortDesc(),
			(a, m) -> cfg.set_post_proc_inputs(PostProcInputHandling.ASK), 0, null)
			.putValue(Action.SHORT_DESCRIPTION, PostProcInputHandling.ASK.getLongDesc());
		
		am.registerDataOnly("postProcInputMenu", "After encrypt/decrypt", 0, null)
			.putValue(Action.SHORT_DESCRIPTION, "How to treat input files after successful operations");
		
		
		// The third argument is the preference key the toggle is bound to, not a handler.
		ActionManager.PrefToggle t1 = am.registerToggle("sortEncrypted", "Show encrypted first",
			"file_display_encfirst", 0, null);
		t1.setEnabled(true);
		t1.putValue(Action.SHORT_DESCRIPTION, "Display encrypted files at the top of the file list");
		
		ActionManager.PrefToggle t5 = am.registerToggle("showFileTooltip", "Show full path in tooltip",
			"file_display_tooltip", 0, null);
		t5.setEnabled(true);
		t5.putValue(Action.SHORT_DESCRIPTION, "Show full path in a tooltip when mousing over the file list");
		
		am.registerToggle("useSecureErase", "Use secure delete", "delete_files_securely", 0, null)
			.putValue(Action.SHORT_DESCRIPTION, "Perform secure erasure when deleting files");
		
		ActionManager.PrefToggle t2 = am.registerToggle("showMetadataDialog", "Ask for metadata to store",
			"prompt_for_metadata", 0, null);
		t2.setEnabled(true);
		t2.putValue(Action.SHORT_DESCRIPTION, "Show metadata dialog during the encrypt and archive wizards");
		
		ActionManager.PrefToggle t3 = am.registerToggle("showMetadataButtons", "Show metadata text buttons",
			"metadata_display_popbuttons", 0, null);
		t3.setEnabled(true);
		t3.putValue(Action.SHORT_DESCRIPTION, "Show buttons on the metadata dialog to generate text");
		
		// For the output location group, SAME and ASK only store the choice, while FIXED opens a
		// dialog.
		am.register("locationSame", OutputLocation.SAME.getShortDesc(),
			(a, m) -> cfg.set_file_output(OutputLocation.SAME), 0, null)
			.putValue(Action.SHORT_DESCRIPTION, OutputLocation.SAME.getLongDesc());
		
		am.register("locationAsk", OutputLocation.ASK.getShortDesc(),
			(a, m) -> cfg.set_file_output(OutputLocation.ASK), 0, null)
			.putValue(Action.SHORT_DESCRIPTION, OutputLocation.ASK.getLongDesc());
		
		// The handler looks its own action up by name when it runs and hands it to
		// showFixedOutputDialog.
		temp = am.register("locationFixed", (OutputLocation.FIXED.getShortDesc() +
			UIManager.getString("MIVELIA.StrEllipsis")), (a, m) -> m.showFixedOutputDialog(am.getAction("locationFixed")), 0, null);
		// The tooltip is built once, from the fixed path configured at registration. With an empty
		// path it is the plain long description; otherwise it is HTML with the path after two line
		// breaks, e.g. "<html>" + desc + "<br><br>/data/out".
		String desc = OutputLocation.FIXED.getLongDesc();
		Path ofp = cfg.get_file_output_fixed();
		if (ofp.toString().length() > 0)
		{
			desc = "<html>" + desc + "<br><br>" + ofp.toString();
		}
		temp.putValue(Action.SHORT_DESCRIPTION, desc);
		
		am.registerDataOnly("outputLocationMenu", "Output location", 0, null)
			.putValue(Action.SHORT_DESCRIPTION, "Where to put files resulting from successful operations");
		
		
		ActionManager.PrefToggle t4 = am.registerToggle("showKeychainPassphrases", "Show keychain passphrases",
			"keychain_show_passphrases", 0, null);
		t4.putValue(Action.SHORT_DESCRIPTION, "Show full passphrases when viewing keychains");
		// The listener is keyed by the toggle's own preference key and named from the toggle name
		// plus " Validate", so a change to that preference makes the keychain manager validate its
		// dialogs.
		cfg.addListener(t4.prefkey(), t4.name() + " Validate", (b) -> km.validateKeychainDialogs());
		
		am.register("advancedOptions", "Advanced...", (a, m) ->
		{
			JDialog pd;
			AdvOptionsPanel aop = AdvOptionsPanel.getPanel(cfg);
			JOptionPane pop = new JOptionPane(aop, JOptionPane.PLAIN_MESSAGE);
			
			JButton okButton = UIU.OptionButton.OK.makeFor(pop);
			JButton cancelButton = UIU.OptionButton.CANCEL.makeFor(pop);
			
			okButton.setText("Save and Close");
			
			pop.setOptions(new Object[] { okButton, cancelButton });
			// Cancel is the initial value and receives the default focus on every tab of the
			// panel.
			pop.setInitialValue(cancelButton);
			aop.defaultFocusPerTab(cancelButton);
			
			pd = pop.createDialog(mf, "Encryption Wizard Advanced Options");
			try
			{
				// The minimum size is taken from the panel's preferred size, so the resizable
				// dialog cannot shrink below what the panel asks for.
				pd.setMinimumSize(aop.getPreferredSize().getSize());
				pd.setResizable(true);
				pd.pack();
				pd.setLocationRelativeTo(mf);
				pd.setVisible(true);
				// The dialog from JOptionPane.createDialog is modal, so setVisible returns only
				// after it closes. Cancel or closing the window leaves a value other than
				// okButton, and then nothing is saved.
				if(pop.getValue() == okButton)
				{
					aop.saveAllPrefs();
				}
			}
			finally
			{
				// Disposal sits in finally so the dialog is released even if saving throws.
				pd.dispose();
			}
		}, 0, null).putValue(Action.SHORT_DESCRIPTION, "Options for advanced use");
		
		
		am.register("keychainCreate", "Create Keychain", (a, m) ->
		{
			String name = JOptionPane.showInputDialog(mf, "Enter Name of Keychain", "Keychain Name",
				JOptionPane.QUESTION_MESSAGE);
			// A null name means the input dialog was cancelled; an empty string is still passed on
			// to createKeychain.
			if(name != null)
			{
				km.createKeychain(mf, name);
			}
		}, 0, null);
		am.register("keychainOpen", "Open Keychain", (a, m) ->
		{
			File kcf = null;
			SafeFileChooser chooser = SafeFileChooser.keychains();
			
			int result = chooser.showOpenDialog(mf);
			// Any result other than approval, such as cancel or an error, ends the handler.
			if(result != JFileChooser.APPROVE_OPTION) { return; }
			
			kcf = chooser.getSelectedFile();
			// A chosen file that is missing or unreadable is ignored without any message.
			if((kcf != null) && (kcf.exists()) && (kcf.canRead()))
			{
				km.openKeychain(mf, kcf);
			}
		}, 0, null).putValue(Action.SHORT_DESCRIPTION, "Load keychain from encrypted .wzk file");
		am.register("keychainImport", "Import Keychain", (a, m) ->
		{
			File kcf = null;
			SafeFileChooser chooser = SafeFileChooser.xml();
			
			int result = chooser.showOpenDialog(mf);
			if(result != JFileChooser.APPROVE_OPTION) { return; }
			
			kcf = chooser.getSelectedFile();
			// Same checks as keychainOpen, but here the file comes from the XML chooser and goes
			// to importKeychain.
			if((kcf != null) && (kcf.exists()) && (kcf.canRead()))
			{
				km.importKeychain(mf, kcf);
			}
		}, 0, null).putValue(Action.SHORT_DESCRIPTION, "Load keychain from previously exported XML file");
		
		am.register("openDataDir", "Open Application Data Location", (a, m) ->
		{
			Path path = desktop.getApplicationDataPath(false);
			// An existing folder opens at once. Otherwise the user is asked, and the folder is
			// created and opened only when the returned code is 42, the one paired with "Yes,
			// create and open folder"; any other answer does nothing.
			if(Files.exists(path))
			{
				desktop.openLocation(path);
			}
			else if(42 == InformInquire.inquire(mf, "Create?", 74,
				String.format("The application data folder for %s would be##<b>%s</b>##but it does not exist yet.  Would you like to create it?",
					"Encryption Wizard", path.toString()),
				42, "Yes, create and open folder", 74, "Never mind"))
			{
				FileUtils.ensureDir(path);
				desktop.openLocation(path);
			}
		}, 0, null);
		
		am.register("genPass", "Generate Passphrase",
			(a, m) -> new GenPasswordDialog(mf).setVisible(true),
			KeyEvent.VK_G, "G").setEnabled(true);
		
		am.register("genKeypair", "Generate Public/Private Keys", (a, m) -> m.doGenKeyPair(30, 80),
			KeyEvent.VK_R, null).setEnabled(true);
		
		am.register("exportCAC", "Export CAC/PIV certificate", (a, m) -> m.doExport(),
			KeyEvent.VK_E, null).setEnabled(true);
		
		am.register("configureSmartCardConfig", "Configure Smart Card Libraries",
			(a, m) -> new SCConfigDialog(mf, mf).setVisible(true), KeyEvent.VK_L, null).setEnabled(true);
		
		am.register("help", "Help", (a, m) ->
		{
			JDialog hd = m.doHelpDialog();
			hd.setVisible(true);
			hd.toFront();
		}, KeyEvent.VK_H, "F1");
		
		am.register("log", "Log", (a, m) -> m.showLogDialog(), KeyEvent.VK_L, "L").setEnabled(true);
		
		am.register("systemInfo", "System Info", (a, m) ->
		{
			JDialog sid = new SystemInfoDialog(mf);
			sid.setVisible(true);
			sid.dispose();
		}, KeyEvent.VK_S, "S").setEnabled(true);
		
		temp = am.register("userGuide", "Open User's Guide", (a, m) ->
		{
			// The guide's path is the first element of the info the desktop provider returns.
			Path path = desktop.getUserGuideInfo().getFirst();
			Constants.LocalStatus status = desktop.openInAssociatedProgram(path);
			
			// Nothing to report when the status is okay.
			if(status.okay()) { return; }
			
			// We only got here because something is wrong.  Disable this item at that point.
			am.getAction("userGuide").setEnabled(false);
			
			// Report hard errors.
			if(status == Constants.LocalStatus.ERRORHARD)
			{
				m.informErrorHTML("PDF reader failure",
					"The associated application for '%s' could not be launched.  More information is in the program log.",
					path);
			}
			
			// Note a hard failure is the only really bad outcome here.
			// We appear to lack a PDF reader associated with PDF files!
		}, 0, null);
		// Starts disabled, so it cannot be used until something enables it; after a failed launch
		// the handler disables it again.
		temp.setEnabled(false);
		temp.putValue(Action.SHORT_DESCRIPTION, "Open the User's Guide in a PDF reader");
		
		am.register("restart", "Restart with full logging...", (a, m) -> m.showRestartDebuggingDialog(), 0, null);
		
		am.register("about", "About", (a, m) -> m.showAboutDialog(), 0, null)
			.putValue(Action.NAME, "About Encryption Wizard");
		
		// Called once, after the last registration.
		am.finish();
	}
}
