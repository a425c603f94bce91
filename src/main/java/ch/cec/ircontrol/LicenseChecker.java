package ch.cec.ircontrol;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

/**
 * The licence check of the paid variants. The licence server it asks can't be had here, so this
 * stand-in always refuses: no licence is ever valid.
 */
public class LicenseChecker {
    /**
     * Asks for the licence. There is no licence server to answer, so the licence stays refused.
     */
    public void verify() {
        Log.logInfo("License could not be verified: no license server", LogCategory.APPLICATION);
    }

    /**
     * Always false, so every check through this method treats the licence as refused.
     */
    public static boolean isValid() {
        return false;
    }
}
