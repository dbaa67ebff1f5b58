package mivelia.util;

import mivelia.Log;
import mivelia.bean.SmartCardAlias;
import mivelia.io.jaxb.ObjectFactory;
import mivelia.io.jaxb.SmartCardLibraries;
import mivelia.io.jaxb.SmartCardLibrary;
import mivelia.util.desktop.DesktopProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;

/**
 * Smart cards through the PKCS#11 libraries listed in the library file: the user's copy in the
 * configuration folder if there is one, else the shipped default. Only rows for this OS whose
 * library file exists are used.
 */
public class SmartCardImpl extends SmartCard {

    private static final Logger LOGGER = Log.getFor(Log.Cat.SMARTCARD, SmartCardImpl.class);
    private static final String DEFAULT_LIBS = "config/smartcards.xml";
    private static final String USER_LIBS = "smartcards.xml";

    private volatile CallbackHandler handler;
    /**
     * Given to every provider; passes each PIN request to the handler set last.
     */
    private final CallbackHandler pinHandler = callbacks -> {
        final CallbackHandler h = handler;
        if (h == null) {
            throw new UnsupportedCallbackException(callbacks[0], "No PIN handler set");
        }
        h.handle(callbacks);
    };
    private SmartCardLibraries libs;
    private final List<Pkcs11EWProvider> providers = new ArrayList<>();

    SmartCardImpl() {
    }

    @Override
    public void setCallbackHandler(CallbackHandler handler) {
        this.handler = handler;
    }

    /**
     * Loads every installed library not loaded yet; a library that loads is kept, since its
     * provider notices a card inserted into an existing reader by itself.
     */
    @Override
    public synchronized boolean isCardAvailable() {
        boolean present = false;
        for (SmartCardLibrary lib : installedLibraries()) {
            Pkcs11EWProvider p = providers.stream()
                    .filter(q -> q.getLibraryPath().equals(lib.getPath())).findFirst().orElse(null);
            if (p == null) {
                try {
                    p = new Pkcs11EWProvider(lib.getName() != null ? lib.getName() : new File(lib.getPath()).getName(),
                            lib.getPath(), pinHandler);
                    providers.add(p);
                } catch (RuntimeException e) {
                    LOGGER.debug("No token through {}: {}", lib.getPath(), Log.d(e.getCause() != null ? e.getCause() : e));
                    continue;
                }
            }
            LOGGER.debug("{} token present: {}", p.getProvider().getName(), p.hasToken());
            present |= p.hasToken();
        }
        return present;
    }

    @Override
    public boolean isUsable() {
        try {
            return Security.getProvider("SunPKCS11") != null && !installedLibraries().isEmpty();
        } catch (Throwable t) {
            LOGGER.warn("Smart card probe failed", t);
            return false;
        }
    }

    private List<SmartCardLibrary> installedLibraries() {
        final List<SmartCardLibrary> found = new ArrayList<>();
        final SmartCardLibraries all = getSmartCardLibs();
        if (all != null) {
            final String os = DesktopProvider.getInstance().osFamily();
            for (SmartCardLibrary lib : all.getLibrary()) {
                if (os.equalsIgnoreCase(lib.getOs()) && lib.getPath() != null && new File(lib.getPath()).isFile()) {
                    found.add(lib);
                }
            }
        }
        return found;
    }

    /**
     * One entry per certificate with a private key on every present token. Loading a token's key
     * store logs in, which may ask for the PIN.
     */
    public List<SmartCardAlias> listCertAliases() throws KeyStoreException {
        final List<SmartCardAlias> aliases = new ArrayList<>();
        for (Pkcs11EWProvider p : getProviders()) {
            if (!p.hasToken()) {
                continue;
            }
            final KeyStore ks = p.getBuilder().getKeyStore();
            for (String alias : Collections.list(ks.aliases())) {
                if (ks.isKeyEntry(alias) && ks.getCertificate(alias) != null) {
                    aliases.add(new SmartCardAlias(alias, p));
                } else {
                    LOGGER.debug("Skipping '{}' on {}: no certificate with a private key", alias, p.getProvider().getName());
                }
            }
        }
        return aliases;
    }

    public Certificate getCertificate(String alias, KeyStore.Builder builder) throws KeyStoreException {
        return builder.getKeyStore().getCertificate(alias);
    }

    /**
     * The key stays on the token; use it through the alias's provider.
     */
    public PrivateKey getPrivateKey(SmartCardAlias alias) throws GeneralSecurityException {
        final Key key = alias.getProvider().getBuilder().getKeyStore().getKey(alias.getAlias(), null);
        if (!(key instanceof PrivateKey)) {
            throw new UnrecoverableKeyException("No private key for '" + alias.getAlias() + "'");
        }
        return (PrivateKey) key;
    }

    /**
     * The library list in force (all OSes), or null if none could be read.
     */
    public synchronized SmartCardLibraries getSmartCardLibs() {
        if (libs == null) {
            final Path user = FileUtils.getConfigFile(USER_LIBS);
            if (Files.isRegularFile(user)) {
                try (InputStream in = Files.newInputStream(user)) {
                    libs = read(in);
                } catch (IOException | JAXBException e) {
                    LOGGER.warn("Ignoring unreadable smart card library list {}", user, e);
                }
            }
            if (libs == null) {
                try (InputStream in = SysUtils.getEWStream(DEFAULT_LIBS)) {
                    libs = read(in);
                } catch (IOException | JAXBException | RuntimeException e) {
                    LOGGER.warn("Cannot read the default smart card library list", e);
                }
            }
        }
        return libs;
    }

    private static SmartCardLibraries read(InputStream in) throws JAXBException {
        return JAXBContext.newInstance(ObjectFactory.class).createUnmarshaller()
                .unmarshal(new StreamSource(in), SmartCardLibraries.class).getValue();
    }

    /**
     * Writes the user's library list, then drops the loaded providers (logging out of their
     * tokens) so that the list is read and the libraries are loaded again on next use.
     */
    public synchronized void saveSmartCardLibs(SmartCardLibraries edited) throws IOException, JAXBException {
        final Path user = FileUtils.getConfigFile(USER_LIBS);
        Files.createDirectories(user.getParent());
        final Marshaller m = JAXBContext.newInstance(ObjectFactory.class).createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        try (OutputStream out = Files.newOutputStream(user)) {
            m.marshal(new ObjectFactory().createSmartCards(edited), out);
        }
        LOGGER.info("Saved smart card library list to {}", user);
        providers.forEach(Pkcs11EWProvider::logout);
        providers.clear();
        libs = null;
    }

    /**
     * The providers loaded at present, with or without a token.
     */
    public synchronized List<Pkcs11EWProvider> getProviders() {
        return new ArrayList<>(providers);
    }
}
