package mivelia.util;

import javax.security.auth.callback.CallbackHandler;

/**
 * Access to PKCS#11 smart cards. One shared handle serves the whole program.
 */
public abstract class SmartCard {

    private static SmartCard INSTANCE;

    /**
     * The shared handle; it reads its library list on first use, not here.
     */
    public static synchronized SmartCard getSmartCard() {
        if (INSTANCE == null) {
            INSTANCE = new SmartCardImpl();
        }
        return INSTANCE;
    }

    /**
     * Every later PIN request of every card goes to the given handler.
     */
    public abstract void setCallbackHandler(CallbackHandler handler);

    /**
     * Whether a token sits in any configured library's slot; loads the libraries again as needed.
     */
    public abstract boolean isCardAvailable();

    /**
     * Whether card access can work at all here (PKCS#11 support and an installed library for this
     * OS). Never throws, asks no PIN, and needs no card inserted.
     */
    public abstract boolean isUsable();
}
