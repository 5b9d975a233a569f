/*
 * Bounded FIFO ring of packets passed from producer threads to consumer threads, with every access
 * made under the object's lock. putData stores at the slot after tail and getData takes from the
 * slot after head. Head equal to tail means empty, and one slot always stays unused so that full
 * and empty differ. putData wakes any reader blocked in getData, which waits at most timebase
 * milliseconds and returns null if nothing arrived.
 */
package velriLin;

public class IpacsMessageBuffer
{
	private IpacsDataPacket[] array;

	private int              maxQueueSize;

	private int              head = 0;

	private int              tail = 0;

	private int              timebase;

	private IpacsLogger      logger;

	private String           name;

	public IpacsMessageBuffer(IpacsLogger logger,
	                          String name,
	                          int maxSize,
	                          int timebase)

	{
		this.logger = logger;
		this.name = name;
		maxQueueSize = maxSize;
		this.timebase = timebase;
		array = new IpacsDataPacket[maxSize];
	}

	public synchronized boolean putData(IpacsDataPacket packet)
	{
		boolean stat = false;
		// With maxSize 4 and head 0, puts land in slots 1, 2 and 3; a fourth gives tmp 0, equal to
		// head, so the buffer holds at most maxSize-1 packets.
		int tmp = (tail + 1) % maxQueueSize;
		if (tmp != head)
		{
			array[tmp] = packet;
			if (packet.getDir() == 0)
			{
				logger.log(5,
				           "IpacsMessageBuffer[" + name +
				                   "]: Added IP data to pos:" + tmp +
				                   " Socket no: "
				                   + packet.getSocketNoOrChannel());
			}
			else
			{
				logger.log(5,
				           "IpacsMessageBuffer[" + name +
				                   "]: Added Serial data to pos:" + tmp +
				                   " Data channel: "
				                   + packet.getSocketNoOrChannel());
			}
			tail = tmp;
			stat = true;
		} else
		{
			logger.log(0,
			           "IpacsMessageBuffer[" + name +
			                   "]: Buffer is full! Remote node is: " +
			                   packet.getAddress() + " port: " +
			                   packet.getPort() + " data[12]: " +
			                   packet.getData()[12]);
		}

		this.notifyAll();

		return stat;
	} // putData();

	public synchronized IpacsDataPacket getData()
	{
		IpacsDataPacket packet = null;

		if (head == tail)
		{
			try
			{
				// A timebase of zero or less skips waiting, so an empty buffer returns null at
				// once.
				if (timebase > 0) this.wait(timebase);
			} catch (InterruptedException e)
			{

			}
		}

		if (head != tail)
		{
			int ptr = (head + 1) % maxQueueSize;

			if (array[ptr].getDir() == 0)
			{
				logger.log(5,
				           "IpacsMessageBuffer[" + name +
				                   "]: Reading IP data from pos:" + ptr +
				                   " Socket no: " +
				                   array[ptr].getSocketNoOrChannel());
			}
			else
			{
				logger.log(5,
				           "IpacsMessageBuffer[" + name +
				                   "]: Reading Serial data from pos:" + ptr +
				                   " Data channel: " +
				                   array[ptr].getSocketNoOrChannel());

			}
			packet = array[ptr];

			// Clearing the slot drops the buffer's reference to the packet handed out.
			array[ptr] = null;
			head = ptr;
		}

		return packet;
	} // getData();

}
