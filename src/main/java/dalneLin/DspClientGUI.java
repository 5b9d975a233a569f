/*
 * Builds the emulator's fixed-layout Swing window: a main control row, a session control panel and
 * a scrolling read-only log area. Button, combo box and checkbox events are matched by source in
 * actionPerformed and either call DspClient or set flags in the DspClientParameters object that it
 * shares with the client. Log text arrives through memoAdd, which hands the append to the Swing
 * event thread. getCmbRef exposes the port combo box, which SerialComms fills and reads.
 */
package dalneLin;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

//=================================================================================================
public class DspClientGUI implements ActionListener
{
    private final String          idStr = "DSP Client Emulator version 1.0.1";
    private JFrame                frame = new JFrame();
    private DspClient               client;
    private DspClientParameters         params;
    private JButton               btnStart = new JButton("Start client");
    private JButton               btnStop  = new JButton("Stop client");
    /**
     * Receives all log text through memoAdd; the user cannot edit it.
     */
    private JTextArea             displayArea = new JTextArea();
    private JScrollPane           scroll      = new JScrollPane(displayArea);
    /**
     * The entries are the digits 0 to 5 in order, so a selected index is used directly as the
     * debug level.
     */
    private final String[]        debugChoices = {"0", "1", "2", "3", "4", "5"};
    private JComboBox             debugBox;
    private JLabel                debugLabel;
    private JCheckBox             logToFileBox;

    /**
     * Ring and Disconnect do not call the client; they only set flags in params.
     */
    private JButton               btnRing = new JButton("Ring"), btnDisconnect = new JButton("Disconnect");
    private JTextField            tfServerAdress = new JTextField();
    private JTextField            tfClientCount = new JTextField();
    private JTextField            tfClientDelay = new JTextField();
    private JTextField            tfAlarmCodeStart = new JTextField();
    private JTextField            tfAlarmCodeOffsetCount = new JTextField();
    /**
     * Filled by SerialComms through getCmbRef, and its selected name is the port that connect
     * opens.
     */
    private JComboBox             cboxPorts = new JComboBox();
    private JCheckBox             randomizeBox = new JCheckBox("Random alarm type");

    private final int         spacerX = 3;
    private final int         spacerY = 3;

    /**
     * The layout is absolute, so every component is placed by these pixel values: the main panel
     * ends at y 56, the session panel starts at y 55 and is 130 wide from x 3, and the log area
     * starts to its right at x 136.
     */
    final int                 borderMarginX  = 6;
    final int                 borderMarginY  = 32;
    private final int         frameStartX    = 50;
    private final int         frameStartY    = 420;
    private final int         frameWidth     = 800;
    private final int         frameHeight    = 450;
    private final int         sessionPanelStartX = 3;
    private final int         sessionPanelStartY = 55;
    private final int         sessionPanelWidth  = 130;
    private final int         sessionPanelHeight = 360;
    private final int         dispAreaStartX = 136;
    private final int         dispAreaStartY = 63;
    private final int         dispAreaWidth  = 655;
    private final int         dispAreaHeight = 352;

    //=============================================================================================
    public DspClientGUI(DspClient client, DspClientParameters params)
    {
        // save references
        this.client = client;
        this.params = params;

        // create window
        Container c = frame.getContentPane();
        c.setLayout(null);
        // Closing the window ends the JVM at once, without going through DspClient.stop.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false);
        frame.setTitle(idStr);
        // Only the width and height from here last, because the centering code below moves the
        // frame.
        frame.setBounds(frameStartX, frameStartY, frameWidth, frameHeight);

        // create memo window
        displayArea.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        displayArea.setEditable(false);

        // create start button
        btnStart.setBounds(10, 18, 180, 23);

        // create stop button
        btnStop.setBounds(200, 18, 180, 23);

        // create debug level label
        debugLabel = new JLabel("Debug level:");
        // mainControlPanel later creates new label, box and checkbox objects for these fields and
        // resets the Start and Stop bounds, so only the panel's versions appear on screen.
        debugLabel.setBounds(400, 5, 100, 15);

        // create debug level drop down box
        debugBox = new JComboBox(debugChoices);
        debugBox.setBounds(400, 20, 100, 20);
        // Index 0 matches the logger's starting level of 0 as chosen in the list.
        debugBox.setSelectedIndex(0);

        // create log to file check box
        logToFileBox = new JCheckBox("Log to file");
        logToFileBox.setBounds(520, 20, 100, 20);

        // add components to container
        c.add(scroll);
        // Building this panel also disables Start until DspClient calls startEnable(true).
        c.add(mainControlPanel());
        c.add(sessionControlPanel());

        scroll.setBounds(dispAreaStartX, dispAreaStartY, dispAreaWidth, dispAreaHeight);

        // add action listeners
        btnStart.addActionListener(this);
        // The listeners are added after both panels are built, so they attach to the debug box and
        // checkbox that mainControlPanel created; adding them earlier would attach them to objects
        // that are never shown.
        btnStop.addActionListener(this);
        debugBox.addActionListener(this);
        logToFileBox.addActionListener(this);
        btnRing.addActionListener(this);
        btnDisconnect.addActionListener(this);

        // locate window to center of screen
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the frame: on a 1920 by 1080 screen the middle is (960, 540), so the 800 by 450
        // frame is placed at (560, 315).
        final Point middle = new Point(screenSize.width / 2, screenSize.height / 2);
        final Point newLocation = new Point(middle.x - frame.getWidth() / 2, middle.y - frame.getHeight() / 2);
        frame.setLocation(newLocation);

        // display window
        frame.setVisible(true);
    }
    //=============================================================================================
    public void startEnable(boolean stat)
    {
        // Called by DspClient once the port list has been filled.
        btnStart.setEnabled(stat);
    }
    //=============================================================================================
    public void actionPerformed(ActionEvent e)
    {
        boolean error = false;

        // Each event is matched against its source object and handled by exactly one branch.
        if (client == null)
        {
            JOptionPane.showMessageDialog(null, "IpacsClientGUI: Error - Reference to client object has not been set.");
        }
        else if (e.getSource() == btnStart)
        {
            // The selected index is the level itself, because the choices 0 to 5 are listed in
            // order.
            final int debugLevel = debugBox.getSelectedIndex();
            final boolean logToFile = logToFileBox.isSelected();

            if (!error)
            {
                // Repeated presses while running are ignored inside start.
                client.start(debugLevel, logToFile);
            }
        }
        else if (e.getSource() == btnStop)
        {
            // stop does nothing unless an earlier start opened the port.
            client.stop();
        }
        else if (e.getSource() == debugBox)
        {
            // Takes effect at once, even before start, because it goes straight to the logger.
            client.setDebugLevel(debugBox.getSelectedIndex());
        }
        else if (e.getSource() == logToFileBox)
        {
            // The client ignores this unless it is started; otherwise start reads the checkbox
            // itself.
            client.setLogToFileMode(logToFileBox.isSelected());
        }
        else if (e.getSource() == btnRing)
        {
            // The click only sets the shared flag to true; nothing in this class clears it.
            params.ringFlag = true;
        }
        else if (e.getSource() == btnDisconnect)
        {
            params.disconnectFlag = true;
        }
    }
    //=============================================================================================
    public JComboBox getCmbRef()
    {
        // Gives SerialComms the port combo box to fill and to read the user's choice from.
        return cboxPorts;
    }
    //=============================================================================================
    public void memoAdd(final String str)
    {
        // The append is posted to the Swing event thread with invokeLater, so memoAdd can be
        // called from other threads; the text appears once pending events have been handled.
        final Runnable deferredFunction = new Runnable()
        {
            public void run()
            {
                displayArea.append(str);
            }
        };
        SwingUtilities.invokeLater(deferredFunction);
    }
    //=============================================================================================
    private JPanel mainControlPanel()
    {
        // Fixed sizes for the single row of controls inside the 680 by 54 titled panel.
        final int labelLength   = 120;
        final int labelHeight   = 15;
        final int textFieldLength = 120;
        final int textFieldHeight = 20;
        final int comboLength     = 120;
        final int comboHeight     = 20;
        final JPanel panelMainControl = new JPanel(null);
        panelMainControl.setBounds(2, 2, 680, 54);
        panelMainControl.setBorder(BorderFactory.createTitledBorder("Main Control"));

        // create start button
        btnStart.setBounds(10, 20, 120, 23);
        // Start begins disabled until startEnable(true) is called.
        btnStart.setEnabled(false);

        // create stop button
        btnStop.setBounds(140, 20, 120, 23);

        // create debug level label
        debugLabel = new JLabel("Debug level:");
        // Assigns new label, box and checkbox objects to the fields, replacing those made in the
        // constructor.
        debugLabel.setBounds(280, 10, 100, 15);

        // create debug level drop down box
        debugBox = new JComboBox(debugChoices);
        debugBox.setBounds(280, 25, 100, 20);
        debugBox.setSelectedIndex(0);

        // create log to file check box
        logToFileBox = new JCheckBox("Log to file");
        logToFileBox.setBounds(390, 25, 80, 20);

        // COM port label and combo box
        final int x = 490;
        int y = 10;
        final JLabel lblComPort = new JLabel("COM port");
        lblComPort.setBounds(x, y, labelLength, labelHeight);
        cboxPorts.setBounds(x, y + labelHeight, comboLength, comboHeight);

        // add components to panel
        panelMainControl.add(btnStart);
        panelMainControl.add(btnStop);
        panelMainControl.add(debugLabel);
        panelMainControl.add(debugBox);
        panelMainControl.add(logToFileBox);
        panelMainControl.add(lblComPort);
        panelMainControl.add(cboxPorts);

        return panelMainControl;
    }
    //=============================================================================================
    private JPanel sessionControlPanel()
    {
        // Controls are stacked downward from y 20, each step adding the control height plus ys:
        // Ring is placed at y 20 and Disconnect at 20 + 20 + 6 = 46.
        final int xSpacer = 4;
        final int borderMargin = 2;
        final int x            = 7;
        final int availableWidth = 117;
        int y  = 20;
        final int ys           = 6;

        final int labelLength   = availableWidth;
        final int labelHeight   = 15;
        final int textFieldLength = availableWidth;
        final int textFieldHeight = 20;
        final int buttonLength    = 100;
        final int buttonHeight  = 20;
        final int comboLength   = availableWidth;
        final int comboHeight   = 20;
        final int checkboxLength  = availableWidth;
        final int checkboxHeight  = 15;
        final JPanel panelSessionControl = new JPanel(null);
        panelSessionControl.setBounds(sessionPanelStartX, sessionPanelStartY, sessionPanelWidth, sessionPanelHeight);
        panelSessionControl.setBorder(BorderFactory.createTitledBorder("Session control"));

        // position ring button
        btnRing.setBounds(x, y, buttonLength, buttonHeight);
        y += buttonHeight + ys;

        // position disconnect button
        btnDisconnect.setBounds(x, y, buttonLength, buttonHeight);

        // create server adress label
        final JLabel lblServerAdress = new JLabel("Server adress");
        lblServerAdress.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblServerAdress.setBounds(x, y, labelLength, labelHeight);
        tfServerAdress.setBounds(x, y + labelHeight, textFieldLength, textFieldHeight);
        tfServerAdress.setText("localhost");

        // create client count label
        final JLabel lblClientCount = new JLabel("Client count");
        lblClientCount.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblClientCount.setBounds(x, y, labelLength, labelHeight);
        tfClientCount.setBounds(x, y + labelHeight, textFieldLength, textFieldHeight);
        tfClientCount.setText("1");

        // create client delay label
        final JLabel lblClientDelay = new JLabel("Client delay (ms)");
        lblClientDelay.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblClientDelay.setBounds(x, y, labelLength, labelHeight);
        tfClientDelay.setBounds(x, y + labelHeight, textFieldLength, textFieldHeight);
        tfClientDelay.setText("5");

        // create alarm code label
        final JLabel lblAlarmCode = new JLabel("Alarm code");
        lblAlarmCode.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblAlarmCode.setBounds(x, y, labelLength, labelHeight);
        tfAlarmCodeStart.setBounds(x, y + labelHeight, textFieldLength, textFieldHeight);
        tfAlarmCodeStart.setText("1234");

        // create alarm code offset label
        final JLabel lblAlarmCodeOffset = new JLabel("Alarm code offset");
        lblAlarmCodeOffset.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblAlarmCodeOffset.setBounds(x, y, labelLength, labelHeight);
        tfAlarmCodeOffsetCount.setBounds(x, y + labelHeight, textFieldLength, textFieldHeight);
        tfAlarmCodeOffsetCount.setText("0");

        // create alarm type label and check box
        final JLabel lblAlarmType = new JLabel("COM port");
        lblAlarmType.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblAlarmType.setBounds(x, y, labelLength, labelHeight);
        randomizeBox.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        randomizeBox.setBounds(x, y + labelHeight, checkboxLength, checkboxHeight);
        randomizeBox.setSelected(false);

        // only the ring and disconnect buttons are shown
        panelSessionControl.add(btnRing);
        panelSessionControl.add(btnDisconnect);

        return panelSessionControl;
    }
}
//=================================================================================================
