/*
 * Enables or disables a button from a set of named reasons and shows the blocking reasons as its
 * tooltip. Each reason from reason() gets an index into a boolean array that is built on first
 * use. prevent, satisfy and veto set or clear entries, and update() enables the button only when
 * no entry is set. whendone attaches a single click callback, and callbackResult waits for its
 * result through a one-shot latch.
 */
package mivelia.ui.bits;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * Controller for sensitivity of a button to the content of fields.
 */
public class ButtonGatekeeper {
    /**
     * A condition that must hold before the button is enabled; its operations delegate to the
     * owning gatekeeper.
     */
    public interface Reason {
        public String why();

        public void satisfy();

        public void prevent();

        public boolean isSatisfied();

        /**
         * Routes a computed check to satisfy or prevent and returns it, so a validation result can
         * be applied in one expression.
         */
        default boolean eval(boolean satisfied) {
            if (satisfied) {
                satisfy();
            } else {
                prevent();
            }
            return satisfied;
        }
    }

    private static final String DEFAULT_READY_TEXT = "Ready!";

    private final AbstractButton button;
    private final String readyText;
    private ArrayList<Reason> reasons;
    /**
     * Index i is true while reasons.get(i) blocks the button; null until prepblocked runs, and
     * null again after reset.
     */
    private boolean[] blocked;
    /**
     * Opened by the first click after whendone; callbackResult waits on it.
     */
    private CountDownLatch onclick_ready;
    private Supplier<?> onclick_s;
    private Class<?> onclick_s_class;
    private Object onclick_s_result;

    public ButtonGatekeeper(String blabel) {
        this(new JButton(blabel), DEFAULT_READY_TEXT);
    }

    public ButtonGatekeeper(AbstractButton b) {
        this(b, DEFAULT_READY_TEXT);
    }

    public ButtonGatekeeper(AbstractButton b, String readyText) {
        button = b;
        this.readyText = readyText;
        this.reasons = new ArrayList<>(3);
    }

    public Reason reason(String why) {
        String tr;
        if ((tr = why.trim()).isEmpty()) {
            throw new IllegalArgumentException("reasons must not be blank");
        }

        // The code is the list position, so it always matches the reason's slot in blocked.
        ReasonWrapper reason = new ReasonWrapper(reasons.size(), tr);
        reasons.add(reason);
        // A reason added after the array exists gets a new false slot, so it starts satisfied
        // until prevented.
        if (blocked != null) {
            blocked = Arrays.copyOf(blocked, reasons.size());
        }
        return reason;
    }

    public void whendone(Runnable r) {
        whendone(Void.class, () -> {
            r.run();
            return null;
        });
    }

    public <T> void whendone(Class<T> c, Supplier<? extends T> s) {
        // One callback per gatekeeper; a second call throws instead of adding another listener.
        if (this.onclick_s != null) {
            throw new IllegalStateException("gatekeeper callback already in place");
        }

        onclick_s = s;
        onclick_s_class = c;
        onclick_ready = new CountDownLatch(1);
        button.addActionListener(new OnClickSupplierCaller());
    }

    public <T> T callbackResult(Class<T> c) throws InterruptedException {
        // Checks against the class given to whendone: whendone(String.class, s) allows
        // callbackResult(Object.class) but rejects Integer.class.
        if (!c.isAssignableFrom(onclick_s_class)) {
            throw new IllegalArgumentException("callback result type cannot be assigned");
        }

        // Blocks until the button has been clicked once; later clicks rerun the supplier and
        // replace the result without blocking again.
        onclick_ready.await();
        return c.cast(onclick_s_result);
    }

    public JButton jbutton() {
        return (button instanceof JButton ? (JButton) button : null);
    }

    /**
     * Array length is fixed from the reason count at this moment, and every slot starts false.
     */
    private void prepblocked() {
        if (blocked == null) {
            reasons.trimToSize();

            blocked = new boolean[reasons.size()];
            Arrays.fill(blocked, false); // should be, but just to be paranoid...
        }
    }

    public void preventMulti(Reason... reasons) {
        prepblocked();

        int changed = 0;
        for (Reason r : reasons) {
            // The cast means only Reason objects made by reason() are accepted; any other
            // implementation throws ClassCastException.
            ReasonWrapper rw = (ReasonWrapper) r;
            // Any entry that was false marks a change, so update runs only when a reason newly
            // blocks.
            changed |= (!blocked[rw.code] ? 1 : 0);
            blocked[rw.code] = true;
        }

        if (changed != 0) {
            update();
        }
    }

    public void prevent(Reason reason) {
        prepblocked();

        ReasonWrapper rw = (ReasonWrapper) reason;
        int changed = (!blocked[rw.code] ? 1 : 0);
        blocked[rw.code] = true;

        if (changed != 0) {
            update();
        }
    }

    public void satisfyMulti(Reason... reasons) {
        prepblocked();

        boolean changed = false;
        for (Reason r : reasons) {
            ReasonWrapper rw = (ReasonWrapper) r;
            changed |= blocked[rw.code];
            blocked[rw.code] = false;
        }

        if (changed) {
            update();
        }
    }

    public void satisfy(Reason reason) {
        prepblocked();

        ReasonWrapper rw = (ReasonWrapper) reason;
        boolean changed = blocked[rw.code];
        blocked[rw.code] = false;
        if (changed) {
            update();
        }
    }

    public boolean isSatisfied(Reason r) {
        // Before the array exists, no reason counts as satisfied.
        if (blocked == null) {
            return false;
        }

        ReasonWrapper rw = (ReasonWrapper) r;
        return !blocked[rw.code];
    }

    public synchronized boolean update() {
        prepblocked();

        boolean anyblocked = IntStream.range(0, blocked.length)
                .anyMatch(i -> blocked[i]);
        String tip;
        if (anyblocked) {
            // Lists the blocked reasons' texts in index order: blocked slots 0 and 2 with texts
            // "Name" and "Path" give "<html>Name<br>Path".
            tip = IntStream.range(0, blocked.length)
                    .filter(i -> blocked[i])
                    .mapToObj(reasons::get)
                    .map(Reason::why)
                    .collect(Collectors.joining("<br>", "<html>", ""));
        } else {
            tip = readyText;
        }

        button.setEnabled(!anyblocked);
        button.setToolTipText(tip);
        return !anyblocked;
    }

    public void veto(Reason reason) {
        prepblocked();

        ReasonWrapper rw = (ReasonWrapper) reason;
        // Disables directly without update, so the tooltip shows only this reason until a later
        // update rebuilds it from all blocked slots.
        blocked[rw.code] = true;

        button.setEnabled(false);
        button.setToolTipText("<html>" + reason.why());
    }

    /**
     * Reset all reason(s) state -- allow this component to be reused for a different set of reasons,
     * but will not actually clear the existing 'reasons' list.  Can call {@link #update() } to set the current
     * reasonable value again.
     */
    public void reset() {
        blocked = null;
    }

    @Override
    public String toString() {
        String reasonsInfo;
        if (blocked != null) {
            // Blocked "Name" and "Path" give "active=Name|Path"; with nothing blocked the result
            // is "active=".
            reasonsInfo = IntStream.range(0, blocked.length)
                    .filter(i -> blocked[i])
                    .mapToObj(reasons::get)
                    .map(Reason::why)
                    .collect(Collectors.joining("|", "active=", ""));
        } else {
            reasonsInfo = "no blocks";
        }

        return super.toString() + "[" + reasonsInfo + "]";
    }

    @SuppressWarnings("InnerClassMayBeStatic")
    private class ReasonWrapper implements Reason {
        final int code;
        final String text;

        private ReasonWrapper(int code, String text) {
            this.code = code;
            this.text = Objects.requireNonNull(text);
        }

        @Override
        public String why() {
            return text;
        }

        @Override
        public void satisfy() {
            ButtonGatekeeper.this.satisfy(this);
        }

        @Override
        public void prevent() {
            ButtonGatekeeper.this.prevent(this);
        }

        @Override
        public boolean isSatisfied() {
            return ButtonGatekeeper.this.isSatisfied(this);
        }
    }

    @SuppressWarnings("InnerClassMayBeStatic")
    private class OnClickSupplierCaller implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Ignores events whose source is not the gated button.
            if (!button.equals(ae.getSource())) {
                return;
            }

            if (onclick_ready == null) {
                return;
            }
            try {
                if (onclick_s != null) {
                    onclick_s_result = onclick_s.get();
                }
            } finally {
                // Released in finally so callbackResult waiters wake even if the supplier throws;
                // the result then stays as it was.
                onclick_ready.countDown();
            }
        }
    }
}
