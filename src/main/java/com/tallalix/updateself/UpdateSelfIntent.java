/*
 * Holds the action strings used to address the update components in intents sent to the receiver,
 * the service and the alert dialog.
 */
package com.tallalix.updateself;

public class UpdateSelfIntent {
    /**
     * Action to start the main update component.
     */
    public static final String ACTION_UPDATESELF_MAIN = "com.tallalix.updateself.action.MAIN";

    /**
     * Action to start the download right now.
     */
    public static final String ACTION_APK_INSTALL_RIGHTNOW = "com.tallalix.updateself.action.INSTALL_RIGHTNOW";

    /**
     * Action to cancel an update dialog.
     */
    public static final String ACTION_CANCEL_DIALOG = "com.tallalix.updateself.action.CANCEL_DIALOG";

    /**
     * Action to show the update alert dialog.
     */
    public static final String ACTION_ALERT_DIALOG = "com.tallalix.updateself.action.AlertActivity";
    /**
     * UpdateSelfReceiver handles this custom action like a real connectivity change and re-runs
     * its network-dependent checks.
     */
    public static final String ACTION_CONNECTIVITY_CHANGE = "com.tallalix.updateself.action.CONNECTIVITY_CHANGE";

    /**
     * Install success notification action.
     */
    public static final String ACTION_INSTALL_OK_NOTIFICATION = "com.tallalix.updateself.action.INSTALL_OK_NOTIFICATION";
}
