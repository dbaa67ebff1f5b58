package mivelia.ui.bits;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Paints a component as frosted glass: a blurred copy of the root pane's layered pane, tinted with
 * the component's background.
 */
public class Vitrifier {
	
	private static final int OPACITY_PERCENT = 94;

	private static final ConvolveOp CONVOLUTION_BLUR;
	static {
		/* A 3x3 kernel centered on the pixel to be assigned a new RGB value;
		 * each weight gives the share of the neighbouring pixel's color
		 * in the new value for the current pixel's color.
		 */
		float[] pxSpread = new float[] {
				.1f, .1f, .1f, // weights for pixels in row above
				.1f, .2f, .1f, // weights for    pixels in-line
				.1f, .1f, .1f, // weights for pixels in row below
		};
		
		CONVOLUTION_BLUR = new ConvolveOp(new Kernel(3, 3, pxSpread));
	}
	
	/** Alpha (0-255) of the tinted background */
	private final int _bg_alpha;
	
	private Color _bg;
	private final JComponent _target;
	
	private Component _recentFocusOwner;

	private BufferedImage _image;
	private Graphics2D _imageGraphics;
	
	public Vitrifier(JComponent component) {
		this(component, OPACITY_PERCENT);
	}
	
	public Vitrifier(JComponent component, final int opacity) {
		this._target = Objects.requireNonNull(component);
		// With opacity 94: 0.94 × 255 = 239.7, which becomes an alpha of 239.
		this._bg_alpha = (int)((Math.min(100d, Math.max(0d, opacity)) / 100d)*255); // clamp opacity to 0-100 percent
		// Non-opaque, so Swing does not fill the background over the blurred image.
		_target.setOpaque(false);
		Color cComp = _target.getBackground();
		this._bg = new Color(cComp.getRed(), cComp.getGreen(), cComp.getBlue(), _bg_alpha);
	}
	
	/**
	 * The tint keeps the colour taken from the target's background at construction.
	 */
	public void setBackground(Color c) {
		// nothing
	}
	
	public void setGlassVisible(boolean v) {
		JRootPane rp = SwingUtilities.getRootPane(_target);
		if (rp == null) {
			return;
		}
		if (v) {
			// If the focus owner is in the root pane, record them so
			// that we can restore it later
			Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
			// Only a focus owner inside this root pane is remembered, so a hide never moves focus
			// into another window.
			if (c != null && SwingUtilities.isDescendingFrom(c, rp)) {
				_recentFocusOwner = c;
			}
			// Hide the layered pane while the glass is shown
			rp.getLayeredPane().setVisible(false);
			
			// Pulls keyboard focus onto the glass so keys no longer reach the hidden controls.
			_target.requestFocusInWindow();
		} else {
			rp.getLayeredPane().setVisible(true);
			// Restore focus to the last owner
			if (_recentFocusOwner != null) {
				_recentFocusOwner.requestFocusInWindow();
			}
			_recentFocusOwner = null;
		}
	}
	
	/** 
	 * Use this method as directed in the {@code paintComponent()} call of the component
	 * being rendered as held vitreous by this rendering aid.
	 * @param g The Graphics object passed to/by the component
	 * @return A new Graphics2D instance created from {@code g}
	 */
	public Graphics2D paintVitreousComponent(Graphics g) {
		// The returned copy belongs to the caller, who should dispose it once painting is done.
		Graphics2D g2 = (Graphics2D)g.create();

		JRootPane rp = SwingUtilities.getRootPane(_target);
		if (rp != null) {
			// (Re)create the image whenever the target's size changes
			if (_image == null || _image.getHeight() != _target.getHeight() || _image.getWidth() != _target.getWidth()) {
				// The image is reused between paints and has no alpha channel.
				if (_imageGraphics != null) { _imageGraphics.dispose(); }
				_image = new BufferedImage(_target.getWidth(), _target.getHeight(), BufferedImage.TYPE_INT_RGB);
				_imageGraphics = _image.createGraphics();
			}
			// Paint the root pane into the image
			rp.getLayeredPane().print(_imageGraphics);
			// and draw it blurred
			g2.drawImage(_image, CONVOLUTION_BLUR, 0, 0);
		}
		
		// tint with the translucent background
		g2.setColor(_bg);
		Rectangle r = g2.getClipBounds();
		g2.fillRect(r.x, r.y, r.width, r.height);
		return g2;
	}

}
