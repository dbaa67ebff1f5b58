package mivelia.ui.bits;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Extension of {@link JPanel}.
 * <p>
 * Posesses potentially disabled (translucent) glass. See {@link Vitrifier} class.
 */
public class GlassPanel extends JPanel
{
   /**
    * JPanel's constructor sets the background through the look and feel before _glass exists. This
    * flag, false until then, keeps setBackground from using the null _glass.
    */
   private boolean _superFinished = false;
   private final Vitrifier _glass;
   private boolean _glassActive = true;

   // constructor for subclasses
   @SuppressWarnings("LeakingThisInConstructor")
   protected GlassPanel()
   {
      super();
      _superFinished = true;
      _glass = new Vitrifier(this);
   }

   /**
    * Inhibits this class's internal glass behavior.
    *
    * @param b whether the glass should be active
    * @return the last setting
    */
   protected boolean setGlassActive( boolean b )
   {
      // The previous setting is returned so callers can restore it.
      final boolean last = _glassActive;
      this._glassActive = b;
      return last;
   }

   @Override
   public void setBackground(Color bg)
   {
      super.setBackground(bg);
      if( _superFinished && _glassActive ) {
         _glass.setBackground(bg);
      }
   }

   @Override
   public void setVisible(boolean b)
   {
      super.setVisible(b);
      if( _glassActive ) {
         // Passes the resulting isVisible() rather than b. Changes made while the glass is
         // inactive are not passed on later.
         _glass.setGlassVisible(isVisible());
      }
   }


   @Override
   public void paintComponent(Graphics g)
   {
      // paint through the glass while it is active
      super.paintComponent(_glassActive ? _glass.paintVitreousComponent(g) : g);
   }


}   // end panel adding glass-like paint features
