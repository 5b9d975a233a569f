package brimeNex;

/**
 * <p>Full set of parameters used to control spawning of client instances
 * and messages sent to IPACS server.</p>
 * 
 *
 */
public class IpacsClientParameters
{
  /**
   * Filled by the GUI with format checks only. clientDelay is in milliseconds.
   */
  public int clientCount;
  public long clientDelay;
  public String serverAdress;
  public long alarmCodeStart;
  public int alarmCodeOffsetCount;
  public int alarmType;  
  public boolean randomizeAlarmType;
  
}
