package mivelia.ui.bits;

import java.awt.event.KeyListener;

import javax.swing.JList;
import javax.swing.ListModel;

public class SimpleList<U> extends JList<U> {

	public SimpleList(ListModel<U> dataModel) {
		super(dataModel);
		init();
	}

	/** This method can be overridden to change initialization behavior where needed. */
	protected void init() {
		// Removes every key listener present after construction, such as the look and feel's;
		// input-map key bindings remain.
		KeyListener[] kls = getKeyListeners();
		for (KeyListener kl: kls) {
			removeKeyListener(kl);
		}
	}
}
