/*
 * Builds and drives a serial-port client emulator: the constructor wires a shared parameters
 * object, the Swing window, a logger that writes into that window, and the serial link, then lists
 * the ports and enables Start. start opens the selected port and, only if that succeeds, runs the
 * session handler on a thread pool. Bytes arriving on the port reach the handler through rxData,
 * and the handler's output goes out through txData. stop and stopByHandler undo this, and the
 * started flag keeps start and stop from acting twice.
 */
package dalneLin;

import velriLin.IpacsLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

//=================================================================================================
public class DspClient
{
    private DspClientGUI          gui;
    private IpacsLogger           logger;
    private SerialComms           comm;
    private DspClientSessionHandler handler;
    private DspClientParameters         params;

    private ExecutorService       runClient;
    private boolean               started = false;

    //=============================================================================================
    public DspClient()
    {
        params = new DspClientParameters();
        gui    = new DspClientGUI(this, params);
        // The logger takes the GUI so log lines can be shown in its text area, so the GUI must
        // exist first.
        logger = new IpacsLogger(gui, "dsp_client_log.txt");
        comm   = new SerialComms(gui, logger, this);
        // Start is built disabled in the window and is only enabled on the next line, after the
        // port list has been filled.
        comm.searchForPorts(); // adds all available ports to JComboBox
        gui.startEnable(true);
    }
    //=============================================================================================
    public void start(int debugLevel, boolean logToFile)
    {
        if (!started)
        {
            logger.setDebugLevel(debugLevel);
            logger.setLogToFileMode(logToFile);

            // A new handler is made on every start, before the port is opened, so rxData can reach
            // it as soon as the port listener is registered.
            handler = new DspClientSessionHandler(logger, this, params);

            boolean stat = comm.initComms();

            // If any step of opening the port fails, started stays false and no pool is created,
            // so a later stop does nothing and Start can simply be pressed again.
            if (stat)
            {
                runClient = Executors.newCachedThreadPool();
                runClient.execute(handler);
                started = true;
            }
        }
    }
    //=============================================================================================
    public void stop()
    {
        if (started)
        {
            // Cleared first so that later calls to stop or stopByHandler skip the shutdown.
            started = false;
            logger.log(0, "DspClient: Shutting down...");
            // The handler is told to stop and the port is closed before the pool is shut down and
            // awaited for up to 15 seconds; a timeout or an interruption is only logged.
            handler.stop();
            comm.disconnect();
            runClient.shutdown();
            try
            {
                final boolean ended = runClient.awaitTermination(15, TimeUnit.SECONDS);
                if (ended)
                {
                    logger.log(0, "DspClient: Shutdown completed.");
                }
                else
                {
                    logger.log(0, "DspClient: Timeout while waiting for termination, shutdown failed!");
                }
            }
            catch (InterruptedException ex)
            {
                logger.log(0, "DspClient: Interrupted while waiting for tasks to finish.");
            }
            logger.setLogToFileMode(false);
        }
    }
    //=============================================================================================
    public void stopByHandler()
    {
        // Unlike stop, this path neither calls handler.stop nor shuts down runClient; it only
        // closes the port, turns off file logging and clears started.
        if (started)
        {
            logger.log(0, "DspClient: Session terminated now. Shutting down...");
            comm.disconnect();
            logger.setLogToFileMode(false);
            logger.log(0, "DspClient: Shutdown completed.");
            started = false;
        }
    }
    //=============================================================================================
    public void setDebugLevel(int level)
    {
        logger.setDebugLevel(level);
    }
    //=============================================================================================
    public void setLogToFileMode(boolean mode)
    {
        // Ignored while stopped; start applies the checkbox value itself when it next runs.
        if (started)
        {
            logger.setLogToFileMode(mode);
        }
    }
    //=============================================================================================
    public boolean txData(boolean mode, byte data)
    {
        // mode true flushes the output after the write; the result is false if comm is missing or
        // the write fails.
        boolean stat = false;

        if (comm != null)
        {
            stat = comm.writeData(mode, data);
        }

        return stat;
    }
    //=============================================================================================
    public boolean txData(boolean mode, byte[] buff, int length)
    {
        boolean stat = false;

        if (comm != null)
        {
            stat = comm.writeData(mode, buff, length);
        }

        return stat;
    }
    //=============================================================================================
    public void rxData(byte ch)
    {
        // handler stays null until the first start, so bytes received before then are dropped.
        if (handler != null)
        {
            handler.ipacsRxHandler(ch);
        }
    }
    //=============================================================================================
    private void msDelay(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex)
        {
            logger.log(0, "IpacsClient: Error - msDelay() terminated prematurely due to interruption.");
        }
    }

}
//=================================================================================================
