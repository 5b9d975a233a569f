/*
 * Wraps one serial port through the gnu.io serial library. searchForPorts fills the GUI combo box
 * and a map from name to identifier; initComms opens the chosen port at 115200 baud 8N1 with no
 * flow control, takes its streams and registers this object as the port's event listener.
 * serialEvent pushes incoming bytes one at a time to DspClient.rxData, and writeData sends bytes
 * to the output stream. serialPort, input and output are shared by these methods and are null
 * until initComms has run.
 */
package dalneLin;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import velriLin.IpacsLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TooManyListenersException;

//=================================================================================================
public class SerialComms implements SerialPortEventListener
{
    // GUI
    DspClientGUI            window          = null;

    // local objects and variables
    private IpacsLogger     logger;
    private DspClient         client;

    // comm objects
    private Enumeration       ports           = null;
    /**
     * Maps each serial port name shown in the combo box to its identifier, so connect can look up
     * the user's choice by name.
     */
    private HashMap           portMap         = new HashMap();
    private CommPortIdentifier selectedPortIdentifier = null;
    private SerialPort        serialPort      = null;
    private InputStream       input           = null;
    private OutputStream      output          = null;

    /**
     * Milliseconds that open waits for a port held by another application.
     */
    final static int          TIMEOUT         = 2000;

    final static int          SPACE_ASCII     = 32;
    final static int          DASH_ASCII      = 45;
    final static int          NEW_LINE_ASCII  = 10;

    /**
     * Holds the last message built for the logger; each method overwrites it.
     */
    String                logText = "";
    //=============================================================================================
  public SerialComms(DspClientGUI window, IpacsLogger logger, DspClient client)
    {
    this.window   = window;
    this.logger   = logger;
    this.client   = client;
        }
    //=============================================================================================
    // Search for all available serial ports and save them in GUI's combo box
    //=============================================================================================
    public void searchForPorts()
    {
    // Only serial-type ports are kept; calling this again adds the same names to the combo box a
    // second time, while the map just replaces its entries.
    ports = CommPortIdentifier.getPortIdentifiers();

    while (ports.hasMoreElements())
    {
        CommPortIdentifier curPort = (CommPortIdentifier)ports.nextElement();

        if (curPort.getPortType() == CommPortIdentifier.PORT_SERIAL)
        {
            window.getCmbRef().addItem(curPort.getName());
            portMap.put(curPort.getName(), curPort);
        }
    }
    }
    //=============================================================================================
    public boolean initComms()
    {
        // Each step needs the one before, since the streams and the listener come from the
        // serialPort that connect sets, so the chain stops at the first false.
        boolean stat = connect();

        if (stat)
    {
            stat = initIOStream();
        }

        if (stat)
        {
            stat = initListener();
        }

        return stat;
        }
    //=============================================================================================
    public boolean connect()
    {
        String selectedPort = (String)window.getCmbRef().getSelectedItem();
        // If nothing is selected, the lookup gives null, and open below throws a
        // NullPointerException, which the general catch logs and turns into false.
        selectedPortIdentifier = (CommPortIdentifier)portMap.get(selectedPort);

        boolean successful = false;
        CommPort commPort = null;

        try
        {
            // Opens the port under the owner name given here, waiting up to TIMEOUT milliseconds
            // for it to be free.
            commPort = selectedPortIdentifier.open("DSP Emulator", TIMEOUT);
            serialPort = (SerialPort)commPort;
            logText = selectedPort + " opened successfully.";
            logger.log(0, logText);

            // set serial parameters to 8N1, 115200
            int baudRate = 115200;
            // A failure to set line parameters or flow control is only logged; connect still
            // returns true and the port keeps its previous settings.
            try
            {
                serialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                                           SerialPort.PARITY_NONE);
            }
            catch (UnsupportedCommOperationException ex)
            {
                logText = selectedPort + " error when setting parameters: " + ex.getMessage();
                logger.log(0, logText);
            }

            // set flow control to none
            try
            {
                serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            }
            catch (UnsupportedCommOperationException ex)
            {
                logText = selectedPort + " error when setting flow control: " + ex.getMessage();
                logger.log(0, logText);
            }
        }
        catch (PortInUseException e)
        {
            // A port held elsewhere is caught on its own so the log says so; any other failure
            // falls to the general catch below.
            logText = "Communicator: " + selectedPort + " is in use. (" + e.toString() + ")";
            logger.log(0, logText);
            return successful;
        }
        catch (Exception e)
        {
            logText = "Communicator: Failed to open " + selectedPort + "(" + e.toString() + ")";
            logger.log(0, logText);
            return successful;
        }

        successful = true;
        return successful;
    }
    //=============================================================================================
    public boolean initIOStream()
    {
        boolean successful = false;

        try
        {
            // Both streams come from the port that connect opened.
            input = serialPort.getInputStream();
            output = serialPort.getOutputStream();

            successful = true;
            return successful;
        }
        catch (IOException e)
        {
            logText = "Communicator: I/O Streams failed to open. (" + e.toString() + ")";
            logger.log(0, logText);
            return successful;
        }
    }
    //=============================================================================================
    public boolean initListener()
    {
        boolean successful = false;

        try
        {
            serialPort.addEventListener(this);
            // Without this call no DATA_AVAILABLE events arrive, and serialEvent never reads
            // anything.
            serialPort.notifyOnDataAvailable(true);

            successful = true;
            return successful;
        }
        catch (TooManyListenersException e)
        {
            logText = "Communicator: Too many listeners. (" + e.toString() + ")";
            logger.log(0, logText);
            return successful;
        }
    }
    //=============================================================================================
    public void disconnect()
    {
        try
        {
            // The listener is removed first, then the port and both streams are closed; any
            // exception is logged rather than thrown.
            serialPort.removeEventListener();
            serialPort.close();
            input.close();
            output.close();

            logText = "Communicator: Comport disconnected successfully.";
            logger.log(0, logText);
        }
        catch (Exception e)
        {
            logText = "Communicator: Failed to close " + serialPort.getName() + "(" + e.toString() + ")";
            logger.log(0, logText);
        }
    }
    //=============================================================================================
    public void serialEvent(SerialPortEvent evt)
    {
        // Other event types are ignored. The loop reads exactly the count that available()
        // reported, so 3 available bytes give three rxData calls.
        if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE)
        {
            try
            {
                int len = -1;
                byte singleData;

                len = input.available();
                while (len > 0)
                {
                    // read returns 0 to 255, and the cast keeps the low eight bits, so 200 becomes
                    // the byte -56.
                    singleData = (byte)input.read();
                    client.rxData(singleData);
                    len--;
                }
            }
            catch (Exception e)
            {
                logText = "Communicator: Failed to read data. (" + e.toString() + ")";
                logger.log(0, logText);
            }
        }
    }
    //=============================================================================================
    public boolean writeData(boolean mode, byte data)
    {
        // mode true flushes right after the write. The result is false on any exception, including
        // output still being null before initComms.
        boolean successful = false;

        try
        {
            output.write(data);

            if (mode)
            {
                output.flush();
            }
        }
        catch (Exception e)
        {
            logText = "Communicator: Failed to write data. (" + e.toString() + ")";
            logger.log(0, logText);
            return successful;
        }

        successful = true;

        return successful;
    }
    //=============================================================================================
    public boolean writeData(boolean mode, byte[] buff, int length)
    {
        boolean successful = false;

        try
        {
            // Sends buff[0] to buff[length - 1]; a length beyond the array throws, which is logged
            // and returns false.
            output.write(buff, 0, length);

            if (mode)
            {
                output.flush();
            }
        }
        catch (Exception e)
        {
            logText = "Communicator: Failed to write data. (" + e.toString() + ")";
            logger.log(0, logText);
            return successful;
        }

        successful = true;

        return successful;
    }
    //=============================================================================================
}
//=================================================================================================
