package velriLin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.Timer;

public class IpacsAutoUpdater implements ActionListener {

    private IpacsTransmissionControlLayer ipacsTcl1;
    private IpacsTransmissionControlLayer ipacsTcl2;
    private IpacsFileHandler fileHandler;
    private IpacsAudTargetQualification qualificationHandler;
    private int pos;
    private int socketNo;
    private InetAddress clientAdress;
    private int clientPort;
    private IpacsLogger logger;
    private IpacsServerParameters params;
    private IpacsITWHandler itwHandler;
    private int postProcessingEventType;
    private boolean active;
    private boolean sessionRunning;
    private IpacsPacketInterface packetInterface;
    private IpacsMessageBuffer txBuffer;
    private boolean audLoggingEnabled;

    private int sTimer1;
    private boolean sTimer1Flag;
    private int sDurationTimer;
    private boolean sDurationTimerFlag;

    private Timer timer;
    private byte[] mainFwBuff;

    private final int[][] targetWriteInfo = {
        {1, 16, 0, 0, 0},
        {2, 256, 0, 0, 0},
        {3, 16, 0, 0, 0},
        {63, 256, 0, 4096, 0},
        {64, 128, 32768, 0, 0},
        {65, 256, 65536, 4096, 256},
        {66, 256, 32768, 4096, 0},
        {67, 256, 65536, 4096, 0},
        {68, 256, 65536, 4096, 0}
    };
    private final int[][] targetHWSupportList = {
        {0x0001, 0x0000, 0x0008, 0x00f0, 1},
        {0x0002, 0x01e0, 0x0004, 0x00f0, 1},
        {0x0101, 0x01e0, 0x0004, 0x00f0, 1},
        {0x0102, 0x0400, 0x0004, 0x0200, 1},
        {0x0201, 0x0400, 0x0004, 0x0200, 1},
        {0x0301, 0x0400, 0x0004, 0x0200, 1},
        {0x0401, 0x0400, 0x0004, 0x0200, 1},
        {0x0501, 0x0400, 0x0004, 0x0200, 1},
        {0x0601, 0x0400, 0x0004, 0x0200, 1},
        {0x0701, 0x0400, 0x0004, 0x0200, 1},
        {0x0701, 0x0400, 0x0004, 0x0200, 1},
        {0x0901, 0x0400, 0x0004, 0x0200, 1},
        {0x0a01, 0x0400, 0x0004, 0x0200, 1},
        {0x0b01, 0x1000, 0x0004, 0x0800, 2}
    };

    private final int ONLINE_POLL_INTERVAL_MODE1_RELOAD = 360;
    private final int ONLINE_POLL_INTERVAL_MODE2_RELOAD = 10;

    private final int MIN_MAIN_VERSION_SPEC_ACT2 = 0x040c;

    public IpacsAutoUpdater(IpacsLogger log, IpacsTransmissionControlLayer tcl, InetAddress adr, int port,
            IpacsMessageBuffer msgBuff, int socketNo, IpacsPacketInterface pif, IpacsServerParameters pars,
            IpacsITWHandler itwHandler, int id, int postProcEvent) {
        ipacsTcl1 = tcl;
        pos = id;
        logger = log;
        clientAdress = adr;
        clientPort = port;
        this.socketNo = socketNo;
        packetInterface = pif;
        txBuffer = msgBuff;
        params = pars;
        this.itwHandler = itwHandler;
        postProcessingEventType = postProcEvent;
        active = true;
        fileHandler = new IpacsFileHandler(logger, "AutoUpdater[" + id + "]:");
        qualificationHandler = new IpacsAudTargetQualification(log, pars, pos);
        // 524288 bytes is 512 KiB.
        mainFwBuff = new byte[524288];
        audLoggingEnabled = false;

    }

    public int run() {
        log(0, "Auto Updater version 1.0.44");
        sessionRunning = true;
        // The timer starts before the session so both counters tick during
        // processIpacsAudSession().
        timer = new Timer(1000, this);
        timer.start();
        final int result = processIpacsAudSession();
        timer.stop();
        timer = null;
        stopAudLogging();
        log(0, "Auto Updater end of operation.");
        // getActive() stays true until the timer is stopped and logging has ended.
        active = false;
        return result;
    }

    public boolean getActive() {
        return active;
    }

    public void stop() {
        sessionRunning = false;
        if (ipacsTcl1 != null) {
            ipacsTcl1.stopMasterSession();
        }
        // Only ipacsTcl1 is set in the constructor, so ipacsTcl2 may be null here.
        if (ipacsTcl2 != null) {
            ipacsTcl2.stopMasterSession();
        }
    }

    // called by the timer once per second
    public void actionPerformed(ActionEvent ae ) // ActionEvent from timer
    {
        if( sDurationTimerFlag ) {
            sDurationTimer++;
        }
        if( sTimer1Flag == true ) { 
            if( sTimer1 > 0 ) {
                sTimer1--;
                if( sTimer1 == 0 ) {
                    sTimer1Flag = false;
                }
            } else {
                sTimer1Flag = false;
            }
            log(1,"sTimer1: "+sTimer1);
        }
    }
        
//--------------------------------------------------------------------------
// sTimer1Set
//--------------------------------------------------------------------------
    private void sTimer1Set( int time )
    {
        // The flag is cleared before the write so that a tick in between does not count the value
        // being replaced.
        sTimer1Flag = false;
        sTimer1 = time;
        sTimer1Flag = true;
    }

//--------------------------------------------------------------------------
// sTimer1Get
//--------------------------------------------------------------------------
    private int sTimer1Get()
    {
        // This sets the flag again even if the timer had already expired. A zero value is then
        // cleared on the next tick, so it stays at zero.
        sTimer1Flag = false;
        int time = sTimer1;
        sTimer1Flag = true;
        return time;
    }
    
//--------------------------------------------------------------------------
// sDurationTimerSet
//--------------------------------------------------------------------------
    private void sDurationTimerSet( int time )
    {
        sDurationTimerFlag = false;
        sDurationTimer = time;
        sDurationTimerFlag = true;
    }

//--------------------------------------------------------------------------
// sDurationTimerGet
//--------------------------------------------------------------------------
    private int sDurationTimerGet()
    {
        // Reading the duration also resumes counting, even if it had not been started.
        sDurationTimerFlag = false;
        int time = sDurationTimer;
        sDurationTimerFlag = true;
        return time;
    }
}
