/*
 * Builds the server's components once and wires them through shared buffers. Three socket handlers
 * feed the RX buffer, the RX broker consumes it and fills the TX and WLR buffers, the TX broker
 * sends through the socket handlers, and the WLR processor moves data into the alarm queue read by
 * the alarm handler. start() runs all of these on one thread pool after the setup GUI saves the
 * parameters. stop() signals each component and waits a bounded time for the pool to finish.
 */
package velriLin;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class IpacsServer {
	private IpacsServerGUI gui;
	private IpacsServerSetupGUI setupGui;
	private IpacsLogger logger;
	private IpacsServerParameters params;
	/**
	 * One handler per entry 0 to 2 of IPACS_PORTS, each also given its own index.
	 */
	private IpacsSocketHandler[] socketHandlers = new IpacsSocketHandler[3];
	private IpacsRxMessageBroker rxBroker;
	private IpacsTxMessageBroker txBroker;
	private IpacsWlrMessageProcessor wlrProcessor;
	private IpacsWlrAlarmHandler wlrAlarmHandler;
	private IpacsITWHandler itwHandler;
	private IpacsMessageBuffer rxBuffer;
	private IpacsMessageBuffer txBuffer;
	private IpacsWlrMessageBuffer wlrBuffer;
	private IpacsWlrMessageBuffer wlrAlarmQueueBuffer;
	private final int WLR_DATA_TIMEOUT = 100; // Buffer get timeout
	private final int WLR_ALARM_QUEUE_TIMEOUT = 2000; // Buffer get timeout
	private final int DATA_TIMEOUT = 2000; // Buffer get timeout
	private final int SOCKET_TIMEOUT = 2000; // Socket handler timeout
	private final int MAX_RX_QUEUE_SIZE = 2048;
	private final int MAX_TX_QUEUE_SIZE = 2048; 
	private final int MAX_WLR_QUEUE_SIZE = 2048;
	private final int MAX_WLR_ALARM_QUEUE_SIZE = 512;
	/**
	 * Caps concurrent sessions, so routable session IDs run from 0 to 999.
	 */
	private final int MAX_HANDLERS = 1000;
    private ExecutorService runServer;
	private boolean started = false;

	public IpacsServer() {
		params = new IpacsServerParameters();
		// The GUI is built first, so the setup GUI is attached to it afterwards through
		// setSetupGui.
		gui = new IpacsServerGUI(this); 
		setupGui = new IpacsServerSetupGUI(this, gui, params);
		gui.setSetupGui(setupGui);
		// The logger needs the GUI, and every component below needs the logger, which fixes this
		// order.
		logger = new IpacsLogger(gui, "ipacs_server_log.txt", "ipacs_aud_log.txt");
		itwHandler = new IpacsITWHandler(logger, params);
		rxBuffer = new IpacsMessageBuffer(logger, "RX-buffer", MAX_RX_QUEUE_SIZE, DATA_TIMEOUT);
		txBuffer = new IpacsMessageBuffer(logger, "TX-buffer", MAX_TX_QUEUE_SIZE, DATA_TIMEOUT);
		wlrBuffer = new IpacsWlrMessageBuffer(logger, "WLR-databuffer", MAX_WLR_QUEUE_SIZE, WLR_DATA_TIMEOUT); 
		wlrAlarmQueueBuffer = new IpacsWlrMessageBuffer(logger, "WLR-alarmbuffer", MAX_WLR_ALARM_QUEUE_SIZE, WLR_ALARM_QUEUE_TIMEOUT); 
		rxBroker = new IpacsRxMessageBroker(logger, rxBuffer, txBuffer, MAX_HANDLERS, params, itwHandler, wlrBuffer);
		wlrProcessor = new IpacsWlrMessageProcessor(logger, params, wlrBuffer, wlrAlarmQueueBuffer); 
		// Spawn a WLR alarm monitor
		wlrAlarmHandler = new IpacsWlrAlarmHandler(logger, params, wlrAlarmQueueBuffer);
		// Now, spawn 3 socket handlers
		socketHandlers[0] = new IpacsSocketHandler(logger, rxBuffer, IpacsProtocolConstants.IPACS_PORTS[0], 0, SOCKET_TIMEOUT);
		socketHandlers[1] = new IpacsSocketHandler(logger, rxBuffer, IpacsProtocolConstants.IPACS_PORTS[1], 1, SOCKET_TIMEOUT);
		socketHandlers[2] = new IpacsSocketHandler(logger, rxBuffer, IpacsProtocolConstants.IPACS_PORTS[2], 2, SOCKET_TIMEOUT);
		// Built last because it takes the socket handler array.
		txBroker = new IpacsTxMessageBroker(logger, txBuffer, socketHandlers);
	}
	
	public void start(int debugLevel, boolean logToFile) {
		if (!started) { 
			// If saving fails nothing starts and started stays false, so start can be called
			// again.
			if (setupGui.saveToParams()) {
                if (params.audFilesParentDir == null) {
                    params.audFilesParentDir = new File(".");
                }
				logger.setDebugLevel(debugLevel);
				logger.setLogToFileMode(logToFile);
				logger.audLogStart();
				// A fresh pool each time, because stop() shuts the previous one down.
				runServer = Executors.newCachedThreadPool(); 
				// Start socket handlers
				for (int i = 0; i < 3; i++)
					runServer.execute(socketHandlers[i]);
				runServer.execute(rxBroker);
				runServer.execute(txBroker);
				runServer.execute(wlrProcessor);
				runServer.execute(wlrAlarmHandler);
				started = true;
			}
		}
	}
	
	public void stop() {
		boolean ended;
		
		if (started) {
			logger.log(0, "IpacsServer: Shutting down...");
			rxBroker.stop();
			for (int i = 0; i < 3; i++)
				socketHandlers[i].stop();
			txBroker.stop();
			wlrProcessor.stop();
			wlrAlarmHandler.stop();
			// Wait for threads to terminate
			runServer.shutdown();
			try {
				// Waits up to 15 seconds. A timeout is only logged, and still-running tasks are
				// not interrupted.
				ended = runServer.awaitTermination(15, TimeUnit.SECONDS);
				if (ended)
					logger.log(0, "IpacsServer: Thread termination completed.");
				else
					logger.log(0, "IpacsServer: Timeout while waiting for termination, shutdown failed!");
			} catch (InterruptedException ex) {
				logger.log(0, "IpacsServer: Interrupted while waiting for tasks to finish.");
			}
			logger.setLogToFileMode(false);
			logger.audLogStop();
			logger.log(0, "IpacsServer: Shutdown completed.");
		}
		// Reset even when the server was not running, so a later start() is always allowed to try.
		started = false;
	}
	
	public void setDebugLevel(int level) {
		logger.setDebugLevel(level);
	}
	
	/**
	 * Ignored while stopped; start() applies its own logToFile argument instead.
	 */
	public void setLogToFileMode(boolean mode) {
		if (started)
			logger.setLogToFileMode(mode);
	}
	
	private void setDefaultParams(IpacsServerParameters params) {
		params.callbackMode = 2;
		params.callbackTimer = 10;
		params.callbackVoiceSessTime = 18;
		params.callbackFlags1 = 7;
		params.callbackFlags2 = 138;
		params.callbackExtparFlags = 1;
		params.callbackRingSignals = 1;
		params.sipServerAddress = "sip.example";
		params.sipUserID = "sipuser";
		params.sipUserPass = "SIP_PASSWORD_PLACEHOLDER";
		params.sipUserURI = "sipuser@sip.example";
	}
	
	private void msDelay(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			logger.log(0, "IpacsServer: Error - msDelay() terminated prematurely due to interruption.");
		}
	}
}
