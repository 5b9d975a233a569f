// Stand-in for the alarm controller on the DSP client's serial line. The controller is a device
// these machines lack; this plays its side over one end of a pseudo-terminal pair, as master on
// serial channel 1 and as an alarm device on serial channel 0, with the project's frame code.
// It is not the controller's firmware: it sends one fixed sequence of requests and prints each
// answer.
//
// Run from the project folder after `mvn compile`:
//   java -cp target/classes stubs/ControllerStandIn.java [tty] [server address] [server port] [logon level] [password]
// Defaults: /dev/ttyS91 127.0.0.1 59065 6, and the DSP's own password of that level.

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;

import velriLin.IpacsDataPacket;
import velriLin.IpacsLogger;
import velriLin.IpacsMessageBuffer;
import velriLin.IpacsPacketInterface;
import velriLin.IpacsProtocolConstants;
import velriLin.IpacsProtocolRoutines;
import velriLin.IpacsServerGUI;
import velriLin.IpacsTransmissionControlLayer;

public class ControllerStandIn
{
    private static final IpacsLogger LOG = new IpacsLogger((IpacsServerGUI) null, "unused", "unused");
    private static final IpacsMessageBuffer TX = new IpacsMessageBuffer(LOG, "serial-tx", 64, 100);
    private static final IpacsPacketInterface CH1 = new IpacsPacketInterface(100);
    private static final IpacsMessageBuffer CH0 = new IpacsMessageBuffer(LOG, "channel-0", 64, 100);
    private static IpacsTransmissionControlLayer master;

    public static void main(String[] args) throws Exception
    {
        String tty = args.length > 0 ? args[0] : "/dev/ttyS91";
        String server = args.length > 1 ? args[1] : "127.0.0.1";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : IpacsProtocolConstants.IPACS_PORTS[0];
        int level = args.length > 3 ? Integer.parseInt(args[3]) : 6;
        String password = args.length > 4 ? args[4] : IpacsProtocolConstants.AUTH_LOGON_PASS[level];

        InputStream in = new FileInputStream(tty);
        OutputStream out = new FileOutputStream(tty);
        Thread reader = new Thread(() -> read(in));
        reader.setDaemon(true);
        reader.start();
        Thread writer = new Thread(() -> write(out));
        writer.setDaemon(true);
        writer.start();

        master = new IpacsTransmissionControlLayer(LOG, "controller", 1, 1, 1, 4711, null, 0, TX, 0, CH1);
        print("waiting for the DSP's INVITE on channel 1");
        IpacsDataPacket p;
        while ((p = CH1.getData()) == null || (p.getData()[12] != 10))
        {
        }
        print("INVITE received");
        check("connect", master.commTarget(11, 2, 1, 0, 0, 11, 0, 0, 1000, 4, 2), 13);

        byte[] data = new byte[256];
        for (int i = 0; i < 12; i++)
        {
            data[i] = (byte) (i < password.length() ? password.charAt(i) : 0);
        }
        data[12] = (byte) level;
        int status = check("logon level " + level, master.commTargetBuff(13, 13, data, 243, 0, 0, 1000, 4, 1), 13);
        if (status != 0)
        {
            print("logon refused");
            System.exit(1);
        }
        byte[] id = reply("identity", 22, 0);
        print("HW type " + IpacsProtocolRoutines.btoiBuff(id, 14, 2) + " SW type " + IpacsProtocolRoutines.btoiBuff(id, 16, 2)
              + " version " + id[18] + "." + id[19] + "." + id[20]);

        reply("IP setup (DHCP)", 150, 1, 1);
        poll("IP status", 14, 150, 2);

        int n = 3 + IpacsProtocolRoutines.packRecordString(61, "sip.example", data, 3, true);
        n += IpacsProtocolRoutines.packRecordString(62, "controller", data, n, true);
        n += IpacsProtocolRoutines.packRecordString(63, "secret", data, n, true);
        n += IpacsProtocolRoutines.packRecordString(65, "sip.example", data, n, true);
        data[0] = 0;
        data[1] = 1;
        data[2] = 1;
        data[n++] = 0;
        check("SIP registration", master.commTargetBuff(35, n, data, 243, 0, 0, 1000, 4, 1), 13);
        poll("SIP registration status", 14, 35, 0, 2);

        n = 3 + IpacsProtocolRoutines.packRecordString(64, "sip:receiver@sip.example", data, 3, true);
        data[0] = 0;
        data[1] = 3;
        data[2] = 1;
        data[n++] = 0;
        check("SIP call setup", master.commTargetBuff(35, n, data, 243, 0, 0, 1000, 4, 1), 13);
        poll("SIP call status", 14, 35, 0, 4);
        // Ring and Disconnect of the DSP client's window show in the call status.
        for (int i = 0; i < 30; i++)
        {
            byte[] s = reply(null, 35, 0, 4);
            if (s[16] != 0 || s[14] != 2)
            {
                print("SIP call status " + s[14] + " progress flags " + s[16]);
            }
            if (s[14] == 0)
            {
                break;
            }
            Thread.sleep(500);
        }

        n = 2 + IpacsProtocolRoutines.packRecordString(51, server, data, 2, true);
        n += IpacsProtocolRoutines.packRecordInt(52, 2, port, data, n);
        data[0] = 3;
        data[1] = 1;
        data[n++] = 0;
        check("data channel setup", master.commTargetBuff(150, n, data, 243, 0, 0, 1000, 4, 1), 13);
        print("data channel status " + reply(null, 150, 4)[14]);

        alarmSession();
        // Gives the writer time to send the last answer.
        Thread.sleep(1000);
        System.exit(0);
    }

    // One alarm session with the server over serial channel 0, as a device answers it.
    private static void alarmSession() throws Exception
    {
        IpacsTransmissionControlLayer device = new IpacsTransmissionControlLayer(LOG, "device", 1, 1, 0, TX);
        IpacsProtocolConstants.NODE_MODE mode = IpacsProtocolConstants.NODE_MODE.IPACS_IDLE_SLAVE;
        device.prepAndSendUnsolicitedMessage(10, 1, 10, 0, 0, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
        print("channel 0: INVITE sent to the server");
        int alarms = 0;
        byte[] d;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; )
        {
            IpacsDataPacket p = CH0.getData();
            if (p == null || !device.checkReceivedFrame(p, mode))
            {
                continue;
            }
            byte[] b = p.getData();
            print("channel 0: server request " + b[12] + "/" + b[13]);
            switch (b[12])
            {
                case 11:
                    device.prepAndSendReplyToMaster(11, 3, 2, 0, 0);
                    mode = IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE;
                    break;
                case 23:
                    d = new byte[] {0, 12, 0, 0, 7, (byte) 234, 1, 1, 1, 1};
                    device.prepAndSendBuffReplyToMaster(243, b[13] == 1 ? 10 : 1, d);
                    break;
                case 22:
                    device.prepAndSendBuffReplyToMaster(243, 6, new byte[] {0, 0, 0, 0, 0, 0});
                    break;
                case 30:
                    d = new byte[32];
                    if (alarms++ == 0)
                    {
                        d[2] = (byte) IpacsProtocolConstants.ALARMTYPE_VALUES[3];
                        int n = 3 + IpacsProtocolRoutines.packRecordString(1, "1234", d, 3, false);
                        device.prepAndSendBuffReplyToMaster(243, n + 1, d);
                    }
                    else
                    {
                        d[0] = 2;
                        device.prepAndSendBuffReplyToMaster(243, 1, d);
                    }
                    break;
                case 12:
                    device.prepAndSendReplyToMaster(254);
                    print("channel 0: disconnected by the server");
                    return;
                default:
                    device.prepAndSendBuffReplyToMaster(243, 1, new byte[1]);
            }
        }
        print("channel 0: no answer from the server");
    }

    private static int check(String what, int stat, int index)
    {
        if (stat != 1)
        {
            print(what + ": no answer (" + stat + ")");
            System.exit(2);
        }
        int value = master.getMasterRxBuffer()[index] & 0xff;
        print(what + ": " + value);
        return value;
    }

    // Sends a request with the given data bytes and returns the answer.
    private static byte[] reply(String what, int type, int... values) throws Exception
    {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            data[i] = (byte) values[i];
        }
        int stat = master.commTargetBuff(type, data.length, data, 243, 0, 0, 1000, 4, 1);
        if (stat != 1)
        {
            print((what == null ? "request " + type : what) + ": no answer (" + stat + ")");
            System.exit(2);
        }
        byte[] b = master.getMasterRxBuffer().clone();
        if (what != null)
        {
            print(what + ": " + (b[13] & 0xff));
        }
        return b;
    }

    // Polls a status until it reports 2 (ready), printing every answer.
    private static void poll(String what, int index, int type, int... values) throws Exception
    {
        for (int i = 0; i < 10; i++)
        {
            byte[] b = reply(null, type, values);
            print(what + ": " + (b[index] & 0xff));
            if (b[index] == 2)
            {
                return;
            }
        }
        System.exit(3);
    }

    // Serial framing: C0, line id 98 01 63, channel, frame, C1, with 7D escaping.
    private static void read(InputStream in)
    {
        try
        {
            byte[] buff = new byte[16454];
            int len = -1;
            boolean escape = false;
            int c;
            while ((c = in.read()) >= 0)
            {
                if (c == 0xc0)
                {
                    len = 0;
                    escape = false;
                }
                else if (c == 0x7d)
                {
                    escape = true;
                }
                else if (c == 0xc1 && len >= 4)
                {
                    byte[] frame = java.util.Arrays.copyOfRange(buff, 4, len);
                    IpacsDataPacket p = new IpacsDataPacket(1, new DatagramPacket(frame, frame.length), buff[3]);
                    if (master != null && master.checkValidIpacsFrame(p))
                    {
                        if (buff[3] == 1)
                        {
                            CH1.putData(p);
                        }
                        else
                        {
                            CH0.putData(p);
                        }
                    }
                    len = -1;
                }
                else if (len >= 0 && len < buff.length)
                {
                    buff[len++] = (byte) (escape ? c ^ 0x20 : c);
                    escape = false;
                }
            }
        }
        catch (Exception e)
        {
            print("serial read failed: " + e);
        }
    }

    private static void write(OutputStream out)
    {
        try
        {
            while (true)
            {
                IpacsDataPacket p = TX.getData();
                if (p == null)
                {
                    continue;
                }
                java.io.ByteArrayOutputStream f = new java.io.ByteArrayOutputStream();
                f.write(0xc0);
                byte[] head = {(byte) 0x98, 0x01, 0x63, (byte) p.getSocketNoOrChannel()};
                byte[] body = java.util.Arrays.copyOf(p.getData(), p.getLength());
                for (byte[] part : new byte[][] {head, body})
                {
                    for (byte b : part)
                    {
                        int c = b & 0xff;
                        if (c == 0xc0 || c == 0xc1 || c == 0x7d)
                        {
                            f.write(0x7d);
                            c ^= 0x20;
                        }
                        f.write(c);
                    }
                }
                f.write(0xc1);
                out.write(f.toByteArray());
                out.flush();
            }
        }
        catch (Exception e)
        {
            print("serial write failed: " + e);
        }
    }

    private static void print(String s)
    {
        System.out.println("controller: " + s);
    }
}
