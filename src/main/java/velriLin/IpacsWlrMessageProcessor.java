/*
 * Groups copies of one alarm heard by several receivers and forwards the copy with the strongest
 * RSSI to the alarm queue. processMessages() takes packets from the input buffer. A packet that
 * matches no record opens a new one with process and guard countdowns taken from the parameters; a
 * matching packet joins that record's receiver list while its process countdown runs. A Swing
 * Timer only sets a flag each second, and the processing thread then ticks every record. That
 * thread queues the best receiver when the process countdown reaches zero and drops the record
 * when the guard countdown reaches zero.
 */
package velriLin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Timer;

public class IpacsWlrMessageProcessor implements Runnable, ActionListener
{
  /**
   * One grouped alarm: two countdowns in timer ticks and the receivers that reported it. The first
   * receiver entry opened the record and is the key that scanForTriggerPos matches against.
   */
  private class IpacsWlrDataRecord
  {
    private int guardTimer;
    private int processTimer;
    private LinkedList <IpacsWlrDataPacket> wlrReceiverList;

    private IpacsWlrDataRecord (int guardTimer, int processTimer)
    {
      this.guardTimer = guardTimer;
      this.processTimer = processTimer;

      wlrReceiverList = new LinkedList <IpacsWlrDataPacket>();
    }
  }


  private IpacsLogger logger;
  private IpacsServerParameters params;
  private IpacsWlrMessageBuffer wlrBuffer;
  private IpacsWlrMessageBuffer wlrAlarmQueueBuffer;

  /**
   * Volatile so that stop() called from another thread ends the loop.
   */
  private volatile boolean processorStarted = false;
  private LinkedList <IpacsWlrDataRecord> wlrTriggerList;
  private Timer timer;
  /**
   * Set by the timer on the Swing event thread and cleared by the processing thread. Ticks that
   * arrive before the loop clears the flag merge into one.
   */
  private volatile boolean wlrProcessMessagesFlag;

  /**
   * Caps on open records and on receivers per record; packets beyond these caps are dropped with a
   * log line.
   */
  private final int MAX_TRIGGER_SIZE = 100;
  private final int MAX_RECEIVER_SIZE = 200;

  public IpacsWlrMessageProcessor (IpacsLogger logger,
                                   IpacsServerParameters params,
                                   IpacsWlrMessageBuffer wlrBuffer,
                                   IpacsWlrMessageBuffer wlrAlarmQueueBuffer)
  {
    this.logger = logger;
    this.params = params;
    this.wlrBuffer = wlrBuffer;
    this.wlrAlarmQueueBuffer = wlrAlarmQueueBuffer;

    wlrTriggerList = new LinkedList <IpacsWlrDataRecord>();
  }


  public void run()
  {
    log (0, "Started message processor...");
    processorStarted = true;
    // Fires actionPerformed every 1000 ms, which makes each countdown tick roughly one second.
    timer = new Timer (1000, this);
    timer.start();
    processMessages();
    timer.stop();
    log (0, "Shutting down...");
  }


  public void stop()
  {
    processorStarted = false;
  }


  public void actionPerformed (ActionEvent evt)
  {
    wlrProcessMessagesFlag = true;
  }


  private void processMessages()
  {
    boolean stat;
    int triggerPos, receiverPos;
    IpacsWlrDataPacket wlrPacket;

    while (processorStarted) {
      // May block for the buffer's timebase, and that wait also bounds how late a pending tick is
      // handled.
      wlrPacket = wlrBuffer.getData();

      if (wlrPacket != null) {
        log (4, "Got data. Fseq: "+wlrPacket.getFseq());

        triggerPos = scanForTriggerPos (wlrPacket);

        if (triggerPos < 0) {
          log (0, "Adding trigger from receiver ID: "+
                  wlrPacket.getAlarmCode()+" to the trigger list.");
          stat = storeTrigger (wlrPacket);

          if (stat) {
            log (3, "Successfully added item from receiver ID: "+
                    wlrPacket.getAlarmCode()+
                    " to trigger list. Items in trigger list: "+
                    wlrTriggerList.size());
          }
          else {
            log (0, "Error - failed to add item from receiver ID: "+
                    wlrPacket.getAlarmCode()+
                    " to the trigger list.");
          }
        }
        else if (wlrTriggerList.get (triggerPos).processTimer <= 0){
          log (0, "Item from receiver ID: "+
                  wlrPacket.getAlarmCode() +
                  " was in trigger list but process timer has elapsed. Skipping message.");
        }
        else {
          log (3, "Item from receiver ID: "+wlrPacket.getAlarmCode()+
                  " was in trigger list and process timer is active. "+
                  "Checking if receiver already exists in receiver list.");
          receiverPos = scanForReceiverPos (triggerPos, wlrPacket);
          // A receiver not yet in this record; the same receiver reporting again takes the
          // duplicate branch.
          if (receiverPos < 0) {
            log (3, "Adding item from from receiver ID: "+
                    wlrPacket.getAlarmCode()+" to the receiver list.");

            stat = storeReceiver (triggerPos, wlrPacket);

            if (stat) {
              log (3, "Successfully added item from receiver ID: "+
                      wlrPacket.getAlarmCode()+" to pos "+triggerPos+
                      " receiver list. Items in receiver list: "+
                      wlrTriggerList.get (triggerPos).wlrReceiverList.size());
            }
            else {
              log (0, "Error - failed to add item from receiver ID: "+
                      wlrPacket.getAlarmCode()+" to the receiver list.");
            }
          }
          else {
            log (0, "Message from receiver ID: "+wlrPacket.getAlarmCode()+
                    " was already in the list. Message is a duplicate, dropping it.");
          }
        }
      }

      // Checked on every pass, with or without a packet, so countdowns keep running while input is
      // idle. The flag is cleared before the work so a tick set during it is kept.
      if (wlrProcessMessagesFlag) {
        wlrProcessMessagesFlag = false;
        processTriggerListTimers();
      }
    }
  }


  /**
   * Applies one tick to each record in list order. With a process time of 2 and a guard time of 3,
   * tick 2 queues the best receiver and tick 3 removes the record. A guard time below the process
   * time removes the record before it is processed, a guard time of 0 removes it on the first
   * tick, and a process time of 0 never queues anything.
   */
  private void processTriggerListTimers()
  {
    int pos = 0;
    IpacsWlrDataRecord wlrDataRecord;

    while (pos < wlrTriggerList.size()) {
      if (wlrTriggerList.get (pos).processTimer > 0) {
        wlrDataRecord = wlrTriggerList.get (pos);
        wlrDataRecord.processTimer--;
        log (4, "Process timer["+pos+"]: "+wlrTriggerList.get (pos).processTimer);

        if (wlrTriggerList.get (pos).processTimer == 0) {
          log (3, "Processing at pos: "+pos);
          processTriggerItems (pos);
        }
      }

      // The guard counts down separately from the process timer and keeps running after
      // processing, so the record stays to absorb late copies.
      if (wlrTriggerList.get (pos).guardTimer > 0) {
        wlrDataRecord = wlrTriggerList.get (pos);
        wlrDataRecord.guardTimer--;
        log (4, "Guard timer["+pos+"]: "+wlrTriggerList.get (pos).guardTimer);
      }

      if (wlrTriggerList.get (pos).guardTimer == 0) {
        log (1, "Guard timer at pos: "+pos+" elapsed. Removing item from list.");
        // pos is not advanced after a removal, because the next record shifts into this index.
        wlrTriggerList.remove (pos);
      }
      else {
        pos++;
      }
    }
  }


  /**
   * Picks the receiver with the highest RSSI in the record and puts it on the alarm queue. Ties
   * keep the earliest entry, so RSSIs of 40, 55 and 55 pick position 1. rssiMax starts at -1, so
   * if every RSSI is -1 or lower, position 0 is chosen and -1 is reported as its RSSI.
   */
  private void processTriggerItems (int triggerPos)
  {
    int pos, rssiMax, rssiVal;
    String str;
    IpacsWlrDataRecord wlrDataRecord;
    IpacsWlrDataPacket wlrPacketFromList;
    

    if (triggerPos < wlrTriggerList.size()) {
      wlrDataRecord = wlrTriggerList.get (triggerPos);
      pos = 0;
      rssiMax = -1;

      // Pick the receiver with the strongest RSSI
      for (int i=0;i<wlrDataRecord.wlrReceiverList.size();i++) {
        wlrPacketFromList = wlrDataRecord.wlrReceiverList.get(i);
        rssiVal = wlrPacketFromList.getActRSSI();

        str  = "ID:" + wlrPacketFromList.getAlarmCode() + " "; 
        str += "RSSI: " + rssiVal + " ";
        str += "pos: " + i + " ";
        str += "Receiver serialno: " + wlrPacketFromList.getSerialNum() + " ";
        str += "time: " + wlrPacketFromList.getTime() + " ";
        str += "trigger type: " + wlrPacketFromList.getType() + " ";
        str += "reason: " + wlrPacketFromList.getReason() + " ";

        log (0, str);

        if (rssiVal > rssiMax) {
          rssiMax = rssiVal;
          pos = i;
        }
      }

      // The list is not empty here, because storeTrigger creates each record with its first packet
      // and nothing removes receivers.
      wlrPacketFromList = wlrDataRecord.wlrReceiverList.get (pos);
      str  = "Found receiver ID:" + wlrPacketFromList.getAlarmCode() + " "; 
      str += "with strongest RSSI: " + rssiMax + " ";
      str += "at pos: " + pos + " ";
      str += "Receiver serialno: " + wlrPacketFromList.getSerialNum() + " ";
      str += "time: " + wlrPacketFromList.getTime() + " ";
      str += "trigger type: " + wlrPacketFromList.getType() + " ";
      str += "reason: " + wlrPacketFromList.getReason() + " ";

      log (0, str);

      // If the alarm queue is full, putData logs the fact and returns false, and this packet is
      // not queued.
      wlrAlarmQueueBuffer.putData (wlrPacketFromList);
    }
    else {
      log (0, "Error - trigger position: "+triggerPos+
              " out of bounds. List contains "+wlrTriggerList.size()+
              " elements. Bailing out.");
    }
  }


  /**
   * Returns the index of the first record whose opening packet has the same tenancy, RP address,
   * Fseq and reason, or -1 if none does. Serial number and alarm code are not compared, so copies
   * from different receivers land in one record. Every field is checked even after a mismatch, so
   * each mismatch is logged.
   */
  private int scanForTriggerPos (IpacsWlrDataPacket wlrPacket)
  {
    boolean same, done;
    int pos, result;
    IpacsWlrDataPacket wlrPacketFromList;
    IpacsWlrDataRecord wlrDataRecord;

    pos = 0;
    result = -1;
    done = false;
    while (pos < wlrTriggerList.size() && !done) {
      wlrDataRecord = wlrTriggerList.get (pos);

      // An empty receiver list ends the scan with -1, since an earlier match would already have
      // stopped it.
      if (wlrDataRecord.wlrReceiverList.size() > 0) {
        wlrPacketFromList = wlrDataRecord.wlrReceiverList.get (0);
        same = true;

        if (wlrPacket.getTenancy() != wlrPacketFromList.getTenancy()) {
          log (2, "Trigger list pos "+pos+": Tenanacy mismatch");
          same = false;
        }

        for (int i=0;i<4;i++) {
          if (wlrPacket.getRpAddress (i) != wlrPacketFromList.getRpAddress (i)) {
            log (2, "Trigger list pos "+pos+": RP address mismatch");
            same = false;
          }
        }

        if (wlrPacket.getFseq() != wlrPacketFromList.getFseq()) {
          log (2, "Trigger list pos "+pos+": Fseq mismatch");
          same = false;
        }

        if (wlrPacket.getReason() != wlrPacketFromList.getReason()) {
          log (2, "Trigger list pos "+pos+": Alarm reason mismatch");
          same = false;
        }

        if (same) {
          result = pos;
          done = true;
        }
      }
      else {
        log (0, "Error - Receiver list is empty. Bailing out.");
        done = true;
      }

      pos++;
    }

    return result;
  }


  /**
   * Opens a record for the packet with the configured guard and process times and appends it to
   * the list. Returns false once 100 records are open.
   */
  private boolean storeTrigger (IpacsWlrDataPacket wlrPacket)
  {
    boolean result = false;
    IpacsWlrDataRecord wlrDataRecord;

    if (wlrTriggerList.size() >= MAX_TRIGGER_SIZE) {
      log (0, "Error - could not store trigger, trigger list is full. Bailing out.");
    }
    else {
      wlrDataRecord = new IpacsWlrDataRecord (params.wlrGuardTime,
                                              params.wlrProcessTime);
      if (!wlrDataRecord.wlrReceiverList.add (wlrPacket)) {
        log (0, "Error - failed to store trigger info at first receiver position. Bailing out.");
      }
      else {
        log (4, "Receiver list size: "+wlrDataRecord.wlrReceiverList.size());
        if (!wlrTriggerList.add (wlrDataRecord)) {
          log (0, "Error - failed to store trigger in trigger list. Bailing out.");
        }
        else {
          result = true;
        }
      }
    }

    return result;
  }


  /**
   * Returns the index of the entry in the given record with the same tenancy, serial number and
   * alarm code, or -1 if none matches. The incoming packet's serial number and alarm code must be
   * non-null, since equals is called on them.
   */
  private int scanForReceiverPos (int triggerPos, IpacsWlrDataPacket wlrPacket)
  {
    int pos, result;
    boolean same, done;
    IpacsWlrDataPacket wlrPacketFromList;
    IpacsWlrDataRecord wlrDataRecord;

    result = -1;

    if (triggerPos >= wlrTriggerList.size()) {
      log (0, "Error - trigger position: "+triggerPos+
              " out of bounds. List contains "+wlrTriggerList.size()+
              " elements. Bailing out.");
    }
    else {
      wlrDataRecord = wlrTriggerList.get (triggerPos);
      done = false;

      for (pos=0;pos<wlrDataRecord.wlrReceiverList.size() && !done;pos++) {
        wlrPacketFromList = wlrDataRecord.wlrReceiverList.get (pos);

        same = true;

        if (wlrPacket.getTenancy() != wlrPacketFromList.getTenancy()) {
          log (2, "Receiver list pos "+pos+": Tenanacy mismatch");
          same = false;
        }

        log (3, "Serial num packet: "+wlrPacket.getSerialNum()+
                " list: "+wlrPacketFromList.getSerialNum());
        if (!wlrPacket.getSerialNum().equals (wlrPacketFromList.getSerialNum())) {
          log (2, "Receiver list pos "+pos+": Serial number mismatch");
          same = false;
        }

        if (!wlrPacket.getAlarmCode().equals (wlrPacketFromList.getAlarmCode())) {
          log (2, "Receiver list pos "+pos+": Alarm code mismatch");
          same = false;
        }
          
        if (same) {
          result = pos;
          done = true;
        }
      }
    }

    return result;
  }


  /**
   * Appends the packet to the record's receivers. Returns false when the index is out of range or
   * 200 receivers are already stored.
   */
  private boolean storeReceiver (int triggerPos, IpacsWlrDataPacket wlrPacket)
  {
    boolean result = false;
    IpacsWlrDataRecord wlrDataRecord;

    if (triggerPos >= wlrTriggerList.size()) {
      log (0, "Error - trigger position: "+triggerPos+
              " out of bounds. List contains "+wlrTriggerList.size()+
              " elements. Bailing out.");
    }
    else {
      wlrDataRecord = wlrTriggerList.get (triggerPos);

      if (wlrDataRecord.wlrReceiverList.size() >= MAX_RECEIVER_SIZE) {
        log (0, "Error - could not store receiver, receiver list is full. Bailing out.");
      }
      else {
        if (!wlrDataRecord.wlrReceiverList.add (wlrPacket)) {
          log (0, "Error - failed to store record in receiver list. Bailing out.");
        }
        else {
          log (3, "Receiver list size after add operation: "+wlrDataRecord.wlrReceiverList.size());
          result = true;
        } 
      }
    }

    return result;
  }


  /**
   * Sleeps the calling thread. An interrupt ends the sleep early and is logged at level 0 rather
   * than thrown.
   */
  private void msDelay (long ms)
  {
    try {
      Thread.sleep (ms);
    }
    catch (InterruptedException ex) {
      log (0, "Error - msDelay() terminated prematurely due to interruption.");
    }
  }


  private void log (int level, String str)
  {
    logger.log (level, "IpacsWlrMessageProcessor: "+str);
  }
}
