package brimeNex;

import velriLin.IpacsLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * <p>Controls spawning of client session objects based on a set of parameters
 * provided to it. Master client runs the dispatcher when user clicks start.</p>
 * 
 *
 */
public class IpacsClientSessionDispatcher implements Runnable
{
  private IpacsLogger logger;
  private IpacsClient client;
  private IpacsNVMEmulator nvm;  
  private volatile boolean dispatcherStarted = false;
  private IpacsClientSessionHandler[] messageHandlers;
  private ExecutorService runHandlers;
  private IpacsClientParameters params;
  /**
   * Sessions past this cap are never started. The array is still sized to clientCount, so those
   * slots stay null.
   */
  private final int MAX_CLIENT_SESSIONS = 1000;
  /**
   * <p>Main constructor.</p>
   * 
   * @param logger - Reference to central logging object
   * @param params - Parameters to use when running client operations
   * @param client - Reference to master client object, notified when all sessions have ended
   * @param nvm - Shared NVM emulator object
   */
  public IpacsClientSessionDispatcher(IpacsLogger logger, IpacsClientParameters params, 
                                      IpacsClient client, IpacsNVMEmulator nvm)
  {
    this.logger = logger;
    this.params = params;
    this.client = client;
    this.nvm = nvm;
    messageHandlers = new IpacsClientSessionHandler[params.clientCount];
  }

  @Override
  public void run()
  {
    boolean allTerminated = false;
    // Session i gets alarmCodeStart + i * alarmCodeOffsetCount. With 1234 and offset 2, that is
    // 1234, 1236, 1238, and so on.
    long alarmCode = params.alarmCodeStart;
    
    logger.log(0, 
               "IpacsClientSessionDispatcher: Starting session handlers...");
    dispatcherStarted = true;
    runHandlers = Executors.newCachedThreadPool();
    // stop() ends the loop early. Slots not reached stay null, and later loops skip them.
    for (int i = 0; (dispatcherStarted == true) && (i < params.clientCount) && (i < MAX_CLIENT_SESSIONS); i++)
    {
      messageHandlers[i] = new IpacsClientSessionHandler(logger, i, params, alarmCode, nvm);
      alarmCode += params.alarmCodeOffsetCount;
      runHandlers.execute(messageHandlers[i]);
      // If and only if we have more than one running, introduce a delay
      if (params.clientCount > 1)
      {
        waitForStopOrTimeout(params.clientDelay);        
      }
    }
    // Wait for all clients to terminate naturally or have stop() used
    while (dispatcherStarted == true)
    {
      allTerminated = true;
      for (int i = 0; (i < params.clientCount) && (allTerminated == true); i++)
      {
        // Null slots were never started, so they count as finished.
        if ((null != messageHandlers[i]) && (messageHandlers[i].getActive() == true))
        {
          allTerminated = false;
        }
      }
      if (allTerminated == false)
      {
        msDelay(500);
      }
      else
      {
        dispatcherStarted = false;
      }
    }    
    logger.log(0, 
               "IpacsClientSessionDispatcher: Dispatcher ends...");
    // Order all running session handlers that we loaded, to exit and close themselves down
    for (int i = 0; i < params.clientCount; i++)
    {
      if (null != messageHandlers[i])
      {
        messageHandlers[i].stop();
      }
    }    
    // Initiate orderly shutdown of every sub-thread we started, using a reasonable timeout
    runHandlers.shutdown();
    try
    {
      boolean ended = runHandlers.awaitTermination(15L, 
                                                   TimeUnit.SECONDS);
      if (ended == true)
      {
        logger.log(1, 
                   "IpacsClientSessionDispatcher: Shutdown completed.");
      }
      else
      {
        logger.log(0, 
                   "IpacsClientSessionDispatcher: Timeout while waiting for termination, shutdown failed!");
      }
    }
    catch (InterruptedException ex)
    {
      logger.log(0,
                 "IpacsClientSessionDispatcher: Interrupted while waiting for tasks to finish.");
    }
    // Only tell the master client when sessions ended on their own
    if (allTerminated == true)
    {
      client.stopByDispatcher();
    }    
  }
  /**
   * <p>Stops the dispatcher thread, which then signals all session objects
   * to terminate.</p>
   */
  public void stop()
  {
    // Only clears the flag and returns at once. run() acts on it at its next check.
    dispatcherStarted = false;
  }
  /**
   * <p>Delays for specified milliseconds, modified so that it responds
   * to dispatcher's stop() method.</p>
   * 
   * @param delay - Milliseconds until timeout
   */
  private void waitForStopOrTimeout(long delay)
  {
    long rounds;

    // Short delays are done in one go, longer ones in 100 ms steps so stop() is noticed
    if (delay < 1000)
    {
      msDelay(delay);        
    }
    else
    {
      rounds = delay / 100;
      while ((dispatcherStarted == true) && (rounds > 0))
      {
        msDelay(100);
        rounds--;
      }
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
                 "IpacsClientSessionDispatcher: Error - msDelay() terminated prematurely due"
                 + " to interruption.");
    }
  }
}
