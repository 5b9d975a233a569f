package velriLin;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * GUI elements of the application are setup, and their functionality implemented.
 */

public class IpacsServerGUI implements ActionListener {

    private final String idStr = "IPACS Server Emulator version 1.0.57";
    private JFrame frame = new JFrame();
    private IpacsServer server;
    private IpacsServerSetupGUI setupGui;
    private JButton btnStart = new JButton("Start server");
    private JButton btnStop = new JButton("Stop server");
    private JTextArea displayArea = new JTextArea();
    private JScrollPane scroll = new JScrollPane(displayArea);
    /**
     * The labels are the digits in order, so the selected index equals the debug level sent to the
     * server, 0 to 5.
     */
    private final String [] debugChoices = {"0", "1", "2", "3", "4", "5"};
    private JComboBox debugBox;
    private JLabel debugLabel;
    private JCheckBox logToFileBox;
    private JCheckBox settingsBox;

    public IpacsServerGUI(IpacsServer server) {

        this.server = server;

        Container c = frame.getContentPane();
        // With a null layout nothing is placed or sized automatically, so every component below
        // needs its own setBounds or it stays at zero size.
        c.setLayout(null);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setResizable(false);
        frame.setTitle(idStr);
        frame.setBounds(50, 420, 659, 400);

        displayArea.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        displayArea.setEditable(false);

        btnStart.setBounds(10, 18, 180, 23);
        btnStop.setBounds(200, 18, 180, 23);

        debugLabel = new JLabel("Debug level:");
        debugLabel.setBounds(400, 5, 100, 15);

        debugBox = new JComboBox(debugChoices);
        debugBox.setBounds(400, 20, 100, 20);
        debugBox.setSelectedIndex(0);

        logToFileBox = new JCheckBox("Log to file");
        logToFileBox.setBounds(520, 5, 100, 20);

        settingsBox = new JCheckBox("Show settings");
        settingsBox.setBounds(520, 25, 150, 20);

        scroll.setBounds(2, 50, 640, 310);

        c.add(scroll);
        c.add(btnStart);
        c.add(btnStop);
        c.add(debugLabel);
        c.add(debugBox);
        c.add(logToFileBox);
        c.add(settingsBox);

        btnStart.addActionListener(this);
        btnStop.addActionListener(this);
        // Listeners are added after setSelectedIndex(0), so building the combo box sends no debug
        // level to the server.
        debugBox.addActionListener(this);
        logToFileBox.addActionListener(this);
        settingsBox.addActionListener(this);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Point middle = new Point(screenSize.width / 2, screenSize.height / 2);
        // Centring replaces the position given in setBounds and keeps the size. On a 1920x1080
        // screen, x = 960 - 329 = 631 and y = 540 - 200 = 340.
        Point newLocation = new Point(middle.x - (frame.getWidth() / 2),
                middle.y - (frame.getHeight() / 2));
        // now move window to this position
        frame.setLocation(newLocation);

        // Shown last, once all components are added and the frame is placed.
        frame.setVisible(true);
    }

    /**
     * Setup GUI reference
     * @param setupGui reference to IpacsServerSetupGUI object
     */
    public void setSetupGui(IpacsServerSetupGUI setupGui) {
        // Must be set before the settings box is ticked, because actionPerformed calls setupGui
        // without checking for null.
        this.setupGui = setupGui;
    }

    /**
     * Manage check box from elsewhere
     * @param mode value
     */
    public void settingsCheck(boolean mode) {
        // setSelected fires no ActionEvent, so updating the box from elsewhere does not call
        // hideAndShow again.
        settingsBox.setSelected(mode);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (server == null) {
            JOptionPane.showMessageDialog(null, "IpacsServerGUI: Error - Reference to server object has not been set.");
        } else if (e.getSource() == btnStart) {
            server.start(debugBox.getSelectedIndex(), logToFileBox.isSelected());
        } else if (e.getSource() == btnStop) {
            server.stop();
        } else if (e.getSource() == debugBox) {
            server.setDebugLevel(debugBox.getSelectedIndex());
        } else if (e.getSource() == logToFileBox) {
            server.setLogToFileMode(logToFileBox.isSelected());
        } else if (e.getSource() == settingsBox) {
            // note that setup dialog window is part of another class. We are just extracting a checkbox value to affect its visibility.
            setupGui.hideAndShow(settingsBox.isSelected());
        }
    }

    /**
     * Appends a string to the main text area
     * @param str string to be added to main text area
     */
    public void memoAdd(String str) {
        // add this string to the displayArea history memo - have to add text as runnable, in case string is called from different thread.
        Runnable deferredFunction = new Runnable() {
                @Override
                public void run() {
                    displayArea.append(str);
                }
        };
        // invokeLater runs the append on the event dispatch thread, in the order the calls arrive.
        // No newline is added, so callers must supply their own.
        SwingUtilities.invokeLater(deferredFunction);
    }
}
