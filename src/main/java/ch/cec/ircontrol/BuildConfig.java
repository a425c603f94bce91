package ch.cec.ircontrol;

/**
 * Build constants of the free variant (the manifest package): its trial, free limits and licence checks apply.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "ch.cec.ircontrol";
    public static final String VERSION_NAME = "5.0";
}
