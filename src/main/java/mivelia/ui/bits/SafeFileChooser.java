/*
 * Extends JFileChooser so that risky choices need confirmation and files can be held to known
 * extensions. The static factories build a chooser whose filter description lists its patterns,
 * and they keep the extensions so that selected names can have one appended. approveSelection asks
 * confirm() first. Saving over an existing file, or opening an unreadable one, brings up a
 * yes/no/cancel prompt: yes approves, cancel closes the chooser, and no leaves it open.
 * getSafeSelectedFile and setSafeSelectedFile add the extension through FileUtils.ensureExtension.
 * getOverwriteChoice reports the answer to the last prompt.
 */
package mivelia.ui.bits;

import mivelia.io.FileType;
import mivelia.ui.UIU;
import mivelia.util.FileUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.DesktopProvider;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class SafeFileChooser extends JFileChooser {

	public static SafeFileChooser x509() {
		return build("X.509 Certificates", "cer", "x509", "crt", "pem", "der");
	}
	
	public static SafeFileChooser pkcs12() {
		return build("PKCS#12 Key Stores", "p12", "pfx");
	}
	
	public static SafeFileChooser keychains() {
		return build("EW Encrypted Keychains", "wzk");
	}
	
	public static SafeFileChooser xml() {
		return build("XML data files", "xml");
	}
	
	public static SafeFileChooser logs() {
		return build("Log files", "txt", "log");
	}
	
	public static SafeFileChooser fromType(FileType ft) {
		if (ft == null) {
			return null;
		}
		// A null FileType yields a null chooser, not one without a filter.
		return build(ft.getDescription(), ft.getPlainExtension());
	}
	
	public enum TypicalLocations {
		INITIAL_CWD(SysUtils.getUserBaseDir()),
		USER_DEFAULT(null),
		DESKTOP(DesktopProvider.getInstance().getDesktopPath())
		;
		private final File location;
		TypicalLocations(Path dir) {
			// A missing path leaves the location null, as USER_DEFAULT always is; JFileChooser
			// treats a null directory as the user's default one.
			this.location = dir != null ? dir.toFile() : null;
		}
		
		public File get() {
			return location;
		}
	}
	
	// builder
	private static SafeFileChooser build(String description, final String... extensions) {
		// For example, "Log files" with txt and log becomes "Log files (*.txt, *.log)".
		description += Arrays.stream(extensions)
				.map((s) -> "*."+s)
				.collect(Collectors.joining(", ", " (", ")"));
		SafeFileChooser chooser = new SafeFileChooser(extensions);
		chooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
		chooser.setMultiSelectionEnabled(false);
		return chooser;
	}
	
	// instance
	private static final long serialVersionUID = 5189398041253761836L;
	private boolean _doSafetyPrompt;
	/**
	 * This is set only when a prompt is actually shown, so a call that needs no prompt keeps the
	 * earlier answer.
	 */
	private boolean _confirmed;
	/**
	 * The public constructors leave this null, and null turns off extension handling in both safe
	 * selection methods.
	 */
	private final String[] _extensions;
	
	public SafeFileChooser() {
		super(SysUtils.getUserBaseDir().toFile());
		_doSafetyPrompt = true;
		_confirmed = false;
		_extensions = null;
	}
	
	public SafeFileChooser(File location) {
		super(location);
		_doSafetyPrompt = true;
		_confirmed = false;
		_extensions = null;
	}
	
	private SafeFileChooser(String[] extensions) {
		super(SysUtils.getUserBaseDir().toFile());
		_doSafetyPrompt = true;
		_confirmed = false;
		_extensions = extensions;
	}
	
	public SafeFileChooser disableSafeMode() {
		_doSafetyPrompt = false;
		return this;
	}
	
	/**
	 * This returns YES without asking when safe mode is off, or when the choice is neither an
	 * existing non-directory file in a save dialog nor an unreadable file in an open dialog.
	 */
	private int confirm(File f) {
		if (!_doSafetyPrompt) {
			return JOptionPane.YES_OPTION;
		}
		int rv;
		if (this.getDialogType() == JFileChooser.SAVE_DIALOG && f.exists() && ! f.isDirectory()) {
			rv = JOptionPane.showConfirmDialog(this, String.format("<html>File '<b>%s</b>' exists, overwrite?", f.getName()), "Confirm overwrite", JOptionPane.YES_NO_CANCEL_OPTION);
			_confirmed = (rv == JOptionPane.YES_OPTION);
			return rv;
		} else if (this.getDialogType() == JFileChooser.OPEN_DIALOG && ! f.canRead()) {
			rv = JOptionPane.showConfirmDialog(this, String.format("<html>File '<b>%s</b>' cannot be opened, are you sure?", f.getName()), "Confirm opening", JOptionPane.YES_NO_CANCEL_OPTION);
			_confirmed = (rv == JOptionPane.YES_OPTION);
			return rv;
		}
		return JOptionPane.YES_OPTION;
	}
	
	@Override
	public void approveSelection() {
		// A NO answer, or a closed prompt, falls to the empty default, so the chooser stays open.
		switch (confirm(this.getSelectedFile())) {
		// on any other answer the chooser stays open so the user can pick again
		case JOptionPane.YES_OPTION:
			super.approveSelection();
			break;
		case JOptionPane.CANCEL_OPTION:
			this.cancelSelection();
			break;
		default:
		}
	}

	public boolean getOverwriteChoice() {
		return _confirmed;
	}
	
	public SafeFileChooser chdir(TypicalLocations loc) {
		this.setCurrentDirectory(loc.get());
		return this;
	}
	
	public File getSafeSelectedFile() {
		File f0 = this.getSelectedFile();
		// Empty names and directories are returned unchanged.
		if (_extensions != null && !(f0.getName().isEmpty() || f0.isDirectory())) {
			Path p0 = f0.toPath(), p1 = FileUtils.ensureExtension(p0, _extensions);
			File f1 = p1.toFile();
			// Any Path instance other than p0 counts as a changed name; that new name is put
			// through the same confirmation, and the original is kept unless the answer is yes.
			if (p0 != p1 && confirm(f1) == JOptionPane.YES_OPTION) {
				// only drop the change if the user DOES NOT CONFIRM
				f0 = f1;
			}
		}
		return f0;
	}
	
	public SafeFileChooser setSafeSelectedFile(String pathname) {
		if (pathname == null || pathname.isEmpty()) {
			this.setSelectedFile(null);
			return this;
		}
		Path p0 = null;
		// If the current directory cannot become a Path, the chooser moves to the desktop and
		// tries again until the conversion succeeds.
		do {
			try {
				p0 = this.getCurrentDirectory().toPath();
			} catch (InvalidPathException ipe) {
				this.chdir(TypicalLocations.DESKTOP);
			}
		} while (p0 == null);
		Path[] p1 = new Path[1];
		// isSafeName writes the path to use into p1[0]; an unsafe name only flags an error on the
		// chooser, and resolution goes on with that path.
		if (! FileUtils.isSafeName(pathname, p1)) {
			UIU.indicateErrorOn(this);
		}
		p0 = p0.resolve(p1[0]);
		File f0 = p0.toFile();
		// Unlike getSafeSelectedFile, this appends the extension without any confirmation.
		if (_extensions != null && ! f0.getName().isEmpty() && ! f0.isDirectory()) {
			p1[0] = FileUtils.ensureExtension(p0, _extensions);
			if (p0 != p1[0]) {
				f0 = p1[0].toFile();
			}
		}
		this.setSelectedFile(f0);
		return this;
	}
	
}
