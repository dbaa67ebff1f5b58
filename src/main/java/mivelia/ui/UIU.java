package mivelia.ui;

import mivelia.Constants;
import mivelia.Log;
import mivelia.ui.bits.SafeIconWrapper;
import mivelia.util.FileUtils;
import mivelia.util.SysUtils;
import mivelia.util.task.Job;
import mivelia.util.task.Jobs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.plaf.basic.BasicMenuItemUI;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import org.slf4j.Logger;

/**
 * Miscellaneous utilities for handling the GUI parts of Swing/AWT.
 */
public final class UIU {

	/**
	 * Standardized UI colors, mainly for use in HTML.
	 */
	public static class Colors {

		public static final Color STANDARD_MAIN_BG = Color.WHITE;

		/**
		 * This reads UIDEFS while the class initializes, so Colors must first be touched after
		 * initSwingUI has assigned it. Earlier use fails class initialization with a
		 * NullPointerException.
		 */
		public static final Color STANDARD_SUB_BG =
				UIDEFS.getColor("Label.background", Locale.ENGLISH);

		public static final Color FILE_FULLPATH_PREFIX = Color.GREEN.darker().darker();

		public static final Color ENCRYPTED_FILE = new Color(0, 0, 220);

		public static final Color DIRECTORY = Color.DARK_GRAY;

		public static final Color LIGHT_BLUE = new Color(173, 216, 230);

		public static final Color USAF_BLUE = new Color(0, 48, 143);
		public static final Color RR_RED = new Color(175, 30, 45);

		/**
		 * @return The color as a lowercase "rrggbb" hex string.
		 */
		public static String hex(Color color) {
			// Example: USAF_BLUE (0, 48, 143) gives "00308f". Alpha is dropped.
			return String.format("%02x%02x%02x", color.getRed(), color.getGreen(),
					color.getBlue());
		}
	}

	private static final Logger LOGGER = Log.getFor(Log.Cat.GENERAL, "GUI Utilities");

	private static UIDefaults UIDEFS = null;

	/**
	 * Every cache from mkDialogCache shares this map, each under its own key prefix.
	 */
	private static final Map<String, JDialog> DCACHE = new HashMap<String, JDialog>(3, 0.9f);

	/**
	 * Only resizeIcon reads this. It is set only for the Windows look-and-feel on a JRE before 9.
	 */
	private static boolean WINDOWS_SHIFT_ICONS = false;

	/**
	 * Set up the look-and-feel and our {@link UIDefaults} tweaks, and start background jobs which
	 * prefetch icon resources. The background job framework must be running beforehand.
	 * 
	 * @param laf The look-and-feel to adopt: <code>nimbus</code> or <code>system</code>; any
	 *            other value uses the system look-and-feel.
	 * @throws ClassNotFoundException When the class for the chosen look-and-feel could not be
	 *         loaded or is unsupported.
	 * @throws InstantiationException When the class for the chosen look-and-feel could not be
	 *         instantiated.
	 * @throws IllegalAccessException When the class for the chosen look-and-feel could not be
	 *         accessed.
	 */
	public static void initSwingUI(String laf)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		String LafClassName = null;
		// Switching on a null string throws NullPointerException, so laf must be non-null.
		switch (laf) {
			case "nimbus":
				// The break leaves only this loop; the null check below handles a missing Nimbus.
				for (final UIManager.LookAndFeelInfo local : UIManager.getInstalledLookAndFeels()) {
					if ("Nimbus".equals(local.getName())) {
						LafClassName = local.getClassName();
						break;
					}
				}
				if (LafClassName == null) {
					LOGGER.warn("The Nimbus L&F is not installed.");
					LafClassName = UIManager.getSystemLookAndFeelClassName();
				}
				break;
			case "system":
			default:
				LafClassName = UIManager.getSystemLookAndFeelClassName();
				break;
		}
		try {
			LOGGER.trace("Setting LAF {}", LafClassName);
			// The unsupported case is folded into ClassNotFoundException to fit the declared
			// exceptions. The other failures of this overload propagate as they are.
			UIManager.setLookAndFeel(LafClassName);
		} catch (UnsupportedLookAndFeelException ex) {
			LOGGER.warn("The L&F '{}' is not supported.", LafClassName);
			throw new ClassNotFoundException("Unsupported look-and-feel", ex);
		}
		// This is fetched after setLookAndFeel because the defaults table belongs to the
		// look-and-feel just installed.
		UIDEFS = UIManager.getDefaults();
		if (LafClassName.equals("javax.swing.plaf.metal.MetalLookAndFeel")) {
			UIDEFS.put("swing.boldMetal", Boolean.FALSE);
		} else if (LafClassName.equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
			// shifted icons are only needed before Java 9
			WINDOWS_SHIFT_ICONS = Constants.JRE_VERSION[0] < 9;
		}

		UIDEFS.put("OptionPane.sameSizeButtons", Boolean.TRUE);

		UIDEFS.put("MenuItem.disabledAreNavigable", Boolean.FALSE);

		// give text panes and areas the same background as labels
		final Color bg = UIDEFS.getColor("Label.background", Locale.ENGLISH);
		if (bg != null) {
			// ColorUIResource marks these as look-and-feel defaults, so components whose colors
			// were set explicitly keep them.
			UIDEFS.put("TextPane.background", new ColorUIResource(bg));
			UIDEFS.put("TextPane.inactiveBackground", new ColorUIResource(bg));
			UIDEFS.put("TextArea.background", new ColorUIResource(bg));
			UIDEFS.put("TextArea.inactiveBackground", new ColorUIResource(bg));
		}
		UIDEFS.put("ToolTip.background", new ColorUIResource(Colors.LIGHT_BLUE));
		UIDEFS.put("ToolTip.border", BorderFactory.createLineBorder(Color.BLACK, 1, true));

		// fallbacks for fonts which cannot display the Unicode forms
		String strApproxEq = "~";
		String strElipsis = "...";

		final Font def = UIDEFS.getFont("Label.font", Locale.ENGLISH);
		if (def != null) {
			// The float argument selects the size overload of deriveFont, so 12pt becomes 13pt.
			// The int overload used in boldface sets the style instead.
			final Font f = def.deriveFont(def.getSize2D() + 1); // one point larger
			UIDEFS.put("TextPane.font", f);
			UIDEFS.put("TextArea.font", f);

			LOGGER.debug("Testing font '{}' for odd Unicode sequence support", f);
			// canDisplay takes a code point. Both characters lie in the Basic Multilingual Plane,
			// so the char cast below loses nothing.
			if (f.canDisplay(0x2248)) { // almost equal to
				strApproxEq = String.valueOf((char) 0x2248);
			}
			if (f.canDisplay(0x2026)) { // horizontal ellipsis
				strElipsis = String.valueOf((char) 0x2026);
			}
		}

		// Other code reads these two keys by name and gets either the Unicode character or its
		// ASCII fallback.
		UIDEFS.put("MIVELIA.StrApproxEqual", strApproxEq);
		UIDEFS.put("MIVELIA.StrEllipsis", strElipsis);

		// small question icon, plus a resized warning icon as the job's result
		Jobs.primary().work("guiutils tinybangs", self -> {
			self.priority(1);
			// The job's name and its Icon result are what iconQuestion looks up. The question icon
			// reaches callers only through ICON_QUESTION.
			Icon t = UIDEFS.getIcon("OptionPane.questionIcon", Locale.ENGLISH);
			if (t != null) {
				t = resizeIcon(t, 12, 12, false, "question");
			}
			ICON_QUESTION = t;

			t = UIDEFS.getIcon("OptionPane.warningIcon", Locale.ENGLISH);
			if (t != null) {
				t = resizeIcon(t, 24, 24, false, "warning bang icon");
			}

			// The job's result is the resized warning icon, not the question icon.
			return t;
		}, null);

		// multi-image application icon, decoded via ICODecoder loaded from our own JAR
		Jobs.primary().work("guiutils icons", new Callable<List<BufferedImage>>() {
			@Override
			public List<BufferedImage> call() throws Exception {
				// This lowers the priority of whichever thread runs this job.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				List<BufferedImage> ret = null;
				try {
					InputStream sEIIS = null;
					try {
						// A missing resource becomes a NullPointerException here. It is logged,
						// and sEIIS stays null so decoding is skipped.
						sEIIS = Objects.requireNonNull(SysUtils.getEWStream("res/images/icon"),
								"multi-image icon not found in the JAR file");
						LOGGER.trace("multi-image icon stream loading");
					} catch (Throwable ex) {
						LOGGER.error("Failed to find EW multi-image icon, {}", Log.d(ex));
						LOGGER.error("error continues", ex);
					}
					if (sEIIS != null) try {
						// The decoder class is reached reflectively through a loader on the
						// application's own JAR. That loader is closed once read returns or fails.
						try (URLClassLoader sEICL = SysUtils.ownJARLoader()) {
							LOGGER.trace("sEI classloader active");
							Class<?> c = sEICL.loadClass("net.sf.image4j.codec.ico.ICODecoder");
							LOGGER.trace("sEI class properly loaded");
							Method m = c.getDeclaredMethod("read", InputStream.class);
							LOGGER.trace("sEI found replacement parsing method");
							ret = (List<BufferedImage>) m.invoke(null, sEIIS);
							LOGGER.trace("sEI finished reading {} images", ret.size());
						} finally {
							LOGGER.trace("sEI classloader post-close");
						}
					} catch (Throwable ex) {
						LOGGER.error("Failed to read EW multi-image icon, {}", Log.d(ex));
						LOGGER.error("error continues", ex);
					} finally {
						try {
							sEIIS.close();
						} catch (Exception ex) {
							LOGGER.warn("Failed to close EW multi-image icon stream, {}", Log.d(ex));
						}
					}
				} finally {
					// never hand back null
					if (ret == null) {
						// Any failure above leaves an empty list, so getEWIcons can iterate the
						// result without a null check.
						ret = Collections.emptyList();
					}
				}
				// The guard avoids building the argument arrays when trace logging is off.
				if (LOGGER.isTraceEnabled()) {
					for (BufferedImage tempimg : ret) {
						LOGGER.trace("{} bits-per-pixel color, {} width, {} height",
								new Object[] { tempimg.getColorModel().getPixelSize(),
										tempimg.getWidth(), tempimg.getHeight() });
					}
				}
				return ret;
			}
		}, null);

		final ToolTipManager TTMI = ToolTipManager.sharedInstance();
		TTMI.setInitialDelay(500); // half a second
		// 5000 ms, so a tooltip stays up for five seconds.
		TTMI.setDismissDelay(5000);
	}

	private static Icon ICON_QUESTION = null;

	/**
	 * Fetch the look-and-feel's question icon at a small size.
	 * 
	 * @return The icon, or <code>null</code> if it cannot be loaded.
	 */
	public static Icon iconQuestion() {
		if (ICON_QUESTION == null) {
			// wait briefly for the background job that fills it in
			Job j = Jobs.lookup("guiutils tinybangs", Icon.class);
			// This is null when initSwingUI has not started the job. The name and result type must
			// match the job started there.
			if (j == null) return null; // missing job
			try {
				// This waits at most five seconds. On timeout, interruption or failure the field
				// may still be null, and it is returned as is.
				j.get(5L, TimeUnit.SECONDS);
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				; // return whatever is available
			}

		}
		return ICON_QUESTION;
	}

	/**
	 * Create a JLabel with a question icon showing the specified <code>htmldesc</code> as its
	 * tooltip.
	 * 
	 * @param htmldesc Text, optionally containing HTML markup, for the tooltip.
	 * @return The label.
	 */
	public static JLabel iconQuestionHover(final String htmldesc) {
		JLabel ret = new JLabel(iconQuestion());
		// htmldesc is inserted without escaping, so any '<' or '&' meant as plain text is read as
		// markup.
		ret.setToolTipText("<html>" + htmldesc + "</html>");
		return ret;
	}

	public static void indicateErrorOn(Component fault) {
		LookAndFeel laf = UIManager.getLookAndFeel();
		if (laf != null) {
			// The focus owner may itself be null. provideErrorFeedback accepts null for errors not
			// tied to a component.
			if (fault == null) {
				// fall back to the current focus owner
				fault = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			}
			laf.provideErrorFeedback(fault);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * Text, icon, and mnemonic of the standard option pane buttons, taken from the
	 * {@link UIDefaults}.
	 * 
	 * @see #NO
	 * @see #YES
	 * @see #OK
	 * @see #CANCEL
	 */
	public static class OptionButton {

		/**
		 * Static fields initialize in text order, so these four are built before CLICK_THRESH and
		 * FONT exist. The constructor must not read those two.
		 */
		public static final OptionButton OK = new OptionButton("ok");
		public static final OptionButton CANCEL = new OptionButton("cancel");
		public static final OptionButton YES = new OptionButton("yes");
		public static final OptionButton NO = new OptionButton("no");

		/**
		 * Like Colors, this class reads UIDEFS in its static initializer, so initSwingUI must run
		 * first. UIDefaults.getInt yields 0 when the key is absent or not an Integer, which sets
		 * no click threshold.
		 */
		private static final long CLICK_THRESH = UIDEFS.getInt("OptionPane.buttonClickThreshhold");

		private static final Font FONT = UIDEFS.getFont("OptionPane.buttonFont");

		private final String text;
		private final Icon icon;
		private final int mnemonic; // see JButton.setMnemonic(int)

		public static final void applyGlobalDefaults(JButton button) {
			button.setMultiClickThreshhold(CLICK_THRESH);
			if (FONT != null) {
				button.setFont(FONT);
			}
		}

		/**
		 * Construct a new <code>OptionButton</code> from the "OptionPane." defaults for a name.
		 * The text falls back to the upper-cased name.
		 */
		private OptionButton(String name) {
			// Example: name "ok" reads "OptionPane.okButtonText" and falls back to "OK".
			// Locale.ROOT keeps the upper-casing independent of the default locale.
			String textT = UIDEFS.getString("OptionPane." + name + "ButtonText");
			if (textT == null) {
				textT = name.toUpperCase(Locale.ROOT);
			}
			text = textT;
			icon = UIDEFS.getIcon("OptionPane." + name + "Icon");
			final String mneStr = UIDEFS.getString("OptionPane." + name + "ButtonMnemonic");
			int mne = 0;
			try {
				if (mneStr != null) {
					// The mnemonic is stored as a decimal key code string, not as a character.
					mne = Integer.parseInt(mneStr);
				}
			} catch (final NumberFormatException nfe) {
				LOGGER.warn("ButtonMnemonic for {} non-null but non-numeric:  {}", name, mneStr);
			} finally {
				// The finally assigns the final field exactly once on both the parsed and the
				// failed path. A failure leaves 0.
				mnemonic = mne;
			}
		}

		public String getText() {
			return text;
		}

		public Icon getIcon() {
			return icon;
		}

		public int getMnemonic() {
			return mnemonic;
		}

		/**
		 * Apply this option button's text, icon, and mnemonic to a button.
		 */
		public void applyButtonDefaults(JButton button) {
			button.setText(text);
			button.setIcon(icon);
			// 0 means no mnemonic, and the button keeps whatever mnemonic it already had.
			if (mnemonic > 0) {
				button.setMnemonic(mnemonic);
			}
		}

		/**
		 * Create a new JButton with all the appropriate styling for an OptionPane button.
		 * <p>
		 * Equivalent to the following sequence:
		 * 
		 * <pre>
		 * JButton j = new JButton();
		 * OptionButton.applyGlobalDefaults(j);
		 * applyButtonDefaults(j);
		 * </pre>
		 * 
		 * @return A button prepared with this option button's style, with <b>NO</b> configured
		 *         behavior.
		 */
		public JButton make() {
			JButton j = new JButton();
			applyGlobalDefaults(j);
			applyButtonDefaults(j);
			return j;
		}

		/**
		 * Create a button as by {@link #make()} which sets itself as the value of the given pane
		 * when clicked.
		 * 
		 * @param pane The JOptionPane in which this button will be used.
		 * @return The same as {@link #make()}, but with an action listener as described.
		 */
		public JButton makeFor(JOptionPane pane) {
			JButton j = make();
			j.setName("OptionPane.button");
			j.addActionListener(e -> {
				Object o = e.getSource();
				if (o instanceof JButton) {
					// The pane's value becomes the button object itself, not an option index, so
					// callers compare getValue() against the returned button.
					pane.setValue((JButton) o);
				}
			});
			return j;
		}
	}

	/**
	 * A menu item UI which replaces the arrow and check icons with blank space.
	 */
	public static class LabelOnlyMenuItemUI extends BasicMenuItemUI {

		/**
		 * UIManager obtains UIs by calling a static createUI on the class, so this signature must
		 * stay.
		 */
		public static LabelOnlyMenuItemUI createUI(JComponent c) {
			return new LabelOnlyMenuItemUI();
		}

		/**
		 * A square icon which draws nothing.
		 */
		private static class BlankSpaceIcon implements Icon {

			private final int size;

			public BlankSpaceIcon(int size) {
				this.size = size;
			}

			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				return;
			}

			@Override
			public int getIconWidth() {
				return size;
			}

			@Override
			public int getIconHeight() {
				return size;
			}

		}

		private Color disFore;

		public void setDisabledForeground(Color color) {
			// new ColorUIResource(null) throws, so color must be non-null.
			this.disabledForeground =
					disFore = new ColorUIResource(color);
		}

		@Override
		protected void installDefaults() {
			this.disabledForeground = disFore;
			super.installDefaults();
			// The blank icons keep the widths of the icons they replace, so text stays where the
			// look-and-feel would place it. 4 is used when there was no icon.
			int arrowSize = arrowIcon != null ? arrowIcon.getIconWidth() : 4;
			arrowIcon = new BlankSpaceIcon(arrowSize);
			int checkSize = checkIcon != null ? checkIcon.getIconWidth() : 4;
			checkIcon = new BlankSpaceIcon(checkSize);
		}

		@Override
		protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {
			// temporarily install our disabled color for the superclass painting
			UIDEFS.put("MenuItem.disabledForeground", disFore);
			super.paintText(g, menuItem, textRect, text);
			// This removes the key whatever it held before, so after the first paint
			// MenuItem.disabledForeground is absent from the defaults table. A null disFore also
			// removes it, because UIDefaults.put treats a null value as removal.
			UIDEFS.remove("MenuItem.disabledForeground");
		}
	}

	/**
	 * Measure the width of text rendered as HTML in a label.
	 * 
	 * @param text The text to use for calculations.
	 * @param fontOrNull If non-<code>null</code>, a font to use instead of the label default.
	 * @return The width of the text in pixels.
	 */
	public static int getHTMLWidth(String text, Font fontOrNull) {
		JLabel measurement = new JLabel("<html><body>" + text + "</body></html>");
		if (fontOrNull != null) {
			measurement.setFont(fontOrNull);
		}
		measurement.validate();
		measurement.setSize(measurement.getPreferredSize());
		return measurement.getSize().width;
	}

	/**
	 * Compute the preferred size of text rendered as HTML, with one axis constrained.
	 * 
	 * @param text The text to use for calculations.
	 * @param minorAxisSize The width if <code>minWidth</code> is <code>true</code>, otherwise
	 *        the height.
	 * @param minWidth If <code>true</code>, minorAxisSize refers to the width. If
	 *        <code>false</code>, minorAxisSize refers to height.
	 * @return The preferred size of the HTML view, or the given constraint if no HTML view was
	 *         created.
	 */
	public static Dimension getPreferredHTMLSize(String text, int minorAxisSize,
			boolean minWidth) {
		int mWd = minWidth ? minorAxisSize : 0;
		int mHt = minWidth ? 0 : minorAxisSize;
		JLabel measurement = new JLabel("<html><body>" + text + "</body></html>");
		// The label's UI stores its HTML view under the "html" client property only when the text
		// is taken as HTML.
		Object viewObj = measurement.getClientProperty("html");
		if (viewObj != null) {
			View v = (View) viewObj;
			// Zero on the free axis lets the view lay out against the constrained one. For
			// example, a width of 300 yields the wrapped height at 300 pixels. The returned width
			// may differ from the constraint.
			v.setSize(mWd, mHt);

			final int preferredWidth = (int) Math.ceil(v.getPreferredSpan(View.X_AXIS));
			final int preferredHeight = (int) Math.ceil(v.getPreferredSpan(View.Y_AXIS));

			return new Dimension(preferredWidth, preferredHeight);
		} else {
			return new Dimension(mWd, mHt);
		}
	}

	public static void constrainMaxHeight(Component c) {
		final Dimension d = c.getMaximumSize();
		d.height = c.getPreferredSize().height;
		c.setMaximumSize(d);
	}

	public static final int S_MIN_ONLY = 1;
	public static final int S_MAX_ONLY = 2;
	public static final int S_NEITHER = 0;
	/**
	 * These are bit flags, and S_MIN_AND_MAX is 3.
	 */
	public static final int S_MIN_AND_MAX = S_MIN_ONLY | S_MAX_ONLY;

	/**
	 * Constrain <code>c</code> to the preferred size it already reports.
	 * 
	 * @param c The Component to constrain.
	 * @param flags Combination of mask indicators.
	 * @see #S_MIN_AND_MAX
	 * @see #S_MIN_ONLY
	 * @see #S_MAX_ONLY
	 */
	public static void constrainSizeToPreferred(Component c, int flags) {
		final Dimension d = new Dimension(c.getPreferredSize());
		if ((flags & S_MIN_ONLY) == S_MIN_ONLY) {
			c.setMinimumSize(d);
		}
		if ((flags & S_MAX_ONLY) == S_MAX_ONLY) {
			c.setMaximumSize(d);
		}
	}

	public static void expandWidthToMax(Component c) {
		final Dimension d = c.getPreferredSize();
		// The maximum width can be very large, such as Short.MAX_VALUE. From now on the preferred
		// size is fixed rather than computed.
		d.width = c.getMaximumSize().width; // the max width
		c.setPreferredSize(d);
	}

	/**
	 * Keep a window from being resized below a minimum size.
	 * 
	 * @param w The window to constrain.
	 * @param minimumSize The minimum size this Window will take.
	 */
	public static void fixMinimumFrameSize(final Window w, Dimension minimumSize) {
		w.addComponentListener(new ComponentAdapter() {
			// The size is copied at registration, so later changes to the caller's Dimension have
			// no effect.
			private final Dimension min = new Dimension(minimumSize);

			@Override
			public void componentResized(ComponentEvent e) {
				final Dimension was = w.getSize();
				Dimension is = new Dimension(was);
				if (is.width < min.width) {
					is.width = min.width;
				}
				if (is.height < min.height) {
					is.height = min.height;
				}
				if (!is.equals(was)) {
					// setSize raises another resize event. That pass finds the size within bounds
					// and stops.
					w.setSize(is);
					w.repaint();
				}
			}
		});
	}

	/**
	 * Invoke a callback whenever text is inserted into or removed from a text component.
	 * 
	 * @param text The textual component of interest.
	 * @param update Invoked upon change to the provided textual component.
	 */
	public static void fireOnTextual(final JTextComponent text, final Consumer<Document> update) {
		text.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				update.accept(e.getDocument());
			}

			public void removeUpdate(DocumentEvent e) {
				update.accept(e.getDocument());
			}

			// This fires only for attribute changes, which the callback does not care about.
			public void changedUpdate(DocumentEvent e) {
				return;
			}
		});
	}

	/**
	 * Enable a component once text appears in a text component, and disable it when all text is
	 * removed.
	 * 
	 * @param text The component of textual type to observe.
	 * @param toActivate The component to enable and disable.
	 */
	public static void fireOnPresence(final JTextComponent text, final JComponent toActivate) {
		fireOnPresence(text, e -> {
			toActivate.setEnabled(true);
		}, e -> {
			toActivate.setEnabled(false);
		});
	}

	/**
	 * Invoke callbacks when text first appears in a text component and when all of its text is
	 * removed.
	 * 
	 * @param text The component of textual type to observe.
	 * @param firstTextAdded Invoked when text is inserted while not already turned on.
	 * @param lastTextRemoved Invoked whenever a removal leaves the document empty.
	 */
	public static void fireOnPresence(final JTextComponent text,
			final Consumer<DocumentEvent> firstTextAdded,
			final Consumer<DocumentEvent> lastTextRemoved) {
		text.getDocument().addDocumentListener(new DocumentListener() {
			// This starts false even if the document already holds text. The first insert after
			// registration therefore still fires firstTextAdded, and toActivate keeps its enabled
			// state until then.
			private boolean turnedOn = false;

			public void insertUpdate(DocumentEvent e) {
				if (!turnedOn && e.getLength() > 0) {
					turnedOn = true;
					firstTextAdded.accept(e);
				}
			}

			public void removeUpdate(DocumentEvent e) {
				// This runs on every removal that empties the document, whether or not it was
				// turned on. setText on a non-empty field removes and then inserts, so both
				// callbacks fire, in that order.
				if (e.getDocument().getLength() == 0) {
					turnedOn = false;
					lastTextRemoved.accept(e);
				}
			}

			public void changedUpdate(DocumentEvent e) {
				return;
			}
		});
	}

	/**
	 * Create a non-editable text area to be used as a label.
	 * 
	 * @param labelText The text of the label.
	 * @return The non-editable JTextArea.
	 */
	public static JTextArea newTextLabel(final String labelText) {
		JTextArea ret = new JTextArea(labelText);
		ret.setEditable(false);
		return ret;
	}

	/**
	 * Create a {@link JLabel} rendering its text as HTML.
	 * <p>
	 * Strings already detected as HTML by {@link BasicHTML#isHTMLString(String)} are used
	 * unchanged; otherwise the text is wrapped in <code>&lt;html&gt;</code> tags.
	 * 
	 * @param htmltext The base HTML to wrap into a label.
	 * @return The label.
	 */
	public static JLabel newHTMLLabel(final String htmltext) {
		if (!BasicHTML.isHTMLString(htmltext)) {
			return new JLabel("<html>" + htmltext + "</html>");
		} else {
			return new JLabel(htmltext);
		}
	}

	/**
	 * Create an HTML label as by {@link #newHTMLLabel(String)} whose HTML view is limited to a
	 * width once the label gets an ancestor.
	 * 
	 * @param htmltext The HTML to wrap into a JLabel.
	 * @param approxWidth The maximum width of the view; 0 for no limit, negative for a default
	 *        of 400.
	 * @return The label.
	 */
	public static JLabel newHTMLLabel(final String htmltext, final int approxWidth) {
		final JLabel ret = newHTMLLabel(htmltext);
		if (approxWidth == 0) {
			return ret;
		}
		final int actualWidth = approxWidth > 0 ? approxWidth : 400;
		ret.addPropertyChangeListener("ancestor", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				final JComponent browserLabel = (JComponent) evt.getSource();
				// The listener removes itself at the first ancestor change, so later reparenting
				// does not apply the limit again.
				browserLabel.removePropertyChangeListener("ancestor", this);
				View v = (View) browserLabel.getClientProperty("html");
				if (v == null) {
					return;
				}
				float desired = v.getPreferredSpan(View.X_AXIS);
				float prefHeight = v.getPreferredSpan(View.Y_AXIS);
				// This only narrows. A view preferring 620 pixels is set to 400, and one
				// preferring 250 stays at 250.
				v.setSize(Math.min(actualWidth, desired), prefHeight);
			}
		});
		return ret;
	}

	/**
	 * Create a non-opaque button with the global option button defaults applied.
	 * 
	 * @param label The label of the button.
	 * @return The button.
	 */
	public static JButton newGlassButton(final String label) {
		JButton ret = new JButton(label);
		OptionButton.applyGlobalDefaults(ret);
		ret.setOpaque(false);

		return ret;
	}

	/**
	 * @param nonobold Any font.
	 * @return The same font, but bold.
	 */
	public static Font boldface(Font nonobold) {
		// deriveFont(int) changes the style only and keeps the size.
		return nonobold.deriveFont(Font.BOLD);
	}

	/**
	 * Currently returns the component unchanged.
	 */
	public static <T extends JComponent> T garishBorder(T component, Color color) {
		return component;
	}

	/**
	 * Run a callback once, when the component is first added to a displayed hierarchy.
	 * 
	 * @param c Any JComponent.
	 * @param ondisplay Executed once upon {@link AncestorListener#ancestorAdded(AncestorEvent)}
	 *        with <code>c</code> as its argument.
	 * @return The installed AncestorListener, which removes itself after firing.
	 */
	public static AncestorListener registerOnDisplay(final JComponent c,
			final Consumer<JComponent> ondisplay) {
		AncestorListener al = new AncestorListener() {

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				return;
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
				return;
			}

			@Override
			public void ancestorAdded(AncestorEvent event) {
				// If ondisplay throws, the removal below is skipped and the callback runs again on
				// the next ancestorAdded.
				ondisplay.accept(c);
				c.removeAncestorListener(this);
			}
		};
		c.addAncestorListener(al);
		return al;
	}

	/**
	 * Translate an icon by some number of pixels when painted.
	 * 
	 * @param real The icon to wrap.
	 * @param xoffs Number of pixels to shift along the X-axis. Positive is right.
	 * @param yoffs Number of pixels to shift along the Y-axis. Positive is down.
	 * @return An icon of the same size which paints <code>real</code> shifted.
	 */
	public static Icon laplaceIcon(final Icon real, final int xoffs, final int yoffs) {
		return new Icon() {

			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				// The reported size is unchanged, so a shifted icon may paint outside its bounds
				// by the offsets.
				real.paintIcon(c, g, x + xoffs, y + yoffs);
			}

			@Override
			public int getIconWidth() {
				return real.getIconWidth();
			}

			@Override
			public int getIconHeight() {
				return real.getIconHeight();
			}
		};
	}

	private static BufferedImage mkEmptyImage(int w, int h) {
		// BufferedImage rejects zero or negative sizes with IllegalArgumentException. A
		// TYPE_INT_ARGB image starts fully transparent.
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Create an Icon which paints nothing.
	 * 
	 * @param w Width in pixels.
	 * @param h Height in pixels.
	 * @return An Icon of the specified dimensions.
	 */
	public static Icon mkEmptyIcon(final int w, final int h) {
		return new Icon() {

			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				return;
			}

			@Override
			public int getIconWidth() {
				return w;
			}

			@Override
			public int getIconHeight() {
				return h;
			}
		};
	}

	/**
	 * Paint an icon into an image and scale it to the given size.
	 * <p>
	 * Icons which are not {@link ImageIcon}s are wrapped in a {@link SafeIconWrapper} first.
	 * 
	 * @param toResize The icon to resize; it is not modified.
	 * @param width Width of the result in pixels.
	 * @param height Height of the result in pixels.
	 * @param microJump Whether to shift the painted icon 2 pixels right when the Windows
	 *        look-and-feel needs it.
	 * @param name Name of the icon, for logging.
	 * @return The resized icon, the unscaled image if scaling failed, or <code>null</code> if no
	 *         base image could be created.
	 */
	public static ImageIcon resizeIcon(Icon toResize, int width, int height, boolean microJump,
			String name) {
		BufferedImage baseImage = null;
		if (!(toResize instanceof ImageIcon)) {
			toResize = new SafeIconWrapper(toResize);
		}
		Graphics2D g2 = null;
		try {
			// An icon reporting zero width or height throws IllegalArgumentException here, which
			// the catch below does not handle.
			baseImage = mkEmptyImage(toResize.getIconWidth(), toResize.getIconHeight());
		} catch (ClassCastException ex) {
			LOGGER.error("Could not create base image from '{}'.", name, ex);
			return null;
		}
		try {
			g2 = baseImage.createGraphics();
			toResize.paintIcon(null, g2, 0, 0);
			// Width and height scale independently, so a 32x16 icon asked for at 12x12 is
			// distorted.
			Image scaled = baseImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
			// The 2-pixel shift applies only when WINDOWS_SHIFT_ICONS is set and the caller passed
			// microJump.
			if (!WINDOWS_SHIFT_ICONS || !microJump) {
				return new ImageIcon(scaled);
			} else {
				return new ImageIcon(scaled) {
					private static final long serialVersionUID = -8345257532685652008L;

					@Override
					public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
						super.paintIcon(c, g, x + 2, y);
					}
				};
			}
		} catch (ClassCastException ex) {
			LOGGER.warn("Could not resize '{}' so using unchanged.", name, ex);
			return new ImageIcon(baseImage);
		} finally {
			// This runs on every return path, including the successful ones above.
			if (g2 != null) {
				g2.dispose();
			}
		}
	}

	/**
	 * Load an image resource as an icon, caching the underlying image by URL.
	 * 
	 * @param path The resource path of the image.
	 * @return The icon, or <code>null</code> if the resource was not found.
	 */
	public static ImageIcon loadImageIcon(String path) {
		URL pic = SysUtils.getEWResource(path);

		LOGGER.trace("loadImageIcon on {} found {}", new Object[] { path, pic });

		if (pic == null) {
			return null;
		}

		// The cache is keyed by URL. createImage loads the image lazily, and ImageIcon waits for
		// it.
		Image image = IMAGE_CACHE.get(pic);
		if (image == null) {
			image = Toolkit.getDefaultToolkit().createImage(pic);
			IMAGE_CACHE.put(pic, image);
		}
		ImageIcon ret = new ImageIcon(image);
		LOGGER.trace("image has width {} height {}", ret.getIconWidth(), ret.getIconHeight());
		return ret;
	}

	private static final HashMap<URL, Image> IMAGE_CACHE = new HashMap<>();

	public static ImageIcon iiByName(String iName) {
		return handleIconByName(iName, 0, null, false);
	}

	public static Icon iiByName(String iName, int size, String logName) {
		return handleIconByName(iName, size, logName, false);
	}

	public static Icon miByName(String iName, int size, String logName) {
		return handleIconByName(iName, size, logName, true);
	}

	private static ImageIcon handleIconByName(String iName, int size, String logName,
			boolean sizeFit) {
		// Example: "save" at size 16 gives the key "save_16", or "save_16_sf" with sizeFit. The
		// full-size copy is kept under "save_0".
		String sizedKey = iName + "_" + Integer.toString(size);
		if (sizeFit) {
			sizedKey += "_sf";
		}

		ImageIcon ret = II_CACHE.get(sizedKey);
		if (ret == null) {

			// full size may have already been cached
			String fullSizeKey = iName + "_0";

			if (size != 0) {
				// A sized request reuses a cached full-size icon instead of loading the resource
				// again.
				ret = II_CACHE.get(fullSizeKey);
			}

			if (ret == null) {
				// The name is checked only on a cache miss, before it becomes part of the
				// "images/" resource path.
				if (!FileUtils.isSafeName(iName)) throw new IllegalArgumentException(
						String.format("unsafe image name <<%s>>", iName));
				ret = loadImageIcon("images/" + iName);
				// A missing image stores null, which reads back as a miss, so the resource is
				// looked up again on every call.
				II_CACHE.put(fullSizeKey, ret);
			}

			if (size != 0 && ret != null) {
				// sizeFit becomes resizeIcon's microJump flag. logName serves only as the name
				// in log messages.
				ret = resizeIcon(ret, size, size, sizeFit, "[iiBN] " + logName);
				II_CACHE.put(sizedKey, ret);
			}

		}

		return ret;

	}

	private static final HashMap<String, ImageIcon> II_CACHE = new HashMap<>();

	/**
	 * Set the EW icon images on the provided window.
	 * 
	 * @see #getEWIcons()
	 * @param window The window to receive the icons.
	 */
	public static void setEWIcons(final Window window) {
		window.setIconImages(getEWIcons());
	}

	/**
	 * Fetch the EW icon images loaded by the background job started in
	 * {@link #initSwingUI(String)}.
	 * 
	 * @return The list of images, empty if they could not be loaded.
	 */
	public static List<BufferedImage> getEWIcons() {
		// The first result, even an empty list, is kept for all later calls.
		if (ICON_IMAGES == null) {
			Job jwi = Jobs.lookup("guiutils icons", List.class);
			if (jwi != null) {
				ICON_IMAGES = (List<BufferedImage>) jwi.getNT();
			}
			if (ICON_IMAGES == null) {
				ICON_IMAGES = Collections.emptyList();
			}
		}
		return ICON_IMAGES;
	}

	private static List<BufferedImage> ICON_IMAGES = null;

	/**
	 * Create a focusable arrow button of a fixed preferred size.
	 * 
	 * @param dir The direction of the arrow, as for {@link BasicArrowButton}.
	 * @param wh The preferred width and height in pixels.
	 * @return The arrow button.
	 */
	public static JButton newArrowButton(final int dir, final int wh) {
		final JButton b = new BasicArrowButton(dir, UIManager.getColor("control"),
				UIManager.getColor("controlShadow"), Color.BLACK,
				UIManager.getColor("controlLtHighlight")) {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(wh, wh);
			}

			@Override
			public boolean isFocusable() {
				// BasicArrowButton turns off focus traversal and focus on request; these overrides
				// and the call below undo that.
				return true;
			}

			@Override
			public boolean isFocusTraversable() {
				return true;
			}
		};
		b.setRequestFocusEnabled(true);
		return b;
	}

	/**
	 * Create an arrow button as by {@link #newArrowButton(int, int)} with a size of 16.
	 * 
	 * @param dir The direction of the arrow, as for {@link BasicArrowButton}.
	 * @return The arrow button.
	 */
	public static JButton newArrowButton(final int dir) {
		return newArrowButton(dir, 16);
	}

	/**
	 * Fetch the nearest Frame or Dialog containing the provided component.
	 * 
	 * @param component The component from which to fetch the containing window.
	 * @return The containing Frame or Dialog, or {@link JOptionPane#getRootFrame()} if there is
	 *         none, or <code>null</code> if that is unavailable.
	 */
	public static Window getWindowForComponent(Component component) {
		if (component == null) {
			Frame f = null;
			try {
				// In a headless environment this throws, and the result is null.
				f = JOptionPane.getRootFrame();
			}
			catch (HeadlessException sub) {
				LOGGER.error("how did gWFC get called in this context?", sub);
			}
			return f;
		}
		if (component instanceof Frame || component instanceof Dialog) {
			return (Window) component;
		}
		// This climbs through getParent. A window that is neither a Frame nor a Dialog is passed
		// through to its own parent.
		return getWindowForComponent(component.getParent());
	}

	/**
	 * Describe a keystroke as text, such as "Ctrl+S".
	 * 
	 * @param ks The keystroke in which you are interested.
	 * @return The text.
	 */
	public static String textForKS(KeyStroke ks) {
		StringBuilder b = new StringBuilder();
		int m = ks.getModifiers();
		if (m > 0) {
			// Example: Ctrl with S gives "Ctrl+S", using the platform's modifier names.
			b.append(KeyEvent.getModifiersExText(m));
			b.append('+');
		}
		// A keystroke made from a typed character carries VK_UNDEFINED, so its text names no key.
		b.append(KeyEvent.getKeyText(ks.getKeyCode()));
		return b.toString();
	}

	/**
	 * Fill a {@link JMenu} or {@link JPopupMenu} from an array of entries.
	 * <p>
	 * Entries may be {@link Action}s or {@link JMenuItem}s, which are added, <code>null</code>,
	 * which adds a separator, or a {@link Boolean} which starts a group ending at the next
	 * <code>null</code>. A <code>true</code> group is added surrounded by separators; a
	 * <code>false</code> group is skipped.
	 * 
	 * @param menu The menu to build against.
	 * @param data The entries, in menu order.
	 * @return The added menu items, at the index of their entry; other positions are
	 *         <code>null</code>.
	 */
	public static <MenuType extends JComponent> JMenuItem[] assembleMenu(final MenuType menu,
			final Object... data) {
		JMenuItem[] output = new JMenuItem[data.length];
		MenuBuilder builder = new MenuBuilder(menu);
		for (int i = 0; i < data.length; ++i) {
			Object entry = data[i];
			// Example: {a, TRUE, b, c, null, d} gives a, separator, b, c, separator, d. With FALSE
			// instead it gives a, d. The Boolean and its closing null leave null in output.
			if (entry instanceof Boolean) {
				Object groupEntry;
				boolean run = (Boolean) entry;
				if (run) {
					// add the group between separators
					output[i] = builder.add(null);
					// A Boolean must have a closing null somewhere later in data. Without one,
					// this loop runs past the end and throws ArrayIndexOutOfBoundsException. A
					// Boolean inside a group does not start a new group; MenuBuilder.add ignores
					// it and adds nothing.
					for (i = i + 1; (groupEntry = data[i]) != null; ++i) {
						output[i] = builder.add(groupEntry);
					}
					output[i] = builder.add(null);
				} else {
					// skip the group
					for (i = i + 1; (groupEntry = data[i]) != null; ++i) {
						// The closing null is consumed here as well, so a skipped group adds no
						// separator.
						;
					}
				}
			} else {
				output[i] = builder.add(entry);
			}
		}
		return output;
	}

	// adds entries to either a JMenu or a JPopupMenu
	private static class MenuBuilder {

		private final Runnable separator;
		private final Function<Action, JMenuItem> action;
		private final Function<JMenuItem, JMenuItem> jmenuitem;

		public MenuBuilder(final JComponent menu) {
			if (menu instanceof JMenu) {
				final JMenu m = (JMenu) menu;
				separator = m::addSeparator;
				action = m::add;
				jmenuitem = m::add;
			} else if (menu instanceof JPopupMenu) {
				final JPopupMenu p = (JPopupMenu) menu;
				separator = p::addSeparator;
				action = p::add;
				jmenuitem = p::add;
			} else {
				// Only JMenu and JPopupMenu are accepted.
				throw new IllegalArgumentException();
			}
		}

		public JMenuItem add(final Object entry) {
			JMenuItem ret = null;
			if (entry == null) {
				separator.run();
			} else if (entry instanceof Action) {
				// Entries of any other type add nothing and yield null.
				ret = action.apply((Action) entry);
			} else if (entry instanceof JMenuItem) {
				ret = jmenuitem.apply((JMenuItem) entry);
			}
			return ret;
		}

	}

	private UIU() {
	}

	/**
	 * Show a modal dialog asking for a password or PIN.
	 * 
	 * @param parent The component the dialog is shown relative to.
	 * @return The entered password, or <code>null</code> if the dialog was not confirmed with OK.
	 */
	public static char[] showPasswordDialog(final Component parent) {
		final JPasswordField jpf = new JPasswordField(20);
		JOptionPane jop = new JOptionPane(jpf, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);
		final JDialog jd = jop.createDialog(parent, "Enter password or PIN");
		jd.setName("dialog.password");

		// focus the password field once the dialog appears
		jd.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent evt) {
				// The modal setVisible below blocks until the dialog closes, so focus has to be
				// requested from this listener once the dialog shows.
				jpf.requestFocusInWindow();
			}
		});

		jd.setLocationRelativeTo(parent);
		jd.setVisible(true);

		final Object ret = jop.getValue();
		if (ret instanceof Integer) {
			// 0 is JOptionPane.OK_OPTION. Cancel or closing the dialog returns null. The caller
			// owns the returned array.
			if (JOptionPane.OK_OPTION == (Integer) ret) {
				// ok
				return jpf.getPassword();
			} else {
				// not ok
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Get the system event queue inside a privileged action.
	 */
	public static EventQueue getSystemEventQueue() {
		return AccessController.doPrivileged(new PrivilegedAction<EventQueue>() {
			@Override
			public EventQueue run() {
				return Toolkit.getDefaultToolkit().getSystemEventQueue();
			}
		});
	}

	/**
	 * A named store of dialogs.
	 */
	public static interface DialogCache {
		public JDialog get(String name);

		public void put(String name, JDialog dlg);

		public JDialog remove(String name);
	}

	/**
	 * Create a dialog cache whose keys are namespaced by <code>name</code> in a shared map.
	 * 
	 * @param name The namespace of the cache.
	 * @return The dialog cache.
	 */
	public static UIU.DialogCache mkDialogCache(final String name) {
		// Example: cache "prefs" stores "about" under "prefs#about". A name containing '#' can
		// collide: "a#b" with "c" and "a" with "b#c" both give "a#b#c".
		final String code = name + '#';
		return new DialogCache() {
			@Override
			public JDialog get(String name) {
				return DCACHE.get(code + name);
			}

			public void put(String name, JDialog dlg) {
				DCACHE.put(code + name, dlg);
			}

			public JDialog remove(String name) {
				return DCACHE.remove(code + name);
			}

		};

	}
}
