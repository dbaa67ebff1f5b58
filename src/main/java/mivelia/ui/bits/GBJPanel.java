package mivelia.ui.bits;

import mivelia.ui.UIU;
import mivelia.util.SysUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Generic JPanel delegating to {@link GridBagLayout}.
 * <br>Used for generating many unevenly-spaced but evenly-heighted dialogs quickly.
 */
public class GBJPanel
      extends JPanel
{
   private GridBagLayout thisLayout;
   private final Color debugColor;
   private final Color addCoordsColor;

   private static final long serialVersionUID = -1904229891093096400L;


   /**
    * Constructs this class in its default layout of {@link GridBagLayout}.
    */
   public GBJPanel()
   {
      this(null, null);
   }

   public GBJPanel(final Color debugColor)
   {
      this(debugColor, null);
   }

   public GBJPanel(final Color debugColor, final Color addCoordsColor)
   {
      super(new GridBagLayout());
      thisLayout = (GridBagLayout) getLayout();

      this.debugColor = debugColor;
      this.addCoordsColor = addCoordsColor;
      this.setBorder(null);
   }

   /**
    * Changes the layout of the panel.
    * <br>If this layout is not a {@link GridBagLayout}, the panel will function like a
    * default JPanel (without debugging features).
    */
   @Override
   public void setLayout(LayoutManager mgr)
   {
      // Any other layout clears thisLayout, which stops the debug borders and makes buildByColumn
      // throw.
      thisLayout = (mgr instanceof GridBagLayout) ? (GridBagLayout) mgr : null;
      super.setLayout(mgr);
   }

   @Override
   public void setBorder(final Border border)
   {
      if( thisLayout != null && this.debugColor != null )
      {
      }
      super.setBorder(border);
   }

   @Override
   protected void addImpl(Component comp, Object constraints, int index)
   {
      if( thisLayout != null &&
                  this.debugColor != null && comp instanceof JComponent )
      {
         // The component actually added is the one returned by garishBorder, not the caller's.
         comp = UIU.garishBorder((JComponent) comp, this.debugColor);
      }
      super.addImpl(comp, constraints, index);
   }

   @Override
   public void paint(Graphics g)
   {
      super.paint(g);

      if( thisLayout != null && this.debugColor != null )
      {
      }
   }   // end recolored paint method

   /**
    * Holds shared base constraints plus optional per-column hooks. The hook at index i edits the
    * constraints for column i.
    */
   public class Builder
   {
      private final GridBagConstraints _con;
      private final Consumer<GridBagConstraints> _hooks[];
      private int _tweaked;


      private Builder(final GridBagConstraints con, final Consumer<GridBagConstraints>[] hooks)
      {
            _con = con;
            _hooks = hooks;
            _tweaked = -1;
      }

      public final GridBagConstraints constraints()
      {
            return _con;
      }


      public Component place(int column, final Component comp, boolean trace)
      {
         GridBagConstraints use = _con;
         _con.gridx = column;

              // Out-of-range columns, and columns without a hook, use the shared constraints
              // directly. A hook instead edits a clone, so it never changes the base.
              if( column < 0 || column >= _hooks.length || _hooks[column] == null );
            else
            {
               use = (GridBagConstraints) _con.clone();
               _hooks[column].accept(use);
            }

            if (trace) {
               String name = "[invalid ";
               // Valid components are traced by toString; others by their name, or else their
               // class name, in brackets.
               if (comp.isValid()) {
                  name = comp.toString();
               } else {
                  // best name
                  name += SysUtils.getFirst(comp.getName(), comp.getClass().getName());
                  name += "]";
               }
               System.err.format("%nGBJP place '%s' with %s%n", name, toStrConstraints(use));
            }

            // GridBagLayout copies the constraints on add, so changing the shared _con afterwards
            // does not affect components already placed.
            GBJPanel.this.add(comp, use);
            return comp;
         }


      public Component place(int column, final Component comp)
      {
         return place( column, comp, false );
      }
      public JComponent place( int column, final JComponent comp )
      {
         return (JComponent)place( column, (Component)comp );
      }
      public JComponent place( int column, final JComponent comp, boolean trace )
      {
         return (JComponent)place( column, (Component)comp, trace );
      }

      public JComponent place( Enum<?> column, final JComponent comp )
      {
         return (JComponent)place( column.ordinal(), (Component)comp );
      }
      public JComponent place( Enum<?> column, final JComponent comp, boolean trace )
      {
         return (JComponent)place( column.ordinal(), (Component)comp, trace );
      }

      public JComponent place( final JComponent comp )
      {
         // Untweaked builders pass -1, which is GridBagConstraints.RELATIVE: the component goes
         // next to the previous one.
         return (JComponent) place(_tweaked, (Component)comp );
      }
         public JComponent place( final JComponent comp, boolean trace )
         {
            return (JComponent) place(_tweaked, (Component)comp, trace );
         }


      /**
       * Returns a new builder whose hook array is copied and grown to column+1. The builder it is
       * called on is never changed. An existing hook for the column runs before {@code hook}. A later
       * place(comp) with no column uses this column. A negative column throws
       * ArrayIndexOutOfBoundsException.
       */
      public final Builder tweak(int column, Consumer<GridBagConstraints> hook )
         {
            Consumer<GridBagConstraints>[] bookkeep =  Arrays.copyOf(_hooks, Math.max(_hooks.length, column+1));

            Consumer<GridBagConstraints>initial = null;
            if (column < _hooks.length) {
               initial = _hooks[column];
            }
            {  // include initial (if described) for compounding with hook (if included)
               if (initial == null) {
                  // Gives andThen a base. A null hook still leaves a hook, so place edits a clone
                  // for this column.
                  initial = it -> {};   // NOP edit
               }
               if (hook != null) {
                  initial = initial.andThen(hook);
               }
            }
            bookkeep[column] = initial;

            final Builder ret = new Builder((GridBagConstraints) _con.clone(), bookkeep);
            ret._tweaked = column;
            return ret;
      }   // end tweak on a zero grid index method

      public final Builder tweak( Enum<?> column, Consumer<GridBagConstraints> hook )
      {
         return tweak( column.ordinal(), hook );
      }

   }   // end builder inner class



   /**
    *
    * @param consumers optional set of modifiers to the base {@link GridBagConstraints} (starting with
    * weight, by which fill and other settings can be derived)
    * @return the subpanel builder to add components with varying spans and gravities,
    * all sharing the same height (unless otherwise set):  the return object applies to this
    * panel if the delegated-to layout is {@link GridBagLayout}.
    */
   @SafeVarargs
   public final Builder buildByColumn( Consumer<GridBagConstraints> ... consumers )
   {
      if( thisLayout == null ) {
         throw new IllegalStateException("This panel no longer uses GridBagLayout.");
      } else {
         // The varargs array becomes the hook table as is. Index i serves column i, and null
         // entries mean no hook.
         return new Builder(new GridBagConstraints(), consumers);
      }
   }

      /**
       * Shows only grid, weight, anchor and fill; insets and padding are left out.
       */
      private static final String toStrConstraints( GridBagConstraints con )
      {
         final StringBuilder ret = new StringBuilder(100).append("constraints [");
         ret.append("grid: x=").append(con.gridx).
             append(",y=").append(con.gridy).
             append(",w=").append(con.gridwidth).
             append(",h=").append(con.gridheight);
         ret.append(" weight: x=").append(con.weightx).
             append(",y=").append(con.weighty);
         ret.append(" anchor=").append(con.anchor);
         ret.append(" fill=").append(con.fill);

         return ret.append(']').toString();
      }


}   // end class
