package mivelia.ui.bits;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class WrapLayout extends FlowLayout {

	private static final long serialVersionUID = -2106908961423014840L;

	/**
     * Constructs a new <code>WrapLayout</code> with a centered
     * alignment and a default 5-unit horizontal and vertical gap.
     */
    public WrapLayout() {
        super();
    }

    /**
     * Constructs a new <code>WrapLayout</code> with the specified
     * alignment and a default 5-unit horizontal and vertical gap.
     * The value of the alignment argument must be one of the
     * <code>FlowLayout</code> alignment constants.
     * @param align the alignment value
     */
    public WrapLayout(int align) {
        super(align);
    }

    /**
     * Creates a new flow layout manager with the indicated alignment
     * and the indicated horizontal and vertical gaps.
     * <p>
     * The value of the alignment argument must be one of the
     * <code>FlowLayout</code> alignment constants.
     * @param align the alignment value
     * @param hgap the horizontal gap between components
     * @param vgap the vertical gap between components
     */
    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    /**
     * Returns the preferred dimensions for this layout given the
     * <i>visible</i> components in the specified target container.
     * @param target the component which needs to be laid out
     * @return the preferred dimensions to lay out the
     * subcomponents of the specified container
     */
    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    /**
     * Returns the minimum dimensions needed to layout the <i>visible</i>
     * components contained in the specified target container.
     * @param target the component which needs to be laid out
     * @return the minimum dimensions to lay out the
     * subcomponents of the specified container
     */
    @Override
	public Dimension minimumLayoutSize(Container target) {
		Dimension minimum = layoutSize(target, false);
		// A minimum narrower than the preferred width lets the container shrink and rewrap.
		minimum.width -= (getHgap() + 1);
		return minimum;
    }

    /**
	 * Returns the minimum or preferred dimension needed to layout the <i>visible</i>
	 * components contained in the specified target container.
	 * 
	 * @param target   the component which needs to be laid out
	 * @param preferred true if the preferred size should be calculated, false for
	 *                  minimum
	 * @return the dimensions to lay out the subcomponents of the specified
	 *         container
	 */
    private Dimension layoutSize(Container target, boolean preferred) {
    	// Holds the tree lock so the component list and sizes don't change during the calculation.
    	synchronized (target.getTreeLock()) {
	    	//  Each row must fit with the width allocated to the containter.
	    	//  When the container width = 0, the preferred width of the container
	    	//  has not yet been calculated so lets ask for the maximum.
    		Container scroller = target;
    		// Uses the nearest ancestor that already has a width. If none has one, targetWidth
    		// becomes MAX_VALUE and everything fits in one row.
    		while (scroller.getSize().width == 0 && scroller.getParent() != null) {
    			scroller = scroller.getParent();
    		}
    		
    		int targetWidth = scroller.getSize().width;
	
	        if (targetWidth == 0)
	            targetWidth = Integer.MAX_VALUE;
	
	    	int hgap = getHgap();
	    	int vgap = getVgap();
	    	Insets insets = target.getInsets();
	    	int horizontalInsetsAndGap = insets.left + insets.right + (hgap*2);
	    	// With width 300, no insets and hgap 5: maxWidth is 290.
	    	int maxWidth = targetWidth - horizontalInsetsAndGap;
	
			// Fit components into the allowed width
            Dimension dim = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;

    		int nmembers = target.getComponentCount();
    		
    		for ( int i = 0; i < nmembers; i ++) {
                Component m = target.getComponent(i);

    			if (m.isVisible()) {
                    Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
    
                    // Can't add the component to current row. Start a new row.
                    if (rowWidth + d.width + hgap > maxWidth) {
                    	addRow(dim, rowWidth, rowHeight);
                        rowWidth = 0;
                        rowHeight = 0;
                    }
    
    				// Add a horizontal gap for all components after the first
    				if (rowWidth != 0) {
                        rowWidth += hgap;
                    }
    
                    rowWidth += d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                }
            }
    
	    	// Always run, even with no visible parts, so the last row is counted. An empty
	    	// container yields just insets plus two gaps.
	    	addRow(dim, rowWidth, rowHeight);
	
			dim.width += horizontalInsetsAndGap;
			dim.height += insets.top + insets.bottom + (vgap*2);
	
	    	/*
	    	 * When using a scroll pane we need to
	    	 * make sure the preferred size is less than the size of the
	    	 * target container so shrinking the container size works
	    	 * correctly. Removing the horizontal gap is an easy way to do this.
	    	 */
	    	Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
	
	    	if (scrollPane != null && target.isValid()) {
	    		dim.width -= (hgap + 1);
	    	}
	
	    	return dim;
    	}
    }

    /*
     * A new row has been completed.  Use the dimensions of this row
     * to update the preferred size for the container.
     *
     * @param dim update the width and height when appropriate
     * @param rowWidth the width of the row to add
     * @param rowHeight the height of the row to add
     */
    private void addRow(Dimension dim, int rowWidth, int rowHeight) {
        dim.width = Math.max(dim.width, rowWidth);

        // The vertical gap goes only between rows. The outer gaps are added by the caller.
        if (dim.height > 0) {
            dim.height += getVgap();
        }

        dim.height += rowHeight;
    }
}
