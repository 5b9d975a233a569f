package brimeNex;

import velriLin.IpacsLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Master control class for an IPACS client. Instantiates the GUI and the rest of the program
 * framework.
 *
 */
public class IpacsClient
{
  private IpacsClientGUI gui;
  private IpacsLogger logger;
  private IpacsClientSessionDispatcher dispatcher;
  private IpacsNVMEmulator nvm;
  private ExecutorService runClient;
  /**
   * Guards start() and stop() so that a second Start click cannot create another dispatcher while
   * one is running.
   */
  private volatile boolean started = false;
  /**
   * <p>Main constructor.</p>
   */
  public IpacsClient()
  {
    gui = new IpacsClientGUI();
    gui.setClient(this);
    logger = new IpacsLogger(gui, "ipacs_client_log.txt");
    nvm = new IpacsNVMEmulator();
  }
  /**
   * <p>Starts the client operations.</p>
   * 
   * @param debugLevel - 0-5, 0 being least verbose, 5 is very granular
   * @param logToFile - Set true if log should be written to a text file
   * @param params - Parameters to use when running client operations
   */
  public void start(int debugLevel, boolean logToFile, IpacsClientParameters params)
  {
    // Calls made while already running are ignored, and the parameters from that click are
    // dropped.
    if (started == false)
    {
      logger.setDebugLevel(debugLevel);
      logger.setLogToFileMode(logToFile);
      dispatcher = new IpacsClientSessionDispatcher(logger, params, this, nvm);
      // The pool only ever receives the single dispatcher task. shutdown() in stop() lets that
      // task finish and does not interrupt it.
      runClient = Executors.newCachedThreadPool();
      runClient.execute(dispatcher);
      started = true;
    }
  }
  /**
   * <p>Stops the client operation. Waits a limited time for the dispatcher thread
   * to terminate before the method exits.</p>
   */
  public void stop()
  {
    if (started == true)
    {
      logger.log(0, 
                 "IpacsClient: Shutting down...");
      // Tell dispatcher to stop
      dispatcher.stop();
      // Initiate orderly shutdown of the dispatcher thread
      runClient.shutdown();
      try
      {
        // Blocks the calling thread for up to 15 seconds. When reached from the Stop button, that
        // thread is the GUI's event thread.
        boolean ended = runClient.awaitTermination(15L, 
                                                   TimeUnit.SECONDS);
        if (ended == true)
        {
          logger.log(0, 
                     "IpacsClient: Shutdown completed.");
        }
        else
        {
          logger.log(0, 
                     "IpacsClient: Timeout while waiting for termination, shutdown failed!");
        }
      }
      catch (InterruptedException ex)
      {
        logger.log(0, 
                   "IpacsClient: Interrupted while waiting for tasks to finish.");
      }
      // File logging is switched off on every stop. The next start sets it again from the
      // checkbox.
      logger.setLogToFileMode(false);
    }
    started = false;
  }
  /**
   * <p>Stops the client operation as per the "no more work to be done" scenario
   * that occurs when all sessions have terminated.</p>
   */
  public void stopByDispatcher()
  {
    // Runs on the dispatcher's own thread as its last step, so it cannot wait on runClient the way
    // stop() does; that would wait on itself.
    if (started == true)
    {
      logger.log(0, 
                 "IpacsClient: All sessions terminated now. Shutting down...");
      logger.setLogToFileMode(false);
      logger.log(0, 
                 "IpacsClient: Shutdown completed.");
      started = false;
    }    
  }
  /**
   * <p>Changes the amount of detail shown in the log.</p>
   * 
   * @param level - 0-5, 0 = least verbose, 5 = very granular
   */
  public void setDebugLevel(int level)
  {
    logger.setDebugLevel(level);
  }
  /**
   * <p>Sets/clears the mode of logging data to a text file. If true, files
   * may become very large during long logging periods.</p>
   * 
   * @param mode - Set true to enable logging to a text file
   */
  public void setLogToFileMode(boolean mode)
  {
    // While not running the call is ignored. start() applies the checkbox value instead.
    if (started == true)
    {
      logger.setLogToFileMode(mode);
    }
  }
  /**
   * <p>Delays for specified number of milliseconds.</p>
   * 
   * @param ms - Milliseconds to wait
   */
  private void msDelay(long ms)
  {    
    try
    { 
      Thread.sleep(ms);
    }
    catch(InterruptedException ex)
    {
      logger.log(0, 
                 "IpacsClient: Error - msDelay() terminated prematurely due to interruption.");
    }
  }  
}
