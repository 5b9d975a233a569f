/*
 * Builds a fixed-layout Swing settings window and moves values between its controls and a shared
 * IpacsServerParameters object. The constructor creates every control, places five titled panels
 * at absolute coordinates, makes this object the listener for window and control events, and
 * centres the frame on screen. hideAndShow(true) refills the combos and fields from the parameters
 * and then shows the window. hideAndShow(false), reached from the close box or Save & Exit, writes
 * the values back through saveToParams and hides the window only when every numeric field parsed,
 * then reports the outcome to the main GUI through settingsCheck. The voice command buttons skip
 * that cycle and write a command index and a flag straight into the parameter object.
 */
package velriLin;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A single instance serves as the action listener for the controls and as the window and focus
 * listener for its own frame, so all event handling for the window runs through the methods below.
 */
public class IpacsServerSetupGUI implements ActionListener, WindowListener, WindowFocusListener {
    /**
     * Used only as the frame title in the constructor.
     */
    private final String idStr = "IPACS Server Emulator version 1.0.57 - Settings";
    private JFrame frame;
    private IpacsServer server;
    private IpacsServerGUI gui;
    /**
     * Shared parameter object. loadFromParams reads it, saveToParams writes it back, and
     * actionPerformed writes the voice command fields into it directly when a voice button is
     * pressed.
     */
    private IpacsServerParameters params;
    private JButton btnListen;
    private JButton btnSpeak;
    private JButton btnFullDuplex;
    private JButton btnDisconnect;
    /**
     * Filled from IpacsProtocolConstants.VOICE_COM_STRINGS. Its selected index is stored as
     * evsVoiceCommandSelection on save and is also sent right away as the command index when
     * Execute is pressed.
     */
    private JComboBox cboxVoiceCmd;
    /**
     * Choices come from params.evsDTMFCommandMode, and the selected index is saved as
     * evsDTMFCommandSelection.
     */
    private JComboBox cboxDtmfCtrlMode;
    private JButton btnExecute;
    private JCheckBox enableEmbeddedSessionWired;
    private JCheckBox enableEmbeddedSessionCellular;
    private JTextField tfSipUserURI;
    private JTextField tfConnectionTimeout;
    private JTextField tfNoAnswerTimeout;
    private JTextField tfSipServerAdress;
    private JTextField tfSipRealm;
    private JTextField tfSipUserID;
    private JTextField tfSipUserPass;
    /**
     * Choices come from params.callbackModeChoices, and the selected index is saved as
     * callbackMode.
     */
    private JComboBox cboxCallbackMode;
    private JTextField tfCallbackTime;
    private JTextField tfCallbackConnectionTime;
    private JTextField tfCallbackCtrl1;
    private JTextField tfCallbackCtrl2;
    private JTextField tfCallbackExtendedParams;
    private JTextField tfCallbackRingCount;
    private JTextField tfCallbackDtmfControl;
    private JCheckBox enableAudTestBox;
    private JCheckBox enableAudOnlinePollBox;
    private JCheckBox enableAudOnlineUpdateBox;
    private JCheckBox enableAudSpecialActionBox;
    private JCheckBox enableAudTeleprogBox;
    private JCheckBox enableAudRedirectionBox;
    private JCheckBox enableAudLogTransferBox;
    private JCheckBox enableAudFWUpdateBox;
    private JCheckBox enableAudAuxFWUpdateBox;
    private JCheckBox enableAudNrfFWUpdateBox;
    /**
     * The four mode combos (special action, main, aux and nRF firmware update) are all refilled on
     * every show and saved as plain selected indexes.
     */
    private JComboBox cboxSpecialAction;
    private JComboBox cboxMainFwUpdateMode;
    private JComboBox cboxAuxFwUpdateMode;
    private JComboBox cboxNrfFwUpdateMode;
    private JTextField tfITWLimit;
    private JButton btnSaveAndExit;
    /**
     * Stays false until loadFromParams has run once. While it is false, saveToParams returns true
     * without writing anything, so controls that were never filled cannot overwrite the
     * parameters.
     */
    private boolean valuesLoaded = false;
    private final int spacerX = 3;
    private final int spacerY = 3;
    /**
     * The panel builders declare local borderMarginX and borderMarginY that shadow these two
     * fields inside their bodies.
     */
    final int borderMarginX = 6;
    final int borderMarginY = 32;
    /**
     * Only a first position for setBounds. The constructor moves the frame to the screen centre at
     * the end, so in the end only the width and height come from these fields.
     */
    private final int frameStartX = 50;
    private final int frameStartY = 420;
    /**
     * Allows for the 510 px panels placed at x = 3, leaving 11 px to the right edge of the frame
     * (3 + 510 + 11 = 524).
     */
    private final int frameWidth = 524;
    /**
     * The panels are stacked with a 3 px gap, and each start Y is the previous start plus its
     * height plus 3: 3 + 174 + 3 = 180, 180 + 62 + 3 = 245, 245 + 106 + 3 = 354, 354 + 150 + 3 =
     * 507. Changing one panel's height means moving every panel below it.
     */
    private final int embeddedVoicePanelStartX = 3;
    private final int embeddedVoicePanelStartY = 3;
    private final int embeddedVoicePanelWidth = 510;
    private final int embeddedVoicePanelHeight = 174;
    private final int sipServerSettingsPanelStartX = 3;
    private final int sipServerSettingsPanelStartY = 180;
    private final int sipServerSettingsPanelWidth = 510;
    private final int sipServerSettingsPanelHeight = 62;
    private final int callbackSettingsPanelStartX = 3;
    private final int callbackSettingsPanelStartY = 245;
    private final int callbackSettingsPanelWidth = 510;
    private final int callbackSettingsPanelHeight = 106;
    private final int audSettingsPanelStartX = 3;
    private final int audSettingsPanelStartY = 354;
    private final int audSettingsPanelWidth = 510;
    private final int audSettingsPanelHeight = 150;
    private final int miscPanelStartX = 3;
    private final int miscPanelStartY = 507;
    private final int miscPanelWidth = 510;
    private final int miscPanelHeight = 50;
    /**
     * The last panel ends at 507 + 50 = 557. Because a JFrame's bounds include its window
     * decorations, the remaining 35 px have to hold the title bar and borders, or the bottom panel
     * gets clipped.
     */
    private final int frameHeight = 592;
    
    /**
     * Every control is created here before the panel builders run, because those builders position
     * and add these same instances, and loadFromParams and saveToParams later read and write them.
     */
    public IpacsServerSetupGUI(final IpacsServer server, final IpacsServerGUI gui, final IpacsServerParameters params) {
        this.frame = new JFrame();
        this.btnListen = new JButton("Listen");
        this.btnSpeak = new JButton("Speak");
        this.btnFullDuplex = new JButton("Full duplex");
        this.btnDisconnect = new JButton("Clear down");
        this.cboxVoiceCmd = new JComboBox();
        this.cboxDtmfCtrlMode = new JComboBox();
        this.btnExecute = new JButton("Execute");
        this.enableEmbeddedSessionWired = new JCheckBox("Wired SIP");
        this.enableEmbeddedSessionCellular = new JCheckBox("Cellular SIP");
        this.tfSipUserURI = new JTextField();
        this.tfConnectionTimeout = new JTextField();
        this.tfNoAnswerTimeout = new JTextField();
        this.tfSipServerAdress = new JTextField();
        this.tfSipRealm = new JTextField();
        this.tfSipUserID = new JTextField();
        this.tfSipUserPass = new JTextField();
        this.cboxCallbackMode = new JComboBox();
        this.tfCallbackTime = new JTextField();
        this.tfCallbackConnectionTime = new JTextField();
        this.tfCallbackCtrl1 = new JTextField();
        this.tfCallbackCtrl2 = new JTextField();
        this.tfCallbackExtendedParams = new JTextField();
        this.tfCallbackRingCount = new JTextField();
        this.tfCallbackDtmfControl = new JTextField();
        this.enableAudTestBox = new JCheckBox("Test alarm");
        this.enableAudOnlinePollBox = new JCheckBox("Online poll");
        this.enableAudOnlineUpdateBox = new JCheckBox("Online update");
        this.enableAudSpecialActionBox = new JCheckBox("Special Action");
        this.enableAudTeleprogBox = new JCheckBox("Teleprog");
        this.enableAudRedirectionBox = new JCheckBox("Redirection");
        this.enableAudLogTransferBox = new JCheckBox("Log Transfer");
        this.enableAudFWUpdateBox = new JCheckBox("FW update");
        this.enableAudAuxFWUpdateBox = new JCheckBox("VoIP FW update");
        this.enableAudNrfFWUpdateBox = new JCheckBox("nRF FW update");
        this.cboxSpecialAction = new JComboBox();
        this.cboxMainFwUpdateMode = new JComboBox();
        this.cboxAuxFwUpdateMode = new JComboBox();
        this.cboxNrfFwUpdateMode = new JComboBox();
        this.tfITWLimit = new JTextField();
        this.btnSaveAndExit = new JButton("Save & Exit");
        this.server = server;
        this.gui = gui;
        this.params = params;
        final Container contentPane = this.frame.getContentPane();
        // With a null layout, each child must be given explicit bounds with setBounds; a control
        // added without bounds stays at zero size and never appears.
        contentPane.setLayout(null);
        // Closing goes through windowClosing, where a failed save keeps the window open instead of
        // losing the edits.
        this.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // The panel coordinates are absolute, so resizing would only leave empty space or clip
        // controls.
        this.frame.setResizable(false);
        this.frame.setTitle(this.idStr);
        // The location set here is replaced by the centring step at the end of the constructor;
        // the size stays.
        this.frame.setBounds(this.frameStartX, this.frameStartY, this.frameWidth, this.frameHeight);
        // The builders set the bounds of each panel from the geometry fields, so the order of
        // these add calls has no effect on where the panels appear.
        contentPane.add(this.embeddedVoiceControlPanel());
        contentPane.add(this.sipServerSettingsControlPanel());
        contentPane.add(this.callbackSettingsControlPanel());
        contentPane.add(this.audSettingsControlPanel());
        contentPane.add(this.miscControlPanel());
        // Only windowClosing does any work. The other WindowListener and WindowFocusListener
        // callbacks are empty.
        this.frame.addWindowListener(this);
        this.frame.addWindowFocusListener(this);
        // All controls share the one actionPerformed, which dispatches on the event source by
        // identity. Text fields fire on Enter and combos fire on selection changes, including the
        // ones loadFromParams causes when refilling, but only the button sources have branches, so
        // every other event is ignored.
        this.btnListen.addActionListener(this);
        this.btnSpeak.addActionListener(this);
        this.btnFullDuplex.addActionListener(this);
        this.btnDisconnect.addActionListener(this);
        this.cboxVoiceCmd.addActionListener(this);
        this.cboxDtmfCtrlMode.addActionListener(this);
        this.btnExecute.addActionListener(this);
        this.enableEmbeddedSessionWired.addActionListener(this);
        this.enableEmbeddedSessionCellular.addActionListener(this);
        this.tfSipUserURI.addActionListener(this);
        this.tfConnectionTimeout.addActionListener(this);
        this.tfNoAnswerTimeout.addActionListener(this);
        this.tfSipServerAdress.addActionListener(this);
        this.tfSipRealm.addActionListener(this);
        this.tfSipUserID.addActionListener(this);
        this.tfSipUserPass.addActionListener(this);
        this.cboxCallbackMode.addActionListener(this);
        this.tfCallbackTime.addActionListener(this);
        this.tfCallbackConnectionTime.addActionListener(this);
        this.tfCallbackCtrl1.addActionListener(this);
        this.tfCallbackCtrl2.addActionListener(this);
        this.tfCallbackExtendedParams.addActionListener(this);
        this.tfCallbackRingCount.addActionListener(this);
        this.tfCallbackDtmfControl.addActionListener(this);
        this.enableAudTestBox.addActionListener(this);
        this.enableAudOnlinePollBox.addActionListener(this);
        this.enableAudOnlineUpdateBox.addActionListener(this);
        this.enableAudSpecialActionBox.addActionListener(this);
        this.enableAudTeleprogBox.addActionListener(this);
        this.enableAudLogTransferBox.addActionListener(this);
        this.enableAudFWUpdateBox.addActionListener(this);
        this.enableAudAuxFWUpdateBox.addActionListener(this);
        this.enableAudNrfFWUpdateBox.addActionListener(this);
        this.cboxSpecialAction.addActionListener(this);
        this.cboxMainFwUpdateMode.addActionListener(this);
        this.cboxAuxFwUpdateMode.addActionListener(this);
        this.cboxNrfFwUpdateMode.addActionListener(this);
        this.tfITWLimit.addActionListener(this);
        this.btnSaveAndExit.addActionListener(this);
        // Centres the frame on the primary screen. For example, on a 1920 x 1080 screen the middle
        // is (960, 540), and the 524 x 592 frame ends up at (960 - 262, 540 - 296) = (698, 244).
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        final Point middle = new Point(screenSize.width / 2, screenSize.height / 2);
        final Point newLocation = new Point(middle.x - this.frame.getWidth() / 2, middle.y - this.frame.getHeight() / 2);
        this.frame.setLocation(newLocation);
    }
    
    /**
     * true opens the window, false tries to save and close it. The loading step runs only when the
     * window is hidden, so calling with true while it is already open keeps any unsaved edits in
     * the controls.
     */
    public void hideAndShow(final boolean mode) {
        if (mode) {
            if (!this.frame.isVisible()) {
                // The controls must be filled before setVisible, because saveToParams reads them
                // back when the window closes.
                this.loadFromParams();
                this.frame.setVisible(true);
            }
        }
        else {
            if (this.frame.isVisible()) {
                this.frame.setVisible(true);
            }
            // saveToParams returns false if any numeric field failed to parse. In that case the
            // window stays open so the user can correct it, and settingsCheck receives true; after
            // a successful save it receives false. Before the first load, saveToParams returns
            // true, so this branch hides the window.
            if (this.saveToParams()) {
                this.frame.setVisible(false);
                this.gui.settingsCheck(false);
            }
            else {
                this.frame.setVisible(true);
                this.gui.settingsCheck(true);
            }
        }
    }
    
    /**
     * Because the frame uses DO_NOTHING_ON_CLOSE, this is the only way the close box acts. It
     * takes the same save-then-hide path as Save & Exit.
     */
    @Override
    public void windowClosing(final WindowEvent e) {
        this.hideAndShow(false);
    }
    
    /**
     * The remaining window and focus callbacks exist only to satisfy the two listener interfaces
     * and do nothing.
     */
    @Override
    public void windowClosed(final WindowEvent e) {
    }
    
    @Override
    public void windowOpened(final WindowEvent e) {
    }
    
    @Override
    public void windowIconified(final WindowEvent e) {
    }
    
    @Override
    public void windowDeiconified(final WindowEvent e) {
    }
    
    @Override
    public void windowActivated(final WindowEvent e) {
    }
    
    @Override
    public void windowDeactivated(final WindowEvent e) {
    }
    
    @Override
    public void windowGainedFocus(final WindowEvent e) {
    }
    
    @Override
    public void windowLostFocus(final WindowEvent e) {
    }
    
    /**
     * Each voice button writes its command index to params and sets evsVoiceCommandFlag at once,
     * whether or not the settings are saved later. This class sets the flag but never clears it.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        if (e.getSource() == this.btnListen) {
            // Listen, Speak, Full duplex and Clear down write the fixed indexes 3, 4, 1 and 10
            // into the same field that Execute fills from the voice command combo.
            this.params.evsVoiceCommandIndexValue = 3;
            this.params.evsVoiceCommandFlag = true;
        }
        else if (e.getSource() == this.btnSpeak) {
            this.params.evsVoiceCommandIndexValue = 4;
            this.params.evsVoiceCommandFlag = true;
        }
        else if (e.getSource() == this.btnFullDuplex) {
            this.params.evsVoiceCommandIndexValue = 1;
            this.params.evsVoiceCommandFlag = true;
        }
        else if (e.getSource() == this.btnDisconnect) {
            this.params.evsVoiceCommandIndexValue = 10;
            this.params.evsVoiceCommandFlag = true;
        }
        else if (e.getSource() == this.btnExecute) {
            // getSelectedIndex returns -1 when the combo has no selection. Execute sends the
            // current combo choice but does not change evsVoiceCommandSelection; that field is
            // updated only by saveToParams.
            this.params.evsVoiceCommandIndexValue = this.cboxVoiceCmd.getSelectedIndex();
            this.params.evsVoiceCommandFlag = true;
        }
        else if (e.getSource() == this.btnSaveAndExit) {
            // Save & Exit goes through the same path as closing the window, so a failed parse
            // keeps the window open here too.
            this.hideAndShow(false);
        }
    }
    
    /**
     * Builds the embedded voice panel as four rows. The buttons sit at y = 20, the combo row at y
     * = 62, the checkbox row at y = 96 and the text field row at y = 138. The last field ends at
     * 158, inside the 174 px panel height.
     */
    private JPanel embeddedVoiceControlPanel() {
        final int xs = 4;
        final int ys = 4;
        int borderMarginX = 7;
        final int borderMarginY = 16;
        // The first column starts at 7 + 4 = 11 px inside the panel. The four buttons then step by
        // 104 px (100 width plus 4 gap), to x = 115, 219 and 323.
        int x = borderMarginX + xs;
        int y = borderMarginY + ys;
        final int availableWidth = 492;
        final int btnLength = 100;
        final int btnHeight = 19;
        final int labelLength = 120;
        final int labelHeight = 15;
        final int textFieldLength = 120;
        final int textFieldHeight = 20;
        final int comboLength = 120;
        final int comboHeight = 20;
        final int comboLength2 = 160;
        final int comboHeight2 = 20;
        final int checkboxLength = 120;
        final int checkboxHeight = 15;
        // Labels are local variables because only the input controls need to be reached again by
        // loadFromParams and saveToParams.
        final JPanel panelEmbeddedVoiceControl = new JPanel(null);
        panelEmbeddedVoiceControl.setBounds(this.embeddedVoicePanelStartX, this.embeddedVoicePanelStartY, this.embeddedVoicePanelWidth, this.embeddedVoicePanelHeight);
        panelEmbeddedVoiceControl.setBorder(BorderFactory.createTitledBorder("Embedded voice control"));
        this.btnListen.setBounds(x, y, btnLength, btnHeight);
        x += xs + btnLength;
        this.btnSpeak.setBounds(x, y, btnLength, btnHeight);
        x += xs + btnLength;
        this.btnFullDuplex.setBounds(x, y, btnLength, btnHeight);
        x += xs + btnLength;
        this.btnDisconnect.setBounds(x, y, btnLength, btnHeight);
        x = borderMarginX + xs;
        // This y is the top of the combo row. Each label above a field is placed at
        // y - labelHeight - ys, which is 19 px higher (label height plus gap).
        y += 42;
        final JLabel lblDtmfCom = new JLabel(" DTMF cmd mode");
        lblDtmfCom.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblDtmfCom.setBounds(x, y - labelHeight - ys, textFieldLength, labelHeight);
        // The DTMF combo uses the text field width, 120 px. Along with the 4 px gap, this puts the
        // voice command label and combo at x = 135.
        this.cboxDtmfCtrlMode.setBounds(x, y, textFieldLength, textFieldHeight);
        this.cboxDtmfCtrlMode.setToolTipText("DTMF command mode. Default = Use standard STT DTMF commands");
        x += xs + textFieldLength;
        final JLabel lblVoiceCom = new JLabel(" Voice command");
        lblVoiceCom.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblVoiceCom.setBounds(x, y - labelHeight - ys, comboLength, labelHeight);
        // The voice combo is wider (160 px) than its 120 px label. That pushes Execute to x = 135
        // + 160 + 4 = 299, so the button ends at 399.
        this.cboxVoiceCmd.setBounds(x, y, comboLength2, comboHeight2);
        x += xs + comboLength2;
        this.btnExecute.setBounds(x, y, btnLength, btnHeight);
        x = borderMarginX + xs;
        // The checkbox row has no labels above it, so it needs a smaller step (34 px) than the 42
        // px used before rows that carry labels.
        y += 34;
        this.enableEmbeddedSessionWired.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        this.enableEmbeddedSessionWired.setBounds(x, y, checkboxLength, checkboxHeight);
        this.enableEmbeddedSessionWired.setToolTipText("Enable = Embedded session over wired is used if possible. Else dial-out or callback session");
        x += xs + checkboxLength;
        this.enableEmbeddedSessionCellular.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        this.enableEmbeddedSessionCellular.setBounds(x, y, checkboxLength, checkboxHeight);
        this.enableEmbeddedSessionCellular.setToolTipText("Enable = Embedded session over cellular is used if possible. Else dial-out or callback session");
        x = borderMarginX + xs;
        y += 42;
        final JLabel lblSipURI = new JLabel("SIP URI");
        lblSipURI.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblSipURI.setBounds(x, y - labelHeight - ys, textFieldLength, labelHeight);
        this.tfSipUserURI.setBounds(x, y, textFieldLength, textFieldHeight);
        // The field row steps by labelLength plus gap, giving columns at x = 11, 135 and 259.
        x += xs + labelLength;
        final JLabel lblConnectionTimeout = new JLabel("Conn. timeout");
        lblConnectionTimeout.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblConnectionTimeout.setBounds(x, y - labelHeight - ys, textFieldLength, labelHeight);
        this.tfConnectionTimeout.setBounds(x, y, textFieldLength, textFieldHeight);
        this.tfConnectionTimeout.setToolTipText("Connection timeout in seconds x 10");
        x += xs + labelLength;
        final JLabel lblNoAnswerTimeout = new JLabel("No answer timeout");
        lblNoAnswerTimeout.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblNoAnswerTimeout.setBounds(x, y - labelHeight - ys, textFieldLength, labelHeight);
        this.tfNoAnswerTimeout.setBounds(x, y, textFieldLength, textFieldHeight);
        this.tfNoAnswerTimeout.setToolTipText("No answer timeout in seconds");
        panelEmbeddedVoiceControl.add(this.btnListen);
        panelEmbeddedVoiceControl.add(this.btnSpeak);
        panelEmbeddedVoiceControl.add(this.btnFullDuplex);
        panelEmbeddedVoiceControl.add(this.btnDisconnect);
        panelEmbeddedVoiceControl.add(lblDtmfCom);
        panelEmbeddedVoiceControl.add(this.cboxDtmfCtrlMode);
        panelEmbeddedVoiceControl.add(lblVoiceCom);
        panelEmbeddedVoiceControl.add(this.cboxVoiceCmd);
        panelEmbeddedVoiceControl.add(this.btnExecute);
        panelEmbeddedVoiceControl.add(this.enableEmbeddedSessionWired);
        panelEmbeddedVoiceControl.add(this.enableEmbeddedSessionCellular);
        panelEmbeddedVoiceControl.add(lblSipURI);
        panelEmbeddedVoiceControl.add(this.tfSipUserURI);
        panelEmbeddedVoiceControl.add(lblConnectionTimeout);
        panelEmbeddedVoiceControl.add(this.tfConnectionTimeout);
        panelEmbeddedVoiceControl.add(lblNoAnswerTimeout);
        panelEmbeddedVoiceControl.add(this.tfNoAnswerTimeout);
        return panelEmbeddedVoiceControl;
    }
    
    /**
     * Builds one row of four labelled text fields for the SIP server settings. Here the labels are
     * placed at the row's top y, and the fields sit below them, unlike the other panels, which use
     * the field's y as the reference point.
     */
    private JPanel sipServerSettingsControlPanel() {
        final int xs = 4;
        final int ys = 1;
        int borderMarginX = 4;
        final int borderMarginY = 16;
        // Columns start at 4 + 4 = 8 and step by 124 px, to 132, 256 and 380. The last field ends
        // at 500, inside the 510 px panel.
        int x = borderMarginX + xs;
        int y = borderMarginY + ys;
        final int availableWidth = 495;
        final int btnLength = 100;
        final int btnHeight = 19;
        final int labelLength = 120;
        final int labelHeight = 15;
        final int textFieldLength = 120;
        final int textFieldHeight = 20;
        final int comboLength = 120;
        final int comboHeight = 20;
        final int checkboxLength = 120;
        final int checkboxHeight = 15;
        final JPanel sipServerSettingsControl = new JPanel(null);
        sipServerSettingsControl.setBounds(this.sipServerSettingsPanelStartX, this.sipServerSettingsPanelStartY, this.sipServerSettingsPanelWidth, this.sipServerSettingsPanelHeight);
        sipServerSettingsControl.setBorder(BorderFactory.createTitledBorder("SIP server settings"));
        final JLabel lblSipServerAdress = new JLabel("SIP server adress");
        lblSipServerAdress.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblSipServerAdress.setBounds(x, y, labelLength, labelHeight);
        // The labels are at y = 17, and the fields are at 17 + 1 + 15 = 33. A field ends at 53,
        // inside the 62 px panel height.
        this.tfSipServerAdress.setBounds(x, y + ys + labelHeight, textFieldLength, textFieldHeight);
        x += xs + labelLength;
        final JLabel lblSipRealm = new JLabel("SIP realm");
        lblSipRealm.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblSipRealm.setBounds(x, y, labelLength, labelHeight);
        this.tfSipRealm.setBounds(x, y + ys + labelHeight, textFieldLength, textFieldHeight);
        x += xs + labelLength;
        final JLabel lblSipUserID = new JLabel("SIP user ID");
        lblSipUserID.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblSipUserID.setBounds(x, y, labelLength, labelHeight);
        this.tfSipUserID.setBounds(x, y + ys + labelHeight, textFieldLength, textFieldHeight);
        x += xs + labelLength;
        final JLabel lblSipUserPass = new JLabel("SIP user pass");
        lblSipUserPass.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblSipUserPass.setBounds(x, y, labelLength, labelHeight);
        this.tfSipUserPass.setBounds(x, y + ys + labelHeight, textFieldLength, textFieldHeight);
        sipServerSettingsControl.add(lblSipServerAdress);
        sipServerSettingsControl.add(this.tfSipServerAdress);
        sipServerSettingsControl.add(lblSipRealm);
        sipServerSettingsControl.add(this.tfSipRealm);
        sipServerSettingsControl.add(lblSipUserID);
        sipServerSettingsControl.add(this.tfSipUserID);
        sipServerSettingsControl.add(lblSipUserPass);
        sipServerSettingsControl.add(this.tfSipUserPass);
        return sipServerSettingsControl;
    }
    
    /**
     * Builds two rows of four labelled fields for the callback settings, using the same 8, 132,
     * 256, 380 column positions as the SIP panel.
     */
    private JPanel callbackSettingsControlPanel() {
        final int xs = 4;
        final int ys = 1;
        int borderMarginX = 4;
        final int borderMarginY = 16;
        int x = borderMarginX + xs;
        int y = borderMarginY + ys;
        final int availableWidth = 495;
        final int btnLength = 100;
        final int btnHeight = 19;
        final int labelLength = 120;
        final int labelHeight = 15;
        final int textFieldLength = 120;
        final int textFieldHeight = 20;
        final int comboLength = 120;
        final int comboHeight = 20;
        final int checkboxLength = 120;
        final int checkboxHeight = 15;
        final JPanel callbackSettingsControl = new JPanel(null);
        callbackSettingsControl.setBounds(this.callbackSettingsPanelStartX, this.callbackSettingsPanelStartY, this.callbackSettingsPanelWidth, this.callbackSettingsPanelHeight);
        callbackSettingsControl.setBorder(BorderFactory.createTitledBorder("Callback settings"));
        // The field row moves down to y = 33, so the labels placed above it land at 33 - 15 - 1 =
        // 17, just below the titled border.
        y += 16;
        final JLabel lblCallBackMode = new JLabel(" Callback mode");
        lblCallBackMode.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        // labelHeight + ys puts each label directly above its field with a 1 px gap.
        lblCallBackMode.setBounds(x, y - labelHeight - ys, labelLength, labelHeight);
        this.cboxCallbackMode.setBounds(x, y, comboLength, comboHeight);
        x += xs + labelLength;
        final JLabel lblCallbackTime = new JLabel("Callback time");
        lblCallbackTime.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblCallbackTime.setBounds(x, y - labelHeight - ys, labelLength, labelHeight);
        this.tfCallbackTime.setBounds(x, y, textFieldLength, textFieldHeight);
        this.tfCallbackTime.setToolTipText("Callback time in minutes");
        x += xs + labelLength;
        final JLabel lblCallbackConnectionTime = new JLabel("Conn. timeout");
        lblCallbackConnectionTime.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblCallbackConnectionTime.setBounds(x, y - labelHeight - ys, labelLength, labelHeight);
        this.tfCallbackConnectionTime.setBounds(x, y, textFieldLength, textFieldHeight);
        this.tfCallbackConnectionTime.setToolTipText("Connection timeout in seconds x 10");
        x += xs + labelLength;
        final JLabel lblCallbackCtrl1 = new JLabel("Ctrl Flags1");
        lblCallbackCtrl1.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblCallbackCtrl1.setBounds(x, y - labelHeight - ys, labelLength, labelHeight);
        this.tfCallbackCtrl1.setBounds(x, y, textFieldLength, textFieldHeight);
        x = borderMarginX + xs;
        // The second row steps 1 + 16 + 20 = 37 px, to y = 70, with its labels at 54. Its fields
        // end at 90, inside the 106 px panel height.
        y += ys + 16 + 20;
        final JLabel lblCallbackCtrl2 = new JLabel("Ctrl Flags2");
        lblCallbackCtrl2.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblCallbackCtrl2.setBounds(x, y - labelHeight - ys, labelLength, labelHeight);
        this.tfCallbackCtrl2.setBounds(x, y, textFieldLength, textFieldHeight);
        x += xs + labelLength;
        final JLabel lblCallbackExtPar = new JLabel("Extended params");
        lblCallbackExtPar.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblCallbackExtPar.setBounds(x, y - labelHeight - ys, labelLength, labelHeight);
        this.tfCallbackExtendedParams.setBounds(x, y, textFieldLength, textFieldHeight);
        x += xs + labelLength;
        final JLabel lblCallbackRingCount = new JLabel("Ring count");
        lblCallbackRingCount.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblCallbackRingCount.setBounds(x, y - labelHeight - ys, labelLength, labelHeight);
        this.tfCallbackRingCount.setBounds(x, y, textFieldLength, textFieldHeight);
        x += xs + labelLength;
        final JLabel lblCallbackDtmfControl = new JLabel("DTMF control");
        lblCallbackDtmfControl.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblCallbackDtmfControl.setBounds(x, y - labelHeight - ys, labelLength, labelHeight);
        this.tfCallbackDtmfControl.setBounds(x, y, textFieldLength, textFieldHeight);
        callbackSettingsControl.add(lblCallBackMode);
        callbackSettingsControl.add(this.cboxCallbackMode);
        callbackSettingsControl.add(lblCallbackTime);
        callbackSettingsControl.add(this.tfCallbackTime);
        callbackSettingsControl.add(lblCallbackConnectionTime);
        callbackSettingsControl.add(this.tfCallbackConnectionTime);
        callbackSettingsControl.add(lblCallbackCtrl1);
        callbackSettingsControl.add(this.tfCallbackCtrl1);
        callbackSettingsControl.add(lblCallbackCtrl2);
        callbackSettingsControl.add(this.tfCallbackCtrl2);
        callbackSettingsControl.add(lblCallbackExtPar);
        callbackSettingsControl.add(this.tfCallbackExtendedParams);
        callbackSettingsControl.add(lblCallbackRingCount);
        callbackSettingsControl.add(this.tfCallbackRingCount);
        callbackSettingsControl.add(lblCallbackDtmfControl);
        callbackSettingsControl.add(this.tfCallbackDtmfControl);
        return callbackSettingsControl;
    }
    
    /**
     * Builds the update settings grid. A 90 px row label sits in column 0, and three 125 px
     * checkbox columns follow at x = 102, 231 and 360. Rows without a label start directly at the
     * first checkbox column.
     */
    private JPanel audSettingsControlPanel() {
        final int xs = 4;
        final int ys = 1;
        int borderMarginX = 4;
        final int borderMarginY = 20;
        int x = borderMarginX + xs;
        int y = borderMarginY + ys;
        final int availableWidth = 495;
        final int btnLength = 100;
        final int btnHeight = 19;
        final int labelLength = 90;
        final int labelHeight = 15;
        final int textFieldLength = 120;
        final int textFieldHeight = 20;
        final int comboLength = 120;
        final int comboHeight = 20;
        // The checkbox width is 125 here, against 120 in the other panels, so the third checkbox
        // ends at 360 + 125 = 485, inside the panel.
        final int checkboxLength = 125;
        final int checkboxHeight = 15;
        final JPanel audSettingsControl = new JPanel(null);
        audSettingsControl.setBounds(this.audSettingsPanelStartX, this.audSettingsPanelStartY, this.audSettingsPanelWidth, this.audSettingsPanelHeight);
        audSettingsControl.setBorder(BorderFactory.createTitledBorder("Auto Updater settings"));
        final JLabel lblAudActivation = new JLabel("Activation:");
        lblAudActivation.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblAudActivation.setBounds(x, y, labelLength, labelHeight);
        x += labelLength + xs;
        this.enableAudTestBox.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        this.enableAudTestBox.setBounds(x, y, checkboxLength, checkboxHeight);
        x += xs + checkboxLength;
        this.enableAudOnlinePollBox.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        this.enableAudOnlinePollBox.setBounds(x, y, checkboxLength, checkboxHeight);
        x += xs + checkboxLength;
        this.enableAudOnlineUpdateBox.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        this.enableAudOnlineUpdateBox.setBounds(x, y, checkboxLength, checkboxHeight);
        // Each checkbox row is 15 + 1 = 16 px below the previous one: 21, 37, 53.
        y += checkboxHeight + ys;
        x = borderMarginX + xs;
        final JLabel lblAudAction = new JLabel("Action:");
        lblAudAction.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblAudAction.setBounds(x, y, labelLength, labelHeight);
        x += labelLength + xs;
        this.enableAudTeleprogBox.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        this.enableAudTeleprogBox.setBounds(x, y, checkboxLength, checkboxHeight);
        x += xs + checkboxLength;
        this.enableAudLogTransferBox.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        this.enableAudLogTransferBox.setBounds(x, y, checkboxLength, checkboxHeight);
        x += xs + checkboxLength;
        this.enableAudRedirectionBox.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        this.enableAudRedirectionBox.setBounds(x, y, checkboxLength, checkboxHeight);
        y += checkboxHeight + ys;
        // This row continues the Action group without its own label, so x skips the label column
        // to start at 8 + 90 + 4 = 102.
        x = borderMarginX + xs + labelLength + xs;
        this.enableAudSpecialActionBox.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        this.enableAudSpecialActionBox.setBounds(x, y, checkboxLength, checkboxHeight);
        x += xs + checkboxLength;
        this.enableAudFWUpdateBox.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        this.enableAudFWUpdateBox.setBounds(x, y, checkboxLength, checkboxHeight);
        x += xs + checkboxLength;
        this.enableAudAuxFWUpdateBox.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        this.enableAudAuxFWUpdateBox.setBounds(x, y, checkboxLength, checkboxHeight);
        y += checkboxHeight + ys;
        x = borderMarginX + xs;
        final JLabel lblAudMode = new JLabel("Mode:");
        lblAudMode.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblAudMode.setBounds(x, y, labelLength, labelHeight);
        // The Mode label is at y = 69, and its combos drop 3 px to y = 72 so their 20 px height
        // lines up with the label. They step by 128 px, from x = 106 to 234 and 362, roughly under
        // the checkbox columns.
        y += 3;
        x += labelLength + 2 * xs;
        this.cboxSpecialAction.setBounds(x, y, comboLength, comboHeight);
        x += 2 * xs + comboLength;
        this.cboxMainFwUpdateMode.setBounds(x, y, comboLength, comboHeight);
        x += 2 * xs + comboLength;
        this.cboxAuxFwUpdateMode.setBounds(x, y, comboLength, comboHeight);
        y += comboHeight + ys;
        // After the combo row, y reaches 72 + 21 + 4 = 97 for the nRF checkbox, and then 97 + 16 +
        // 2 = 115 for the nRF combo, which ends at 135.
        y += 4;
        x = borderMarginX + xs + labelLength + xs;
        this.enableAudNrfFWUpdateBox.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        this.enableAudNrfFWUpdateBox.setBounds(x, y, checkboxLength, checkboxHeight);
        y += checkboxHeight + ys;
        y += 2;
        x = borderMarginX + xs + labelLength + 2 * xs;
        this.cboxNrfFwUpdateMode.setBounds(x, y, comboLength, comboHeight);
        // A fixed x lines the ITW field up roughly with the third combo column at 362. Its label
        // uses the field-relative formula, which puts it at 115 - 16 = 99, and the field ends at
        // 484.
        x = 364;
        final JLabel lblITWLimit = new JLabel("ITW limit");
        lblITWLimit.setFont(new Font("MONOSPACED", Font.PLAIN, 12));
        lblITWLimit.setBounds(x, y - labelHeight - ys, labelLength, labelHeight);
        this.tfITWLimit.setBounds(x, y, textFieldLength, textFieldHeight);
        audSettingsControl.add(lblAudActivation);
        audSettingsControl.add(this.enableAudTestBox);
        audSettingsControl.add(this.enableAudOnlinePollBox);
        audSettingsControl.add(this.enableAudOnlineUpdateBox);
        audSettingsControl.add(lblAudAction);
        audSettingsControl.add(this.enableAudSpecialActionBox);
        audSettingsControl.add(this.enableAudTeleprogBox);
        audSettingsControl.add(this.enableAudLogTransferBox);
        audSettingsControl.add(this.enableAudRedirectionBox);
        audSettingsControl.add(this.enableAudFWUpdateBox);
        audSettingsControl.add(this.enableAudAuxFWUpdateBox);
        audSettingsControl.add(this.enableAudNrfFWUpdateBox);
        audSettingsControl.add(lblAudMode);
        audSettingsControl.add(this.cboxSpecialAction);
        audSettingsControl.add(this.cboxMainFwUpdateMode);
        audSettingsControl.add(this.cboxAuxFwUpdateMode);
        audSettingsControl.add(this.cboxNrfFwUpdateMode);
        audSettingsControl.add(lblITWLimit);
        audSettingsControl.add(this.tfITWLimit);
        return audSettingsControl;
    }
    
    /**
     * Holds only the Save & Exit button.
     */
    private JPanel miscControlPanel() {
        final int xs = 4;
        final int ys = 1;
        int borderMarginX = 4;
        final int borderMarginY = 20;
        int x = borderMarginX + xs;
        int y = borderMarginY + ys;
        final int availableWidth = 495;
        final int btnLength = 100;
        final int btnHeight = 19;
        final int labelLength = 90;
        final int labelHeight = 15;
        final int textFieldLength = 120;
        final int textFieldHeight = 20;
        final int comboLength = 120;
        final int comboHeight = 20;
        final int checkboxLength = 125;
        final int checkboxHeight = 15;
        final JPanel miscControl = new JPanel(null);
        miscControl.setBounds(this.miscPanelStartX, this.miscPanelStartY, this.miscPanelWidth, this.miscPanelHeight);
        miscControl.setBorder(BorderFactory.createTitledBorder("Miscellaneous"));
        // x becomes 8 + 390 = 398, so the 100 px button ends at 498, inside the 510 px panel.
        x += 390;
        this.btnSaveAndExit.setBounds(x, y, btnLength, btnHeight);
        miscControl.add(this.btnSaveAndExit);
        return miscControl;
    }
    
    /**
     * Refills every control from params each time the window is shown. Each combo is cleared and
     * rebuilt from its choice list, so a change to a list between shows is picked up.
     */
    private void loadFromParams() {
        // While items are removed and added, the combo fires action events. actionPerformed has no
        // branch for combos, so the refill causes no side effects.
        this.cboxCallbackMode.removeAllItems();
        for (final String choice : this.params.callbackModeChoices) {
            this.cboxCallbackMode.addItem(choice);
        }
        // A stored index that is not below the item count is skipped. The combo then keeps the
        // first item, which the default combo model selects automatically when it is added to an
        // empty model. Example: callbackMode 5 with three choices shows choice 0, and the next
        // save writes 0 back.
        if (this.params.callbackMode < this.cboxCallbackMode.getItemCount()) {
            this.cboxCallbackMode.setSelectedIndex(this.params.callbackMode);
        }
        // Numeric parameters are shown in decimal, which is the form Integer.parseInt expects when
        // saveToParams reads them back.
        this.tfCallbackTime.setText(Integer.toString(this.params.callbackTimer));
        this.tfCallbackConnectionTime.setText(Integer.toString(this.params.callbackVoiceSessTime));
        this.tfCallbackCtrl1.setText(Integer.toString(this.params.callbackFlags1));
        this.tfCallbackCtrl2.setText(Integer.toString(this.params.callbackFlags2));
        this.tfCallbackExtendedParams.setText(Integer.toString(this.params.callbackExtparFlags));
        this.tfCallbackRingCount.setText(Integer.toString(this.params.callbackRingSignals));
        this.tfCallbackDtmfControl.setText(Integer.toString(this.params.callbackDtmfControl));
        this.tfSipServerAdress.setText(this.params.sipServerAddress);
        this.tfSipRealm.setText(this.params.sipRealm);
        this.tfSipUserID.setText(this.params.sipUserID);
        this.tfSipUserPass.setText(this.params.sipUserPass);
        this.cboxVoiceCmd.removeAllItems();
        // Unlike the other lists, the voice command and special action choices come from
        // IpacsProtocolConstants rather than from params.
        for (final String choice : IpacsProtocolConstants.VOICE_COM_STRINGS) {
            this.cboxVoiceCmd.addItem(choice);
        }
        if (this.params.evsVoiceCommandSelection < this.cboxVoiceCmd.getItemCount()) {
            this.cboxVoiceCmd.setSelectedIndex(this.params.evsVoiceCommandSelection);
        }
        this.cboxDtmfCtrlMode.removeAllItems();
        for (final String choice : this.params.evsDTMFCommandMode) {
            this.cboxDtmfCtrlMode.addItem(choice);
        }
        if (this.params.evsDTMFCommandSelection < this.cboxDtmfCtrlMode.getItemCount()) {
            this.cboxDtmfCtrlMode.setSelectedIndex(this.params.evsDTMFCommandSelection);
        }
        this.enableEmbeddedSessionWired.setSelected(this.params.evsEnableEmbeddedSessionWired);
        this.enableEmbeddedSessionCellular.setSelected(this.params.evsEnableEmbeddedSessionCellular);
        this.tfConnectionTimeout.setText(Integer.toString(this.params.evsConnectionTimeout));
        this.tfNoAnswerTimeout.setText(Integer.toString(this.params.evsNoAnswerTimeout));
        this.tfSipUserURI.setText(this.params.sipUserURI);
        this.enableAudTestBox.setSelected(this.params.enableAudTest);
        this.enableAudOnlinePollBox.setSelected(this.params.enableAudOnlinePoll);
        this.enableAudOnlineUpdateBox.setSelected(this.params.enableAudOnlineUpdate);
        this.enableAudSpecialActionBox.setSelected(this.params.enableAudSpecialAction);
        this.enableAudTeleprogBox.setSelected(this.params.enableAudTeleprog);
        this.enableAudRedirectionBox.setSelected(this.params.enableAudRedirection);
        this.enableAudLogTransferBox.setSelected(this.params.enableAudLogTransfer);
        this.enableAudFWUpdateBox.setSelected(this.params.enableAudFWUpdate);
        this.enableAudAuxFWUpdateBox.setSelected(this.params.enableAudAuxFWUpdate);
        this.enableAudNrfFWUpdateBox.setSelected(this.params.enableAudNrfFWUpdate);
        this.cboxSpecialAction.removeAllItems();
        for (final String choice : IpacsProtocolConstants.specialActionModeChoices) {
            this.cboxSpecialAction.addItem(choice);
        }
        if (this.params.specialActionMode < this.cboxSpecialAction.getItemCount()) {
            this.cboxSpecialAction.setSelectedIndex(this.params.specialActionMode);
        }
        this.cboxMainFwUpdateMode.removeAllItems();
        for (final String choice : this.params.mainFwUpdateModeChoices) {
            this.cboxMainFwUpdateMode.addItem(choice);
        }
        if (this.params.mainFwUpdateMode < this.cboxMainFwUpdateMode.getItemCount()) {
            this.cboxMainFwUpdateMode.setSelectedIndex(this.params.mainFwUpdateMode);
        }
        this.cboxAuxFwUpdateMode.removeAllItems();
        for (final String choice : this.params.auxFwUpdateModeChoices) {
            this.cboxAuxFwUpdateMode.addItem(choice);
        }
        if (this.params.auxFwUpdateMode < this.cboxAuxFwUpdateMode.getItemCount()) {
            this.cboxAuxFwUpdateMode.setSelectedIndex(this.params.auxFwUpdateMode);
        }
        this.cboxNrfFwUpdateMode.removeAllItems();
        for (final String choice : this.params.nrfFwUpdateModeChoices) {
            this.cboxNrfFwUpdateMode.addItem(choice);
        }
        if (this.params.nrfFwUpdateMode < this.cboxNrfFwUpdateMode.getItemCount()) {
            this.cboxNrfFwUpdateMode.setSelectedIndex(this.params.nrfFwUpdateMode);
        }
        this.tfITWLimit.setText(Integer.toString(this.params.itwCount));
        // Set last, so saveToParams starts writing only after every control has been filled at
        // least once.
        this.valuesLoaded = true;
    }
    
    /**
     * Writes every control back to params and returns false if any numeric field failed to parse.
     * Each parse is done on its own, so one bad field does not stop the others: valid fields are
     * still written, and a bad one keeps its old value. Example: callback time "abc" and ring
     * count "3" give one dialog, store 3, keep the old timer and return false.
     */
    public boolean saveToParams() {
        boolean result = true;
        if (!this.valuesLoaded) {
            // Before the first load the controls hold no data, so reporting success without
            // writing keeps params unchanged.
            return result;
        }
        // Combo indexes are stored without a range check. An empty combo, or one with no
        // selection, stores -1.
        this.params.callbackMode = this.cboxCallbackMode.getSelectedIndex();
        try {
            // Integer.parseInt accepts a leading sign but rejects an empty string, spaces,
            // decimals and anything outside the int range, such as 2147483648. Each of those shows
            // its own dialog.
            this.params.callbackTimer = Integer.parseInt(this.tfCallbackTime.getText());
        }
        catch (NumberFormatException ex) {
            // With a null parent the dialog is centred on the screen and is modal. Several bad
            // fields produce one dialog after another, in the order they are parsed here.
            JOptionPane.showMessageDialog(null, "Invalid value for callback timeout.");
            result = false;
        }
        try {
            this.params.callbackVoiceSessTime = Integer.parseInt(this.tfCallbackConnectionTime.getText());
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(null, "Invalid value for callback voice session time.");
            result = false;
        }
        try {
            this.params.callbackFlags1 = Integer.parseInt(this.tfCallbackCtrl1.getText());
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(null, "Invalid value for callback Flags1.");
            result = false;
        }
        try {
            this.params.callbackFlags2 = Integer.parseInt(this.tfCallbackCtrl2.getText());
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(null, "Invalid value for callback Flags2.");
            result = false;
        }
        try {
            this.params.callbackExtparFlags = Integer.parseInt(this.tfCallbackExtendedParams.getText());
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(null, "Invalid value for callback extended parameter flags.");
            result = false;
        }
        try {
            this.params.callbackRingSignals = Integer.parseInt(this.tfCallbackRingCount.getText());
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(null, "Invalid value for callback ring signal count.");
            result = false;
        }
        try {
            this.params.callbackDtmfControl = Integer.parseInt(this.tfCallbackDtmfControl.getText());
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(null, "Invalid value for callback DTMF control.");
            result = false;
        }
        // Text settings are copied as typed, with no check, and an empty field stores an empty
        // string.
        this.params.sipServerAddress = this.tfSipServerAdress.getText();
        this.params.sipRealm = this.tfSipRealm.getText();
        this.params.sipUserID = this.tfSipUserID.getText();
        this.params.sipUserPass = this.tfSipUserPass.getText();
        // The voice command selection is saved here as an index. Pressing Execute alone sends a
        // command without updating this field.
        this.params.evsVoiceCommandSelection = this.cboxVoiceCmd.getSelectedIndex();
        this.params.evsDTMFCommandSelection = this.cboxDtmfCtrlMode.getSelectedIndex();
        this.params.evsEnableEmbeddedSessionWired = this.enableEmbeddedSessionWired.isSelected();
        this.params.evsEnableEmbeddedSessionCellular = this.enableEmbeddedSessionCellular.isSelected();
        try {
            this.params.evsConnectionTimeout = Integer.parseInt(this.tfConnectionTimeout.getText());
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(null, "Invalid value for embedded voice session connection timeout.");
            result = false;
        }
        try {
            this.params.evsNoAnswerTimeout = Integer.parseInt(this.tfNoAnswerTimeout.getText());
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(null, "Invalid value for embedded voice session no answer timeout.");
            result = false;
        }
        // The SIP URI lives in the embedded voice panel but is saved together with the other
        // strings, with no parsing.
        this.params.sipUserURI = this.tfSipUserURI.getText();
        this.params.enableAudTest = this.enableAudTestBox.isSelected();
        this.params.enableAudOnlinePoll = this.enableAudOnlinePollBox.isSelected();
        this.params.enableAudOnlineUpdate = this.enableAudOnlineUpdateBox.isSelected();
        this.params.enableAudSpecialAction = this.enableAudSpecialActionBox.isSelected();
        this.params.enableAudTeleprog = this.enableAudTeleprogBox.isSelected();
        this.params.enableAudRedirection = this.enableAudRedirectionBox.isSelected();
        this.params.enableAudLogTransfer = this.enableAudLogTransferBox.isSelected();
        this.params.enableAudFWUpdate = this.enableAudFWUpdateBox.isSelected();
        this.params.enableAudAuxFWUpdate = this.enableAudAuxFWUpdateBox.isSelected();
        this.params.enableAudNrfFWUpdate = this.enableAudNrfFWUpdateBox.isSelected();
        // The mode combos are saved as indexes into the choice lists loaded on the last show, so
        // reordering a list changes what a stored index means.
        this.params.specialActionMode = this.cboxSpecialAction.getSelectedIndex();
        this.params.mainFwUpdateMode = this.cboxMainFwUpdateMode.getSelectedIndex();
        this.params.auxFwUpdateMode = this.cboxAuxFwUpdateMode.getSelectedIndex();
        this.params.nrfFwUpdateMode = this.cboxNrfFwUpdateMode.getSelectedIndex();
        try {
            // The last numeric field. Its failure, like any earlier one, only turns the result
            // false and does not undo fields already written.
            this.params.itwCount = Integer.parseInt(this.tfITWLimit.getText());
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(null, "Invalid value for ITW limit.");
            result = false;
        }
        return result;
    }
}
