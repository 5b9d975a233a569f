/*
 * Holds configuration values for callback, dial-out, SIP and audit sessions as public mutable
 * fields, so other code reads and writes them directly with no accessors. The constructor gives
 * every field a starting value except audFilesParentDir. Each integer mode field selects an entry
 * by index from the string array declared beside it, which is how a mode number maps to its
 * display label. The class does no range checking, so a mode value must stay within the bounds of
 * its array, or a lookup by that index will throw.
 */
package velriLin;

import java.io.File;

/**
 * Object holding system configuration details, as entered by the user in the GUI.
 */

public class IpacsServerParameters {

    // Callback parameters
    public int callbackMode;
    /**
     * callbackMode indexes this array, so the valid values are 0 to 2; the constructor's default
     * of 2 selects "Specific params", and 0 selects "Disabled".
     */
    public final String [] callbackModeChoices = {"Disabled", "Default params", "Specific params"};
    public int callbackTimer;
    public int callbackVoiceSessTime;
    public int callbackFlags1;
    public int callbackFlags2;
    public int callbackExtparFlags;
    public int callbackRingSignals;
    public int callbackDtmfControl;

    // Dial-out parameters
    public boolean dialOutEnableFlag;
    public int dialOutVoiceSessTime;
    public int dialOutWaitForAnswer;
    public int dialOutWaitBetweenAttempts;
    public int dialOutFlags1;
    public int dialOutFlags2;
    public int dialOutDtmfControl;
    public int dialOutConnectionAttempts;
    public int dialOutConnectionType;
    public String dialOutTeleNo;

    // SIP and SIP Extension parameters
    public String sipServerAddress;
    public String sipUserID;
    public String sipUserPass;
    public String sipRealm;
    public int sipVoiceSessTime;
    public int evsVoiceCommandSelection;
    public boolean evsVoiceCommandFlag;
    public int evsVoiceCommandIndexValue;
    /**
     * evsDTMFCommandSelection indexes this three-entry array; its default of 0 selects "Default",
     * and the valid values are 0 to 2.
     */
    public final String [] evsDTMFCommandMode = {"Default", "Selection 1", "Selection 2"};
    public int evsDTMFCommandSelection;
    public boolean evsEnableEmbeddedSessionWired;
    public boolean evsEnableEmbeddedSessionCellular;
    public int evsConnectionTimeout;
    public int evsNoAnswerTimeout;

    // Audit container parameters
    public String sipUserURI;
    public int maxAudHandlers;
    public boolean enableAudTest;
    public boolean enableAudOnlinePoll;
    public boolean enableAudOnlineUpdate;
    public boolean enableAudTeleprog;
    public boolean enableAudFWUpdate;
    public boolean enableAudAuxFWUpdate;
    public boolean enableAudNrfFWUpdate;
    public boolean enableAudRedirection;
    public boolean enableAudLogTransfer;
    public boolean enableAudSpecialAction;
    public boolean audTargetLogEnable;
    public int audTargetLogLevel;
    public boolean ackAfterAudSession;

    public int specialActionMode;

    public int mainFwUpdateMode;
    /**
     * mainFwUpdateMode indexes these nine entries, so the valid values are 0 to 8. Indices 5 to 8
     * pair with the labels at 1 to 4, adding the "SW ch" suffix; for example, 6 is "Upgrade SW ch"
     * while 2 is "Upgrade".
     */
    public final String [] mainFwUpdateModeChoices = {"No update", "Always", "Upgrade", "Downgrade", "Forced", "Always SW ch", "Upgrade SW ch", "Downgr. SW ch", "Forced SW ch"};

    public int auxFwUpdateMode;
    /**
     * auxFwUpdateMode indexes this five-entry array, so the valid values are 0 to 4; its default
     * of 2 selects "Upgrade".
     */
    public final String [] auxFwUpdateModeChoices = {"No update", "Always", "Upgrade", "Downgrade", "Forced"};
    public boolean auxCellularUpdateAllowed;

    public int nrfFwUpdateMode;
    /**
     * nrfFwUpdateMode indexes this array, which holds the same five labels as the aux array; its
     * default of 2 selects "Upgrade".
     */
    public final String [] nrfFwUpdateModeChoices = {"No update", "Always", "Upgrade", "Downgrade", "Forced"};
    public boolean nrfCellularUpdateAllowed;

    public int teleProgMode;
    /**
     * teleProgMode indexes these four entries; its default of 1 selects "Read", and 3 selects both
     * reading and writing.
     */
    public final String [] teleProgModeChoices = {"No update", "Read", "Write", "Read & Write"};
    public boolean allowWritesToMfg;

    public int pingInterval;

    /**
     * The constructor never assigns this field, so it stays null until other code sets a
     * directory.
     */
    public File audFilesParentDir;

    public int itwCount;

    public int wlrGuardTime;
    public int wlrProcessTime;

    /**
     * Sets the defaults a new instance starts from; flag and control fields keep their numeric
     * values as given, and each mode default is an index checked against its choices array.
     */
    public IpacsServerParameters() {
        callbackMode = 2; // Specific params
        callbackTimer = 10;
        callbackVoiceSessTime = 18;
        callbackFlags1 = 7;
        callbackFlags2 = 155;
        callbackExtparFlags = 3;
        callbackRingSignals = 2;
        callbackDtmfControl = 0;
        dialOutEnableFlag = false;
        dialOutVoiceSessTime = 18;
        dialOutWaitForAnswer = 45;
        dialOutWaitBetweenAttempts = 5;
        dialOutFlags1 = 7;
        dialOutFlags2 = 17;
        dialOutDtmfControl = 1;
        dialOutConnectionAttempts = 1;
        dialOutConnectionType = 1;
        dialOutTeleNo = "0000000000";
        sipServerAddress = "sip.example";
        sipUserID = "ip1";
        sipUserPass = "PASSWORD";
        sipRealm = "sip.example";
        sipVoiceSessTime = 10;
        evsVoiceCommandSelection = 10;
        evsVoiceCommandFlag = false;
        evsDTMFCommandSelection = 0;
        evsEnableEmbeddedSessionWired = true;
        evsEnableEmbeddedSessionCellular = false;
        evsConnectionTimeout = 18;
        evsNoAnswerTimeout = 45;
        sipUserURI = "sip:user@sip.example";
        enableAudTest = true;
        enableAudOnlinePoll = true;
        enableAudOnlineUpdate = true;
        enableAudTeleprog = false;
        enableAudFWUpdate = false;
        enableAudAuxFWUpdate = false;
        enableAudNrfFWUpdate = false;
        enableAudRedirection = false;
        enableAudLogTransfer = false;
        enableAudSpecialAction = false;
        auxCellularUpdateAllowed = true;
        nrfCellularUpdateAllowed = true;
        ackAfterAudSession = true;
        mainFwUpdateMode = 2; // Upgrade
        auxFwUpdateMode = 2; // Upgrade
        nrfFwUpdateMode = 2; // Upgrade
        teleProgMode = 1; // Read only
        allowWritesToMfg = false; // Read only
        specialActionMode = 11;
        pingInterval = 1;
        audTargetLogEnable = true;
        audTargetLogLevel = 4;
        itwCount = 10;
        maxAudHandlers = 50;
        wlrGuardTime = 30;
        wlrProcessTime = 5;
    }

}
