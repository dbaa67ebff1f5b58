/*
 * Adds blocking control to a glass panel: subclasses start and stop blocking through their own
 * Blockable, and hiding the panel calls stopBlocking after the superclass hides it.
 */
package mivelia.ui.bits;

/**
 * Wraps a glass panel with blocking abilities.
 */
public class GlassBlockablePanel extends GlassPanel
{
   private final Blockable blockstate;


   protected GlassBlockablePanel()
   {
      super();
      blockstate = new Blockable();
   }

   protected void startBlocking()
   {
      blockstate.startBlocking();
   }

   protected void stopBlocking()
   {
      blockstate.stopBlocking();
   }

   @Override
   public void setVisible(boolean aFlag)
   {
      super.setVisible(aFlag);
      if( !aFlag )
      {
         stopBlocking();
      }
   }

}   // end blockable glasspanel
