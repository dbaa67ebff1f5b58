/*
 * Shows help pages from a bundle in a non-modal browser window with Home, Back and Forward buttons
 * and keyboard shortcuts. Navigation runs through doGo, which records the current page on a back
 * deque and clears the forward deque. doGoBack and doGoForward move pages between the two deques
 * through push and pop. Each deque is stored on its own Action under the "ew.stack" key, so push
 * and pop reach the right deque and toggle its button from the Action alone. Closing hides the
 * window and resets it to the home page with empty history.
 */
package mivelia.ui;

import mivelia.ui.bits.WzdHTMLPane;
import mivelia.wizard.ActionManager;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.GuiMode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class HelpDialog extends JDialog {

	/**
	 * Sentinel for "no page": getPage returns it instead of null so sameFile calls never get null,
	 * push stores it for a null page, and pop turns it back into null.
	 */
	private static final URL NULLURL;
	static {
		try {
			// a url that will not match any "real" page set by us
			NULLURL = new URL("https://www.tens.af.mil/placeholder");
		} catch(MalformedURLException e) {
			// The URL is a constant, so failing here stops class initialization rather than
			// leaving the sentinel unset.
			throw new Error(e);
		}
	}

	private final Deque<URL> backStack;
	private final Deque<URL> nextStack;
	private final WzdHTMLPane html;
	private final Action backAction, nextAction;
	private final Action homeAction;
	private final Action closeAction;

	// url to home page
	private final URL home;

	/**
	 * helpHome must not be null, while helpStyle may be null to skip the extra style sheet. The
	 * IOException comes from loading the home page.
	 */
	public HelpDialog(JFrame parent, URL helpHome, URL helpStyle) throws IOException {
		super(parent, "Encryption Wizard Help");
		setLayout(new BorderLayout());
		((JComponent)getContentPane()).setDoubleBuffered(true);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		home = Objects.requireNonNull(helpHome, "null home help file");

		// keep stacks of back/next pages
		nextStack = new ArrayDeque<>();
		backStack = new ArrayDeque<>();

		final KeyStroke ksQ = KeyStroke.getKeyStroke(KeyEvent.VK_Q, 0);
		final KeyStroke ksESC = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		final KeyStroke ksHome = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.ALT_DOWN_MASK);

		ActionManager am = ActionManager.getManager("GuiMode");
		//
		// home
		homeAction = am.register("helpHome", "Home", (ActionManager.Act<GuiMode>) (e, ctx) -> {
			try {
				doGo(home);
			} catch(IOException e2) {
				// linked files in jar, shouldn't happen
			}
		}, KeyEvent.VK_HOME, null);
		// Starts disabled because the first page shown is home; doGo and the back and forward
		// moves re-enable it away from home.
		homeAction.setEnabled(false);
		homeAction.putValue(Action.SHORT_DESCRIPTION, "Go to Help index");
		homeAction.putValue(Action.SMALL_ICON, UIU.loadImageIcon("g_home.png"));
		//
		// back
		backAction = am.register("helpBack", "Back", (ActionManager.Act<GuiMode>) (e, ctx) -> {
				doGoBack();
			}, 0, null);
		backAction.setEnabled(false);
		backAction.putValue(Action.SHORT_DESCRIPTION, "Go back one page");
		backAction.putValue(Action.SMALL_ICON, UIU.loadImageIcon("g_back.png"));
		// push and pop find this deque through this value.
		backAction.putValue("ew.stack", backStack);
		//
		// next
		nextAction = am.register("helpNext", "Forward", (ActionManager.Act<GuiMode>) (e, ctx) -> {
				doGoForward();
			}, 0, null);
		nextAction.setEnabled(false);
		nextAction.putValue(Action.SHORT_DESCRIPTION, "Go forward one page");
		nextAction.putValue(Action.SMALL_ICON, UIU.loadImageIcon("g_forward.png"));
		nextAction.putValue("ew.stack", nextStack);
		//
		// close dialog
		closeAction = new AbstractAction("Close Help Windowq") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// reset help bundle
				try {
					setVisible(false);
					html.setPage(home);
					backAction.setEnabled(false);
					backStack.clear();
					nextAction.setEnabled(false);
					nextStack.clear();
				} catch(IOException excp) {
					// never
				}
			}
		};


		// Overridden so that a pane with no page reports NULLURL instead of null.
		html = new WzdHTMLPane() {
				@Override
				public URL getPage() {
					URL u = super.getPage();
					return (u != null) ? u : NULLURL;
				}
		};
		if( helpStyle != null ) {
			html.accessStyleSheet().importStyleSheet(helpStyle);
		}


		// Set directly rather than through doGo, so the first page leaves no back entry.
		html.setPage(helpHome);

		// toolbar
		JToolBar navBar = new JToolBar();
		navBar.setRollover(true);
		navBar.setFloatable(false);
		navBar.add(homeAction);
		navBar.add(backAction);
		navBar.add(nextAction);
		JLabel closeTip = UIU.newHTMLLabel("press "
				+ UIU.textForKS(ksHome) + " for index, " + UIU.textForKS(ksQ)
				+" or "+UIU.textForKS(ksESC)+" to close this window");
		closeTip.setForeground(Color.LIGHT_GRAY);
		closeTip.setFont(closeTip.getFont().deriveFont(Font.ITALIC));
		// try to span the scrollpane
		closeTip.setIcon(UIU.mkEmptyIcon(10, 10));
		closeTip.setHorizontalTextPosition(SwingConstants.LEADING);

		// same color as document background
		JPanel p = new JPanel(new BorderLayout());
		p.setBackground(html.getBackground());
		p.add(navBar, BorderLayout.CENTER);
		p.add(closeTip, BorderLayout.EAST);
		JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
		sep.setUI(new BasicSeparatorUI());
		p.add(sep, BorderLayout.SOUTH);

		add(p, BorderLayout.NORTH);

		// click handler
		WzdHTMLPane.CallbackURI callbackJAR = (uri) -> {
			try {
				doGo(uri.toURL());
				return true;
			} catch(IOException e) {
				EncryptionWizard.logFailure("Error accessing help page", e);
				return false;
			}
		};
		html.addClickHandler(home.getProtocol(), callbackJAR);

		// keep editor with as little chrome as possible
		html.setBorder( BorderFactory.createEmptyBorder() );
		setBackground(html.getBackground());

		// put our viewer in a scrollpane
		JScrollPane jsp = new JScrollPane(html);
		jsp.setBorder(null);
		add(jsp, BorderLayout.CENTER);


		setPreferredSize(new Dimension(600, 680));
		pack();
		setLocationByPlatform(true);

		// keybindings
		JLayeredPane lp = getLayeredPane();
		// WHEN_IN_FOCUSED_WINDOW makes these keys work wherever focus is inside the dialog.
		InputMap im = lp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am2 = lp.getActionMap();
		im.put(ksESC, "closeAction");
		im.put(ksQ, "closeAction");
		im.put(ksHome, "homeAction");
		am2.put("homeAction", homeAction);
		am2.put("closeAction", closeAction);
	}



	public void goHelp(URI helppage) {
		if( !helppage.getScheme().equals("help") ) {
			return;
		}
		// must build in-dialog url, may or may not include frag
		String path = helppage.getSchemeSpecificPart();

		// there may be extra leading /
		while (path.charAt(0) == '/')
			path = path.substring(1);

		String frag = helppage.getFragment();
		if( frag != null ) {
			frag = "#"+frag;
		} else {
			frag = "";
		}
		goHelpPage(path+frag);
	}

	// base file name (maybe including an anchor) of a page in the bundle, without leading slash
	public void goHelpPage(String pageSpec) {
		try {
			// Resolved against home, so the page name replaces the last path segment, e.g. a home
			// of .../help/index.html with intro.html gives .../help/intro.html.
			doGo(new URL(home, pageSpec));
		} catch(IOException e) {
			// linked files in jar, shouldn't happen
			EncryptionWizard.logFailure("Error accessing help target", e);
		}
	}


	/**
	 * A null page is stored as NULLURL, and the button is enabled because its deque now has an
	 * entry.
	 */
	private void push(Action which, URL what) {
		Deque<URL> s = (Deque<URL>) which.getValue("ew.stack");
		if( what == null ) {
			what = NULLURL;
		}
		s.addFirst(what);
		which.setEnabled(true);
	}

	private URL pop(Action which) {
		Deque<URL> s = (Deque<URL>) which.getValue("ew.stack");
		URL dq;
		// pollFirst gives null on an empty deque, and a NULLURL entry is also turned back into
		// null. The button stays enabled only while entries remain.
		if( (dq = s.pollFirst()) != null ) {
			if( dq.sameFile(HelpDialog.NULLURL) ) {
				dq = null;
			}
		}
		which.setEnabled(!s.isEmpty());
		return dq;
	}



	// send editor to new page, add to back stack
	private void doGo(URL page) throws IOException {
		// sameFile ignores the fragment, so a link to another anchor of the current page returns
		// here without adding a history entry.
		if( html.getPage().sameFile(Objects.requireNonNull(page, "null URL argument to doGo")) ) {
			return;
		}
		// The page being left goes on the back deque. Forward history is then dropped because it
		// no longer follows from the new page.
		push(backAction, html.getPage());
		// and kill any "next" stacks
		nextStack.clear();
		nextAction.setEnabled(false);

		// make sure "home" is clicky
		homeAction.setEnabled(!home.sameFile(page));

		html.setPage(page);
	}


	private void doGoBack() {
		// The current page is read before setPage replaces it, then pushed on the forward deque so
		// Forward can return to it. Home is rechecked against the page actually shown.
		if( backStack.isEmpty() ) {
			return;
		}
		URL tmp = html.getPage();
		try {
			html.setPage(pop(backAction));
			push(nextAction, tmp);
			homeAction.setEnabled(!home.sameFile(html.getPage()));
		} catch(IOException e) {
			// linked files in jar, shouldn't happen
		}
	}


	/**
	 * Mirror of doGoBack with the two deques swapped.
	 */
	private void doGoForward() {
		if( nextStack.isEmpty() ) {
			return;
		}
		URL tmp = html.getPage();
		try {
			html.setPage(pop(nextAction));
			push(backAction, tmp);
			homeAction.setEnabled(!home.sameFile(html.getPage()));
		} catch(IOException e) {
			// linked files in jar, shouldn't happen
		}
	}



}
