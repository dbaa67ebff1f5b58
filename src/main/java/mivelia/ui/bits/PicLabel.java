package mivelia.ui.bits;

import javax.swing.JLabel;

/**
 * The label DecoratedPanel paints into itself: the backdrop icon centred, with the note text laid
 * over its middle.
 */
class PicLabel extends JLabel
{
    private static final long serialVersionUID = 1L;

    PicLabel()
    {
        super((String) null, CENTER);
        setVerticalAlignment(CENTER);
        setHorizontalTextPosition(CENTER);
        setVerticalTextPosition(CENTER);
    }
}
