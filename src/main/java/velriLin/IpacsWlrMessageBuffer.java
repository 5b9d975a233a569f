/*
 * Bounded ring buffer that passes packets from one thread to another, with both public methods
 * synchronized on the buffer. tail is the last slot written and head is the last slot read, so one
 * slot always stays empty: a maxSize of 4 holds at most 3 packets.
 */
package velriLin;

public class IpacsWlrMessageBuffer
{
  private IpacsLogger logger;
  private String name;

  private int head = 0;
  private int tail = 0;
  private int maxQueueSize;
  private int timebase;

  private IpacsWlrDataPacket [] array;

  public IpacsWlrMessageBuffer (IpacsLogger logger, String name, int maxSize, int timebase)
  {
    this.logger = logger;
    this.name = name;
    maxQueueSize = maxSize;
    this.timebase = timebase;

    array = new IpacsWlrDataPacket [maxSize];
  }


  public synchronized boolean putData (IpacsWlrDataPacket packet)
  {
    boolean stat = false;
    // With maxSize 4, head 0 and tail 3, tmp wraps to 0, equals head, and the packet is refused.
    int tmp = (tail + 1) % maxQueueSize;
    if (tmp != head) {
      log (3, "Storing WLR data packet at pos: "+tmp);
      array [tmp] = packet;
      tail = tmp;
      stat = true;
    }
    else {
      log (0, "Buffer is full!");
    }

    notifyAll();

    return stat;
  }


  public synchronized IpacsWlrDataPacket getData()
  {
    int ptr;
    IpacsWlrDataPacket packet = null;

    if (head == tail) { // The ring buffer is empty
      try {
        if (timebase > 0) {
          // wait releases the lock so putData can run. With a timebase of 0 or less there is no
          // wait and an empty buffer returns null at once; an interrupt just ends the wait.
          wait (timebase);
        }
      }
      catch (InterruptedException ex) {
      }
    }

    // Tested again because the wait may end by timeout with nothing stored.
    if (head != tail) {
      ptr = (head + 1) % maxQueueSize;
      packet = array [ptr];
      array [ptr]  = null;
      head = ptr;
    }

    return packet;
  }


  private void log (int level, String str)
  {
    if (!name.isEmpty()) {
      logger.log (level, "IpacsWlrMessageBuffer["+name+"]: "+str);
    }
    else {
      logger.log (level, "IpacsWlrMessageBuffer: "+str);
    }
  }
}
