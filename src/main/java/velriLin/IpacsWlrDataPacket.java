/*
 * Holds one WLR alarm message as plain mutable fields plus a four-entry RP address. The copy
 * constructor reads each field through its getter and allocates a fresh address array, so changing
 * the copy's address leaves the source unchanged. The two string fields of the copy refer to the
 * same String objects as the source.
 */
package velriLin;

public class IpacsWlrDataPacket
{
  private int tenancy;
  private String serialNum;
  private String alarmCode;
  private int originator;
  private int time;
  private int type;
  private int reason;
  private int Fseq;
  private int Rseq;
  private int actRSSI;
  /**
   * Every constructor allocates exactly four entries, and getRpAddress and setRpAddress check
   * indexes against that length.
   */
  private int [] rpAddress;

  /**
   * The ints start at zero and both strings start as null.
   */
  public IpacsWlrDataPacket()
  {
    rpAddress = new int [4];
  }


  /**
   * packet must not be null, because its getters supply every value.
   */
  public IpacsWlrDataPacket (IpacsWlrDataPacket packet)
  {
    tenancy = packet.getTenancy();
    serialNum = packet.getSerialNum();
    alarmCode = packet.getAlarmCode();
    originator = packet.getOriginator();
    time = packet.getTime();
    type = packet.getType();
    reason = packet.getReason();
    Fseq = packet.getFseq();
    Rseq = packet.getRseq();
    actRSSI = packet.getActRSSI();

    rpAddress = new int [4];

    for (int i=0;i<4;i++) {
      rpAddress [i] = packet.getRpAddress (i);
    }
  }


  /**
   * Java already zero-fills a new int array, so the loop only makes the zero address explicit.
   */
  public IpacsWlrDataPacket (int tenancy, String serialNum, String alarmCode)
  {
    this.tenancy = tenancy;
    this.serialNum = serialNum;
    this.alarmCode = alarmCode; 
    originator = 0;
    time = 0;
    type = 0;
    reason = 0;
    Fseq = 0;
    Rseq = 0;
    actRSSI = 0;

    rpAddress = new int [4];

    for (int i=0;i<4;i++) {
      rpAddress [i] = 0; 
    }
  }


  public int getTenancy()
  {
    return tenancy;
  }


  public String getSerialNum()
  {
    return serialNum;
  }


  public String getAlarmCode()
  {
    return alarmCode;
  }


  public int getOriginator()
  {
    return originator;
  }


  public int getTime()
  {
    return time;
  }


  public int getType()
  {
    return type;
  }


  public int getReason()
  {
    return reason;
  }


  public int getFseq()
  {
    return Fseq;
  }


  public int getRseq()
  {
    return Rseq;
  }


  public int getActRSSI()
  {
    return actRSSI;
  }


  /**
   * Only the upper bound is checked. An i of 4 or more returns -1, while a negative i reaches the
   * array access and throws ArrayIndexOutOfBoundsException.
   */
  public int getRpAddress (int i)
  {
    if (i < rpAddress.length) {
      return rpAddress [i];
    }

    return -1;
  }


  public void setTenancy (int tenancy)
  {
    this.tenancy = tenancy;
  }


  public void setSerialNum (String serialNum)
  {
    this.serialNum = serialNum;
  }


  public void setAlarmCode (String alarmCode)
  {
    this.alarmCode = alarmCode;
  }


  public void setOriginator (int originator)
  {
    this.originator = originator;
  }


  public void setTime (int time)
  {
    this.time = time;
  }


  public void setType (int type)
  {
    this.type = type;
  }


  public void setReason (int reason)
  {
    this.reason = reason;
  }


  public void setFseq (int Fseq)
  {
    this.Fseq = Fseq;
  }


  public void setRseq (int Rseq)
  {
    this.Rseq = Rseq;
  }


  public void setActRSSI (int actRSSI)
  {
    this.actRSSI = actRSSI;
  }


  /**
   * An index of 4 or more is ignored without notice, and a negative index throws as it does in
   * getRpAddress.
   */
  public void setRpAddress (int i, int value)
  {
    if (i < rpAddress.length) {
      rpAddress [i] = value;
    }
  }
}
