package mivelia.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The softhsm2 library is installed but holds no initialised token: no card is present. */
class SmartCardAbsentIT {
    @Test
    void noInitialisedTokenMeansNoCard() throws Exception {
        SmartCardIT.writeConf("empty");
        SmartCardImpl sc = (SmartCardImpl) SmartCard.getSmartCard();
        assertTrue(sc.isUsable());
        assertFalse(sc.isCardAvailable());
        assertTrue(sc.listCertAliases().isEmpty());
    }
}
