/*
 * Moves outgoing packets from the shared transmit buffer to the socket handler whose number each
 * packet carries, on its own thread until stop() clears the flag.
 */
package velriLin;

public class IpacsTxMessageBroker implements Runnable {

    private IpacsLogger logger;
    private  IpacsSocketHandler[] socketHandlers;
    private IpacsMessageBuffer txBuffer;
    /**
     * Volatile because stop() runs on another thread than the processing loop.
     */
    private volatile boolean brokerStarted;

    public IpacsTxMessageBroker(IpacsLogger logger, IpacsMessageBuffer txBuffer, IpacsSocketHandler[] socketHandlers) {

        this.brokerStarted = false;
        this.socketHandlers = socketHandlers;
        this.logger = logger;
        this.txBuffer = txBuffer;
    }


    public void run() {

        logger.log(0, "IpacsTxMessageBroker: Started message handler...");
        brokerStarted = true;

        processMessages();

        logger.log(0, "IpacsTxMessageBroker: Shutting down...");
   
    }

    public void stop() {
        brokerStarted = false;
    }

    private void processMessages() {

        int socketNo;

        while (brokerStarted) {
            // A null result means nothing to send, and the loop goes round again.
            IpacsDataPacket packet = txBuffer.getData();
            if (packet != null) {
                logger.log(5, "IpacsTxMessageBroker: Returning with data: Data0: " + packet.getData()[0] +
                              " Addr: " + packet.getAddress().toString());
                socketNo = packet.getSocketNoOrChannel();

                // Packets whose socket number has no handler are dropped without logging.
                if (socketNo >= 0 && socketNo < socketHandlers.length && socketHandlers[socketNo] != null) {
                    socketHandlers[socketNo].sendData(packet.getDatagramPacket());
                }
            }
        }
    }

}
