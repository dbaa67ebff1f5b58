/*
 * Checks ButtonGatekeeper's two jobs on plain JButtons with no window shown. The first is keeping
 * a button enabled only while none of its reasons is prevented, with the tooltip listing the
 * blocked ones. The second is running a single click callback whose result is read back by its
 * type.
 */
package mivelia.ui.bits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** The rule every wizard button rests on: enabled only while none of its reasons is blocked. */
class ButtonGatekeeperTest {

    @Test
    void buttonIsEnabledOnlyWithoutBlockedReasonsWhichItsTipListsInOrder() {
        JButton b = new JButton("Next");
        ButtonGatekeeper g = new ButtonGatekeeper(b, "Go on");
        // Reason texts are trimmed, so the tip shows "Needs a name"; a blank text is refused with
        // IllegalArgumentException.
        ButtonGatekeeper.Reason name = g.reason(" Needs a name "), size = g.reason("Too large");
        assertThrows(IllegalArgumentException.class, () -> g.reason("  "));

        // The reasons are blocked size first, yet the tip lists name first, so the tip follows the
        // order in which the reasons were made.
        size.prevent();
        name.prevent();
        assertFalse(b.isEnabled());
        assertEquals("<html>Needs a name<br>Too large", b.getToolTipText());
        // eval satisfies the reason when its argument is true and prevents it otherwise, and
        // returns the argument.
        assertFalse(name.eval(false));
        assertTrue(name.eval(true));
        assertEquals("<html>Too large", b.getToolTipText());
        size.satisfy();
        assertTrue(b.isEnabled());
        // With nothing blocked, the tip falls back to the text given to the constructor.
        assertEquals("Go on", b.getToolTipText());

        // a veto blocks and names only its reason, even for a reason blocked already
        name.prevent();
        size.prevent();
        g.veto(name);
        assertFalse(b.isEnabled());
        assertEquals("<html>Needs a name", b.getToolTipText());
        // After reset, neither the veto nor the earlier prevented reasons block any more, so
        // update reports the button as enabled.
        g.reset();
        assertTrue(g.update());
        assertTrue(b.isEnabled());
    }

    @Test
    void oneCallbackRunsOnClickAndHandsItsResultOn() throws Exception {
        JButton b = new JButton("OK");
        ButtonGatekeeper g = new ButtonGatekeeper(b);
        int[] clicks = {0};
        g.whendone(String.class, () -> "clicked " + ++clicks[0]);
        // Only one callback may be set; a second whendone fails with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> g.whendone(() -> { }));
        b.doClick();
        assertEquals("clicked 1", g.callbackResult(String.class));
        // The result is typed: asking for any class other than the registered one fails.
        assertThrows(IllegalArgumentException.class, () -> g.callbackResult(Integer.class));
    }
}
