/*
 * Owns one UDP socket and runs its receive loop on a thread: run() opens the socket on a fixed or
 * ephemeral port and listens until stop() clears the flag. Each datagram is wrapped as an
 * IpacsDataPacket tagged with this handler's number, checked as an IPACS frame and, if valid, put
 * into the shared receive buffer. sendData sends through the same socket for other threads such as
 * the transmit broker, and both directions keep running byte totals for logging.
 */
package velriLin;

public class IpacsSocketHandler implements Runnable {

    private IpacsLogger logger;
    private IpacsMessageBuffer rxBuffer;
    private IpacsTransmissionControlLayer ipacsTcl;
    private int socketPort;
    private int socketNo;
    private int timeout;
    /**
     * Volatile because stop() is called from another thread; it becomes true only after the socket
     * opens.
     */
    private volatile boolean keepListening;
    private int txCount;
    private int rxCount;
    private java.net.DatagramSocket socket;

    public IpacsSocketHandler(IpacsLogger logger, IpacsMessageBuffer rxBuffer, int port, int no, int timeout) {

        this.keepListening = false;
        this.logger = logger;
        this.rxBuffer = rxBuffer;
        socketPort = port;
        socketNo = no;
        this.timeout = timeout;
        txCount = 0;
        rxCount = 0;

        // Transmission control layer used for IPACS frame validity checks in the handler
        ipacsTcl = new IpacsTransmissionControlLayer(logger, "IpacsSocketHandler[" + no + "]: ", 1);
    }


    public void run () {
        try {
            // A port of 0 or less asks the system for an ephemeral port.
            if (socketPort > 0) {
                // Open UDP port for IPACS communication
                socket = new java.net.DatagramSocket(socketPort);
                logger.log(0, "IpacsSocketHandler: Started listener: " + socketNo + " on IPACS port: " + socketPort 
                        + " (" + (socketPort - 49152) + ")");
            }
            else {
                // Open ephemeral UDP transmission port
                socket = new java.net.DatagramSocket();
                logger.log(0, "IpacsSocketHandler: Started listener: " + socketNo + " on ephemeral port: " 
                        + socket.getLocalPort());
            }
            keepListening = true;
            // The receive timeout makes receive return every timeout ms so listen() can re-check
            // keepListening; a timeout of 0 blocks until a datagram arrives, so stop() would wait
            // for the next packet.
            socket.setSoTimeout(timeout);
        }
        catch (java.net.SocketException socketException) {
            logger.log(0, "IpacsSocketHandler: Socket failed. Error: " + socketException.getMessage());
        }

        // If opening the socket failed, keepListening is still false and run returns without
        // listening.
        if (keepListening) {
            listen();
        }

    }

    public void stop() {
        keepListening = false;
    }

    /**
     * Send failures are logged and not rethrown; txCount grows only after a send returns.
     */
    public void sendData(java.net.DatagramPacket txPacket) {
        try {
            logger.log(4, "IpacsSocketHandler[" + socketNo + "]: sending data to: "
                    + txPacket.getAddress()
                    + " Port: " + txPacket.getPort()
                    + " Data[0]: " + txPacket.getData()[0]);
            socket.send(txPacket);
            txCount += txPacket.getLength();
            logger.log(3, "IpacsSocketHandler[" + socketNo + "]: Total number of transmitted bytes: " + txCount);
        }
        catch (java.io.IOException ex) {
            logger.log(0, "Socket " + socketNo + " error on transmit: " + ex.getMessage());
        }
    }


    private void listen() {

        while (keepListening) {
            try {
                // A new 16450-byte buffer for each datagram; receive truncates a longer datagram
                // to this length.
                byte[] rxData = new byte[16450];
                java.net.DatagramPacket rxPacket = new java.net.DatagramPacket(rxData, rxData.length);

                // Listen to data from server port (blocking with timeout)
                socket.receive(rxPacket);

                logger.log(4, "IpacsSocketHandler(" + socketNo + "): Got data. Length = " + rxPacket.getLength()
                    + " Data[12]:" + rxData[12]);

                IpacsDataPacket ipacsPacket = new IpacsDataPacket(0, rxPacket, socketNo);

                if (ipacsTcl.checkValidIpacsFrame(ipacsPacket)) {

                    // Store received packet in receive buffer
                    rxBuffer.putData(ipacsPacket);
                }
                else {
                    logger.log(0, "Socket " + socketNo + ": Invalid IPACS data packet received from: " + ipacsPacket.getAddress().getHostAddress());
                }
                // Counts every datagram received, including those rejected as invalid frames.
                rxCount += ipacsPacket.getLength();
                logger.log(3, "IpacsSocketHandler[" + socketNo + "]: Total number of received bytes: " + rxCount);
            }
            catch (java.net.SocketTimeoutException socketTimeoutException) {

            }
            catch (java.io.IOException ioException) {
                // Other I/O errors are logged and the loop continues; a timeout is ignored so the
                // loop re-checks keepListening.
                logger.log(0, "IpacsSocketHandler(" + socketNo + ": Error:" + ioException.getMessage());
            }

        }
        // Closed on the listening thread once stop() takes effect; a later sendData call then
        // fails with an IOException, which it logs.
        socket.close();

    }


}
