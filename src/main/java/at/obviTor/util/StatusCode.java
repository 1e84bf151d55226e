/*
 * Defines the six certificate-check result codes, 0 through 5, together with a localized info text
 * and a tooltip text for each. All texts are fetched from the language resource bundle once, when
 * the class is initialized.
 */
package at.obviTor.util;

import at.obviTor.locale.LangRes;

import java.util.ResourceBundle;

/**
 * haelt die Werte des Statuscodes der Zertifikatspruefung,
 * sowie die textuelle Darstellung.<br>
 * 
 * Variablen: Code: CERTIFICATE_CHECK_CODE_*<br>
 * Information: INFO_CERTIFICATE_CHECK_CODE_*<br>
 * Tooltip: INFO_CERTIFICATE_CHECK_CODE_*_E<br>
 * 
 */
public class StatusCode {
    /**
     * Must stay above the String constants: static fields are initialized in textual order, so
     * moving it below them would leave rb null when they are read.
     */
    private static ResourceBundle rb = LangRes.getInstance().getBundle();

    // certificate code
    public static final int CERTIFICATE_CHECK_CODE_OK = 0;
    /**
     * The codes are contiguous, so code n pairs with info key StatusCode_(n+1)*10 and tooltip key
     * StatusCode_(n+7)*10. For example, REVOKED (4) maps to StatusCode_50 and StatusCode_110.
     */
    public static final int CERTIFICATE_CHECK_CODE_NO_CHAIN = 1;
    public static final int CERTIFICATE_CHECK_CODE_INVALIDE_DATE = 2;
    public static final int CERTIFICATE_CHECK_CODE_NO_CERT_STATUS = 3;
    public static final int CERTIFICATE_CHECK_CODE_REVOKED = 4;
    public static final int CERTIFICATE_CHECK_CODE_ONHOLD = 5;

    // infos
    public static final String INFO_CERTIFICATE_CHECK_CODE_OK = rb.getString("StatusCode_10");
    /**
     * If a key is absent from the bundle, getString throws MissingResourceException, and because
     * this happens during class initialization the whole class fails to load.
     */
    public static final String INFO_CERTIFICATE_CHECK_CODE_NO_CHAIN = rb.getString("StatusCode_20");
    public static final String INFO_CERTIFICATE_CHECK_CODE_INVALIDE_DATE = rb.getString("StatusCode_30");
    public static final String INFO_CERTIFICATE_CHECK_CODE_NO_CERT_STATUS = rb.getString("StatusCode_40");
    public static final String INFO_CERTIFICATE_CHECK_CODE_REVOKED = rb.getString("StatusCode_50");
    public static final String INFO_CERTIFICATE_CHECK_CODE_ONHOLD = rb.getString("StatusCode_60");

    // tooltips
    public static final String INFO_CERTIFICATE_CHECK_CODE_OK_E = rb.getString("StatusCode_70");

    public static final String INFO_CERTIFICATE_CHECK_CODE_NO_CHAIN_E = rb.getString("StatusCode_80");

    public static final String INFO_CERTIFICATE_CHECK_CODE_INVALIDE_DATE_E = rb.getString("StatusCode_90");

    public static final String INFO_CERTIFICATE_CHECK_CODE_NO_CERT_STATUS_E = rb.getString("StatusCode_100");

    public static final String INFO_CERTIFICATE_CHECK_CODE_REVOKED_E = rb.getString("StatusCode_110");

    public static final String INFO_CERTIFICATE_CHECK_CODE_ONHOLD_E = rb.getString("StatusCode_120");

}
