package brimeNex;

import velriLin.IpacsProtocolConstants;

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

/**
 * GUI of the IPACS client app.
 * 
 *
 */
public class IpacsClientGUI implements ActionListener
{ 
  private final String idStr = "IPACS Client Emulator version 1.0.57";
  private JFrame frame = new JFrame(); // Main window of application.
  private IpacsClient client;  
  private JButton btnStart = new JButton("Start client(s)");
  private JButton btnStop = new JButton("Stop client(s)");
  private JTextArea displayArea = new JTextArea();
  private JScrollPane scroll = new JScrollPane(displayArea);
  /**
   * Each choice's index equals its debug level, because actionPerformed passes getSelectedIndex()
   * as the level.
   */
  private final String[] debugChoices = {"0", "1", "2", "3", "4", "5"};
  private JComboBox debugBox;
  private JLabel debugLabel;
  private JCheckBox logToFileBox;
  private JTextField tfServerAdress = new JTextField();
  private JTextField tfClientCount = new JTextField();
  private JTextField tfClientDelay = new JTextField();
  private JTextField tfAlarmCodeStart = new JTextField();
  private JTextField tfAlarmCodeOffsetCount = new JTextField();
  private JComboBox cmbAlarmType = new JComboBox(IpacsProtocolConstants.ALARMTYPE_STRINGS);
  private JCheckBox randomizeBox = new JCheckBox("Random alarm type");
  // SCREEN LAYOUT BASIC PARAMETERS - Modify these to adjust overall on-screen spacing and size
  private final int spacerX = 3;         // X-axis pixels separation between blocks
  private final int spacerY = 3;         // Y-axis pixels separation between blocks
  final int borderMarginX = 6;           // When applied to an object, makes room for border lines
  final int borderMarginY = 32;          // ^
  private final int frameStartX = 50;    // Main window top left X
  private final int frameStartY = 420;   // Main window top left Y
  private final int frameWidth = 800;    // Main window width
  private final int frameHeight = 450;   // Main window height
  // Major panel positions and sizes
  private final int sessionPanelStartX = 3;
  private final int sessionPanelStartY = 55;
  private final int sessionPanelWidth = 170;
  private final int sessionPanelHeight = 360;
  /**
   * 3 + 170 (session panel) + 3 spacing = 176. The right edge is 176 + 615 = 791, inside the 800
   * px frame. The bottom is 63 + 352 = 415, matching the session panel's 55 + 360.
   */
  private final int dispAreaStartX = 176;
  private final int dispAreaStartY = 63;
  private final int dispAreaWidth = 615;
  private final int dispAreaHeight = 352;

  
  public IpacsClientGUI()
  {
    // Main form basic setup
    Container contentPane = frame.getContentPane();
    // With no layout manager, every component must get explicit bounds, or it has zero size and is
    // not shown.
    contentPane.setLayout(null);
    // Closing the window exits the JVM without calling client.stop().
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // The layout uses fixed pixel positions, so resizing would not move anything.
    frame.setResizable(false);    
    frame.setTitle(idStr);
    frame.setBounds(frameStartX, frameStartY, frameWidth, frameHeight);  //  x, y, width, height
    // Log display
    displayArea.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
    displayArea.setEditable(false);
    // Labels and controls
    btnStart.setBounds(10, 18, 180, 23);  //  x, y, width, height
    btnStop.setBounds(200, 18, 180, 23);  //  x, y, width, height
    debugLabel = new JLabel("Debug level:");
    debugLabel.setBounds(400, 5, 100, 15);  //  x, y, width, height
    debugBox = new JComboBox(debugChoices);
    debugBox.setBounds(400, 20, 100, 20);  //  x, y, width, height
    debugBox.setSelectedIndex(0);  // Start at minimum debug            
    logToFileBox = new JCheckBox("Log to file");
    logToFileBox.setBounds(520, 20, 100, 20);  //  x, y, width, height
    // Add all major objects to form
    contentPane.add(scroll);
    contentPane.add(mainControlPanel());
    contentPane.add(sessionControlPanel());
    // Positions and sizes of major areas of screen real estate.
    scroll.setBounds(dispAreaStartX, dispAreaStartY, dispAreaWidth, dispAreaHeight);  //  x, y, width, height
    // Register as an action event handler
    btnStart.addActionListener(this);
    btnStop.addActionListener(this);
    debugBox.addActionListener(this);
    logToFileBox.addActionListener(this);
    // Place the main window right in the middle of the screen.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Point middle = new Point(screenSize.width / 2, screenSize.height / 2);                                       
    Point newLocation = new Point(middle.x - (frame.getWidth() / 2), middle.y - (frame.getHeight() / 2));
    frame.setLocation(newLocation);
    frame.setVisible(true);
  } 
  /**
   * <p>Sets a reference to the client object used by this GUI to control things.</p>
   * 
   * @param client - Client object reference
   */
  public void setClient(IpacsClient client)
  {
    // Must be set before the user clicks anything; until then every event only shows an error
    // dialog.
    this.client = client;
  }
  /**
   * <p>Main action event handler of the GUI.</p>
   * 
   * @param e 
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Validation does not stop at the first bad field. Each invalid field shows its own dialog,
    // and start is refused if any failed.
    boolean error = false;
    // A new parameter object is built per event, so a running dispatcher never sees later edits.
    IpacsClientParameters params = new IpacsClientParameters();
    
    if (client == null)
    {
      JOptionPane.showMessageDialog(null, "IpacsClientGUI: Error - Reference to client object has not been set.");
    }
    else if (e.getSource() == btnStart)
    {
      int debugLevel = debugBox.getSelectedIndex();
      boolean logToFile = logToFileBox.isSelected();
      // Validate controls as possible
      try
      {
        // Only the number format is checked here. Zero, negative or surrounding spaces are not
        // otherwise handled: spaces fail parsing, while zero and negatives pass.
        params.clientCount = Integer.parseInt(tfClientCount.getText());
      }
      catch(NumberFormatException ex)
      {
        JOptionPane.showMessageDialog(null, "Invalid value for client count.");
        error = true;
      }
      try
      {
        params.clientDelay = Long.parseLong(tfClientDelay.getText());
      }
      catch(NumberFormatException ex)
      {
        JOptionPane.showMessageDialog(null, "Invalid value for client delay.");
        error = true;
      }
      try
      {
        params.alarmCodeStart = Long.parseLong(tfAlarmCodeStart.getText());
      }
      catch(NumberFormatException ex)
      {
        JOptionPane.showMessageDialog(null, "Invalid value for alarm code");
        error = true;
      }
      try
      {
        params.alarmCodeOffsetCount = Integer.parseInt(tfAlarmCodeOffsetCount.getText());
      }
      catch(NumberFormatException ex)
      {
        JOptionPane.showMessageDialog(null, "Invalid value for alarm code offset.");
        error = true;
      }      
      // Taken as typed. An empty field is passed on unchanged.
      params.serverAdress = tfServerAdress.getText();
      // ALARMTYPE_VALUES must stay index-aligned with ALARMTYPE_STRINGS, which fills this combo
      // box.
      params.alarmType = IpacsProtocolConstants.ALARMTYPE_VALUES[cmbAlarmType.getSelectedIndex()];
      params.randomizeAlarmType = randomizeBox.isSelected();
      if (error == false)
      {
        client.start(debugLevel, logToFile, params);
      }
    }
    else if (e.getSource() == btnStop)
    {
      // Blocks this event thread for up to 15 seconds while sessions shut down.
      client.stop();
    }
    else if (e.getSource() == debugBox)
    {
      // Applied immediately, running or not. The log-to-file checkbox, by contrast, only takes
      // effect while running.
      client.setDebugLevel(debugBox.getSelectedIndex());
    }    
    else if (e.getSource() == logToFileBox)
    {
      client.setLogToFileMode(logToFileBox.isSelected());
    }
  }
  /**
   * <p>Safe way to add text to GUI log display area from any calling thread</p>
   * 
   * @param text - New text to add to display area
   */
  public void memoAdd(final String text)
  {
    Runnable deferredFunction = new Runnable()
    {
      @Override
      public void run()
      {
        // append() runs on the Swing event thread, whichever thread called memoAdd.
        displayArea.append(text); 
      }
    };
    // Invoke this later so we don't end up with a race conflict in GUI.
    SwingUtilities.invokeLater(deferredFunction);
  } 
  
  /**
   * Creates new debugLabel, debugBox and logToFileBox objects, replacing those made in the
   * constructor. The widest row ends at 390 + 80 = 470, inside the 480 px panel.
   */
  private JPanel mainControlPanel()
  {
    JPanel panelMainControl = new JPanel(null);
    
    // WIDTH must change if the widest object in the group changes!
    // Both Y and HEIGHT must be changed as appropriate to ensure no
    // object overlaps another one.
    panelMainControl.setBounds(2, 2, 480, 54);  //  x, y, width, height    
    
    panelMainControl.setBorder(BorderFactory.createTitledBorder("Main Control"));
    // POSITION THE OBJECT RELATIVE TO PARENT PANEL'S UPPER LEFT CORNER ONLY!
    // PANEL ITSELF MUST BE POSITIONED RELATIVE TO CONTENT PANE (MAIN FORM) ONLY!
    btnStart.setBounds(10, 20, 120, 23);  //  x, y, width, height
    btnStop.setBounds(140, 20, 120, 23);  //  x, y, width, height
    debugLabel = new JLabel("Debug level:");
    debugLabel.setBounds(280, 10, 100, 15);  //  x, y, width, height
    debugBox = new JComboBox(debugChoices);
    debugBox.setBounds(280, 25, 100, 20);  //  x, y, width, height
    debugBox.setSelectedIndex(0);  // Start at minimum debug            
    logToFileBox = new JCheckBox("Log to file");
    logToFileBox.setBounds(390, 25, 80, 20);  //  x, y, width, height
    // Add ALL objects on panel to panel ONLY!
    panelMainControl.add(btnStart);
    panelMainControl.add(btnStop);
    panelMainControl.add(debugLabel);
    panelMainControl.add(debugBox);
    panelMainControl.add(logToFileBox);
    return panelMainControl;
  }
  
  private JPanel sessionControlPanel()
  {
    // Individual control parameters
    final int xSpacer = 4; // Pixels between objects
    final int borderMargin = 2; // Pixels reserved for border
    // Controls X position - relative to upper left corner of group panel - NOT THE FORM!
    final int x = 7;
    final int availableWidth = 157;  // Maximum width of objects we'll contain, INCLUDING borders.    
    // Controls Y position, relative to upper left corner of group panel - NOT THE FORM!
    int y = 20;
    // Vertical separation between blocks
    final int ys = 2;

    // Individual control sizes broken down by type
    // Labels
    final int labelLength = 157;
    final int labelHeight = 15;
    // Text fields
    final int textFieldLength = 157;
    final int textFieldHeight = 20;
    // Combo-boxes
    final int comboLength = 157;
    final int comboHeight = 20;
    // Checkboxes
    final int checkboxLength = 157;
    final int checkboxHeight = 15;
    
    JPanel panelSessionControl = new JPanel(null);
    panelSessionControl.setBounds(sessionPanelStartX, sessionPanelStartY, sessionPanelWidth, sessionPanelHeight);  //  x, y, width, height
    panelSessionControl.setBorder(BorderFactory.createTitledBorder("Session control"));
    // POSITION THE OBJECT RELATIVE TO PARENT PANEL'S UPPER LEFT CORNER ONLY!
    // PANEL ITSELF MUST BE POSITIONED RELATIVE TO CONTENT PANE (MAIN FORM) ONLY!
    
      // Descriptive label
      JLabel lblServerAdress = new JLabel("Server adress");            
      lblServerAdress.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
      lblServerAdress.setBounds(x, y, labelLength, labelHeight);
      tfServerAdress.setBounds(x, y + labelHeight, textFieldLength, textFieldHeight);
      tfServerAdress.setText("localhost");
      // Move one object lower       
      // Number here is sum of heights of all objects placed above the next one
      y += labelHeight + textFieldHeight + ys;
      
      // Descriptive label
      JLabel lblClientCount = new JLabel("Client count");            
      lblClientCount.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
      lblClientCount.setBounds(x, y, labelLength, labelHeight);
      tfClientCount.setBounds(x, y + labelHeight, textFieldLength, textFieldHeight);
      tfClientCount.setText("1");
      // Move one object lower       
      y += labelHeight + textFieldHeight + ys;
        
      // Descriptive label
      JLabel lblClientDelay = new JLabel("Client delay (ms)");            
      lblClientDelay.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
      lblClientDelay.setBounds(x, y, labelLength, labelHeight);
      tfClientDelay.setBounds(x, y + labelHeight, textFieldLength, textFieldHeight);
      // The default 5 ms is below 1000, so the dispatcher sleeps it in one piece between sessions.
      tfClientDelay.setText("5");
      // Move one object lower       
      y += labelHeight + textFieldHeight + ys;   
      
      // Descriptive label
      JLabel lblAlarmCode = new JLabel("Alarm code");            
      lblAlarmCode.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
      lblAlarmCode.setBounds(x, y, labelLength, labelHeight);
      tfAlarmCodeStart.setBounds(x, y + labelHeight, textFieldLength, textFieldHeight);
      tfAlarmCodeStart.setText("1234");
      // Move one object lower       
      y += labelHeight + textFieldHeight + ys;  
      
      // Descriptive label
      JLabel lblAlarmCodeOffset = new JLabel("Alarm code offset");            
      lblAlarmCodeOffset.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
      lblAlarmCodeOffset.setBounds(x, y, labelLength, labelHeight);
      tfAlarmCodeOffsetCount.setBounds(x, y + labelHeight, textFieldLength, textFieldHeight);
      tfAlarmCodeOffsetCount.setText("0");
      // Move one object lower       
      y += labelHeight + textFieldHeight + ys;
        
      // Descriptive label
      JLabel lblAlarmType = new JLabel("Alarm type");            
      lblAlarmType.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
      lblAlarmType.setBounds(x, y, labelLength, labelHeight);
      cmbAlarmType.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
      // Uses the text-field size constants. comboLength and comboHeight hold the same values.
      cmbAlarmType.setBounds(x, y + labelHeight, textFieldLength, textFieldHeight);
      cmbAlarmType.setSelectedIndex(0);
      // Move one object lower, a bit tighter since the checkbox has no label       
      y += labelHeight + ys + comboHeight - 10;
      
      randomizeBox.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
      randomizeBox.setBounds(x, y + labelHeight, textFieldLength, checkboxHeight);
      randomizeBox.setSelected(false);
    
    // Add ALL objects on panel to panel ONLY!
    panelSessionControl.add(lblServerAdress);
    panelSessionControl.add(tfServerAdress);
    panelSessionControl.add(lblClientCount);
    panelSessionControl.add(tfClientCount);
    panelSessionControl.add(lblClientDelay);
    panelSessionControl.add(tfClientDelay);
    panelSessionControl.add(lblAlarmCode);
    panelSessionControl.add(tfAlarmCodeStart);
    panelSessionControl.add(lblAlarmCodeOffset);
    panelSessionControl.add(tfAlarmCodeOffsetCount);
    panelSessionControl.add(lblAlarmType);
    panelSessionControl.add(cmbAlarmType);
    panelSessionControl.add(randomizeBox);
    return panelSessionControl;
  }
}
