package velriLin;

import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;

import javax.swing.Timer;

/**
 * Listens for ActionEvents and holds the auto-update constants, EEPROM layout and per-session
 * state. The constants are instance finals with constant initialisers, so the compiler inlines
 * their values, yet each instance still carries its own copy of every field.
 */
public class IpacsAutoUpdater implements ActionListener {
	
	/**
	 * Result values
	 */
	private final int RES_OK = 0;
	private final int RES_ERROR = 1;
	private final int RES_NOT_IMPL = 2;
	private final int RES_NOT_LGD_ON = 3;
	private final int RES_CONN_ERROR = 4;
	private final int RES_OK_UPDATE = 5;
	private final int RES_INVALID_TYPE = 6;
	private final int RES_INVALID_PARAM = 7;
	
	/**
	 * Info request levels
	 */
	private final int INFO_REQ_LVL0 = 0;
	private final int INFO_REQ_LVL1 = 1;
	private final int INFO_REQ_LVL2 = 2;
	
	
	private final int INITIAL_MAIN_FW_UPDATE_ATTEMPTS = 10;
	private final int INITIAL_AUX_FW_UPDATE_ATTEMPTS = 20;
	private final int INITIAL_NRF_FW_UPDATE_ATTEMPTS = 20;
	private final int MIN_UPDATEABLE_MAIN_VERSION = 777; 	// Minimum main version number of auto updateable fw
	private final int MIN_UPDATEABLE_AUX_VERSION = 519;
	private final int MIN_CELLULAR_NATIVE_UPDATEABLE_AUX_VERSION = 523;
	 private final int  MIN_CORRECT_FLASH2_INFO_AUX_VERSION = 1298;
	private final int CSUM16_BUG_CORRECTED_VERSION = 534;
	
	/**
	 * Minimum version, which supports reporting via online target update.
	 */
	private final int MIN_REPORT_VIA_UPDATE = 1295;	
			
	
	/**
	 * Minimum main fw version, from which the nRF fw can be updated.
	 */
	private final int MIN_MAIN_UPDATEABLE_NRF_VERSION = 1390; 	
	private final int MIN_AUX_R1_UPDATEABLE_NRF_VERSION = 1047;
							 	 	
	private final int MIN_AUX_R2_UPDATEABLE_NRF_VERSION = 1302;
	
					    
	private final int AU_FW_UPDATE_SECTOR_SIZE=128;	
	
	private final int DEFAULT_MAIN_FW_ACTSECT_SAVESIZE = 16;
	private final int DEFAULT_MAIN_FW_ACTSECT_SAVESIZE_ERASING = 48;
																				
	private final int DEFAULT_AUX_FW_ACTSECT_SAVESIZE = 4;
	private final int DEFAULT_NRF_FW_ACTSECT_SAVESIZE = 4;
	
	
	// Expected auto update config ID bytes
	private final int AU_VALID_CFG_ID3_VALUE = 0x01;
	private final int AU_VALID_CFG_ID2_VALUE = 0x11;
	private final int AU_VALID_CFG_ID1_VALUE = 0x30;
	private final int AU_VALID_CFG_ID0_VALUE = 0x77;
    private final int DEFAULT_AUX_PRE0_5_18_CHIP_TYPE = 0x44;   // Default aux chip type for versions before 0.5.18
    /**
     * 0x04000000 is 67,108,864.
     */
    private final int DEFAULT_AUX_PRE0_5_18_CHIP_SIZE = 0x04000000;
	 	    
    private final String NRF_UPDATE_DEFAULT_TARGET_WORKDIR = "/tmp/gfdir";
    /**
     * 800 * 0x800 = 800 * 2048 = 1,638,400.
     */
    private final int MAX_NRF_DOWNLOAD_SIZE = 800*0x800; 
	
	// EEPROM addresses
	private final int	EE_Online_Poll_Options  = 0x98;
	private final int	EE_Online_Poll_Interval = 0x99;
	private final int	EE_Online_Ping_Interval_LSB = 0x9b;
	private final int	EE_Online_Ping_Interval_MSB = 0x8b;
	private final int	EE_Code_k                    = 0x530;
	private final int	EE_InetAddr_k               = 0x3F8;
	private final int	EE_ATypeSeqPtr_Online       = 0x5F0;
	private final int	EE_Sequence_9_pos_1         = 0x5E0; 
	/**
	 * The sequence 9 positions are consecutive bytes, 0x5E0 to 0x5E2.
	 */
	private final int	EE_Sequence_9_pos_2         = 0x5E1;
	private final int	EE_Sequence_9_pos_3         = 0x5E2;
	private final int	EE_Protocol_k               = 0x55D;
	private final int	EE_NoOfConnectionAttempts_k	= 0x575;
	private final int	EE_ConnectionType_k          = 0x58D;
	
	
	private final int   EE_DSP_ManyFunctions_2		= 0x0800;
	private final int   EE_Scap_Attempt_Ctr			= 0x5D;
	
	private final int	EE_DSP_Boot_Options				= 0xF8;
	
	private final int	EE_Log_ManyFunctions    		= 0x74;
	private final int	EE_Log_Temp_Disable    			= 0x75;
	private final int	EE_Log_Head_Record_Ptr_Index_Legacy  = 0x76;
	private final int	EE_Log_Head_Record_Ptr_Array_Legacy  = 0x77;
	private final int	EE_Log_Tail_Record_Ptr_Index_Legacy  = 0x80;
	private final int	EE_Log_Tail_Record_Ptr_Array_Legacy  = 0x81;
	private final int	EE_Log_Ptr_Valid_ID			 = 0x0118;
	/**
	 * Same address as EE_Log_Ptr_Valid_ID. The four ID bytes run ID3 to ID0 over 0x0118..0x011b.
	 */
	private final int	EE_Log_Ptr_Valid_ID3         = 0x0118;
	private final int	EE_Log_Ptr_Valid_ID2         = 0x0119;
	private final int	EE_Log_Ptr_Valid_ID1         = 0x011a;
	private final int	EE_Log_Ptr_Valid_ID0         = 0x011b;
	private final int	EE_Log_Head_Record_Ptr_Index_Mfg = 0x011c;
	private final int	EE_Log_Head_Record_Ptr_Array_Mfg = 0x011d;
	private final int	EE_Log_Tail_Record_Ptr_Index_Mfg = 0x0126;
	private final int	EE_Log_Tail_Record_Ptr_Array_Mfg = 0x0127;
	private final int	EE_HoursBetweenTestAlarms        = 0xB5;
	
	private final int	EE_Many_Functions_3             = 0xF0;
	private final int 	EE_DSP_SW_Version				= 0xF4;	
	
	private final int SEQUENCETYPE_NONE                    = 0;
	private final int SEQUENCETYPE_k						 = 22;
	private final int SEQUENCETYPE_h						 = 21;
	private final int PROTOCOL_IPACS						= 0x80;
	private final int PROTOCOL_SCAIP						= 0x81;
	
	
	private final int EE_ATypeSeqPtr_Medical        = 0x5EA;
	private final int EE_ATypeSeqPtr_Test           = 0x5F4;
	private final int EE_Sequences                  = 0x590;
	private final int EE_InetAddr                   = 0x278;
	private final int EE_TeleNo                     = 0x210;
	/**
	 * Codes take 8 bytes per slot: 0x488 + 20 * 8 = 0x528 (EE_Code_h) and 0x488 + 21 * 8 = 0x530
	 * (EE_Code_k). Moving this base without moving those two breaks the match.
	 */
	private final int EE_Codes                      = 0x488;
    /**
     * Protocols take one byte per slot: 0x548 + 20 = 0x55C (EE_Protocol_h) and 0x548 + 21 = 0x55D
     * (EE_Protocol_k).
     */
    private final int EE_Protocols                  = 0x548;
    private final int EE_GSM_APN                    = 0x608;
	
	private final int EE_InetAddr_h                 = 0x3C8;
	private final int EE_Code_h                     = 0x528;
	private final int EE_Protocol_h                 = 0x55C;
	private final int EE_NoOfConnectionAttempts_h	= 0x574;
	private final int EE_ConnectionType_h           = 0x58C;
	private final int EE_Sequence_8             	= 0x5D6;
	/**
	 * Same address as EE_Sequence_8, so position 1 is the first byte of that sequence.
	 */
	private final int EE_Sequence_8_pos_1           = 0x5D6;
	
	private final int EE_ATypeSeqPtr_Online_Ping	= 0x5F7;   
	private final int EE_TimeToNewCallIP         	= 0x48;
	private final int EE_SCAIP_ManyFunctions    	= 0x4D;
	private final int EE_Protocol_a              	= 0x555;
	private final int EE_Protocol_n              	= 0x55E;
	private final int EE_Protocol_v              	= 0x55F;
	
    //-------------------------------------------------------------------------------------------------------------
    // Extended Configuration Area
    // -----------------------------
    // Defines for configuration data structures.  These specify where the
    // configuration data structure starts.
    //-------------------------------------------------------------------------------------------------------------
    private final int EE_ATypeSeqPtr_Medical_Ext_Cfg              = 0x1434;
    private final int EE_ATypeSeqPtr_Test_Ext_Cfg                 = 0x14f8;
    private final int EE_Sequences_Ext_Cfg                        = 0x2471;
    private final int EE_InetAddr_Ext_Cfg                         = 0x1b8e;
    private final int EE_TeleNo_Ext_Cfg                           = 0x1a5e;
    private final int EE_Codes_Ext_Cfg                            = 0x210e;
    private final int EE_Protocols_Ext_Cfg                        = 0x239e;
    private final int EE_GSM_APN_Ext_Cfg                          = 0x2579;
    																			
    /**
     * 80 bytes cover offsets 0 to 79, from the mode byte through the nRF area control byte at
     * offset 51 and beyond.
     */
    private final int AU_AREA_SIZE                  =80;
    
    
     
	/**
	 * The AU area runs AU_AREA_SIZE bytes from here, 0x0180 to 0x01CF. The mode byte is the first
	 * byte of the area, so EE_AU_MODE has the same address.
	 */
	private final int EE_AU_FIRST_ADRESS		 = 0x0180;
	 private final int EE_AU_MODE                  = 0x0180;
	 private final int EE_AU_VALID_CFG_ID3         = 0x0185;
	 private final int EE_AU_VALID_CFG_ID2         = 0x0186;
	 private final int EE_AU_VALID_CFG_ID1         = 0x0187;
	 private final int EE_AU_VALID_CFG_ID0         = 0x0188;
	 private final int EE_AU_NEXT_SECTOR	       = 0x018e;
	  
	 private final int EE_AU_RESULT_REPORT_MODE    = 0x0192;
	 private final int EE_AU_UPDATE_TYPE           = 0x0193;
	 private final int EE_AU_RESULT_CODE           = 0x0194;
	 private final int EE_AU_ID_INFO_HWTYPE_MSB    = 0x01a5;
	 private final int EE_AU_ID_INFO_HWTYPE_LSB    = 0x01a6;
	 private final int EE_AU_ID_INFO_SWTYPE_MSB    = 0x01a7;
	 private final int EE_AU_ID_INFO_SWTYPE_LSB    = 0x01a8;
	 private final int EE_AU_ID_INFO_VER_HH        = 0x01a9;
	 private final int EE_AU_OLD_VER_HH            = 0x01ae;
	 private final int EE_AU_SEED                  = 0x01b1;
	 private final int EE_AU_ATTEMPT_CTR           = 0x01b2;
	 
	 // Offsets of the AU fields relative to EE_AU_FIRST_ADRESS
	 private final int PTR_AU_MODE                 = 0;
	 /**
	  * Each PTR_AU_ offset equals its EE_AU_ address minus EE_AU_FIRST_ADRESS, e.g. 0x018e -
	  * 0x0180 = 14 and 0x01b2 - 0x0180 = 50. A change to either list must be mirrored in the
	  * other, and every offset must stay below AU_AREA_SIZE (80).
	  */
	 private final int PTR_AU_VALID_CFG_ID3        = 5;
	 private final int PTR_AU_VALID_CFG_ID2        = 6;
	 private final int PTR_AU_VALID_CFG_ID1        = 7;
	 private final int PTR_AU_VALID_CFG_ID0        = 8;
	 private final int PTR_AU_NEXT_SECTOR          = 14;
	 private final int PTR_AU_RESULT_REPORT_MODE   = 18;
	 private final int PTR_AU_UPDATE_TYPE          = 19;
	 private final int PTR_AU_RESULT_CODE          = 20;
	 private final int PTR_AU_ID_INFO_HWTYPE_MSB   = 37;
	 private final int PTR_AU_ID_INFO_HWTYPE_LSB   = 38;
	 private final int PTR_AU_ID_INFO_SWTYPE_MSB   = 39;
	 private final int PTR_AU_ID_INFO_SWTYPE_LSB   = 40;
	 private final int PTR_AU_ID_INFO_VER_HH       = 41;
	 private final int PTR_AU_OLD_VER_HH           = 46;
	 private final int PTR_AU_SEED                 = 49;
	 private final int PTR_AU_ATTEMPT_CTR          = 50;
	 /**
	  * Offset 51 comes right after the attempt counter at 50. It has no EE_AU_ address constant;
	  * in the same layout it would be 0x01b3.
	  */
	 private final int PTR_AU_NRF_FW_AREA_CTRL     = 51;
	 
	 // CFLASH area
	 private final int CFLASH_AREA_SIZE            = 43;
	 private final int CFLASH_FIRST_ADRESS         = 0;
	 /**
	  * CFLASH ID bytes are listed ID3 to ID0, like the config ID. The CFLASH area is
	  * CFLASH_AREA_SIZE (43) bytes starting at CFLASH_FIRST_ADRESS (0).
	  */
	 private final int AU_VALID_CFLASH_ID3_VALUE   = 152;
	 private final int AU_VALID_CFLASH_ID2_VALUE   = 4;
	 private final int AU_VALID_CFLASH_ID1_VALUE   = 18;
	 private final int AU_VALID_CFLASH_ID0_VALUE   = 150;
	 private final int AU_HW_CH_CODE2_VALUE        = 103;
	 private final int AU_HW_CH_CODE1_VALUE        = 17;
	 private final int AU_HW_CH_CODE0_VALUE        = 19;
	 private final int AU_SW_CH_CODE2_VALUE        = 101;
	 private final int AU_SW_CH_CODE1_VALUE        = 16;
	 private final int AU_SW_CH_CODE0_VALUE        = 3;
	 
	 // AU results
	 private final int	AU_RES_NONE	= 0;	
	 private final int	AU_RES_UPDATE_TERMINATED_OK 	= 1;   
	 private final int	AU_RES_INTERRUPTED_BY_RESET 	= 2; 
	 private final int	AU_RES_INTERRUPTED_BY_USER  	= 3; 
	 private final int	AU_RES_NO_MORE_DIALS		    = 4; 
	 private final int	AU_RES_INVALID_CFG_ID_TT	    = 5;
	 
	 // BIOS update related errors
	 private final int	AU_RES_BIOS_UPDATE_FATAL_ERROR = 20;  
	 private final int	AU_RES_BIOS_WRONG_CSUM	       =   21; 
	 private final int	AU_RES_BIOS_WRONG_CSUM16       =   22; 
	 private final int	AU_RES_BIOS_NON_AU_FW_DETECTED =   23; 
	 private final int	AU_RES_BIOS_GETINFO_ERR 	   =   24;  
	 private final int	AU_RES_BIOS_HW_CH_NOT_ALLOWED  =   25;
	 private final int	AU_RES_BIOS_SW_CH_NOT_ALLOWED  =   26;     
	 private final int	AU_RES_FLAG_FAILURE            =   30;
	 private final int	AU_RES_BIOS_SHADOW_WRITE_FAILED=   31;  
	 private final int	AU_RES_BIOS_SHADOW_SWAP_FAILED =   32;     
	 private final int	AU_RES_BIOS_MAIN_WRITE_FAILED  =   33;     
	 private final int	AU_RES_BIOS_MAIN_SWAP_FAILED   =   34;     
	 private final int	AU_RES_BIOS_APP_WRITE_FAILED   =   35;    
	 private final int	AU_RES_BIOS_CSUM16_MATCH_FAILED =   36;  
	 
	 private final int AU_RES_INVALID_CFG_ID_ONLINE       =   40;
	 private final int AU_RES_INVALID_MODE_ONLINE         =   41;
	 private final int AU_RES_NO_MORE_ATTEMPTS            =   42;
	 private final int AU_RES_INVALID_SEQUENCE_ONLINE     =   43;
	 private final int AU_RES_INVALID_ONLINE_SESSION_MODE =   44;
	 
	 private final int AU_RES_INVALID_TELEPROG_MODE       =   50;
	 private final int AU_RES_MISSING_SPEC_TELEPROG       =   51; 
	 private final int	AU_RES_TELEPROGRAMMING_FAILED     =   52;
	 
	 private final int AU_RES_INVALID_FW_UPDATE_MODE      =   60;
	 private final int AU_RES_MISSING_SPEC_FW_UPDATE		=   61; 
	 private final int AU_RES_FW_UPDATE_PROG_ERR			=   62; 
	 private final int AU_RES_MISSING_GEN_FW_UPDATE		=   63; 
	 
	 private final int AU_RES_NON_AU_FW_DETECTED			=   64; 
	 private final int AU_RES_NO_NEWER_FW_FOUND			=   65; 
	 private final int AU_RES_LOST_TARGETED_FW			=   66; 
	 private final int AU_RES_TARGETED_FW_CHANGED			=   67;
	   
	 private final int AU_RES_UNSUPPORTED_CHIP_TYPE		=   68;	 
	 private final int AU_RES_UNSUPPORTED_HW_TYPE			=   69;
	 
	 private final int AU_RES_ONLINE_START_FAILED         =   70;
	 private final int AU_RES_ONLINE_PROCESS_FAILED       =   71;
	 
	 // AUX processor fw update related errors
	 private final int AU_RES_AUX_INIT_CSUM_CALC_FAILED	=   72;
	 private final int AU_RES_AUX_CSUM_CALC_TIMEOUT		=   73;
	 private final int AU_RES_AUX_CSUM_MATCH_FAILED 		=   74;
	 private final int AU_RES_AUX_HW_WPROT_FAILED			=   75;
	 private final int AU_RES_AUX_BOOT_SWAP_FAILED		=   76;
	 private final int AU_RES_AUX_UPDATE_REPORT_FAILED	=   77;
	 
	 private final int	AU_RES_TARGET_NOT_UPDATED		    =	90;
	 private final int AU_RES_CH1_KEEP_ALIVE_FAILED       =   91;

	 
	 // nRF fw update related errors
	 private final int AU_RES_NRF_INIT_CSUM_CALC_FAILED	      =   100;
	 private final int AU_RES_NRF_CSUM_CALC_TIMEOUT		      =   101;
	 private final int AU_RES_NRF_CSUM_MATCH_FAILED 		      =   102;
	 private final int AU_RES_NRF_UPDATE_FAILED 		      =   102;
	 
	 private final int AU_RES_NRF_UPDATE_REPORT_FAILED	      =   103;
	 private final int AU_RES_NRF_BOOT_PROG_FAILED	          =   104;
	 private final int AU_RES_NRF_SDEV_PROG_FAILED	          =   105;
	 private final int AU_RES_NRF_APP_PROG_FAILED	          =   106;
	 
	 
	 // File handler / binary file errors.
	 private final int AU_RES_FH_UNPACK_FAILED	      		  =   110;
	 private final int AU_RES_FH_VALIDATION_FAILED			  =   111;
	 
	 // AUD mode definitions
	  private final int	AU_MODE_IDLE                        =  0x00;
	  private final int	AU_MODE_PROCESS_ONLINE_SESSION      =  0x04;
	  
	  private final int	AU_MODE_ISSUE_RESET                 =  0x06  ;
	  private final int	AU_MODE_WAITING_FOR_RESET           =  0x07	  ;
	  private final int	AU_MODE_UPDATE_REPORT               =  0x08	  ;
	  private final int AU_MODE_UNDEFINED                   =  0xFF;
	  
	  
	 
	 // Result report mode definitions
	  private final int	AU_RESULT_REPORT_MODE_ONLINE_POLL    = 1;
	  private final int	AU_RESULT_REPORT_MODE_TEST_ALARM    = 2;
	  private final int	AU_RESULT_REPORT_MODE_ONLINE_UPDATE = 3;
	 
	  //AUD autoupdate types
	  private final int 	AUD_UPDATE_TYPE_NONE = 0;
	  private final int 	AUD_UPDATE_TYPE_MAIN_FW = 0x01;
	  private final int 	AUD_UPDATE_TYPE_AUX_FW = 0x02;
	  private final int 	AUD_UPDATE_TYPE_TELEPROG = 0x03;
	  private final int 	AUD_UPDATE_TYPE_LOG_TRANSFER = 0x04;
	private final int 	AUD_UPDATE_TYPE_SPECIAL_ACTION = 0x05;
	private final int 	AUD_UPDATE_TYPE_REDIR           = 0x06;
      private final int 	AUD_UPDATE_TYPE_NRF_FW = 0x07;
      
	  // Firmware update modes
	  private final int FW_UPDATE_MODE_NONE							= 0x00;
	  private final int FW_UPDATE_MODE_ALWAYS							= 0x01;
	  private final int FW_UPDATE_MODE_UPGRADE						= 0x02;
	  private final int	FW_UPDATE_MODE_DOWNGRADE					= 0x03;
	  private final int FW_UPDATE_MODE_FORCED						= 0x04;


	/**
	 * 524288 = 512 KiB, which is 4096 sectors of AU_FW_UPDATE_SECTOR_SIZE (128).
	 */
	private final int MAIN_FW_BUFF_SIZE = 524288;
	private byte mainFwBuff[];
	

	private final int	BINFO_ADDR					  = 0x0190;
	private final int   APPINFO_ADDR					  = 0x1000;
	private final int   AUX_DEFAULT_HW_TYPE			  = 0x1001;
	private final int   AUX_DEFAULT_SW_TYPE			  = 0x1001;
	
	private final int	CSUM_CALC_TIMEOUT				  = 15;
	
	private final int	DSP_PWR_UP_TIMEOUT				  = 45;
	private final int	NRF_PROG_TIMEOUT				  = 30;

	
	// Assigned at construction
	private final int[][] targetWriteInfo;

	private final int[][] targetHWSupportList;
	
	/**
	 * Despite the constant-style names, these are per-instance values set by the constructor. They
	 * are not compile-time constants and may differ between instances.
	 */
	private final int	ONLINE_POLL_INTERVAL_MODE1_RELOAD;
	private final int	ONLINE_POLL_INTERVAL_MODE2_RELOAD;
	private final int	MIN_MAIN_VERSION_SPEC_ACT2;
	

	
	// auto update log output
	private  BufferedWriter audLogStream; 
	/**
	 * Logging starts disabled at level 0. audLogStream has no initialiser, so it is null until
	 * assigned.
	 */
	private boolean  audLoggingEnabled = false;
	private int      audLoggingLevel = 0;
	private File audLoggingFile;
	private String audLogFilename;

	
	
	
	
	private IpacsTransmissionControlLayer ipacsTcl1;
	private IpacsTransmissionControlLayer ipacsTcl2;

	private IpacsFileHandler fileHandler;
	private IpacsAudTargetQualification qualificationHandler;
	
	/**
	 * Created at field initialisation, so both target infos and qualInfo are non-null before any
	 * session runs.
	 */
	private IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo();
	private IpacsProtocolConstants.TargetInfo ch2Info = new IpacsProtocolConstants.TargetInfo();
	private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();
	
	
	private int pos;
	private int socketNo;
	private InetAddress clientAdress;
	private int clientPort;
	private IpacsLogger logger;
	private IpacsServerParameters params;
	private IpacsITWHandler itwHandler;
	
	
	private int postProcessingEventType;

	
	private IpacsPacketInterface packetInterface;
	
	
	/**
	 * Both flags start false.
	 */
	private boolean active = false;
	private boolean sessionRunning= false;
	
	private IpacsMessageBuffer txBuffer;

	private boolean auxFwUpdateIsCellular = false;
  private boolean auxFwUpdateIsCellularNative = false;
	private boolean nrfFwUpdateIsCellular = false;
  private boolean nrfFwUpdateIsCellularNative = false;
	private File auxFwFile;
	private FileInputStream auxFwStream;
	private BufferedInputStream auxFwBufferedStream;
	private int auxFwFileSize;

	private File nrfFwFile;
	private FileInputStream nrfFwStream;
	private BufferedInputStream nrfFwBufferedStream;
	private int nrfFwFileSize;
	private BufferedOutputStream binaryOutputBufferedStream;
	private BufferedInputStream binaryInputBufferedStream;
	
	// Session timers
	private int sTimer1;
	/**
	 * Each session timer count has its own flag. The counts default to 0 and the flags to false
	 * until assigned.
	 */
	private boolean sTimer1Flag;
	private int sDurationTimer;
	private boolean sDurationTimerFlag;
	
	/**
	 * A javax.swing.Timer delivers its ticks to its ActionListeners on the Swing event dispatch
	 * thread, not on the thread that started it.
	 */
	private Timer timer;

}
