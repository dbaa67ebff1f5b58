/*
 * Builds a six-step wizard that gathers everything needed to generate a key pair and write its
 * certificate: the instructions, the keystore file, the keystore password, the key parameters, the
 * subject name and the certificate file. Each panel is added with a pre-panel hook and a
 * post-panel hook. The pre-panel hook seeds the panel from the shared model through getData. The
 * post-panel hook copies the panel's results into that model under string keys and picks the next
 * step. Later panels depend on keys written by earlier ones, so the add order matters. Once the
 * chain finishes, the getters read the model back and createRWOPSW hands every collected value to
 * a RealWorkOutputPanelSW.
 */
package mivelia.ui.wizards.genpair;

import static mivelia.ui.bits.OptionsChain.PostPanel.CANCEL_ENTIRE_CHAIN;
import static mivelia.ui.bits.OptionsChain.PostPanel.GO_BACK_ONE;
import static mivelia.ui.bits.OptionsChain.PostPanel.GO_FORWARD_ONE;
import static mivelia.ui.bits.OptionsChain.PostPanel.ONESTEP;
import static mivelia.ui.bits.OptionsChain.PrePanel.PROCEED_WITH_PANEL;

import mivelia.Log;
import mivelia.ui.UIU;
import mivelia.ui.bits.OptionPanel;
import mivelia.ui.bits.OptionsChain;
import mivelia.util.Pass;
import mivelia.util.SysUtils;
import mivelia.wizard.ii.InformInquire;

import java.awt.Frame;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JLabel;

public final class GenKeyPairWizard extends OptionsChain
{
	/**
	 * Bundle named after this class; every panel reads its texts from it, and getToplevelMessage
	 * reads its "TopLevel." entries.
	 */
	private final ResourceBundle _rsrc;
	/**
	 * Provider handed to the keystore panel and later passed to the generator in createRWOPSW.
	 */
	private final Provider bc;

	public GenKeyPairWizard(Provider bc)
	{
	    _rsrc = ResourceBundle.getBundle(GenKeyPairWizard.class.getName());
	    this.bc = bc;
        
        Properties ps = new Properties();
        try
        {
            // requireNonNull turns a missing resource into a NullPointerException, so a missing
            // file and a read error both fall into the same catch.
            ps.load(Objects.requireNonNull(getClass().getResourceAsStream("keygen.properties"), "keygen.properties file not found, using built in defaults"));
        }
        catch (NullPointerException|IOException e)
        {
            LOGGER.warn(Log.d(e));
            // Clearing drops anything a failed load left behind, so the table then holds only the
            // two built-in entries.
            ps.clear();
            ps.setProperty("RSA", "2048.SHA256withRSA");
            ps.setProperty("DEFAULT", "RSA,2048.SHA256withRSA");
        }
        // With the fallback table, DEFAULT splits into "RSA" and "2048.SHA256withRSA". Removing
        // the entry leaves only the algorithm entries for KA2M to offer.
        String[] defpcs = ps.getProperty("DEFAULT").split(",");
        ps.remove("DEFAULT");
        
		Panel_KeyParams.KA2M kams = new Panel_KeyParams.KA2M(ps, defpcs, LOGGER);

		// Shared pre-panel hook that shows the "title" text with a step counter, for example togo
		// 2 and total 6 give "(step 3 of 6)". A null Locale means no localization is applied to
		// the numbers.
		OptionsChain.PrePanel ppc = (op,prev,togo,total,pp,model) ->
		{
	        op.setMessage(String.format((Locale) null, "%s (step %d of %d)",
	                op.msgFormat("title"), togo+1, total));

	        return PROCEED_WITH_PANEL;
		};
		
        Panel_Instructions ipi = new Panel_Instructions(_rsrc, "1Inst");
        // Each add takes the panel, a pre-panel hook and a post-panel hook. The instructions panel
        // has no post hook, so it stores nothing in the model.
        add(ipi,
            ((op,prev,togo,total,pp,model) -> ppc.castCall(op,prev,togo,total,pp,model)),
            null);
        Panel_Keystore pks = new Panel_Keystore(_rsrc, "2KeySt", getData("keystorePath", Path.class), bc);
        add(pks,
            ((op,prev,togo,total,pp,model) -> ppc.castCall(op,prev,togo,total,pp,model)),
            (op,model) ->
            {
                // A null probe result cancels the whole chain with the err_no_pkcs12 message.
                // False only logs the err_no_3des warning and the chain continues.
                Boolean ac = op.getKSProbe();
                if (ac == null)
                {
                    LOGGER.error(InformInquire.informErrorHTML("Keystore failure", op.msgFormat("err_no_pkcs12")));
                    return CANCEL_ENTIRE_CHAIN;
                }
                else if (!ac.booleanValue())
                {
                    LOGGER.warn(InformInquire.informErrorHTML("Keystore warning", op.msgFormat("err_no_3des")));
                }
                Path ksp = op.getPath();
                model.put("keystorePath", ksp);
                // A missing file means a new keystore will be created. The password panel reads
                // this flag to decide whether to ask for a confirming entry.
                model.put("keystoreCreating", Files.notExists(ksp));
                model.put("keystore", op.getKeyStore());
                return GO_FORWARD_ONE;
            });

        Panel_KSPass ksp = new Panel_KSPass(_rsrc, "3Pass");
        add(ksp,
            (op,prev,togo,total,pp,model) ->
            {
                // The password panel is reconfigured from the model on every visit, because going
                // back may change the chosen keystore file.
                op.updateWith(getData("keystorePath", Path.class),
                               getData("keystoreCreating", Boolean.class),
                               getData("keystore", KeyStore.class),
                               null);
                return ppc.castCall(op,prev,togo,total,pp,model);
            },
            (op,model) ->
            {
                // loadResult is set by the panel's own status consumer when it tries to load the
                // keystore, and this switch turns it into the chain's next step.
                switch (op.loadResult)
                {
                case OKAY:
                    model.put("keystorePass", op.getWorkingPassword());
                    return GO_FORWARD_ONE;
                case ERRORSOFT:
                    // try again. Stop the panel from getting destroyed.
                    LOGGER.warn(InformInquire.informErrorText("Password error", op.msgFormat("badpass")));
                    // Pairing UNKNOWN with ONESTEP keeps the panel alive for another attempt.
                    // ERRORHARD instead returns to the keystore panel.
                    return SysUtils.Pair.mkpair(OptionPanel.OptPanelStatus.UNKNOWN, ONESTEP);
                case ERRORHARD:
                    // go back to the keystore.
                    LOGGER.error(InformInquire.informErrorText("Keystore error", op.msgFormat("badpass")));
                    return GO_BACK_ONE;
                case UNKNOWN:
                case CANCEL:
                    return SysUtils.Pair.mkpair(OptionPanel.OptPanelStatus.UNKNOWN, ONESTEP);
                // Any other status cancels the whole chain.
                default:
                    return CANCEL_ENTIRE_CHAIN;
                }
            });
        
        Panel_KeyParams kps = new Panel_KeyParams(_rsrc, "4Params",
                kams, getData("paramAlias", String.class));
        add(kps,
            (op,prev,togo,total,pp,model) ->
            {
                // Passes in the keystore for alias checks and reselects the stored algorithm,
                // which is still absent on the first visit.
                op.useForAliasChecking(getData("keystore", KeyStore.class));
                op.triggerAlgorithmClick(getData("paramKeyGenAlg", String.class));
                return ppc.castCall(op,prev,togo,total,pp,model);
            },
            (op,model) ->
            {
                model.put("paramAlias", op.getFriendlyAlias());
                model.put("paramValidMonths", op.getValidityInMonths());
                model.put("paramKeyGenAlg", op.getKeyGenAlgorithm());
                model.put("paramKeySize", op.getKeySize());
                model.put("paramKeySigAlg", op.getSignatureAlgorithm());
                return GO_FORWARD_ONE;
            });

        Panel_DName dpn = new Panel_DName(_rsrc, "5DName",
        		getData("paramX500DName", String.class));
        add(dpn,
            (op,prev,togo,total,pp,model) -> ppc.castCall(op,prev,togo,total,pp,model),
            (op,model) ->
            {
            	model.put("paramX500DName", op.getX500Name());
            	model.put("paramX500Email", op.getX500Email());
            	return GO_FORWARD_ONE;
        	});
        
        Panel_CertFile cpf = new Panel_CertFile(_rsrc, "6Cert",
                getData("certPath", Path.class));
        add(cpf,
        	(op,prev,togo,total,pp,model) ->
        	{
        		Path defo = getData("certPath", Path.class);
        		if (defo == null)
        		{
        			// Without a stored path, the default is built from the alias, with each run of
        			// punctuation or whitespace turned into "_", placed beside the keystore. For
        			// example, "My Key #1" with keys/store.p12 gives keys/My_Key_1.cer.
        			String alias = getData("paramAlias", String.class);
        			alias = alias.replaceAll("[\\p{Punct}\\s]+", "_");
        			defo = getData("keystorePath", Path.class).resolveSibling(alias+".cer");
        		}
        		op.setFilename(defo);
                return ppc.castCall(op,prev,togo,total,pp,model);
        	},
        	(op,model) ->
        	{
        		model.put("certPath", op.getPath());
        		return GO_FORWARD_ONE;
        	});
        
        setLastPanelsGoLabel(null);
	}
	
	/**
	 * These getters read the values that the post-panel hooks stored under the matching keys.
	 */
	public Path getKeystorePath() {return getData("keystorePath", Path.class);}
	public Boolean getKeystoreCreating() {return getData("keystoreCreating", Boolean.class);}
	public KeyStore getKeystore() {return getData("keystore", KeyStore.class);}
	
	public Pass getKeystorePass() {return getData("keystorePass", Pass.class);}
	public String getFriendlyAlias() {return getData("paramAlias", String.class);}
	public String getKeyGeneratorAlg() {return getData("paramKeyGenAlg", String.class);}
	public Integer getKeySize() {return getData("paramKeySize", Integer.class);}
	public String getKeySignatureAlg() {return getData("paramKeySigAlg", String.class);}
	public Integer getValidityMonths() {return getData("paramValidMonths", Integer.class);}
	public String getX500DistinguishedName() {return getData("paramX500DName", String.class);}
	/**
	 * Wrapped in Optional because the subject-name panel stores null for a blank e-mail field.
	 */
	public Optional<String> getX500Email() {return Optional.ofNullable(getData("paramX500Email", String.class));}

	public Path getCertificatePath() {return getData("certPath", Path.class);}
	
    /**
     * Looks up "TopLevel."+k and returns null instead of throwing when the key is absent.
     */
    public String getToplevelMessage(String k)
    {
        try
        {
            return _rsrc.getString("TopLevel."+k);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }
    
    /**
     * Reads every collected value in one pass, so it is meant to be called after the chain has
     * completed. An absent e-mail is passed on as null.
     */
    public RealWorkOutputPanelSW createRWOPSW(Frame parent, SecureRandom rng, int height, int halign, int valign)
    {
    	RealWorkOutputPanelSW rwo = new RealWorkOutputPanelSW(parent, rng, height, halign, valign);
    	rwo.configureGenerator(bc,
				getKeystorePath(),
				getFriendlyAlias(),
				getKeyGeneratorAlg(),
				getKeySize(),
				getKeySignatureAlg(),
				getValidityMonths(),
				getX500DistinguishedName(),
				getX500Email().orElse(null),
				getCertificatePath(),
				getKeystore(),
				getKeystorePass());
    	return rwo;
    }
    
    // -----------------    Page-reusable helpers   -----------------------------
    
    static JLabel newJLabel(String s) {return newJLabel(s, 0);}
    /**
     * Label factory shared by the panels; the one-argument form uses alignment 0.
     */
    static JLabel newJLabel(String s, int a)
    {
        return UIU.newHTMLLabel(s, a);
    }
}
