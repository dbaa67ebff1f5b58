/*
 * Keeps one process-wide list of open keychains and moves each keychain between three forms. The
 * first is an encrypted .wzk file, read and written through a WzdTransformer that uses the crypto
 * source given to setCryptoSource. The second is plain XML, and the third is a tree model shown in
 * a per-keychain dialog. Opening a file and importing XML both build keychains through parse, and
 * saving and exporting both serialize through Keychain.toXML. setCryptoSource must be called
 * before any open or save, since both read the crypto field. Adding, closing and renaming a
 * keychain are announced to property change listeners.
 */
package mivelia.ui.keychain;

import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.EWFile;
import mivelia.io.WzdException;
import mivelia.io.WzdTransformer;
import mivelia.ui.UIU;
import mivelia.ui.bits.SafeFileChooser;
import mivelia.util.CertUtils;
import mivelia.util.Pass;
import mivelia.wizard.ii.InformInquire;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The open keychains: named sets of passphrases and certificates, kept encrypted in .wzk files
 * and exchangeable as plain XML. Fires "keychain name" (old/new String) on a rename and
 * "num keychains" (old/new Integer) when one is added or closed.
 */
public final class KeychainManager {

	private static final Logger LOGGER = Log.getFor(KeychainManager.class);
	/**
	 * The instance is created when the class loads, so the constructor's preference read happens
	 * at that moment.
	 */
	private static final KeychainManager INSTANCE = new KeychainManager();

	/** Whether passphrases are shown in the keychain trees; see validateKeychainDialogs. */
	static volatile boolean showPassphrases;

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	/**
	 * Holds keychains in the order they were added. Names stay distinct because create and rename
	 * refuse a name already in use, and parse numbers a duplicate.
	 */
	private final List<Keychain> keychains = new ArrayList<>();
	private Hut8 crypto;

	private KeychainManager() {
		// Only an explicit true shows passphrases; a null or false result keeps them hidden.
		showPassphrases = Boolean.TRUE.equals(ConfigManager.getPreferences().getAsBoolean("keychain_show_passphrases"));
	}

	public static KeychainManager getKeychainManager() {
		return INSTANCE;
	}

	public void setCryptoSource(Hut8 crypto) {
		this.crypto = crypto;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		pcs.addPropertyChangeListener(l);
	}

	public int getNumOpenKeychains() {
		return keychains.size();
	}

	public Collection<String> getKeychainNames() {
		final List<String> names = new ArrayList<>();
		for (Keychain kc : keychains)
			names.add(kc.name);
		// Returns a snapshot, so later opens, renames and closes do not change the list the caller
		// holds.
		return Collections.unmodifiableList(names);
	}

	public TreeModel getKeychainTreeModel(String name) {
		final Keychain kc = find(name);
		return kc != null ? kc.model : null;
	}

	public JDialog getKeychainManagerDialog(String name) {
		final Keychain kc = find(name);
		if (kc == null)
			return null;
		// The dialog is built on first request and kept in the keychain, so later calls return the
		// same window.
		if (kc.dialog == null)
			kc.dialog = new KeychainDialog(this, kc);
		return kc.dialog;
	}

	public void createKeychain(JFrame parent, String name) {
		// The name is trimmed before the checks, as in rename, so a blank name or a name already
		// open is refused with a message.
		name = name.trim();
		if (name.isEmpty()) {
			InformInquire.informErrorText("Keychain Error", "A keychain needs a name.");
			return;
		}
		if (find(name) != null) {
			InformInquire.informErrorText("Keychain Error", "A keychain named '%s' is already open.", name);
			return;
		}
		final Keychain kc = new Keychain(name, parent);
		// A new keychain has no file or passphrase yet, so it starts unsaved, and its first save
		// asks for both.
		kc.dirty = true;
		addAndShow(kc);
	}

	/** Decrypts a .wzk file after asking for its passphrase; returns the keychain's name, or null. */
	public String openKeychain(Component parent, File file) {
		// This absolute path is compared with the files already open, and it is stored in kc.file
		// on success.
		final File f = file.getAbsoluteFile();
		for (Keychain kc : keychains)
			if (f.equals(kc.file)) {
				InformInquire.informErrorText("Keychain Error", "The keychain file '%s' is already open as '%s'.", f, kc.name);
				return null;
			}
		final char[] pw = UIU.showPasswordDialog(parent);
		if (pw == null)
			return null;

		byte[] xml = null;
		// The finally block below shuts down this transformer's job manager on every path, whether
		// reading succeeds or fails.
		final WzdTransformer wt = withProviders(WzdTransformer.getKeychainOpening(new EWFile(f), crypto.getCiphers(WzdException.class)));
		// Only the Pass wrapper is closed here; pw is not cleared on success and becomes the
		// keychain's stored passphrase, so later saves do not ask for it again.
		try (Pass pass = Pass.mkpass(pw)) {
			wt.setPassphrases(new Pass[] { pass });
			try (InputStream in = wt.createInputStream()) {
				// A null stream leaves xml null, and that is reported below as a failure to open,
				// together with the transformer's collected errors.
				if (in != null)
					xml = in.readAllBytes();
			}
		} catch (Exception e) {
			LOGGER.warn("Reading keychain {} failed", f, e);
			wt.getErrors().add(e.toString());
		} finally {
			wt.getJobManager().shutdownNow();
		}
		if (xml == null) {
			// The typed passphrase is cleared before the failure is reported.
			Arrays.fill(pw, '\0');
			InformInquire.informErrorText("Keychain Error", "Could not open the keychain file '%s'.##%s",
					f, String.join("##", wt.getErrors()));
			return null;
		}

		// parse reports its own errors to the user, so a null result here only needs the
		// passphrase cleared.
		final Keychain kc = parse(xml, f, parent);
		if (kc == null) {
			Arrays.fill(pw, '\0');
			return null;
		}
		kc.file = f;
		// Keeping the passphrase lets save encrypt again without asking; close clears it.
		kc.pass = pw;
		// Unlike create and import, this does not show the dialog; the caller receives the name
		// and can ask for the dialog by that name.
		add(kc);
		return kc.name;
	}

	/** Loads a keychain exported as XML; it stays unsaved until saved as a .wzk file. */
	public void importKeychain(JFrame parent, File xmlFile) {
		final byte[] xml;
		try {
			xml = Files.readAllBytes(xmlFile.toPath());
		} catch (Exception e) {
			LOGGER.warn("Reading {} failed", xmlFile, e);
			InformInquire.informErrorText("Import Error", "Could not read '%s':  %s", xmlFile, e.getMessage());
			return;
		}
		final Keychain kc = parse(xml, xmlFile, parent);
		if (kc == null)
			return;
		// Imported XML has no .wzk file or passphrase yet, so it counts as unsaved until its first
		// save.
		kc.dirty = true;
		addAndShow(kc);
	}

	/** Re-reads keychain_show_passphrases and redraws the passphrases of every keychain tree. */
	public void validateKeychainDialogs() {
		showPassphrases = Boolean.TRUE.equals(ConfigManager.getPreferences().getAsBoolean("keychain_show_passphrases"));
		// The flag changes immediately, but the trees are refreshed on the event thread by telling
		// each model that all its passphrase nodes changed, so the views redraw them.
		SwingUtilities.invokeLater(() -> {
			for (Keychain kc : keychains) {
				// For a group with three passphrases this builds the indices {0, 1, 2}; an empty
				// group gives an empty array.
				final int[] all = new int[kc.passphrases.getChildCount()];
				for (int i = 0; i < all.length; ++i)
					all[i] = i;
				kc.model.nodesChanged(kc.passphrases, all);
			}
		});
	}

	/** On quit: offers to save each keychain with unsaved changes. */
	public void checkUnsavedKeychains() {
		// The loop walks over a copy of the list. save asks for a file and passphrase only when
		// they are missing, and if the user declines either one, that keychain stays unsaved.
		for (Keychain kc : new ArrayList<>(keychains))
			if (kc.dirty && JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(kc.owner,
					String.format("The keychain '%s' has unsaved changes.  Save it now?", kc.name),
					"Unsaved Keychain", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
				save(kc, kc.owner);
	}

	//{ Package-level operations of the keychain dialog

	/** Saves to the keychain's .wzk file, asking for the file and passphrase the first time. */
	boolean save(Keychain kc, Component parent) {
		File f = kc.file;
		// Only a keychain without a file asks for one; later saves overwrite kc.file.
		if (f == null) {
			final SafeFileChooser chooser = SafeFileChooser.keychains();
			chooser.setSafeSelectedFile(kc.name);
			if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
				return false;
			f = chooser.getSafeSelectedFile().getAbsoluteFile();
		}
		if (kc.pass == null) {
			final char[] p1 = UIU.showPasswordDialog(parent);
			if (p1 == null)
				return false;
			JOptionPane.showMessageDialog(parent, "Please enter the same passphrase again.", "Confirm Passphrase",
					JOptionPane.INFORMATION_MESSAGE);
			final char[] p2 = UIU.showPasswordDialog(parent);
			// The second entry must equal the first, and the first must not be empty. On a
			// mismatch both arrays are cleared; on a match only the second is cleared, and the
			// first is kept as kc.pass.
			final boolean same = p2 != null && p1.length > 0 && Arrays.equals(p1, p2);
			if (p2 != null)
				Arrays.fill(p2, '\0');
			if (!same) {
				Arrays.fill(p1, '\0');
				InformInquire.informErrorText("Keychain Error",
						"The passphrases were empty or did not match; the keychain was not saved.");
				return false;
			}
			kc.pass = p1;
		}

		// The passphrase is stretched with the transformer's stretch bundle before writing, and
		// the job manager is shut down on every path, as when opening.
		final WzdTransformer wt = withProviders(WzdTransformer.getKeychainSaving(f, crypto.getCiphers(WzdException.class)));
		boolean ok = false;
		try (Pass pass = Pass.mkpass(kc.pass)) {
			pass.startStretching(wt.getStretchBundle());
			wt.setPassphrases(new Pass[] { pass });
			final byte[] xml = kc.toXML();
			try (OutputStream out = wt.createOutputStream()) {
				if (out != null) {
					out.write(xml);
					// ok becomes true only after the whole XML has been written; a null stream
					// leaves it false, and that is reported as a failure.
					ok = true;
				}
			}
		} catch (Exception e) {
			LOGGER.warn("Saving keychain {} to {} failed", kc.name, f, e);
			wt.getErrors().add(e.toString());
			ok = false;
		} finally {
			wt.getJobManager().shutdownNow();
		}
		if (!ok) {
			InformInquire.informErrorText("Keychain Error", "Could not save the keychain '%s' to '%s'.##%s",
					kc.name, f, String.join("##", wt.getErrors()));
			return false;
		}
		LOGGER.info("Saved keychain '{}' to {}", kc.name, f);
		// kc.file and the dirty flag change only after a successful write, so a failed first save
		// asks for a file again next time.
		kc.file = f;
		kc.setDirty(false);
		return true;
	}

	void exportXML(Keychain kc, Component parent) {
		// The user must accept the warning first, because the written file is the same XML that
		// save encrypts.
		if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(parent,
				"The exported XML file holds the passphrases and certificates unencrypted.  Continue?",
				"Export Keychain", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE))
			return;
		final SafeFileChooser chooser = SafeFileChooser.xml();
		chooser.setSafeSelectedFile(kc.name);
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
			return;
		final File f = chooser.getSafeSelectedFile();
		try {
			// Writes the XML unencrypted and changes neither kc.file nor the dirty flag.
			Files.write(f.toPath(), kc.toXML());
			LOGGER.info("Exported keychain '{}' to {}", kc.name, f);
		} catch (Exception e) {
			LOGGER.warn("Exporting keychain {} failed", kc.name, e);
			InformInquire.informErrorText("Export Error", "Could not write '%s':  %s", f, e.getMessage());
		}
	}

	void rename(Keychain kc, Component parent) {
		String name = (String) JOptionPane.showInputDialog(parent, "New name of the keychain", "Rename Keychain",
				JOptionPane.QUESTION_MESSAGE, null, null, kc.name);
		// Cancel, a blank entry or the unchanged name does nothing; the input is trimmed before
		// these checks.
		if (name == null || (name = name.trim()).isEmpty() || name.equals(kc.name))
			return;
		if (find(name) != null) {
			InformInquire.informErrorText("Keychain Error", "A keychain named '%s' is already open.", name);
			return;
		}
		final String old = kc.name;
		kc.name = name;
		// The tree shows the root's user object as the keychain's name, so the root is updated and
		// the model notified together with kc.name.
		kc.root.setUserObject(name);
		kc.model.nodeChanged(kc.root);
		kc.setDirty(true);
		pcs.firePropertyChange("keychain name", old, name);
	}

	void close(Keychain kc, Component parent) {
		if (kc.dirty) {
			final int r = JOptionPane.showConfirmDialog(parent,
					String.format("The keychain '%s' has unsaved changes.  Save it before closing?", kc.name),
					"Close Keychain", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			// Answering No discards the changes and closes the keychain. Cancel, closing the
			// prompt, or a Yes whose save fails or is cancelled keeps it open.
			if (r == JOptionPane.CANCEL_OPTION || r == JOptionPane.CLOSED_OPTION
					|| (r == JOptionPane.YES_OPTION && !save(kc, parent)))
				return;
		}
		final int old = keychains.size();
		keychains.remove(kc);
		if (kc.dialog != null)
			kc.dialog.dispose();
		// The stored passphrase is cleared once the keychain has left the list.
		if (kc.pass != null)
			Arrays.fill(kc.pass, '\0');
		pcs.firePropertyChange("num keychains", old, keychains.size());
	}

	//}

	private WzdTransformer withProviders(WzdTransformer wt) {
		// Every transformer here, for opening or saving, uses the same crypto source for random
		// numbers, digests and key utilities.
		wt.setSecureRandomProvider(crypto);
		wt.setMessageDigestProvider(crypto);
		wt.setKeyUtilitiesProvider(crypto.keyUtils());
		return wt;
	}

	private Keychain find(String name) {
		for (Keychain kc : keychains)
			if (kc.name.equals(name))
				return kc;
		return null;
	}

	private void add(Keychain kc) {
		final int old = keychains.size();
		keychains.add(kc);
		// Reports the old and new counts, so adding to two open keychains fires 2 → 3.
		pcs.firePropertyChange("num keychains", old, keychains.size());
	}

	private void addAndShow(Keychain kc) {
		add(kc);
		// The dialog is found by the keychain's name, so the keychain must be in the list first.
		getKeychainManagerDialog(kc.name).setVisible(true);
	}

	/**
	 * Reads the XML layout written by {@link Keychain#toXML()}. A name already in use gets a
	 * number appended. Reports a failure to the user and returns null.
	 */
	private Keychain parse(byte[] xml, File source, Component parent) {
		try {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// These settings turn off external entities, external DTD loading and XInclude, so
			// only the given bytes are parsed.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			final Element top = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
			if (!"keychain".equals(top.getTagName()))
				throw new IllegalArgumentException("the document is not a keychain");

			String name = top.getAttribute("name").trim();
			if (name.isEmpty())
				name = source.getName().replaceFirst("\\.[^.]*$", "");
			final String base = name;
			// A name already in use gets a counter from 2 upward: if "Work" and "Work (2)" are
			// open, this keychain becomes "Work (3)".
			for (int i = 2; find(name) != null; ++i)
				name = base + " (" + i + ")";

			final Keychain kc = new Keychain(name, parent);
			// getElementsByTagName finds matches at any depth in document order, so entries are
			// added in the order toXML wrote them.
			NodeList nl = top.getElementsByTagName("passphrase");
			for (int i = 0; i < nl.getLength(); ++i) {
				final Element e = (Element) nl.item(i);
				kc.add(new KeychainPassphrase(e.getAttribute("label"), e.getTextContent()));
			}
			nl = top.getElementsByTagName("certificate");
			for (int i = 0; i < nl.getLength(); ++i) {
				final Element e = (Element) nl.item(i);
				kc.add(new KeychainCert(e.getAttribute("alias"),
						CertUtils.loadCert().from(Base64.getMimeDecoder().decode(e.getTextContent().trim()))));
			}
			LOGGER.info("Loaded keychain '{}' from {}", name, source);
			return kc;
		} catch (Exception e) {
			LOGGER.warn("Parsing keychain from {} failed", source, e);
			InformInquire.informErrorText("Keychain Error", "The contents of '%s' are not a readable keychain:  %s",
					source, e.getMessage());
			return null;
		}
	}

	/** One open keychain; its tree holds a "Passphrases" and a "Certificates" group under the root. */
	static final class Keychain {
		String name;
		File file;
		/**
		 * The passphrase is set when the keychain is opened from a file or saved for the first
		 * time, and cleared on close; null makes save ask for one.
		 */
		char[] pass;
		boolean dirty;
		final Window owner;
		KeychainDialog dialog;
		final DefaultMutableTreeNode root, passphrases, certificates;
		final DefaultTreeModel model;

		Keychain(String name, Component parent) {
			this.name = name;
			// A parent that is not a window is replaced by its enclosing window, which then owns
			// the dialog and the quit-time prompts.
			owner = parent instanceof Window ? (Window) parent
					: parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
			root = new DefaultMutableTreeNode(name);
			passphrases = new DefaultMutableTreeNode("Passphrases");
			certificates = new DefaultMutableTreeNode("Certificates");
			root.add(passphrases);
			root.add(certificates);
			// With asksAllowsChildren set, entry nodes created with allowsChildren false appear as
			// leaves, while empty groups still appear as folders.
			model = new DefaultTreeModel(root, true);
		}

		void add(KeychainNodeObject o) {
			final DefaultMutableTreeNode group =
					o.getNodeType() == KeychainNodeObject.NodeType.PASSPHRASE ? passphrases : certificates;
			// The entry is appended at the end of its group, and the model is notified so open
			// trees show it at once.
			model.insertNodeInto(new DefaultMutableTreeNode(o, false), group, group.getChildCount());
		}

		void setDirty(boolean d) {
			dirty = d;
			if (dialog != null)
				dialog.updateTitle();
		}

		/**
		 * Writes passphrases and then certificates in tree order, the layout parse reads. Each
		 * certificate is written as its encoded bytes in Base64 without line breaks.
		 */
		byte[] toXML() throws Exception {
			final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			final Element top = doc.createElement("keychain");
			top.setAttribute("name", name);
			doc.appendChild(top);
			for (int i = 0; i < passphrases.getChildCount(); ++i) {
				final KeychainPassphrase p = (KeychainPassphrase) ((DefaultMutableTreeNode) passphrases.getChildAt(i)).getUserObject();
				final Element e = doc.createElement("passphrase");
				e.setAttribute("label", p.getLabel());
				e.setTextContent(p.getPassphrase());
				top.appendChild(e);
			}
			for (int i = 0; i < certificates.getChildCount(); ++i) {
				final KeychainCert c = (KeychainCert) ((DefaultMutableTreeNode) certificates.getChildAt(i)).getUserObject();
				final Element e = doc.createElement("certificate");
				e.setAttribute("alias", c.getLabel());
				e.setTextContent(Base64.getEncoder().encodeToString(c.getCertificate().getEncoded()));
				top.appendChild(e);
			}
			final Transformer t = TransformerFactory.newInstance().newTransformer();
			// The output is indented UTF-8; save encrypts these bytes, and export writes them
			// unchanged.
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			t.transform(new DOMSource(doc), new StreamResult(bos));
			return bos.toByteArray();
		}
	}
}
