/*
 * Runs an ordered series of option panels one after another over a single root pane. Each panel is
 * registered with add and may carry a pre hook, which can skip ahead, step back, cancel or let the
 * panel show, and a post hook, which can reinterpret the button result and choose the step size.
 * process walks the list with one ListIterator, shows each panel as the glass pane and moves the
 * cursor by the returned step count. Every hook reads and writes the same clientData map, and the
 * glass pane in place before the walk is put back however the walk ends.
 */
package mivelia.ui.bits;

import mivelia.Constants;
import mivelia.Log;
import mivelia.ui.bits.OptionPanel.OptPanelStatus;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.wizard.ii.InformInquire;

import java.awt.Component;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.IntConsumer;

import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;

import org.slf4j.Logger;

public class OptionsChain
{
    /**
     * A pre-panel that operates on the data collected thus far, performing some
     * arbitrary action and specifying a necessary action.
     *
     * <p>
     * So perhaps it can skip a panel (because of specifics of recorded
     * data), or cancel the entire operation. Or proceed.
     */
    public static interface PrePanel<PanelType extends OptionPanel>
    {
        /**
         * Do whatever you need to do (operate on clientData) and return what to do next.
         *
         * @param prevCount the number of earlier invocations of this method for this panel
         */
        SysUtils.Pair<OptPanelStatus, Integer> pre(final PanelType curPanel, final OptionPanel priorPanel,
                final int curIndex, final int maxIndex, final int prevCount, final Map<String, Object> clientData);

        /**
         * Lets process call the hook with a plain OptionPanel; the unchecked cast holds because
         * add only pairs a hook with a panel of the hook's own type parameter.
         */
        default SysUtils.Pair<OptPanelStatus, Integer> castCall(final OptionPanel curPanel,
                final OptionPanel priorPanel, final int curIndex, final int maxIndex, final int prevCount,
                final Map<String, Object> clientData)
        {
            return pre((PanelType) curPanel, priorPanel, curIndex, maxIndex, prevCount, clientData);
        }

        /**
         * The step count these canned results carry; process ignores it for CANCEL and UNKNOWN.
         */
        public static final Integer ONESTEP = Integer.valueOf(1);
        public static final SysUtils.Pair<OptPanelStatus, Integer> CANCEL_ENTIRE_CHAIN
            = SysUtils.Pair.mkpair(OptPanelStatus.CANCEL, ONESTEP);
        /**
         * UNKNOWN is what process reads as "show this panel now"; any other status skips the
         * display or ends the walk.
         */
        public static final SysUtils.Pair<OptPanelStatus, Integer> PROCEED_WITH_PANEL
            = SysUtils.Pair.mkpair(OptPanelStatus.UNKNOWN, ONESTEP);
    }

    /**
     * A post-panel that operates on the data collected thus far, specifying
     * what is to happen next.
     */
    public static interface PostPanel<PanelType extends OptionPanel>
    {
        SysUtils.Pair<OptPanelStatus, Integer> ifAdvance(final PanelType curPanel, final Map<String, Object> clientData);

        /**
         * Only an ADVANCE result is handed to ifAdvance; RETREAT, CANCEL or any other status
         * passes through unchanged with a step of one, so by default a back click moves back one
         * panel.
         */
        default SysUtils.Pair<OptPanelStatus, Integer> post(final PanelType curPanel, final Map<String, Object> clientData,
                final OptPanelStatus result)
        {
            if (result == OptPanelStatus.ADVANCE)
            {
                return ifAdvance(curPanel, clientData);
            }
            else
            {
                return SysUtils.Pair.mkpair(result, ONESTEP);
            }
        }

        default SysUtils.Pair<OptPanelStatus, Integer> castCall(final OptionPanel curPanel,
                final Map<String, Object> clientData, final OptPanelStatus result)
        {
            return post((PanelType) curPanel, clientData, result);
        }
        
        public static final Integer ONESTEP = 1;
        public static final SysUtils.Pair<OptPanelStatus, Integer> CANCEL_ENTIRE_CHAIN
            = SysUtils.Pair.mkpair(OptPanelStatus.CANCEL, ONESTEP);
        public static final SysUtils.Pair<OptPanelStatus, Integer> GO_BACK_ONE
            = SysUtils.Pair.mkpair(OptPanelStatus.RETREAT, ONESTEP);
        public static final SysUtils.Pair<OptPanelStatus, Integer> GO_FORWARD_ONE
            = SysUtils.Pair.mkpair(OptPanelStatus.ADVANCE, ONESTEP);
    }

    private static class PreAndPost
    {
        PrePanel<?> prePanel;
        PostPanel<?> postPanel;

        PreAndPost(final PrePanel<?> p1, final PostPanel<?> p2)
        {
            this.prePanel = p1;
            this.postPanel = p2;
        }
    }

    /**
     * Both hooks null; used as the default for panels added without hooks, so process needs no
     * check for a missing map entry.
     */
    private static final PreAndPost EMPTY = new PreAndPost(null, null);

    protected static final Logger LOGGER = Log.getFor(OptionsChain.class);
    protected static final boolean DEBUGGING = Constants.isDebug("optionschain");
    protected static final PrintStream DBG = Constants.toggledPrefixed("optionschain");

    private final List<OptionPanel> panels;
    private final Map<String, Object> clientData;
    /**
     * Keyed by the panel object; only panels added with at least one non-null hook have an entry.
     */
    private final Map<OptionPanel, PreAndPost> transitions;
    /**
     * Passed to every panel's adjustButtonVisibility each time a panel is prepared; stays null
     * until setLastPanelsGoLabel is called.
     */
    private String finalPanelGoLabel;


    public OptionsChain()
    {
        this.panels = new LinkedList<>();
        if (DEBUGGING)
        {
            // In debug mode every put into the shared map is echoed to the debug stream, tracing
            // what each hook records.
            this.clientData = new HashMap<String, Object>()
                    {
                        private static final long serialVersionUID = 1L;

                        /** Overridden for debugging */
                        @Override
                        public Object put(final String key, final Object value)
                        {
                            DBG.format("client data '%s' set to '%s'%n", key, value);
                            return super.put(key, value);
                        }
                    };
        }
        else
        {
            this.clientData = new HashMap<>();
        }
        this.transitions = new HashMap<>();
    }

    public OptionsChain setLastPanelsGoLabel(final String newLabel)
    {
        this.finalPanelGoLabel = newLabel;
        return this;
    }

    /**
     * Returns null both when the key is absent and when its value is not an instance of expected,
     * since the cast failure is swallowed; callers cannot tell the two cases apart.
     */
    protected <T> T getData(final String key, final Class<? extends T> expected)
    {
        Object result = null;
        try
        {
            result = expected.cast(clientData.get(key));
        }
        catch (final ClassCastException cce) {}
        return (T) result;
    }

    protected void putData(final String key, final Object value)
    {
        clientData.put(key, value);
    }

    public <PanelType extends OptionPanel> OptionsChain add(
            final PanelType newPanel,
            final PrePanel<PanelType> pre, final PostPanel<PanelType> post)
    {
        // Null panels are rejected at once; a panel with no hooks gets no transitions entry and is
        // simply shown.
        this.panels.add(Objects.requireNonNull(newPanel));
        if ((pre != null) || (post != null))
        {
            this.transitions.put(newPanel, new PreAndPost(pre, post));
        }
        return this;
    }

    public Constants.LocalStatus process(final RootPaneContainer rc)
    {
        final int panelCount = this.panels.size();
        final ListIterator<OptionPanel> panelIter = this.panels.listIterator();
        // One counter per list position, so a pre hook learns how often it already ran for that
        // position; revisiting after going back raises it.
        final int[] preCallCounts = new int[panelCount];

        DBG.format("process() on %d panels beginning%n", panelCount);
        Component oldGlass = rc.getGlassPane();

        // Both helpers move the shared cursor c times; a count of zero or less leaves it in place,
        // so the same panel is prepared again on the next pass. Stepping before the first panel or
        // beyond the end throws NoSuchElementException, caught below.
        final IntConsumer adv = c -> { while (c-- > 0) panelIter.next(); };
        final IntConsumer retr = c -> { while (c-- > 0) panelIter.previous(); };

        int panel_index;
        int count;
        OptPanelStatus status = OptPanelStatus.UNKNOWN;
        int t;
        OptionPanel prevPanel = null;
        PreAndPost toTrans = null;
        SysUtils.Pair<OptPanelStatus, Integer> result;

        try
        {
            // At the top of each pass the cursor sits just before the current panel; the loop ends
            // only once it has moved past the last one, e.g. with three panels at index 2, ADVANCE
            // by one leaves nextIndex 3 and hasNext false.
            while (panelIter.hasNext())
            {
                panel_index = panelIter.nextIndex();

                // Each next()/previous() pair reads the current panel without moving the cursor,
                // which the step helpers rely on.
                toTrans = this.transitions.getOrDefault(panelIter.next(), EMPTY);
                panelIter.previous();
                DBG.format("prepping to show index %d%n", panel_index);

                panelIter.next().adjustButtonVisibility(panel_index, panelCount, this.finalPanelGoLabel);
                panelIter.previous();

                if (toTrans.prePanel != null)
                {
                    // Post-increment: the hook sees 0 on its first call for this position.
                    count = preCallCounts[panel_index]++;
                    DBG.format("calling prepanel for index %d in %d, previous count %d%n",
                        panel_index, panelCount, count);

                    result = toTrans.prePanel.castCall(panelIter.next(), prevPanel, panel_index, panelCount, count, this.clientData);
                    panelIter.previous();
                    DBG.format("returned from prepanel with %s%n", result);
                    // A pre hook that advances or retreats skips the panel without showing it and
                    // without updating prevPanel; UNKNOWN falls through to display.
                    switch (result.getFirst())
                    {
                        case CANCEL:
                            return (status = OptPanelStatus.CANCEL).asLocalStatus();
                        case ADVANCE:
                            adv.accept(result.getSecond());
                            continue;
                        case RETREAT:
                            retr.accept(result.getSecond());
                            continue;
                        case UNKNOWN:
                        default:
                            break;
                    }
                }

                // The panel becomes the glass pane, then showPanelWaitPS blocks until a button
                // yields a status.
                rc.setGlassPane(panelIter.next());
                panelIter.previous();
                status = panelIter.next().showPanelWaitPS();
                panelIter.previous();

                DBG.format("returned from showPanelWaitPS (button click) with %s%n", status);

                // Without a post hook the button status stands and the step is one.
                t = 1;
                if (toTrans.postPanel != null)
                {
                    result = toTrans.postPanel.castCall(panelIter.next(), this.clientData, status);
                    panelIter.previous();
                    DBG.format("returned from postpanel with %s%n", result);
                    status = result.getFirst();
                    t = result.getSecond().intValue();
                }
                // CANCEL from the button or the post hook ends the walk; the status is converted
                // at the bottom of the method.
                if (status == OptPanelStatus.CANCEL) break;
                else
                {
                    // The panel just shown becomes the prior panel handed to the next pre hook,
                    // whichever way the cursor moves.
                    prevPanel = panelIter.next();
                    panelIter.previous();
                    switch (status)
                    {
                        case ADVANCE:
                            adv.accept(t);
                            break;
                        case RETREAT:
                            retr.accept(t);
                            break;
                        case CANCEL:
                            return status.asLocalStatus();
                        // UNKNOWN or any other status leaves the cursor where it is, so this panel
                        // is prepared and shown again.
                        default:
                            // just loop
                            break;
                    }
                }
            }
            return status.asLocalStatus();
        }
        catch (final NoSuchElementException nsee)
        {
            LOGGER.error("Multi-step panel walk", nsee);
            InformInquire.inform(JOptionPane.ERROR_MESSAGE,
                    3,
                    rc.getContentPane(),
                    "Panel chain error",
                    StringUtils.wrap("This operation has been cancelled due to a serious programming error.  Please provide the running log as part of a bug report.",
                                     Integer.valueOf(60)));
            return Constants.LocalStatus.UNKNOWN;
        }
        finally
        {
            // Runs on every exit, including the early CANCEL return from a pre hook, restoring the
            // glass pane saved at entry.
            rc.setGlassPane(oldGlass);
        }
    }
}
