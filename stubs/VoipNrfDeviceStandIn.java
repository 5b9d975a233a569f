// Stand-in for an alarm device with a VoIP (aux) processor and an nRF radio, the target of the
// server's aux and nRF firmware updates. Not a real device: it keeps an EEPROM and the VoIP
// processor's flash in memory and the VoIP processor's files in a temporary folder that it removes
// when it ends, calls the server with a test alarm like the client emulator does, answers as a
// slave on the main channel and on the VoIP channel, and computes every answer from what the
// server sent (written bytes and files, checksums over them, unpacked files, boot swap). After a
// boot swap or an nRF update it reports the version the server wrote into the AUD area, and calls
// again so that the server can report the result. Unpacking hands on to the system's tar.
//
// Run from the project folder after `mvn compile`:
//   java -cp target/classes stubs/VoipNrfDeviceStandIn.java [server address] [server port] [corrupt address]
// Defaults: 127.0.0.1 59065. With a corrupt address, the byte written there is stored inverted.

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import velriLin.IpacsDataPacket;
import velriLin.IpacsLogger;
import velriLin.IpacsMessageBuffer;
import velriLin.IpacsProtocolConstants;
import velriLin.IpacsProtocolRoutines;
import velriLin.IpacsServerGUI;
import velriLin.IpacsTransmissionControlLayer;

public class VoipNrfDeviceStandIn
{
    private static final int MAIN_CHANNEL = 0;
    private static final int VOIP_CHANNEL = 2;
    private static final int AUD_AREA = 384;
    private static final int VOIP_CHIP_TYPE = 66;   // 32 KiB erase sectors
    private static final int VOIP_SECTOR = 32768;

    private static final IpacsLogger LOG = new IpacsLogger((IpacsServerGUI) null, "unused", "unused");
    private static final IpacsMessageBuffer TX = new IpacsMessageBuffer(LOG, "device-tx", 64, 0);
    private static final Map<Integer, IpacsTransmissionControlLayer> TCL = new HashMap<>();
    private static final Map<Integer, Boolean> CONNECTED = new HashMap<>();

    private static final byte[] eeprom = new byte[2048];
    private static final byte[] voipFlash = new byte[4 * VOIP_SECTOR];
    private static int voipVersion = 0x000500;
    private static int nrfVersion = 0x010000;
    private static boolean bootSwap = false;
    private static boolean nrfUpdated = false;
    private static File root;
    private static File workDir;
    private static RandomAccessFile openFile;
    private static int fileSum;
    private static int corruptAddress = -1;
    private static int alarms;

    private static DatagramSocket socket;
    private static InetAddress server;
    private static int port;

    public static void main(String[] args) throws Exception
    {
        server = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
        port = args.length > 1 ? Integer.parseInt(args[1]) : IpacsProtocolConstants.IPACS_PORTS[0];
        corruptAddress = args.length > 2 ? Integer.parseInt(args[2]) : -1;
        Arrays.fill(eeprom, (byte) 0xff);
        Arrays.fill(voipFlash, (byte) 0xff);
        root = java.nio.file.Files.createTempDirectory("voip-files").toFile();
        workDir = root;
        socket = new DatagramSocket();
        socket.setSoTimeout(200);

        try
        {
            session();
            if (bootSwap || nrfUpdated)
            {
                // The processor starts from the new image, whose version the server wrote.
                int version = IpacsProtocolRoutines.btoiBuff(eeprom, AUD_AREA + 41, 3);
                voipVersion = bootSwap ? version : voipVersion;
                nrfVersion = nrfUpdated ? version : nrfVersion;
                print("rebooted with VoIP version " + IpacsProtocolRoutines.verToString(voipVersion) + " nRF version "
                      + IpacsProtocolRoutines.verToString(nrfVersion));
                session();
            }
        }
        finally
        {
            delete(root);
        }
        System.exit(0);
    }

    // Removes the temporary folder of the VoIP processor's files, with all it holds.
    private static void delete(File file)
    {
        File[] files = file.listFiles();
        for (File f : files == null ? new File[0] : files)
        {
            delete(f);
        }
        file.delete();
    }

    // One call to the server with a test alarm, answered until the server disconnects.
    private static void session() throws Exception
    {
        TCL.clear();
        CONNECTED.clear();
        alarms = 0;
        IpacsTransmissionControlLayer main = channel(MAIN_CHANNEL);
        main.prepAndSendUnsolicitedMessage(10, 1, 10, 0, 0, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
        flush();
        print("INVITE sent");
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; )
        {
            DatagramPacket p = new DatagramPacket(new byte[16450], 16450);
            try
            {
                socket.receive(p);
            }
            catch (SocketTimeoutException e)
            {
                continue;
            }
            IpacsDataPacket packet = new IpacsDataPacket(0, p, 0);
            if (!main.checkValidIpacsFrame(packet))
            {
                continue;
            }
            int ch = p.getData()[5] & 0xff;
            IpacsTransmissionControlLayer t = channel(ch);
            IpacsProtocolConstants.NODE_MODE mode = CONNECTED.get(ch) ? IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE
                                                                     : IpacsProtocolConstants.NODE_MODE.IPACS_IDLE_SLAVE;
            if (t.checkReceivedFrame(packet, mode))
            {
                boolean end1 = answer(t, ch, p.getData(), p.getLength() - 2);
                flush();
                if (end1 && ch == MAIN_CHANNEL)
                {
                    return;
                }
            }
        }
        print("no answer from the server");
    }

    private static IpacsTransmissionControlLayer channel(int ch)
    {
        if (!TCL.containsKey(ch))
        {
            TCL.put(ch, new IpacsTransmissionControlLayer(LOG, "device", 1, 0, ch, server, port, 0, TX,
                                                          (int) (1 + Math.random() * 65535)));
            CONNECTED.put(ch, false);
        }
        return TCL.get(ch);
    }

    // Answers one request; true when it was the disconnection.
    private static boolean answer(IpacsTransmissionControlLayer t, int ch, byte[] b, int size) throws Exception
    {
        int type = b[12] & 0xff;
        int sub = b[13] & 0xff;
        byte[] d = new byte[16416];
        int n = 1;
        boolean voip = ch == VOIP_CHANNEL;
        switch (type)
        {
            case 11:
                t.prepAndSendReplyToMaster(11, 3, 2, 0, 0);
                CONNECTED.put(ch, true);
                print("channel " + ch + ": connected");
                return false;
            case 12:
                t.prepAndSendReplyToMaster(254);
                print("channel " + ch + ": disconnected");
                return true;
            case 13:
                String pass = IpacsProtocolConstants.AUTH_LOGON_PASS[Math.min(9, b[25] & 0xff)];
                d[0] = (byte) (new String(b, 13, pass.length(), "ISO-8859-1").equals(pass) ? 0 : 1);
                break;
            case 14:
                if (sub == 3)
                {
                    t.setNodeResourceProfile(b[14]);
                }
                break;
            case 20:
                t.prepAndSendReplyToMaster(254);
                return false;
            case 22:
                n = info(voip, sub, d);
                break;
            case 23:
                n = sub == 1 ? 10 : 1;
                System.arraycopy(new byte[] {0, 12, 0, 0, 7, (byte) 234, 1, 1, 1, 1}, 0, d, 0, n);
                break;
            case 30:
                if (alarms++ == 0)
                {
                    d[2] = (byte) IpacsProtocolConstants.ALARMTYPE_VALUES[14];
                    n = 3 + IpacsProtocolRoutines.packRecordString(1, "4321", d, 3, false) + 1;
                }
                else
                {
                    d[0] = 2;
                }
                break;
            case 60:
                n = 6;
                d[1] = (byte) (voip ? VOIP_CHIP_TYPE : 3);
                IpacsProtocolRoutines.itobBuff(d, 2, voip ? voipFlash.length : eeprom.length, 4);
                break;
            case 61:
            {
                int addr = IpacsProtocolRoutines.btoiBuff(b, 14, 4);
                int len = IpacsProtocolRoutines.btoiBuff(b, 18, 2);
                System.arraycopy(voip ? voipFlash : eeprom, addr, d, 1, len);
                n = 1 + len;
                break;
            }
            case 62:
                write(voip ? voipFlash : eeprom, b);
                break;
            case 66:
            {
                // Checksum over what the flash holds: started, then reported as done.
                int start = IpacsProtocolRoutines.btoiBuff(b, 15, 4);
                int len = IpacsProtocolRoutines.btoiBuff(b, 19, 4);
                int sum = 0;
                for (int i = start; i < start + len && i < voipFlash.length; i++)
                {
                    sum += voipFlash[i] & 0xff;
                }
                d[1] = (byte) ((b[14] & 0xff) == 1 ? 1 : 2);
                IpacsProtocolRoutines.itobBuff(d, 2, sum, 4);
                n = 6;
                print("checksum of the VoIP flash: " + Integer.toHexString(sum));
                break;
            }
            case 70:
                // Boot control: 0 reads the boot area flags, 1 swaps to the new image.
                d[1] = 1;
                d[2] = 1;
                n = sub == 0 || sub == 3 ? 3 : 1;
                if (sub == 1)
                {
                    bootSwap = true;
                    print("boot swap requested");
                }
                break;
            case 71:
                n = file(sub, b, d);
                break;
            case 72:
                n = radio(sub, b, d);
                break;
            default:
                t.prepAndSendReplyToMaster(242);
                return false;
        }
        t.prepAndSendBuffReplyToMaster(243, n, d);
        return false;
    }

    // Remote file operations on the VoIP processor's folder; returns the answer's length.
    private static int file(int sub, byte[] b, byte[] d) throws Exception
    {
        File[] files = workDir.listFiles(File::isFile);
        Arrays.sort(files);
        switch (sub)
        {
            case 0:     // set work folder
                workDir = new File(root, IpacsProtocolRoutines.unpackRecordString(b, 14, true));
                workDir.mkdirs();
                return 1;
            case 1:     // scan: file and folder count
                IpacsProtocolRoutines.itobBuff(d, 1, files.length, 2);
                return 5;
            case 2:     // info of a file: kind and size, name
            {
                File f = files[IpacsProtocolRoutines.btoiBuff(b, 14, 2)];
                byte[] info = {1, 0, 0, 0, 0};
                IpacsProtocolRoutines.itobBuff(info, 1, (int) f.length(), 4);
                int n = 1 + IpacsProtocolRoutines.packRecordArray(122, info, d, 1, 5);
                return n + IpacsProtocolRoutines.packRecordString(121, f.getName(), d, n, true);
            }
            case 3:     // checksum of a file, then its result (4)
                fileSum = 0;
                for (byte x : java.nio.file.Files.readAllBytes(named(b, 14).toPath()))
                {
                    fileSum += x & 0xff;
                }
                return 1;
            case 4:
                d[1] = 2;
                IpacsProtocolRoutines.itobBuff(d, 2, fileSum, 4);
                return 6;
            case 5:     // erase; 10 when there is no such file
                d[0] = (byte) (named(b, 14).delete() ? 0 : 10);
                return 1;
            case 7:     // unpack a .gz, then the tar inside
            {
                File f = named(b, 14);
                if (f.getName().endsWith(".gz"))
                {
                    File tar = new File(workDir, f.getName().substring(0, f.getName().length() - 3));
                    try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(f));
                         FileOutputStream out = new FileOutputStream(tar))
                    {
                        in.transferTo(out);
                    }
                    f = tar;
                }
                int exit = new ProcessBuilder("tar", "-xf", f.getName()).directory(workDir).start().waitFor();
                d[0] = (byte) (exit == 0 ? 0 : 1);
                print("unpacked " + f.getName() + ": " + Arrays.toString(workDir.list()));
                return 1;
            }
            case 15:    // open for writing
                openFile = new RandomAccessFile(named(b, 15), "rw");
                return 1;
            case 16:    // write at an address
                openFile.seek(IpacsProtocolRoutines.btoiBuff(b, 14, 4));
                openFile.write(b, 20, IpacsProtocolRoutines.btoiBuff(b, 18, 2));
                return 1;
            case 18:
                if (openFile != null)
                {
                    openFile.close();
                    openFile = null;
                }
                return 1;
            default:
                d[0] = 1;
                return 1;
        }
    }

    private static File named(byte[] b, int pos)
    {
        return new File(workDir, IpacsProtocolRoutines.unpackRecordString(b, pos, true));
    }

    // nRF radio control: version, update mode, programming of an area from an unpacked file.
    private static int radio(int sub, byte[] b, byte[] d)
    {
        switch (sub)
        {
            case 0:
                IpacsProtocolRoutines.itobBuff(d, 1, nrfVersion, 3);
                d[4] = 52;  // native SW type of the nRF
                return 5;
            case 0x81:
            {
                File f = new File(workDir, IpacsProtocolRoutines.unpackRecordString(b, 16, true));
                d[0] = (byte) (f.isFile() ? 0 : 1);
                print("nRF area " + b[14] + " programmed from " + f.getName() + (f.isFile() ? "" : " (missing)"));
                nrfUpdated |= f.isFile() && b[14] == 0;
                return 1;
            }
            case 0x82:  // programming done
                d[1] = 2;
                return 2;
            default:    // work folder, update mode
                return 1;
        }
    }

    // General info: identity of the main or the VoIP processor, profiles, call type, VoIP channel.
    private static int info(boolean voip, int sub, byte[] d)
    {
        switch (sub)
        {
            case 0:
                int hw = voip ? 4098 : 2305;
                IpacsProtocolRoutines.itobBuff(d, 1, hw, 2);
                IpacsProtocolRoutines.itobBuff(d, 3, hw, 2);
                IpacsProtocolRoutines.itobBuff(d, 5, voip ? voipVersion : 0x000600, 3);
                return 13;
            case 1:
                d[1] = 6;
                return 2;
            case 2:
                return 2;
            case 11:
                System.arraycopy(new byte[] {1, 2, 3, 4, 5}, 0, d, 1, 5);
                return 6;
            case 20:
                // Wired call; the main processor has an embedded VoIP processor.
                d[2] = (byte) (voip ? 0 : 4);
                return 6;
            case 21:
                d[1] = VOIP_CHANNEL;
                return 2;
            default:
                d[0] = 1;
                return 1;
        }
    }

    // Memory write: 16 header bytes (area, address, length, flags), then the data.
    private static void write(byte[] mem, byte[] b)
    {
        int addr = IpacsProtocolRoutines.btoiBuff(b, 14, 4);
        int len = IpacsProtocolRoutines.btoiBuff(b, 18, 2);
        int flags2 = b[21] & 0xff;
        if (mem == voipFlash && (flags2 & 3) != 0)
        {
            Arrays.fill(mem, addr, Math.min(mem.length, addr + VOIP_SECTOR), (byte) 0xff);
        }
        System.arraycopy(b, 29, mem, addr, len);
        if (mem == voipFlash && corruptAddress >= addr && corruptAddress < addr + len)
        {
            mem[corruptAddress] ^= (byte) 0xff;
            print("stored byte " + corruptAddress + " inverted");
        }
    }

    private static void flush() throws Exception
    {
        IpacsDataPacket p;
        while ((p = TX.getData()) != null)
        {
            socket.send(p.getDatagramPacket());
        }
    }

    private static void print(String s)
    {
        System.out.println("device: " + s);
    }
}
