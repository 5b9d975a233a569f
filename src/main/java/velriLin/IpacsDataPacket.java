package velriLin;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Class used to store received datagram packets
 * and their socketNo or channel.
 */
public class IpacsDataPacket {

    private int dir; // Socket or Channel dir: 1: client dir, 2: server dir.
    private DatagramPacket packet; // Received datagram packet
    private int socketNoOrChannel; // If skt dir = client dir: data received over this socket. If skt dir = server dir: dir where data came in to server and was echoed back to client.	

    public IpacsDataPacket() {
    }

    // Copy ctor
    public IpacsDataPacket(IpacsDataPacket packet) {
        dir = packet.getDir();
        // The copy shares the same DatagramPacket object, so both copies see the same data buffer.
        this.packet = packet.getDatagramPacket();
        socketNoOrChannel = packet.getSocketNoOrChannel();
    }

    public IpacsDataPacket(int dir, DatagramPacket packet, int socketNoOrChannel) {
        super();
        this.dir = dir;
        this.packet = packet;
        this.socketNoOrChannel = socketNoOrChannel;
    }

    public int getDir() {
        return dir;
    }

    public byte[] getData() {
        return packet.getData();
    }

    public int getLength() {
        return packet.getLength();
    }

    public int getDataLength() {
        // Payload length is the packet length minus the 15-byte header, e.g. a 100-byte packet
        // gives 85. No lower bound is applied, so a 10-byte packet gives -5.
        return packet.getLength() - 15; // Total length header length 15 bytes (including preamble)
    }

    public InetAddress getAddress() {
        return packet.getAddress();
    }

    public int getPort() {
        return packet.getPort();
    }

    public int getSocketNoOrChannel() {
        return socketNoOrChannel;
    }

    public DatagramPacket getDatagramPacket() {
        return packet;
    }

}
