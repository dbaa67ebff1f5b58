package mivelia.wizard;

import mivelia.Log;
import mivelia.wizard.prefs.ConfigManager;

import java.awt.event.ActionEvent;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * A named registry of Swing Actions, each bound to one context object of type T. Actions are
 * looked up by name; their enabled state can follow the file list (see {@link ActiveOn} and
 * {@link Custom}).
 */
public final class ActionManager<T>
{
	private static final Logger LOGGER = Log.getFor(ActionManager.class);

	private static final Map<String, ActionManager<?>> MANAGERS = new ConcurrentHashMap<>();

	/** File list states an action can require; it is enabled only while all of them hold. */
	public enum ActiveOn { FILES, SELECTED, ENCRYPTED, ENCRYPTED_SELECTED }

	/** The work of an action, given the triggering event and the manager's context. */
	public interface Act<T>
	{
		void doit(ActionEvent evt, T ctx);
	}

	/**
	 * An enablement rule over t listed files, e encrypted files listed, p selected files and d
	 * encrypted files selected.
	 */
	public interface Custom
	{
		boolean test(Action a, int t, int e, int p, int d);
	}

	private final String managerName;
	private final T context;
	private final Map<String, TracedAction> actions = new HashMap<>();
	private final Map<String, ActiveOn[]> needs = new HashMap<>();
	private final Map<String, Custom> customs = new HashMap<>();
	private final EnumSet<ActiveOn> states = EnumSet.noneOf(ActiveOn.class);

	private ActionManager(String name, T ctx)
	{
		managerName = name;
		context = ctx;
	}

	/** Creates the manager under this name, replacing any earlier one. */
	public static <T> ActionManager<T> registerManager(String name, Class<T> c, T ctx)
	{
		ActionManager<T> am = new ActionManager<>(name, c.cast(ctx));
		MANAGERS.put(name, am);
		return am;
	}

	/** Returns the manager registered under this name, or null. */
	@SuppressWarnings("unchecked")
	public static <T> ActionManager<T> getManager(String name)
	{
		return (ActionManager<T>) MANAGERS.get(name);
	}

	public Action register(String name, String label, Act<T> h, int mnemonic, String key, ActiveOn... needed)
	{
		return put(new TracedAction(name, label, evt -> h.doit(evt, context)), mnemonic, key, needed);
	}

	/** An action without a handler, used as a menu title or label. */
	public Action registerDataOnly(String name, String label, int mnemonic, String key)
	{
		return put(new TracedAction(name, label, null), mnemonic, key);
	}

	/** A check box action mirroring the Boolean preference prefKey. */
	public PrefToggle registerToggle(String name, String label, String prefKey, int mnemonic, String key)
	{
		return put(new PrefToggle(name, label, prefKey), mnemonic, key);
	}

	private synchronized <A extends TracedAction> A put(A a, int mnemonic, String key, ActiveOn... needed)
	{
		if(mnemonic != 0)
			a.putValue(Action.MNEMONIC_KEY, mnemonic);
		// A bare letter binds its typed character: bound to the key press, the character typed
		// after it would land in the field the action's panel has just focused.
		if(key != null)
			a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(key.length() == 1 ? "typed " + key.toLowerCase(java.util.Locale.ROOT) : key));
		String name = a.name();
		actions.put(name, a);
		if(needed.length > 0)
			needs.put(name, needed);
		else
			needs.remove(name);
		return a;
	}

	public synchronized Action getAction(String name)
	{
		return actions.get(name);
	}

	public synchronized PrefToggle getPrefToggle(String name)
	{
		return (PrefToggle) actions.get(name);
	}

	public synchronized void setEnabled(String name, boolean enabled)
	{
		actions.get(name).setEnabled(enabled);
	}

	/** The action's enabled state is decided by the rule in {@link #runNeedsCustom}. */
	public synchronized void needsCustom(String name, Custom rule)
	{
		customs.put(name, rule);
	}

	public synchronized void setNeedsState(ActiveOn state, boolean on)
	{
		if(on)
			states.add(state);
		else
			states.remove(state);
		needs.forEach((name, required) -> {
			boolean all = true;
			for(ActiveOn s : required)
				all &= states.contains(s);
			actions.get(name).setEnabled(all);
		});
	}

	public synchronized void runNeedsCustom(int t, int e, int p, int d)
	{
		customs.forEach((name, rule) -> {
			Action a = actions.get(name);
			if(a != null)
				a.setEnabled(rule.test(a, t, e, p, d));
		});
	}

	/** Registration stays open afterwards; later additions are allowed. */
	public synchronized void finish()
	{
		LOGGER.debug("Action manager '{}' has {} actions", managerName, actions.size());
	}

	/** An action that logs each use before running its handler. */
	public static class TracedAction extends AbstractAction
	{
		private final transient Consumer<ActionEvent> handler;

		TracedAction(String name, String label, Consumer<ActionEvent> handler)
		{
			super(label);
			putValue(Action.ACTION_COMMAND_KEY, name);
			this.handler = handler;
		}

		public String name()
		{
			return (String) getValue(Action.ACTION_COMMAND_KEY);
		}

		/** Runs the action as if it was chosen from a menu, if it is enabled. */
		public void act()
		{
			if(isEnabled())
				actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, name()));
		}

		@Override
		public void actionPerformed(ActionEvent evt)
		{
			LOGGER.trace("Action '{}' performed from {}", name(), evt.getSource());
			if(handler != null)
				handler.accept(evt);
		}
	}

	/** An action that flips a Boolean preference; SELECTED_KEY follows the preference. */
	public static class PrefToggle extends TracedAction
	{
		private final String prefKey;

		PrefToggle(String name, String label, String prefKey)
		{
			super(name, label, null);
			this.prefKey = prefKey;
			putValue(Action.SELECTED_KEY, query());
			ConfigManager.getPreferences().addListener(prefKey, name + " toggle",
					(Boolean b) -> SwingUtilities.invokeLater(() -> putValue(Action.SELECTED_KEY, b)));
		}

		public String prefkey()
		{
			return prefKey;
		}

		/** The current value of the preference. */
		public boolean query()
		{
			return ConfigManager.getPreferences().getAsBoolean(prefKey);
		}

		public JMenuItem makeCheckBoxMenuItem()
		{
			return new JCheckBoxMenuItem(this);
		}

		/** Keeps the button's selected state equal to the preference from now on. */
		public void listenSetSelected(AbstractButton b)
		{
			b.setSelected(query());
			addPropertyChangeListener(evt -> {
				if(Action.SELECTED_KEY.equals(evt.getPropertyName()))
					b.setSelected(Boolean.TRUE.equals(evt.getNewValue()));
			});
		}

		@Override
		public void actionPerformed(ActionEvent evt)
		{
			super.actionPerformed(evt);
			ConfigManager.getPreferences().putGeneric(prefKey, !query());
		}
	}
}
