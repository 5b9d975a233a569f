package velriLin;

/**
 * A generic interface object for moving IpacsDataPackets between threads. Essentially this is a single
 * element buffer that implements a timed transfer from one thread to another using Java threading and
 * synchronization primitives.
 */
public class IpacsPacketInterface
{
	/** The packet buffer itself */
	private IpacsDataPacket packet   = null;
	private int             timebase = 0;

	public IpacsPacketInterface(int timebase)
	{
		this.timebase = timebase;
	}

	public int getTimebase()
	{
		return timebase;
	}

	/**
	 * Replaces any packet not yet read, so only the latest one is kept.
	 */
	public synchronized void putData(IpacsDataPacket packet)
	{
		this.packet = packet;
		this.notifyAll();
	} // putData()

	public synchronized IpacsDataPacket getData()
	{
		if (packet == null)
		{
			try
			{
				// A timebase of 0 waits until notified with no timeout. If still empty on waking,
				// null is returned.
				wait(timebase);
			} catch (InterruptedException e)
			{

			}
		}

		IpacsDataPacket retPacket = packet;
		// Taking the packet empties the slot, so each packet is returned once.
		packet = null;
		return retPacket;
	} // getData()

}
