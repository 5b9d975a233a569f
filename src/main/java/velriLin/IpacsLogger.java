/*
 * Builds timestamped log lines and sends them to a GUI text area and, optionally, to append-mode
 * text files. Each constructor stores just one GUI reference and the log file path; only the
 * server constructor also stores an AUD log path. `log` filters messages by `debugLevel`, then
 * shows them in the GUI and copies them to the main log file while file logging is on. `audLog`
 * ignores the debug level and writes only to the AUD file, between `audLogStart` and `audLogStop`.
 */
package velriLin;

import dalneLin.DspClientGUI;

import brimeNex.IpacsClientGUI;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Routines for logging messages to computer screen and to file
 */
public class IpacsLogger {
    IpacsServerGUI serverGui;
    IpacsClientGUI clientGui;
    DspClientGUI dspClientGui;

    /**
     * Starts at 0, so only level-0 messages get through until `setDebugLevel` raises it.
     */
    private int debugLevel = 0;
    private boolean logToFile = false;
    private FileWriter fstream;
    private BufferedWriter out;
    private String logFile;
    private String audLogFile;
    private FileWriter audFstream;
    private BufferedWriter audOut;
    private boolean audLogToFile = false;

    public IpacsLogger(IpacsServerGUI gui, String logFile, String audLogFile) {
        serverGui = gui;
        this.logFile = logFile;
        this.audLogFile = audLogFile;
    }

    public IpacsLogger(IpacsClientGUI gui, String logFile) {
        clientGui = gui;
        this.logFile = logFile;
    }

    public IpacsLogger(DspClientGUI gui, String logFile) {
        dspClientGui = gui;
        this.logFile = logFile;
    }

    public void log(int level, String str) {
        // Lower levels are more important. For example, with `debugLevel` 2 a level-1 call is
        // shown and a level-3 call is dropped from both the GUI and the file.
        if (level <= debugLevel) {
            String totStr;
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            totStr = sdf.format(cal.getTime());
            totStr = totStr + ": ";
            totStr = totStr + str;
            guiOut(totStr + "\n");
            if (logToFile) {
                try {
                    // The GUI line ends in "\n" but the file line ends in "\r\n". Flushing after
                    // each write puts every line on disk right away.
                    out.write(totStr + "\r\n");
                    out.flush();
                } catch (Exception e) {
                    guiOut("Error when writing to log file: " + e.getMessage() + "\n");
                }
            }
        }

    }

    /**
     * Log AUD event (logged into AUD log file while AUD logging is active, regardless of the debug level parameter.)
     * @param str Text to be logged. A date and time stamp is prepended to the text automatically.
     */
    public void audLog(String str) {
        String totStr;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        totStr = sdf.format(cal.getTime());
        totStr = totStr + ",";
        totStr = totStr + str;
        // While AUD logging is off, the line is built but thrown away, whatever the debug level.
        if (audLogToFile) {
            try {
                audOut.write(totStr + "\r\n");
                audOut.flush();
            } catch (Exception e) {
                guiOut("Error when writing to AUD log file: " + e.getMessage() + "\n");
            }
        }
    }

    public void setDebugLevel(int level) {
        debugLevel = level;
    }

    public void setLogToFileMode(boolean logstat) {
        // Acts only on a change of state, so repeated calls with the same value do not reopen or
        // re-close the file.
        if (logstat != logToFile) {
            if (logstat) {
                try {
                    fstream = new FileWriter(logFile, true);
                    out = new BufferedWriter(fstream);
                    // The flag is set only after both writers exist. If opening fails, file
                    // logging stays off and the error reaches only the GUI.
                    logToFile = true;
                    log(0, "Started logging to file...");
                } catch (Exception e) {
                    log(0, "Error creating log file: " + 	e.getMessage());
                }
            } else {
                // Logged before the flag is cleared, so this last message still lands in the file.
                log(0, "Stopping logging to file...");
                logToFile = false;
                try {
                    out.close();
                } catch (Exception e) {
                    log(0, "Error closing log file: " + 	e.getMessage());
                }
            }
        }
    }

    /**
     * Start AUD log to a file.
     */
    public void audLogStart() {
        if (!audLogToFile) {
            try {
                audFstream = new FileWriter(audLogFile, true);
                audOut = new BufferedWriter(audFstream);
                audLogToFile = true;
                log(0, "Started AUD logging...");
            } catch (Exception e) {
                log(0, "Error creating AUD log file: " + audLogFile + ". Error info:" + 	e.getMessage());
            }
        }
    }

    /**
     * Stop AUD log to a file
     */
    public void audLogStop() {
        if (audLogToFile) {
            // Logged through the main log, not the AUD file. The flag is cleared before closing,
            // so `audLog` stops writing to the closing stream.
            log(0, "Stopping AUD logging...");
            audLogToFile = false;
            try {
                audOut.close();
            } catch (Exception e) {
                log(0, "Error closing AUD log file: " + 	e.getMessage());
            }
        }
    }

    private void guiOut(String str) {
        // Checked in the order server, client, DSP. If no GUI was given, the text is not shown
        // anywhere.
        if (serverGui != null) {
            serverGui.memoAdd(str);
        } else if (clientGui != null) {
            clientGui.memoAdd(str);
        } else if (dspClientGui != null) {
            dspClientGui.memoAdd(str);
        }

    }

}
