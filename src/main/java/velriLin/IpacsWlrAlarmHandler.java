/*
 * Logs each alarm packet the processor forwards, on its own thread. run() sets the started flag
 * and loops in processMessages(), taking packets from the shared alarm buffer and writing each one
 * as a comma-separated line at level 0. stop() clears the flag from another thread, and the loop
 * sees it once the current getData() call returns.
 */
package velriLin;

public class IpacsWlrAlarmHandler implements Runnable
{
  private IpacsLogger logger;
  private IpacsServerParameters params;
  private IpacsWlrMessageBuffer wlrAlarmQueueBuffer;

  /**
   * Volatile so the loop thread sees the false that stop() writes from another thread.
   */
  private volatile boolean handlerStarted = false;

  public IpacsWlrAlarmHandler (IpacsLogger logger,
                               IpacsServerParameters params,
                               IpacsWlrMessageBuffer wlrAlarmQueueBuffer)
  {
    this.logger = logger;
    this.params = params;
    this.wlrAlarmQueueBuffer = wlrAlarmQueueBuffer;
  }


  public void run()
  {
    log (0, "Started alarm handler...");
    handlerStarted = true;
    processMessages();
    log (0, "Shutting down...");
  }


  public void stop()
  {
    handlerStarted = false;
  }


  private void processMessages()
  {
    String str;
    IpacsWlrDataPacket wlrPacket;

    while (handlerStarted) {
      // Returns null when nothing arrives within the buffer's wait, so the flag is rechecked even
      // without a packet.
      wlrPacket = wlrAlarmQueueBuffer.getData();

      if (wlrPacket != null) {
        // The label says receiver ID, but the value printed is the alarm code.
        log (4, "Got data. Receiver ID: " + wlrPacket.getAlarmCode());
        str  = "alarm code: " + wlrPacket.getAlarmCode() + ",";
        str += "RP address: " + wlrPacket.getRpAddress(0) + "." + 
                                wlrPacket.getRpAddress(1) + "." + 
                                wlrPacket.getRpAddress(2) + "." + 
                                wlrPacket.getRpAddress(3) + ",";
        str += "reason: " + wlrPacket.getReason() + ",";
        str += "type: " + wlrPacket.getType() + ",";
        str += "time: " + wlrPacket.getTime() + ",";
        str += "RSSI: " + wlrPacket.getActRSSI() + ",";
        str += "tenancy: " + wlrPacket.getTenancy() + ",";
        str += "serialno: " + wlrPacket.getSerialNum() + ",";
        str += "originator: " + wlrPacket.getOriginator() + ",";
        str += "fseq: " + wlrPacket.getFseq() + ",";
        str += "rseq: " + wlrPacket.getRseq() + ",";

        log (0, "Alarm data - " + str);
      }
    }
  }


  private void log (int level, String str)
  {
    logger.log (level, "IpacsWlrAlarmHandler: "+str);
  }
}
