package velriLin;

import static velriLin.IpacsProtocolRoutines.btoi;
import static velriLin.IpacsProtocolRoutines.btoiBuff;
import static velriLin.IpacsProtocolRoutines.btoiBuffSigned;
import static velriLin.IpacsProtocolRoutines.btolBuff;
import static velriLin.IpacsProtocolRoutines.bytesToHex;
import static velriLin.IpacsProtocolRoutines.intToHex;
import static velriLin.IpacsProtocolRoutines.itobBuff;
import static velriLin.IpacsProtocolRoutines.verToString;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import javax.swing.Timer;

/**
 * IPACS Auto Updater class.
 *
 * Listens for ActionEvents and holds the auto-update constants, EEPROM layout and per-session
 * state. The constants are instance finals with constant initialisers, so the compiler inlines
 * their values, yet each instance still carries its own copy of every field.
 *
 * Drives one auto-update session against a target as a state machine. The run order is
 * identification, log transfer, special action, main, Aux and nRF firmware, Teleprog and
 * redirection.
 *
 * Carries the session data of one target (channel 1 info, qualification info, client address) and
 * runs special actions and redirection over a transmission control layer.
 *
 * Each target step returns 0 on success, 1 on a reported or local error, 2 when the target lacks
 * the feature or is a legacy node, and 4 when it does not answer. Results are written into reInt
 * and reString holders, which keep their old values when a step fails.
 *
 * Drives memory reads, writes, checksum and FF calculations in a remote node over
 * IpacsTransmissionControlLayer, and parses the main firmware file. Target helpers return 0 on
 * success, 1 on general failure, 2 for a legacy node or unsupported command, 3 when not logged on
 * and 4 when the target does not respond.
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
	//Firmware memory buffer
	private byte mainFwBuff[];
	

	private final int	BINFO_ADDR					  = 0x0190;
	private final int   APPINFO_ADDR					  = 0x1000;
	private final int   AUX_DEFAULT_HW_TYPE			  = 0x1001;
	private final int   AUX_DEFAULT_SW_TYPE			  = 0x1001;
	
	private final int	CSUM_CALC_TIMEOUT				  = 15;
	
	private final int	DSP_PWR_UP_TIMEOUT				  = 45;
	private final int	NRF_PROG_TIMEOUT				  = 30;

	
	// Assigned at construction
	//Data Flash chip info, looked up by chip type. Column 2: sector erase size, column 3: sub sector erase size.
	/**
	 * Rows are looked up by chip type through scanInfoTable, and column 2 holds the sector erase
	 * size.
	 */
	private final int[][] targetWriteInfo;

	//HW support list, looked up by HW type. Column 1: sectors for firmware, column 3: max code buffer size / 256,
	//column 4: HW base.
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
	
	//module data
	/**
	 * Channel info kept for the life of the updater. readGeneralInfo writes into it directly,
	 * besides filling the tInfo passed in.
	 * Created at field initialisation, so both target infos and qualInfo are non-null before any
	 * session runs.
	 */
	private IpacsProtocolConstants.TargetInfo ch1Info = new IpacsProtocolConstants.TargetInfo();
	private IpacsProtocolConstants.TargetInfo ch2Info = new IpacsProtocolConstants.TargetInfo();
	private IpacsProtocolConstants.QualInfo qualInfo = new IpacsProtocolConstants.QualInfo();
	
	
	//AUD mode initializing process varialbles
	private int pos;
	private int socketNo;
	private InetAddress clientAdress;
	private int clientPort;
	private IpacsLogger logger;
	private IpacsServerParameters params;
	private IpacsITWHandler itwHandler;
	
	
	/**
	 * Compared with alarm type values to choose the reporting mode byte in the AUD record.
	 */
	private int postProcessingEventType;

	
	private IpacsPacketInterface packetInterface;
	
	
	/**
	 * Both flags start false.
	 */
	private boolean active = false;
	/**
	 * Checked before every state step. Clearing it ends the update with result 1.
	 * Checked on every state machine step. Once it is false, processSpecialAction stops and
	 * returns 1.
	 * The chunked read and write loops test this before each block; clearing it stops them and
	 * makes them return 1.
	 */
	private volatile boolean sessionRunning= false;
	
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
	 * Read in CHK_CSUM_CALC, where false means the 15 s checksum timer has run out.
	 */
	private volatile boolean sTimer1Flag;
	private int sDurationTimer;
	private boolean sDurationTimerFlag;
	
	/**
	 * A javax.swing.Timer delivers its ticks to its ActionListeners on the Swing event dispatch
	 * thread, not on the thread that started it.
	 */
	private Timer timer;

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
        mainFwBuff = new byte[MAIN_FW_BUFF_SIZE];
        audLoggingEnabled = false;
        targetWriteInfo = new int[][] {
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
        targetHWSupportList = new int[][] {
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
                {0x0801, 0x0400, 0x0004, 0x0200, 1},
                {0x0901, 0x0400, 0x0004, 0x0200, 1},
                {0x0a01, 0x0400, 0x0004, 0x0200, 1},
                {0x0b01, 0x1000, 0x0004, 0x0800, 2}
        };

        ONLINE_POLL_INTERVAL_MODE1_RELOAD = 360;
        ONLINE_POLL_INTERVAL_MODE2_RELOAD = 10;

        MIN_MAIN_VERSION_SPEC_ACT2 = 0x040c;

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
    public synchronized void actionPerformed(ActionEvent ae ) // ActionEvent from timer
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
    private synchronized void sTimer1Set( int time )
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
    private synchronized int sTimer1Get()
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
    private synchronized void sDurationTimerSet( int time )
    {
        sDurationTimerFlag = false;
        sDurationTimer = time;
        sDurationTimerFlag = true;
    }

//--------------------------------------------------------------------------
// sDurationTimerGet
//--------------------------------------------------------------------------
    private synchronized int sDurationTimerGet()
    {
        // Reading the duration also resumes counting, even if it had not been started.
        sDurationTimerFlag = false;
        int time = sDurationTimer;
        sDurationTimerFlag = true;
        return time;
    }
	// States of the AUD session
	/**
	 * Declaration order is not run order. Each state first assigns its default successor and then
	 * overrides it.
	 */
	private enum AUD_STATE {
		INIT,
		CH1_IDENTIFICATION,
		QUALIFICATION,
		PREPARE_MAIN_FW_UPDATE,
		PREPARE_AUX_FW_UPDATE,
		PREPARE_AUX_FW_UPDATE_STEP2,
		PREPARE_NRF_FW_UPDATE,
		PREPARE_NRF_FW_UPDATE_STEP2,
		CHK_DSP_POWER_STATUS,
		WAIT_FOR_DSP_POWER,
		PREPARE_TELEPROG,
		PREPARE_REDIRECTION,
		PREPARE_LOG_TRANSFER,
		PREPARE_SPECIAL_ACTION,
		DONE,
		ERROR
	}

	/**
	 * Runs states until DONE or ERROR clears sessionRunning; these are the only states here that
	 * clear it. Returns 0 for results 0 and 5, 4 for 4, and 1 otherwise. If sessionRunning is
	 * false on entry, no state runs and 1 is returned.
	 */
	private int processIpacsAudSession() {
		int result = RES_ERROR;
		// Counts special action attempts, capped at 12.
		int specialActionGuard = 0;
		// bootControl output; element 0 carries the power status.
		int[] bootStat = new int[2];

		AUD_STATE audState = AUD_STATE.INIT;
		// This is the state to resume after the power check. It is only meaningful once a native
		// cellular branch has set it.
		AUD_STATE audNextState = AUD_STATE.ERROR;

		// Mode setting, logon and boot control go through this alias of ipacsTcl1.
		IpacsTransmissionControlLayer ipacsTcl = ipacsTcl1;
		
		while (sessionRunning) {
			switch (audState) {
			case INIT:
				audState = AUD_STATE.DONE;

				// next state
				audState = AUD_STATE.CH1_IDENTIFICATION;
				break;
			case CH1_IDENTIFICATION:
				audState = AUD_STATE.ERROR;

				// extended interruption mode for this event type
				int interruptMode = 2;
		        // For this event type the mode becomes 2 | 0xc = 0xe.
		        if (this.postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[13])
		        		interruptMode |= 0xc;

		        // mode setting
		        result = targetSessionControl(ipacsTcl, 52, interruptMode);
				if (result != RES_OK)
					log(0, "Interruption mode setting failed! Bailing out.");

				// logon
		        if (result == RES_OK)
		        {
					result = authLogon(ipacsTcl, IpacsProtocolConstants.AUTH_LOGON_PASS[7], /*Level*/ 0x7);
					if (result != RES_OK)
						log(0, "Log on to target failed! Bailing out.");
		        }
				
		        // identify target
		        if (result == RES_OK)
		        {
					// The first read supplies serialNo, which names the target log file below, so
					// it must come before logging starts.
					result = readGeneralInfo(ipacsTcl1, ch1Info, INFO_REQ_LVL0);
					if (result != RES_OK)
						log(0, "General info read failed! Bailing out.");
		        }
		        
		        // start target specific logging
		        if (result == RES_OK && params.audTargetLogEnable)
		        {
		        	audLogFilename = ch1Info.serialNo + ".txt";
		        	boolean logResult = startAudLogging(new File(params.audFilesParentDir, "target-aud-logs"), audLogFilename, params.audTargetLogLevel);
		        	if (logResult == false)
		        	{
						log(0, "Starting target specific AUD logging failed! Bailing out.");
						result = RES_ERROR;
		        	}
		        }
		        
				// On success, identification goes straight to log transfer; the firmware steps run
				// only after the special action.
				if (result == RES_OK)
				{
					// pass the event type on to the target info before reading it
					this.ch1Info.currentEventType = this.postProcessingEventType;
			        
					result = readGeneralInfo(ipacsTcl1, ch1Info, INFO_REQ_LVL2);
					if (result == RES_OK) {
						if (ch1Info.hwType == 0x0b01)
							ch1Info.hwBaseRL78 = true;
					}
					else {
						log(0, "General info read failed! Bailing out.");
					}
				}

				// next state
				if (result == RES_OK)
					audState = AUD_STATE.PREPARE_LOG_TRANSFER;
				break;
			case PREPARE_MAIN_FW_UPDATE:
				audState = AUD_STATE.PREPARE_AUX_FW_UPDATE;

				if (this.params.enableAudFWUpdate)
				{
					log(0, "Checking for Main FW update...");
					
					// A qualResult of 1 is an error and 0 means perform the step. Any other value
					// skips the step and keeps the default successor set above.
					int qualResult = qualificationHandler.targetQualification(0, this.ch1Info, this.qualInfo);
					if (qualResult == 1) {
						log(0, "Qualification for main FW failed! Bailing out.");
						audState = AUD_STATE.ERROR;
					}
					else if (qualResult == 0) {
						audState = AUD_STATE.PREPARE_MAIN_FW_UPDATE;
					}

					if (audState == AUD_STATE.PREPARE_MAIN_FW_UPDATE) {
						result = processMainFWUpdate(ipacsTcl1);
						// Result 5 ends the session as DONE and skips the remaining steps; the
						// final mapping still reports it as 0.
						if (result == RES_OK_UPDATE)
							audState = AUD_STATE.DONE;
						else if (result == RES_OK)
							audState = AUD_STATE.PREPARE_AUX_FW_UPDATE;
						else
							audState = AUD_STATE.ERROR;
					}
				}
				break;
			case PREPARE_AUX_FW_UPDATE:
				audState = AUD_STATE.PREPARE_NRF_FW_UPDATE;

				if (this.params.enableAudAuxFWUpdate)
				{
					log(0, "Checking for Aux FW update...");
					
					int qualResult = qualificationHandler.targetQualification(1, this.ch1Info, this.qualInfo);
					if (qualResult == 1) {
						log(0, "Qualification for Aux FW failed! Bailing out.");
						audState = AUD_STATE.ERROR;
					}
					else if (qualResult == 0) {
						audState = AUD_STATE.PREPARE_AUX_FW_UPDATE;
					}
	
					if (audState == AUD_STATE.PREPARE_AUX_FW_UPDATE) {
						// From here on, any path that reaches neither step 2 nor the power check
						// leaves the state at PREPARE_TELEPROG. A blocked or skipped Aux update
						// therefore also passes over the nRF state. A failed connectSlave goes to
						// ERROR instead.
						audState = AUD_STATE.PREPARE_TELEPROG;
						// Per the log texts, embeddedVoiceSessionFlags bit 0x4 marks a VoIP
						// processor and callType bit 0x1 an incoming cellular call.
						if ((this.ch1Info.embeddedVoiceSessionFlags & 4) > 0) {
							
							// cellular update over Aux VoIP processor available?
							if (((this.ch1Info.callType & 1) != 0) && params.auxCellularUpdateAllowed) {
								this.auxFwUpdateIsCellular = true;
								log(0, "Note: Aux FW update will take place over the cellular interface.");
								// The update is native unless hwType is 2561 and callType lacks
								// bit 0x8.
								if (ch1Info.hwType != 2561 || ((ch1Info.hwType == 2561 && (this.ch1Info.callType & 8) != 0))) {
									this.auxFwUpdateIsCellularNative = true;
									log(0, "Note: Aux FW update will take place over the native cellular interface.");
								}
							}

							// block auxFW update if call type is cellular and no cellular update is allowed
							if (((this.ch1Info.callType & 1) != 0) && (this.auxFwUpdateIsCellular == false)) {
								log(0, "Target contains VoIP processor but incoming call is via the cellular interface and cellular update is disabled. Skipping Aux FW update.");
								// This break leaves the switch with the state still
								// PREPARE_TELEPROG and result unchanged.
								break;
							}
							
							// next state (connect to Aux VoIP)
							audState = AUD_STATE.ERROR;
							
					        // create and init new virtual TCL for VoIP
							ipacsTcl2 = new IpacsTransmissionControlLayer(this.logger,
								    "AutoUpdater[" + this.pos + "]: ",
									1,
									0, 
									this.ch1Info.auxChannel, 
									this.pos,
									this.clientAdress,
									this.clientPort,
									this.txBuffer,
									this.socketNo,
									this.packetInterface,
									this.ipacsTcl1,
									/*is native calling*/ auxFwUpdateIsCellularNative);
							
							if (!auxFwUpdateIsCellularNative) {
								log(0, "Attempting to connect to Aux VoIP processor on channel: " + ch1Info.auxChannel);
								result = this.connectSlave(ipacsTcl2, this.clientAdress);
								if (result == RES_OK) {
									audState = AUD_STATE.PREPARE_AUX_FW_UPDATE_STEP2;
								}
							}
							else {
								// Native cellular updates connect no slave. The Aux processor is
								// checked and powered through ipacsTcl1 first, and the power
								// states resume at audNextState, so audNextState must be set
								// before entering CHK_DSP_POWER_STATUS.
								audNextState = AUD_STATE.PREPARE_AUX_FW_UPDATE_STEP2;
								audState = AUD_STATE.CHK_DSP_POWER_STATUS;
							}
						}
						else {
							log(0, "Target contains no VoIP processor. Skipping Aux FW update.");
						}
					}
				}

				break;
			case PREPARE_AUX_FW_UPDATE_STEP2:
				audState = AUD_STATE.PREPARE_NRF_FW_UPDATE;

				// find out Aux firmware version
				result = this.readGeneralInfo(ipacsTcl2, ch2Info, INFO_REQ_LVL1);
				if (result == RES_OK) {
					ch2Info.legacyNode = false;
			        
					// For a ch1 hwType of 2561, a reported 4097 is replaced by 4098 before any
					// version check or update uses ch2Info.
					if (ch1Info.hwType == 2561 &&
							(ch2Info.hwType == AUX_DEFAULT_HW_TYPE || ch2Info.swType == AUX_DEFAULT_SW_TYPE)) {
						log(0, "Note: Target is Careline 4G with incorrect VoIP hardware/software types. Emulating the correct info.");
						ch2Info.hwType = 4098;
						ch2Info.swType = 4098;
					}
					
					String infoText = "HW type: " + ch2Info.hwType;
					infoText += " SW type: " + ch2Info.swType;
					// The version holds three bytes, most significant first; 0x00010F is logged as
					// "0.1.15".
					int byte1 = (ch2Info.version >> 16) & 0xff;
					infoText += " SW ver: " + byte1 + ".";
					byte1 = (ch2Info.version >> 8) & 0xff;
					infoText += byte1 + ".";
					byte1 = (ch2Info.version) & 0xff;
					infoText += byte1;
					log(0, "VoIP processor hardware and software info: " + infoText);
				}
				else {
					// A failed info read is not an error. The node is taken as legacy with version
					// 0, so a native cellular update then fails the minimum check below.
					log(0, "Info request failed. SW is probably pre 0.1.15. Using default values.");
					ch2Info.legacyNode = true;
					ch2Info.hwType = AUX_DEFAULT_HW_TYPE;
					ch2Info.swType = AUX_DEFAULT_SW_TYPE;
					ch2Info.version = 0;
					result = RES_OK;
				}
				
				// ch2Info takes its serial number from the main channel.
				ch2Info.serialNo = ch1Info.serialNo;
					
				// check min aux versions for native cellular firmware update
				if ((result == RES_OK) && this.auxFwUpdateIsCellularNative) {
					// A result of 1 here skips the update without going to ERROR. The state stays
					// at PREPARE_NRF_FW_UPDATE and result stays 1 unless a later step overwrites
					// it.
					if (ch2Info.version < MIN_CELLULAR_NATIVE_UPDATEABLE_AUX_VERSION) {
						log(0, "Target Aux version (" + IpacsProtocolRoutines.verToString(ch2Info.version) + ") does not meet minimum version requirements for native cellular update (at least ver " + IpacsProtocolRoutines.verToString(MIN_CELLULAR_NATIVE_UPDATEABLE_AUX_VERSION) + "). Skipping update.");
						result = RES_ERROR;
					}
				}

				if (result == RES_OK)
				{
					result = processAuxFWUpdate(ipacsTcl1, ipacsTcl2, this.params);
					if (result == RES_OK_UPDATE)
						audState = AUD_STATE.DONE;
					else if (result == RES_OK)
						audState = AUD_STATE.PREPARE_NRF_FW_UPDATE;
					else
						audState = AUD_STATE.ERROR;
				}
				break;
			case PREPARE_NRF_FW_UPDATE:
				audState = AUD_STATE.PREPARE_TELEPROG;

				if (this.params.enableAudNrfFWUpdate)
				{
					log(0, "Checking for nRF FW update...");

					int qualResult = qualificationHandler.targetQualification(2, this.ch1Info, this.qualInfo);
					if (qualResult == 1) {
						log(0, "Qualification for nRF FW failed! Bailing out.");
						audState = AUD_STATE.ERROR;
					}
					else if (qualResult == 0) {
						audState = AUD_STATE.PREPARE_NRF_FW_UPDATE;
					}

					if (audState == AUD_STATE.PREPARE_NRF_FW_UPDATE)
					{
						audState = AUD_STATE.PREPARE_TELEPROG;
						
						// A negative nrfNativeSwType counts as no nRF processor or no version
						// info. The branches below log which condition caused the skip.
						if (ch1Info.nrfNativeSwType >= 0 && (this.ch1Info.embeddedVoiceSessionFlags & 4) > 0) {
								
							// cellular update over Aux VoIP processor available?
							if (((this.ch1Info.callType & 1) != 0) && params.nrfCellularUpdateAllowed) {
								this.nrfFwUpdateIsCellular = true;
								log(0, "Note: nRF FW update will take place over the cellular interface.");
								if (ch1Info.hwType != 2561 || ((ch1Info.hwType == 2561 && (this.ch1Info.callType & 8) != 0))) {
									this.nrfFwUpdateIsCellularNative = true;
									log(0, "Note: nRF FW update will take place over the native cellular interface.");
								}
							}
	
							// block nRFFW update if call type is cellular and no cellular update is allowed
							if (((this.ch1Info.callType & 1) != 0) && (this.nrfFwUpdateIsCellular == false)) {
								log(0, "Target contains nRF processor and VoIP processor but incoming call is via the cellular interface and cellular update is disabled. Skipping nRF FW update.");
								break;
							}
							
							// next state (connect to Aux VoIP)
							audState = AUD_STATE.ERROR;
							
					        // create and init new virtual TCL for VoIP
							ipacsTcl2 = new IpacsTransmissionControlLayer(this.logger,
								    "AutoUpdater[" + this.pos + "]: ",
									1,
									0, 
									this.ch1Info.auxChannel, 
									this.pos,
									this.clientAdress,
									this.clientPort,
									this.txBuffer,
									this.socketNo,
									this.packetInterface,
									this.ipacsTcl1,
									/*is native calling*/ nrfFwUpdateIsCellularNative);
	
							if (!nrfFwUpdateIsCellularNative) {
								log(0, "Attempting to connect to Aux VoIP processor on channel: " + ch1Info.auxChannel);
								result = this.connectSlave(ipacsTcl2, this.clientAdress);
								if (result == RES_OK) {
									audState = AUD_STATE.PREPARE_NRF_FW_UPDATE_STEP2;
								}
							}
							else {
								audNextState = AUD_STATE.PREPARE_NRF_FW_UPDATE_STEP2;
								audState = AUD_STATE.CHK_DSP_POWER_STATUS;
							}
						}
						else if ((this.ch1Info.embeddedVoiceSessionFlags & 4) == 0) {
							log(0, "Target contains no VoIP processor. Skipping nRF FW update.");
						}
						else {
							log(0, "Target contains no nRF processor or target nRF firmware version info not available. Skipping nRF FW update.");
						}
					}
				}
				break;
			case PREPARE_NRF_FW_UPDATE_STEP2:
				audState = AUD_STATE.PREPARE_TELEPROG;
				
				// find out Aux VoIP processor version
				result = this.readGeneralInfo(ipacsTcl2, ch2Info, INFO_REQ_LVL1);
				if (result == RES_OK) {
					ch2Info.legacyNode = false;
			        
					if (ch1Info.hwType == 2561 &&
							(ch2Info.hwType == AUX_DEFAULT_HW_TYPE || ch2Info.swType == AUX_DEFAULT_SW_TYPE)) {
						log(0, "Note: Target is Careline 4G with incorrect VoIP hardware/software types. Emulating the correct info.");
						ch2Info.hwType = 4098;
						ch2Info.swType = 4098;
					}
					
					String infoText = "HW type: " + ch2Info.hwType;
					infoText += " SW type: " + ch2Info.swType;
					int byte1 = (ch2Info.version >> 16) & 0xff;
					infoText += " SW ver: " + byte1 + ".";
					byte1 = (ch2Info.version >> 8) & 0xff;
					infoText += byte1 + ".";
					byte1 = (ch2Info.version) & 0xff;
					infoText += byte1;
					log(0, "VoIP processor hardware and software info: " + infoText);
				}
				else {
					log(0, "Info request failed. SW is probably pre 0.1.15. Using default values.");
					ch2Info.legacyNode = true;
					ch2Info.hwType = AUX_DEFAULT_HW_TYPE;
					ch2Info.swType = AUX_DEFAULT_SW_TYPE;
					ch2Info.version = 0;
					result = RES_OK;
				}
				
				ch2Info.serialNo = ch1Info.serialNo;
					
				// check min aux versions for native cellular firmware update
				if ((result == RES_OK) && this.nrfFwUpdateIsCellularNative) {
					if (ch2Info.version < MIN_CELLULAR_NATIVE_UPDATEABLE_AUX_VERSION) {
						log(0, "Target Aux version (" + IpacsProtocolRoutines.verToString(ch2Info.version) + ") does not meet minimum version requirements for native cellular update (at least ver " + IpacsProtocolRoutines.verToString(MIN_CELLULAR_NATIVE_UPDATEABLE_AUX_VERSION) + "). Skipping update.");
						result = RES_ERROR;
					}
				}
				
				if (result == RES_OK)
				{
					result = processNrfFWUpdate(ipacsTcl1, ipacsTcl2, this.params);
					if (result == RES_OK_UPDATE)
						audState = AUD_STATE.DONE;
					else if (result == RES_OK)
						audState = AUD_STATE.PREPARE_TELEPROG;
					else
						audState = AUD_STATE.ERROR;
				}
				break;
			case CHK_DSP_POWER_STATUS:
				audState = AUD_STATE.ERROR;

				// first check for Aux processor power status
				log(0, "Checking Aux processor power status...");
				// Command 3 reads the power status into bootStat, and a bootStat[0] of 0 is taken
				// as powered off.
				result = bootControl(ipacsTcl, 3, 0x0, bootStat);
				if (result == RES_OK)
				{
					if (bootStat[0] == 0)
					{
						log(0, "Aux processor was off. Powering up.");
						
						// set default boot mode
						log(1, "Setting Aux processor boot mode to: Default boot mode.");
						result = bootControl(ipacsTcl, 5, 0x0, bootStat);
						// Result 6 means the boot mode command is not implemented in the node. It
						// is accepted, and the power-up command then decides the result.
						if (result == RES_OK || result == RES_INVALID_TYPE) {
							if (result == RES_INVALID_TYPE)
								log(0, "Boot mode command not implemented in target node. Using default boot mode.");
							
							// power Aux up
							result = bootControl(ipacsTcl, 4, 0x1, bootStat);
						}

						if (result == RES_OK) {
							sTimer1Set(DSP_PWR_UP_TIMEOUT);
							log(0, "Waiting 45 seconds for Aux processor power up...");
							audState = AUD_STATE.WAIT_FOR_DSP_POWER;
						}
					}
					else
					{
						log(0, "Aux processor already powered on. Continuing with qualification.");
						audState = audNextState;
					}
				}
				break;
			case WAIT_FOR_DSP_POWER:
				// While sTimer1Flag stays true, each pass sleeps 100 ms. Once it is false the
				// status is read only once more, with no further retry.
				if (this.sTimer1Flag == false) {
					log(0, "Checking Aux processor power status...");
					result = bootControl(ipacsTcl, 3, 0x0, bootStat);
					if (result != RES_OK) {
						audState = AUD_STATE.ERROR;
					}
					else {
						if (bootStat[0] == 0) {
							log(0, "Aux processor power up failed. Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else {
							log(0, "Aux processor powered on. Continuing with qualification.");
							audState = audNextState;
						}
					}
				}
				else {
					msDelay(100);
				}
				break;
			case PREPARE_TELEPROG:
				audState = AUD_STATE.PREPARE_REDIRECTION;

				if (this.params.enableAudTeleprog)
				{
					log(0, "Checking for Teleprog...");

					int qualResult = qualificationHandler.targetQualification(3, this.ch1Info, this.qualInfo);
					if (qualResult == 1) {
						log(0, "Qualification for Teleprog failed! Bailing out.");
						audState = AUD_STATE.ERROR;
					}
					else if (qualResult == 0) {
						audState = AUD_STATE.PREPARE_TELEPROG;
					}
	
					if (audState == AUD_STATE.PREPARE_TELEPROG) {
						result = processTeleProg(ipacsTcl1);
						// Teleprog treats 5 as plain success and carries on, unlike the firmware
						// steps.
						if (result == RES_OK_UPDATE || result == RES_OK)
							audState = AUD_STATE.PREPARE_REDIRECTION;
						else
							audState = AUD_STATE.ERROR;
					}
				}
				break;
			case PREPARE_REDIRECTION:
				audState = AUD_STATE.DONE;

				if (this.params.enableAudRedirection)
				{
					log(0, "Checking for Redirection...");

					int qualResult = qualificationHandler.targetQualification(4, this.ch1Info, this.qualInfo);
					if (qualResult == 1) {
						log(0, "Qualification for Redirection failed! Bailing out.");
						audState = AUD_STATE.ERROR;
					}
					else if (qualResult == 0) {
						audState = AUD_STATE.PREPARE_REDIRECTION;
					}
	
					if (audState == AUD_STATE.PREPARE_REDIRECTION) {
						result = processRedirection(ipacsTcl1);
						if (result == RES_OK_UPDATE)
							audState = AUD_STATE.DONE;
						else if (result == RES_OK)
							audState = AUD_STATE.DONE;
						else
							audState = AUD_STATE.ERROR;
					}
				}
				break;
			case PREPARE_LOG_TRANSFER:
				audState = AUD_STATE.PREPARE_SPECIAL_ACTION;

				if (this.params.enableAudLogTransfer)
				{
					log(0, "Checking for Log Transfer...");

					int qualResult = qualificationHandler.targetQualification(5, this.ch1Info, this.qualInfo);
					if (qualResult == 1) {
						log(0, "Qualification for Log Transfer failed! Bailing out.");
						audState = AUD_STATE.ERROR;
					}
					else if (qualResult == 0) {
						audState = AUD_STATE.PREPARE_LOG_TRANSFER;
					}
	
					if (audState == AUD_STATE.PREPARE_LOG_TRANSFER) {
						result = processLogTransfer(ipacsTcl1);
						// As with Teleprog, 5 and 0 both continue to the special action.
						if (result == RES_OK_UPDATE || result == RES_OK)
							audState = AUD_STATE.PREPARE_SPECIAL_ACTION;
						else
							audState = AUD_STATE.ERROR;
					}
				}
				break;					
			case PREPARE_SPECIAL_ACTION:

				if (this.params.enableAudSpecialAction)
				{
					log(0, "Checking for Special Action (attempt: " + (specialActionGuard + 1) + ")...");
					
					// Because of the post-increment, attempts 1 to 12 run qualification and the
					// 13th entry errors out. A qualResult of 0 returns here after every special
					// action, so only a value other than 0 or 1 moves on to the firmware updates.
					if (specialActionGuard++ < 12)
					{
						int qualResult = qualificationHandler.targetQualification(6, this.ch1Info, this.qualInfo);
						if (qualResult == 1) {
							log(0, "Qualification for Special Action failed! Bailing out.");
							audState = AUD_STATE.ERROR;
						}
						else if (qualResult == 0) {
							audState = AUD_STATE.PREPARE_SPECIAL_ACTION;
						}
						else {
							// continue with the firmware updates
							audState = AUD_STATE.PREPARE_MAIN_FW_UPDATE;
						}
		
						if (audState == AUD_STATE.PREPARE_SPECIAL_ACTION) {
							result = processSpecialAction(ipacsTcl1);
							if (result == RES_OK_UPDATE || result == RES_OK)
								audState = AUD_STATE.PREPARE_SPECIAL_ACTION;
							else
								audState = AUD_STATE.ERROR;
						}
					}
					else {
						log(0, "Error: Exceeded number of available attempts for special action qualification. Bailing out.");
						audState = AUD_STATE.ERROR;
					}
				}
				else {
					// skip Special Action
					
					// continue with the firmware updates
					audState = AUD_STATE.PREPARE_MAIN_FW_UPDATE;
				}
				break;
			case DONE:
				this.sessionRunning = false;
				break;
			case ERROR:
				log(0, "processIpacsAudSession(): Operation failed! Error code: " + result);
				this.sessionRunning = false;
				break;
			}					
		}
		
		// Result 5 comes from a firmware step ending the session early and counts as success.
		if ((result == RES_OK) || (result == RES_OK_UPDATE))
			result = RES_OK;
		else if (result == RES_CONN_ERROR)
			result = RES_CONN_ERROR;
		else
			result = RES_ERROR;
		
		return(result);
	}
	
	//MAIN FW UPDATE
	// States of the main firmware update (MFU)
	/**
	 * CHECK_AUD_STATUS also serves as the "start new session" outcome inside its own case.
	 * Each sub-sequence has its own ERROR and DONE, so its outcome is tracked apart from
	 * AUD_STATE.
	 */
	private enum MFU_STATE {
		INIT, CHECK_HW_SUPPORT, CHECK_AUD_STATUS,
		INITIATE_FW_UPDATE, RESUME_FW_UPDATE, START_FW_UPDATE, PROCESS_FW_UPDATE,
		INIT_TARGET_RESET, ABORT_AUD, ERROR, DONE
	}
	
	//Main firmware update state machine: checks the target, writes the firmware sector by sector
	//and finishes with a target reset or aborts the AUD session.
	private int processMainFWUpdate(IpacsTransmissionControlLayer ipacsTcl) {
		
		int result = RES_OK;
		boolean done = false;
		
		// Copy of the 80-byte AUD record at EEPROM 384. Record byte n lives at EEPROM 384 + n.
		byte[] audData = new byte[AU_AREA_SIZE];
		// This scratch buffer is shared by every state. Its contents are only valid within the
		// state that filled them.
		byte[] data = new byte[16416];	
		int itemCtr;
		String str;
		int stat;
		
		int fwUpdateAttemptCtr = 0, fwUpdateAttemptCtrTarget = 0;
		
		int audErrorCode = 0;
		int maxCfgBytes32 = 0;
		int sectorEraseSize = 0;
		int sectorsForFirmware = 0;
		
		int maxCodeBufferSize = 0;
		int csum32 = 0, lastDataSector = 0;
		int actSect = 0;
		// Set when the previous target version is below 534. It changes where the buffer trim
		// happens and sets CFLASH byte 42.
		boolean csum16LegacyBugMode = false;
		
		Random rand = new Random();
		char seed = 0;
		
		boolean subSectorEraseMode = false;
		
		//Set default HW base ID value. 
		int targetHwBase = 1; // Default base type
		
		int tmp;
		MFU_STATE mfuState = MFU_STATE.INIT;
    	while (sessionRunning && !done) {
    		switch(mfuState) {
    			case INIT:
    				// The timer started here is read when the target reset is initiated, to log
    				// the elapsed time.
    				sDurationTimerSet(0);
    				mfuState = MFU_STATE.DONE;
    				//Check if main FW is applicable for upgrade (is present in qualification)
    				if (qualInfo.mainFwFound) { //If file can be sent. 
    					mfuState = MFU_STATE.CHECK_HW_SUPPORT;
    				} 
    				else {
    					result = RES_OK;
    					log(0, "No main firmware found for the target during qualification. Skipping update.");
    				}
    				break;
    			case CHECK_HW_SUPPORT:
    				mfuState = MFU_STATE.CHECK_AUD_STATUS;
    				tmp = IpacsProtocolRoutines.scanInfoTable(targetHWSupportList, ch1Info.hwType);
    				if (tmp >= 0) {
    					sectorsForFirmware = targetHWSupportList[tmp][1];
    					// Column 3 is in units of 256 bytes. For example, 1024 gives 0x40000.
    					maxCodeBufferSize = targetHWSupportList[tmp][3] * 256;

    		    		log(1, "Sectors for firmware for the target: " + sectorsForFirmware);
    					log(2, "Max code buffer size requirement: 0x" + IpacsProtocolRoutines.intToHex(maxCodeBufferSize, 4));
    					
    					if (maxCodeBufferSize > mainFwBuff.length) {
        					log(0, "Max code buffer size requirement (0x" + IpacsProtocolRoutines.intToHex(maxCodeBufferSize, 4) + 
        							") exceeds actual code buffer size (0x" + IpacsProtocolRoutines.intToHex(mainFwBuff.length, 4) + ")." + 
        							" Aborting AUD session.");
        					audErrorCode = AU_RES_NONE;
        					mfuState = MFU_STATE.ERROR;
        				}
    					
    					targetHwBase = targetHWSupportList[tmp][4];
    					
    				}
    				else {
    					log(0, "Unsupported HW type: " + ch1Info.hwType + ". Aborting AUD session.");
    					audErrorCode = AU_RES_UNSUPPORTED_HW_TYPE;
    					mfuState = MFU_STATE.ERROR;
    				}
    				
    				break;
    			case CHECK_AUD_STATUS:
    				log(2, "Checking AUD status...");
    				// ERROR is the default outcome. Only the branches below move the state
    				// elsewhere, and a failed file check or record read leaves it at ERROR.
    				mfuState = MFU_STATE.ERROR;
    				// A fresh session starts with 10 attempts. A stored value from the target
    				// replaces this when a previous session is found.
    				fwUpdateAttemptCtr = INITIAL_MAIN_FW_UPDATE_ATTEMPTS;
    				result = RES_ERROR;

					//Checks after file loading and before software change test...
					if (handleMainFwFile(maxCodeBufferSize)) { 

						result = RES_OK; //Continue...
					}

					if (result == RES_OK) {
    					//Check updatabel (already performed during qual) 
    					//If hw type differs, auto updater can't handle the operation!
    					if (qualInfo.hwTypeMain != ch1Info.hwType) {
    						log(0, "Error: HW type differs between target and file suggested from qualification. Qualification has failed! Skipping update.");
    						log(0, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + ch1Info.hwType);
    						log(0, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + ch1Info.swType);
    						log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
    								" Version from target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
    						result = RES_ERROR;
    					} 
    					else {
    						//Check SW type. A change is only allowed if permitted by the qualification.
    						//Also check main version compared with a minimum requirement. 
    						if (qualInfo.swTypeMain != ch1Info.swType) {
    							if (qualInfo.mainFwAllowChange) {
        							log(0, "Note: SW type differs but software type change is permitted. SW type will be changed from: " + ch1Info.swType + " to: " + qualInfo.swTypeMain);
        							log(0, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + ch1Info.hwType);
        							log(0, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + ch1Info.swType);
        							log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
        									" Version from target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
    							}
    							else {
    								log(0, "Error: SW type differs between target and file and SW type change is not allowed. Skipping update.");
    								log(0, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + ch1Info.hwType);
    								log(0, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + ch1Info.swType);
    								log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
    										" Version from target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
    								result = RES_ERROR;
    							}
    						}
    						else {
	    						//Log approved HW & SW types:
								log(1, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + ch1Info.hwType);
								log(1, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + ch1Info.swType);
								log(1, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
										" Version from target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
    						}
    						
    						if (result == RES_OK) {
    							//Check minimum main version
    	    					if (qualInfo.versionMain < MIN_UPDATEABLE_MAIN_VERSION) {
    	    						log(0, "Error: Suggested file from qualification does not meet minimum version requirements " + 
    	    								"(at least ver " + IpacsProtocolRoutines.verToString(MIN_UPDATEABLE_MAIN_VERSION) + "). " + "Skipping update.");
    	    						log(0, "HW type from file: " + qualInfo.hwTypeMain + " SW type from file: " + qualInfo.swTypeMain);
    								log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain));
    	            				result = RES_ERROR;
    	    					}
    						}
    					
    					}
    					
    				}

    				if (result == RES_OK) {
    					result =  targetReadMem(ipacsTcl, 1, EE_AU_FIRST_ADRESS, AU_AREA_SIZE, audData);
    				}
    				
    				//If CFG Data is read ok from device, check if there is any ongoing AUD session running
    				//that was previously aborted in the unit:
    				if (result == RES_OK) {
    					
    					int audMode = IpacsProtocolRoutines.btoi(audData[PTR_AU_MODE]);
    					log(2, "Current Auto updater mode: " + audMode);
    					int updateType = IpacsProtocolRoutines.btoi(audData[PTR_AU_UPDATE_TYPE]);
    					log(2, "Current Update type code: " + updateType);
    					int resultCode = IpacsProtocolRoutines.btoi(audData[PTR_AU_RESULT_CODE]);
    					log(2, "Current Auto updater result code: " + resultCode);

    					// The target keeps the counter in one byte. It is clamped to 10 so it
    					// never exceeds the count a fresh session starts with.
    					fwUpdateAttemptCtrTarget = IpacsProtocolRoutines.btoi(audData[PTR_AU_ATTEMPT_CTR]);
    					if (fwUpdateAttemptCtrTarget > INITIAL_MAIN_FW_UPDATE_ATTEMPTS) {
    						fwUpdateAttemptCtrTarget = INITIAL_MAIN_FW_UPDATE_ATTEMPTS;
    					}
    					
    					if (audMode == AU_MODE_PROCESS_ONLINE_SESSION) {
    						if (updateType == AUD_UPDATE_TYPE_MAIN_FW) {
    							// Each resume or restart uses up one stored attempt. A stored
    							// value of 0 stays 0 and counts as exhausted.
    							fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
    							if (fwUpdateAttemptCtr > 0) {
    								fwUpdateAttemptCtr--;
    							}
    							//Ongoing session! If Main FW update is selected, resume.
        						//else, take over the previous other type of update!
        						if (fwUpdateAttemptCtr <= 0) {
        							log(0, "Detected ongoing AUD main FW update session but no more attempts left for updating to version: " + 
           								IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ". Aborting AUD session.");
           							audErrorCode = AU_RES_NO_MORE_ATTEMPTS;
           							mfuState = MFU_STATE.ABORT_AUD;
        						}
        						else {
    	    						log(0, "Detected ongoing AUD main FW update session, resuming operation." + 
    	    								" Attempt counter: " + fwUpdateAttemptCtr);
    	   							mfuState = MFU_STATE.RESUME_FW_UPDATE;
        						}
    						}
    						else {
								log(0, "Detected ongoing Aux or nRF FW update session in target. Taking over update session for main FW update.");
								// Setting CHECK_AUD_STATUS here marks the result "start a new
								// session". The decision block below turns it into
								// INITIATE_FW_UPDATE, while RESUME_FW_UPDATE stays a resume.
								mfuState = MFU_STATE.CHECK_AUD_STATUS;
    						}
    						
    					}
    					else if (audMode == AU_MODE_ISSUE_RESET || audMode == AU_MODE_WAITING_FOR_RESET) {
    						log(0, "Detected ongoing internal AUD operation: "+ audMode + " in target, skipping update.");
    						mfuState = MFU_STATE.DONE;
    					}
    					else if (audMode == AU_MODE_IDLE || audMode == AU_MODE_UPDATE_REPORT) {
    						mfuState = MFU_STATE.CHECK_AUD_STATUS;

    						//Check if there was an older logged AUD version
    						int actVer = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_ID_INFO_VER_HH, 3);
    						int previousVer = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_OLD_VER_HH, 3);
    						if (updateType == AUD_UPDATE_TYPE_MAIN_FW) {
    							if (actVer == qualInfo.versionMain) {
		    						if (resultCode == AU_RES_UPDATE_TERMINATED_OK) {
		    							if (ch1Info.version != actVer) {
    										log(0, "Note: Update to version: " + 
    				   									IpacsProtocolRoutines.verToString(actVer) + " from version: " + IpacsProtocolRoutines.verToString(previousVer) + 
    				   									" terminated OK but target version (" + IpacsProtocolRoutines.verToString(ch1Info.version) + 
    				   									") is not the intended one! Device must have been updated locally.");
		    							}
		    							else {
		    								log(0, "Update to version: " + IpacsProtocolRoutines.verToString(actVer) + 
		    										" from version: " + IpacsProtocolRoutines.verToString(previousVer) + 
		    										" carried out successfully.");
		    							}
		    							
		    							str = createDeviceInfoStr();
		  				    			// List operation 2 removes the device. Status 3 means it
		  				    			// was not listed, and any other nonzero status is a
		  				    			// removal failure.
		  				    			stat = itwHandler.handleList(pos, 2, 1, ch1Info.serialNo, str);
		  				    			if (stat == 3) {
		  				    				log(0, "Note: Device was not on the ITW list. Result code is probably from an earlier update.");
		  				    			}
		  				    			else {
		  			    					audLog(ch1Info.serialNo, "AUD_MAIN_FW_OK", 1, resultCode, str, 
		  			    							IpacsProtocolRoutines.verToString(previousVer), " Main FW update from version: " + IpacsProtocolRoutines.verToString(previousVer) + 
		  			    							" to version: " + IpacsProtocolRoutines.verToString(actVer) + " carried out successfully.");
		  				    				if (stat != 0) {
		  				    					log(0, "Error - could not remove the device from the ITW list.");
		  				    				}
		  				    			}
		    	    				}
		    						else {
		    							fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
		    							if (fwUpdateAttemptCtr > 0) {
		    								fwUpdateAttemptCtr--;
		    							}
		    							
		    							// Result code 36 from a source version below 534 is the
		    							// CSUM16 failure. A restart avoids it because
		    							// START_FW_UPDATE salts the image whenever the previous
		    							// version is below 534.
		    							if (resultCode == AU_RES_BIOS_CSUM16_MATCH_FAILED && previousVer < CSUM16_BUG_CORRECTED_VERSION) {
											log(0, "Update from version: " + IpacsProtocolRoutines.verToString(previousVer) + " to version: " +	
			    									IpacsProtocolRoutines.verToString(actVer) + " failed with CSUM16 calculation failure after update.");
											log(0, "This is due to the CSUM16 calculation bug which was corrected in version: " + 
													IpacsProtocolRoutines.verToString(CSUM16_BUG_CORRECTED_VERSION) + " and upwards.");
	    									if (fwUpdateAttemptCtr > 0) {
	    										log(0, "Restarting update. It will not fail due to CSUM16 the second time. Attempt counter: " + fwUpdateAttemptCtr);
	    									}
		    							}
		    							else {
			    							log(0, "Update from version: " + IpacsProtocolRoutines.verToString(previousVer) + " to version: " + 
			    									IpacsProtocolRoutines.verToString(actVer) + " failed. Error code: " + resultCode);
			    							if (fwUpdateAttemptCtr > 0) {
			    								log(0, "Restarting main FW update. Attempt counter: " + fwUpdateAttemptCtr);
			    							}
		    							}
		    							// When attempts are used up, the device is removed from
		    							// the ITW list and the failure is logged. Only forced mode
		    							// starts over with 10 attempts; every other mode stops
		    							// here.
		    							if (fwUpdateAttemptCtr <= 0) {
		    								str = createDeviceInfoStr();
		    								stat = itwHandler.handleList(pos, 2, 1, ch1Info.serialNo, str);
		    				    			if (stat == 3) {
		    				    				log(0, "Note: Device was not on the ITW list. Result code is probably from an earlier update.");
		    				    			}
		    				    			else {
		    				    				audLog(ch1Info.serialNo, "AUD_MAIN_FW_ERROR", 1, resultCode, str, 
		    				    						IpacsProtocolRoutines.verToString(previousVer), "Main FW update to version: " + IpacsProtocolRoutines.verToString(actVer) + 
			    									" from version: " + IpacsProtocolRoutines.verToString(previousVer) + " failed. No more attempts." + 
			    									" Error code last attempt: " + resultCode);
			    								if (stat != 0) {
				    								log(0, "Error - could not remove the device from the ITW list.");
			    								}
		    								}
		    				    			if (qualInfo.mainFwUpdateMode == FW_UPDATE_MODE_FORCED) {
				    							log(0, "No more attempts left for updating to version: " +
				    									IpacsProtocolRoutines.verToString(qualInfo.versionMain));
				    							log(0, "However Forced update mode is selected. Initializing new AUD session.");
				    							fwUpdateAttemptCtr = INITIAL_MAIN_FW_UPDATE_ATTEMPTS;
		    				    			}
		    				    			else {
		    				    				log(0, "No more attempts left for updating to version: " +
	    				    									IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ". Bailing out.");
		    				    				mfuState = MFU_STATE.DONE;
		    				    			}
		    				    			
		    							}
		    						}
		    					}
    							else {
    								log(0, "Info: found older update status info: " + resultCode + " from when update was made to version: " + IpacsProtocolRoutines.verToString(actVer));
    							}
    						}
    					}
    					else {
    						mfuState = MFU_STATE.CHECK_AUD_STATUS;
    					}
    				}
    			
    				// Only a new-session or resume outcome reaches the update mode decision. DONE,
    				// ABORT_AUD and ERROR outcomes set above are kept.
    				if (mfuState == MFU_STATE.CHECK_AUD_STATUS || mfuState == MFU_STATE.RESUME_FW_UPDATE) {

    					MFU_STATE mfuAction = MFU_STATE.INITIATE_FW_UPDATE;
    					if (mfuState == MFU_STATE.RESUME_FW_UPDATE) {
    						mfuAction = MFU_STATE.RESUME_FW_UPDATE;
    					}
    					
    					// DONE is the fallback, so upgrade or downgrade modes whose version test
    					// fails skip the update. Any unknown mode goes to ERROR.
    					mfuState = MFU_STATE.DONE;
    					
    					//Make main FW update decision based on automated update decision criteria from qualification:
    					if (qualInfo.mainFwUpdateMode == FW_UPDATE_MODE_ALWAYS) {
    						log(0, "Update mode: Always. " + 
    								"Firmware version for update: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
    								" Firmware version in target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
    						mfuState = mfuAction;
    					}
    					else if (qualInfo.mainFwUpdateMode == FW_UPDATE_MODE_FORCED) {
    						log(0, "Update mode: Forced. " + 
    								"Firmware version for update: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
    								" Firmware version in target: " + IpacsProtocolRoutines.verToString(ch1Info.version));
    						mfuState = mfuAction;
    					}
    					else if (qualInfo.mainFwUpdateMode == FW_UPDATE_MODE_UPGRADE) {
    						if (ch1Info.version < qualInfo.versionMain) {
	    						log(0, "Update mode: Upgrade. " + 
	    								"Newer firmware (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ") " + 
	    								"than current (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") found. Starting update.");
	    						mfuState = mfuAction;
    						}
    						else {
	    						log(0, "Update mode: Upgrade. " + 
	    								"Current target firmware (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") " + 
	    								"is newer or same as the suggested (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + "). Skipping update.");
    						}
    					}
    					else if (qualInfo.mainFwUpdateMode == FW_UPDATE_MODE_DOWNGRADE) {
    						if (ch1Info.version > qualInfo.versionMain) {
	    						log(0, "Update mode: Downgrade. " + 
	    								"Older firmware (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + ") " + 
	    								"than current (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") foumd. Starting update.");
	    						mfuState = mfuAction;
    						}
    						else {
	    						log(0, "Update mode: Downgrade. " + 
	    								"Current target firmware (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") " + 
	    								"is older or same as the suggested (" + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + "). Skipping update.");
    						}
    					}
    					else if (qualInfo.mainFwUpdateMode == FW_UPDATE_MODE_NONE) {
    						// Mode 0 (none) continues a session already in progress but never
    						// starts a new one.
    						if (mfuAction == MFU_STATE.RESUME_FW_UPDATE) {
    							log(0, "Update mode: None. But detected ongoing Main FW update session for the target."
    									+ " Resuming current update.");
    							mfuState = mfuAction;
    						}
    						else {
	    						log(0,"Update mode: None and no ongoing Main FW update session for the target."
	    								+ " No Main FW update will be carried out.");
    						}
    					}
    					else {
    						log(0, "Error: No update action defined by qualification. Bailing out.");
    						mfuState = MFU_STATE.ERROR;
    					}
    				}
					break;
    			case INITIATE_FW_UPDATE:
    				//Update init phase First (Init AUD mode data and reset code location in EEPROM)
        			log(2, "Initializing for main FW update...");
   					mfuState = MFU_STATE.ERROR;

   					//Add device in the ITW list
   					str = createDeviceInfoStr();
   					// List operation 1 adds the device. Status 2 means the list is full. The
   					// update only proceeds on status 0.
   					stat = itwHandler.handleList(pos, 1, 1, ch1Info.serialNo, str);
   					if (stat == 0) {

   						//Init AUD record:
   						for (itemCtr = 0; itemCtr < AU_AREA_SIZE; itemCtr++) {
   							audData[itemCtr] = 0x00;
   						}

   						audData[PTR_AU_MODE] = AU_MODE_IDLE;
   						audData[1] = 0x00;
   						audData[2] = 0x00;
   						audData[3] = 0x00;
   						audData[4] = 0x00;
   						//Config ID
   						audData[PTR_AU_VALID_CFG_ID3] = AU_VALID_CFG_ID3_VALUE;
   						audData[PTR_AU_VALID_CFG_ID2] = AU_VALID_CFG_ID2_VALUE;
   						audData[PTR_AU_VALID_CFG_ID1] = AU_VALID_CFG_ID1_VALUE;
   						audData[PTR_AU_VALID_CFG_ID0] = AU_VALID_CFG_ID0_VALUE;
   						audData[9] = 0x00;
   						audData[10] = 0x00;
   						audData[11] = 0x00;
   						audData[12] = 0x00;
   						audData[13] = 0x00;
   						audData[PTR_AU_NEXT_SECTOR] = 0x00;
   						audData[15] = 0x00;
   						audData[16] = 0x00;
   						audData[17] = 0x00;
   						//Reporting mode
   						if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14]) {
   							log(2, "Setting reporting mode to report via Periodic Test Alarm.");
   							audData[PTR_AU_RESULT_REPORT_MODE] = AU_RESULT_REPORT_MODE_TEST_ALARM;
   						}
   						else if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[45]) {
   							if (ch1Info.version < MIN_REPORT_VIA_UPDATE) {
       							log(0, "Note: Target main version does not support reporting via Online Update." +
       									" Reporting via Online Poll instead.");
           						audData[PTR_AU_RESULT_REPORT_MODE] = AU_RESULT_REPORT_MODE_ONLINE_POLL; 
   							}
   							else {
       							log(2, "Setting reporting mode to report via Online Update.");
           						audData[PTR_AU_RESULT_REPORT_MODE] = AU_RESULT_REPORT_MODE_ONLINE_UPDATE;
   							}
   						}
   						else {
       						log(2, "Setting reporting mode to report via Online Poll.");
       						audData[PTR_AU_RESULT_REPORT_MODE] = AU_RESULT_REPORT_MODE_ONLINE_POLL;
   						}
   						// Update type 1 marks a main firmware update. CHECK_AUD_STATUS resumes
   						// only when it finds this value.
   						audData[PTR_AU_UPDATE_TYPE] = AUD_UPDATE_TYPE_MAIN_FW; 
   						audData[PTR_AU_RESULT_CODE] = AU_RES_NONE;
   						
   						//Erase OS info for now...:
   						for (itemCtr = 0; itemCtr < 16; itemCtr++) {
   							audData[21 + itemCtr] = 0x00;
   						}
   						
   						// Record layout: 37-38 new HW type, 39-40 new SW type, 41-43 new version,
   						// 44-45 current SW type, 46-48 current version. Resume and status checks
   						// read back these same offsets.
   						IpacsProtocolRoutines.itobBuff(audData, PTR_AU_ID_INFO_HWTYPE_MSB, qualInfo.hwTypeMain, 2);
   						IpacsProtocolRoutines.itobBuff(audData, PTR_AU_ID_INFO_SWTYPE_MSB, qualInfo.swTypeMain, 2);
   						IpacsProtocolRoutines.itobBuff(audData, PTR_AU_ID_INFO_VER_HH, qualInfo.versionMain, 3);
   						IpacsProtocolRoutines.itobBuff(audData, 44, ch1Info.swType, 2);
   						IpacsProtocolRoutines.itobBuff(audData, PTR_AU_OLD_VER_HH, ch1Info.version, 3);
   							
   						//Random encryption seed, never zero:
   						tmp = rand.nextInt(256);
   						if (tmp == 0) {
   							tmp = 1;
   						}
   						audData[PTR_AU_SEED] = (byte) tmp; 
   						// Byte 50 holds the attempt counter, which is at most 10 here.
   						audData[PTR_AU_ATTEMPT_CTR] = (byte) fwUpdateAttemptCtr;
   						
   						// The record is first written whole with byte 0 still zero from the clear
   						// above, and only then is the mode byte set to 4 in a second write. The
   						// target therefore sees an active session only after the complete record
   						// is in place.
   						result = targetWriteEE(ipacsTcl, EE_AU_FIRST_ADRESS, AU_AREA_SIZE, audData, 0);
   						
   						if (result == RES_OK) {
   							//Activate AUD
   							audData[PTR_AU_MODE] = AU_MODE_PROCESS_ONLINE_SESSION;
   							result = targetWriteEE(ipacsTcl, EE_AU_MODE, 1, audData, 0);
   						}
   						if (result == RES_OK)
   						{
   							//ERASE MAIN CFG parameters and MFG Data parameters
	   						for (itemCtr = 0; itemCtr < 20; itemCtr++) {
	   							data[itemCtr] = (byte) 0x00;
	   						}
	   						
	   						result = targetWriteEE(ipacsTcl, EE_Log_Head_Record_Ptr_Index_Legacy, 20, data, 0); 
   						}
   						if (result == RES_OK) {
	   						for (itemCtr = 0; itemCtr < 20; itemCtr++) {
	   							data[itemCtr] = (byte) 0x00;

	   						}
   							result = targetWriteMfgEE(ipacsTcl, EE_Log_Head_Record_Ptr_Index_Mfg, 20, data, 0);
   						}
	   						
	   				    if (result == RES_OK) {
			   					log(0, "Starting main FW update to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
										" for target: " + ch1Info.serialNo + 
										" HW type: " + ch1Info.hwType + " SW type: " + ch1Info.swType +
										" Current version: " + IpacsProtocolRoutines.verToString(ch1Info.version));
			   					str = createDeviceInfoStr();
			   					audLog(ch1Info.serialNo, "AUD_MAIN_FW_START", 1, 0, str, 
			   							IpacsProtocolRoutines.verToString(qualInfo.versionMain), "Starting Main FW update from version: " + IpacsProtocolRoutines.verToString(ch1Info.version) + 
			   							" to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain));
			   					mfuState = MFU_STATE.START_FW_UPDATE;
	   				    }
   					}
   					else {
   						result = RES_ERROR;
   						if (stat == 2) {
   							log(0, "ITW list is full! Skipping update.");
   						}
   						else {
   							log(0, "Error - could not add the device to the ITW list. Skipping update.");
   						}
   					}
    				break;
    			case RESUME_FW_UPDATE:
    			{
        			log(2, "Resuming main FW update...");

        			// audData still holds the record read in CHECK_AUD_STATUS, the only state that
        			// leads here.
        			int audMode = IpacsProtocolRoutines.btoi(audData[PTR_AU_MODE]);
        			int actVer = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_ID_INFO_VER_HH, 3);
        			int previousVer = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_OLD_VER_HH, 3);

        			if (audMode != AU_MODE_PROCESS_ONLINE_SESSION) {
        				log(0, "Error: Detected invalid mode: " + audMode + 
        						" when resuming update to version: "+ IpacsProtocolRoutines.verToString(actVer) + 
        						". Skipping resume and starting over.");
       					mfuState = MFU_STATE.INITIATE_FW_UPDATE;
        			}
        			if (mfuState == MFU_STATE.RESUME_FW_UPDATE) {
        				//Check the config ID
        				if (IpacsProtocolRoutines.btoi(audData[PTR_AU_VALID_CFG_ID3]) != AU_VALID_CFG_ID3_VALUE ||
        					IpacsProtocolRoutines.btoi(audData[PTR_AU_VALID_CFG_ID2]) != AU_VALID_CFG_ID2_VALUE ||
        					IpacsProtocolRoutines.btoi(audData[PTR_AU_VALID_CFG_ID1]) != AU_VALID_CFG_ID1_VALUE ||
        					IpacsProtocolRoutines.btoi(audData[PTR_AU_VALID_CFG_ID0]) != AU_VALID_CFG_ID0_VALUE) {
            				log(0, "Error: Invalid CFG ID: 0x" + IpacsProtocolRoutines.bytesToHex(audData, 5, 4) +
            						" detected when resuming update to version: "+ IpacsProtocolRoutines.verToString(actVer) + 
            						". Skipping resume and starting over.");
           					mfuState = MFU_STATE.INITIATE_FW_UPDATE;
            			}
        			}
        			
        			if (mfuState == MFU_STATE.RESUME_FW_UPDATE) {
        				
        				int actHwType = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_ID_INFO_HWTYPE_MSB, 2);
        				int actSwType = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_ID_INFO_SWTYPE_MSB, 2);
        				actVer = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_ID_INFO_VER_HH, 3);
        				
        				if (actHwType != qualInfo.hwTypeMain ||
        						actSwType != qualInfo.swTypeMain ||
        						actVer != qualInfo.versionMain) {
            				log(0, "HW type, SW type or version differs between previously downloaded to target and file suggested from qualification." +
            						" Skipping resume and starting over."); 
            				log(0, "HW type from file: " + qualInfo.hwTypeMain + " HW type from target: " + actHwType);
    						log(0, "SW type from file: " + qualInfo.swTypeMain + " SW type from target: " + actSwType);
    						log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionMain) + 
    								" Version previously downloaded to target: " + IpacsProtocolRoutines.verToString(actVer));
    						mfuState = MFU_STATE.INITIATE_FW_UPDATE;
            			}
            			if (actHwType != ch1Info.hwType ||
            					actSwType != ch1Info.swType) {
            				log(0, "Target HW type or SW type does not match what was previously downloaded to target." +
            						" Skipping resume and starting over."); 
            				log(0, "Target HW type: " + ch1Info.hwType + " HW type in code previously downloaded: " + actHwType);
    						log(0, "Target SW type: " + ch1Info.swType + " SW type in code previously downloaded: " + actSwType);
    						log(0, "Target version: " + IpacsProtocolRoutines.verToString(ch1Info.version) +
    								" Version of code previously downloaded: " + IpacsProtocolRoutines.verToString(actVer));
    						mfuState = MFU_STATE.INITIATE_FW_UPDATE;
            			}           			
        			}

        			if (mfuState == MFU_STATE.RESUME_FW_UPDATE) {
        				//Update the attempt counter value in the target
        				log(0, "Resume AUD: Storing attempt counter: " + fwUpdateAttemptCtr);
        				// The counter was already decremented when the session was detected. It
        				// goes to EEPROM 434, which is record byte 50.
        				data[0] = (byte) (fwUpdateAttemptCtr & 0xff);

        				result = targetWriteEE(ipacsTcl, EE_AU_ATTEMPT_CTR, 1, data, 0);
        				if (result != RES_OK) {
           					mfuState = MFU_STATE.ERROR;
        				}
        				else {
           					mfuState = MFU_STATE.START_FW_UPDATE;
        				}
        					
        			}
    				break;
    			}
    			case START_FW_UPDATE:
    				//Continue firware pkg download at correct position (sect)
        			log(2, "Starting main FW update session...");
   					// Aborts from this state report 70 unless a branch sets another code, such as
   					// 68 for an unknown chip.
   					audErrorCode = AU_RES_ONLINE_START_FAILED;
   					//Read Data Flash1 chip info for target
   					//and find program parameters (size, max size for firmware, sector sizes)
   					result = readConfigInfo(ipacsTcl, 2, data);

   					if (result != RES_OK) {
   						audErrorCode = AU_RES_ONLINE_START_FAILED;
   						mfuState = MFU_STATE.ABORT_AUD;
   					}
   					
   					if (mfuState == MFU_STATE.START_FW_UPDATE) {
	   					//Find correct Data Flash chip and sizes
   					   	int targetChipType = IpacsProtocolRoutines.btoi(data[0]);

   					   	log(1, "Data Flash 1 chip type reported by target: " + targetChipType);
   					   	maxCfgBytes32 =  IpacsProtocolRoutines.btoiBuff(data, 1, 4);
   					   	log(1, "Data Flash1 memory size reported by target: 0x" + IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4));

   					   	tmp = IpacsProtocolRoutines.scanInfoTable(targetWriteInfo, targetChipType);
   					   	if (tmp >= 0) {

   					   		sectorEraseSize = targetWriteInfo[tmp][2];
   					   		// A zero sector erase size selects the sub sector size, and erases
   					   		// then use flag 0x02 instead of 0x03.
   					   		if (sectorEraseSize == 0) {
   					   			log(1, "Note: No sector erase size defined for target Data Flash1. Switching to sub sector erase instead.");
   					   			sectorEraseSize = targetWriteInfo[tmp][3];
   					   			subSectorEraseMode = true;
   					   		}
   					   		log(1, "Sector erase size for Data Flash1 device in target: " + sectorEraseSize);
   					   	}
   					   	else {
   							log(0, "Unsupported Data Flash 1 chip type: " + targetChipType + ". Aborting AUD session.");
   							audErrorCode = AU_RES_UNSUPPORTED_CHIP_TYPE;
   							mfuState = MFU_STATE.ABORT_AUD;
   					   	}
   					}
       				
   					if (mfuState == MFU_STATE.START_FW_UPDATE) {
   						
   						//Workaround for CSUM16 calc bug
       					int previousVer = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_OLD_VER_HH, 3);
       					if (previousVer < CSUM16_BUG_CORRECTED_VERSION) {
       						log(0, "Current target SW contains the CSUM16 bug. Salting image to foil the bug.");
       						csum16LegacyBugMode = true;
       						// In legacy mode the 128-byte trim happens before the CSUM16, FF limit
       						// and CSUM32 are computed, so all three cover the trimmed size. The
       						// flag stops the trim from being applied a second time below.
       						maxCodeBufferSize -= 128;
       						int csum16 = calcCsum(mainFwBuff, maxCodeBufferSize);  // Legacy CSUM16 calc

       						log(2, "Adding new CSUM16 to file: " + csum16);
       						// The CSUM16 is stored in buffer bytes 4107-4108, byte 0 of the value
       						// first. This changes mainFwBuff in place before it is encrypted.
       						mainFwBuff[4107] = IpacsProtocolRoutines.itob(csum16, 0);
       						mainFwBuff[4108] = IpacsProtocolRoutines.itob(csum16, 1);
       					}
       						
       					//Find FF limit. Calculate CSUM32 info, find last data sector:
       					int ffLimit = calcFFLimit(mainFwBuff, 0, maxCodeBufferSize);
       					log(2, "FF limit calculated for the code buffer: " + ffLimit);
		                csum32 = calcCsum32(0, maxCodeBufferSize, mainFwBuff);
		                log(2, "CSUM32 calculated for the code buffer: " + csum32);

   					   	lastDataSector = findLastDataSector(sectorsForFirmware, AU_FW_UPDATE_SECTOR_SIZE, mainFwBuff);
   					   	log(0, "Last data sector is: " + lastDataSector);
   					   	// This is the highest usable sector index. For example, 0x100000 bytes
   					   	// gives 8192 sectors, so the last index is 8191.
   					   	tmp = maxCfgBytes32 / AU_FW_UPDATE_SECTOR_SIZE;
   					   	if (tmp > 0) {
   					   		tmp--;
   					   	}
   					   	if (lastDataSector > tmp) {
   					   		log(0, "Error - File contains more sectors to write (" + 
   					   				lastDataSector + ") than available (" + tmp + ") in the flash memory.");
   					   		log(0, "File size must be reduced to be able to fit all data in the external flash.");
   					   		audErrorCode = AU_RES_ONLINE_START_FAILED;
   					   		mfuState = MFU_STATE.ABORT_AUD;
   					   	}
   					}
   					
   					if (mfuState == MFU_STATE.START_FW_UPDATE) {
   						
   					   	if (! csum16LegacyBugMode) {
   					   		// Outside legacy mode the trim comes after the checksum. For example,
   					   		// with a 0x40000 buffer the CSUM32 covers 0x40000 bytes while
   					   		// encryption covers 0x3FF80 bytes.
   					   		maxCodeBufferSize -= 128;
   					   	}
   					   	
   					   	//Encrypt the firmware buffer sector by sector:
	                    int address32 = 0;
	                    
	                    // The seed comes from record byte 49. On a resume this is the value stored
	                    // at initiation, so the remaining sectors are encrypted with the same key
	                    // sequence as those already in the target.
	                    seed = (char) (audData[PTR_AU_SEED]);
	                    
	                    log(2, "Encrypting firmware contents. Initial seed: " + (int)seed);

	                    while (address32 < maxCodeBufferSize) {
	                    	// Each 128-byte sector has its own key, (seed + sector index) & 0xff,
	                    	// and a result of 0 becomes 1. For example, seed 250 at address 0x300
	                    	// (sector 6) gives 256 & 0xff = 0, so the key is 1.
	                    	char tmpChar = (char)((seed + (address32 >> 7)) & 0xff);
	                    	if (tmpChar == 0) {
	                    		tmpChar = 1;
	                    	}
	                        // Encryption works in place on mainFwBuff, so after this loop the
	                        // buffer no longer holds the plain image.
	                        IpacsProtocolRoutines.encodeOrDecodeBufferSTT(mainFwBuff, address32, 5, tmpChar, AU_FW_UPDATE_SECTOR_SIZE);
		                    str = "";
		                    str += IpacsProtocolRoutines.intToHex(address32, 4);

		                    for (itemCtr = 0; itemCtr < AU_FW_UPDATE_SECTOR_SIZE; itemCtr++) {
		                    	str += " " + IpacsProtocolRoutines.byteToHex(mainFwBuff[address32 + itemCtr]);
		                    	
		                    }	                  
		                    log(5, "FW buffer after encryption: " + str);
		                    
		                    address32 += AU_FW_UPDATE_SECTOR_SIZE;
	                    }
   					}
   					if (mfuState == MFU_STATE.START_FW_UPDATE) {
   				
		                //Reading nextSectorPointer from config Data to find where to start
		                actSect = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_NEXT_SECTOR, 4);
		                log(1, "Reading next sector pointer: " + actSect);
		                
		                // The modem speed is only set when call type bit 0 is set and the target
		                // is not RL78 based.
		                if ((ch1Info.callType & 1) > 0 && !ch1Info.hwBaseRL78) {
		                 
			                //Set GSM modem serial line speed:
		    	   			result = targetSessionControl(ipacsTcl, 0x35, 3);
		                // Result 6 means the target lacks the speed command. It is accepted and
		                // the default speed is used.
		                if (result == RES_OK || result == RES_INVALID_TYPE) {
		       				if (result == RES_OK) {
		       					log(2, "Successfully set target GSM modem serial line speed setting to: " 
		       							+ 3);
		       				}
		       				else {
		       					log(0, "Target does not support GSM modem serial line speed command. Using default speed.");
		       				}
		       				mfuState = MFU_STATE.PROCESS_FW_UPDATE;
		                }
		                else {
		       				log(0, "Error during GSM modem serial line speed setting. Aborting AUD session.");
		   	   					audErrorCode = AU_RES_ONLINE_START_FAILED;
		   	   					mfuState = MFU_STATE.ABORT_AUD;
		                }
		                
		                }
		                else {
		                	mfuState = MFU_STATE.PROCESS_FW_UPDATE;
		                }
   					}
   				
	       			break;
    			case PROCESS_FW_UPDATE:
    				{
		                // One sector is handled per loop pass, so sessionRunning is checked
		                // between sectors.
		                int targetAddress32 = actSect * AU_FW_UPDATE_SECTOR_SIZE;
		                if (actSect < sectorsForFirmware && targetAddress32 < maxCfgBytes32) {
		              	
		                    int wrFlags1 = 5;
		                    int wrFlags2 = 0;
		                    
		                    //Erase when the address is at a sector erase boundary
		                    if (sectorEraseSize > 0) {
		                    	// An erase is requested only on an erase boundary. For example, a
		                    	// 4096-byte erase size erases at every 32nd sector.
		                    	if (targetAddress32 % sectorEraseSize == 0) {
			                    	if (actSect > lastDataSector) {
			                    		log(0, "Erasing at sector: " + actSect);
			                       }
			                       else {
			                    		log(1, "Erasing at sector: " + actSect);
			                    	}
			                       if (subSectorEraseMode) {
			                    	   wrFlags2 |= 0x02;
			                       }
			                       else {
			                    	   wrFlags2 |= 0x03;
			                       }
		                    	}
		                    }
		                    else {
		                    	log(0, "Error: No sector erase size supplied for target Data Flash1 memory device. Aborting AUD session.");
		                    	audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
		                    	mfuState = MFU_STATE.ABORT_AUD;
		                    }

		                    if (mfuState == MFU_STATE.PROCESS_FW_UPDATE) {
		                    	if (actSect <= lastDataSector) {
		                        	log(0, "Main FW update: programming sector: " + actSect);
		                        }
		                        else {
		                        	log(1, "Main FW update: empty sector: " + actSect + ". Skipping unnecessary write.");
		                        	
		                        }       
		                    	
		                        //Write the block; an empty sector off an erase boundary needs none
		       					result = RES_OK;
		       					if (actSect == 0) {
		       						
		       						log(1, "Removing write protection at sector: " + actSect);
		       						wrFlags2 |= 0x08;
		       						
		       						result = targetWriteMemBlock(ipacsTcl, 2, 0, wrFlags2, 0, 0, mainFwBuff, 0, true, 4);
		       					}
		       					else {
		       						if (actSect <= lastDataSector) {
		       							//Write data block
				        				result = targetWriteMemBlock(ipacsTcl, 2, wrFlags1, wrFlags2, targetAddress32, AU_FW_UPDATE_SECTOR_SIZE, mainFwBuff, targetAddress32 - AU_FW_UPDATE_SECTOR_SIZE, true, 4);
		       						}
		       						else if ((wrFlags2 & 0x1f) > 0) {
		       							//Erase-only write for a sector beyond the data
		       							result = targetWriteMemBlock(ipacsTcl, 2, 0, wrFlags2, targetAddress32, 0, mainFwBuff, targetAddress32 - AU_FW_UPDATE_SECTOR_SIZE, true, 4);
		       						}
		       					}
		                        if (result == RES_OK) {

		                        	actSect++;
		                        	
		                        	//Save the next sector ptr for continued update
		                        	if ((actSect <= lastDataSector && (actSect % 16) == 0) ||
		                       			(actSect > lastDataSector && (actSect % 48) == 0) || 
		                       				actSect >= sectorsForFirmware) {
		                            
		                        		log(0, "Main FW update: saving next sector pointer: " + actSect);
		                        		IpacsProtocolRoutines.itobBuff(data, 0, actSect, 4);
		                            
		                        		//Write next data sector pointer to unit
		                        		result = targetWriteEE(ipacsTcl, EE_AU_NEXT_SECTOR, 4, data, 0);
		                            
		                        		if (result != RES_OK) {
		                        			log(0, "Error when storing next sector pointer. Aborting AUD session.");
		                        			audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
		                        			mfuState = MFU_STATE.ABORT_AUD;                           
		                        		}
		                        	}
		                        	
		                        } 
		                        else if (result == RES_CONN_ERROR) {
		                        	log(0, "Connection lost when writing sector: " + actSect + ". Bailing out.");
   									audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
		                        	// A lost connection goes straight to ERROR without writing to
		                        	// the target. The record stays in mode 4 with its saved
		                        	// pointer, so the next status check can resume it.
		                        	mfuState = MFU_STATE.ERROR;
		                        }
		                        else {
		                        	log(0, "Error when writing sector: " + actSect + ". Aborting AUD session.");
		                        	audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
		                        	mfuState = MFU_STATE.ABORT_AUD;
		                        }
	               			}
		               }
		               else {  //Finalize:
		               
		                    log(0, "Firmware transfer completed.");
		                   
			                //Build the CFLASH config area and write it to sector 0
			                for (itemCtr = 0; itemCtr < CFLASH_AREA_SIZE; itemCtr++) {
			                   	data[itemCtr] = (byte) (0xff);
			                }
			                 
			                data[0] = (byte) AU_VALID_CFLASH_ID3_VALUE;
			                data[1] = AU_VALID_CFLASH_ID2_VALUE;
			                data[2] = AU_VALID_CFLASH_ID1_VALUE;
			                data[3] = (byte) AU_VALID_CFLASH_ID0_VALUE;

			                IpacsProtocolRoutines.itobBuff(data, 4, lastDataSector, 2);
			                 
			                data[6] = (byte) seed;  
			                
			                //CSUM32 of the code buffer:
			                IpacsProtocolRoutines.itobBuff(data, 7, csum32, 4);
			                
			                for (itemCtr = 0; itemCtr < 13; itemCtr++) {
			                	data[11 + itemCtr] = (byte) (0xff);
			                }
			                data[32] = (byte) (qualInfo.hwTypeMain & 0xff);
			                data[33] = (byte) ((qualInfo.hwTypeMain >> 8) & 0xff);
			                data[34] = (byte) (qualInfo.swTypeMain & 0xff);
			                data[35] = (byte) ((qualInfo.swTypeMain >> 8) & 0xff);

			                if (qualInfo.mainFwAllowChange) {
				                data[39] = AU_SW_CH_CODE2_VALUE;
				                data[40] = AU_SW_CH_CODE1_VALUE;
				                data[41] = AU_SW_CH_CODE0_VALUE;
			                }
			                if (csum16LegacyBugMode) {
				                data[42] = (byte) 0xfe;
			                }
			                
		                    log(0, "Writing CFLASH area to sector 0...");
		                    
		                	int wrFlags1 = 5;
		                	// Flag 16 re-enables write protection after sector 0 is written.
		                	int wrFlags2 = 16;
		                	log(1, "Enabling write protection after write to sector 0.");
		                	
		                	result = targetWriteMemBlock(ipacsTcl, 2, wrFlags1, wrFlags2, CFLASH_FIRST_ADRESS, CFLASH_AREA_SIZE, data, 0, true, 4);
		                    
		                	if (result == RES_OK) {
		                
		                		//Finalize with target reboot and AUD end
			                	mfuState = MFU_STATE.INIT_TARGET_RESET;
		                		
			                }
			                else if (result == RES_CONN_ERROR) {
			                	log(0, "Connection lost when writing CFLASH sector 0. Bailing out.");
	   							audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
			        			mfuState = MFU_STATE.ERROR;
			                }
			                else {
			        			log(0, "Error when writing CFLASH sector 0. Aborting AUD session.");
               					audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
			        			mfuState = MFU_STATE.ABORT_AUD;
			                }
		                }
		            }
		            break;
    			case INIT_TARGET_RESET:
       				//Write INIT reset mode to target:
    				//Finalize with target reboot and AUD end
   					log(2, "Initializing for target reset...");

    		    	//Set command to AUD checker:
    		    	data[0] = AU_MODE_ISSUE_RESET;
    		    	result = targetWriteEE(ipacsTcl, EE_AU_MODE, 1, data, 0);
    		    	if (result == RES_OK ) {
    		    		log(0, "Successfully initialized target reset. AUD operation ends.");
    					tmp = sDurationTimerGet();
    					log(0, "Elapsed update time (this session): " + (tmp / 60) + "m, " + (tmp % 60) + "s.");
    		    		// Result 5 tells the caller that a target reset was initiated. The final
    		    		// case passes it through unchanged.
    		    		result = RES_OK_UPDATE;
    		    		mfuState = MFU_STATE.DONE;
    				}
    				else {
    					log(0, "Failed to initialize target reset. AUD operation failed!");
   						mfuState = MFU_STATE.ERROR;
    				}

    				break;
    			case ABORT_AUD:
        			log(0, "Aborting AUD session...");
        			// Result 4 means the link is gone, so no abort writes are attempted and the
        			// target record is left as it was.
        			if (result == RES_CONN_ERROR) {
          				log(0, "Connection to target lost. Abort failed!");
            		}
            		else {
        		    	//Store AUD Error code in target. 
        		    	log(0, "Storing error code: " + audErrorCode);
        		        data[0] = (byte) (audErrorCode & 0xff);
        		        // EEPROM 404 is record byte 20 (384 + 20), which the next status check
        		        // reads as the result code of the failed session.
        		        result = targetWriteEE(ipacsTcl, EE_AU_RESULT_CODE, 1, data, 0);

        		        if (result == RES_OK) { 
        		        	log(1, "Erasing config ID...");
        		        	for (itemCtr = 0; itemCtr < 4; itemCtr++) {
        		        		data[itemCtr] = (byte) (0x00);
        		        	}
        		        	// EEPROM 389-392 is record bytes 5-8, the config ID. With it zeroed,
        		        	// the config ID check on resume cannot pass.
        		        	result = targetWriteEE(ipacsTcl, EE_AU_VALID_CFG_ID3, 4, data, 0);
        		        }
        		        if (result == RES_OK) { 
        		        	//Store remaining attempts counter
	   						log(0, "Storing attempt counter: " + fwUpdateAttemptCtr);
	   						data[0] = (byte) (fwUpdateAttemptCtr & 0xff);
	   						// EEPROM 434 is record byte 50 (384 + 50). The next status check reads
	   						// it as the remaining attempt count.
	   						result = targetWriteEE(ipacsTcl, EE_AU_ATTEMPT_CTR, 1, data, 0);
        		        }
        		        if (result == RES_OK) {
        		        	log(1, "Setting IDLE mode.");
        		    		//Set mode to IDLE again:
        		    		data[0] = AU_MODE_IDLE;
        		    		// With the mode back at 0, the next status check takes the idle branch
        		    		// and reads the stored result code and attempt counter.
        		    		result = targetWriteEE(ipacsTcl, EE_AU_MODE, 1, data, 0);
        		        }
        			}
        			mfuState = MFU_STATE.ERROR;

    				break;
    			case ERROR:
    				log(0, "AUD operation failed! Error code: " + audErrorCode);

    				// Result 4 is kept so the caller can tell a lost connection from other
    				// failures.
    				if (result != RES_ERROR && result != RES_CONN_ERROR) {
    					result = RES_ERROR;
    				}
					done = true;
    				break;
    			default:
    				if (result != RES_OK && result != RES_ERROR && result != RES_OK_UPDATE && result != RES_CONN_ERROR) {  
    					result = RES_ERROR; 
    				}
					done = true;
    				break;
    		}
    	}
    	// A stopped session always returns 1, even after a successful reset.
    	if (!sessionRunning) {
         	result = RES_ERROR;
    	}

		return result;
	}
	
	// States of the AFU firmware update
	private enum AFU_STATE {
		INIT,				// 0,
		CHECK_AUD_STATUS,	// 1,
		INITIATE_FW_UPDATE,	// 2,
		RESUME_FW_UPDATE,	// 3,
		START_FW_UPDATE,	// 4,
		PROCESS_FW_UPDATE,	// 5,
		INIT_CSUM_CALC,		// 6
		CHK_CSUM_CALC,		// 7
		WRITE_DONE,			// 8,    
		INIT_UPDATE_REPORT,	// 9,
		ABORT_AUD,			// 10,
		ERROR,				// 11,
		DONE,				// 12,
	}
	
	/**
	 * Runs the aux firmware update state machine until DONE or ERROR, or until sessionRunning is
	 * cleared. ipacsTcl carries the AUD area and boot control, and ipacsTcl2 carries the flash
	 * transfer. Returns 0 if nothing was done or it finished OK, 1 on error, 4 on lost connection
	 * and 5 when the session should end after the report was set up.
	 */
	private int processAuxFWUpdate(IpacsTransmissionControlLayer ipacsTcl, IpacsTransmissionControlLayer ipacsTcl2, IpacsServerParameters params) {
		int result = RES_OK;
		boolean done = false;
		byte[] audData = new byte[AU_AREA_SIZE];
		byte[] data = new byte[16416];
		byte[] auxFwBuff = null;
		int i;
		int tmp;
		int fwUpdateAttemptCtr = 0;
		int fwUpdateAttemptCtrTarget = 0;
		int actHwType;
		int actSwType;
		int actVer;
		int prevVer;
		int actSect = 0;
		int sector = 0;
		int berCsum32 = 0;
		int maxCfgBytes32 = 0;
		int sectorEraseSize = 0;
		int sectorsForFirmware = 0;
		int csum32Target;
		int targetChipType;
		int targetAddress32;
		int wrFlags1;
		int wrFlags2;
		int writeSize;
		int address32;
		int audMode;
		int updateType;
		int resultCode;
		int audErrorCode = 0;
		int[] bootStat = new int[2];
		boolean auxFwReadDone = false;
		AFU_STATE afuState = AFU_STATE.INIT;
		AFU_STATE afuAction;
		String str;
		int audBaseAddress = EE_AU_FIRST_ADRESS;
		int auxLocalProfileIndex = 0;
		int[] auxResProfileTable = {0, 3, 6};
		final int INITIAL_AUX_LOCAL_PROFILE_INDEX = 2;

		while (sessionRunning && !done) {
			switch(afuState) {
				case INIT:
					// Started here so INIT_UPDATE_REPORT can log the elapsed time of this session.
					sDurationTimerSet(0);
					afuState = AFU_STATE.DONE;
					if (qualInfo.auxFwFound) {
						afuState = AFU_STATE.CHECK_AUD_STATUS;
					}
					else {
						// No update info found
						result = RES_OK;	// done
						log(0, "No AUX firmware found for the target during qualification. Skipping update.");
					}
					break;
				case CHECK_AUD_STATUS:
					log(2, "Checking AUD status...");
					// ERROR is the default here, so a failed file check or memory read ends the
					// run unless a later branch sets another state.
					afuState = AFU_STATE.ERROR;
					// A fresh session gets 20 attempts. Counts read from the target are capped to
					// this same value at 134.
					fwUpdateAttemptCtr = INITIAL_AUX_FW_UPDATE_ATTEMPTS;
					result = handleAuxFwFile();
					if (result == RES_OK) {
						// Check HW and SW match
						if (qualInfo.hwTypeAux == ch2Info.hwType && qualInfo.swTypeAux == ch2Info.swType) {
							log(1, "HW type from file: " + qualInfo.hwTypeAux + " HW type from target: " + ch2Info.hwType);
							log(1, "SW type from file: " + qualInfo.swTypeAux + " SW type from target: " + ch2Info.swType);
							log(1, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionAux) + " Version from target: " + IpacsProtocolRoutines.verToString(ch2Info.version));
						}
						else {
							log(0, "Error: HW or SW type differs between target and file suggested from qualification. Qualification has failed! Skipping update.");
							log(0, "HW type from file: " + qualInfo.hwTypeAux + " HW type from target: " + ch2Info.hwType);
							log(0, "SW type from file: " + qualInfo.swTypeAux + " SW type from target: " + ch2Info.swType);
							log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionAux) + " Version from target: " + IpacsProtocolRoutines.verToString(ch2Info.version));
							result = RES_ERROR;	// error
						}
						// Files below version 519 are refused even when hardware and software
						// types match.
						if (result == RES_OK && qualInfo.versionAux < MIN_UPDATEABLE_AUX_VERSION) {
							log(0, "Error: Suggested file from qualification does not meet minimum version requirements (at least ver " + IpacsProtocolRoutines.verToString(MIN_UPDATEABLE_AUX_VERSION) + "). Skipping update.");
							log(0, "HW type from file: " + qualInfo.hwTypeAux + " SW type from file: " + qualInfo.swTypeAux);
							log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionAux));
							result = RES_ERROR;	// error
						}
					}
					// The 80 bytes read here stay in audData for the rest of the run.
					// RESUME_FW_UPDATE checks them, and START_FW_UPDATE takes the saved sector
					// pointer from bytes 14..17. Reusing audData for anything else before then
					// would break a resume.
					if (result == RES_OK) {
						// Check for ongoing update operation
						result = targetReadMem(ipacsTcl, 1, audBaseAddress, AU_AREA_SIZE, audData);
					}
					if (result == RES_OK) {
						audMode = IpacsProtocolRoutines.btoi(audData[PTR_AU_MODE]);
						log(2, "Current Auto updater mode: " + audMode);
						updateType = IpacsProtocolRoutines.btoi(audData[PTR_AU_UPDATE_TYPE]);
						log(2, "Current Update type code: " + updateType);
						resultCode = IpacsProtocolRoutines.btoi(audData[PTR_AU_RESULT_CODE]);
						log(2, "Current Auto updater result code: " + resultCode);
						// Get attempt limit
						fwUpdateAttemptCtrTarget = IpacsProtocolRoutines.btoi(audData[PTR_AU_ATTEMPT_CTR]);
						if (fwUpdateAttemptCtrTarget > INITIAL_AUX_FW_UPDATE_ATTEMPTS) {
							fwUpdateAttemptCtrTarget = INITIAL_AUX_FW_UPDATE_ATTEMPTS;
						}
						// Mode 4 is an active session, 6 or 7 is skipped as busy, and 0 or 8 has
						// its previous result checked. Any other mode is taken over.
						if (audMode == AU_MODE_PROCESS_ONLINE_SESSION) {
							// see if we found an auto updater session for an aux FW update operation
							if (updateType == AUD_UPDATE_TYPE_AUX_FW) {
								// A resume uses up one attempt. A stored 3 resumes with 2. A
								// stored 1 gives 0, and the session is aborted with code 42.
								fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
								if (fwUpdateAttemptCtr > 0) {
									fwUpdateAttemptCtr--;
								}
								if (fwUpdateAttemptCtr > 0) {
									log(0, "Detected ongoing AUD Aux FW update session, resuming operation. Attempt counter: " + fwUpdateAttemptCtr);
									afuState = AFU_STATE.RESUME_FW_UPDATE;
								}
								else {
									log(0, "Detected ongoing AUD Aux FW update session but no more attempts left for updating to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionAux) + ". Aborting AUD session.");
									audErrorCode = AU_RES_NO_MORE_ATTEMPTS;	// no more attempts
									afuState = AFU_STATE.ABORT_AUD;
								}
							}
							else {
								// not an auto updater session for an aux FW update operation
								if (params.enableAudFWUpdate && updateType == AUD_UPDATE_TYPE_MAIN_FW) {
									// there is an ongoing main FW update operation for the target. Skip!
									log(0, "Detected ongoing main FW update operation, skipping Aux FW update.");
									afuState = AFU_STATE.DONE;
								}
								else {
									// main FW or nRF update is ongoing but not currently supported. Just drop and take control
									log(0, "Detected ongoing main or nRF FW update in target, but main FW update is currently not enabled. Taking over update session.");
									// CHECK_AUD_STATUS is not a loop back into this case. Set
									// inside this case, it marks that a new update may be started,
									// and the update mode decision after these checks turns it
									// into INITIATE_FW_UPDATE or DONE, as for the other branches
									// that leave it at CHECK_AUD_STATUS.
									afuState = AFU_STATE.CHECK_AUD_STATUS;
								}
							}
						}
						else if (audMode == AU_MODE_ISSUE_RESET || audMode == AU_MODE_WAITING_FOR_RESET) {
							// AUD is busy with an internal operation. Skip.
							log(0, "Detected ongoing internal AUD operation: " + audMode + " in target, skipping update.");
							afuState = AFU_STATE.DONE;
						}
						else if (audMode == AU_MODE_IDLE || audMode == AU_MODE_UPDATE_REPORT) {
							afuState = AFU_STATE.CHECK_AUD_STATUS;
							// Check for update result info
							actVer = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_ID_INFO_VER_HH, 3);
							prevVer = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_OLD_VER_HH, 3);
							// Only results of an update of type 2 are examined. Result code 1 is
							// the same OK value that INIT_UPDATE_REPORT writes.
							if (updateType == AUD_UPDATE_TYPE_AUX_FW) {
								if ((actVer == qualInfo.versionAux)) {
									if (resultCode == AU_RES_UPDATE_TERMINATED_OK) {
										if (ch2Info.version != actVer) {
											log(0, "Note: Update to version: " + IpacsProtocolRoutines.verToString(actVer) + " from version: " + IpacsProtocolRoutines.verToString(prevVer) + " terminated OK but target version (" + IpacsProtocolRoutines.verToString(ch2Info.version) + ") is not the intended one! Device must have been updated locally.");
										}
										else {
											log(0, "Update to version: " + IpacsProtocolRoutines.verToString(actVer) + " from version: " + IpacsProtocolRoutines.verToString(prevVer) + " carried out successfully.");
										}
										str = createDeviceInfoStr();
										tmp = itwHandler.handleList(pos, 2, 2, ch1Info.serialNo, str);
										// A return of 3 means the device was not on the ITW list.
										// Any other non-zero return is treated as a failed
										// removal.
										if (tmp == 3) {
											log(0, "Note: Device was not on the ITW list. Result code is probably from an earlier update.");
										}
										else {
											audLog(ch1Info.serialNo, "AUD_AUX_FW_OK", 2, resultCode, str, IpacsProtocolRoutines.verToString(prevVer), "Aux FW update from version: " + IpacsProtocolRoutines.verToString(prevVer) + " to version: " + IpacsProtocolRoutines.verToString(actVer) + " carried out successfully.");
											if (tmp != 0) {
												log(0, "Error - could not remove the device from the ITW list.");
											}
										}
									}
									else {
										// A failed earlier result also uses up one attempt. If any
										// remain, the state stays CHECK_AUD_STATUS and a new
										// session starts with the lower counter. At 0, forced mode
										// (4) starts over with 20, and other modes end in DONE.
										fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
										if (fwUpdateAttemptCtr > 0) {
											fwUpdateAttemptCtr--;
										}
										// Update failed
										log(0, "Update from version: " + IpacsProtocolRoutines.verToString(prevVer) + " to version: " + IpacsProtocolRoutines.verToString(actVer) + " failed. Error code: " + resultCode);
										if (fwUpdateAttemptCtr > 0) {
											log(0, "Restarting Aux FW update. Attempt counter: " + fwUpdateAttemptCtr);
										}
										if (fwUpdateAttemptCtr <= 0) {
											str = createDeviceInfoStr();
											tmp = itwHandler.handleList(pos, 2, 2, ch1Info.serialNo, str);
											if (tmp == 3) {
												log(0, "Note: Device was not on the ITW list. Result code is probably from an earlier update.");
											}
											else {
												audLog(ch1Info.serialNo, "AUD_AUX_FW_ERROR", 2, resultCode, str, IpacsProtocolRoutines.verToString(prevVer), "Aux FW update to version: " + IpacsProtocolRoutines.verToString(actVer) + " from version: " + IpacsProtocolRoutines.verToString(prevVer) + " failed. No more attempts. Error code last attempt: " + resultCode);
												if (tmp != 0) {
													log(0, "Error - could not remove the device from the ITW list.");
												}
											}
											if (qualInfo.auxFwUpdateMode == FW_UPDATE_MODE_FORCED) {
												log(0, "No more attempts left for updating to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionAux));
												log(0, "However Forced update mode is selected. Initializing new AUD session.");
												fwUpdateAttemptCtr = INITIAL_AUX_FW_UPDATE_ATTEMPTS;
											}
											else {
												log(0, "No more attempts left for updating to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionAux) + ". Bailing out.");
												afuState = AFU_STATE.DONE;
											}
										}
									}
								}
								else {
									// Found AUD update info for the aux FW for other version than we have up for qualification now. Skip this part.
									log(0, "Info: found older update status info: " + resultCode + " from when update was made to version: " + IpacsProtocolRoutines.verToString(actVer));
								}
							}
						}
						else {
							afuState = AFU_STATE.CHECK_AUD_STATUS;
						}
						// afuAction keeps whether to resume or start fresh. The update mode then
						// decides whether that action runs: 1 and 4 always run it, 2 only for a
						// newer file, 3 only for an older file, and 0 only resumes. Any other mode
						// is an error.
						if (afuState == AFU_STATE.CHECK_AUD_STATUS || afuState == AFU_STATE.RESUME_FW_UPDATE) {
							afuAction = AFU_STATE.INITIATE_FW_UPDATE;
							if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
								afuAction = AFU_STATE.RESUME_FW_UPDATE;
							}
							afuState = AFU_STATE.DONE;
							if (qualInfo.auxFwUpdateMode == FW_UPDATE_MODE_ALWAYS) {
								log(0, "Update mode: Always. Firmware version for update: " + IpacsProtocolRoutines.verToString(qualInfo.versionAux) + " Firmware version in target: " + IpacsProtocolRoutines.verToString(ch2Info.version));
								afuState = afuAction;
							}
							else if (qualInfo.auxFwUpdateMode == FW_UPDATE_MODE_FORCED) {
								log(0, "Update mode: Forced. Firmware version for update: " + IpacsProtocolRoutines.verToString(qualInfo.versionAux) + " Firmware version in target: " + IpacsProtocolRoutines.verToString(ch2Info.version));
								afuState = afuAction;
							}
							else if (qualInfo.auxFwUpdateMode == FW_UPDATE_MODE_UPGRADE) {
								if (ch2Info.version < qualInfo.versionAux) {
									log(0, "Update mode: Upgrade. Newer firmware (" + IpacsProtocolRoutines.verToString(qualInfo.versionAux) + ") than current (" + IpacsProtocolRoutines.verToString(ch2Info.version) + ") found. Starting update.");
									afuState = afuAction;
								}
								else {
									log(0, "Update mode: Upgrade. Current target firmware (" + IpacsProtocolRoutines.verToString(ch2Info.version) + ") is newer or same as the suggested (" + IpacsProtocolRoutines.verToString(qualInfo.versionAux) + "). Skipping update.");
								}
							}
							else if (qualInfo.auxFwUpdateMode == FW_UPDATE_MODE_DOWNGRADE) {
								if (ch2Info.version > qualInfo.versionAux) {
									log(0, "Update mode: Downgrade. Older firmware (" + IpacsProtocolRoutines.verToString(qualInfo.versionAux) + ") than current (" + IpacsProtocolRoutines.verToString(ch2Info.version) + ") found. Starting update.");
									afuState = afuAction;
								}
								else {
									log(0, "Update mode: Downgrade. Current target firmware (" + IpacsProtocolRoutines.verToString(ch2Info.version) + ") is older or same as the suggested (" + IpacsProtocolRoutines.verToString(qualInfo.versionAux) + "). Skipping update.");
								}
							}
							else if (qualInfo.auxFwUpdateMode == FW_UPDATE_MODE_NONE) {
								if (afuAction == AFU_STATE.RESUME_FW_UPDATE) {
									log(0, "Update mode: None. But detected ongoing Aux FW update session for the target. Resuming current update.");
									afuState = afuAction;
								}
								else {
									log(0, "Update mode: None and no ongoing Aux FW update session for the target. No Aux FW update will be carried out.");
								}
							}
							else {
								log(0, "Error: No update action defined by qualification. Bailing out.");
								afuState = AFU_STATE.ERROR;
							}
						}
					}
					break;
				case INITIATE_FW_UPDATE:
					log(2, "Initializing for Aux FW update...");
					afuState = AFU_STATE.ERROR;
					str = createDeviceInfoStr();
					tmp = itwHandler.handleList(pos, 1, 2, ch1Info.serialNo, str);
					if (tmp == 0) {
						for (i = 0; i < AU_AREA_SIZE; i++) {
							audData[i] = 0;
						}
						audData[PTR_AU_MODE] = AU_MODE_IDLE;
						audData[1] = 0;
						audData[2] = 0;
						audData[3] = 0; 
						audData[4] = 0;
						// Bytes 5..8 form the config ID. RESUME_FW_UPDATE rejects a resume unless
						// they match these values, and ABORT_AUD zeroes them.
						audData[PTR_AU_VALID_CFG_ID3] = AU_VALID_CFG_ID3_VALUE;	// AUD config ID
						audData[PTR_AU_VALID_CFG_ID2] = AU_VALID_CFG_ID2_VALUE;
						audData[PTR_AU_VALID_CFG_ID1] = AU_VALID_CFG_ID1_VALUE;
						audData[PTR_AU_VALID_CFG_ID0] = AU_VALID_CFG_ID0_VALUE;
						audData[9] = 0;
						audData[10] = 0;
						audData[11] = 0;
						audData[12] = 0;
						audData[13] = 0;
						audData[PTR_AU_NEXT_SECTOR] = 0;
						audData[15] = 0;
						audData[16] = 0;
						audData[17] = 0;	// future use
						if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14]) {
							// Report via Periodic Test Alarm
							log(2, "Setting reporting mode to report via Periodic Test Alarm.");
							audData[PTR_AU_RESULT_REPORT_MODE] = AU_RESULT_REPORT_MODE_TEST_ALARM; 
						}
						else if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[45]) {
							// Report via Online update
							if (ch1Info.version < MIN_REPORT_VIA_UPDATE) {
								log(0, "Note: Target main version does not support reporting via Online Update. Reporting via Online Poll instead.");
								audData[PTR_AU_RESULT_REPORT_MODE] = AU_RESULT_REPORT_MODE_ONLINE_POLL; 
							}
							else {
								log(2, "Setting reporting mode to report via Online Update.");
								audData[PTR_AU_RESULT_REPORT_MODE] = AU_RESULT_REPORT_MODE_ONLINE_UPDATE; 
							}
						}
						else {
							// Default: report via Online Poll
							log(2, "Setting reporting mode to report via Online Poll.");
							audData[PTR_AU_RESULT_REPORT_MODE] = AU_RESULT_REPORT_MODE_ONLINE_POLL; 
						}
						audData[PTR_AU_UPDATE_TYPE] = AUD_UPDATE_TYPE_AUX_FW;	// Update type: aux FW
						audData[PTR_AU_RESULT_CODE] = AU_RES_NONE;	// ongoing update
						for (i = 0; i < 16; i++) {
							audData[21 + i] = 0;
						}
						IpacsProtocolRoutines.itobBuff(audData, PTR_AU_ID_INFO_HWTYPE_MSB, qualInfo.hwTypeAux, 2);   // Initiated Target HW type code
						IpacsProtocolRoutines.itobBuff(audData, PTR_AU_ID_INFO_SWTYPE_MSB, qualInfo.swTypeAux, 2);   // Initiated Target SW type code
						// Bytes 41..43 and 46..48 are read back at 176/177 and 401 as the target
						// and previous versions. Bytes 37..40 are read at 399/400.
						IpacsProtocolRoutines.itobBuff(audData, PTR_AU_ID_INFO_VER_HH, qualInfo.versionAux, 3); // Initiated Target Version
						IpacsProtocolRoutines.itobBuff(audData, 44, ch2Info.swType, 2);   // Previous Target SW type code
						IpacsProtocolRoutines.itobBuff(audData, PTR_AU_OLD_VER_HH, ch2Info.version, 3); // Previous Target Version
						audData[49] = 0;	// future use
						// This counter is read back from byte 50 in CHECK_AUD_STATUS of a later
						// session and capped to 20 there.
						audData[PTR_AU_ATTEMPT_CTR] = (byte)fwUpdateAttemptCtr;  // attempt limit
						// Prepare for code transfer
						result = targetWriteEE(ipacsTcl, audBaseAddress, AU_AREA_SIZE, audData, 0);
						if (result == RES_OK) {
							// Set the mode
							audData[PTR_AU_MODE] = AU_MODE_PROCESS_ONLINE_SESSION;
							result = targetWriteEE(ipacsTcl, audBaseAddress, 1, audData, 0);
						}
						if (result == RES_OK) {
							log(0, "Starting Aux FW update to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionAux) + " for target: " + ch2Info.serialNo + " HW type: " + ch2Info.hwType + " SW type: " + ch2Info.swType + " Current version: " + IpacsProtocolRoutines.verToString(ch2Info.version));
							str = createDeviceInfoStr();
							audLog(ch1Info.serialNo, "AUD_AUX_FW_START", 2, 0, str, IpacsProtocolRoutines.verToString(qualInfo.versionAux), "Starting Aux FW update from version: " + IpacsProtocolRoutines.verToString(ch2Info.version) + " to version: " + IpacsProtocolRoutines.verToString(qualInfo.versionAux));
							afuState = AFU_STATE.START_FW_UPDATE;
						}
					}
					else {
						result = RES_ERROR;
						if (tmp == 2) {
							log(0, "ITW list is full! Skipping update.");
						}
						else {
							log(0, "Error - could not add the device to the ITW list. Skipping update.");
						}
					}
					break;
				case RESUME_FW_UPDATE:
					log(2, "Resuming Aux FW update...");
					//-------------------------------
					// first check if the current AUD config is acceptable in relation to the attempted update
					// -------------------------------
					// Check that we are still in PRE_TRANSFER mode
					audMode = IpacsProtocolRoutines.btoi(audData[PTR_AU_MODE]);
					actVer = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_ID_INFO_VER_HH, 3);	// Target Version
					prevVer = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_OLD_VER_HH, 3); // Previous Target Version
					// Any failed resume check restarts through INITIATE_FW_UPDATE, which keeps the
					// already decremented attempt counter.
					if (audMode != AU_MODE_PROCESS_ONLINE_SESSION) {
						log(0, "Error: Detected invalid mode: " + audMode + " when resuming update to version: " + IpacsProtocolRoutines.verToString(actVer) + ". Skipping resume and starting over.");
						afuState = AFU_STATE.INITIATE_FW_UPDATE;
					}
					// Check Config ID match
					if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
						if (IpacsProtocolRoutines.btoi(audData[PTR_AU_VALID_CFG_ID3]) != AU_VALID_CFG_ID3_VALUE ||
							IpacsProtocolRoutines.btoi(audData[PTR_AU_VALID_CFG_ID2]) != AU_VALID_CFG_ID2_VALUE ||
							IpacsProtocolRoutines.btoi(audData[PTR_AU_VALID_CFG_ID1]) != AU_VALID_CFG_ID1_VALUE ||
							IpacsProtocolRoutines.btoi(audData[PTR_AU_VALID_CFG_ID0]) != AU_VALID_CFG_ID0_VALUE) {
							log(0, "Error: Invalid CFG ID: 0x" + IpacsProtocolRoutines.bytesToHex(audData, 5, 4) + " detected when resuming update to version: " + IpacsProtocolRoutines.verToString(actVer) + ". Skipping resume and starting over.");
							afuState = AFU_STATE.INITIATE_FW_UPDATE;
						}
					}
					if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
						// check if the FW file and target matches what was previously logged
						actHwType = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_ID_INFO_HWTYPE_MSB, 2);
						actSwType = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_ID_INFO_SWTYPE_MSB, 2);
						actVer = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_ID_INFO_VER_HH, 3);
						if (actHwType != qualInfo.hwTypeAux || actSwType != qualInfo.swTypeAux || actVer != qualInfo.versionAux) {
							log(0, "HW type, SW type or version differs between previously downloaded to target and file suggested from qualification. Skipping resume and starting over.");
							log(0, "HW type from file: " + qualInfo.hwTypeAux + " HW type from target: " + actHwType);
							log(0, "SW type from file: " + qualInfo.swTypeAux + " SW type from target: " + actSwType);
							log(0, "Version from file: " + IpacsProtocolRoutines.verToString(qualInfo.versionAux) + " Version previously downloaded to target: " + IpacsProtocolRoutines.verToString(actVer));
							afuState = AFU_STATE.INITIATE_FW_UPDATE;
						}
						// Check if current device SW type or HW type have changed since update start
						if (actHwType != ch2Info.hwType || actSwType != ch2Info.swType) {
							log(0, "Target HW type or SW type does not match what was previously downloaded to target. Skipping resume and starting over.");
							log(0, "Target HW type: " + ch2Info.hwType + " HW type in code previously downloaded: " + actHwType);
							log(0, "Target SW type: " + ch2Info.swType + " SW type in code previously downloaded: " + actSwType);
							log(0, "Target version: " + IpacsProtocolRoutines.verToString(ch2Info.version) + " Version of code previously downloaded: " + IpacsProtocolRoutines.verToString(actVer));
							afuState = AFU_STATE.INITIATE_FW_UPDATE;
						}
					}
					if (afuState == AFU_STATE.RESUME_FW_UPDATE) {
						// Store attempt counter
						log(0, "Resume AUD: Storing attempt counter: " + fwUpdateAttemptCtr);
						// The decremented counter is stored before the transfer starts, so an
						// interrupted resume still uses up its attempt.
						data[0] = (byte)fwUpdateAttemptCtr;
						result = targetWriteEE(ipacsTcl, audBaseAddress + PTR_AU_ATTEMPT_CTR, 1, data, 0);
						if (result == RES_OK) {
							afuState = AFU_STATE.START_FW_UPDATE;
						}
						else {
							afuState = AFU_STATE.ERROR;
						}
					}
					break;
				case START_FW_UPDATE:
					log(2, "Starting Aux FW update session...");
					// ------------------------------------
					// Set Resource profile as required
					// ------------------------------------
					audErrorCode = AU_RES_ONLINE_START_FAILED;
					if (!auxFwUpdateIsCellularNative) {
						// Not cellular; promote the resource profile level
						result = resourceLevelPromote(ipacsTcl2, 6);
						if (result != RES_OK) {
							audErrorCode = AU_RES_ONLINE_START_FAILED;
							afuState = AFU_STATE.ABORT_AUD;
						}
					}
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						// Set the initial local resource profile level
						auxLocalProfileIndex = localResourceLevelDemote(ipacsTcl2, auxResProfileTable, INITIAL_AUX_LOCAL_PROFILE_INDEX);
						if (auxLocalProfileIndex >= 0) {
							log(1, "Initial resource profile level: " + auxResProfileTable[auxLocalProfileIndex] + " Data size: " + IpacsProtocolConstants.IPACS_MAX_DATA_RW_SIZE[auxResProfileTable[auxLocalProfileIndex]]);
						}
						else {
							log(0, "Failed to set local resource profile level. Aborting AUD session.");
							audErrorCode = AU_RES_ONLINE_START_FAILED;
							afuState = AFU_STATE.ABORT_AUD;
						}
					}
					// ------------------------------------
					// Login again
					// ------------------------------------
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						result = authLogon(ipacsTcl2, IpacsProtocolConstants.AUTH_LOGON_PASS[6], 6);
						if (result != RES_OK) {
							audErrorCode = AU_RES_ONLINE_START_FAILED;
							afuState = AFU_STATE.ABORT_AUD;
						}
					}
					// ------------------------------------
					// Read Data Flash 2 chip type and memory size from target
					// ------------------------------------
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						// Read target max size of Aux FW
						result = readConfigInfo(ipacsTcl2, 4, data);
						if (result != RES_OK) {
							audErrorCode = AU_RES_ONLINE_START_FAILED;
							afuState = AFU_STATE.ABORT_AUD;
						}
					}
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						targetChipType = IpacsProtocolRoutines.btoi(data[0]);
						log(1, "Data Flash 2 chip type reported by target: " + targetChipType);
						maxCfgBytes32 = IpacsProtocolRoutines.btoiBuff(data, 1, 4);
						log(1, "Data Flash2 memory size reported by target: 0x" + IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4));
						// For cellular native with hwType 4098 below version 1298, the reported
						// chip type and size are replaced. 67108864 is 0x4000000 bytes.
						if (auxFwUpdateIsCellularNative && ch2Info.hwType == 4098 && ch2Info.version < MIN_CORRECT_FLASH2_INFO_AUX_VERSION) {
							log(0, "Note: Target Aux version (" + IpacsProtocolRoutines.verToString(ch2Info.version) + ") reports incorrect info for Data Flash 2. Using default values.");
							targetChipType = DEFAULT_AUX_PRE0_5_18_CHIP_TYPE;	// default
							maxCfgBytes32 = DEFAULT_AUX_PRE0_5_18_CHIP_SIZE;// default
							log(0, "Data Flash 2 default chip type: " + targetChipType);
							log(0, "Data Flash2 default memory size: 0x" + IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4));
						}
						
						// Read sector erase size
						tmp = IpacsProtocolRoutines.scanInfoTable(targetWriteInfo, targetChipType);
						if (tmp >= 0) {
							sectorEraseSize = targetWriteInfo[tmp][2];
							log(1, "Sector erase size for Data Flash2 device in target: " + sectorEraseSize);
						}
						else {
							log(0, "Unsupported Data Flash 2 chip type: " + targetChipType + ". Aborting AUD session.");
							audErrorCode = AU_RES_UNSUPPORTED_CHIP_TYPE;
							afuState = AFU_STATE.ABORT_AUD;
						}
					}
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						if (sectorEraseSize == 0) {
							log(0, "Error: Sector erase size has been calculated to 0. Aborting AUD session.");
							audErrorCode = AU_RES_ONLINE_START_FAILED;
							afuState = AFU_STATE.ABORT_AUD;
						}
						else {
							// Integer division. For example, 67108864 / 65536 gives 1024 sectors.
							// The count is used at 680 so the pointer is always saved after the
							// last sector.
							sectorsForFirmware = maxCfgBytes32/sectorEraseSize;
							log(0, "Sectors for firmware calculated for the target: " + sectorsForFirmware);
						}
					}
					// ----------------------------------
					// Check file size compliance
					// ----------------------------------
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						// hwType 4097 needs the file to fill the flash exactly. Other types accept
						// any file up to the flash size.
						if (ch2Info.hwType == AUX_DEFAULT_HW_TYPE) {
							if (auxFwFileSize != maxCfgBytes32) {
								log(0, "Error: Aux FW file size: " + auxFwFileSize + " does not match VoIP DataFlash2 memory size: " + maxCfgBytes32 + ". Aborting AUD session.");
								audErrorCode = AU_RES_ONLINE_START_FAILED;
								afuState = AFU_STATE.ABORT_AUD;
							}
						}
						else {
							if (auxFwFileSize > maxCfgBytes32) {
								log(0, "Error: Aux FW file size: " + auxFwFileSize + " exceeds VoIP DataFlash2 memory size: " + maxCfgBytes32 + ". Aborting AUD session.");
								audErrorCode = AU_RES_ONLINE_START_FAILED;
								afuState = AFU_STATE.ABORT_AUD;
							}
						}
					}
					// ------------------------------------
					// Login at vendor level and disable the hardware write protection
					// ------------------------------------
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						result = authLogon(ipacsTcl, IpacsProtocolConstants.AUTH_LOGON_PASS[7], 7);
						if (result != RES_OK) {
							audErrorCode = AU_RES_ONLINE_START_FAILED;
							afuState = AFU_STATE.ABORT_AUD;
						}
						else {
							log(1, "Checking current boot area status.");
							result = bootControl(ipacsTcl, 0, 0, bootStat);
							if (result != RES_OK) {
								audErrorCode = AU_RES_ONLINE_START_FAILED;
								afuState = AFU_STATE.ABORT_AUD;
							}
							else {
								log(0, "Disabling hardware write protection for VoIP FLASH.");
								result = bootControl(ipacsTcl, 2, 30, bootStat);
								if (result != RES_OK) {
									audErrorCode = AU_RES_ONLINE_START_FAILED;
									afuState = AFU_STATE.ABORT_AUD;
								}
							}
						}
					}
					// -----------------------------------
					// Initiate target GSM modem to turbo mode if applicable (after logging in at vendor level)
					// -----------------------------------
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						if (auxFwUpdateIsCellularNative && !ch1Info.hwBaseRL78) {
							result = targetSessionControl(ipacsTcl, 53, 3);
							// Result 6 means the command is unsupported, and the default speed is
							// kept. Only other non-zero results abort.
							if (result == RES_OK || result == RES_INVALID_TYPE) {
								if (result == RES_OK) {
									log(2, "Successfully set target GSM modem serial line speed setting to: 3");
								}
								else {
									log(0, "Target does not support GSM modem serial line speed command. Using default speed.");
								}
							}
							else {
								log(0, "Error during GSM modem serial line speed setting. Aborting AUD session.");
								audErrorCode = AU_RES_ONLINE_START_FAILED;
								afuState = AFU_STATE.ABORT_AUD;
							}
						}
					}
					// ------------------------------------------
					// Prepare the firmware transfer
					// ------------------------------------------
					if (afuState == AFU_STATE.START_FW_UPDATE) {
						// Get the next target working sector if this is a resume
						actSect = IpacsProtocolRoutines.btoiBuff(audData, PTR_AU_NEXT_SECTOR, 4);
						log(1, "Reading next sector pointer: " + actSect);
						// Initialize firmware transfer
						auxFwBuff = new byte[sectorEraseSize];
						berCsum32 = 0;
						sector = 0;
						auxFwReadDone = false;
						afuState = AFU_STATE.PROCESS_FW_UPDATE;
					}
					break;
				case PROCESS_FW_UPDATE:
					// -------------------------------------------------
					// Write Firmware sequentially from buffered files
					// -------------------------------------------------
					targetAddress32 = sector * sectorEraseSize;
					// The transfer runs to the end of the reported flash size, not to the end of
					// the file. Sectors past the file are written as 0xff padding.
					if (targetAddress32 >= maxCfgBytes32) {
						log(0, "Firmware transfer completed.");
						afuState = AFU_STATE.INIT_CSUM_CALC;
					}
					else if (targetAddress32 + sectorEraseSize > maxCfgBytes32) {
						log(0, "Error: Attempt writing outside valid address space. Sector: " + sector + " sectorEraseSize: " + sectorEraseSize + " maxCfgBytes32: " + maxCfgBytes32 + "  Aborting AUD session.");
						audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
						afuState = AFU_STATE.ABORT_AUD;
					}
					else {
						// Read the next sector of the firmware file into a buffer
						if (!auxFwReadDone) {
							// The buffer is pre-filled with 0xff so bytes the file read does not
							// supply are written as 0xff.
							for (i = 0; i < sectorEraseSize; i++) {
								auxFwBuff[i] = (byte) 0xff;
							}
							readInputFile(auxFwBuff, 0, sectorEraseSize, auxFwFile, auxFwBufferedStream);
						}
						// Calculate BER chksum
						if (afuState == AFU_STATE.PROCESS_FW_UPDATE) {
							// Every byte of every sector goes into the sum, including sectors
							// skipped on resume and the 0xff padding. The result therefore covers
							// the whole flash area that the target checksums in CHK_CSUM_CALC. The
							// int sum wraps modulo 2^32.
							for (i = 0; i < sectorEraseSize; i++) {
								berCsum32 += IpacsProtocolRoutines.btoi(auxFwBuff[i]);
							}
							// Skip sectors already written before the saved sector pointer
							if (sector < actSect) {
								sector++;
							}
							else {
								log(0, "Aux FW update: programming sector: " + sector);
								address32 = targetAddress32;
								// address32 advances only after a successful write, so a chunk
								// that failed is retried on the next pass. The loop stops as soon
								// as the state leaves PROCESS_FW_UPDATE or the session stops.
								while (address32 < targetAddress32 + sectorEraseSize && afuState == AFU_STATE.PROCESS_FW_UPDATE && sessionRunning) {
									wrFlags1 = 0;
									if (!auxFwReadDone) {
										wrFlags1 |= 5;
									}
									wrFlags2 = 0;
									writeSize = ipacsTcl2.getMaxDataRWsize();
									log(2, "Initial writeSize for current resource profile: " + writeSize);
									// writeSize is capped to one sector so one chunk never crosses
									// into the next sector's buffer range.
									if (writeSize > sectorEraseSize) {
										// attempts to write more than requested sector, cap it!
										writeSize = sectorEraseSize;
										log(1, "Attempt writing more than requested. Limiting writeSize to: " + writeSize);
									}
									// Handle Disable hardware write protection
									if (address32 == (actSect * sectorEraseSize)) {
										log(0, "Disabling write protection at sector: " + sector + ", address: " + address32);
										wrFlags2 |= 8;
									}
									// Handle Enable hardware write protection
									if (address32 + writeSize >= maxCfgBytes32) {
										log(0, "Enabling write protection at sector: " + sector + ", address: " + address32 + " writeSize: " + writeSize);
										wrFlags2 |= 0x10;
									}	
									// Handle Erase
									if (sectorEraseSize > 0) {
										// The erase flag goes only on the chunk at offset 0 of
										// each sector, so each sector is erased once before its
										// data lands.
										if (address32 % sectorEraseSize == 0) {
											log(1, "Erasing at sector: " + sector + ", address: " + address32);
											wrFlags2 |= 3;
										}
									}
									else {
										log(0, "Error: No sector erase size supplied for associated config memory device. Aborting AUD session.");
										audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
										afuState = AFU_STATE.ABORT_AUD;
									}
									// Write data to target
									if (afuState == AFU_STATE.PROCESS_FW_UPDATE) {
										if (wrFlags1 > 0 || wrFlags2 > 0) {
											log(2, "Writing at address: " + address32 + " writeSize: " + writeSize + " Offset: " + (address32 - targetAddress32) + " wrFlags1: " + wrFlags1 + " wrFlags2: " + wrFlags2);
											result = targetWriteMemBlock(ipacsTcl2, 0x04, wrFlags1, wrFlags2, address32, writeSize, auxFwBuff, address32 - targetAddress32, true, 3);
										}
										else {
											log(4, "Nothing to write and no erase/protect/unprotect command at address: " + address32 + ". Skipping write.");
											result = RES_OK;
										}
										
										if (result == RES_OK) {
											address32 += writeSize;
											if (address32 >= targetAddress32 + sectorEraseSize) {
												// Next sector
												sector++;
												// The pointer is saved only every 4th sector, after
												// the last sector, or after every sector when
												// cellular native. A resume can therefore rewrite up
												// to 3 sectors. Example: the pointer was saved at 4
												// and sector 6 fails, so the next resume starts
												// again at sector 4.
												if (sector % 4 == 0 || sector >= sectorsForFirmware || auxFwUpdateIsCellularNative) {
													// Save the next sector pointer for every 4:th sector, the last sector or every sector when cellular native
													log(0, "Aux FW update: saving next sector pointer: " + sector);
													IpacsProtocolRoutines.itobBuff(data, 0, sector, 4);
													result = targetWriteEE(ipacsTcl, audBaseAddress + PTR_AU_NEXT_SECTOR, 4, data, 0);
													// Result 4 goes straight to ERROR, skipping
													// ABORT_AUD. ABORT_AUD would find the connection
													// lost and write nothing anyway.
													if (result == RES_CONN_ERROR) {
														log(0, "Connection lost when storing next sector pointer. Bailing out.");
														audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
														afuState = AFU_STATE.ERROR;
													}
													else if (result != RES_OK) {
														log(0, "Error when storing next sector pointer. Aborting AUD session.");
														audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
														afuState = AFU_STATE.ABORT_AUD;
													}
												}
												
											}
										}
										else if (result == RES_CONN_ERROR) {
											// On result 4 the next smaller profile from {0, 3, 6}
											// is tried and the same address is retried, because
											// address32 was not advanced. From index 2 the steps
											// are 6, then 3, then 0. A loss at index 0 ends in
											// ERROR.
											if (auxLocalProfileIndex > 0) {
												// Try reducing the resource profile level locally
												auxLocalProfileIndex--;
												auxLocalProfileIndex = localResourceLevelDemote(ipacsTcl2, auxResProfileTable, auxLocalProfileIndex);
												if (auxLocalProfileIndex >= 0) {
													log(0, "Switching resource profile level to: " + auxResProfileTable[auxLocalProfileIndex] + " Data size: " + IpacsProtocolConstants.IPACS_MAX_DATA_RW_SIZE[auxResProfileTable[auxLocalProfileIndex]]);
												}
												else {
													log(0, "Failed to set local resource profile level. Aborting AUD session.");
													audErrorCode = AU_RES_ONLINE_START_FAILED;
													afuState = AFU_STATE.ABORT_AUD;
												}
											}
											else {
												log(0, "Connection to target lost. Bailing out.");
												audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
												afuState = AFU_STATE.ERROR;
											}
										}
										else {
											log(0, "Error when writing at sector: " + sector + ", base address: " + address32 + ". Aborting AUD session.");
											audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
											afuState = AFU_STATE.ABORT_AUD;
										}
									}
								}
								if (!sessionRunning) {
									// the transfer was truncated
									log(0, "Error: Session interrupted when writing at sector: " + sector + ". Aborting AUD session.");
									audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
									afuState = AFU_STATE.ABORT_AUD;
								}
							}
						}
					}
					break;
				case INIT_CSUM_CALC:
					log(0, "Initializing for target CSUM calculation...");
					result = targetCsumCalc(ipacsTcl2, 0, maxCfgBytes32, data, true);
					if (result == RES_OK) {
						// The check state polls every 100 ms until sTimer1Flag clears after 15 s.
						// The elapsed time at 769 is 15 minus the time remaining.
						sTimer1Set(CSUM_CALC_TIMEOUT);
						afuState = AFU_STATE.CHK_CSUM_CALC;
					}
					else {
						log(0, "Error: Initializing target CSUM calculation failed. Status code:" + result + " Aborting AUD session.");
						audErrorCode = AU_RES_AUX_INIT_CSUM_CALC_FAILED;
						afuState = AFU_STATE.ABORT_AUD;
					}
					break;
				case CHK_CSUM_CALC:
					log(3, "Checking CSUM calc status....");
					result = targetCsumCalc(ipacsTcl2, 0, maxCfgBytes32, data, false);
					if (result == RES_OK) {
						// Status 1 means the calculation is still running, and 2 means done with
						// the checksum in bytes 1..4. Anything else is a failure.
						tmp = IpacsProtocolRoutines.btoi(data[0]);
						if (tmp == 1) {
							// Ongoing
							if (!sTimer1Flag) {
								log(0, "Error - target CSUM calculation not finished within timeout (15 seconds). Aborting AUD session.");
								audErrorCode = AU_RES_AUX_CSUM_CALC_TIMEOUT;
								afuState = AFU_STATE.ABORT_AUD;
							}
							else {
								// Slow down
								msDelay(100);
							}
						}
						else if (tmp == 2) {
							// CSUM32 calculated
							csum32Target = IpacsProtocolRoutines.btoiBuff(data, 1, 4);
							log(0, "CSUM calcuation done. Elapsed time: " + (CSUM_CALC_TIMEOUT - sTimer1Get()) + "s. Target CSUM: 0x" + IpacsProtocolRoutines.intToHex(csum32Target, 4) + ", calculated CSUM: 0x" + IpacsProtocolRoutines.intToHex(berCsum32, 4));
							if (csum32Target != berCsum32) {
								// A mismatch is accepted only for hwType 2561 with target checksum
								// 0xFC000000. Every other mismatch aborts.
								if (ch1Info.hwType == 2561 && csum32Target == 0xFC000000) {
									// Probably a CLIP 4G device with uninitialized flash
									log(0, "Note: calculated CSUM (0x" + IpacsProtocolRoutines.intToHex(berCsum32, 4) + ") and target CSUM (0xFC000000) differs. This is probably a CLIP 4G device with uninitialized flash. Boot swapping anyway - device will recover when booted from.");
									afuState = AFU_STATE.WRITE_DONE;
								}
								else {
									log(0, "Error - calculated CSUM (0x" + IpacsProtocolRoutines.intToHex(berCsum32, 4) + ") and target CSUM (0x" + IpacsProtocolRoutines.intToHex(csum32Target, 4) + ") differs. Aborting AUD session.");
									audErrorCode = AU_RES_AUX_CSUM_MATCH_FAILED;
									afuState = AFU_STATE.ABORT_AUD;
								}
							}
							else {
								afuState = AFU_STATE.WRITE_DONE;
							}
						}
						else {
							// Not initialized or failed?
							log(0, "CSUM calcuation failed. Status code:" + tmp + " Aborting AUD session.");
							audErrorCode = AU_RES_AUX_INIT_CSUM_CALC_FAILED;
							afuState = AFU_STATE.ABORT_AUD;
						}
					}
					else {
						log(0, "CSUM calcuation request failed. Error code:" + result + " Aborting AUD session.");
						audErrorCode = AU_RES_AUX_INIT_CSUM_CALC_FAILED;
						afuState = AFU_STATE.ABORT_AUD;
					}
					break;
				case WRITE_DONE:
					// Enable Hardware write protect and Boot swap the memory
					log(0, "Enabling hardware write protection for VoIP FLASH.");
					// Write protection is turned back on before the boot swap, and the swap is
					// attempted only if that succeeded.
					result = bootControl(ipacsTcl, 2, 20, bootStat);
					if (result != RES_OK) {
						log(0, "Enabling hardware write protection failed. Aborting AUD session.");
						audErrorCode = AU_RES_AUX_HW_WPROT_FAILED;
						afuState = AFU_STATE.ABORT_AUD;
					}
					if (afuState == AFU_STATE.WRITE_DONE) {
						log(0, "Boot swapping VoIP FLASH.");
						result = bootControl(ipacsTcl, 1, 30, bootStat);
						if (result == RES_OK) {
							afuState = AFU_STATE.INIT_UPDATE_REPORT;
						}
						else {
							log(0, "Boot swapping failed. Aborting AUD session.");
							audErrorCode = AU_RES_AUX_BOOT_SWAP_FAILED;
							afuState = AFU_STATE.ABORT_AUD;
						}
					}
					break;
				case INIT_UPDATE_REPORT:
					log(0, "Initializing for update report...");
					// Just update the result code and the mode
					data[0] = AU_RES_UPDATE_TERMINATED_OK;	// Result code: OK
					result = targetWriteEE(ipacsTcl, audBaseAddress + PTR_AU_RESULT_CODE, 1, data, 0);
					if (result == RES_OK) {
						// Set the mode
						data[0] = AU_MODE_UPDATE_REPORT;	// Report mode				
						result = targetWriteEE(ipacsTcl, audBaseAddress, 1, data, 0);
						if (result == RES_OK) {
							log(0, "Successfully initialized for update report. AUD operation ends.");
							tmp = sDurationTimerGet();
							log(0, "Elapsed update time (this session): " + (tmp/60) + "m, " + (tmp%60) + "s.");
							result = RES_OK_UPDATE;	// end session
							afuState = AFU_STATE.DONE;
						}
						else {
							log(0, "Failed to initialize update report. AUD operation failed!");
							audErrorCode = AU_RES_AUX_UPDATE_REPORT_FAILED;
							afuState = AFU_STATE.ERROR;
						}

					}
					else {
						log(0, "Failed to set result code. AUD operation failed!");
						audErrorCode = AU_RES_AUX_UPDATE_REPORT_FAILED;
						afuState = AFU_STATE.ERROR;
					}
					break;
				case ABORT_AUD:
					log(0, "Aborting AUD session...");
					// After a lost connection (4), no abort writes are tried. Either way the run
					// ends in ERROR.
					if (result == RES_CONN_ERROR) {
						// Nothing more to do
						log(0, "Connection to target lost. Abort failed!");
					}
					else {
						// Store error code as the result code
						log(0, "Storing error code: " + audErrorCode);
						data[0] = (byte)audErrorCode;
						result = targetWriteEE(ipacsTcl, audBaseAddress + PTR_AU_RESULT_CODE, 1, data, 0);
						if (result == RES_OK) {
							// Erase the config ID
							log(1, "Erasing config ID...");
							for (i = 0; i < 4; i++) {
								data[i] = 0;
							}
							result = targetWriteEE(ipacsTcl, audBaseAddress + PTR_AU_VALID_CFG_ID3, 4, data, 0);
						}
						if (result == RES_OK) {
							log(0, "Storing attempt counter: " + fwUpdateAttemptCtr);
							data[0] = (byte)fwUpdateAttemptCtr;
							result = targetWriteEE(ipacsTcl, audBaseAddress + PTR_AU_ATTEMPT_CTR, 1, data, 0);
						}
						if (result == RES_OK) {
							log(1, "Setting IDLE mode.");
							data[0] = AU_MODE_IDLE;
							result = targetWriteEE(ipacsTcl, audBaseAddress, 1, data, 0);
						}
					}
					afuState = AFU_STATE.ERROR;
					break;
				case ERROR:
					log(0, "AUD Operation failed! Error code: " + audErrorCode);
					// Any other code becomes 1. Lost connection (4) is passed through unchanged.
					if (result != RES_ERROR && result != RES_CONN_ERROR) {
						result = RES_ERROR;
					}
					done = true;
					break;
				default: // DONE
					// DONE passes 0, end-of-session (5) and lost connection (4) through unchanged.
					// Anything else becomes 1.
					if (result != RES_OK && result != RES_OK_UPDATE && result != RES_CONN_ERROR) {
						result = RES_ERROR;
					}
					done = true;
					break;				
			}
		}	
		closeInputFile(auxFwFile, auxFwBufferedStream);
		// A stopped session always returns 1, even if the report was already written and result
		// was 5.
		if (!sessionRunning) {
			result = RES_ERROR;
		}
		return result;
	}

    /**
     * Top-level states of processNrfFWUpdate.
     */
    private enum NFU_STATE {
        INIT,
        CHECK_AUD_STATUS,
        INITIATE_FW_UPDATE,
        RESUME_FW_UPDATE,
        START_FW_UPDATE,
        START_FW_UPDATE_CHK_GZ,
        START_FW_DOWNLOAD,
        PROCESS_FW_DOWNLOAD,
        UNPACK_FW_FILES,
        VALIDATE_FW_FILES,
        UPDATE_FW,
        INIT_CSUM_CALC,
        CHK_CSUM_CALC,
        WRITE_DONE,
        INIT_UPDATE_REPORT,
        ABORT_AUD,
        ERROR,
        DONE
    };

    /**
     * Sub-states of the UPDATE_FW step, one PREP/EVAL pair per firmware area.
     */
    private enum UFW_STATE {
        INIT,
        PREP_BOOT,
        EVAL_BOOT,
        PREP_SDEV,
        EVAL_SDEV,
        PREP_APP,
        EVAL_APP,
        INIT_PROG,
        CHK_PROG,
        ABORT_AUD,
        ERROR,
        DONE
    }

// States of the firmware verification (VFW)
/**
 * Sub-states of the VALIDATE_FW_FILES step.
 */
private enum VFW_STATE {
    INIT,
    DISPATCH,
    CHK_FILE_SIZE,
    ERROR,
    DONE
}

/**
 * Mutable int holder used to get extra values back from target calls such as file index, file size
 * and checksum status.
 */
private class reInt {
    /**
     * Public and mutable so that a method can hand an int back through an argument, since Java
     * passes the holder reference by value and not the int itself. Being a non-static inner
     * class, each holder also keeps a reference to its IpacsAutoUpdater.
     */
    public int data = 0;
    public reInt() {
    }
}

/**
 * Runs the whole nRF firmware update as a state machine: qualification checks, AUD area handling,
 * download, unpacking, checksum validation and programming. Each loop pass handles one state until
 * DONE or ERROR, or until sessionRunning clears. The first channel is used for EEPROM and session
 * commands, and the second for file and RF control. Returns 0, 1, 4 or 5.
 */
private int processNrfFWUpdate(IpacsTransmissionControlLayer ipacsTcl, IpacsTransmissionControlLayer ipacsTcl2, IpacsServerParameters param) {
    int result = RES_OK;
    boolean done = false;
    int stat;
    int audMode, resultCode, nrfFwAreaUpdateControl, updateType, actHwType, actSwType, actVer, previousVer;
    int vfwCtr = 0, vfwSize = 0;
    String vfwFile = "";
    byte[] audData = new byte[AU_AREA_SIZE];
    byte[] data = new byte[16416];
    byte[] nrfFwBuff = null;
    int fwUpdateAttemptCtr = 0, fwUpdateAttemptCtrTarget = 0, audErrorCode = 0, sectorSize = 0, actSect = 0, sector = 0, sectorsForFirmware = 0, lastDataSector = 0;
    String csumCalcFile = "";
    int csum32CompareValue = 0;
    int writeLength;
    int targetAddress32, address32, writeSize;
    int mainSessionKeepAliveCtr = 0;
    final int MAIN_SESSION_KEEPALIVE_RELOAD = 200;
    int ufwResult = 0, ufwArea = 0, ufwMode = 0, ufwAttemptCtr = 0;
    String ufwFile = "";
    String unpackFile = "";
    final int UFW_MAX_ATTEMPT_CTR = 4;
    final int UFW_MODE_INIT = 0;
    final int UFW_MODE_LEGACY = 1;
    int nrfLocalProfileIndex = 0;
    // Resource profile levels tried during download, from the highest index down to 0 when the
    // target reports result 4.
    int nrfResProfileTable[] = {
        0, 3, 6
    };
    final int INITIAL_NRF_LOCAL_PROFILE_INDEX = 2;
    final int NRF_FW_SECTOR_SIZE = 1024;
    reInt fileIndex = new reInt();
    reInt fileSize = new reInt();
    reInt csumCalcStatus = new reInt();
    reInt csum32TargetFile = new reInt();
    reInt ufwStatus = new reInt();

    NFU_STATE nfuState = NFU_STATE.INIT;
    NFU_STATE nextStateCsumMatch = NFU_STATE.ABORT_AUD;
    NFU_STATE nextStateCsumMismatch = NFU_STATE.ABORT_AUD;
    VFW_STATE vfwState = VFW_STATE.INIT;
    UFW_STATE ufwState = UFW_STATE.INIT;
    UFW_STATE ufwNextState = UFW_STATE.ABORT_AUD;

    while (sessionRunning && !done) {
        switch (nfuState) {
            case INIT:
                sDurationTimerSet(0);
                // The default is DONE, so a target without qualified nRF firmware ends with result
                // 0.
                nfuState = NFU_STATE.DONE;
                if (qualInfo.nrfFwFound) {
                    nfuState = NFU_STATE.CHECK_AUD_STATUS;
                } else {
                    result = RES_OK;
                    log(0, "No nRF firmware found for the target during qualification. Skipping update.");
                }
                break;
            case CHECK_AUD_STATUS:
                log(2, "Checking AUD status...");
                // The default is ERROR. Any failing check below sets result nonzero, so the state
                // stays ERROR.
                nfuState = NFU_STATE.ERROR;
                fwUpdateAttemptCtr = INITIAL_NRF_FW_UPDATE_ATTEMPTS;
                result = handleNrfMetadataFile();
                if (result == RES_OK) {
                    result = handleNrfFwFile();
                }
                if (result == RES_OK) {
                    if ((qualInfo.hwTypeNrf == ch1Info.nrfHwType) && (qualInfo.swTypeNrf == ch1Info.nrfSwType)) {
                        log(1, "HW type from file: " + qualInfo.hwTypeNrf + " HW type from target: " + ch1Info.nrfHwType);
                        log(1, "SW type from file: " + qualInfo.swTypeNrf + " SW type from target: " + ch1Info.nrfSwType);
                        log(1, "Version from file: " + verToString(qualInfo.versionNrf) + " Version from target: " + verToString(ch1Info.nrfVersion));
                    } else {
                        log(0, "Error: HW or SW type differs between target and file suggested from qualification. Qualification has failed! Skipping update.");
                        log(0, "HW type from file: " + qualInfo.hwTypeNrf + " HW type from target: " + ch1Info.nrfHwType);
                        log(0, "SW type from file: " + qualInfo.swTypeNrf + " SW type from target: " + ch1Info.nrfSwType);
                        log(0, "Version from file: " + verToString(qualInfo.versionNrf) + " Version from target: " + verToString(ch1Info.nrfVersion));
                        result = RES_ERROR;
                    }
                    // Minimum main firmware version for nRF update
                    if ((result == RES_OK) && (ch1Info.version < MIN_MAIN_UPDATEABLE_NRF_VERSION)) {
                        log(0, "Error: Target main firmware does not meet minimum requirements for nRF update. (at least ver " + verToString(MIN_MAIN_UPDATEABLE_NRF_VERSION) + " is needed). Skipping update.");
                        log(0, "Main HW type from target: " + ch1Info.hwType + " Main SW type from target: " + ch1Info.swType);
                        log(0, "Main version from target: " + verToString(ch1Info.version));
                        result = RES_ERROR;
                    }
                    if (result == RES_OK) {
                        // Minimum aux firmware version, depending on the target HW type
                        int tmp = 0;
                        if ((ch1Info.hwType == 2049) || (ch1Info.hwType == 2305)) {
                            tmp = MIN_AUX_R1_UPDATEABLE_NRF_VERSION;
                        } else if (ch1Info.hwType == 2561) {
                            tmp = MIN_AUX_R2_UPDATEABLE_NRF_VERSION;
                        } else {
                            log(0, "Error: Unsupported target HW type (" + ch1Info.hwType + ") for nRF update. Skipping update.");
                            result = RES_ERROR;
                        }
                        if ((result == RES_OK) && (ch2Info.version < tmp)) {
                            log(0, "Error: Target Aux firmware does not meet minimum requirements for nRF update. (at least ver " + verToString(tmp) + " is needed). Skipping update.");
                            log(0, "Aux HW type from target: " + ch2Info.hwType + " Aux SW type from target: " + ch2Info.swType);
                            log(0, "Aux version from target: " + verToString(ch2Info.version));
                            result = RES_ERROR;
                        }
                    }
                    // 1638400 bytes is 1600 sectors of 1024 bytes.
                    if ((result == RES_OK) && (qualInfo.nrfFwSizeGz > MAX_NRF_DOWNLOAD_SIZE)) {
                        log(0, "Error: nRF firmware file (" + qualInfo.nrfFwNameGz + ") size (" + qualInfo.nrfFwSizeGz + ") exceeds maximum allowed download file size (" + MAX_NRF_DOWNLOAD_SIZE + "). Skipping update.");
                        result = RES_ERROR;
                    }
                }
                if (result == RES_OK) {
                    // AUD area in target EEPROM: 80 bytes starting at address 384
                    result = targetReadMem(ipacsTcl, 1, EE_AU_FIRST_ADRESS, AU_AREA_SIZE, audData);
                }
                if (result == RES_OK) {
                    audMode = btoi(audData[PTR_AU_MODE]);
                    log(2, "Current Auto updater mode: " + audMode);
                    updateType = btoi(audData[PTR_AU_UPDATE_TYPE]);
                    log(2, "Current Update type code: " + updateType);
                    nrfFwAreaUpdateControl = btoi(audData[PTR_AU_NRF_FW_AREA_CTRL]);
                    log(2, "Current nRF FW area update control: " + nrfFwAreaUpdateControl);
                    resultCode = btoi(audData[PTR_AU_RESULT_CODE]);
                    log(2, "Current Auto updater result code: " + resultCode);
                    // The stored attempt counter is capped at 20, the same value a fresh session
                    // starts with.
                    fwUpdateAttemptCtrTarget = btoi(audData[PTR_AU_ATTEMPT_CTR]);
                    if (fwUpdateAttemptCtrTarget > INITIAL_NRF_FW_UPDATE_ATTEMPTS) {
                        fwUpdateAttemptCtrTarget = INITIAL_NRF_FW_UPDATE_ATTEMPTS;
                    }
                    if (audMode == AU_MODE_PROCESS_ONLINE_SESSION) //FW Update
                    {
                        // Each session that resumes an nRF update (type 7) uses up one attempt.
                        // Example: stored 20 runs as 19. When it reaches 0 the session aborts with
                        // code 42, and the abort stores the decremented counter.
                        if (updateType == AUD_UPDATE_TYPE_NRF_FW) {
                            fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
                            if (fwUpdateAttemptCtr > 0) {
                                fwUpdateAttemptCtr--;
                            }
                            if (fwUpdateAttemptCtr <= 0) {
                                log(0, "Detected ongoing AUD nRF FW update session but no more attempts left for updating to version: " + verToString(qualInfo.versionNrf) + ". Aborting AUD session.");
                                audErrorCode = AU_RES_NO_MORE_ATTEMPTS;
                                nfuState = NFU_STATE.ABORT_AUD;
                            } else {
                                log(0, "Detected ongoing AUD nRF FW update session, resuming operation. Attempt counter: " + fwUpdateAttemptCtr);
                                nfuState = NFU_STATE.RESUME_FW_UPDATE;
                            }
                        } else if ((param.enableAudFWUpdate) && (updateType == AUD_UPDATE_TYPE_MAIN_FW)) {
                            log(0, "Detected ongoing Main FW update operation, skipping nRF FW update.");
                            nfuState = NFU_STATE.DONE;
                        } else if ((param.enableAudAuxFWUpdate) && (updateType == AUD_UPDATE_TYPE_AUX_FW)) {
                            log(0, "Detected ongoing Aux FW update operation, skipping nRF FW update.");
                            nfuState = NFU_STATE.DONE;
                        } else {
                            log(0, "Detected ongoing Main or Aux FW update in target, but Main or Aux FW update is currently not enabled. Taking over update session.");
                            nfuState = NFU_STATE.CHECK_AUD_STATUS;
                        }
                    } else if ((audMode == AU_MODE_ISSUE_RESET) || (audMode == AU_MODE_WAITING_FOR_RESET)) {
                        log(0, "Detected ongoing internal AUD operation: " + audMode + " in target, skipping update.");
                        nfuState = NFU_STATE.DONE;
                    } else {
                        // Mode 0 is idle (set by ABORT_AUD) and 8 is set once an update report is
                        // initialized. Both carry the last session's result code.
                        if ((audMode == AU_MODE_IDLE) || (audMode == AU_MODE_UPDATE_REPORT)) {
                            nfuState = NFU_STATE.CHECK_AUD_STATUS;
                            actVer = btoiBuff(audData, PTR_AU_ID_INFO_VER_HH, 3);
                            previousVer = btoiBuff(audData, PTR_AU_OLD_VER_HH, 3);
                            // The stored result code is judged only when it belongs to an nRF
                            // update (type 7) to the version now offered. Otherwise it is only
                            // logged.
                            if (updateType == AUD_UPDATE_TYPE_NRF_FW) {
                                if (actVer == qualInfo.versionNrf) {
                                    // After a successful result is reported, the state stays
                                    // CHECK_AUD_STATUS, so the update mode check below still
                                    // decides whether another update starts.
                                    if (resultCode == AU_RES_UPDATE_TERMINATED_OK) {
                                        if (ch1Info.nrfVersion != actVer) {
                                            log(0, "Note: Update to version: " + verToString(actVer) + " from version: " + verToString(previousVer) + " terminated OK but target version (" + verToString(ch1Info.nrfVersion) + ") is not the intended one! Device must have been updated locally.");
                                        } else {
                                            log(0, "Update to version: " + verToString(actVer) + " from version: " + verToString(previousVer) + " carried out successfully.");
                                        }
                                        String str = createDeviceInfoStr();
                                        stat = itwHandler.handleList(this.pos, 2, 3,
                                                ch1Info.serialNo, str);
                                        // Per the log text, handleList with operation 2 removes
                                        // the device from the ITW list, and status 3 means it was
                                        // not on the list. Operation 1 in INITIATE_FW_UPDATE adds
                                        // it.
                                        if (stat == 3) {
                                            log(0, "Note: Device was not on the ITW list. Result code is probably from an earlier update.");
                                        } else {
                                            audLog(ch1Info.serialNo, "AUD_NRF_FW_OK", 7,
                                                    resultCode, str, verToString(previousVer), "nRF FW update from version: " + verToString(previousVer) + " to version: " + verToString(actVer) + " carried out successfully.");
                                            if (stat != 0) {
                                                log(0, "Error - could not remove the device from the ITW list.");
                                            }
                                        }
                                    } else {
                                        fwUpdateAttemptCtr = fwUpdateAttemptCtrTarget;
                                        if (fwUpdateAttemptCtr > 0) {
                                            fwUpdateAttemptCtr--;
                                        }
                                        log(0, "Update from version: " + verToString(previousVer) + " to version: " + verToString(actVer) + " failed. Error code: " + resultCode);
                                        // With attempts left, the state stays CHECK_AUD_STATUS.
                                        // INITIATE_FW_UPDATE then writes the decremented counter
                                        // into audData[50].
                                        if (fwUpdateAttemptCtr > 0) {
                                            log(0, "Restarting nRF FW update. Attempt counter: " + fwUpdateAttemptCtr);
                                        }
                                        if (fwUpdateAttemptCtr <= 0) {
                                            String str = createDeviceInfoStr();
                                            stat = itwHandler.handleList(this.pos, 2, 3,
                                                    ch1Info.serialNo, str);
                                            if (stat == 3) {
                                                log(0, "Note: Device was not on the ITW list. Result code is probably from an earlier update.");
                                            } else {
                                                audLog(ch1Info.serialNo, "AUD_NRF_FW_ERROR", 7,
                                                        resultCode, str, verToString(previousVer), "nRF FW update to version: " + verToString(actVer) + " from version: " + verToString(previousVer) + " failed. No more attempts. Error code last attempt: " + resultCode);
                                                if (stat != 0) {
                                                    log(0, "Error - could not remove the device from the ITW list.");
                                                }
                                            }
                                            // Forced update mode
                                            if (qualInfo.nrfFwUpdateMode == FW_UPDATE_MODE_FORCED) {
                                                log(0, "No more attempts left for updating to version: " + verToString(qualInfo.versionNrf));
                                                log(0, "However Forced update mode is selected. Initializing new AUD session.");
                                                fwUpdateAttemptCtr = INITIAL_NRF_FW_UPDATE_ATTEMPTS;
                                            } else {
                                                log(0, "No more attempts left for updating to version: " + verToString(qualInfo.versionNrf) + ". Bailing out.");
                                                nfuState = NFU_STATE.DONE;
                                            }
                                        }
                                    }
                                } else {
                                    log(0, "Info: found older update status info: " + resultCode + " from when update was made to version: " + verToString(actVer));
                                }
                            }
                        } else {
                            nfuState = NFU_STATE.CHECK_AUD_STATUS;
                        }
                    }
                    // Both a fresh start and a resume pass through the update mode check, which
                    // also sets the area update control: 3 means bootloader, soft device and
                    // application, 2 means bootloader and application, 1 means application only.
                    if ((nfuState == NFU_STATE.CHECK_AUD_STATUS) || (nfuState == NFU_STATE.RESUME_FW_UPDATE)) {
                        NFU_STATE nfuAction;
                        nfuAction = NFU_STATE.INITIATE_FW_UPDATE;
                        if (nfuState == NFU_STATE.RESUME_FW_UPDATE) {
                            nfuAction = NFU_STATE.RESUME_FW_UPDATE;
                        }
                        qualInfo.nrfFwAreaUpdateCtrl = 0;
                        nfuState = NFU_STATE.DONE;
                        if (qualInfo.nrfFwUpdateMode == FW_UPDATE_MODE_ALWAYS) {
                            log(0, "Update mode: Always. Firmware version for update: " + verToString(qualInfo.versionNrf) + " Firmware version in target: " + verToString(ch1Info.nrfVersion));
                            qualInfo.nrfFwAreaUpdateCtrl = 3;
                            nfuState = nfuAction;
                        } else if (qualInfo.nrfFwUpdateMode == FW_UPDATE_MODE_FORCED) {
                            log(0, "Update mode: Forced. Firmware version for update: " + verToString(qualInfo.versionNrf) + " Firmware version in target: " + verToString(ch1Info.nrfVersion));
                            qualInfo.nrfFwAreaUpdateCtrl = 3;
                            nfuState = nfuAction;
                        } else if (qualInfo.nrfFwUpdateMode == FW_UPDATE_MODE_UPGRADE) {
                            qualInfo.nrfFwAreaUpdateCtrl = compareVersionBytes(1, ch1Info.nrfVersion, qualInfo.versionNrf);
                            if (qualInfo.nrfFwAreaUpdateCtrl > 0) {
                                log(0, "Update mode: Upgrade. Newer firmware (" + verToString(qualInfo.versionNrf) + ") than current (" + verToString(ch1Info.nrfVersion) + ") found. Starting update.");
                                nfuState = nfuAction;
                            } else {
                                log(0, "Update mode: Upgrade. Current target firmware (" + verToString(ch1Info.nrfVersion) + ") is newer or same as the suggested (" + verToString(qualInfo.versionNrf) + "). Skipping update.");
                            }
                        } else if (qualInfo.nrfFwUpdateMode == FW_UPDATE_MODE_DOWNGRADE) {
                            qualInfo.nrfFwAreaUpdateCtrl = compareVersionBytes(0, ch1Info.nrfVersion, qualInfo.versionNrf);
                            if (qualInfo.nrfFwAreaUpdateCtrl > 0) {
                                log(0, "Update mode: Downgrade. Older firmware (" + verToString(qualInfo.versionNrf) + ") than current (" + verToString(ch1Info.nrfVersion) + ") found. Starting update.");
                                nfuState = nfuAction;
                            } else {
                                log(0, "Update mode: Downgrade. Current target firmware (" + verToString(ch1Info.nrfVersion) + ") is older or same as the suggested (" + verToString(qualInfo.versionNrf) + "). Skipping update.");
                            }
                        } else if (qualInfo.nrfFwUpdateMode == FW_UPDATE_MODE_NONE) {
                            // With update mode None, only a session already in progress on the
                            // target continues, using the area control stored in audData[51].
                            if (nfuAction == NFU_STATE.RESUME_FW_UPDATE) {
                                log(0, "Update mode: None. But detected ongoing nRF FW update session for the target. Resuming current update.");
                                qualInfo.nrfFwAreaUpdateCtrl = nrfFwAreaUpdateControl; //Use control mode initiated in target
                                nfuState = nfuAction; // Jump to action
                            } else {
                                log(0, "Update mode: None and no ongoing nRF FW update session for the target. No nRF FW update will be carried out.");
                            }
                        } else {
                            log(0, "Error: No update action defined by qualification. Bailing out.");
                            nfuState = NFU_STATE.ERROR;
                        }
                    }
                }
                break;
            case INITIATE_FW_UPDATE:
                log(2, "Initializing for nRF FW update...");
                nfuState = NFU_STATE.ERROR;
                String str = createDeviceInfoStr();
                stat = itwHandler.handleList(this.pos, 1, 3,
                        ch1Info.serialNo, str);
                if (stat == 0) {
                    for (int i = 0; i < AU_AREA_SIZE; i++) {
                        audData[i] = 0;
                    }
                    audData[PTR_AU_MODE] = AU_MODE_IDLE;
                    audData[1] = 0;
                    audData[2] = 0;
                    audData[3] = 0;
                    audData[4] = 0;
                    // Config ID
                    audData[PTR_AU_VALID_CFG_ID3] = AU_VALID_CFG_ID3_VALUE;
                    audData[PTR_AU_VALID_CFG_ID2] = AU_VALID_CFG_ID2_VALUE;
                    audData[PTR_AU_VALID_CFG_ID1] = AU_VALID_CFG_ID1_VALUE;
                    audData[PTR_AU_VALID_CFG_ID0] = AU_VALID_CFG_ID0_VALUE;
                    audData[9] = 0;
                    audData[10] = 0;
                    audData[11] = 0;
                    audData[12] = 0;
                    audData[13] = 0;
                    audData[PTR_AU_NEXT_SECTOR] = 0;
                    audData[15] = 0;
                    audData[16] = 0;
                    audData[17] = 0;
                    // Reporting mode
                    if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[14]) {
                        log(2, "Setting reporting mode to report via Periodic Test Alarm.");
                        audData[PTR_AU_RESULT_REPORT_MODE] = AU_RESULT_REPORT_MODE_TEST_ALARM;
                    } else if (postProcessingEventType == IpacsProtocolConstants.ALARMTYPE_VALUES[45]) {
                        if (ch1Info.version < MIN_REPORT_VIA_UPDATE) {
                            log(0, "Note: Target main version does not support reporting via Online Update. Reporting via Online Poll instead.");
                            audData[PTR_AU_RESULT_REPORT_MODE] = AU_RESULT_REPORT_MODE_ONLINE_POLL;
                        } else {
                            log(2, "Setting reporting mode to report via Online Update.");
                            audData[PTR_AU_RESULT_REPORT_MODE] = AU_RESULT_REPORT_MODE_ONLINE_UPDATE;
                        }
                    } else {
                        log(2, "Setting reporting mode to report via Online Poll.");
                        audData[PTR_AU_RESULT_REPORT_MODE] = AU_RESULT_REPORT_MODE_ONLINE_POLL;
                    }
                    audData[PTR_AU_UPDATE_TYPE] = AUD_UPDATE_TYPE_NRF_FW;
                    audData[PTR_AU_RESULT_CODE] = AU_RES_NONE;
                    for (int i = 0; i < 16; i++) {
                        audData[21 + i] = 0;
                    }
                    itobBuff(audData, PTR_AU_ID_INFO_HWTYPE_MSB, qualInfo.hwTypeNrf, 2);
                    itobBuff(audData, PTR_AU_ID_INFO_SWTYPE_MSB, qualInfo.swTypeNrf, 2);
                    // Bytes 41..43 hold the target version and 46..48 the version before the
                    // update. CHECK_AUD_STATUS reads both in a later session.
                    itobBuff(audData, PTR_AU_ID_INFO_VER_HH, qualInfo.versionNrf, 3);
                    itobBuff(audData, 44, ch1Info.nrfSwType, 2);
                    itobBuff(audData, PTR_AU_OLD_VER_HH, ch1Info.nrfVersion, 3);
                    audData[49] = 0;
                    audData[PTR_AU_ATTEMPT_CTR] = (byte) fwUpdateAttemptCtr;
                    audData[PTR_AU_NRF_FW_AREA_CTRL] = (byte) qualInfo.nrfFwAreaUpdateCtrl;
                    // The whole area is written with the mode byte still 0. Mode 4 is written on
                    // its own afterwards, so the target only shows an nRF session in progress once
                    // every other field is in place. A failed first write leaves the mode byte
                    // unchanged.
                    result = targetWriteEE(ipacsTcl, EE_AU_FIRST_ADRESS, AU_AREA_SIZE, audData, 0);
                    if (result == RES_OK) {
                        audData[PTR_AU_MODE] = AU_MODE_PROCESS_ONLINE_SESSION;
                        result = targetWriteEE(ipacsTcl, EE_AU_MODE, 1, audData, 0);
                    }
                    if (result == RES_OK) {
                        log(0, "Starting nRF FW update to version: " + verToString(qualInfo.versionNrf) + " for target: " + ch1Info.serialNo + " nRF HW type: " + ch1Info.nrfHwType + " nRF SW type: " + ch1Info.nrfSwType + " Current nRF version: " + verToString(ch1Info.nrfVersion));
                        str = createDeviceInfoStr();
                        audLog(ch1Info.serialNo, "AUD_NRF_FW_START", 7, 0, str, verToString(qualInfo.versionNrf),
                                "Starting nRF FW update from version: " + verToString(ch1Info.nrfVersion) + " to version: " + verToString(qualInfo.versionNrf));
                        nfuState = NFU_STATE.START_FW_UPDATE;
                    }
                } else if (stat == 2) {
                    log(0, "ITW list is full! Skipping update.");
                    result = RES_ERROR;
                } else {
                    log(0, "Error - could not add the device to the ITW list. Skipping update.");
                    result = RES_ERROR;
                }
                break;
            case RESUME_FW_UPDATE:
                log(2, "Resuming nRF FW update...");
                // This checks the AUD area read in CHECK_AUD_STATUS. Any mismatch below sends the
                // flow to INITIATE_FW_UPDATE, which rewrites the whole area.
                audMode = btoi(audData[PTR_AU_MODE]);
                nrfFwAreaUpdateControl = btoi(audData[PTR_AU_NRF_FW_AREA_CTRL]);
                actVer = btoiBuff(audData, PTR_AU_ID_INFO_VER_HH, 3);
                previousVer = btoiBuff(audData, PTR_AU_OLD_VER_HH, 3);
                if (audMode != AU_MODE_PROCESS_ONLINE_SESSION) {
                    log(0, "Error: Detected invalid mode: " + audMode + " when resuming update to version: " + verToString(actVer) + ". Skipping resume and starting over.");
                    nfuState = NFU_STATE.INITIATE_FW_UPDATE;
                }
                if (nfuState == NFU_STATE.RESUME_FW_UPDATE) {
                    if ((btoi(audData[PTR_AU_VALID_CFG_ID3]) != AU_VALID_CFG_ID3_VALUE) || (btoi(audData[PTR_AU_VALID_CFG_ID2]) != AU_VALID_CFG_ID2_VALUE) || (btoi(audData[PTR_AU_VALID_CFG_ID1]) != AU_VALID_CFG_ID1_VALUE) || (btoi(audData[PTR_AU_VALID_CFG_ID0]) != AU_VALID_CFG_ID0_VALUE)) {
                        log(0, "Error: Invalid CFG ID: 0x"
                                + bytesToHex(audData, 5, 4)
                                + " detected when resuming update to version: " + verToString(actVer) + ". Skipping resume and starting over.");
                        nfuState = NFU_STATE.INITIATE_FW_UPDATE;
                    }
                }
                if (nfuState == NFU_STATE.RESUME_FW_UPDATE) {
                    actHwType = btoiBuff(audData, PTR_AU_ID_INFO_HWTYPE_MSB, 2);
                    actSwType = btoiBuff(audData, PTR_AU_ID_INFO_SWTYPE_MSB, 2);
                    actVer = btoiBuff(audData, PTR_AU_ID_INFO_VER_HH, 3);
                    if ((actHwType != qualInfo.hwTypeNrf) || (actSwType != qualInfo.swTypeNrf) || (actVer != qualInfo.versionNrf)) {
                        log(0, "HW type, SW type or version differs between previously downloaded to target and file suggested from qualification. Skipping resume and starting over.");
                        log(0, "HW type from file: " + qualInfo.hwTypeNrf + " HW type from target: " + actHwType);
                        log(0, "SW type from file: " + qualInfo.swTypeNrf + " SW type from target: " + actSwType);
                        log(0, "Version from file: " + verToString(qualInfo.versionNrf) + " Version previously downloaded to target: " + verToString(actVer));
                        nfuState = NFU_STATE.INITIATE_FW_UPDATE;
                    }
                    // This check runs even if the check above already failed, so both mismatches
                    // can be logged.
                    if ((actHwType != ch1Info.nrfHwType) || (actSwType != ch1Info.nrfSwType)) {
                        log(0, "Target HW type or SW type does not match what was previously downloaded to target. Skipping resume and starting over.");
                        log(0, "Target HW type: " + ch1Info.nrfHwType + " HW type in code previously downloaded: " + actHwType);
                        log(0, "Target SW type: " + ch1Info.nrfSwType + " SW type in code previously downloaded: " + actSwType);
                        log(0, "Target version: " + verToString(ch1Info.nrfVersion) + " Version of code previously downloaded: " + verToString(actVer));
                        nfuState = NFU_STATE.INITIATE_FW_UPDATE;
                    }
                }
                // A resume requires the area control chosen now to equal the one stored in the
                // target at init.
                if ((nfuState == NFU_STATE.RESUME_FW_UPDATE) && (qualInfo.nrfFwAreaUpdateCtrl != nrfFwAreaUpdateControl)) {
                    log(0, "Update mode has changed since FW update init. Skipping resume and starting over.");
                    nfuState = NFU_STATE.INITIATE_FW_UPDATE;
                }
                if (nfuState == NFU_STATE.RESUME_FW_UPDATE) {
                    log(0, "Resume AUD: Storing attempt counter: " + fwUpdateAttemptCtr);
                    // The decremented attempt counter is written to 434 (audData[50]) before any
                    // transfer, so an interrupted resume still uses up its attempt.
                    data[0] = (byte) fwUpdateAttemptCtr;
                    result = targetWriteEE(ipacsTcl, EE_AU_ATTEMPT_CTR, 1, data, 0);
                    if (result != RES_OK) {
                        nfuState = NFU_STATE.ERROR;
                    } else {
                        nfuState = NFU_STATE.START_FW_UPDATE;
                    }
                }
                break;
            case START_FW_UPDATE:
                log(2, "Starting nRF FW update session...");
                // Every failure in this state aborts with code 70.
                audErrorCode = AU_RES_ONLINE_START_FAILED;
                if (!nrfFwUpdateIsCellularNative) {
                    result = resourceLevelPromote(ipacsTcl2, 6);
                    if (result != RES_OK) {
                        audErrorCode = AU_RES_ONLINE_START_FAILED;
                        nfuState = NFU_STATE.ABORT_AUD;
                    }
                }
                if (nfuState == NFU_STATE.START_FW_UPDATE) {
                    // The returned index is the profile actually set. A negative value means
                    // failure.
                    nrfLocalProfileIndex = localResourceLevelDemote(ipacsTcl2, nrfResProfileTable, INITIAL_NRF_LOCAL_PROFILE_INDEX);
                    if (nrfLocalProfileIndex >= 0) {
                        log(1, "Initial resource profile level: " + nrfResProfileTable[nrfLocalProfileIndex] + " Data size: " + IpacsProtocolConstants.IPACS_MAX_DATA_RW_SIZE[nrfResProfileTable[nrfLocalProfileIndex]]);
                    } else {
                        log(0, "Failed to set local resource profile level. Aborting AUD session.");
                        audErrorCode = AU_RES_ONLINE_START_FAILED;
                        nfuState = NFU_STATE.ABORT_AUD;
                    }
                }
                if (nfuState == NFU_STATE.START_FW_UPDATE) {
                    result = authLogon(ipacsTcl2, IpacsProtocolConstants.AUTH_LOGON_PASS[6], 6);
                    if (result != RES_OK) {
                        audErrorCode = AU_RES_ONLINE_START_FAILED;
                        nfuState = NFU_STATE.ABORT_AUD;
                    }
                }
                if (nfuState == NFU_STATE.START_FW_UPDATE) {
                    result = targetFhSetWorkDir(ipacsTcl2, "/tmp/gfdir");
                    if (result != RES_OK) {
                        audErrorCode = AU_RES_ONLINE_START_FAILED;
                        nfuState = NFU_STATE.ABORT_AUD;
                    }
                }
                if (nfuState == NFU_STATE.START_FW_UPDATE) {
                    // An unpacked tar already on the target with matching size and checksum goes
                    // straight to unpacking and skips the gz download. Otherwise the gz is
                    // checked.
                    result = targetFhSearchFile(ipacsTcl2, qualInfo.nrfFwNameTar, fileIndex, fileSize);
                    if (result != RES_OK) {
                        audErrorCode = AU_RES_ONLINE_START_FAILED;
                        nfuState = NFU_STATE.ABORT_AUD;
                    } else {
                        if (fileIndex.data >= 0) {
                            log(0, "nRF FW tar file: " + qualInfo.nrfFwNameTar + " exists on target. Continuing with validating file...");
                            if (fileSize.data == qualInfo.nrfFwSizeTar) {
                                log(1, "nRF FW tar file size: " + qualInfo.nrfFwSizeTar + " and target native nRF FW  tar file size: " + fileSize.data + " for file: " + qualInfo.nrfFwNameTar + " are same. Continuing with file CSUM comparison.");
                                nfuState = NFU_STATE.INIT_CSUM_CALC;
                                csum32CompareValue = qualInfo.nrfFwCsumTar;
                                csumCalcFile = qualInfo.nrfFwNameTar;
                                unpackFile = qualInfo.nrfFwNameTar;
                                nextStateCsumMatch = NFU_STATE.UNPACK_FW_FILES;
                                nextStateCsumMismatch = NFU_STATE.START_FW_UPDATE_CHK_GZ;
                            } else {
                                log(0, "nRF FW tar file size: " + qualInfo.nrfFwSizeTar + " and target native nRF FW tar file size: " + fileSize.data + " for file: " + qualInfo.nrfFwNameTar + " differs. Checking for gz file...");
                                nfuState = NFU_STATE.START_FW_UPDATE_CHK_GZ;
                            }
                        } else {
                            log(0, "Native nRF firmware tar file: " + qualInfo.nrfFwNameTar + " not found on remote target. Checking for gz file...");
                            nfuState = NFU_STATE.START_FW_UPDATE_CHK_GZ;
                        }
                    }
                }
                break;
            case START_FW_UPDATE_CHK_GZ:
                log(2, "Checking for remote nRF firmware gz file....");
                audErrorCode = AU_RES_ONLINE_START_FAILED;
                // Next sector pointer stored in the AUD area
                actSect = btoiBuff(audData, PTR_AU_NEXT_SECTOR, 4);
                result = targetFhSearchFile(ipacsTcl2, qualInfo.nrfFwNameGz, fileIndex, fileSize);
                if (result != RES_OK) {
                    audErrorCode = AU_RES_ONLINE_START_FAILED;
                    nfuState = NFU_STATE.ABORT_AUD;
                } else {
                    if (fileIndex.data >= 0) {
                        log(0, "nRF FW gz file: " + qualInfo.nrfFwNameGz + " exists on target. Continuing with validating file...");
                        // A gz with matching size and checksum is unpacked without downloading. A
                        // size mismatch downloads from the stored sector pointer.
                        if (fileSize.data == qualInfo.nrfFwSizeGz) {
                            log(1, "nRF FW gz file size: " + qualInfo.nrfFwSizeGz + " and target native nRF FW gz file size: " + fileSize.data + " for file: " + qualInfo.nrfFwNameGz + " are same. Continuing with file CSUM comparison.");
                            nfuState = NFU_STATE.INIT_CSUM_CALC;
                            csum32CompareValue = qualInfo.nrfFwCsumGz;
                            csumCalcFile = qualInfo.nrfFwNameGz;
                            unpackFile = qualInfo.nrfFwNameGz;
                            nextStateCsumMatch = NFU_STATE.UNPACK_FW_FILES;
                            nextStateCsumMismatch = NFU_STATE.START_FW_DOWNLOAD;
                        } else {
                            log(0, "nRF FW gz file size: " + qualInfo.nrfFwSizeGz + " and target native nRF FW gz file size: " + fileSize.data + " for file: " + qualInfo.nrfFwNameGz + " differs. Initiating download.");
                            nfuState = NFU_STATE.START_FW_DOWNLOAD;
                        }
                    } else {
                        log(0, "Native nRF firmware gz file: " + qualInfo.nrfFwNameGz + " not found on remote target. Initiating download from scratch.");
                        actSect = 0;
                        nfuState = NFU_STATE.START_FW_DOWNLOAD;
                    }
                }
                break;
            case START_FW_DOWNLOAD:
                log(0, "Preparing for nRF FW download...");
                // Any open remote file handle is closed before erasing or reopening the gz file.
                result = targetFhCloseFile(ipacsTcl2);
                if (result != RES_OK) {
                    audErrorCode = AU_RES_ONLINE_START_FAILED;
                    nfuState = NFU_STATE.ABORT_AUD;
                }
                if ((nfuState == NFU_STATE.START_FW_DOWNLOAD) && (nrfFwUpdateIsCellularNative) && (!ch1Info.hwBaseRL78)) {
                    result = targetSessionControl(ipacsTcl, 53, 3);
                    // Result 6 is logged as the command not being supported and is not treated as
                    // an error.
                    if ((result != RES_OK) && (result != RES_INVALID_TYPE)) {
                        log(0, "Error during GSM modem serial line speed setting. Aborting AUD session.");
                        audErrorCode = AU_RES_ONLINE_START_FAILED;
                        nfuState = NFU_STATE.ABORT_AUD;
                    } else if (result == RES_OK) {
                        log(2, "Successfully set target GSM modem serial line speed setting to: 3");
                    } else {
                        log(0, "Target does not support GSM modem serial line speed command. Using default speed.");
                    }
                }
                if (nfuState == NFU_STATE.START_FW_DOWNLOAD) {
                    log(0, "Reading next sector pointer: " + actSect);
                    // The remote gz is erased only on a fresh start. Result 7 from the erase is
                    // not treated as a failure.
                    if (actSect == 0) {
                        result = targetFhEraseFile(ipacsTcl2, qualInfo.nrfFwNameGz);
                        if ((result != RES_OK) && (result != RES_INVALID_PARAM)) {
                            audErrorCode = AU_RES_ONLINE_START_FAILED;
                            nfuState = NFU_STATE.ABORT_AUD;
                        }
                    }
                }
                if (nfuState == NFU_STATE.START_FW_DOWNLOAD) {
                    result = targetFhOpenFile(ipacsTcl2, qualInfo.nrfFwNameGz, 2);
                    if (result != RES_OK) {
                        audErrorCode = AU_RES_ONLINE_START_FAILED;
                        nfuState = NFU_STATE.ABORT_AUD;
                    }
                }
                if (nfuState == NFU_STATE.START_FW_DOWNLOAD) {
                    sectorSize = NRF_FW_SECTOR_SIZE;
                    nrfFwBuff = new byte[sectorSize];
                    // Sectors are rounded up. Example: a 2500 byte gz gives 2 full sectors plus
                    // 452 bytes, so 3 sectors, with last data sector 2. The 1638400 byte limit
                    // gives at most 1600 sectors.
                    sectorsForFirmware = qualInfo.nrfFwSizeGz / sectorSize;
                    if ((qualInfo.nrfFwSizeGz % sectorSize) > 0) {
                        sectorsForFirmware++;
                    }
                    lastDataSector = 0;
                    if (sectorsForFirmware > 0) {
                        lastDataSector = sectorsForFirmware - 1;
                    }
                    log(0, "Sectors for firmware calculated for the target: " + sectorsForFirmware + ", last data sector: " + lastDataSector);
                    sector = 0;
                    nfuState = NFU_STATE.PROCESS_FW_DOWNLOAD;
                }
                break;
            case PROCESS_FW_DOWNLOAD:
                if (sector < sectorsForFirmware) {
                    writeLength = readInputFile(nrfFwBuff, 0, sectorSize, nrfFwFile, nrfFwBufferedStream);
                    // Only the last sector may be short. A short read anywhere else aborts with
                    // code 62.
                    if (writeLength < sectorSize) {
                        if (sector != lastDataSector) {
                            log(0, "Read number of databytes: " + writeLength + " is less than expected: " + sectorSize + " but sector (" + sector + ") is not last data sector (" + lastDataSector + "). Aborting AUD session.");
                            log(0, "Closing file on remote target failed. Aborting AUD session.");
                            audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
                            nfuState = NFU_STATE.ABORT_AUD;
                        } else {
                            log(1, "Note - read number of databytes: " + writeLength + " is less than expected: " + sectorSize + ". Processing last data chunk.");
                        }
                    }
                    // Sectors below actSect are already on the target. They are still read above
                    // so the local stream stays aligned with the sector number, but they are not
                    // written.
                    if ((sector >= actSect) && (writeLength != 0)) {
                        log(0, "nRF FW update: programming sector: " + sector);
                        // Each sector's file offset is sector * 1024, so sector 5 starts at 5120.
                        // The buffer offset is address32 - targetAddress32.
                        targetAddress32 = sector * sectorSize;
                        address32 = targetAddress32;
                        // The sector is sent in chunks no larger than the current profile's
                        // maximum data size. address32 and writeLength advance only after a chunk
                        // succeeds, so a retried chunk goes to the same address.
                        while ((writeLength > 0) && (nfuState == NFU_STATE.PROCESS_FW_DOWNLOAD) && (sessionRunning)) {
                            writeSize = ipacsTcl2.getMaxDataRWsize();
                            log(2, "Initial writeSize for current resource profile: " + writeSize);
                            if (writeSize > writeLength) {
                                writeSize = writeLength;
                                log(1, "Attempt writing more than requested. Limiting writeSize to: " + writeSize);
                            }
                            log(2, "Writing remote file at address: " + address32 + " writeSize: " + writeSize + " Offset: " + (address32 - targetAddress32));
                            result = targetFhWriteFile(ipacsTcl2, address32, writeSize, nrfFwBuff, address32 - targetAddress32, 3);
                            if (result == RES_OK) {
                                address32 += writeSize;
                                writeLength -= writeSize;
                                if (writeLength == 0) {
                                    sector++;
                                    // Store the next sector pointer every 4 sectors and after the last one
                                    if (((sector % 4) == 0) || (sector >= sectorsForFirmware)) {
                                        log(0, "nRF FW update: saving next sector pointer: " + sector);
                                        itobBuff(data, 0, sector, 4);
                                        result = targetWriteEE(ipacsTcl, EE_AU_NEXT_SECTOR, 4, data, 0); //Next sector
                                        // Result 4 goes straight to ERROR and skips ABORT_AUD,
                                        // because the abort would itself need the lost connection.
                                        if (result == RES_CONN_ERROR) {
                                            log(0, "Connection lost when storing next sector pointer. Bailing out.");
                                            audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
                                            nfuState = NFU_STATE.ERROR;
                                        } else if (result != RES_OK) {
                                            log(0, "Error when storing next sector pointer. Aborting AUD session.");
                                            audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
                                            nfuState = NFU_STATE.ABORT_AUD;
                                        }
                                    }
                                }
                            } else if (result == RES_CONN_ERROR) {
                                // On result 4 the profile index steps down (2 to 1 to 0, so
                                // profiles 6, 3, 0) and the same chunk is retried with the smaller
                                // data size. Only at index 0 is result 4 treated as a lost
                                // connection.
                                if (nrfLocalProfileIndex > 0) //There is room for lowering level
                                {
                                    nrfLocalProfileIndex--;
                                    nrfLocalProfileIndex = localResourceLevelDemote(ipacsTcl2, nrfResProfileTable, nrfLocalProfileIndex);
                                    if (nrfLocalProfileIndex >= 0) {
                                        log(0, "Switching resource profile level to: " + nrfResProfileTable[nrfLocalProfileIndex] + " Data size: " + IpacsProtocolConstants.IPACS_MAX_DATA_RW_SIZE[nrfResProfileTable[nrfLocalProfileIndex]]);
                                    } else {
                                        log(0, "Failed to set local resource profile level. Aborting AUD session.");
                                        audErrorCode = AU_RES_ONLINE_START_FAILED;
                                        nfuState = NFU_STATE.ABORT_AUD;
                                    }
                                } else {
                                    log(0, "Connection to target lost. Bailing out.");
                                    audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
                                    nfuState = NFU_STATE.ERROR;
                                }
                            } else {
                                log(0, "Error when writing at sector: " + sector + ", base address: " + address32 + ". Aborting AUD session.");
                                audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
                                nfuState = NFU_STATE.ABORT_AUD;
                            }
                        }
                        // The inner loop also stops when the session ends. That case is turned
                        // into an abort here so a partly written sector is not counted.
                        if (sessionRunning == false) {
                            log(0, "Error: Session interrupted when writing at sector: " + sector + ". Aborting AUD session.");
                            audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
                            nfuState = NFU_STATE.ABORT_AUD;
                        }
                    } else {
                        sector++;
                    }
                } else {
                    // All sectors have been sent. The file must close successfully before the
                    // downloaded gz is unpacked.
                    result = targetFhCloseFile(ipacsTcl2);
                    if (result != RES_OK) {
                        log(0, "Closing file on remote target failed. Aborting AUD session.");
                        audErrorCode = AU_RES_FW_UPDATE_PROG_ERR;
                        nfuState = NFU_STATE.ABORT_AUD;
                    } else {
                        log(0, "Firmware transfer completed.");
                        unpackFile = qualInfo.nrfFwNameGz;
                        nfuState = NFU_STATE.UNPACK_FW_FILES;
                    }
                }
                break;
            case UNPACK_FW_FILES:
                log(0, "Unpacking nRF FW file: " + unpackFile);
                result = targetFhUnpackFile(ipacsTcl2, unpackFile);
                if (result != RES_OK) {
                    audErrorCode = AU_RES_FH_UNPACK_FAILED;
                    nfuState = NFU_STATE.ABORT_AUD;
                } else {
                    nfuState = NFU_STATE.VALIDATE_FW_FILES;
                }
                break;
            case VALIDATE_FW_FILES:
                log(1, "Validating nRF FW files....");
                switch (vfwState) {
                    case INIT:
                        vfwCtr = qualInfo.nrfFwAreaUpdateCtrl;
                        vfwState = VFW_STATE.DISPATCH;
                        // Only area control values 1 to 3 are valid. 0 would skip straight to
                        // programming.
                        if (vfwCtr==0 || vfwCtr>3) {
                            log(0, "Error - invalid nRF area control update value: " + vfwCtr + ". Aborting AUD session.");
                            audErrorCode = AU_RES_FH_VALIDATION_FAILED;
                            nfuState = NFU_STATE.ABORT_AUD;
                        }
                        break;
                    case DISPATCH:
                        vfwState = VFW_STATE.CHK_FILE_SIZE;
                        // vfwCtr starts at the area update control and counts down. 3 checks the
                        // soft device, then the bootloader, then the application. 2 checks the
                        // bootloader, then the application. 1 checks the application only. 0 moves
                        // on to UPDATE_FW.
                        switch (vfwCtr) {
                            case 0: // Validation done!
                                nfuState = NFU_STATE.UPDATE_FW;
                                break;
                            case 2: //Bootloader
                                    vfwFile = qualInfo.nrfFwNameBoot;
                                    vfwSize = qualInfo.nrfFwSizeBoot;
                                    csumCalcFile = vfwFile;
                                    csum32CompareValue = qualInfo.nrfFwCsumBoot;
                                    vfwCtr--;
                                    log(0, "Validating remote boot FW file: " + vfwFile + "...");
                                break;
                            case 3: //Soft device
                                vfwFile = qualInfo.nrfFwNameSdev;
                                vfwSize = qualInfo.nrfFwSizeSdev;
                                csumCalcFile = vfwFile;
                                csum32CompareValue = qualInfo.nrfFwCsumSdev;
                                vfwCtr--;
                                log(0, "Validating remote soft device FW file: " + vfwFile + "...");
                                break;
                            case 1: // Application
                                    vfwFile = qualInfo.nrfFwNameApp;
                                    vfwSize = qualInfo.nrfFwSizeApp;
                                    csumCalcFile = vfwFile;
                                    csum32CompareValue = qualInfo.nrfFwCsumApp;
                                    vfwCtr--;
                                    log(0, "Validating remote application FW file: " + vfwFile + "...");
                                break;
                            default:
                                log(0, "Error - invalid nRF area control update value: " + vfwCtr + ". Aborting AUD session.");
                                audErrorCode = AU_RES_FH_VALIDATION_FAILED;
                                nfuState = NFU_STATE.ABORT_AUD;
                                break;
                        }
                        break;
                    case CHK_FILE_SIZE:
                        result = targetFhSearchFile(ipacsTcl2, vfwFile, fileIndex, fileSize);
                        if (result != RES_OK) {
                            audErrorCode = AU_RES_FH_VALIDATION_FAILED;
                            nfuState = NFU_STATE.ABORT_AUD;
                        } else {
                            if (fileIndex.data >= 0) {
                                if (fileSize.data == vfwSize) {
                                    log(1, "nRF FW file size: " + vfwSize + " and target nRF FW file size: " + fileSize.data + " are same. Continuing with file CSUM comparison.");
                                    // A checksum match returns to VALIDATE_FW_FILES at DISPATCH
                                    // for the next file. A mismatch aborts with code 111.
                                    nextStateCsumMatch = NFU_STATE.VALIDATE_FW_FILES;
                                    vfwState = VFW_STATE.DISPATCH;
                                    nextStateCsumMismatch = NFU_STATE.ABORT_AUD;
                                    audErrorCode = AU_RES_FH_VALIDATION_FAILED;
                                    nfuState = NFU_STATE.INIT_CSUM_CALC;
                                } else {
                                    log(0, "Error - nRF FW file size: " + vfwSize + " and target nRF FW file size: " + fileSize.data + " differs. Aborting AUD session.");
                                    audErrorCode = AU_RES_FH_VALIDATION_FAILED;
                                    nfuState = NFU_STATE.ABORT_AUD;
                                }
                            } else {
                                log(0, "Error - nRF firmware file: " + vfwFile + " not found on remote target. Aborting AUD session.");
                                audErrorCode = AU_RES_FH_VALIDATION_FAILED;
                                nfuState = NFU_STATE.ABORT_AUD;
                            }
                        }
                        break;
                    case DONE:
                        nfuState = NFU_STATE.DONE;
                        break;
                    default:
                        audErrorCode = AU_RES_FH_VALIDATION_FAILED;
                        nfuState = NFU_STATE.ABORT_AUD;
                        break;
                }
                break;
            case UPDATE_FW:
                log(2, "Updating nRF firmware....");
                switch (ufwState) {
                    case INIT:
                        // The area control is checked again here because it may come from the
                        // target in a resume.
                        if ((qualInfo.nrfFwAreaUpdateCtrl < 1) || (qualInfo.nrfFwAreaUpdateCtrl > 3)) {
                            log(0, "Error - invalid nRF area control update value: " + qualInfo.nrfFwAreaUpdateCtrl + ". Aborting AUD session.");
                            audErrorCode = AU_RES_NRF_UPDATE_FAILED;
                            ufwState = UFW_STATE.ABORT_AUD;
                        } else {
                            if (qualInfo.nrfFwAreaUpdateCtrl == 3) {
                                log(0, "nRF FW update control: 3 - updating Bootloader, Softdevice and Application.");
                            } else if (qualInfo.nrfFwAreaUpdateCtrl == 2) {
                                log(0, "nRF FW update control: 2 - updating Bootloader and Application.");
                            } else {
                                log(0, "nRF FW update control: 1 - updating Application.");
                            }
                        }
                        if (ufwState == UFW_STATE.INIT) {
                            result = targetRFCtrlSetWorkDir(ipacsTcl2, NRF_UPDATE_DEFAULT_TARGET_WORKDIR);
                            if (result != RES_OK) {
                                audErrorCode = AU_RES_NRF_UPDATE_FAILED;
                                ufwState = UFW_STATE.ABORT_AUD;
                            }
                        }
                        if (ufwState == UFW_STATE.INIT) {
                            ufwAttemptCtr = UFW_MAX_ATTEMPT_CTR;
                            ufwMode = UFW_MODE_INIT;
                            if ((qualInfo.nrfFwAreaUpdateCtrl == 2) || (qualInfo.nrfFwAreaUpdateCtrl == 3)) {
                                ufwState = UFW_STATE.PREP_BOOT;
                                // Start in legacy bootloader mode when this version byte is zero
                                if ((ch1Info.nrfVersion >> 8 & 0x00FF) == 0)
                                {
                                    ufwMode = UFW_MODE_LEGACY;
                                }
                            } else if (qualInfo.nrfFwAreaUpdateCtrl == 1) {
                                ufwState = UFW_STATE.PREP_APP;
                            } else {
                                audErrorCode = AU_RES_NRF_UPDATE_FAILED;
                                ufwState = UFW_STATE.ABORT_AUD;
                            }
                        }
                        break;
                    case PREP_BOOT:
                        if ((ufwMode & UFW_MODE_LEGACY) > 0) {
                            log(0, "Programming nRF bootloader (legacy mode)...");
                        } else {
                            log(0, "Programming nRF bootloader (normal mode)...");
                        }
                        ufwFile = qualInfo.nrfFwNameBoot;
                        ufwArea = 1;
                        ufwNextState = UFW_STATE.EVAL_BOOT;
                        ufwState = UFW_STATE.INIT_PROG;
                        break;
                    case EVAL_BOOT:
                        log(1, "Status after bootloader programming: " + ufwResult);
                        if (ufwResult != 0) {
                            // UFW_MAX_ATTEMPT_CTR 4 allows up to 5 programming attempts per area.
                            // Bootloader retries switch between legacy and normal mode on each
                            // failure.
                            if (ufwAttemptCtr > 0) {
                                log(0, "Bootloader programming failed but further attempts exists. Attempt counter: " + ufwAttemptCtr);
                                ufwAttemptCtr--;
                                if ((ufwMode & UFW_MODE_LEGACY) > 0) {
                                    ufwMode = UFW_MODE_INIT;
                                    log(0, "Trying normal bootloader mode.");
                                } else {
                                    ufwMode = UFW_MODE_LEGACY;
                                    log(0, "Trying legacy bootloader mode.");
                                }
                                ufwState = UFW_STATE.PREP_BOOT;
                            } else {
                                log(0, "Bootloader programming failed. No more attempts. Aborting session.");
                                audErrorCode = AU_RES_NRF_BOOT_PROG_FAILED;
                                ufwState = UFW_STATE.ABORT_AUD;
                            }
                        } else {
                            // The attempt counter is reloaded after each area that succeeds, so
                            // every area gets its own 4 retries.
                            ufwAttemptCtr = UFW_MAX_ATTEMPT_CTR;
                            if (qualInfo.nrfFwAreaUpdateCtrl == 3) {
                                ufwState = UFW_STATE.PREP_SDEV;
                            } else if (qualInfo.nrfFwAreaUpdateCtrl == 2) {
                                ufwState = UFW_STATE.PREP_APP;
                            } else {
                                ufwState = UFW_STATE.DONE;
                            }
                        }
                        break;
                    case PREP_SDEV:
                        log(0, "Programming nRF softdevice...");
                        // The soft device and the application are always programmed in normal
                        // mode.
                        ufwMode = UFW_MODE_INIT;
                        ufwFile = qualInfo.nrfFwNameSdev;
                        ufwArea = 2;
                        ufwNextState = UFW_STATE.EVAL_SDEV;
                        ufwState = UFW_STATE.INIT_PROG;
                        break;
                    case EVAL_SDEV:
                        log(1, "Status after softdevice programming: " + ufwResult);
                        if (ufwResult != 0) {
                            if (ufwAttemptCtr > 0) {
                                log(0, "Softdevice programming failed but further attempts exists. Attempt counter: " + ufwAttemptCtr);
                                ufwAttemptCtr--;
                                ufwState = UFW_STATE.PREP_SDEV;
                            } else {
                                log(0, "Softdevice programming failed. No more attempts. Aborting session.");
                                audErrorCode = AU_RES_NRF_SDEV_PROG_FAILED;
                                ufwState = UFW_STATE.ABORT_AUD;
                            }
                        } else {
                            ufwAttemptCtr = UFW_MAX_ATTEMPT_CTR;
                            ufwState = UFW_STATE.PREP_APP;
                        }
                        break;
                    case PREP_APP:
                        log(0, "Programming nRF application...");
                        ufwMode = UFW_MODE_INIT;
                        ufwFile = qualInfo.nrfFwNameApp;
                        ufwArea = 0;
                        ufwNextState = UFW_STATE.EVAL_APP;
                        ufwState = UFW_STATE.INIT_PROG;
                        break;
                    case EVAL_APP:
                        log(1, "Status after application programming: " + ufwResult);
                        if (ufwResult != 0) {
                            if (ufwAttemptCtr > 0) {
                                log(0, "Application programming failed but further attempts exists. Attempt counter: " + ufwAttemptCtr);
                                ufwAttemptCtr--;
                                ufwState = UFW_STATE.PREP_APP;
                            } else {
                                log(0, "Application programming failed. No more attempts. Aborting session.");
                                audErrorCode = AU_RES_NRF_APP_PROG_FAILED;
                                ufwState = UFW_STATE.ABORT_AUD;
                            }
                        } else {
                            ufwState = UFW_STATE.DONE;
                        }
                        break;
                    // The update mode is set on the main channel and the start request goes on the
                    // second channel. If either fails, the result counts as a failed attempt in
                    // the matching EVAL state rather than an immediate abort.
                    case INIT_PROG:
                        result = targetRFCtrlSetFwUpdateMode(ipacsTcl, true);
                        if (result == RES_OK) {
                            result = targetRFCtrlStartFwUpdate(ipacsTcl2, ufwFile, ufwArea, ufwMode);
                        }
                        if (result == RES_OK) {
                            // Programming gets a 30 second window. Elapsed time is logged as 30
                            // minus the remaining timer value.
                            sTimer1Set(NRF_PROG_TIMEOUT);
                            mainSessionKeepAliveCtr = 0;
                            ufwState = UFW_STATE.CHK_PROG;
                        } else {
                            ufwResult = result;
                            ufwState = ufwNextState;
                        }
                        break;
                    case CHK_PROG:
                        log(3, "Checking nRF programming status....");
                        if (mainSessionKeepAliveCtr == 0) {
                            result = targetPing(ipacsTcl1);
                            if (result != RES_OK) {
                                log(0, "Error - Main processor session keep alive failed. Aborting update.");
                                audErrorCode = AU_RES_CH1_KEEP_ALIVE_FAILED;
                                ufwState = UFW_STATE.ABORT_AUD;
                            }
                            mainSessionKeepAliveCtr = MAIN_SESSION_KEEPALIVE_RELOAD;
                        } else {
                            mainSessionKeepAliveCtr--;
                        }
                        if (ufwState == UFW_STATE.CHK_PROG) {
                            result = targetRFCtrlChkFwUpdate(ipacsTcl2, ufwStatus);
                            if (result == RES_OK) {
                                // Status 1 means still programming, 2 means done and anything else
                                // means failed. Each outcome, including the timeout, returns to
                                // ufwNextState for evaluation.
                                if (ufwStatus.data == 1) {
                                    if (!sTimer1Flag) {
                                        log(0, "Error - firmware update not finished within timeout (30 seconds). Aborting update.");
                                        ufwResult = 1;
                                        ufwState = ufwNextState;
                                    } else {
                                        msDelay(100);
                                    }
                                } else if (ufwStatus.data == 2) {
                                    log(0, "Firmware update done. Elapsed time: " + (NRF_PROG_TIMEOUT - sTimer1Get()) + "s.");
                                    ufwResult = 0;
                                    ufwState = ufwNextState;
                                } else {
                                    log(0, "Firmware update failed. Status code:" + ufwStatus.data + " Elapsed time: " + (NRF_PROG_TIMEOUT - sTimer1Get()) + "s.");
                                    ufwResult = 1;
                                    ufwState = ufwNextState;
                                }
                            } else {
                                log(0, "Firmware update request failed. Error code:" + result + " Aborting update.");
                                ufwResult = 1;
                                ufwState = ufwNextState;
                            }

                        }
                        break;
                    case ABORT_AUD:
                        nfuState = NFU_STATE.ABORT_AUD;
                        break;
                    case DONE:
                        nfuState = NFU_STATE.INIT_UPDATE_REPORT;
                        break;
                    default:
                        audErrorCode = AU_RES_NRF_UPDATE_FAILED;
                        nfuState = NFU_STATE.ABORT_AUD;
                        break;
                }
                break;
            // This is a shared sub-step for the tar check, the gz check and per-file validation.
            // Callers must set csumCalcFile, csum32CompareValue, nextStateCsumMatch and
            // nextStateCsumMismatch before entering it.
            case INIT_CSUM_CALC:
                log(1, "Initializing for remote CSUM calculation. Target file is: " + csumCalcFile);
                result = targetFhPrepareCsumCalc(ipacsTcl2, csumCalcFile);
                if (result == RES_OK) {
                    // The calculation gets a 15 second window. Setting the keep-alive counter to 0
                    // makes the first status poll ping the main session.
                    sTimer1Set(CSUM_CALC_TIMEOUT);
                    mainSessionKeepAliveCtr = 0;
                    nfuState = NFU_STATE.CHK_CSUM_CALC;
                } else {
                    log(0, "Error: Initializing target CSUM calculation failed. Status code:" + result + " Aborting AUD session.");
                    audErrorCode = AU_RES_NRF_INIT_CSUM_CALC_FAILED;
                    nfuState = NFU_STATE.ABORT_AUD;
                }
                break;
            case CHK_CSUM_CALC:
                log(3, "Checking CSUM calc status....");
                // The main session is pinged on the first poll and then every 201st poll (reload
                // 200, counted down to 0). With the 100 ms wait between busy polls, that is at
                // least about 20 seconds apart.
                if (mainSessionKeepAliveCtr == 0) {
                    result = targetPing(ipacsTcl1);
                    if (result != RES_OK) {
                        log(0, "Error - Main processor session keep alive failed. Aborting update.");
                        audErrorCode = AU_RES_CH1_KEEP_ALIVE_FAILED;
                        nfuState = NFU_STATE.ABORT_AUD;
                    }
                    mainSessionKeepAliveCtr = MAIN_SESSION_KEEPALIVE_RELOAD;
                } else {
                    mainSessionKeepAliveCtr--;
                }
                if (nfuState == NFU_STATE.CHK_CSUM_CALC) {
                    result = targetFhCheckCsumCalc(ipacsTcl2, csumCalcStatus, csum32TargetFile);
                    if (result == RES_OK) {
                        // Status 1 means the calculation is still running. Timer flag false is
                        // treated as the 15 second window having run out. Status 2 means done. Any
                        // other status means failed.
                        if (csumCalcStatus.data == 1) {
                            if (!sTimer1Flag) {
                                log(0, "Error - target CSUM calculation not finished within timeout (15 seconds). Aborting AUD session.");
                                audErrorCode = AU_RES_NRF_CSUM_CALC_TIMEOUT;
                                nfuState = NFU_STATE.ABORT_AUD;
                            } else {
                                msDelay(100);
                            }
                        } else if (csumCalcStatus.data == 2) {
                            log(1, "CSUM calcuation done. Elapsed time: " + (CSUM_CALC_TIMEOUT - sTimer1Get()) + "s. Target CSUM: 0x" + intToHex(csum32TargetFile.data, 4) + ", file CSUM: 0x" + intToHex(csum32CompareValue, 4));
                            if (csum32TargetFile.data != csum32CompareValue) {
                                log(0, "File CSUM (0x" + intToHex(csum32CompareValue, 4) + ") and target CSUM (0x" + intToHex(csum32TargetFile.data, 4) + ") differs. Moving to CSUM mismatch state.");
                                nfuState = nextStateCsumMismatch;
                            } else {
                                log(1, "File CSUM (0x" + intToHex(csum32CompareValue, 4) + ") and target CSUM (0x" + intToHex(csum32TargetFile.data, 4) + ") are same. Moving to CSUM match state.");
                                nfuState = nextStateCsumMatch;
                            }
                        } else {
                            log(0, "CSUM calcuation failed. Status code:" + csumCalcStatus.data + " Aborting AUD session.");
                            audErrorCode = AU_RES_NRF_INIT_CSUM_CALC_FAILED;
                            nfuState = NFU_STATE.ABORT_AUD;
                        }
                    } else {
                        log(0, "CSUM calcuation request failed. Error code:" + result + " Aborting AUD session.");
                        audErrorCode = AU_RES_NRF_INIT_CSUM_CALC_FAILED;
                        nfuState = NFU_STATE.ABORT_AUD;
                    }
                }
                break;
            case INIT_UPDATE_REPORT:
                log(0, "Initializing for update report...");
                // The result code 1 at 404 (audData[20]) is written before mode 8 at 384
                // (audData[0]). The next session's CHECK_AUD_STATUS then takes the success branch:
                // mode 8, update type 7, result code 1 and a matching target version.
                data[0] = AU_RES_UPDATE_TERMINATED_OK;
                result = targetWriteEE(ipacsTcl, EE_AU_RESULT_CODE, 1, data, 0);
                if (result != RES_OK) {
                    log(0, "Failed to set result code. AUD operation failed!");
                    audErrorCode = AU_RES_NRF_UPDATE_REPORT_FAILED;
                    nfuState = NFU_STATE.ERROR;
                }
                if (nfuState == NFU_STATE.INIT_UPDATE_REPORT) {
                    data[0] = AU_MODE_UPDATE_REPORT;
                    result = targetWriteEE(ipacsTcl, EE_AU_MODE, 1, data, 0);
                    if (result == RES_OK) {
                        log(0, "Successfully initialized for update report. AUD operation ends.");
                        int tmp = sDurationTimerGet();
                        log(0, "Elapsed update time (this session): " + (tmp / 60) + "m, " + (tmp % 60) + "s.");
                        result = RES_OK_UPDATE;
                        nfuState = NFU_STATE.DONE;
                    } else {
                        log(0, "Failed to initialize update report. AUD operation failed!");
                        audErrorCode = AU_RES_NRF_UPDATE_REPORT_FAILED;
                        nfuState = NFU_STATE.ERROR;
                    }
                }
                break;
            case ABORT_AUD:
                log(0, "Aborting AUD session...");
                // result holds whatever the failing step returned. Value 4 is the lost-connection
                // code, so no EEPROM writes are tried and the AUD area keeps its current contents.
                if (result == RES_CONN_ERROR) {
                    log(0, "Connection to target lost. Abort failed!");
                } else {
                    log(0, "Storing error code: " + audErrorCode);
                    data[0] = (byte) (audErrorCode);
                    result = targetWriteEE(ipacsTcl, EE_AU_RESULT_CODE, 1, data, 0);
                    if (result == RES_OK) {
                        log(1, "Erasing config ID...");
                        for (int i = 0; i < 4; i++) {
                            data[i] = 0;
                        }
                        // This clears the config ID at audData[5..8]. A later RESUME_FW_UPDATE
                        // then fails its config ID check and starts over instead of resuming.
                        result = targetWriteEE(ipacsTcl, EE_AU_VALID_CFG_ID3, 4, data, 0);
                    }
                    if (result == RES_OK) {
                        log(0, "Storing attempt counter: " + fwUpdateAttemptCtr);
                        data[0] = (byte) fwUpdateAttemptCtr;
                        result = targetWriteEE(ipacsTcl, EE_AU_ATTEMPT_CTR, 1, data, 0);
                    }
                    if (result == RES_OK) {
                        // The mode byte is written last, after the error code, config ID and
                        // attempt counter, so the target is only marked idle once the abort record
                        // is complete. Any failed write stops the chain.
                        log(1, "Setting IDLE mode.");
                        data[0] = AU_MODE_IDLE;
                        result = targetWriteEE(ipacsTcl, EE_AU_MODE, 1, data, 0);
                    }
                }
                nfuState = NFU_STATE.ERROR;
                break;
            case ERROR:
                log(0, "AUD Operation failed! Error code: " + audErrorCode);
                // Codes other than 1 and 4 are reported as 1, so callers see 4 only for a lost
                // connection.
                if ((result != RES_ERROR) && (result != RES_CONN_ERROR)) {
                    result = RES_ERROR;
                }
                done = true;
                break;
            default:
                // The DONE path keeps 0 (nothing done or skipped), 1, 4 and 5 (update report
                // initialized). Anything else becomes 1.
                if ((result != RES_OK) && (result != RES_ERROR) && (result != RES_OK_UPDATE) && (result != RES_CONN_ERROR)) {
                    result = RES_ERROR;
                }
                done = true;
                break;
        }
    }
    // The local firmware file is closed on every exit from the loop.
    closeInputFile(nrfFwFile, nrfFwBufferedStream);
    // A session that stops mid-update always reports 1, whatever the last step returned.
    if (sessionRunning == false) {
        result = RES_ERROR;
    }
    return result;
}

    /**
     * States of the special action machine. DONE and ERROR end the loop, and NO_ACTION ends it
     * through the default branch.
     */
    private enum SAC_STATE {
        INIT,               //initial state, determines the action needed
        SAC_MODE0_LOG_CONNECTION,
        SAC_MODE1_PROGRAM_ONLINE,
        SAC_MODE3_DISABLE_BF_COPY,
        SAC_MODE4_PROGRAM_PING,
        SAC_MODE5_PROGRAM_SCAIP,
        SAC_MODE6_PROGRAM_BYTES,
        SAC_MODE7_HANDLE_SUPERCAP,
        SAC_MODE8_RESET_SUPERCAP,
        SAC_MODE9_PROGRAM_PING_FORCED,
        SAC_MODE10_PROGRAM_4G_FIELD_TRIALS,
        ERROR,              //failure, when termination with failure is needed
        DONE,               //success,  when normal return
        NO_ACTION           //no action needed
    }



    /**
     * Runs the special action chosen by qualInfo as a state machine over the target connection.
     * Each mode state runs once and moves to DONE or ERROR, which then end the loop. Returns 0
     * when no action was needed, 5 on success, and 1 or 4 on failure or when the session stopped.
     */
    private int processSpecialAction(IpacsTransmissionControlLayer ipacsTcl) {

        int result = RES_OK;
        int tmp = 0;
        int onlinePollInterval = 0;
        int onlinePollConnType = 0;
        int onlinePollOptions = 0;
        int onlinePingInterval = 0;
        int redialTimeout = 0;
        int dspManyFunctions2 = 0;
        int resultCode = 0;

        String hAddress = "";
        String hCode = "";
        String apnString = "";
        int hConnectionType = 0;
        int hConnectionAttempts = 0;
        int hProtocol = 0;
        int sequence8_1 = 0;
        int sequence8_2 = 0;
        int sequencePtrOnlinePing = 0;
        int scaipOptions=0;
        // Eleven protocol slots, in the order a-h, k, n, v, read from 1365-1375. Slot n is 1365 +
        // 9 = 1374 and slot v is 1365 + 10 = 1375, the offsets written in mode 5.
        int protocols[] = new int[11];
        char ch = 0;

        boolean done = false;
        // One buffer is shared by all reads and writes, and each read overwrites it from index 0.
        // Values must be taken out before the next call.
        byte data[] = new byte[16416];
        String str;

        int SCAP_TEST_STATE_IDLE = 0;        //normal state when super cap health tests are idle
        int SCAP_TEST_STATE_PENDING = 1;     //value indicating that super cap health test is pending (ongoing)
        int SCAP_TEST_STATE_DONE = 2;        //value indicating that super cap health test is done (without failure)
        int SCAP_TEST_STATE_FAILED = 3;      //value indicating that super cap health test failed. Details are available in result byte.
        int SCAP_TEST_STATE_DONE_ALL = 4;    //special state value indicating that all test attempts have been done

        int SCAP_ERR_NONE = 0;                              //test fine
        int SCAP_ERR_GENERAL = 1;                           //some general (unspecified) error
        int SCAP_ERR_MODULE_OFF = 2;                        //super cap module powered off
        int SCAP_ERR_TIMEOUT = 3;                           //operation timed more than some pre-defined limit
        int SCAP_ERR_NOT_IMPLEMENTED = 4;                   //required feature is not implemented
        int SCAP_ERR_NOT_APPLICABLE = 5;                    //super cap health test is not applicable for current configuration
        int SCAP_ERR_MODULE_START_FAILED = 6;               //super cap test start failed

        int onlinePollReload = ONLINE_POLL_INTERVAL_MODE1_RELOAD;

        SAC_STATE sacState=SAC_STATE.INIT;

        // The loop also stops when sessionRunning turns false, even in the middle of a mode,
        // skipping the DONE or ERROR handling.
        while (sessionRunning && !done)  {

            switch (sacState) {

                case INIT:
                    // The duration timer starts at zero here so the DONE state can log the elapsed
                    // time of this action.
                    sDurationTimerSet(0);
                    //determine type of action needed
                    sacState = SAC_STATE.NO_ACTION;

                    if (qualInfo.specialActionEnabled) {
                        if (ch1Info.extendedConfig) {
                            log(0, "Special Action: " + qualInfo.specialActionMode + " not applicable for devices with Extended Config. Bailing out.");
                            // Extended Config forces mode 11, so the dispatch below logs a skip
                            // and the method returns 0.
                            qualInfo.specialActionMode = 11;
                        }
                        if (qualInfo.specialActionMode==0) {
                            sacState = SAC_STATE.SAC_MODE0_LOG_CONNECTION;
                        } else if (qualInfo.specialActionMode==1) {
                            sacState = SAC_STATE.SAC_MODE1_PROGRAM_ONLINE;
                        } else if (qualInfo.specialActionMode==2) {
                            // Mode 2 reuses the mode 1 programming with a reload interval of 10
                            // instead of 360. It applies only to main FW below 1036, and later
                            // versions return 0 with no action.
                            if (ch1Info.version < MIN_MAIN_VERSION_SPEC_ACT2) {
                                onlinePollReload = ONLINE_POLL_INTERVAL_MODE2_RELOAD;
                                sacState = SAC_STATE.SAC_MODE1_PROGRAM_ONLINE;
                            } else {
                                log(0, "No special action needed for target with main FW version: " +
                                        IpacsProtocolRoutines.verToString(ch1Info.version) + ". Skipping session.");
                            }
                        } else if (qualInfo.specialActionMode==3) {
                            sacState = SAC_STATE.SAC_MODE3_DISABLE_BF_COPY;
                        } else if (qualInfo.specialActionMode==4) {
                            sacState = SAC_STATE.SAC_MODE4_PROGRAM_PING;
                        } else if (qualInfo.specialActionMode==5) {
                            sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
                        } else if (qualInfo.specialActionMode==6) {
                            sacState = SAC_STATE.SAC_MODE6_PROGRAM_BYTES;
                        } else if (qualInfo.specialActionMode==7) {
                            sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
                        } else if (qualInfo.specialActionMode==8) {
                            sacState = SAC_STATE.SAC_MODE8_RESET_SUPERCAP;
                        } else if (qualInfo.specialActionMode==9) {
                            sacState = SAC_STATE.SAC_MODE9_PROGRAM_PING_FORCED;
                        } else if (qualInfo.specialActionMode==10) {
                            sacState = SAC_STATE.SAC_MODE10_PROGRAM_4G_FIELD_TRIALS;
                        } else if (qualInfo.specialActionMode==11) {
                            log(0, "No Special Action scheduled for the target. Skipping session.");
                        } else {
                            // An invalid mode leaves the state at NO_ACTION with result 1, so the
                            // loop ends through the default branch and returns 1.
                            log(0, "Invalid Special Action mode: " + qualInfo.specialActionMode + ". Bailing out.");
                            result = RES_ERROR;
                        }
                    } else {
                        log(0, "No Special Action scheduled for the target. Skipping session.");
                    }
                    break;

                case SAC_MODE0_LOG_CONNECTION:
                    log(0,"Logging connection attempt to the AUD log file.");
                    str = createDeviceInfoStr();
                    audLog(ch1Info.serialNo,"AUD_SPEC_ACT_0_LOG_CONNECTION",5,0,str,"", " Logging connection attempt from device." );
                    sacState = SAC_STATE.DONE;
                    break;

                case SAC_MODE1_PROGRAM_ONLINE:
                    log(0,"Checking Online Poll status...");

                    // Offset 152 holds the option byte and 153-154 hold the interval, most
                    // significant byte first. For example, 0x01 0x68 gives 360.
                    result = targetReadMem(ipacsTcl,1,EE_Online_Poll_Options,3,data);  //options, interval byte1, interval byte2;  keep 2 lower bytes together
                    if (result == RES_OK) {
                        onlinePollOptions = IpacsProtocolRoutines.btoi(data[0]);
                        onlinePollInterval = IpacsProtocolRoutines.btoi(data[1]);
                        onlinePollInterval = onlinePollInterval << 8;
                        onlinePollInterval += IpacsProtocolRoutines.btoi(data[2]);
                        result = targetReadMem(ipacsTcl,1,EE_ConnectionType_k,1,data);
                    }
                    if (result==RES_OK) {
                        onlinePollConnType = IpacsProtocolRoutines.btoi(data[0]);
                        int tmp2 = 0;
                        // The expected connection type is bit 0 of callType: 1 means wireless and
                        // 0 means wired. This is the same value written to 1421 below.
                        if((ch1Info.callType&1) > 0) tmp2=1;
                        log(0,"Current Online poll options: "+onlinePollOptions+", online poll interval: "+onlinePollInterval+", connection type: "+onlinePollConnType);
                        // Nothing is written only when bit 0 is set, bit 2 is clear, the interval
                        // equals onlinePollReload and the connection type matches the incoming
                        // call. Any other combination falls through to programming.
                        if ((onlinePollOptions & 0x01) != 0 && (onlinePollOptions & 0x04) == 0 && onlinePollInterval == onlinePollReload && onlinePollConnType == tmp2) {
                            log(0,"Online poll is already activated with the correct interval and connection type. No need to set default values. Bailing out.");
                            sacState = SAC_STATE.DONE;
                        } else if ((onlinePollOptions & 0x01) == 0 || (onlinePollOptions & 0x04) != 0) {
                            log(0,"Online poll is not activated. Setting default values and activating.");
                        } else {
                            if (onlinePollInterval != onlinePollReload) {
                                log(0,"Online poll is not activated with the correct interval: "+onlinePollReload+". Setting default values and activating.");
                            } else {
                                log(0,"Online poll connection type not same as incoming connection type: "+tmp2+". Setting default values and activating.");
                            }
                        }
                    } else {
                        sacState = SAC_STATE.ERROR;
                    }

                    // Reaching this point still in mode 1 means programming is needed. The state
                    // is preset to ERROR so that any failed write leaves it there, and only a
                    // complete run of writes sets DONE.
                    if (sacState == SAC_STATE.SAC_MODE1_PROGRAM_ONLINE) {
                        sacState = SAC_STATE.ERROR;

                        log(0,"Programming Online Alarm code to: 9999999999999998");
                        // Each byte packs two digits as hex nibbles, so seven 0x99 bytes and one
                        // 0x98 give the 16-digit code 9999999999999998.
                        for (int i=0;i<7;i++) data[i]=(byte)0x99;
                        data[7] = (byte)0x98;
                        result = targetWriteEE(ipacsTcl,EE_Code_k,8, data,0);

                        if (result==RES_OK) {
                            String onlineServerAddress = "poll.server.example";
                            log(0,"Programming Online server address to: " + onlineServerAddress);
                            // Characters are copied as single bytes. A terminating zero is
                            // appended only when the address is shorter than 48 bytes. A
                            // 19-character address is written as 20 bytes at 1016.
                            int len = onlineServerAddress.length();
                            for (int i = 0; i < len; i++) {
                                data[i] = (byte) onlineServerAddress.charAt(i);
                            }
                            if (len < 48) {
                                data[len] = 0;
                                len++;
                            }

                            result = targetWriteEE(ipacsTcl, EE_InetAddr_k, len, data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online alarm type group sequence to: 9" );
                            data[0] = 0x09;
                            result = targetWriteEE(ipacsTcl,EE_ATypeSeqPtr_Online,1, data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online sequence 9 to: kk--------" );
                            // 0x16 (22) is logged as sequence type k, next to 21 for h used in the
                            // ping actions. Positions 3-10 are zeroed so that no older entries
                            // remain in the 10-byte sequence.
                            data[0] = SEQUENCETYPE_k;
                            data[1] = SEQUENCETYPE_k;
                            for (int i=0;i<8;i++) data[2 + i] = 0;   //cleanup positions 3-10
                            result = targetWriteEE(ipacsTcl,EE_Sequence_9_pos_1,10, data,0);
                        }
                        if (result==RES_OK) {
                            // The per-letter tables hold slots a-h followed by k. Slot h is at
                            // base + 7 and slot k at base + 8: protocol h is at 1372 and k at 1373
                            // from base 1365, attempts h at 1396 and k at 1397, connection type h
                            // at 1420 and k at 1421.
                            log(0,"Programming Online sequence type k protocol to: IPACS" );
                            data[0] = (byte)PROTOCOL_IPACS;
                            result = targetWriteEE(ipacsTcl,EE_Protocol_k,1, data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online sequence type k connection attempts to: 10" );
                            data[0] = (byte)10;
                            result = targetWriteEE(ipacsTcl,EE_NoOfConnectionAttempts_k,1, data,0);
                        }
                        if (result==RES_OK) {
                            if((ch1Info.callType&1) > 0) {
                                log(0,"Programming Online sequence type k connection type to: 1 (wireless)");
                                data[0] = 1;  //wireless
                            } else {
                                log(0,"Programming Online sequence type k connection type to: 0 (wired)");
                                data[0] = 0;  //wired
                            }
                            result = targetWriteEE(ipacsTcl,EE_ConnectionType_k,1, data,0);
                        }

                        if (result==RES_OK) {
                            // The interval is stored big-endian at 153-154: 360 is written as 0x01
                            // 0x68, and 10 as 0x00 0x0A.
                            tmp = onlinePollReload;
                            log(0,"Programming Online interval to: "+tmp);
                            data[0] = (byte)(tmp >> 8);
                            data[1] = (byte)(tmp & 0xFF);
                            result = targetWriteEE(ipacsTcl,EE_Online_Poll_Interval,2, data,0);
                        }
                        // The option byte is written last, so a failed earlier write leaves
                        // polling in its previous state. It starts from the value read at 152,
                        // which keeps the bits not touched here.
                        if (result==RES_OK) {
                            //activate polling, set SMS report and set poll in time slots
                            onlinePollOptions |= 0x01;
                            onlinePollOptions |= 0x02;
                            onlinePollOptions &= ~0x04; //enable online check
                            onlinePollOptions |= 0x08;
                            onlinePollOptions |= 0x20;  //poll/ping in time slots
                            data[0] = (byte)onlinePollOptions;
                            log(0,"Programming Online poll option byte to: "+ IpacsProtocolRoutines.btoi(data[0]));
                            result = targetWriteEE(ipacsTcl,EE_Online_Poll_Options,1, data,0);
                        }


                        str = createDeviceInfoStr();
                        if (result==RES_OK) {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_1_PROGRAM_ONLINE_PARAMS_OK" , 5,0, str, "", " Programming Online parameters carried out successfully.");
                            sacState = SAC_STATE.DONE;    //OK -> done
                        } else {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_1_PROGRAM_ONLINE_PARAMS_ERROR",5, 0, str, "", " Programming Online parameters failed!" );
                        }
                    }
                    break;

                case SAC_MODE3_DISABLE_BF_COPY:
                    log(0,"Executing Special Action 3 - Disabling boot flag copy.");
                    // Only main versions 1281-1288 inclusive are handled. Other versions end as
                    // DONE with resultCode 1.
                    if(ch1Info.version>=1281 && ch1Info.version<1289) {

                        //read online poll interval
                        if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
                            result = targetReadMem(ipacsTcl,1,EE_Online_Poll_Interval,2,data);
                            if (result != RES_OK) {
                                log(0,"Failed to read online poll interval from target. Bailing out.");
                                sacState = SAC_STATE.ERROR;
                            }
                        }
                        if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
                            //read boot options
                            result = targetReadMem(ipacsTcl,1,EE_DSP_Boot_Options,1,data);
                            if (result != RES_OK) {
                                log(0,"Failed to read boot option flags from target. Bailing out.");
                                sacState = SAC_STATE.ERROR;
                            }
                        }
                        if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
                            tmp = IpacsProtocolRoutines.btoi(data[0]);
                            //check BF copy flag
                            if((tmp & 0x80) == 0) {
                                log(0,"Boot options copy flag already disabled. No need to update, bailing out.");
                                resultCode = 2;
                                sacState = SAC_STATE.DONE;    //no need to execute; send AUD log entry
                            }
                        }
                        if (sacState == SAC_STATE.SAC_MODE3_DISABLE_BF_COPY) {
                            // Only bit 7 is cleared: 0xC3 becomes 0x43.
                            tmp = tmp & 0x7F;
                            data[0] = (byte)tmp;
                            //write boot options
                            result = targetWriteEE(ipacsTcl,EE_DSP_Boot_Options,1, data,0);
                            if (result != RES_OK) {
                                log(0,"Failed to write boot option flags to target. Bailing out.");
                                sacState = SAC_STATE.ERROR;
                            } else {
                                log(0, "Successfully updated boot option flags in target to: " + tmp + ".");
                                resultCode = 3;
                                sacState = SAC_STATE.DONE;    //OK -> done
                            }
                        }
                    } else {
                        log(0,"Target version (" + IpacsProtocolRoutines.verToString(ch1Info.version) + ") does not need boot flag copy disabling. Bailing out.");
                        resultCode = 1;
                        sacState = SAC_STATE.DONE;    //no need to execute; send AUD log entry
                    }
                    // resultCode 1, 2 or 3 selects the AUD text: version not affected, already
                    // disabled, or updated to tmp.
                    str = createDeviceInfoStr();
                    if (sacState == SAC_STATE.DONE) {
                        if (resultCode == 1) {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_OK", 5, 0, str, "", " Target version does not require boot flag copy disabling.");
                        } else if (resultCode == 2) {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_OK", 5, 0, str, "", " Boot flag copy was already disabled.");
                        } else {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_OK", 5, 0, str, "", " Successfully updated boot option flags in target to: " + tmp);
                        }
                    } else {
                        audLog(ch1Info.serialNo, "AUD_SPEC_ACT_3_DISABLE_BF_COPY_ERROR", 5, 0, str, "", " Disable Boot Flag Copy failed!" );
                    }
                    break;

                case SAC_MODE4_PROGRAM_PING:
                case SAC_MODE9_PROGRAM_PING_FORCED:
                    String ppPingAddress = "ping.server.example";
                    // 129 is SCAIP and 128 is IPACS, the same values that mode 5 logs.
                    int ppPingProtocol = PROTOCOL_SCAIP; //SCAIP
                    int ppPingConnectionAttempts = 10;
                    int ppPingSequence = 8;
                    int ppPingInterval = params.pingInterval;
                    int ppPingRedialTimeout = 10;

                    // The original mode is kept so that verification returns to 4 or 9 and the AUD
                    // tag matches the action that was requested.
                    SAC_STATE sacStateInitial = sacState;

                    if (sacState == SAC_STATE.SAC_MODE4_PROGRAM_PING) {
                        log(0,"Executing Special Action 4 - Programming online ping parameters - non forced mode. Ping interval requested: "+ppPingInterval);
                    } else {
                        log(0,"Executing Special Action 9 - Programming online ping parameters - forced mode. Ping interval requested: "+ppPingInterval);
                    }
                    // The log treats an interval of 1 as a one-minute ping.
                    if(ppPingInterval != 1) log(0,"Note: Requested ping interval is other than 1 minute ping!!");

                    int ppPingConnectionType = 0;
                    if((ch1Info.callType&1)>0) ppPingConnectionType = 1;  //wireless

                    log(0,"Checking Online Ping settings...");

                    //read online poll to get enable ping flag
                    result = targetReadMem(ipacsTcl,1,EE_Online_Poll_Options,1,data);  //read online poll options, i.e. ping enabled flag
                    if (result==RES_OK) {
                        onlinePollOptions = IpacsProtocolRoutines.btoi(data[0]);

                        //read ping interval
                        result = targetReadMem(ipacsTcl,1,EE_Online_Ping_Interval_LSB,1,data);  //ping interval LSB part
                    }
                    if (result==RES_OK) {
                        onlinePingInterval = IpacsProtocolRoutines.btoi(data[0]);

                        result = targetReadMem(ipacsTcl,1,EE_Online_Ping_Interval_MSB,1,data);  //ping interval MSB part
                    }
                    // The ping interval is split across two locations: the LSB is at 155 and the
                    // MSB at 139. An MSB of 0xFF counts as unset and is taken as 0. MSB 0x01 with
                    // LSB 0x2C gives 300, and MSB 0xFF with LSB 0x05 gives 5.
                    if (result==RES_OK) {
                        tmp = IpacsProtocolRoutines.btoi(data[0]);
                        if(tmp==0xFF) tmp=0;
                        tmp = tmp<<8;
                        onlinePingInterval = onlinePingInterval+tmp;
                        result = targetReadMem(ipacsTcl,1,EE_TimeToNewCallIP,1,data);
                    }
                    if (result==RES_OK) {
                        redialTimeout = IpacsProtocolRoutines.btoi(data[0]);

                        log(0,"Reading sequence type h parameters...");

                        //read address, alarm code, protocol, etc.
                        result = targetReadMem(ipacsTcl,1,EE_InetAddr_h,48,data);
                    }
                    if (result==RES_OK) {
                        hAddress = IpacsProtocolRoutines.inetAddrToString(data,48,0);
                        log(0,"Address: "+hAddress);
                        // Alarm codes take 8 bytes per slot, decoded to up to 16 digits. Slot h is
                        // at 1320 and slot k at 1320 + 8 = 1328, which is where mode 1 writes.
                        result = targetReadMem(ipacsTcl,1,EE_Code_h,8,data);
                    }
                    if (result==RES_OK) {
                        hCode = IpacsProtocolRoutines.alarmCodeToString(data,16,0);
                        log(0,"Alarm code: "+hCode);
                        result = targetReadMem(ipacsTcl,1,EE_Protocol_h,1,data);
                    }
                    if (result==RES_OK) {
                        hProtocol = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Protocol: "+hProtocol);
                        result = targetReadMem(ipacsTcl,1,EE_NoOfConnectionAttempts_h,1,data);
                    }
                    if (result==RES_OK) {
                        hConnectionAttempts = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Connection attempts: "+hConnectionAttempts);
                        result = targetReadMem(ipacsTcl,1,EE_ConnectionType_h,1,data);
                    }
                    if (result==RES_OK) {
                        hConnectionType = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Connection type: "+hConnectionType);
                        // Each alarm sequence takes 10 bytes. The sequence read here starts at
                        // 1494, and sequence 9 starts at 1494 + 10 = 1504. Only positions 8.1 and
                        // 8.2 are read for the check, but all 10 bytes are rewritten below.
                        result = targetReadMem(ipacsTcl,1,EE_Sequence_8,2,data);
                    }
                    if (result==RES_OK) {
                        sequence8_1 = IpacsProtocolRoutines.btoi(data[0]);
                        sequence8_2 = IpacsProtocolRoutines.btoi(data[1]);
                        log(0,"Sequence type for sequence pos 8.1: "+sequence8_1+", pos 8.2: "+sequence8_2);

                        result = targetReadMem(ipacsTcl,1,EE_ATypeSeqPtr_Online_Ping,1,data);
                    }
                    if (result==RES_OK) {
                        sequencePtrOnlinePing = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Sequence pointer for Online Ping: "+sequencePtrOnlinePing);
                    } else {
                        sacState = SAC_STATE.ERROR;
                    }

                    if (sacState == SAC_STATE.SAC_MODE4_PROGRAM_PING || sacState == SAC_STATE.SAC_MODE9_PROGRAM_PING_FORCED) {
                        // Only non-forced mode 4 refuses to overwrite an h address that is
                        // non-empty and different. An empty address, or forced mode 9, goes on to
                        // verify and program.
                        if (sacState == SAC_STATE.SAC_MODE4_PROGRAM_PING && hAddress.length()>0 && hAddress.compareTo(ppPingAddress)!=0) {
                            log(0,"Non-forced mode. Address h is already programmed but not to the required address. ("+ppPingAddress+"). Online ping could not be programmed. Bailing out.");
                            resultCode = 128;
                            sacState = SAC_STATE.ERROR;
                        } else {

                            // Success is assumed first, and each mismatch reverts to the original
                            // mode. The address and alarm code checks always run. The later checks
                            // stop at the first mismatch, so only that one is logged.
                            resultCode = 1;
                            sacState = SAC_STATE.DONE;    //OK -> done

                            //data verification needed
                            if(hAddress.compareTo(ppPingAddress)!=0) {
                                log(0, "Address h not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(hCode.compareTo(ch1Info.medicalAlarmCode)!=0) {
                                log(0, "Alarm code h not programmed to same as medical, programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && hProtocol!=ppPingProtocol) {
                                log(0, "Protocol h not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && hConnectionAttempts!=ppPingConnectionAttempts) {
                                log(0, "Connection attemtps not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && hConnectionType!=ppPingConnectionType) {
                                log(0, "Connection type not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && sequence8_1!=SEQUENCETYPE_h) {   //sequence types: 21 means 'h'
                                log(0, "Sequence type pos 8.1 not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && sequence8_2!=0) {
                                log(0, "Sequence type pos 8.2 not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && sequencePtrOnlinePing!=ppPingSequence) {
                                log(0, "Sequence pointer for Online Ping not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && onlinePingInterval!=ppPingInterval) {
                                log(0, "Online Ping interval not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            if(sacState==SAC_STATE.DONE && redialTimeout!=ppPingRedialTimeout) {
                                log(0, "Redial timeout not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }
                            // The required flags are bit 0x10 clear and bits 0x20 and 0x40 set,
                            // matching what is written at the end of programming.
                            if(sacState==SAC_STATE.DONE && ((onlinePollOptions&0x10) > 0 || (onlinePollOptions&0x20) == 0 || (onlinePollOptions&0x40) == 0)) {
                                log(0, "Online Ping enable flags not correctly set. Programming needed.");
                                sacState = sacStateInitial;
                            }

                            if (sacState == SAC_STATE.DONE) {
                                log(0,"Online ping parameters already set correctly. Programming not needed, bailing out.");
                            }
                        }
                    }

                    // A resultCode of 0 marks that programming took place, so the AUD text reports
                    // programming rather than "already up to date".
                    if (sacState == SAC_STATE.SAC_MODE4_PROGRAM_PING || sacState == SAC_STATE.SAC_MODE9_PROGRAM_PING_FORCED) {
                        resultCode = 0;

                        log(0,"Programming Online Ping server address to: "+ppPingAddress);
                        int len = IpacsProtocolRoutines.stringToInetAddr(data,ppPingAddress,0);
                        result = targetWriteEE(ipacsTcl,EE_InetAddr_h,len, data,0);

                        if (result==RES_OK) {
                            log(0,"Programming Online Ping alarm code to: "+ch1Info.medicalAlarmCode );
                            len = IpacsProtocolRoutines.stringToAlarmCode(data,ch1Info.medicalAlarmCode,0);
                            result = targetWriteEE(ipacsTcl,EE_Code_h,len, data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online Ping protocol to: " + ppPingProtocol );
                            data[0] = (byte)ppPingProtocol;
                            result = targetWriteEE(ipacsTcl,EE_Protocol_h,1, data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online Ping connection attempts to: " + ppPingConnectionAttempts );
                            data[0] = (byte)ppPingConnectionAttempts;
                            result = targetWriteEE(ipacsTcl,EE_NoOfConnectionAttempts_h,1, data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online Ping connection type to: " + ppPingConnectionType );
                            data[0] = (byte)ppPingConnectionType;
                            result = targetWriteEE(ipacsTcl,EE_ConnectionType_h,1, data,0);
                        }
                        if (result==RES_OK) {
                            //one full array write
                            log(0,"Programming Online Ping sequence to: h---------" );
                            for(int i=0;i<10;i++) data[i] = 0;
                            data[0] = SEQUENCETYPE_h;
                            // Position 8.1 gets 21 (h) and positions 8.2-8.10 are zero. This is
                            // exactly what the verification above expects.
                            result = targetWriteEE(ipacsTcl,EE_Sequence_8,10, data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online ping alarm type group sequence to: "+ppPingSequence );
                            data[0] = (byte)ppPingSequence;
                            result = targetWriteEE(ipacsTcl,EE_ATypeSeqPtr_Online_Ping,1, data,0);

                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online ping interval to: "+ppPingInterval );
                            // The MSB goes to 139 and the LSB to 155. An interval of 1 is written
                            // as 0x00 and 0x01, and 300 as 0x01 and 0x2C.
                            data[0] = (byte)(ppPingInterval>>8);    //MSB
                            result = targetWriteEE(ipacsTcl,EE_Online_Ping_Interval_MSB,1,data,0);
                        }
                        if (result==RES_OK) {
                            data[0] = (byte)(ppPingInterval&0x00FF);
                            result = targetWriteEE(ipacsTcl,EE_Online_Ping_Interval_LSB,1,data,0); //LSB
                        }
                        if (result==RES_OK) {
                            log(0,"Programming redial timeout to: " + ppPingRedialTimeout );
                            data[0] = (byte)(ppPingRedialTimeout);
                            result = targetWriteEE(ipacsTcl,EE_TimeToNewCallIP,1,data,0);
                        }
                        if (result==RES_OK) {
                            // The flags are written last, on top of the option byte read at 152,
                            // so the other option bits keep their values.
                            onlinePollOptions &= ~0x10; //cyclic ping off
                            onlinePollOptions |= 0x20;  //poll/ping in time slots
                            onlinePollOptions |= 0x40;  //ping enabled
                            log(0,"Programming Online ping flags to: " + onlinePollOptions);
                            data[0] = (byte)onlinePollOptions;
                            result = targetWriteEE(ipacsTcl,EE_Online_Poll_Options,1,data,0);
                        }

                        if (result==RES_OK) {
                            sacState = SAC_STATE.DONE;    //OK -> done
                        } else {
                            sacState = SAC_STATE.ERROR;
                        }
                    }

                    str = createDeviceInfoStr();
                    if (sacState == SAC_STATE.DONE) {
                        String str2;
                        if (sacStateInitial == SAC_STATE.SAC_MODE4_PROGRAM_PING) {
                            str2 = "AUD_SPEC_ACT_4_PROGRAM_ONLINE_PING_OK";
                        } else {
                            str2 = "AUD_SPEC_ACT_9_PROGRAM_ONLINE_PING_FORCED_OK";
                        }
                        if (resultCode == 1) {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " No programming needed, target already up to date.");
                        } else {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " Successfully programmed online ping parameters.");
                        }
                    } else {
                        String str2;
                        if (sacStateInitial == SAC_STATE.SAC_MODE4_PROGRAM_PING) {
                            str2 = "AUD_SPEC_ACT_4_PROGRAM_ONLINE_PING_ERROR";
                        } else {
                            str2 = "AUD_SPEC_ACT_9_PROGRAM_ONLINE_PING_FORCED_ERROR";
                        }
                        // resultCode 128 is set only by the non-forced address conflict above.
                        if (resultCode == 128) {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " Program online ping parameters failed, address h was not empty." );
                        } else {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " Program online ping parameters failed!" );
                        }
                    }
                    break;

                case SAC_MODE5_PROGRAM_SCAIP:
                    //returns: resultCode = 1 -> no need to update
                    //resultCode = 0 -> device was updated
                    //resultCode = other -> errors
                    //assume possible protocols: 128 (IPACS) and 129 (SCAIP)

                    int MIN_MAIN_VERSION_SPEC_ACT5 = 1291;  //requires SCAIP2
                    int MIN_AUX_VERSION_SPEC_ACT5 = 1025;   //requires SCAIP2
                    int scaipRedialTimeout = 10;

                    log(0,"Executing Special Action 5 - Programming SCAIP.");
                    // The option byte is read first so that setting bits 3-6 later keeps all other
                    // bits.
                    result = targetReadMem(ipacsTcl,1,EE_SCAIP_ManyFunctions,1,data);  //read options so that other bits are kept
                    if (result==RES_OK) {
                        scaipOptions = IpacsProtocolRoutines.btoi(data[0]);
                        result = targetReadMem(ipacsTcl,1,EE_TimeToNewCallIP,1,data);
                    }
                    if (result==RES_OK) {
                        redialTimeout = IpacsProtocolRoutines.btoi(data[0]);

                        log(0,"Reading protocols...");

                        result = targetReadMem(ipacsTcl,1,EE_Protocol_a,11,data);  //protocols a-h, k, n, v

                    }
                    if (result==RES_OK) {
                        for(int i=0;i<11;i++) {
                            protocols[i] = IpacsProtocolRoutines.btoi(data[i]);
                            // Slots 0-7 are printed as the letters 'a'-'h', since 0x61 is 'a'.
                            if (i < 8) ch=(char)(i+0x61);
                            else if (i == 8) ch='k';   //on slot k
                            else if (i == 9) ch='n';
                            else if (i == 10) ch='v';
                            if (protocols[i] == PROTOCOL_IPACS) {
                                log(0,"Protocol "+ch+": IPACS" );
                            } else if (protocols[i] == PROTOCOL_SCAIP) {
                                log(0,"Protocol "+ch+": SCAIP" );
                            } else {
                                log(0,"Protocol "+ch+": "+ protocols[i] );
                            }
                        }
                    } else {
                        sacState = SAC_STATE.ERROR;
                    }

                    if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
                        //check serial number
                        if (ch1Info.serialNo.length() < 3) {
                            log(0,"Serial number is invalid: " + ch1Info.serialNo + ". Bailing out.");
                            resultCode = 128;
                            sacState = SAC_STATE.ERROR;
                        }
                    }
                    if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
                        // Serial numbers starting with S13 are refused, as are main FW versions
                        // below 1291. Both set resultCode 128 so the AUD log reports a HW or SW
                        // version problem.
                        String str2 = ch1Info.serialNo.substring(0,3);
                        if (str2.compareTo("S13") == 0) {
                            //deny devices from 2013
                            log(0,"Device is from 2013. SCAIP2 cannot be used. Bailing out." );
                            resultCode = 128;
                            sacState = SAC_STATE.ERROR;
                        }
                    }
                    if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
                        if(ch1Info.version < MIN_MAIN_VERSION_SPEC_ACT5) {
                            log(0,"Device contains too old main FW. SCAIP2 cannot be used. Bailing out." );
                            resultCode = 128;
                            sacState = SAC_STATE.ERROR;
                        }
                    }
                    // Already up to date requires all of the following: redial timeout 10, SCAIP
                    // option bits 0x08-0x40 all set, and protocols a-h, n and v all 129. Slot k
                    // (index 8) is neither checked here nor written below.
                    if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
                        resultCode = 1;
                        sacState = SAC_STATE.DONE;    //OK -> done

                        if(redialTimeout!=scaipRedialTimeout) {
                            log(0, "Redial timeout not correctly set. Programming needed.");
                            sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
                        }
                        if(sacState==SAC_STATE.DONE && ((scaipOptions&0x08) == 0 || (scaipOptions&0x10) == 0
                                || (scaipOptions&0x20) == 0 || (scaipOptions&0x40) == 0)) {
                            log(0, "SCAIP options not correctly set. Programming needed.");
                            sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
                        }

                        if(sacState==SAC_STATE.DONE) {
                            for(int i=0; i<8 && sacState==SAC_STATE.DONE; i++) {
                                if(protocols[i]!=PROTOCOL_SCAIP) {
                                    log(0, "Protocol "+((char)('0'+i))+" not correctly set. Programming needed.");
                                    sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
                                }
                            }
                        }
                        if(sacState==SAC_STATE.DONE && protocols[9]!=PROTOCOL_SCAIP) {
                            log(0, "Protocol n not correctly set. Programming needed.");
                            sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
                        }
                        if(sacState==SAC_STATE.DONE && protocols[10]!=PROTOCOL_SCAIP) {
                            log(0, "Protocol v not correctly set. Programming needed.");
                            sacState = SAC_STATE.SAC_MODE5_PROGRAM_SCAIP;
                        }
                    }

                    if (sacState == SAC_STATE.SAC_MODE5_PROGRAM_SCAIP) {
                        resultCode = 0;
                        //write redial timeout
                        log(0,"Programming redial timeout to: " + scaipRedialTimeout );
                        data[0] = (byte)(scaipRedialTimeout);
                        result = targetWriteEE(ipacsTcl,EE_TimeToNewCallIP,1,data,0);

                        //write scaip options
                        if (result==RES_OK) {
                            //set SCAIP option bits 3-6
                            scaipOptions |= 0x08;
                            // The bits are ORed onto the value read from 77, so other bits
                            // survive. For example, 0x81 becomes 0xF9.
                            scaipOptions |= 0x10;
                            scaipOptions |= 0x20;
                            scaipOptions |= 0x40;
                            log(0,"Programming SCAIP options to: " + scaipOptions);
                            data[0] = (byte)scaipOptions;
                            result = targetWriteEE(ipacsTcl,EE_SCAIP_ManyFunctions,1,data,0);
                        }

                        //write protocol a-h
                        if (result==RES_OK) {
                            // 0x81 is 129, the SCAIP value checked above. Slots a-h occupy
                            // 1365-1372, written in one 8-byte block.
                            for(int i=0;i<8;i++) data[i] = (byte)PROTOCOL_SCAIP;  //0x81 = SCAIP
                            log(0,"Programming protocol a-h to SCAIP." );
                            result = targetWriteEE(ipacsTcl,EE_Protocol_a,8,data,0);
                        }
                        //write protocol n
                        if (result==RES_OK) {
                            data[0] = (byte)PROTOCOL_SCAIP;  //0x81 = SCAIP.
                            log(0,"Programming protocol n to SCAIP." );
                            result = targetWriteEE(ipacsTcl,EE_Protocol_n,1,data,0);
                        }
                        //write protocol v
                        if (result==RES_OK) {
                            data[0] = (byte)PROTOCOL_SCAIP;  //0x81 = SCAIP.
                            log(0,"Programming protocol v to SCAIP." );
                            result = targetWriteEE(ipacsTcl,EE_Protocol_v,1,data,0);
                        }

                        if (result==RES_OK) {
                            sacState = SAC_STATE.DONE;    //OK -> done
                        } else {
                            sacState = SAC_STATE.ERROR;
                        }
                    }
                    str = createDeviceInfoStr();
                    if (sacState == SAC_STATE.DONE) {
                        if (resultCode == 1) {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_OK", 5, 0, str, "", " No programming needed, target already up to date.");
                        } else {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_OK", 5, 0, str, "", " Successfully programmed SCAIP protocol.");
                        }
                    } else {
                        // resultCode 128 comes only from the serial number and version checks
                        // above.
                        if (resultCode == 128) {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_ERROR", 5, 0, str, "", " Programming SCAIP protocol failed, invalid HW or SW version(s)." );
                        } else {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_5_PROGRAM_SCAIP_ERROR", 5, 0, str, "", " Programming SCAIP protocol failed!" );
                        }
                    }
                    break;

                case SAC_MODE6_PROGRAM_BYTES:

                    String progStr="";
                    int byteAddress = 2048;
                    int byteCtr = progStr.length();
                    byte[] byteArray = new byte[byteCtr+1];
                    for (int i=0; i < progStr.length(); i++) {
                        byteArray[i] = (byte)progStr.charAt(i);
                    }
                    //append a zero byte
                    byteArray[byteCtr] = 0;
                    byteCtr++;

                    log(0,"Executing Special Action 6 - Attempting programming " + byteCtr + " byte(s) at address: " + byteAddress);

                    for ( int i = 0; i < byteCtr; i++ ) {
                        log(0,"Intended programming - address: " + (byteAddress+i) + " data: " + IpacsProtocolRoutines.btoi(byteArray[i]));
                    }

                    //read current device data
                    result = targetReadMem(ipacsTcl,1,byteAddress,byteCtr,data);

                    if (result==RES_OK) {
                        for ( int i = 0; i < byteCtr; i++ ) {
                            log(0,"Device data at address: " + (byteAddress+i) + " is: " + IpacsProtocolRoutines.btoi(data[i]));
                        }
                    } else {
                        sacState = SAC_STATE.ERROR;
                    }

                    if (sacState == SAC_STATE.SAC_MODE6_PROGRAM_BYTES) {
                        //check
                        resultCode = 1;
                        sacState = SAC_STATE.DONE;    //OK -> done
                        // The comparison stops at the first differing byte and then programs the
                        // whole block.
                        for(int i=0; i<byteCtr && sacState==SAC_STATE.DONE; i++) {
                            if (IpacsProtocolRoutines.btoi(data[i]) != IpacsProtocolRoutines.btoi(byteArray[i])) {
                                log(0,"Data at address: " + (byteAddress+i) + " not correctly set. Programming needed.");
                                sacState = SAC_STATE.SAC_MODE6_PROGRAM_BYTES;
                            }
                        }
                        if (sacState == SAC_STATE.DONE) {
                            log(0, "No programming needed. Device was already up to date.");
                        }
                    }

                    if (sacState == SAC_STATE.SAC_MODE6_PROGRAM_BYTES) {
                        resultCode = 0;

                        log(0,"Programming " + byteCtr + " byte(s) at address: " + byteAddress);
                        // The write takes its data from byteArray, not from the shared buffer
                        // holding the device bytes just read.
                        result = targetWriteEE(ipacsTcl,byteAddress, byteCtr, byteArray,0);

                        if (result==RES_OK) {
                            sacState = SAC_STATE.DONE;    //OK -> done
                        } else {
                            sacState = SAC_STATE.ERROR;
                        }
                    }
                    str = createDeviceInfoStr();
                    if (sacState == SAC_STATE.DONE) {
                        if (resultCode == 1) {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_6_PROGRAM_BYTES_OK", 5, 0, str, "", " No programming needed, target already up to date.");
                        } else {
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_6_PROGRAM_BYTES_OK", 5, 0, str, "", " Successfully programmed " + byteCtr + " bytes at address: " + byteAddress);
                        }
                    } else {
                        audLog(ch1Info.serialNo, "AUD_SPEC_ACT_6_PROGRAM_BYTES_ERROR", 5, 0, str, "", " Programming bytes failed!" );
                    }
                    break;

                case SAC_MODE7_HANDLE_SUPERCAP:
                    log(0, "Executing Special Action 7 - handling super cap.");
                    sacState = SAC_STATE.DONE;
                    // These defaults are what gets reported when the HW type is neither 769 nor
                    // 1281: state 3 (failed) and result 5 (not applicable).
                    int superCapTestState = SCAP_TEST_STATE_FAILED;             //default when no info could be read
                    int superCapTestResult = SCAP_ERR_NOT_APPLICABLE;           //default when no info could be read
                    int superCapAttemptCtr = 0;
                    int superCapTestMethod = 1;         //always 1
                    int maxSuperCapAttempts = 5;

                    if ( ch1Info.hwType==769 || ch1Info.hwType==1281 ) {
                        sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
                    } else {
                        log(0, "Super cap health test not applicable for target HW type: " + ch1Info.hwType + ". Bailing out.");
                    }

                    if ( sacState == SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP ) {
                        // Gen info record 34 carries the test state in byte 0 and the test result
                        // in byte 1.
                        result = targetReadGenInfo(ipacsTcl,34,data);
                        if (result==RES_OK) {
                            superCapTestState = IpacsProtocolRoutines.btoi(data[0]);
                            superCapTestResult = IpacsProtocolRoutines.btoi(data[1]);

                            //read attempt counter
                            result = targetReadMem(ipacsTcl,1,EE_Scap_Attempt_Ctr,1,data);
                            if (result==RES_OK) {
                                superCapAttemptCtr = IpacsProtocolRoutines.btoi(data[0]);

                                // An attempt counter of 0xFF counts as unset and is treated as 0.
                                // An idle target always restarts counting from 0.
                                if( superCapAttemptCtr==0xFF || superCapTestState==SCAP_TEST_STATE_IDLE ) superCapAttemptCtr = 0;      //reset when idle or unset
                                str = "state: " + superCapTestState;
                                str += " result: " + superCapTestResult;
                                str += " current attempt counter: " + superCapAttemptCtr;

                                log(0, "Super cap health info: " + str + " for serial number: " + ch1Info.serialNo + " HW type: " + ch1Info.hwType);

                                //determine next super cap test state
                                sacState = SAC_STATE.DONE;
                                // Next step, worked for a maximum of 5 attempts. IDLE requests a
                                // new test. DONE or FAILED with counter 3 becomes 4, which is
                                // still below 5, so another test is requested. Counter 4 becomes
                                // 5, so this session only writes and reports the result. Counter 5
                                // or more becomes DONE_ALL, which is neither written nor reported.
                                if (superCapTestState == SCAP_TEST_STATE_IDLE) {
                                    sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
                                } else if (superCapTestState == SCAP_TEST_STATE_DONE || superCapTestState == SCAP_TEST_STATE_FAILED) {
                                    if (superCapAttemptCtr < maxSuperCapAttempts) {
                                        if (++superCapAttemptCtr < maxSuperCapAttempts) {
                                            sacState = SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP;
                                        }
                                    } else {
                                        superCapTestState = SCAP_TEST_STATE_DONE_ALL;
                                    }
                                }
                                //update attempt counter on idle, done or failed


                                if ( superCapTestState==SCAP_TEST_STATE_IDLE || superCapTestState==SCAP_TEST_STATE_DONE || superCapTestState==SCAP_TEST_STATE_FAILED ) {
                                    // The counter is written back only for idle, done or failed
                                    // states, so a pending test leaves the stored counter
                                    // unchanged.
                                    data[0] = (byte)superCapAttemptCtr;
                                    result = targetWriteEENoPostConfig(ipacsTcl,EE_Scap_Attempt_Ctr,1, data,0,false);
                                    if ( result != RES_OK ) {
                                        log(0, "Super cap health test attempt counter write failed. Error code: " + result + ". Bailing out.");
                                        sacState = SAC_STATE.ERROR;
                                    }
                                }


                            } else {
                                log(0, "Super cap health test attempt counter read failed. Error code: "+result+". Bailing out.");
                                sacState = SAC_STATE.ERROR;
                            }

                        } else if (result==RES_NOT_IMPL) {
                            log(0, "Super cap health test functionality not implemented in remote node. Reporting this to SMP.");
                            superCapTestState = SCAP_TEST_STATE_FAILED;
                            superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
                            sacState = SAC_STATE.DONE;
                        } else {
                            log(0, "Super cap health test info request failed. Error code: "+result);
                            sacState = SAC_STATE.ERROR;
                        }
                    }

                    if ( sacState==SAC_STATE.SAC_MODE7_HANDLE_SUPERCAP ) {
                        if ( superCapTestState == SCAP_TEST_STATE_IDLE ) log(0, "Special Action 7 - super cap test state idle. Setting pending state...");
                        else log(0, "Special Action 7 - super cap test attempt counter: "+ superCapAttemptCtr +". Setting pending state...");

                        //set state to pending
                        result = targetSessionControl(ipacsTcl,61,1);
                        if (result==RES_OK) {
                            log(1, "Super cap test state setting succeeded.");
                            // Only an idle target is reported as pending. On a retry from DONE or
                            // FAILED, the previously read state and result are kept and get
                            // reported below.
                            if ( superCapTestState==SCAP_TEST_STATE_IDLE ) { //only necessary in this case
                                superCapTestState = SCAP_TEST_STATE_PENDING;
                                superCapTestResult = SCAP_ERR_NONE;
                            }
                            sacState = SAC_STATE.DONE;
                        } else if (result==RES_INVALID_TYPE || result==RES_INVALID_PARAM || result==RES_NOT_IMPL) {   //INVALID_PARAM_TYPE_NO , INVALID_PARAM_VALUE, NOT_IMPLEMENTED
                            if (result==RES_INVALID_TYPE)
                                log(0, "Super cap health test state setting failed: Invalid parameter type number. Bailing out.");
                            else if (result==RES_INVALID_PARAM)
                                log(0, "Super cap health test state setting failed: Invalid parameter value. Bailing out.");
                            else
                                log(0, "Super cap health test state setting failed: Session control command not implemented in remote node. Bailing out.");
                            superCapTestState = SCAP_TEST_STATE_FAILED;
                            superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
                            sacState = SAC_STATE.DONE;
                        } else {
                            log(0, "Super cap health test state setting failed. Error code: "+result);
                            sacState = SAC_STATE.ERROR;
                        }
                    }
                    if (sacState==SAC_STATE.DONE ) {
                        // Resetting result to 0 is what makes the DONE state return 5. Without it,
                        // a result of 2 from the info request or a nonzero code from the session
                        // control call would reach DONE and be turned into 1.
                        result = RES_OK;
                        log(1, "Special Action 7 - handling super cap succeeded.");
                        //if in state pending: skip posting to SMP
                        str = "serial number: " + ch1Info.serialNo;
                        str += " superCapTestState: " + superCapTestState;
                        str += " superCapTestResult: " + superCapTestResult;
                        str += " superCapAttemptCtr: " + superCapAttemptCtr;
                        str += " superCapTestMethod: " + superCapTestMethod;
                        str += " HW type: " + ch1Info.hwType;

                        // PENDING and DONE_ALL never reach the AUD log. Every other state,
                        // including the defaults for non-applicable hardware, is reported with the
                        // state as the numeric field and the result as text.
                        if ( superCapTestState==SCAP_TEST_STATE_PENDING || superCapTestState==SCAP_TEST_STATE_DONE_ALL ) {
                            if ( superCapTestState==SCAP_TEST_STATE_PENDING ) log(0, "Special Action 7 - pending state detected. Skipping reporting to SMP: " + str);
                            else log(0, "Special Action 7 - no more test attempts. Skipping reporting to SMP: " + str);
                        } else {
                            //all other states are reported
                            log(0, "Special Action 7 - reporting to SMP: " + str);
                            String str2 = createDeviceInfoStr();
                            audLog(ch1Info.serialNo, "AUD_SPEC_ACT_7_HANDLE_SCAP",5, superCapTestState, str2, Integer.toString(superCapTestResult), str );
                        }
                    }
                    break;

                case SAC_MODE8_RESET_SUPERCAP:
                    log(0, "Executing Special Action 8 - resetting super cap.");
                    sacState = SAC_STATE.DONE;
                    // These variables are declared in the mode 7 case. Java keeps them in scope
                    // for the rest of the switch block, but they must be assigned before use when
                    // this case is entered directly, so both are set here first.
                    superCapTestState = SCAP_TEST_STATE_FAILED;             //default when no info could be read
                    superCapTestResult = SCAP_ERR_NOT_APPLICABLE;           //default when no info could be read

                    if ( ch1Info.hwType==769 || ch1Info.hwType==1281 ) {
                        sacState = SAC_STATE.SAC_MODE8_RESET_SUPERCAP;
                    } else {
                        log(0, "Super cap health test not applicable for target HW type: " + ch1Info.hwType + ". Bailing out.");
                    }

                    if ( sacState==SAC_STATE.SAC_MODE8_RESET_SUPERCAP ) {
                        result = targetReadGenInfo(ipacsTcl,34,data);
                        if (result==RES_OK) {
                            superCapTestState = IpacsProtocolRoutines.btoi(data[0]);
                            str = "state: " + superCapTestState;
                            superCapTestResult = IpacsProtocolRoutines.btoi(data[1]);
                            str += " result: " + superCapTestResult;
                            log(1, "Super cap health info: " + str + " for serial number: " + ch1Info.serialNo + " HW type: " + ch1Info.hwType);

                            // An idle target needs no reset. The state goes straight to DONE and
                            // is logged without a session control call.
                            if (superCapTestState==SCAP_TEST_STATE_IDLE) {
                                sacState = SAC_STATE.DONE;
                            }
                        } else if (result==RES_NOT_IMPL) {
                            log(0, "Super cap health test functionality not implemented in remote node. Reporting this to SMP.");
                            superCapTestState = SCAP_TEST_STATE_FAILED;
                            superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
                            sacState = SAC_STATE.DONE;
                        } else {
                            log(0, "Super cap health test info request failed. Error code: "+result);
                            sacState = SAC_STATE.ERROR;
                        }
                    }

                    if ( sacState==SAC_STATE.SAC_MODE8_RESET_SUPERCAP ) {
                        log(1, "Special Action 8 - super cap test state not idle. Resetting to idle state...");

                        //reset state to idle
                        result = targetSessionControl(ipacsTcl,61,0);
                        if (result==RES_OK) {
                            log(1, "Super cap test state setting succeeded.");
                            superCapTestState = SCAP_TEST_STATE_IDLE;
                            superCapTestResult = SCAP_ERR_NONE;
                            sacState = SAC_STATE.DONE;
                        } else if (result==RES_INVALID_TYPE || result==RES_INVALID_PARAM || result==RES_NOT_IMPL) {   //INVALID_PARAM_TYPE_NO , INVALID_PARAM_VALUE, NOT_IMPLEMENTED
                            if (result==RES_INVALID_TYPE)
                                log(0, "Super cap health test state setting failed: Invalid parameter type number. Bailing out.");
                            else if (result==RES_INVALID_PARAM)
                                log(0, "Super cap health test state setting failed: Invalid parameter value. Bailing out.");
                            else
                                log(0, "Super cap health test state setting failed: Session control command not implemented in remote node. Bailing out.");
                            superCapTestState = SCAP_TEST_STATE_FAILED;
                            superCapTestResult = SCAP_ERR_NOT_IMPLEMENTED;
                            sacState = SAC_STATE.DONE;
                        } else {
                            log(0, "Super cap health test state setting failed. Error code: "+result);
                            sacState = SAC_STATE.ERROR;
                        }
                    }

                    if (sacState==SAC_STATE.DONE ) {
                        result = RES_OK;
                        log(1, "Special Action 8 - resetting super cap succeeded.");
                        str = "serial number: " + ch1Info.serialNo;
                        str += " superCapTestState: " + superCapTestState;
                        str += " superCapTestResult: " + superCapTestResult;
                        str += " HW type: " + ch1Info.hwType;

                        log(0, "Special Action 8 - reporting to AUD log: " + str);
                        String str2 = createDeviceInfoStr();
                        audLog( ch1Info.serialNo, "AUD_SPEC_ACT_8_RESET_SCAP", 5, superCapTestState, str2, Integer.toString(superCapTestResult), str );
                    }
                    break;

                case SAC_MODE10_PROGRAM_4G_FIELD_TRIALS:
                    //returns: resultCode = 1 -> no need to update
                    //resultCode = 0 -> device was updated
                    //resultCode = other -> errors


                    int ftDSPManyFunctions2 = 0xFF;
                    int ftOnlinePollInterval = 60;
                    int ftScaipOptions = 0xFF;
                    String ftPingAddress = "trialping.server.example";
                    String ftAPN = "0V0E.TMGS";
                    int ftPingProtocol = PROTOCOL_IPACS; //IPACS (0x80)
                    int ftPingConnectionAttempts = 10;
                    int ftPingSequence = 8;
                    int ftPingInterval = 5;
                    int ftPingRedialTimeout = 10;

                    SAC_STATE sacStateInitialMode10 = sacState;

                    log(0,"Executing Special Action 10 - 4G field trials parameters. Ping interval requested: "+ftPingInterval);
                    log(0,"Note: Requested ping interval is other than 1 minute ping!!");

                    int ftPingConnectionType = 0;
                    if((ch1Info.callType&1)>0) ftPingConnectionType = 1;  //wireless

                    log(0,"Checking Online Ping settings...");

                    //read active regs:
                    result = targetReadMem(ipacsTcl,1,EE_DSP_ManyFunctions_2,1,data);//DSP ManyFunctions2
                    if (result==RES_OK) {
                        dspManyFunctions2 = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"DSP ManyFunctions2: "+dspManyFunctions2);

                        result = targetReadMem(ipacsTcl,1,EE_Online_Poll_Options,1,data);  //read online poll options, i.e. ping enabled flag
                    }
                    if (result==RES_OK) {
                        onlinePollOptions = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Online poll options: "+onlinePollOptions);
                        result = targetReadMem(ipacsTcl,1,EE_SCAIP_ManyFunctions,1,data);
                    }
                    if (result==RES_OK) {
                        scaipOptions = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"SCAIP options: "+scaipOptions);
                        result = targetReadMem(ipacsTcl,1,EE_Online_Ping_Interval_LSB,1,data);  //ping interval LSB part
                    }
                    //read ping interval
                    if (result==RES_OK) {
                        onlinePingInterval = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Online ping interval LSB: "+onlinePingInterval);
                        result = targetReadMem(ipacsTcl,1,EE_Online_Ping_Interval_MSB,1,data);  //ping interval MSB part
                    }
                    if (result==RES_OK) {
                        tmp = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Online ping interval MSB: "+tmp);
                        if(tmp==0xFF) tmp=0;
                        tmp = tmp<<8;
                        onlinePingInterval = onlinePingInterval+tmp;
                        result = targetReadMem(ipacsTcl,1,EE_TimeToNewCallIP,1,data);
                    }
                    if (result==RES_OK) {
                        redialTimeout = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Redial timeout: "+redialTimeout);
                        result = targetReadMem(ipacsTcl,1,EE_Online_Poll_Interval,2,data);  //keep 2 lower bytes together
                    }
                    // The two bytes are combined big-endian. 0x00 0x3C gives 60.
                    if (result==RES_OK) {
                        onlinePollInterval = IpacsProtocolRoutines.btoi(data[0]);
                        onlinePollInterval = onlinePollInterval << 8;
                        onlinePollInterval |= IpacsProtocolRoutines.btoi(data[1]);
                        log(0,"Online poll interval: "+onlinePollInterval);
                        result = targetReadMem(ipacsTcl,1,EE_GSM_APN,48,data);
                    }
                    if (result==RES_OK) {
                        apnString = IpacsProtocolRoutines.inetAddrToString(data,48,0);
                        log(0,"APN: "+apnString);
                        log(0,"Reading sequence type h parameters...");
                        //read address, alarm code, protocol, etc.
                        result = targetReadMem(ipacsTcl,1,EE_InetAddr_h,48,data);
                    }
                    if (result==RES_OK) {
                        hAddress = IpacsProtocolRoutines.inetAddrToString(data,48,0);
                        log(0,"Address: "+hAddress);
                        result = targetReadMem(ipacsTcl,1,EE_Code_h,8,data);
                    }
                    if (result==RES_OK) {
                        hCode = IpacsProtocolRoutines.alarmCodeToString(data,16,0);
                        log(0,"Alarm code: "+hCode);
                        result = targetReadMem(ipacsTcl,1,EE_Protocol_h,1,data);
                    }
                    if (result==RES_OK) {
                        hProtocol = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Protocol: "+hProtocol);
                        result = targetReadMem(ipacsTcl,1,EE_NoOfConnectionAttempts_h,1,data);
                    }
                    if (result==RES_OK) {
                        hConnectionAttempts = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Connection attempts: "+hConnectionAttempts);
                        result = targetReadMem(ipacsTcl,1,EE_ConnectionType_h,1,data);
                    }
                    if (result==RES_OK) {
                        hConnectionType = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Connection type: "+hConnectionType);
                        result = targetReadMem(ipacsTcl,1,EE_Sequence_8,2,data);
                    }
                    if (result==RES_OK) {
                        sequence8_1 = IpacsProtocolRoutines.btoi(data[0]);
                        sequence8_2 = IpacsProtocolRoutines.btoi(data[1]);
                        log(0,"Sequence type for sequence pos 8.1: "+sequence8_1+", pos 8.2: "+sequence8_2);

                        result = targetReadMem(ipacsTcl,1,EE_ATypeSeqPtr_Online_Ping,1,data);
                    }
                    if (result==RES_OK) {
                        sequencePtrOnlinePing = IpacsProtocolRoutines.btoi(data[0]);
                        log(0,"Sequence pointer for Online Ping: "+sequencePtrOnlinePing);
                    } else {
                        sacState = SAC_STATE.ERROR;
                    }

                    // Unlike mode 4, every check here requires the state to still be DONE, so only
                    // the first mismatch is logged before programming starts.
                    if (sacState == SAC_STATE.SAC_MODE10_PROGRAM_4G_FIELD_TRIALS) {
                        resultCode = 1;
                        sacState = SAC_STATE.DONE;    //OK -> done
                        // The DSP byte at 2048 and the SCAIP options must both be exactly 0xFF,
                        // and the poll interval must be 60, the value written below.
                        if(dspManyFunctions2!=0xFF) {
                            log(0, "DSP ManyFunctions2 not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && onlinePollInterval!=60) {
                            log(0, "Online poll interval not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && scaipOptions!=0xFF) {
                            log(0, "SCAIP options not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && apnString.compareTo("0V0E.TMGS")!=0) {
                            log(0, "APN not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        //data verification needed
                        if(sacState==SAC_STATE.DONE && hAddress.compareTo(ftPingAddress)!=0) {
                            log(0, "Address h not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && hCode.compareTo(ch1Info.medicalAlarmCode)!=0) {
                            log(0, "Alarm code h not programmed to same as medical, programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && hProtocol!=ftPingProtocol) {
                            log(0, "Protocol h not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && hConnectionAttempts!=ftPingConnectionAttempts) {
                            log(0, "Connection attemtps not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && hConnectionType!=ftPingConnectionType) {
                            log(0, "Connection type not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && sequence8_1!=SEQUENCETYPE_h) {   //sequence types: 21 means 'h'
                            log(0, "Sequence type pos 8.1 not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && sequence8_2!=0) {
                            log(0, "Sequence type pos 8.2 not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && sequencePtrOnlinePing!=ftPingSequence) {
                            log(0, "Sequence pointer for Online Ping not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && onlinePingInterval!=ftPingInterval) {
                            log(0, "Online Ping interval not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && redialTimeout!=ftPingRedialTimeout) {
                            log(0, "Redial timeout not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }
                        if(sacState==SAC_STATE.DONE && ((onlinePollOptions&0x10) > 0 || (onlinePollOptions&0x20) == 0 || (onlinePollOptions&0x40) == 0)) {
                            log(0, "Online Ping enable flags not correctly set. Programming needed.");
                            sacState = sacStateInitialMode10;
                        }

                        if (sacState == SAC_STATE.DONE) {
                            log(0,"Online ping parameters already set correctly. Programming not needed, bailing out.");
                        }
                    }

                    if (sacState == SAC_STATE.SAC_MODE10_PROGRAM_4G_FIELD_TRIALS) {
                        resultCode = 0;

                        log(0,"Programming DSP ManyFunctions2 to: " + ftDSPManyFunctions2);
                        data[0] = (byte)ftDSPManyFunctions2;
                        result = targetWriteEE(ipacsTcl,EE_DSP_ManyFunctions_2,1,data,0);

                        if (result==RES_OK) {
                            log(0,"Programming Online Poll interval to: "+ftOnlinePollInterval);
                            // 60 is stored big-endian at 153-154 as 0x00 0x3C.
                            data[0] = (byte)(ftOnlinePollInterval>>8);
                            data[1] = (byte)(ftOnlinePollInterval&0x00FF);
                            result = targetWriteEE(ipacsTcl,EE_Online_Poll_Interval,2,data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming SCAIP options to: " + ftScaipOptions);
                            data[0] = (byte)ftScaipOptions;
                            result = targetWriteEE(ipacsTcl,EE_SCAIP_ManyFunctions,1,data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming APN to: "+ftAPN);
                            //zero for array:
                            for(int i=0;i<48;i++) data[i]=0;
                            int len = IpacsProtocolRoutines.stringToInetAddr(data,ftAPN,0);
                            len=48;
                            result = targetWriteEE(ipacsTcl, EE_GSM_APN, len, data, 0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online Ping server address to: "+ftPingAddress);
                            //zero for array:
                            for(int i=0;i<48;i++) data[i]=0;
                            int len = IpacsProtocolRoutines.stringToInetAddr(data,ftPingAddress,0);
                            len=48;
                            result = targetWriteEE(ipacsTcl, EE_InetAddr_h, len, data, 0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online Ping alarm code to: "+ch1Info.medicalAlarmCode );
                            int len = IpacsProtocolRoutines.stringToAlarmCode(data,ch1Info.medicalAlarmCode,0);
                            result = targetWriteEE(ipacsTcl,EE_Code_h,len, data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online Ping protocol to: " + ftPingProtocol );
                            data[0] = (byte)ftPingProtocol;
                            result = targetWriteEE(ipacsTcl,EE_Protocol_h,1, data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online Ping connection attempts to: " + ftPingConnectionAttempts );
                            data[0] = (byte)ftPingConnectionAttempts;
                            result = targetWriteEE(ipacsTcl,EE_NoOfConnectionAttempts_h,1, data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online Ping connection type to: " + ftPingConnectionType );
                            data[0] = (byte)ftPingConnectionType;
                            result = targetWriteEE(ipacsTcl,EE_ConnectionType_h,1, data,0);
                        }
                        if (result==RES_OK) {
                            //one full array write
                            log(0,"Programming Online Ping sequence to: h---------" );
                            for(int i=0;i<10;i++) data[i] = 0;
                            data[0] = SEQUENCETYPE_h;
                            result = targetWriteEE(ipacsTcl,EE_Sequence_8,10, data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online ping alarm type group sequence to: "+ftPingSequence );
                            data[0] = (byte)ftPingSequence;
                            result = targetWriteEE(ipacsTcl,EE_ATypeSeqPtr_Online_Ping,1, data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming Online ping interval to: "+ftPingInterval );
                            // A ping interval of 5 is written as 0x00 to the MSB at 139 and 0x05
                            // to the LSB at 155.
                            data[0] = (byte)(ftPingInterval>>8);
                            result = targetWriteEE(ipacsTcl,EE_Online_Ping_Interval_MSB,1,data,0);
                        }
                        if (result==RES_OK) {
                            data[0] = (byte)(ftPingInterval&0x00FF);
                            result = targetWriteEE(ipacsTcl,EE_Online_Ping_Interval_LSB,1,data,0);
                        }
                        if (result==RES_OK) {
                            log(0,"Programming redial timeout to: " + ftPingRedialTimeout );
                            data[0] = (byte)(ftPingRedialTimeout);
                            result = targetWriteEE(ipacsTcl,EE_TimeToNewCallIP,1,data,0);
                        }
                        // The ping flags are written last, on top of the option byte read from
                        // 152.
                        if (result==RES_OK) {
                            onlinePollOptions &= ~0x10; //cyclic ping off
                            onlinePollOptions |= 0x20;  //poll/ping in time slots
                            onlinePollOptions |= 0x40;  //ping enabled
                            log(0,"Programming Online ping flags to: " + onlinePollOptions);
                            data[0] = (byte)onlinePollOptions;
                            result = targetWriteEE(ipacsTcl,EE_Online_Poll_Options,1,data,0);
                        }

                        if (result==RES_OK) {
                            sacState = SAC_STATE.DONE;    //OK -> done
                        } else {
                            sacState = SAC_STATE.ERROR;
                        }
                    }

                    str = createDeviceInfoStr();
                    if (sacState == SAC_STATE.DONE) {
                        String str2 = "AUD_SPEC_ACT_10_PROGRAM_4G_FIELD_TRIALS";
                        if (resultCode == 1) {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " No programming needed, target already up to date.");
                        } else {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " Successfully programmed online ping parameters.");
                        }
                    } else {
                        String str2 = "AUD_SPEC_ACT_10_PROGRAM_4G_FIELD_TRIALS";
                        if (resultCode == 128) {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " Program online ping parameters failed, address h was not empty." );
                        } else {
                            audLog(ch1Info.serialNo, str2, 5, 0, str, "", " Program online ping parameters failed!" );
                        }
                    }
                    break;

                case ERROR:
                    log( 0, "Special Action AUD operation failed! Bailing out." );
                    // Codes 1 and 4 are passed through, and any other failure code becomes 1.
                    if (result != RES_ERROR && result != RES_CONN_ERROR)
                        result = RES_ERROR;
                    done = true;
                    break;

                case DONE:
                    // A clean run returns 5, not 0, so callers can tell a completed action apart
                    // from one that was not needed.
                    if (result == RES_OK) {
                        log(0, "Special Action terminated OK. AUD operation ends.");
                        tmp = sDurationTimerGet();
                        // The timer value is split into minutes and seconds. 125 is logged as 2m,
                        // 5s.
                        log(0,"Elapsed update time (this session): " + tmp/60 + "m, " + tmp%60 + "s.");
                        result = RES_OK_UPDATE;
                    } else {
                        log(0, "Special Action terminated with errors. AUD operation failed!");
                    }
                    // Only 0, 1, 4 and 5 leave this method. Any other code is turned into 1.
                    if (result!=RES_OK && result!=RES_ERROR && result!=RES_OK_UPDATE && result!=RES_CONN_ERROR ) {
                        result = RES_ERROR;
                    }
                    done = true;
                    break;

                // NO_ACTION ends here with result unchanged: 0 when nothing was scheduled or
                // needed, 1 after an invalid mode.
                default:
                    done = true;
                    break;

            } // switch
        }

        // A session stopped from outside always reports 1, even if the action already finished.
        if (!sessionRunning) {
            result = RES_ERROR;
        }
        return result;
    }


    /**
     * Asks the target to redirect to qualInfo.redirectionAddress. Returns 0 when no redirection is
     * scheduled, 5 when the target accepts, 4 when it does not respond, and 1 otherwise.
     */
    private int processRedirection(IpacsTransmissionControlLayer ipacsTcl) {
        byte data[] = new byte[16416];
        int result = RES_ERROR;

        if (qualInfo.redirectionEnabled) {
            // Addresses longer than 48 characters are refused, so result stays 1 and nothing is
            // sent.
            if (qualInfo.redirectionAddress.length() > 48) {
                log(0, "Redirection failed. Length of redirection address ("+ qualInfo.redirectionAddress + ") exceeds 48 chars. Bailing out.");
            } else {
                log(0, "Executing IPACS redirection to address: " + qualInfo.redirectionAddress);
                // The payload is the byte 2, followed by the packed address record 51, followed by
                // a terminating zero. Its length is 1 + packed length + 1.
                data[0] = 2;
                int dataLength = 1;
                String str = qualInfo.redirectionAddress;
                dataLength += IpacsProtocolRoutines.packRecordString(51, str, data, dataLength, true);   //redirection address
                data[dataLength++] = 0; //zero termination
                int stat = ipacsTcl.commTargetBuff(37, dataLength, data, 243, 242, 0, 1000, 4, 1);
                str = createDeviceInfoStr();
                // stat 1 means a reply was received, and 2 means the node lacks the command.
                // Anything else counts as no response and returns 4.
                if (stat == 1) {
                    byte[] buff = ipacsTcl.getMasterRxBuffer();
                    // Byte 13 of the reply is the target status, and 0 means the redirection was
                    // accepted.
                    int tmp = IpacsProtocolRoutines.btoi(buff[13]);
                    if (tmp==0) {
                        log(0,"Redirected call for slave at adress: " + clientAdress);
                        result = RES_OK_UPDATE;
                        audLog( ch1Info.serialNo, "AUD_REDIRECTION",6, tmp, str, "OK", qualInfo.redirectionAddress );
                    } else {
                        log(0, "Redirection failed. Error code: " + tmp + ". Bailing out.");
                        audLog( ch1Info.serialNo, "AUD_REDIRECTION",6, tmp, str, "ERROR", qualInfo.redirectionAddress );
                    }
                } else if (stat == 2) {
                    log(0, "Redirection not implemented in remote node at adress: " + clientAdress + ". Bailing out.");
                    audLog( ch1Info.serialNo, "AUD_REDIRECTION",6, 0, str, "NOT_IMPLEMENTED", qualInfo.redirectionAddress );
                } else {
                    log(0,"Redirection failed. Target is not responding.");
                    audLog( ch1Info.serialNo,"AUD_REDIRECTION",6,0, str,"CONN_ERROR", qualInfo.redirectionAddress );
                    result = RES_CONN_ERROR;
                }
            }
        } else {
            log(0,"No Redirection scheduled for the target. Skipping session.");
            result = RES_OK;
        }
        return result;
    }
  
  private enum LTF_STATE {
    INIT,
    GET_TARGET_INFO,
    READ_LOG_DATA,
    SAVE_LOG_DATA,
    UPDATE_LOG_PTR,
    ERROR,
    DONE,
    NO_ACTION
  }
  
  /*
   * State executor for the log transfer session.
   * @return  result code
   */
  private int processLogTransfer(IpacsTransmissionControlLayer ipacsTcl) {
    int result = RES_OK;
    int address32 = 0;    
    int base32 = 0;  
    int maxCfgBytes32 = 0;
    int i, tmp, tmp2, recIndex;
    int logPtrId32 = 0;
    int expectedLinkedRecIndex = 65535; // No linked record expected
    
    // Log pointer addresses in the legacy area (default):
    int log_Head_Record_Ptr_Index  = EE_Log_Head_Record_Ptr_Index_Legacy;
    int log_Tail_Record_Ptr_Index  = EE_Log_Tail_Record_Ptr_Index_Legacy;
    int log_Tail_Record_Ptr_Array  = EE_Log_Tail_Record_Ptr_Array_Legacy;   
    
    int recordCtr = 0;
    int logManyFunctions = 0;
    int logTempDisable = 0;
    int audMode = 0;
    int audType = 0;
    int headIndex = 0, tailIndex = 0, headPtr = 0, tailPtr = 0;
    int oldTailIndex = 0, oldTailPtrLSB = 0, oldTailPtrMSB = 0;
    int recVer = 0, recType = 0, recLen = 0;
    int timeStampCount = 0;
    int timeStampAreaSize = 0;
    int ptr = 0;
    int dataAreaSize = 0;
    
    // Default false, can be set to true later in state machine
    boolean allowMfgWrites = false;
    
    boolean done = false, linkedRecordFlag = false;
    int totalLogRecords = 0;
    
    final int BASE_ADDR_EXTENDED = 2097152;
    final int BASE_ADDR_BASIC = 0;
    final int LOG_RECORD_SIZE = 64;
    final int LINKED_DATA_STORAGE_SIZE = 2048;
    final int LOG_RECORD_ID2 = 99;
    final int LOG_RECORD_ID1 = 16;
    final int LOG_RECORD_ID0 = 39;
    final int LOG_PTR_VALID_ID = 0x98041296;
    
    if (ch1Info.extendedConfig) {
      totalLogRecords = 4096;
      base32 = BASE_ADDR_EXTENDED;
    }
    else {
      totalLogRecords = 2048;
      base32 = BASE_ADDR_BASIC;         
    }
    byte logData[] = new byte[totalLogRecords * LOG_RECORD_SIZE];
    int logSize = 0;
    byte logLinkedData[] = new byte[LINKED_DATA_STORAGE_SIZE];
    int linkedDataIndex = 0;
    byte data[] = new byte[16416];
    LTF_STATE ltfState = LTF_STATE.INIT;
    
    while (sessionRunning && !done) {
      switch (ltfState) {
        case INIT:
          sDurationTimerSet(0);              
          ltfState = LTF_STATE.NO_ACTION;
          if (qualInfo.logTransferEnabled) {            
            ltfState = LTF_STATE.GET_TARGET_INFO;                    
          }
          else {
            log(0, "No Log Transfer scheduled for the target. Skipping session.");
          }
          break;
        case GET_TARGET_INFO:              
          log(3, "Getting target info...");
          result = targetReadMem(ipacsTcl, 1, EE_Log_ManyFunctions, 2, data);
          if (result != RES_OK) {
            log(0, "Failed to read log many functions. Bailing out.");
            ltfState = LTF_STATE.ERROR;
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            logManyFunctions = btoi(data[0]);
            logTempDisable = btoi(data[1]);
            result = targetReadMem(ipacsTcl, 1, EE_AU_MODE, 1, data);
            if (result != RES_OK) {
              log(0, "Failed to read Auto Updater mode. Bailing out.");
              ltfState = LTF_STATE.ERROR;
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            audMode = btoi(data[0]);
            result = targetReadMem(ipacsTcl, 1, EE_AU_UPDATE_TYPE, 1, data);
            if (result != RES_OK) {
              log(0, "Failed to read AUD type. Bailing out.");
              ltfState = LTF_STATE.ERROR;
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            audType = btoi(data[0]);
            if (ch1Info.extendedConfig) {
              if ((logManyFunctions & 1) == 0) {
                log(0, "Note: Device logging is disabled by LogManyFunctions.");
              }
              log(1, "Device has extended config. Using base address: " + base32);
            }
            else {
              log(1, "Log Many Functions: " + logManyFunctions + ", Log temp disable: " +
                     logTempDisable + ", Auto Updater mode: " + audMode + ", AUD type: " + 
                     audType);
              if ((logManyFunctions & 1) == 0) {
                log(0, "Note: Device logging is disabled by LogManyFunctions.");
              }
              if (logTempDisable == 0) {
                log(0, "Note: Device logging is disabled by LogTempDisable.");
              }
              if (audMode != 0 && audType == 1) {
                log(0, "Note: Device logging is disabled by ongoing AUD Main FW update session.");              
              }
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            result = readConfigInfo(ipacsTcl, 2, data); 
            if (result != RES_OK) {
              ltfState = LTF_STATE.ERROR;
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {              
            int targetChipType = btoi(data[0]);
            log(1, "Data Flash 1 chip type reported by target: " + targetChipType);
            maxCfgBytes32 = btoiBuff(data, 1, 4);         
            log(1, "Data Flash1 memory size reported by target: 0x" + 
                    intToHex(maxCfgBytes32, 4));              
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            // Read one integer from MFG from the unique log ptr ID address
            result = targetReadMem(ipacsTcl, 1, EE_Log_Ptr_Valid_ID, 4, data);
            if (result != RES_OK) {
              log(0, "Failed to read log ptr valid ID. Bailing out.");
              ltfState = LTF_STATE.ERROR;
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            logPtrId32 = btoiBuff(data, 0, 4); // Converts bytes 0, 1, 2, 3
            log(2, "Log pointer ID in target: 0x" + intToHex(logPtrId32, 4));
            if (logPtrId32 == LOG_PTR_VALID_ID) {
              log(0, "Valid log pointer ID found in target MFG area. Using log pointers from MFG area.");
              allowMfgWrites = true;
              log_Head_Record_Ptr_Index  = EE_Log_Head_Record_Ptr_Index_Mfg;
              log_Tail_Record_Ptr_Index  = EE_Log_Tail_Record_Ptr_Index_Mfg;
              log_Tail_Record_Ptr_Array  = EE_Log_Tail_Record_Ptr_Array_Mfg;
            }
            else {
              log(0, "Invalid log pointer ID: 0x" + intToHex(logPtrId32, 4) +
                     " found in target MFG area. Using log pointers from legacy area.");             
              allowMfgWrites = false;
              log_Head_Record_Ptr_Index  = EE_Log_Head_Record_Ptr_Index_Legacy;
              log_Tail_Record_Ptr_Index  = EE_Log_Tail_Record_Ptr_Index_Legacy;
              log_Tail_Record_Ptr_Array  = EE_Log_Tail_Record_Ptr_Array_Legacy;               
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            result = targetReadMem(ipacsTcl, 1, log_Head_Record_Ptr_Index, 20, data);
            if (result != RES_OK) {
              log(0, "Failed to read head and tail indexes and pointer arrays. Bailing out.");
              ltfState = LTF_STATE.ERROR;
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            headIndex = btoi(data[0]);
            if (headIndex > 7) {
              // Log data in target not yet initialized, bail out.
              log(0, "Unitialized head index pointer: " + headIndex + 
                       ". No log data has been stored in the device yet. Bailing out.");
              ltfState = LTF_STATE.DONE;
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            headPtr = btoi(data[2+headIndex]);
            headPtr = headPtr << 8;
            headPtr |= btoi(data[1+headIndex]);
            if (headPtr >= totalLogRecords) {
              // Log data in target not yet initialized, bail out.
              log(0, "Head pointer out of bounds: " + headPtr + 
                       ". No log data has been stored in the device yet. Bailing out.");
              ltfState = LTF_STATE.DONE;
            }
          }
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            tailIndex = btoi(data[10]);
            oldTailIndex = tailIndex;
            if (tailIndex > 7) {
              // Tail index uninitialized, start from index 0.
              log(0, "Unitialized tail index pointer: " + tailIndex + 
                       ". No log data has been read from the device yet. Initializing pointer to 0.");
              tailIndex = 0;                
            }
            
            // The old tail pointer bytes are kept to detect changes later.
            oldTailPtrMSB = btoi(data[12+tailIndex]);
            tailPtr = oldTailPtrMSB;
            tailPtr = tailPtr << 8;
            oldTailPtrLSB = btoi(data[11+tailIndex]);
            tailPtr |= oldTailPtrLSB;
            if (tailPtr >= totalLogRecords) {
              log(0, "Tail pointer out of bounds: " + tailPtr + 
                       ". No log data has been read from the device yet. Initializing pointer to 0.");
              tailPtr = 0;
            }
            log(1, "Head index: " + headIndex + ", Head pointer: " + headPtr + 
                   ", Tail index: " + tailIndex + ", Tail pointer: " + tailPtr);
          }
          // Target info read and checked, log pointers are valid, log data is available.
          if (ltfState == LTF_STATE.GET_TARGET_INFO) {
            ltfState = LTF_STATE.READ_LOG_DATA;
          }
          break;
        case READ_LOG_DATA:
          if (tailPtr == headPtr) {
            log(0, "Number of valid log records downloaded: " + recordCtr);
            ltfState = LTF_STATE.SAVE_LOG_DATA;
          }
          else {    
            address32 = base32 + tailPtr * LOG_RECORD_SIZE;
            log(2, "Reading log data at address: " + address32);
            result = targetReadMem(ipacsTcl, 2, address32, LOG_RECORD_SIZE, data);
                                                     
            if (result == RES_OK) {
              // Debug dump of the raw record.
              for (i = 0; i < LOG_RECORD_SIZE; i++) {
                log(3, "logData[" + i + "]=" + btoi(data[i]));            
              }
              // Check that the header contains the expected record ID bytes.
              if ((btoi(data[0]) == LOG_RECORD_ID2) &&
                  (btoi(data[1]) == LOG_RECORD_ID1) &&
                  (btoi(data[2]) == LOG_RECORD_ID0)) {
                
                recIndex = btoi(data[9]);
                recIndex <<= 8;
                recIndex |= btoi(data[10]);
                if (recIndex == 65535) {
                  // Invalid record index, for example non-linked record.
                  log(0, "Found valid log record at address: " + address32 + 
                       ", no valid record index.");
                }
                else {
                  log(0, "Found valid log record at address: " + address32 + 
                       ", record index: " + recIndex);
                }
                recordCtr++;                  
                
                // Check if record is too large to store in the log buffer
                if ((logSize + LOG_RECORD_SIZE) > logData.length) {
                  log(0, "Error - attempt writing outside log buffer. Attempted length: " + (logSize+LOG_RECORD_SIZE));
                  ltfState = LTF_STATE.ERROR;
                }
                else {
                
                  for (i = 0; i < LOG_RECORD_SIZE; i++) {
                    logData[logSize++] = data[i];
                  }
                                                  
                  // Log the record in readable form. 
                  // The timestamp area size must be read and the data area 
                  // pointer must be adjusted accordingly.
                  recVer = btoi(data[3]);
                  recType = btoi(data[5]);
                  recLen = btoi(data[6]);
                  timeStampCount = 4; // Default of four timestamps
                  if (recVer == 2) { 
                    // Version 2 has timestamp count stored in the lower 3 bits of byte [11].
                    timeStampCount = btoi(data[11]) & 7;
                    linkedRecordFlag = ((btoi(data[11]) & 8) == 8);
                    if (timeStampCount > 4) {
                      // Limit to the maximum of four timestamps.
                      timeStampCount = 4;
                    }
                  }
                  timeStampAreaSize = 7 * timeStampCount;
                  dataAreaSize = LOG_RECORD_SIZE - (12 + timeStampAreaSize); 
                  String str = "";
                  str += "Record version: " + recVer;
                  str += " Record type: " + recType;
                  str += " Datalength: " + recLen;
                  str += " Time stamps: " + timeStampCount;
                  str += " Linked record flag: " + linkedRecordFlag;
                  log(1, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                  log(1, str);
                  if ((recType == 21) || (recType == 22) || (recType == 23) || (recType == 24)) {
                    // These records have at least the date and time.
                    ptr = 12;
                    // Year is a two-byte field.
                    tmp = btoi(data[15]);
                    tmp = tmp << 8;
                    tmp |= btoi(data[16]);
                    str = "Date and time: " + tmp + "-" + btoi(data[ptr+5]) + "-" + btoi(data[ptr+6]) + " " +
                          btoi(data[ptr+0]) + ":" + btoi(data[ptr+1]) + ":" + btoi(data[ptr+2]);
                    log(1, str);
                    ptr = 12 + timeStampAreaSize;
                    if (recType == 21) {
                      log(1, "TASSP log record type: " + btoi(data[ptr]));
                      log(1, "TMC no: " + btoi(data[ptr+1]));
                      log(1, "TMC capability: " + btoi(data[ptr+2]));
                      log(1, "TMC enable mode: " + btoi(data[ptr+3]));
                      log(1, "TMC state: " + btoi(data[ptr+4]));
                      log(1, "TMC output state: " + btoi(data[ptr+5]));
                      log(1, "TMC aux state: " + btoi(data[ptr+6]));
                      log(1, "TMC aux output state: " + btoi(data[ptr+7]));
                      tmp = btoi(data[ptr+8]);
                      log(1, "TMC event input flag: " + tmp);
                      if (tmp == 1) {
                        log(1, "TMC input event: " + btoi(data[ptr+9]));
                        log(1, "TMC input event counter: " + btoi(data[ptr+10]));
                      }                     
                    }
                    else if (recType == 22) {
                      log(1, "Extended connectivity report record:");
                      tmp = btoi(data[ptr]);
                      log(1, "Report type: " + tmp);
                      if (tmp == 1) {
                        log(1, "Legacy RSSI indicator: " + btoi(data[ptr+1]));
                        tmp = btoi(data[ptr+2]);
                        if (tmp == 0) {
                          log(1, "ACT 0 - Error");
                        }
                        else if (tmp == 1) {
                          log(1, "ACT 1 - Search");
                        }
                        else {                        
                          log(1, "ACT: " + tmp);
                          log(1, "RSSI indicator: " + btoi(data[ptr+3]));
                          log(1, "Modem type: " + btoi(data[ptr+4]));
                          tmp = btoiBuffSigned(data, ptr+5);
                          log(1, "RSSI value: " + tmp + "dBm");
                          tmp = btoiBuffSigned(data, ptr+7);
                          log(1, "QoS value: " + tmp + "dB");
                          tmp = btoiBuff(data, ptr+9, 2); // 2 bytes
                          log(1, "MCC: " + tmp);
                          tmp = btoiBuff(data, ptr+11, 2); // 2 bytes
                          log(1, "MNC: " + tmp);
                          tmp = btoiBuff(data, ptr+13, 2); // 2 bytes
                          log(1, "LAC/TAC: " + tmp);
                          long tmpLong = btolBuff(data, ptr+15, 4); // 4 bytes
                          log(1, "Cell ID: " + tmpLong);
                          tmp = btoiBuff(data, ptr+19, 2); // 2 bytes
                          log(1, "Physical Cell ID: " + tmp);
                          tmp = btoi(data[ptr+21]); // 1 byte
                          log(1, "Band: " + tmp);
                        }
                      }
                    }
                    else if (recType == 23) {
                      if ((expectedLinkedRecIndex == 65535) || (recIndex == expectedLinkedRecIndex)) {
                        // First or continuation part of the SMS config linked init log record.
                        if (linkedRecordFlag) {
                          expectedLinkedRecIndex = recIndex + 1;
                          if (expectedLinkedRecIndex >= totalLogRecords) {
                            // Index wraps around.
                            expectedLinkedRecIndex = 0;
                          }
                        }
                        else {
                          // No more linked records expected.
                          expectedLinkedRecIndex = 65535;
                        }
                        // Collect the record data into the linked data storage.
                        for (i = 0; i < recLen; i++) {
                          // Index check to avoid writing outside array.
                          if (linkedDataIndex < LINKED_DATA_STORAGE_SIZE) {
                            logLinkedData[linkedDataIndex++] = data[ptr + i];
                          }
                        }
                        
                        // If linkedRecordFlag is not set, this is the last fragment, 
                        // so process the collected SMS config linked init log record.
                        if (expectedLinkedRecIndex == 65535) {
                          log(1, "SMS config init record:");
                          
                          // Log the whole linked record
                          log(1, "Total data length: " + linkedDataIndex);
                          log(1, "Auth stat: " + btoi(logLinkedData[0]));
                          tmp = btoi(logLinkedData[1]);
                          log(1, "OA length: " + tmp);
                          tmp2 = btoi(logLinkedData[2]);
                          log(1, "SMS length: " + tmp2);
                          log(1, "Lockout timer: " + btoi(logLinkedData[3]));
                          log(1, "Lockout counter: " + btoi(logLinkedData[4]));
                          log(1, "Spare 1: " + btoi(logLinkedData[5]));
                          log(1, "Spare 2: " + btoi(logLinkedData[6]));
                          log(1, "Spare 3: " + btoi(logLinkedData[7]));
                          log(1, "Spare 4: " + btoi(logLinkedData[8]));
                          // Debug
                          for (i = 0; i < linkedDataIndex; i++) {
                            log(1, "linkedData[" + i + "]=" + btoi(logLinkedData[i]) + ", " + (char)logLinkedData[i]); 
                          }
                          str = "";
                          for (i = 0; i < tmp; i++) {
                            str += (char)logLinkedData[9+i]; 
                          }
                          log(1, "OA string: " + str);                           
                          str = "";
                          for (i = 0; i < tmp2; i++) {
                            str += (char)logLinkedData[tmp + 9 + 1 + i]; 
                          }
                          log(1, "SMS string: " + str);  
                          linkedDataIndex = 0;                  
                        }
                        else {
                          // For information, log the processing of the fragment
                          log(1, "Processing SMS config linked init record. Next expected record index: " + expectedLinkedRecIndex);
                        }
                      } 
                      else {
                        // Unexpected record index: discard the collected data.
                        log(1, "Unexpected SMS config linked init record index: " + recIndex + ", expected: " + expectedLinkedRecIndex);
                        expectedLinkedRecIndex = 65535;
                        linkedDataIndex = 0;
                      }
                    }
                    else if (recType == 24) {
                      log(1, "Qualification result code: " + btoi(data[ptr]));
                      log(1, "Event type: " + btoi(data[ptr+1]));
                      log(1, "Transmitter no: " + btoi(data[ptr+2]));
                    }
                  }
                  log(1, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                }
              }
              else {
                log(0, "Invalid log record found at address: " + address32 +
                       ". Skipping record.");
                for (i = 0; i < LOG_RECORD_SIZE; i++) {
                  log(0, "logData[" + i + "]=" + btoi(data[i])); 
                }
              }
            }
            else {
              log(0, "Error when reading log data at address: " + address32 + ".");
              ltfState = LTF_STATE.ERROR;
            }
            
            // Advance the tail pointer, wrapping around at the end of the log area.
            tailPtr++;
            if (tailPtr >= totalLogRecords) {
              tailPtr = 0;
              tailIndex++;
              if (tailIndex > 7) {
                tailIndex = 0;
              }
              log(1, "Tail pointer wrap around. Using next tail index: " + tailIndex);               
            }
              
          } // End of if not same tail/head
          break;
          
        case SAVE_LOG_DATA:
          log(3, "Saving log data to file...");
          result = saveBuffToBinFile(qualInfo.logTransferFile, logData, logSize);
          if (result == RES_OK) {
            ltfState = LTF_STATE.UPDATE_LOG_PTR;
          }
          else {
            log(0, "Failed to save log data to file. Bailing out.");
            ltfState = LTF_STATE.ERROR;
          }
          break;
          
        case UPDATE_LOG_PTR:
          log(3, "Updating target log data pointers...");
          if (ltfState == LTF_STATE.UPDATE_LOG_PTR) {
            if (tailIndex != oldTailIndex) {
              log(1, "Saving new tail index: " + tailIndex);
              data[0] = (byte)tailIndex;
              result = targetWriteEENoPostConfig(ipacsTcl, log_Tail_Record_Ptr_Index, 1, data, 0, allowMfgWrites);
              if (result != RES_OK) {
                log(0, "Failed to write tail index. Bailing out.");
                ltfState = LTF_STATE.ERROR;
              }
            }
          }
          if (ltfState == LTF_STATE.UPDATE_LOG_PTR) {
            if (((tailPtr & 0xFF) != oldTailPtrLSB) || (tailIndex != oldTailIndex)) {
              log(1, "Saving new tail pointer LSB: " + (tailPtr & 0xFF));
              data[0] = (byte)(tailPtr & 0xFF);
              result = targetWriteEENoPostConfig(ipacsTcl, (log_Tail_Record_Ptr_Array + tailIndex), 1, data, 0, allowMfgWrites);
              if (result != RES_OK) {
                log(0, "Failed to write tail pointer LSB. Bailing out.");
                ltfState = LTF_STATE.ERROR;
              }
            }
          }
          if (ltfState == LTF_STATE.UPDATE_LOG_PTR) {
            if ((((tailPtr >> 8) & 0xFF) != oldTailPtrMSB) || (tailIndex != oldTailIndex)) {
              log(1, "Saving new tail pointer MSB: " + ((tailPtr >> 8) & 0xFF));
              data[0] = (byte)((tailPtr >> 8) & 0xFF);
              result = targetWriteEENoPostConfig(ipacsTcl, (log_Tail_Record_Ptr_Array + tailIndex + 1), 1, data, 0, allowMfgWrites);
              if (result != RES_OK) {
                log(0, "Failed to write tail pointer MSB. Bailing out.");
                ltfState = LTF_STATE.ERROR;
              }
            }
          }
          if (ltfState == LTF_STATE.UPDATE_LOG_PTR) {
            ltfState = LTF_STATE.DONE;
          }
          break;       
          
        case ERROR:
          log(0, "Log transfer failed! Bailing out.");
          // Map other error codes to the generic error code.
          if ((result != RES_ERROR) && 
              (result != RES_CONN_ERROR)) {
            result = RES_ERROR;
          }
          done = true;
          break;
        
        case DONE:
          if (result == RES_OK) {
            log(0, "Log transfer terminated OK. AUD operation ends.");
            tmp = sDurationTimerGet();
            log(0, "Elapsed update time (this session): " + (tmp/60) + "m, " + (tmp%60) + "s.");
            result = RES_OK_UPDATE;
          }
          else {
            log(0, "Log transfer terminated with errors. AUD operation failed!");
          }
          
          if ((result != RES_OK) && 
              (result != RES_ERROR) && 
              (result != RES_OK_UPDATE) &&
              (result != RES_CONN_ERROR)) {
            result = RES_ERROR;
          }
          done = true;
          break;
        case NO_ACTION:
        default:
          done = true;
          break;
      } // Inner state machine
      
    } // Outer state machine
    
    if (!sessionRunning) {
      result = RES_ERROR;
    }
    return result;
  } // processLogTransfer()
	private enum TEP_STATE {
		INIT, PREPARE_TELEPROG, PREPARE_READ, TELEPROG_READ, TELEPROG_SAVE, PREPARE_WRITE, TELEPROG_WRITE, WRITE_POSTPROCESSING, ERROR, DONE, NO_ACTION
	}

	private int processTeleProg(IpacsTransmissionControlLayer ipacsTcl) {
		int result = RES_OK;
		int address32 = 0;
		int maxCfgBytes32 = 0;
		int readSize = 0;
		int maxWriteSize = 0;
		int writeSize = 0;
		int totWriteSize = 0;
		int chunk = 0;
		int chunkCtr = 0;
		int procentCtr = 0;
		int maxWriteSizeFromFile = 0;
		int chipType = 0;
		int ffLimit = 0;
		boolean done = false;
		boolean found = false;
		int MAX_MEMSIZE_SUPPORT = 3;
		int memSize[] = new int[MAX_MEMSIZE_SUPPORT];
		memSize[0] = 2 * 1024;
		memSize[1] = 4 * 1024;
		memSize[2] = 32 * 1024;
		final int TELEPROG_MAX_MEMORY_SIZE = 32 * 1024;
		// Holds the memory data followed by an equally sized block of control bytes.
		final int TELEPROG_BUFFER_SIZE = 2 * TELEPROG_MAX_MEMORY_SIZE;
		reInt ffAddr = new reInt();

		byte tepData[] = new byte[TELEPROG_BUFFER_SIZE];
		byte[] data = new byte[16416];
		TEP_STATE tepState = TEP_STATE.INIT;

		// sessionRunning is checked before every state step, so a stop takes effect between
		// blocks.
		while (sessionRunning && !done) {
			switch (tepState) {
			case INIT:
				sDurationTimerSet(0);
				tepState = TEP_STATE.NO_ACTION;
				// Mode 1 reads only, mode 2 writes only, and mode 3 reads then writes. Mode 0 goes
				// to NO_ACTION, which has no case, so default ends the loop and 0 is returned.
				if (qualInfo.teleProgMode != 0) {
					tepState = TEP_STATE.PREPARE_TELEPROG;
				} else {
					log(0, "No Teleprog scheduled for the target. Skipping session.");
				}
				break;

			case PREPARE_TELEPROG:
				log(3, "Getting target info...");
				result = readConfigInfo(ipacsTcl, 1, data);
				if (result != RES_OK) {
					tepState = TEP_STATE.ERROR;
				}
				if (tepState == TEP_STATE.PREPARE_TELEPROG) {
					chipType = IpacsProtocolRoutines.btoi(data[0]);
					log(1, "Config memory chip type reported by target: " + chipType);
					maxCfgBytes32 = IpacsProtocolRoutines.btoiBuff(data, 1, 4);
					log(1, "Config memory size reported by target: 0x"
							+ IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4));
				}
				// This size cap is checked before the list of supported sizes, so an oversized
				// target gets the more specific message.
				if (tepState == TEP_STATE.PREPARE_TELEPROG && maxCfgBytes32 > TELEPROG_MAX_MEMORY_SIZE) {
					log(0, "Error - target config memory size (" + maxCfgBytes32
							+ ") exceeds max number of bytes that can be handled by Teleprog routines ("
							+ TELEPROG_MAX_MEMORY_SIZE + "). Bailing out.");
					tepState = TEP_STATE.ERROR;
				}
				if (tepState == TEP_STATE.PREPARE_TELEPROG) {
					found = false;
					for (int i = 0; i < MAX_MEMSIZE_SUPPORT && !found; i++) {
						if (memSize[i] == maxCfgBytes32) {
							found = true;
						}
					}
					if (!found) {
						log(0, "Error - unsupported target config memory size (" + maxCfgBytes32 + "). Bailing out.");
						tepState = TEP_STATE.ERROR;
					}
				}
				if (tepState == TEP_STATE.PREPARE_TELEPROG && maxCfgBytes32 > tepData.length) {
					log(0, "Error - target config memory size (" + maxCfgBytes32
							+ ") exceeds max number of bytes that can be handled by Teleprog data buffer ("
							+ tepData.length + ").");
					tepState = TEP_STATE.ERROR;
				}
				if (tepState == TEP_STATE.PREPARE_TELEPROG) {
					tepState = TEP_STATE.DONE;
					if (qualInfo.teleProgMode == 1
							|| qualInfo.teleProgMode == 3) {
						tepState = TEP_STATE.PREPARE_READ;
					} else {
						if (qualInfo.teleProgMode == 2) {
							tepState = TEP_STATE.PREPARE_WRITE;
						} else {
							tepState = TEP_STATE.DONE;
						}
					}
				}
				break;

			case PREPARE_READ:
				log(3, "Preparing for Teleprog Read...");
				// Result 0 puts the limit in ffAddr.data. Result 2 means read the whole memory.
				// Any other result is an error.
				result = targetCalcFFMemArea(ipacsTcl, 1, maxCfgBytes32,
						maxCfgBytes32, ffAddr);
				if (result == RES_OK) {
					log(0, "Calculated remote node last non FF byte at address: " + ffAddr.data);
					// The reads run up to and including that byte.
					ffLimit = ffAddr.data + 1;
				} else if (result == RES_NOT_IMPL) {
					log(0, "Note: FF calculation not implemented in remote node."
							+ " Reading entire memory without FF elimination.");
					ffLimit = maxCfgBytes32;
				} else {
					tepState = TEP_STATE.ERROR;
				}
				if (tepState == TEP_STATE.PREPARE_READ) {
					// Pre-filling with 0xFF makes bytes above ffLimit, which are never read, come
					// out as 0xFF in the saved file.
					for (int i = 0; i < maxCfgBytes32; i++) {
						tepData[i] = (byte) 0xFF;
					}
					address32 = 0x0;
					readSize = 0x80;
					// Progress is logged in 10% steps. Example: ffLimit 2048 gives chunk 204, so a
					// line is logged each time the address passes 204, 408, and so on.
					chunk = ffLimit / 10;
					chunkCtr = chunk;
					procentCtr = 0;
					tepState = TEP_STATE.TELEPROG_READ;
				}
				break;

			case TELEPROG_READ:
				// Reads go in 0x80-byte blocks from address 0. The last block may run past
				// ffLimit. Example: ffLimit 300 reads blocks at 0, 128 and 256.
				if (address32 < ffLimit) {
					result = targetReadMemBlock(ipacsTcl, 1, address32, readSize,
							tepData, address32);
					if (result != RES_OK) {
						log(0, "Failed to read target config memory. Bailing out.");
						tepState = TEP_STATE.ERROR;
					} else {
						address32 += readSize;
						if (address32 > chunkCtr) {
							procentCtr += 10;
							log(0, "Teleprog read: " + procentCtr + "%");
							chunkCtr += chunk;
						}
					}
				} else {
					tepState = TEP_STATE.TELEPROG_SAVE;
				}
				break;

			case TELEPROG_SAVE:
				log(3, "Saving Teleprog read data to file...");
				// Only the data half is saved, so the read file carries no control block.
				result = saveBuffToBinFile(qualInfo.teleProgReadFile, tepData, maxCfgBytes32);
				if (result != RES_OK) {
					log(0, "Failed to save Teleprog read data to file. Bailing out.");
					tepState = TEP_STATE.ERROR;
				}
				if (tepState == TEP_STATE.TELEPROG_SAVE) {
					if (qualInfo.teleProgMode == 3
							|| qualInfo.teleProgMode == 2) {
						tepState = TEP_STATE.PREPARE_WRITE;
					} else {
						tepState = TEP_STATE.DONE;
					}
				}
				break;

			case PREPARE_WRITE:
				// With no write file, the session ends in DONE, and a preceding read still counts
				// as success.
				if (qualInfo.teleprogFound) {
					log(3, "Reading Teleprog write data from file...");
					long fileSize = qualInfo.teleProgWriteFile.length();
					found = false;
					for (int i = 0; i < MAX_MEMSIZE_SUPPORT && !found; i++) {
						// The write file must be exactly twice a supported size (4096, 8192 or
						// 65536 bytes): data block, then an equal control block.
						if (memSize[i] * 2 == (int) fileSize) {
							found = true;
						}
					}
					if (!found) {
						log(0, "Error - unsupported Teleprog write file size (" + fileSize
								+ "). Bailing out.");
						tepState = TEP_STATE.ERROR;
					}
					if (tepState == TEP_STATE.PREPARE_WRITE) {
						maxWriteSizeFromFile = (int) (fileSize / 2);
						log(1,
								"Max write size from target: 0x" + IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4));
						log(1, "Max write size from Teleprog file: 0x"
								+ IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4));
						if (maxWriteSizeFromFile < maxCfgBytes32) {
							log(0, "Note: max write size from Teleprog file (0x"
									+ IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4)
									+ ") is less than max write size from target (0x"
									+ IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4)
									+ "). Decreasing max write size to: 0x"
									+ IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4));
							// maxCfgBytes32 is lowered to the file's data half so the control-byte
							// offset used when writing matches the file layout. Example: target 4096,
							// file 4096 bytes gives 2048 data bytes with control bytes at
							// tepData[2048..4095].
							maxCfgBytes32 = maxWriteSizeFromFile;
						} else {
							if (maxWriteSizeFromFile > maxCfgBytes32) {
								log(0,
										"Error - max write size from Teleprog file (0x"
												+ IpacsProtocolRoutines.intToHex(maxWriteSizeFromFile, 4)
												+ ") is more than max write size from target (0x"
												+ IpacsProtocolRoutines.intToHex(maxCfgBytes32, 4)
												+ "). Bailing out.");
								tepState = TEP_STATE.ERROR;
							}
						}
					}
					if (tepState == TEP_STATE.PREPARE_WRITE) {
						// Reads data plus control bytes, maxCfgBytes32 * 2 in all. This fits
						// tepData because maxCfgBytes32 is at most 32 KiB here.
						result = readBuffFromBinFile(qualInfo.teleProgWriteFile, tepData, maxCfgBytes32 * 2);
						if (result != RES_OK) {
							log(0, "Failed to read Teleprog data from file. Bailing out.");
							tepState = TEP_STATE.ERROR;
						}
					}
					if (tepState == TEP_STATE.PREPARE_WRITE) {
						address32 = 0x0;
						maxWriteSize = 0x80;
						totWriteSize = 0;
						chunk = maxCfgBytes32 / 10;
						chunkCtr = chunk;
						procentCtr = 0;
						tepState = TEP_STATE.TELEPROG_WRITE;
					}
				} else {
					tepState = TEP_STATE.DONE;
				}
				break;

			case TELEPROG_WRITE:
				if (address32 < maxCfgBytes32) {
					writeSize = 0;
					int tmp = 1;

					// Find no of control bytes to program in one go:
					while (writeSize < maxWriteSize && address32 + writeSize < maxCfgBytes32 && tmp == 1
							&& tepState == TEP_STATE.TELEPROG_WRITE) {
						// Control byte for data address a sits at tepData[maxCfgBytes32 + a].
						// Value 1 marks the byte for programming, 0 ends the run, and a value
						// above 1 aborts the session.
						tmp = IpacsProtocolRoutines.btoi(tepData[maxCfgBytes32 + address32 + writeSize]);
						if (tmp == 1) {
							writeSize++;
						} else {
							if (tmp > 1) {
								log(0, "Invalid control data: " + tmp + " at address: " + (maxCfgBytes32 + address32
										+ writeSize) + ". Bailing out.");
								tepState = TEP_STATE.ERROR;
							}
						}
					}

					if (tepState == TEP_STATE.TELEPROG_WRITE) {
						if (writeSize > 0) {
							log(2, "Teleprog write: Address: " + address32 + " writeSize: "
									+ writeSize + " data: " + IpacsProtocolRoutines.btoi(tepData[address32]));
							result = targetWriteEE(ipacsTcl, address32, writeSize, tepData, address32);
							if (result != RES_OK) {
								log(0, "Failed to write EEPROM. Bailing out.");
								tepState = TEP_STATE.ERROR;
							} else {
								address32 += writeSize;
								totWriteSize += writeSize;
							}
						} else {
							// A first control byte of 0 gives writeSize 0, so that address is
							// skipped one byte at a time.
							address32++;
						}
						if (address32 > chunkCtr) {
							procentCtr += 10;
							log(0, "Teleprog write: " + procentCtr + "%");
							chunkCtr += chunk;
						}
					}
				} else {
					tepState = TEP_STATE.WRITE_POSTPROCESSING;
				}
				break;

			case WRITE_POSTPROCESSING:
				log(0, "Teleprog write: Programmed " + totWriteSize + " byte(s) total.");
				result = renameFile(qualInfo.teleProgWriteFile, qualInfo.teleProgWriteFileOld);
				if (result != RES_OK) {
					log(0, "Failed to rename Teleprog input file. Bailing out.");
					tepState = TEP_STATE.ERROR;
				} else {
					tepState = TEP_STATE.DONE;
				}
				break;

			case ERROR:
				log(0, "Teleprog failed! Bailing out.");
				// Codes 1 and 4 are passed through. Any other failure code becomes 1.
				if (result != RES_ERROR
						&& result != RES_CONN_ERROR) {
					result = RES_ERROR;
				}
				done = true;
				break;

			case DONE:
				// Success is reported as 5. After normalisation the caller sees 0 (nothing
				// scheduled), 1, 4 or 5.
				if (result == RES_OK) {
					log(0, "Teleprog terminated OK. AUD operation ends.");
					int tmp = sDurationTimerGet();
					// Example: 125 gives "2m, 5s."
					log(0, "Elapsed update time (this session): " + (tmp / 60) + "m, " + (tmp % 60) + "s.");
					result = RES_OK_UPDATE;
				} else {
					log(0, "Teleprog terminated with errors. AUD operation failed!");
				}
				if (result != RES_OK && result != RES_ERROR
						&& result != RES_OK_UPDATE
						&& result != RES_CONN_ERROR) {
					result = RES_ERROR;
				}
				done = true;
				break;

			default:
				done = true;
				break;
			}
		}
		// A stopped session returns 1 whatever state was reached.
		if (!sessionRunning) {
			result = RES_ERROR;
		}
		return result;
	}

	private int saveBuffToBinFile(File file, byte[] data, int count) {
		int result;

		result = createBinFile(file);
		if (result != RES_OK) {
			log(0, "Error when creating binary file: " + file.getPath() + ".");
		} else {
			result = writeBinFile(file, binaryOutputBufferedStream, data, count);
			if (result != RES_OK) {
				log(0, "Error when writing to binary file: " + file.getPath() + ".");
			} else {
				result = closeOutputBinFile(file, binaryOutputBufferedStream);
				if (result != RES_OK) {
					log(0, "Error when closing binary file: " + file.getPath() + ".");
				}
			}
		}
		// On failure at any step, the stream is closed here. After a failed close, this is a
		// second attempt.
		if (result != RES_OK) {
			closeOutputBinFile(file, binaryOutputBufferedStream);
		}
		return result;
	}

	private int readBuffFromBinFile(File file, byte[] data, int count) {
		int result;

		result = openBinFile(file);
		if (result != RES_OK) {
			log(0, "Error when opening binary file: " + file.getPath() + ".");
		} else {
			result = readBinFile(file, binaryInputBufferedStream, data, count);
			if (result != RES_OK) {
				log(0, "Error when reading from binary file: " + file.getPath() + ".");
			} else {
				result = closeInputBinFile(file, binaryInputBufferedStream);
				if (result != RES_OK) {
					log(0, "Error when closing binary file: " + file.getPath() + ".");
				}
			}
		}
		if (result != RES_OK) {
			closeInputBinFile(file, binaryInputBufferedStream);
		}
		return result;
	}

	private int renameFile(File oldName, File newName) {
		int result = RES_OK;
		try {
			// renameTo fails when the target exists, so any existing target is removed first.
			if (newName.exists()) { // Delete existing target file so rename will succeed.
				newName.delete();
			}
			if (!oldName.renameTo(newName)) {
				result = RES_ERROR;
				log(0, "Failed to rename file: " + oldName.getPath() + " to: " + newName.getPath());
			}
		} catch (Exception e) {
			log(0, "Error renaming file: " + oldName.getPath() + " to: " + newName.getPath() + ". Error message: "
					+ e.getMessage());
			result = RES_ERROR;
		}
		return result;
	}

	private int createBinFile(File file) {
		int result = RES_ERROR;
		try {
			binaryOutputBufferedStream = new BufferedOutputStream(new FileOutputStream(file, false));
			result = RES_OK;
			log(1, "Successfully created binary file: " + file.getPath());
		} catch (Exception e) {
			log(0,
					"Error creating binary file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
	}

	private int openBinFile(File file) {
		int result = RES_ERROR;
		try {
			binaryInputBufferedStream = new BufferedInputStream(new FileInputStream(file));
			result = RES_OK;
			log(1, "Successfully opened binary file: " + file.getPath());
		} catch (Exception e) {
			log(0,
					"Error opening binary file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
	}

	private int closeOutputBinFile(File file, BufferedOutputStream outStream) {
		int result = RES_ERROR;
		try {
			if (outStream != null) {
				outStream.close();
				log(2, "Successfully closed binary output file: " + file.getPath());
			}
			result = RES_OK;
		} catch (Exception e) {
			log(0,
					"Error closing binary output file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
	}

	private int closeInputBinFile(File file, BufferedInputStream inStream) {
		int result = RES_ERROR;
		try {
			if (inStream != null) {
				inStream.close();
				log(2, "Successfully closed binary input file: " + file.getPath());
			}
			result = RES_OK;
		} catch (Exception e) {
			log(0,
					"Error closing binary input file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
	}

	private int writeBinFile(File file, BufferedOutputStream outStream, byte[] data, int count) {
		int result = RES_ERROR;
		try {
			outStream.write(data, 0, count);
			result = RES_OK;
		} catch (IOException e) {
			log(0, "Error writing binary output file: " + file.getPath() + ". Error message: " + e.getMessage());
		}
		return result;
	}

	private int readBinFile(File file, BufferedInputStream inStream, byte[] data, int count) {
		int result = RES_OK;
		int dat;
		int i = 0;

		// Copies byte by byte. It fails if the file ends before count bytes or if count exceeds
		// data.length. Bytes past count are left unread.
		while (i < count && result == RES_OK) {
			try {
				dat = inStream.read();
				if (dat >= 0) {
					if (i < data.length) {
						data[i++] = (byte) dat;
					} else {
						log(0,
								"Error: Buffer overrun reading binary input file: " + file.getPath() + ". Bailing out.");
						result = RES_ERROR;
					}
				} else {
					log(0, "Error: Premature End Of File reading binary input file: " + file.getPath() + ". Bailing out.");
					result = RES_ERROR;
				}
			} catch (IOException e) {
				log(0, "Error reading binary input file: " + file.getPath() + ". Error message: " + e.getMessage());
				result = RES_ERROR;
			}
		}
		return result;
	}

	private int calcCsum(byte[] codeBuff, int maxBuff) {
		// Note: Csum is calculated in 16 bits; the bytes at 0x100B and 0x100C are excluded.
		int csum = 0;
		final int MASK = 0xffff;

		for (int i = 0; i < maxBuff; i++) {
			csum += IpacsProtocolRoutines.btoi(codeBuff[i]);
			csum &= MASK;
		}
		// The two excluded bytes are subtracted after the running sum is masked, and the mask
		// below wraps a negative result. Example: sum 0x0001 minus 0x05 gives 0xFFFC. Needs
		// maxBuff and codeBuff length above 0x100C.
		csum -= IpacsProtocolRoutines.btoi(codeBuff[0x100B]);
		csum -= IpacsProtocolRoutines.btoi(codeBuff[0x100B + 1]);
		csum &= MASK;
		return csum;
	}

	private int calcCsum32(int startAddr32, int endAddr32, byte[] buff) {
		// Note: Remote node Csum is calculated in 32 bits.
		long csum32 = 0;
		final long MASK = 0xFFFFFFFF;

		// Each byte adds its value plus one, over [startAddr32, endAddr32). Example: bytes 0x00,
		// 0xFF give 0x101.
		for (int i = startAddr32; i < endAddr32; i++) {
			csum32 += (long) IpacsProtocolRoutines.btoi(buff[i]);
			csum32 &= MASK;
			csum32++;
			csum32 &= MASK;
		}
		return (int) csum32;
	}

	/**
	 * Scans sectors downward and returns how many sectors remain up to and including the last one
	 * holding a non-0xFF byte. It returns 0 if all are 0xFF. Example: sectorSize 256, sectorCtr 4,
	 * data only in sector 1 returns 2.
	 */
	private int findLastDataSector(int sectorCtr, int sectorSize, byte[] buff) {
		int addr32 = (sectorCtr - 1) * sectorSize;
		boolean found = false;

		while (!found && sectorCtr > 0) {
			for (int i = 0; i < sectorSize && !found; i++) {
				if (IpacsProtocolRoutines.btoi(buff[addr32 + i]) != 0xFF) {
					found = true;
				}
			}
			if (!found) {
				sectorCtr--;
			}
			addr32 -= sectorSize;
		}
		return sectorCtr;
	}

	/**
	 * Returns the index of the last non-0xFF byte in [startAddr, startAddr + ctr). It returns
	 * startAddr when every byte is 0xFF, the same result as data only at startAddr. Example: start
	 * 0, ctr 8, data at 5 returns 5.
	 */
	private int calcFFLimit(byte[] buff, int startAddr, int ctr) {
		int adr = startAddr + ctr;
		boolean found = false;

		while (adr > startAddr && !found) {
			if (IpacsProtocolRoutines.btoi(buff[adr - 1]) != 0xFF) {
				found = true;
			} else {
				adr--;
			}
		}
		if (found) {
			return adr - 1;
		} else {
			return startAddr;
		}
	}

	/**
	 * Picks the highest index at or below reqIndex whose profile does not exceed the node's
	 * current profile, and applies that profile. Example: table {1,3,5}, current 4, reqIndex 2
	 * picks index 1 and profile 3.
	 */
	private int localResourceLevelDemote(IpacsTransmissionControlLayer ipacsTcl,
			int resProfileTable[],
			int reqIndex) {

		int index = -1;

		if (resProfileTable.length > 0 && reqIndex >= 0) {
			index = reqIndex;
			// An index past the end is clamped to the last entry rather than rejected.
			if (index > resProfileTable.length - 1) {
				log(0, "localResourceLevelDemote(): Error: Resource profile table index: " + index
						+ " out of bounds. Restricting index to: " + (resProfileTable.length - 1));
				index = resProfileTable.length - 1;
			}
			int currentProfile = ipacsTcl.getNodeResourceProfile();
			while (index >= 0 && resProfileTable[index] > currentProfile) {
				index--;
			}
		} else {
			log(0,
					"localResourceLevelDemote(): Error: Zero length resource profile table" + " or negative index supplied. Bailing out.");
		}
		if (index >= 0) {
			log(1, "localResourceLevelDemote(): Setting local resource profile to: "
					+ resProfileTable[index] + ". Index: " + index);
			ipacsTcl.setNodeResourceProfile(resProfileTable[index]);
		} else {
			log(0,
					"localResourceLevelDemote(): No suitable resource profile found in supplied table. Setting default profile.");
			// Returns -1 when nothing fits, and profile 0 is applied.
			ipacsTcl.setNodeResourceProfile(0);
		}
		return index;
	}

    /************************************************************************************************
     * 	readGeneralInfo: Read general info from the target into tInfo.                              *
     * 		- readLevel = 0: serial no. only. 1: HW/SW, profile, call type and VoIP channel info.    *
     * 					2: as 1, plus config, alarm, timer, power, APN and cellular info.          *
     *          Returns 0 if the info is received OK and != 0 if an error is encountered.          */

    private int readGeneralInfo(IpacsTransmissionControlLayer ipacsTcl, IpacsProtocolConstants.TargetInfo tInfo,
            int readLevel) {
        int readErr = RES_OK, eeAddr, maxSeqPtr;
        int i, j, value, medSeqPtrEEAddr, testSeqPtrEEAddr, seqPtrBaseAddr, inetAddrBaseAddr;
        int telNoBaseAddr, alCodeBaseAddr, protocolBaseAddr, apnBaseAddr, maxSeqType;
        int maxAnalogSequenceTypes, maxInetAddrLenInt, maxTelNoLenInt, maxAlarmCodeLenInt, maxAPNLenInt;
        int packed;
        int intVal;
        int testAlarmInterval = 0;
        reInt nrfSwTypeRef = null;
        reInt nrfVersionRef = null;
        String buildErrStr = "", str = "";
        // One buffer is reused by every request. Each call overwrites it, so values must be taken
        // out before the next read.
        byte retData[] = new byte[16416];

        // Default EEPROM layout and table sizes. The extended layout replaces them below.
        medSeqPtrEEAddr = EE_ATypeSeqPtr_Medical;
        testSeqPtrEEAddr = EE_ATypeSeqPtr_Test;
        seqPtrBaseAddr = EE_Sequences;
        inetAddrBaseAddr = EE_InetAddr;
        telNoBaseAddr = EE_TeleNo;
        alCodeBaseAddr = EE_Codes;
        protocolBaseAddr = EE_Protocols;
        apnBaseAddr = EE_GSM_APN;
        maxSeqPtr = 9;
        maxSeqType = 24;
        maxAnalogSequenceTypes = 13;
        maxInetAddrLenInt = 48;
        maxTelNoLenInt = 8;
        maxAlarmCodeLenInt = 8;
        maxAPNLenInt = 48;

        nrfSwTypeRef = new reInt();
        nrfVersionRef = new reInt();

        /* This first section reads info from the target. */
        log(0, "readGeneralInfo(): Reading general info level " + readLevel + " for the target.");
        // Level 0 reads only the serial number, and levels 1 and 2 never read it. Any other level
        // reads nothing and returns 0.
        if (readLevel == INFO_REQ_LVL0) {
            /* Read serial no. */
            readErr = targetReadGenInfo(ipacsTcl, 11, retData);
            if (readErr == RES_OK) {
                // Bytes 0, 1, 3 and 4 go through strWithZeroes with width 2. Byte 2 is appended as
                // a plain decimal with no padding.
                value = IpacsProtocolRoutines.btoi(retData[0]);
                str = "S" + IpacsProtocolRoutines.strWithZeroes(value, 2);
                value = IpacsProtocolRoutines.btoi(retData[1]);
                str += IpacsProtocolRoutines.strWithZeroes(value, 2);
                value = IpacsProtocolRoutines.btoi(retData[2]);
                str += value;
                value = IpacsProtocolRoutines.btoi(retData[3]);
                str += IpacsProtocolRoutines.strWithZeroes(value, 2);
                value = IpacsProtocolRoutines.btoi(retData[4]);
                str += IpacsProtocolRoutines.strWithZeroes(value, 2);
                tInfo.serialNo = str;
                log(0, "readGeneralInfo(): Received general info: Serial number: " + str);
            } else {
                buildErrStr = "Serial number info request failed. Error code: " + readErr;
                log(0, "readGeneralInfo(): " + buildErrStr);
            }
        }

        // Every stage is guarded by readErr == 0. The first failure skips all later stages and is
        // the code returned.
        if (readErr == RES_OK && (readLevel == INFO_REQ_LVL1 || readLevel == INFO_REQ_LVL2)) {
            /* Read HW & SW info. */
            readErr = targetReadGenInfo(ipacsTcl, 0, retData);
            if (readErr == RES_OK) {
                value = IpacsProtocolRoutines.btoiBuff(retData, 0, 2);
                buildErrStr = "HW type: " + value;
                tInfo.hwType = value;
                // This check only runs at levels 1 and 2. At level 0, extendedConfig is left as it
                // was on tInfo.
                if (tInfo.hwType == 0x0b01) {
                    /* This HW type uses the extended config layout. */
                    tInfo.extendedConfig = true;
                }
                value = IpacsProtocolRoutines.btoiBuff(retData, 2, 2);
                buildErrStr += " SW type: " + value;
                tInfo.swType = value;
                value = IpacsProtocolRoutines.btoi(retData[4]);
                buildErrStr += " SW ver: " + value + ".";
                value = IpacsProtocolRoutines.btoi(retData[5]);
                buildErrStr += value + ".";
                value = IpacsProtocolRoutines.btoi(retData[6]);
                buildErrStr += value;
                // Packs the three version bytes 4-6 into one int, the same bytes logged above as
                // "a.b.c".
                value = IpacsProtocolRoutines.btoiBuff(retData, 4, 3);
                tInfo.version = value;
                // The year and day are each sent as two decimal digits. For example, bytes 2 and 4
                // give year 24.
                value = 10 * IpacsProtocolRoutines.btoi(retData[7]) + IpacsProtocolRoutines.btoi(retData[8]);
                buildErrStr += " SW date: Y" + value;
                value = IpacsProtocolRoutines.btoi(retData[9]);
                buildErrStr += "M" + value;
                value = 10 * IpacsProtocolRoutines.btoi(retData[10]) + IpacsProtocolRoutines.btoi(retData[11]);
                buildErrStr += "D" + value;
                log(0, "readGeneralInfo(): Received hardware and software info: " + buildErrStr);
            } else {
                buildErrStr = "HW and SW info request failed. Error code: " + readErr;
                log(0, "readGeneralInfo(): " + buildErrStr);
            }

            if (readErr == RES_OK) {
                /* Read max resource profile support. */
                readErr = targetReadGenInfo(ipacsTcl, 1, retData);
                if (readErr == RES_OK) {
                    value = IpacsProtocolRoutines.btoi(retData[0]);
                    tInfo.resProfile = value;
                    buildErrStr = "Max resource profile support: " + value;
                    log(0, "readGeneralInfo(): Received general info: " + buildErrStr);
                } else {
                    buildErrStr = "Resource profile info request failed. Error code: " + readErr;
                    log(0, "readGeneralInfo(): " + buildErrStr);
                }
            }

            if (readErr == RES_OK) {
                /* Read max security profile support. */
                readErr = targetReadGenInfo(ipacsTcl, 2, retData);
                if (readErr == RES_OK) {
                    value = IpacsProtocolRoutines.btoi(retData[0]);
                    tInfo.secProfile = value;
                    buildErrStr = "Max security profile support: " + value;
                    log(0, "readGeneralInfo(): Received general info: " + buildErrStr);
                } else {
                    buildErrStr = "Security profile info request failed. Error code: " + readErr;
                    log(0, "readGeneralInfo(): " + buildErrStr);
                }
            }
        }

        if (readErr == RES_OK && (readLevel == INFO_REQ_LVL1 || readLevel == INFO_REQ_LVL2)) {
            /* Read info on call type .*/
            readErr = targetReadGenInfo(ipacsTcl, 20, retData);
            if (readErr == RES_OK) {
                value = IpacsProtocolRoutines.btoi(retData[0]);
                tInfo.callType = value;
                buildErrStr = "Call type: " + value;
                value = IpacsProtocolRoutines.btoi(retData[1]);
                tInfo.embeddedVoiceSessionFlags = value;
                buildErrStr += " Embedded in-session flags: " + value;
                value = IpacsProtocolRoutines.btoi(retData[2]);
                tInfo.callbackFlags = value;
                buildErrStr += " Callback session flags: " + value;
                value = IpacsProtocolRoutines.btoi(retData[3]);
                tInfo.dialOutFlags = value;
                buildErrStr += " Dial-out session flags: " + value;
                log(0, "readGeneralInfo(): Voice call info: " + buildErrStr);
            } else {
                buildErrStr = "Voice info request failed. Error code: " + readErr;
                log(0, "readGeneralInfo(): " + buildErrStr);
            }
        }

        if (readErr == RES_OK && (readLevel == INFO_REQ_LVL1 || readLevel == INFO_REQ_LVL2)) {
            // Bit 2 (value 4) of the flags read from request 20 marks an aux VoIP processor.
            // Without it, the channel request is skipped and readErr stays 0.
            if ((tInfo.embeddedVoiceSessionFlags & 4) > 0) {
                /* Read channel settings. Only relevant if node has aux VoIP processor. */
                readErr = RES_ERROR;
                readErr = targetReadGenInfo(ipacsTcl, 21, retData);
                if (readErr == RES_OK) {
                    value = IpacsProtocolRoutines.btoi(retData[0]);
                    tInfo.auxChannel = value;
                    buildErrStr = "VoIP processor aux channel: " + value;
                    log(0, "readGeneralInfo(): Received general info: " + buildErrStr);
                } else {
                    buildErrStr = "Aux VoIP channel info request failed. Error code: " + readErr;
                    log(0, "readGeneralInfo(): " + buildErrStr);
                }
            } else {
                log(0, "readGeneralInfo(): Device contains no VoIP processor. Skipping VoIP channel info request.");
            }
        }

        if (readErr == RES_OK && readLevel == INFO_REQ_LVL2) {
            /* Read target config hash. */
            readErr = readConfigInfo(ipacsTcl, 11, retData);
            if (readErr == RES_OK) {
                // Config hash is a little-endian 16-bit value. For example, bytes 0x34, 0x12 give
                // 0x1234 = 4660.
                value = IpacsProtocolRoutines.btoi(retData[1]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[0]);
                tInfo.configHash = value;
                log(0, "readGeneralInfo(): Received general info: Config hash: " + value);
            } else if (readErr == RES_NOT_IMPL) {
                log(0, "readGeneralInfo(): Note: config hash request returned Not Implemented. Node is probably legacy node.");
                tInfo.configHash = -1;
                readErr = RES_OK;
            } else {
                log(0, "readGeneralInfo(): Config hash request failed. Bailing out.");
                readErr = RES_ERROR;
            }
        }

        if (readErr == RES_OK && readLevel == INFO_REQ_LVL2) {
            // The extended layout replaces every address and table size set above, except the APN
            // ones, which are replaced just before the APN read. hwType must already be read for
            // this check to take effect.
            if (tInfo.extendedConfig) {
                /* Extended config layout. */
                medSeqPtrEEAddr = EE_ATypeSeqPtr_Medical_Ext_Cfg;
                testSeqPtrEEAddr = EE_ATypeSeqPtr_Test_Ext_Cfg;
                seqPtrBaseAddr = EE_Sequences_Ext_Cfg;
                inetAddrBaseAddr = EE_InetAddr_Ext_Cfg;
                telNoBaseAddr = EE_TeleNo_Ext_Cfg;
                alCodeBaseAddr = EE_Codes_Ext_Cfg;
                protocolBaseAddr = EE_Protocols_Ext_Cfg;
                maxSeqPtr = 24;
                maxSeqType = 41;
                maxAnalogSequenceTypes = 19;
                maxInetAddrLenInt = 64;
                maxTelNoLenInt = 16;
                maxAlarmCodeLenInt = 16;
            }

            // Pass 0 reads the medical alarm receiver and pass 1 the test alarm receiver. Each
            // step only runs if the previous one succeeded.
            for (i = 0; i < 2 && readErr == RES_OK; i++) {
                if (i == 0)
                    eeAddr = medSeqPtrEEAddr;
                else
                    eeAddr = testSeqPtrEEAddr;
                readErr = targetReadMem(ipacsTcl,
                        1,
                        eeAddr,
                        1,
                        retData);
                if (readErr == RES_OK) {
                    packed = IpacsProtocolRoutines.btoi(retData[0]);
                    // The sequence pointer must be in 1..maxSeqPtr. Any other value is replaced
                    // with 1 before it is used as an index.
                    if (packed == 0 || packed > maxSeqPtr) {
                        if (i == 0)
                            log(0, "readGeneralInfo(): Error: Medical alarm sequence pointer out of bounds. Defaulting to 0.");
                        else
                            log(0, "readGeneralInfo(): Error: Test alarm sequence pointer out of bounds. Defaulting to 0.");
                        packed = 1;
                    }
                    if (i == 0) {
                        log(1, "readGeneralInfo(): Medical alarm sequence pointer: " + packed);
                    } else {
                        log(1, "readGeneralInfo(): Test alarm sequence pointer: " + packed);
                    }
                    /* Packed is now 1-based. We need to make it zero-based. */
                    readErr = targetReadMem(ipacsTcl,
                            1,
                            seqPtrBaseAddr + 10 * (packed - 1),
                            1,
                            retData);
                }
                if (readErr == RES_OK) {
                    packed = IpacsProtocolRoutines.btoi(retData[0]);
                    // The sequence type must be in 1..maxSeqType. Any other value is set to 1, so
                    // the reads below stay inside their tables.
                    if (packed == 0 || packed > maxSeqType) {
                        if (i == 0)
                            log(0, "readGeneralInfo(): Error: Medical alarm sequence type out of bounds. Defaulting to 1.");
                        else
                            log(0, "readGeneralInfo(): Error: Test alarm sequence type out of bounds. Defaulting to 1.");
                        packed = 1;
                    }
                    if (i == 0) {
                        log(1, "readGeneralInfo(): Sequence type for medical alarm: " + packed);
                    } else {
                        log(1, "readGeneralInfo(): Sequence type for test alarm: " + packed);
                    }
                    if (packed > maxAnalogSequenceTypes) {
                        // Types above maxAnalogSequenceTypes index the internet-address table,
                        // starting at entry 0 for the first non-analog type. In the default
                        // layout, type 14 reads from 632 and type 15 from 632 + 48 = 680, each 48
                        // bytes long.
                        eeAddr = inetAddrBaseAddr + 
                                (packed - (maxAnalogSequenceTypes + 1)) * maxInetAddrLenInt;
                        readErr = targetReadMem(ipacsTcl,
                                1,
                                eeAddr,
                                maxInetAddrLenInt,
                                retData);
                        if (readErr == RES_OK) {
                            str = IpacsProtocolRoutines.inetAddrToString(retData, maxInetAddrLenInt, 0);
                        }
                    } else {
                        // Analog types 1..maxAnalogSequenceTypes index the telephone-number table,
                        // 1-based. For example, default type 3 reads 8 bytes from 528 + 2 * 8 =
                        // 544.
                        eeAddr = telNoBaseAddr + (packed - 1) * maxTelNoLenInt;
                        readErr = targetReadMem(ipacsTcl,
                                1,
                                eeAddr,
                                maxTelNoLenInt,
                                retData);
                        if (readErr == RES_OK) {
                            j = 0;
                            int telNoByte = 0;
                            str = "";
                            /* Two BCD digits per byte, high nibble first; 0xA ends the number. */
                            for (int k = 0; k < maxTelNoLenInt * 2; k++) {
                                if (k % 2 == 0) {
                                    telNoByte = IpacsProtocolRoutines.btoi(retData[j++]);
                                    value = telNoByte >> 4;
                                } else {
                                    value = telNoByte & 0x000f;
                                }
                                if (value == 0x000a) {
                                    break;
                                }
                                // Nibbles 0xB-0xF are dropped without ending the number. For
                                // example, bytes 0x12, 0x3A give "123".
                                if (value <= 9) {
                                    str += (char) (value + '0');
                                }
                            }
                        }
                    }
                    if (readErr == RES_OK) {
                        if (i == 0) {
                            log(0, "readGeneralInfo(): Contact info for medical alarm: " + str);
                            tInfo.medicalReceiver = str;
                        } else {
                            log(0, "readGeneralInfo(): Contact info for test alarm: " + str);
                            tInfo.testAlarmReceiver = str;
                        }
                        // The alarm code and protocol tables are indexed by the same 1-based
                        // sequence type, whether the receiver is analog or internet. For example,
                        // default type 3 reads the alarm code at 1160 + 2 * 8 = 1176 and the
                        // protocol at 1352 + 2 = 1354.
                        eeAddr = alCodeBaseAddr + (packed - 1) * maxAlarmCodeLenInt;
                        readErr = targetReadMem(ipacsTcl,
                                1,
                                eeAddr,
                                maxAlarmCodeLenInt,
                                retData);
                    }
                    if (readErr == RES_OK) {
                        // The length passed here is twice the number of bytes read, so it counts
                        // nibbles rather than bytes.
                        str = IpacsProtocolRoutines.alarmCodeToString(retData, maxAlarmCodeLenInt * 2, 0);
                        if (i == 0) {
                            log(0, "readGeneralInfo(): Alarm code for medical alarm: " + str);
                            tInfo.medicalAlarmCode = str;
                        } else {
                            log(0, "readGeneralInfo(): Alarm code for test alarm: " + str);
                            tInfo.testAlarmCode = str;
                        }
                        eeAddr = protocolBaseAddr + (packed - 1);
                        readErr = targetReadMem(ipacsTcl,
                                1,
                                eeAddr,
                                1,
                                retData);
                    }
                    if (readErr == RES_OK) {
                        value = IpacsProtocolRoutines.btoi(retData[0]);
                        if (i == 0) {
                            log(0, "readGeneralInfo(): Protocol for medical alarm: " + value);
                            tInfo.medicalAlarmProtocol = value;
                        } else {
                            log(0, "readGeneralInfo(): Protocol for test alarm: " + value);
                            tInfo.testAlarmProtocol = value;
                        }
                    }
                }
            }
        }

        if (readErr == RES_OK && readLevel == INFO_REQ_LVL2) {
            /* Read periodic test timer and online check interval. */
            // Note: Target may report error code = not implemented if reading an old config. That is okay.
            readErr = targetReadGenInfo(ipacsTcl, 41, retData);
            if (readErr == RES_OK) {
                // Set test alarm interval
                value = IpacsProtocolRoutines.btoi(retData[1]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[0]);
                tInfo.testAlarmInterval = value;
                log(0, "readGeneralInfo(): Received general info: Periodic test alarm interval: "
                        + value);
                // Set online poll interval
                value = IpacsProtocolRoutines.btoi(retData[3]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[2]);
                tInfo.onlinePollInterval = value;
                log(0, "readGeneralInfo(): Received general info: Online poll interval: "
                        + value);
                // Set test alarm timer value
                value = IpacsProtocolRoutines.btoi(retData[5]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[4]);
                tInfo.testAlarmTimerValue = value;
                log(0, "readGeneralInfo(): Received general info: Periodic test alarm timer value: "
                        + value);
                // Set online poll timer value
                value = IpacsProtocolRoutines.btoi(retData[7]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[6]);
                tInfo.onlinePollTimerValue = value;
                log(0, "readGeneralInfo(): Received general info: Online poll timer value: "
                        + value);
                // Set online ping interval
                value = IpacsProtocolRoutines.btoi(retData[9]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[8]);
                tInfo.onlinePingInterval = value;
                log(0, "readGeneralInfo(): Received general info: Online ping interval: "
                        + value);
                // Set online ping timer value
                value = IpacsProtocolRoutines.btoi(retData[11]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[10]);
                tInfo.onlinePingTimerValue = value;
                log(0, "readGeneralInfo(): Received general info: Online ping timer value: "
                        + value);
            } else if (readErr == RES_NOT_IMPL) {
                /* Try to get individual settings. */
                /* Get online poll settings. */
                readErr = targetReadMem(ipacsTcl,
                        1,
                        EE_Online_Poll_Options,
                        3,
                        retData);
                if (readErr == RES_OK) {
                    /* If bit 2 is set, set check period to 0 to disable polling. 
                    Otherwise, get the check period. */
                    intVal = IpacsProtocolRoutines.btoi(retData[0]);
                    // The poll period is taken only when bit 2 is clear. Otherwise it is stored as
                    // 0.
                    if ((intVal & 0x01) >= 0 && (intVal & 0x04) == 0) {
                        /* Like a big endian 16 bit value. */
                        value = IpacsProtocolRoutines.btoi(retData[1]);
                        value <<= 8;
                        value |= IpacsProtocolRoutines.btoi(retData[2]);
                    } else {
                        value = 0;
                    }
                    tInfo.onlinePollInterval = value;

                    log(0, "readGeneralInfo(): Received general info: Online poll interval: "
                            + value);
                }
                /* Get periodic test alarm interval. */
                if (readErr == RES_OK) {
                    readErr = targetReadMem(ipacsTcl,
                            1,
                            EE_HoursBetweenTestAlarms,
                            1,
                            retData);
                    if (readErr == RES_OK) {
                        // The raw interval is read from address 181 and its flags from address
                        // 240. The flags decide how it is adjusted.
                        testAlarmInterval = IpacsProtocolRoutines.btoi(retData[0]);
                        readErr = targetReadMem(ipacsTcl,
                                1,
                                EE_Many_Functions_3,
                                1,
                                retData);
                    }
                    if (readErr == RES_OK) {
                        intVal = IpacsProtocolRoutines.btoi(retData[0]);
                        /* If bit 3 is set (value = 8), periodic test calling is disabled. If bit 4
                        is cleared (value = 0), the interval is converted. */
                        if ((intVal & 0x08) > 0) {
                            testAlarmInterval = 0;
                        }
                        if ((intVal & 0x10) == 0) {
                            testAlarmInterval = convertFromHoursOrDays(testAlarmInterval);
                        }
                        tInfo.testAlarmInterval = testAlarmInterval;
                        log(0, "readGeneralInfo(): Received general info: Test alarm interval: "
                                + testAlarmInterval);
                    }
                }
            } else {
                // Unlike code 2, this leaves readErr non-zero, so every later stage is skipped and
                // the code is returned.
                buildErrStr = "Periodic timer request failed. Error code: " + readErr;
                log(0, "readGeneralInfo(): " + buildErrStr);
            }
        }

        if (readErr == RES_OK && readLevel == INFO_REQ_LVL2) {
            /* Read general power supply info. */
            readErr = targetReadGenInfo(ipacsTcl, 42, retData);
            // Byte layout: mode 0, battery 1, low level 2, charge timer 3-4 (little-endian), reset
            // flag 5, minutes since reset 6-7 (little-endian).
            if (readErr == RES_OK) {
                // Set power mode
                value = IpacsProtocolRoutines.btoi(retData[0]);
                tInfo.powerMode = value;
                log(0, "readGeneralInfo(): Received general info: Power mode: " + value);
                // Set battery level
                value = IpacsProtocolRoutines.btoi(retData[1]);
                tInfo.batteryLevel = value;
                log(0, "readGeneralInfo(): Received general info: Battery level: " + value);
                // Set battery low level
                value = IpacsProtocolRoutines.btoi(retData[2]);
                tInfo.batteryLowLevel = value;
                log(0, "readGeneralInfo(): Received general info: Battery low level: " + value);
                // Set charge timer
                value = IpacsProtocolRoutines.btoi(retData[4]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[3]);
                tInfo.chargeTimer = value;
                log(0, "readGeneralInfo(): Received general info: Charge timer: " + value);
                // Set reset detected flag
                value = IpacsProtocolRoutines.btoi(retData[5]);
                tInfo.resetDetectedFlag = value;
                log(0, "readGeneralInfo(): Received general info: Reset detected flag: " + value);
                // Set time since reset
                value = IpacsProtocolRoutines.btoi(retData[7]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[6]);
                tInfo.resetTime = value;
                log(0, "readGeneralInfo(): Received general info: Minutes since reset: " + value);
            } else if (readErr == RES_NOT_IMPL) {
                // Code 2 is not an error. All power fields on tInfo are left as they were.
                log(0, "readGeneralInfo(): Note: Power mode request not implemented in remote node.");
                readErr = RES_OK;
            } else {
                buildErrStr = "Power mode request failed. Error code: " + readErr;
                log(0, "readGeneralInfo(): " + buildErrStr);
            }
        }

        if (readErr == RES_OK && readLevel == INFO_REQ_LVL2) {
            /* Read aux processor SW version stored in EEPROM.*/
            readErr = targetReadMem(ipacsTcl,
                    1,
                    EE_DSP_SW_Version,
                    3,
                    retData);
            // The aux version is three bytes, big-endian, unlike the little-endian pairs above.
            // For example, 0x01, 0x02, 0x03 give 0x010203. All three bytes 0xFF means no version
            // is stored, and ch2Info.version is then left as it was.
            if (readErr == RES_OK) {
                // Set SW version
                value = IpacsProtocolRoutines.btoi(retData[0]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[1]);
                value <<= 8;
                value |= IpacsProtocolRoutines.btoi(retData[2]);
                if (value != 0x00ffffff) {
                    // The aux version is stored on ch2Info and the APN on ch1Info, not on tInfo,
                    // whichever tInfo was passed in.
                    ch2Info.version = value;
                    log(0, "readGeneralInfo(): Received general info: " + 
                            "Aux processor SW version (from EEPROM) : " + IpacsProtocolRoutines.verToString(value));
                } else {
                    log(0, "readGeneralInfo(): Aux processor SW version from EEEPROM is not available.");
                }
            }
        }

        if (readErr == RES_OK && readLevel == INFO_REQ_LVL2) {
            /* Read APN.*/
            if (tInfo.extendedConfig) {
                apnBaseAddr = EE_GSM_APN_Ext_Cfg;
                maxAPNLenInt = 128;
            }
            readErr = targetReadMem(ipacsTcl, 
                    1, 
                    apnBaseAddr, 
                    maxAPNLenInt, 
                    retData);
            if (readErr == RES_OK) {
                i = 0;
                str = "";

                // Copies bytes until the first one below 0x20 or until maxAPNLenInt bytes. Setting
                // i to maxAPNLenInt ends the loop after the i++.
                while (i < maxAPNLenInt) {
                    value = IpacsProtocolRoutines.btoi(retData[i]);
                    if (value >= 0x20)
                        str += (char) value;
                    else
                        i = maxAPNLenInt;
                    i++;
                }

                ch1Info.apn = str;
                log(0, "readGeneralInfo(): Received general info: APN: " + str);
            } else {
                log(0, "readGeneralInfo(): APN request failed. Bailing out.");
            }
        }

        if (readErr == RES_OK && readLevel == INFO_REQ_LVL2) {
            /* Read IMSI. */
            if ((ch1Info.callType & 1) > 0) {
                readErr = targetReadGenInfo(ipacsTcl, 31, retData);
                if (readErr == RES_OK) {
                    // The reply is length-prefixed: byte 0 holds the character count and the
                    // characters follow from byte 1. Each byte is cast straight to a char.
                    packed = IpacsProtocolRoutines.btoi(retData[0]);
                    str = "";
                    for (i = 0; i < packed; i++) {
                        str += (char) retData[i + 1];
                    }
                    tInfo.deviceIMSI = str;
                    log(0, "readGeneralInfo(): Received general info: IMSI length:" + packed + " IMSI: " + str);
                } else {
                    if (readErr == RES_NOT_IMPL) {
                        log(0, "readGeneralInfo(): IMSI request failed. Unsupported info request type. Device is probably legacy node.");
                    } else {
                        log(0, "readGeneralInfo(): IMSI request failed. Bailing out.");
                    }
                }

                /* Read IMEI. */
                if (readErr == RES_OK) {
                    // IMEI is only requested if the IMSI request succeeded.
                    readErr = targetReadGenInfo(ipacsTcl, 32, retData);
                    if (readErr == RES_OK) {
                        packed = IpacsProtocolRoutines.btoi(retData[0]);
                        str = "";
                        for (i = 0; i < packed; i++) {
                            str += (char) retData[i + 1];
                        }
                        tInfo.deviceIMEI = str;
                        log(0, "readGeneralInfo(): Received general info: IMEI length:" + packed + " IMEI: " + str);
                    } else {
                        if (readErr == RES_NOT_IMPL) {
                            log(0, "readGeneralInfo(): IMEI request failed. Unsupported info request type. Device is probably legacy node.");
                        } else {
                            log(0, "readGeneralInfo(): IMEI request failed. Bailing out.");
                        }
                    }
                }

                // Code 2 from either IMSI or IMEI is cleared here, so an unsupported request does
                // not stop later stages. Other codes still do.
                if (readErr == RES_NOT_IMPL) {
                    readErr = RES_OK;
                }
            } else {
                log(0, "readGeneralInfo(): Non wireless call. Skipping IMSI and IMEI read request.");
            }
        }

        if (readErr == RES_OK && readLevel == INFO_REQ_LVL2) {
            /* Read legacy RSSI value.*/
            if ((ch1Info.callType & 1) > 0) {
                readErr = targetReadGenInfo(ipacsTcl, 
                        33, retData);
                if (readErr == RES_OK) {
                    // Byte 0 is the RSSI indicator and byte 1 the legacy RSSI value. The cell info
                    // request below overwrites deviceRSSIIndicator when it succeeds.
                    tInfo.deviceRSSIIndicator = IpacsProtocolRoutines.btoi(retData[0]);
                    tInfo.deviceLegacyRSSIVal = IpacsProtocolRoutines.btoi(retData[1]);
                    log(0, "readGeneralInfo(): Received general info: RSSI indicator:" +
                            tInfo.deviceRSSIIndicator + " RSSI value: " + tInfo.deviceLegacyRSSIVal);
                } else {
                    if (readErr == RES_NOT_IMPL) {
                        log(0, "readGeneralInfo(): RSSI request failed. Unsupported info request type. Device is probably legacy node.");
                    } else {
                        log(0, "readGeneralInfo(): RSSI request failed. Bailing out.");
                    }
                }
                /* A not implemented RSSI request is not treated as an error. */
                if (readErr == RES_NOT_IMPL) {
                    readErr = RES_OK;
                }
            } else {
                log(0, "readGeneralInfo(): Non wireless call. Skipping RSSI read request.");
            }
        }

        if (readErr == RES_OK && readLevel == INFO_REQ_LVL2) {
            /* Read TASSP feature level. */
            readErr = targetReadGenInfo(ipacsTcl, 
                    40, retData);
            if (readErr == RES_OK) {
                tInfo.tasspFeatureLevel = IpacsProtocolRoutines.btoi(retData[0]);
                log(0, 
                        "readGeneralInfo(): Received general info: TASSP feature level:" +
                        tInfo.tasspFeatureLevel);
            } else {
                if (readErr == RES_NOT_IMPL) {
                    log(0, "readGeneralInfo(): TASSP feature level request failed. Unsupported info request type. Device is probably legacy node - assuming TASSP feature level 0.");
                    tInfo.tasspFeatureLevel = 0;
                } else {
                    log(0, "readGeneralInfo(): TASSP feature level request failed. Bailing out.");
                }
            }
            // An unsupported TASSP request is not an error: the feature level is set to 0 and the
            // read continues.
            if (readErr == RES_NOT_IMPL) {
                readErr = RES_OK;
            }
        }

        if (readErr == RES_OK && readLevel == INFO_REQ_LVL2) {
            // The version info is returned through the two reInt holders. Results are read back
            // from their data fields only when readErr is 0.
            readErr = targetRFCtrlReadVersionInfo(ipacsTcl, nrfSwTypeRef, nrfVersionRef);
            if (readErr == RES_OK) {
                value = nrfSwTypeRef.data;
                tInfo.nrfNativeSwType = value;
                /* nRF native SW types 52 and 53 are reported with HW and SW type 0x1101. */
                if (tInfo.nrfNativeSwType == 52 || tInfo.nrfNativeSwType == 53) {
                    tInfo.nrfHwType = 0x1101;
                    tInfo.nrfSwType = 0x1101;
                }
                value = nrfVersionRef.data;
                tInfo.nrfVersion = value;
                log(0, "readGeneralInfo(): Received general info: " + 
                        "nRF native software type:" +
                        tInfo.nrfNativeSwType +
                        ", version: " + IpacsProtocolRoutines.verToString(value));
            } else {
                if (readErr == RES_NOT_IMPL) {
                    log(0, "readGeneralInfo(): RF processor control command not implemented. Device is probably legacy node or node without an nRF processor.");
                } else {
                    log(0, "readGeneralInfo(): RF processor control command failed. Bailing out.");
                }
            }
            // Code 2 is cleared, so nodes without this command still get the later cell info read.
            // The nRF fields are left unchanged.
            if (readErr == RES_NOT_IMPL) {
                readErr = RES_OK;
            }
        }

        if (readErr == RES_OK && readLevel == INFO_REQ_LVL2) {
            /* Read cell info (extended case). */
            if ((ch1Info.callType & 1) > 0) {
                readErr = targetReadGenInfo(ipacsTcl, 
                        35, retData);
                if (readErr == RES_OK) {
                    /* Legacy RSSI indicator is in byte 0, access technology in byte 1. */
                    /* An access technology value of 1 means search is ongoing. The rest of the 
                    data is ignored in that case. */
                    tInfo.deviceRSSIIndicator = IpacsProtocolRoutines.btoi(retData[0]);
                    log(0, "readGeneralInfo(): Received general info: " + 
                            "Legacy RSSI indicator: " + tInfo.deviceRSSIIndicator);

                    tInfo.deviceCellAct = IpacsProtocolRoutines.btoi(retData[1]);
                    // Values above 1 are logged as a generation, so 4 prints as "4G". 0 is logged
                    // as a failure but still leaves readErr at 0.
                    if (tInfo.deviceCellAct > 1) {
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "Cellular Radio Access Technology: " + tInfo.deviceCellAct + "G");
                        /* Set RSSI indicator. */
                        tInfo.deviceCellRssiIndicator = IpacsProtocolRoutines.btoi(retData[2]);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "RSSI indicator: " + tInfo.deviceCellRssiIndicator);
                        /* Set modem type. */
                        tInfo.deviceCellModemType = IpacsProtocolRoutines.btoi(retData[3]);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "Modem type: " + tInfo.deviceCellModemType);
                        /* Set RSSI value, dBm. */
                        tInfo.deviceCellRssi = IpacsProtocolRoutines.btoiBuffSigned(retData, 4);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "RSSI value: " + tInfo.deviceCellRssi+ "dBm");
                        /* Set QoS value, dB. */
                        tInfo.deviceCellQoS = IpacsProtocolRoutines.btoiBuffSigned(retData, 6);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "QoS value: " + tInfo.deviceCellQoS + "dB");
                        /* Set MCC. */
                        tInfo.deviceCellMcc = IpacsProtocolRoutines.btoiBuff(retData, 8, 2);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "MCC: " + tInfo.deviceCellMcc);
                        /* Set MNC. */
                        tInfo.deviceCellMnc = IpacsProtocolRoutines.btoiBuff(retData, 10, 2);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "MNC: " + tInfo.deviceCellMnc);
                        /* Set LAC/TAC. */
                        tInfo.deviceCellLacTac = IpacsProtocolRoutines.btoiBuff(retData, 12, 2);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "LAC/TAC: " + tInfo.deviceCellLacTac);
                        /* Set Cell ID. */
                        tInfo.deviceCellCid = IpacsProtocolRoutines.btolBuff(retData, 14, 4);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "Cell ID: " + tInfo.deviceCellCid);
                        /* Set Phys cell ID. */
                        tInfo.deviceCellPhyCid = IpacsProtocolRoutines.btoiBuff(retData, 18, 2);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "Phy cell ID: " + tInfo.deviceCellPhyCid);
                        /* Set Cellular band. */
                        tInfo.deviceCellBand = IpacsProtocolRoutines.btoi(retData[20]);
                        log(0, "readGeneralInfo(): Received general info: " + 
                                "Band: " + tInfo.deviceCellBand);
                    } else if (tInfo.deviceCellAct == 1) {
                        log(0, 
                                "readGeneralInfo(): Cellular connectivity info request reported: SEARCH.");
                    } else {
                        log(0, 
                                "readGeneralInfo(): Cellular connectivity info request failed!");
                    }
                } else {
                    if (readErr == RES_NOT_IMPL) {
                        log(0, "readGeneralInfo(): Cellular connectivity reporting request failed. Unsupported info request type. Device is probably legacy node.");
                    } else {
                        log(0, "readGeneralInfo(): Cellular connectivity reporting request failed. Bailing out.");
                    }
                }

                if (readErr == RES_NOT_IMPL) {
                    readErr = RES_OK;
                }
            } else {
                log(0, "readGeneralInfo(): Non wireless call. Skipping Cellular connectivity reporting request.");
            }
        }

        // Returns 0 on success. Otherwise it returns the first failing code, except that config
        // hash failures come back as 1. Code 2 from the optional requests is cleared along the
        // way.
        return readErr;
    }

	// mutable string holder used to return values through parameters
	private class reString
	{
		// Starts empty rather than null, so data can be read or appended to before anything
		// sets it.
		public String data = "";

		public reString()
		{
		}
	}

	private int connectSlave(IpacsTransmissionControlLayer ipacsTcl, InetAddress clientAdress)
	{
		int result = RES_ERROR;		
		int stat;
		byte[] buff;
		int tmp;
		
		// try to establish slave connection
		stat = ipacsTcl.commTarget(11, 2, 1, 0, 0, 11, 0, 0, 1000, 4, 2);
		if(stat == 1)
		{
			// connection successful
			buff = ipacsTcl.getMasterRxBuffer(); 
			// Byte 13 of the reply carries the role bits. Only the pattern bit1 set and bit0 clear
			// (value 2) counts as a slave. Every other pattern keeps result at 1.
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if((tmp & 0x03) == 2)
			{
				log(0, "Connected to IPACS slave at adress: " + clientAdress);	
				// This is the only path that returns 0. A failed link and a wrong role both return
				// 1, so callers cannot tell them apart.
				result = RES_OK;
			} 
			else if((tmp & 0x01) > 0)
			{
				// Slave connection not established. Target node wants to act as master (not supported at the moment!)
				log(0, "Error: remote node: " + clientAdress + " also wants to act as master, but local node has no slave capabilities. Terminating session. Data[13]: " + tmp);					
			}
			else if((tmp & 0x02) == 0)
			{
				// Slave connection not established. Target node has no slave capabilities!
				log(0, "Error: other node: " + clientAdress + " has no slave capabilities. Terminating session. Data[13]: " + tmp);					
			}
		}
		else
		{
			// connection unsuccessful
			log(0, "Connection to target failed. Bailing out.");
		}
		return result;
	}
	
	private int resourceLevelPromote(IpacsTransmissionControlLayer ipacsTcl, int requestedMaxLevel)
	{
		byte[] buff = new byte[10];
		String str;		
		int resLevel = 0;
		int result = RES_ERROR;
		
		// get maximum resource profile
		result = targetReadGenInfo(ipacsTcl, 1, buff); // request max. resource profile from target
		
		// check if request was successful
		if(result == RES_OK)
		{
			// request successful
			resLevel = IpacsProtocolRoutines.btoi(buff[0]);
			str = "Max resource profile support: " + resLevel;
			log(1, "Received general info: " + str);
		}
		// was it?
		if(result == RES_OK)
		{
			// everything ok; next step
			
			// bound max. resource level to max. resource level to be used by remote side
			if(resLevel > requestedMaxLevel)
			{ 
				// Clamp to the smaller level: a target offering 5 with 3 requested is promoted to
				// 3. A request of 0 always skips promotion.
				resLevel = requestedMaxLevel;
			}
			
			// promote resource level?
			if(resLevel > 0)
			{
				// promote resource level
				log(1, "Promoting target node resource profile to level: " + resLevel);
				ipacsTcl.setNodeResourceProfile(resLevel);
				// The local profile is set before the remote switch is requested. If the request
				// fails, the result is returned but the local setting is not rolled back.
				result = targetSessionControl(ipacsTcl, 3, resLevel);
			}
			else
			{ 
				// target node resource profile is 0. No promotion needed
				log(1, "Target node does not support more than default resource level or default resoruce level requested. Skipping promotion.");				
			}
		}
		// Skipping promotion still returns 0, because result still holds the successful read.
		return result;		
	}
		
	private int targetReadGenInfo(IpacsTransmissionControlLayer ipacsTcl, int param, byte[] dest)
	{
		int result = RES_ERROR;		
		int stat;
		byte[] buff;
		int tmp;
		int len, i;
		
		// try to obtain info
		stat = ipacsTcl.commTarget(22 /*cmd code readgen*/, 1, param, 0, 0, 243, 242, 0, 5000, 4, 1);
		if(stat == 1)
		{
			// info obtained
			buff = ipacsTcl.getMasterRxBuffer(); 
			len = ipacsTcl.getMasterRxDataSize();
			// An oversized reply copies nothing into dest and returns 1, so dest keeps its earlier
			// contents.
			if(len > dest.length)
			{
				// This should not happen. Increase or check destination arry size / requested parameter type.
				log(0, "targetReadGenInfo(): Received more data (" + len + ") than buffer can handle (" + dest.length + "). Requested parameter is: " + param + ". Bailing out.");				
				result = RES_ERROR;
			}
			else
			{
				// info obtained successfully. Check for error message
				tmp = IpacsProtocolRoutines.btoi(buff[13]);
				// Byte 13 is the reply status and the payload starts at byte 14. Status 1 is not
				// treated as a failure but reported as 2, the same code used for a legacy node.
				if(tmp == 0)					
				{
					// no error!
					
					// copy contents to destination
					for(i = 0; i < len; i++)
					{
						// With len 1, only buff[14] is copied into dest[0].
						dest[i] = buff[14+i]; 
					}
					result = RES_OK;
				}
				else if(tmp == 1)
				{
					// no error, but requested info is not supported by target.
					log(1, "targetReadGenInfo(): Unsupported request type: " + param);				
					result = RES_NOT_IMPL;
				}
				else
				{
					// some error occured. Details are unknown at the moment.
					log(0, "targetReadGenInfo(): Info request failed. Error code: " + tmp);	
					result = RES_ERROR;
				}
			}
		}
		else if(stat == 2)
		{
			// legacy node
			log(0, "targetReadGenInfo(): Info request failed. Target is legacy node.");					
			result = RES_NOT_IMPL;
		}
		else
		{
			// no response
			log(0, "targetReadGenInfo(): Info request failed. Target is not responding.");					
			result = RES_CONN_ERROR;
		}
		return result;	
	}

	private int targetPing(IpacsTransmissionControlLayer ipacsTcl)
	{
		int result = RES_ERROR;		
		int stat;
		
		// try to ping target
		stat = ipacsTcl.commTarget(20 /*cmd code ping*/, 0, 0, 0, 0, 254, 0, 0, 1000, 4, 0);
		if(stat == 1)
		{
			// ping success
			log(1, "targetPing(): Ping succeeded. Target node responded well.");					
			result = RES_OK;
		}
		else
		{
			// ping failed
			log(0, "targetPing(): Ping failed. Target is not responding.");					
			result = RES_CONN_ERROR;
		}
		return result;	
	}

	private int targetRFCtrlReadVersionInfo(IpacsTransmissionControlLayer ipacsTcl, reInt swType, reInt version)
	{
		byte[] data = new byte[16416];
		byte[] buff;
		int tmp;
		int stat;
		int result = RES_ERROR;
		
		log(1, "targetRFCtrlReadVersionInfo(): Reading RF processor sw version info from target.");
		
		// setup parameters
		data[0] = (byte)0x00; 
		
		// send request, wait confirmation
		stat = ipacsTcl.commTargetBuff(72 /*CMD_CODE_RFPROCCTRL*/, 1, data, 243, 242, 0, 1000, 4, 1);
		if(stat == 1)
		{
			// request successful
			buff = ipacsTcl.getMasterRxBuffer();
			
			// check for error code
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if(tmp == 0)
			{
				log(1, "targetRFCtrlReadVersionInfo(): Successfully read version info.");
				// everything ok. Obtain version info

				// get RF processor firmware version type
				tmp = IpacsProtocolRoutines.btoi(buff[17]);
				// The software type comes from byte 17, which follows the version bytes.
				swType.data = tmp;
				log(1, "targetRFCtrlReadVersionInfo(): RF processor SW type: " + tmp);					
			
				// get RF processor firmware version
				tmp = IpacsProtocolRoutines.btoi(buff[14]);
				tmp <<= 8;
				tmp |= IpacsProtocolRoutines.btoi(buff[15]);
				tmp <<= 8;
				// Bytes 14..16 form a big-endian 24-bit version. For example, 0x01, 0x02, 0x03
				// gives 0x010203 = 66051.
				tmp |= IpacsProtocolRoutines.btoi(buff[16]);
				version.data = tmp;
				log(1, "targetRFCtrlReadVersionInfo(): RF processor version: " + IpacsProtocolRoutines.verToString(tmp));					
				
				result = RES_OK; // all done. RF processor sw version info read
			}
			else if(tmp == 4)
			{
				// Maybe the device is bricked so attempt to fix it.
				log(0, "targetRFCtrlReadVersionInfo(): Retrieving SW info failed. Device is probably bricked. Assuming version 0.0.0 and SW type 53 so update attempt is done.");					
				
				// assume RF processor firmware version type
				tmp = 53;
				// Error code 4 is treated as success with type 53 and version 0. This way any
				// available image looks newer and the update still goes ahead.
				swType.data = tmp;
				log(0, "targetRFCtrlReadVersionInfo(): Assuming RF processor SW type: " + tmp);					
			
				// assume RF processor firmware version
				tmp = 0x00;
				version.data = tmp;
				log(0, "targetRFCtrlReadVersionInfo(): Assuming RF processor version: " + IpacsProtocolRoutines.verToString(tmp));					
				
				result = RES_OK; // all done. RF processor sw version info read (actually not available)
			}
			else
			{
				// remote node has encountered an error.
				log(0, "targetRFCtrlReadVersionInfo(): Reading RF processor sw version info failed. Error code: " + tmp + ". Bailing out.");				
				result = RES_ERROR; // error. Couldn't read firmware version
			}
		}
		else if(stat == 2)
		{
			// remote node has no RF processor control support
			log(0, "targetRFCtrlReadVersionInfo(): RF processor control not implemented in remote node. Bailing out.");				
			result = RES_NOT_IMPL; // error. RF processor control not implemented on remote node
		}
		else
		{
			// remote node didn't respond
			log(0, "targetRFCtrlReadVersionInfo(): Reading RF processor sw version info failed. Target is not responding.");				
			result = RES_CONN_ERROR; // error. Target didn't respond
		}
		return result;
	}		
	
	private int targetRFCtrlSetWorkDir(IpacsTransmissionControlLayer ipacsTcl, String remoteDir)
	{
		byte[] data = new byte[16416];
		int tmp, stat, dataLength;
		byte[] buff;
		int result = RES_ERROR;
		
		// limit max. string length
		if(remoteDir.length() > 48)
		{
			// Only the first 48 characters are sent and logged. A 60-character path arrives as its
			// 48-character prefix.
			remoteDir = remoteDir.substring(0, 48);					
		}
		
		log(1, "targetRFCtrlSetWorkDir(): Setting remote RF processor control active working dir to: " + remoteDir);
		
		// setup parameters
		data[0] = (byte)0x80; 
		// Payload layout: a leading request byte, then records packed from offset 1.
		// packRecordString returns the bytes it wrote, so dataLength ends up just past the record.
		dataLength = 1; 
		dataLength += IpacsProtocolRoutines.packRecordString(0x78, remoteDir, data, dataLength, true);
		
		// append zero to mark end of records
		data[dataLength++] = (byte)0x00;  // no more records
		
		// send request, wait confirmation
		stat = ipacsTcl.commTargetBuff(72 /*CMD_CODE_RFPROCCTRL*/, dataLength, data, 243, 242, 0, 1000, 4, 1);
		if(stat == 1)
		{
			// request successful
			buff = ipacsTcl.getMasterRxBuffer();
			
			// check for error code
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if(tmp == 0)
			{
				// everything ok. Remote dir set
				log(1, "targetRFCtrlSetWorkDir(): Successfully set remote RF processor control active working dir to: " + remoteDir);
				result = RES_OK; // all done. remote directory set
			}
			else
			{
				// remote node has encountered an error.
				log(0, "targetRFCtrlSetWorkDir(): Setting remote RF processor control directory failed. Error code: " + tmp + ". Bailing out.");				
				result = RES_ERROR; // error. Couldn't set remote directory
			}
		}
		else if(stat == 2)
		{
			// remote node has no general file handling support
			log(0, "targetRFCtrlSetWorkDir(): General file handling not implemented in remote node. Bailing out.");				
			result = RES_NOT_IMPL; // error. General file handling not implemented on remote node
		}
		else
		{
			// remote node didn't respond
			log(0, "targetRFCtrlSetWorkDir(): Setting remote RF processor control active working directory failed. Target is not responding.");				
			result = RES_CONN_ERROR; // error. Target didn't respond
		}
		return result;
	}			

	private int targetRFCtrlSetFwUpdateMode(IpacsTransmissionControlLayer ipacsTcl, boolean enableUpdate)
	{
		byte[] data = new byte[16416];
		byte[] buff;
		int tmp;
		int stat;
		int result = RES_ERROR;
		
		log(1, "targetRFCtrlSetFwUpdateMode(): Setting remote RF processor firmware update mode: " + enableUpdate);
		
		// setup parameters
		if(enableUpdate)
		{
			// The leading byte selects the mode: 0x01 enables updating and 0x02 leaves it.
			data[0] = (byte)0x01;
		}
		else
		{
			data[0] = (byte)0x02;
		}
		
		// send request, wait confirmation
		stat = ipacsTcl.commTargetBuff(72 /*CMD_CODE_RFPROCCTRL*/, 1, data, 243, 242, 0, 1000, 4, 1);
		if(stat == 1)
		{
			// request successful
			buff = ipacsTcl.getMasterRxBuffer();

			// check for error code
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if(tmp == 0)
			{
				log(1, "targetRFCtrlSetFwUpdateMode(): Successfully set remote firmware update mode.");
				// everything ok. remote firmware update mode set
				result = RES_OK; // all done. firmware update mode set.
			}
			else
			{
				// remote node has encountered an error.
				log(0, "targetRFCtrlSetFwUpdateMode(): Setting remote firmware update mode failed. Error code: " + tmp + ". Bailing out.");				
				result = RES_ERROR; // error. firmware update mode couldn't be set
			}
		}
		else if(stat == 2)
		{
			// remote node has no RF processor control support
			log(0, "targetRFCtrlSetFwUpdateMode(): RF processor control not implemented in remote node. Bailing out.");				
			result = RES_NOT_IMPL; // error. RF processor control not implemented on remote node
		}
		else
		{
			// remote node didn't respond
			log(0, "targetRFCtrlSetFwUpdateMode(): Setting remote firmware update mode failed. Target is not responding.");				
			result = RES_CONN_ERROR; // error. Target didn't respond
		}
		return result;
	}
	
	private int targetRFCtrlStartFwUpdate(IpacsTransmissionControlLayer ipacsTcl, String remoteFile, int area, int mode)
	{
		byte[] data = new byte[16416];
		int tmp, stat, dataLength;
		byte[] buff;
		int result = RES_ERROR;
		
		// limit max. string length
		if(remoteFile.length() > 48)
		{
			remoteFile = remoteFile.substring(0, 48);					
		}
		
		log(1, "targetRFCtrlStartFwUpdate(): Starting RF processor firmware update with file: " + remoteFile + ", area: " + area + ", mode: " + mode);
		
		// setup parameters
		data[0] = (byte)0x81; 
		data[1] = (byte)(area & 0xff);
		// Only the low 8 bits of area and mode are sent. An area of 258 goes out as 2.
		data[2] = (byte)(mode & 0xff);
		// The records start after the three fixed bytes: the request byte, area and mode.
		dataLength = 3; 

		// This uses a different record tag from the working-dir request (0x79 here versus 0x78),
		// although both send the name the same way.
		dataLength += IpacsProtocolRoutines.packRecordString(0x79, remoteFile, data, dataLength, true);
		
		// append zero to mark end of records
		data[dataLength++] = (byte)0x00;  // no more records
		
		// send request, wait confirmation
		stat = ipacsTcl.commTargetBuff(72 /*CMD_CODE_RFPROCCTRL*/, dataLength, data, 243, 242, 0, 1000, 4, 1);
		if(stat == 1)
		{
			// request successful
			buff = ipacsTcl.getMasterRxBuffer();

			// check for error code
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if(tmp == 0)
			{
				log(1, "targetRFCtrlStartFwUpdate(): Successfully started RF processor firmware update with file: " + remoteFile + ", area: " + area + ", mode: " + mode);
				// everything ok. Remote firmware update started
				result = RES_OK; // all done. remote firmware update started
			}
			else
			{
				// remote node has encountered an error.
				log(0, "targetRFCtrlStartFwUpdate(): Starting RF processor firmware update failed. Error code: " + tmp + ". Bailing out.");				
				result = RES_ERROR; // error. firmware update can't be started
			}
		}
		else if(stat == 2)
		{
			// remote node has no general file handling support
			log(0, "targetRFCtrlStartFwUpdate(): General file handling not implemented in remote node. Bailing out.");				
		}
		else
		{
			// remote node didn't respond
			log(0, "targetRFCtrlStartFwUpdate(): Starting RF processor firmware update failed. Target is not responding.");				
			result = RES_CONN_ERROR; // error. Target didn't respond
		}
		return result;
	}
	
	private int targetRFCtrlChkFwUpdate(IpacsTransmissionControlLayer ipacsTcl, reInt status)
	{
		byte[] data = new byte[16416];
		byte[] buff;
		int tmp;
		int stat;
		int result = RES_ERROR;
		
		log(2, "targetRFCtrlChkFwUpdate(): Reading RF processor firmware update status from target.");
		
		// setup parameters
		data[0] = (byte)0x82; 
		
		// send request, wait confirmation
		stat = ipacsTcl.commTargetBuff(72 /*CMD_CODE_RFPROCCTRL*/, 1, data, 243, 242, 0, 1000, 4, 1);
		if(stat == 1)
		{
			// request successful
			buff = ipacsTcl.getMasterRxBuffer();
			
			// check for error code
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if(tmp == 0)
			{
				log(3, "targetRFCtrlChkFwUpdate(): Successfully read RF processor firmware update status.");
				// everything ok. Obtain update status

				// get RF processor firmware update status
				tmp = IpacsProtocolRoutines.btoi(buff[14]);
				// Only the raw status byte (byte 14) is returned. Its meaning is left to the
				// caller.
				status.data = tmp;
				log(2, "targetRFCtrlChkFwUpdate(): RF processor firmware update status: " + tmp);					
	
				result = RES_OK; // all done. RF processor fw update status read
			}
			else
			{
				// remote node has encountered an error.
				log(0, "targetRFCtrlChkFwUpdate(): Reading RF processor firmware update status failed. Error code: " + tmp + ". Bailing out.");				
				result = RES_ERROR; // error. Couldn't read firmware update status
			}
		}
		else if(stat == 2)
		{
			// remote node has no RF processor control support
			log(0, "targetRFCtrlChkFwUpdate(): RF processor control not implemented in remote node. Bailing out.");				
		}
		else
		{
			// remote node didn't respond
			log(0, "targetRFCtrlChkFwUpdate(): Reading RF processor firmware update status. Target is not responding.");				
			result = RES_CONN_ERROR; // error. Target didn't respond
		}
		return result;
	}
		
	private int targetFhSetWorkDir(IpacsTransmissionControlLayer ipacsTcl, String remoteDir)
	{
		byte[] data = new byte[16416];
		int tmp, stat, dataLength;
		byte[] buff;
		int result = RES_ERROR;
		
		// limit max. string length
		if(remoteDir.length() > 48)
		{
			remoteDir = remoteDir.substring(0, 48);					
		}
		
		log(1, "targetFhSetWorkDir(): Setting remote active working dir to: " + remoteDir);
		
		// setup parameters
		data[0] = (byte)0x00; 
		dataLength = 1; 
		// This is the same record layout as the RF working-dir request. Only the command code and
		// the leading byte differ.
		dataLength += IpacsProtocolRoutines.packRecordString(0x78, remoteDir, data, dataLength, true);
		
		// append zero to mark end of records
		data[dataLength++] = (byte)0x00;  // no more records
		
		// send request, wait confirmation
		stat = ipacsTcl.commTargetBuff(71 /*CMD_CODE_FILEHNDL*/, dataLength, data, 243, 242, 0, 1000, 4, 1);
		if(stat == 1)
		{
			// request successful
			buff = ipacsTcl.getMasterRxBuffer();
			
			// check for error code
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if(tmp == 0)
			{
				// everything ok. Remote dir set
				log(1, "targetFhSetWorkDir(): Successfully set remote active working dir to: " + remoteDir);
				result = RES_OK; // all done. remote directory set
			}
			else
			{
				// remote node has encountered an error.
				log(0, "targetFhSetWorkDir(): Setting remote directory failed. Error code: " + tmp + ". Bailing out.");				
				result = RES_ERROR; // error. Couldn't set remote directory
			}
		}
		else if(stat == 2)
		{
			// remote node has no general file handling support
			log(0, "targetFhSetWorkDir(): General file handling not implemented in remote node. Bailing out.");				
		}
		else
		{
			// remote node didn't respond
			log(0, "targetFhSetWorkDir(): Setting remote active working directory failed. Target is not responding.");				
			result = RES_CONN_ERROR; // error. Target didn't respond
		}
		return result;
	}		

	private int targetFhSearchFile(IpacsTransmissionControlLayer ipacsTcl, String remoteFile, reInt index, reInt fileSize)
	{
		reInt fileCnt = new reInt();
		reInt dirCnt = new reInt();				
		reInt fileDirInfo = new reInt();
		reInt fileDirSize = new reInt();
		reString fileDirName = new reString();
		int result = RES_ERROR;
		int i;
		
		// -1 means not found. Callers must check index as well as the return value: an empty
		// directory or a search with no match returns 0 with index still at -1.
		index.data = -1; // mark file as non existent
		
		log(1, "targetFhSearchFile(): Searching for file: " + remoteFile + " on remote directory.");
		// scan remote dir 
		result = targetFhScanDir(ipacsTcl, fileCnt, dirCnt);
		if(result != RES_OK)
		{
			log(0, "targetFhSearchFile(): Scanning remote directory failed. Error code: " + result + ". Bailing out.");				
		}
		
		// search for file if scanning directory was successful
		if(result == RES_OK)
		{
			// scan directory for file info
			log(1, "targetFhSearchFile(): Found " + fileCnt.data + " files, " + dirCnt.data + " subdirectories on remote directory.");				
			// Files and subdirectories share one index range, 0 to fileCnt+dirCnt-1. The loop
			// stops at the first match, the first failed lookup, or the end of the range.
			for(i = 0; i < (fileCnt.data + dirCnt.data) && (result == RES_OK) && (index.data == (-1)); i++)
			{
				// request file/dir info at iterator position
				result = targetFhFileDirGetInfo(ipacsTcl, i, fileDirInfo, fileDirSize, fileDirName);
				if(result == RES_OK)
				{
					log(2, "targetFhSearchFile(): File/dir name: " + fileDirName.data + " length: " + fileDirName.data.length());
					log(2, "targetFhSearchFile(): Remote file: " + remoteFile + " length: " + remoteFile.length());
					log(2, "targetFhSearchFile(): File dir info data: " + fileDirInfo.data);
					// Only entries with info 1 are matched. compareTo equal to 0 means an exact,
					// case-sensitive match, so "FW.BIN" does not match "fw.bin".
					if((fileDirInfo.data == 1) && (fileDirName.data.compareTo(remoteFile) == 0))
					{
						// a match! (we are only interested in files at the moment)
						log(1, "targetFhSearchFile(): Found match for file name: " + remoteFile + " at index: " + i + ". Search completed.");				
						index.data = i;					
						// fileSize is only written on a match. Otherwise it keeps the caller's
						// value.
						fileSize.data = fileDirSize.data;
					}
				}
				else
				{
					// A failed lookup ends the search and is returned as the result, even if
					// earlier entries were read correctly.
					log(0, "targetFhSearchFile(): Obtaining file/dir info at index: " + i + " failed. Error code: " + result + ". Bailing out.");	
				}
			}
		}
		return result;		
	}
	
	private int targetFhScanDir(IpacsTransmissionControlLayer ipacsTcl, reInt fileCnt, reInt dirCnt)
	{
		byte[] data = new byte[16416];
		int tmp, stat;
		byte[] buff;
		int result = RES_ERROR;
		
		// reset file, dir counters
		fileCnt.data = 0;
		// The counters are reset first, so a failed scan reports zero files and zero
		// subdirectories rather than stale counts.
		dirCnt.data = 0;
		
		log(1, "targetFhScanDir(): Scanning remote directory for files and subdirs.");
		
		// setup parameters
		data[0] = (byte)0x01; 
		
		// send request, wait confirmation
		stat = ipacsTcl.commTargetBuff(71 /*CMD_CODE_FILEHNDL*/, 1, data, 243, 242, 0, 1000, 4, 1);
		if(stat == 1)
		{
			// request successful
			buff = ipacsTcl.getMasterRxBuffer();
			
			// check for error code
			tmp = IpacsProtocolRoutines.btoi(buff[13]);
			if(tmp == 0)
			{
				log(1, "targetFhScanDir(): Successfully scanned remote directory.");
				// everything ok. Obtain number of files from data field
				tmp = IpacsProtocolRoutines.btoi(buff[14]);
				tmp <<= 8;
				// Bytes 14..15 are a big-endian 16-bit file count. For example, 0x01, 0x2C gives
				// 300.
				tmp |= IpacsProtocolRoutines.btoi(buff[15]);
				log(1, "targetFhScanDir(): Number of files found: " + tmp);					
				fileCnt.data = tmp;
				
				// obtain number of subdirectories from reply
				tmp = IpacsProtocolRoutines.btoi(buff[16]);
				tmp <<= 8;
				// Bytes 16..17 hold the subdirectory count in the same format, so each count is at
				// most 65535.
				tmp |= IpacsProtocolRoutines.btoi(buff[17]);
				log(1, "targetFhScanDir(): Number of subdirs found: " + tmp);					
				dirCnt.data = tmp;

				result = RES_OK; // all done. files and subdirs scanned
			}
			else
			{
				// remote node has encountered an error.
				log(0, "targetFhScanDir(): Scanning remote directory failed. Error code: " + tmp + ". Bailing out.");				
				result = RES_ERROR; // error. Couldn't scan remote directory
			}
		}
		else if(stat == 2)
		{
			// remote node has no general file handling support
			log(0, "targetFhScanDir(): General file handling not implemented in remote node. Bailing out.");				
			result = RES_NOT_IMPL; // error. General file handling not implemented on remote node
		}
		else
		{
			// remote node didn't respond
			log(0, "targetFhScanDir(): Scanning remote directory failed. Target is not responding.");				
			result = RES_CONN_ERROR; // error. Target didn't respond
		}
		return result;
	}	
/**
 * Get information related to a file or directory at given index in the remote directory.<br>
 * The information consists of:<br>
 * - fileDirInfo - file/directory info byte<br>
 * - fileDirSize - file/directory size<br>
 * - fileDirName - name of file or directory<br>
 * @return 0 for success, 
 *         1 for command failed, 
 *         4 for other node not responding.
 */
private int targetFhFileDirGetInfo(IpacsTransmissionControlLayer ipacsTcl, int index, reInt fileDirInfo, reInt fileDirSize, reString fileDirName ) {
    // The info record carries one info byte followed by a 4-byte size, so at least 5 of these
    // bytes must be filled for the reply to count as valid.
    final int MAX_RECDATA_BUFFER_SIZE = 40;  
    byte[] recData = new byte[MAX_RECDATA_BUFFER_SIZE];
    byte buff[];
    byte destBuff[];
    int messageSize;
    int stat;
    int tmp;
    int pos1;

    // Only the first three bytes of this buffer are sent: the sub command and the 16-bit index.
    destBuff = new byte[16416];
    
    int result = RES_ERROR;
    
    log (1,"targetFhFileDirGetInfo(): Retrieving info for file/directory at index: " + index + 
                                                   " on remote directory.");
    
    // Sub command 2 of command 71, followed by the index in high-byte-first order, e.g. index 300
    // goes out as 0x01, 0x2C. Only the low 16 bits of index are sent.
    destBuff[0] = 2;
    destBuff[1] = (byte)(index>> 8);  // high byte
    destBuff[2] = (byte)(index & 0xff);  // low byte
    stat = ipacsTcl.commTargetBuff(71, 3, destBuff, 243, 242, 0, 1000,
                     4, 1);
    // stat 1 means a reply arrived, and 2 means the remote node does not implement the command.
    // Any other value means no usable reply and maps to result 4.
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        messageSize = ipacsTcl.getMasterRxMessageSize();
        // Byte 13 of the reply is the command status, and 0 means success. Records are searched
        // from byte 14 up to the reported message size.
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(2, 
                "targetFhFileDirGetInfo(): Successfully retrieved info about file/dir with index: " +
                index + " on remote directory.");
            
            // Fetch file/directory info bit
            pos1 = IpacsProtocolRoutines.findRecord(122, buff, 14, messageSize);
            if( pos1 < 0 ) {
                log(0, 
                    "targetFhFileDirGetInfo: Error - no dir/file info record supplied from target for file/dir at index: " +
                    index + ". Bailing out.");
            } else {
                tmp = IpacsProtocolRoutines.unpackRecordBytes(buff, pos1, recData);
                // At least 5 bytes are needed because recData[0] is the info byte and
                // recData[1..4] the size.
                if( tmp >= 5 ) {
                    fileDirInfo.data = IpacsProtocolRoutines.btoi(recData[0]);
                    log(1, 
                        "targetFhFileDirGetInfo: Received file/dir info: " +
                        fileDirInfo.data);
                    
                    // Fetch file/directory SIZE in bytes
                    fileDirSize.data = IpacsProtocolRoutines.btoiBuff(recData, 1, 4);
                    log(1, 
                        "targetFhFileDirGetInfo: Received file/dir size: " +
                        fileDirSize.data);
                    
                    result = RES_OK;
                } else {
                    log(0, 
                        "targetFhFileDirGetInfo: Error - received dir/file info record but too few databytes (" +
                        tmp + 
                        ") received. Bailing out.");
                }
            }
            
            // The name is only fetched once the info record was valid. fileDirInfo and fileDirSize
            // are already written at this point, so a missing name record still returns 1 with
            // those holders filled and fileDirName unchanged.
            if( result == RES_OK ) { // otherwise stop
                // File/dir seems legal, so get name
                result = RES_ERROR; // prepare for fail

                // Fetch file/directory name
                pos1 = IpacsProtocolRoutines.findRecord(121, buff, 14, messageSize);
                if( pos1 < 0 ) {
                    log(0, 
                        "targetFhFileDirGetInfo: Error - no dir/file name record supplied from target for file/dir at index: " +
                        index + ". Bailing out.");
                } else {
                    fileDirName.data = IpacsProtocolRoutines.unpackRecordString(buff, pos1, true);
                    log(1, 
                        "targetFhFileDirGetInfo: Received file/dir name: " +
                        fileDirName.data);
                    
                    result = RES_OK;
                }
            }
        } else {
            log(0, "targetFhFileDirGetInfo(): Retrieving remote file/dir info failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhFileDirGetInfo(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhFileDirGetInfo(): Retrieving remote file/dir info failed. Target is not responding.");
        // Only a missing reply yields 4. A command error or stat 2 leaves result at 1.
        result = RES_CONN_ERROR;
    }
    
    return result;
}
/**
 * Prepare calculation of csum checksum of a file
 * @param remoteFile name or filename on remote node
 * @return 0 for success,
 *         1 for remote command failed or general filehandling not implemented in remote side,
 *         4 for other node not responding.
 */
private int targetFhPrepareCsumCalc(IpacsTransmissionControlLayer ipacsTcl, String remoteFile) {
    byte buff[];
    byte destBuff[];
    int stat;
    int tmp;
    int result = RES_ERROR;
    int dataLength;
    
    destBuff = new byte[16416];
    
    // Remote names are cut to their first 48 characters, so two longer names that share that
    // prefix address the same remote file.
    if( remoteFile.length() > 48) {
        remoteFile = remoteFile.substring(0, 48);
    }
    
    log(1,"targetFhPrepareCsumCalc(): Preparing csum calculation for remote file: " +
                remoteFile);
    
    // Prepare message
    destBuff[0] = 3;
    // packRecordString returns the number of bytes it wrote, which advances dataLength past the
    // name record.
    dataLength = 1; // First byte for FS sub command
    
    // Set file name in data + PC file system mode    
    dataLength += IpacsProtocolRoutines.packRecordString(121, remoteFile, destBuff, dataLength, true);

    // The mode byte comes after the name record and is counted in the message length.
    destBuff[dataLength++] = 0; // PC file system mode.
    
    stat = ipacsTcl.commTargetBuff(71, dataLength, destBuff, 243, 242, 0, 1000,
                     4, 1);
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(1, 
                "targetFhPrepareCsumCalc(): Successfully initialized csum calc for remote file: " +
                remoteFile);
            result = RES_OK;
        } else {
            log(0, 
                "targetFhPrepareCsumCalc(): Initializing remote csum calculation failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhPrepareCsumCalc(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhPrepareCsumCalc(): Initializing remote csum calculation failed. Target is not responding.");
        result = RES_CONN_ERROR;
    }
    
    return result;
}
/**
 * Check status of csum checksum calculation and retrieve csum from remote side.<br>
 * After this call csumCalcStatus holds the calculation status reported by the target
 * and csum32Target the reported checksum.<br>
 * 
 * @return 0 for success,
 *         1 for remote command failed or general filehandling not implemented in remote side,
 *         4 for other node not responding.
 */
private int targetFhCheckCsumCalc(IpacsTransmissionControlLayer ipacsTcl, reInt csumCalcStatus, reInt csum32Target ) {
    byte buff[];
    byte destBuff[];
    int stat;
    int tmp;
    int result = RES_ERROR;
    
    destBuff = new byte[16416];
    
    log(1,"targetFhCheckCsumCalc(): Checking csum calculation status for remote node.");
    // Prepare message
    destBuff[0] = 4;

    // The message is just sub command 4, so the payload length is 1.
    stat = ipacsTcl.commTargetBuff(71, 1, destBuff, 243, 242, 0, 1000,
                     4, 1);
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(2, 
                "targetFhCheckCsumCalc(): Successfully checked csum calculation status for remote node.");
            // The reply holds the calculation status at byte 14 and a 4-byte checksum at bytes
            // 15..18. Both holders are written only when the command status is 0.
            csumCalcStatus.data = IpacsProtocolRoutines.btoi(buff[14]);
            csum32Target.data = IpacsProtocolRoutines.btoiBuff(buff, 15, 4);
            log(1, "targetFhCheckCsumCalc(): Target csum: " + csum32Target.data);
            result = RES_OK;
        } else {
            log(0, 
                "targetFhCheckCsumCalc(): Checking remote node csum calculation failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhCheckCsumCalc(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhCheckCsumCalc(): Checking remote node csum calculation failed. Target is not responding.");
        result = RES_CONN_ERROR;
    }
    
    return result;
}
/**
  * Open or create given file with given filename.
  * @param mode open/create mode sent to the target.
  *
  * @return 0 for success,
  *         1 for command failed,
  *         4 for other node not responding.
  */
private int targetFhOpenFile(IpacsTransmissionControlLayer ipacsTcl, String remoteFile, int mode ) {
    byte[] destBuff;
    byte[] buff;
    int stat;
    int tmp;
    int dataLength;
    int result = RES_ERROR;
    
    destBuff = new byte[16416];
    
    if( remoteFile.length() > 48) {
        remoteFile = remoteFile.substring(0, 48);
    }
    
    log(1,"targetFhOpenFile(): Opening/creating remote file: " +
                remoteFile);
    // Prepare message
    destBuff[0] = 15;
    
    // Set mode
    destBuff[1] = (byte)(mode & 0xff);

    // The name record starts after the sub command and mode bytes, so packing begins at offset 2
    // here instead of 1.
    dataLength  = 2; // Sub command and mode bytes

    // Set file name in data + PC file system mode
    dataLength += IpacsProtocolRoutines.packRecordString(121, remoteFile, destBuff, dataLength, true);

    destBuff[dataLength++] = 0; // PC file system mode

    stat = ipacsTcl.commTargetBuff(71, dataLength, destBuff, 243, 242, 0, 1000,
                     4, 1);
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(1, 
                "targetFhOpenFile(): Successfully opened/created remote file: " +
                remoteFile);
            result = RES_OK;
        } else {
            log(0, 
                "targetFhOpenFile(): Opening/creating remote file: " +
                remoteFile + " failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhOpenFile(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhOpenFile(): Opening/creating remote file failed. Target is not responding.");
        result = RES_CONN_ERROR;
    }

    return result;
}

/**
 * Write a number of bytes to the specified address
 * @param address to write in destination file
 * @param writeLength write this many bytes to dest. file
 * @param srcBuff buffer holding data
 * @param offset offset in srcBuff of the first byte to write
 * @param resends if 0, no resends, 1 max one resend, etc.
 * @return 0 for success,
  *         1 for command failed,
  *         4 for other node not responding.
  */
private int targetFhWriteFile(IpacsTransmissionControlLayer ipacsTcl, int address, int writeLength,
                             byte[] srcBuff, int offset, int resends) {
    byte[] buff;
    byte[] destBuff;
    int i;
    int stat;
    int tmp;
    int result = RES_ERROR;
    int dataLength;
    
    destBuff = new byte[16416];    
    
    log(1,
        "targetFhWriteFile(): Writing data to remote file at address: " +
        address + " Write length: " + writeLength + " Buffer offset: " + offset +
        " Data[0]: " + IpacsProtocolRoutines.btoi(srcBuff[offset]));
    
    // An oversized write is refused before anything is sent and returns 1, so callers must split
    // data into chunks no larger than getMaxDataRWsize().
    if( writeLength > ipacsTcl.getMaxDataRWsize() ) {
        log(0,
            "targetFhWriteFile(): Attempt writing more data (" +
            writeLength + ") than buffer can handle (" +
            ipacsTcl.getMaxDataRWsize() + "). Bailing out.");
        return result;
    }
    
    // Prepare message
    destBuff[0] = 16;
    // Address (4 bytes) and write length (2 bytes) precede the data
    IpacsProtocolRoutines.itobBuff(destBuff, 1, address, 4);
    // Message layout: byte 0 is the sub command, bytes 1..4 the address, bytes 5..6 the length,
    // and data from byte 7 on. For example, writeLength 100 gives dataLength 107.
    IpacsProtocolRoutines.itobBuff(destBuff, 5, writeLength, 2);
    
    // srcBuff must hold at least offset + writeLength bytes, or the copy throws
    // ArrayIndexOutOfBoundsException.
    for( i=0; i < writeLength; i++ ) {
        destBuff[7+i] = srcBuff[offset + i];
    }
    dataLength = 7 + writeLength;
    
    // Unlike the other file commands, this passes 3000 instead of 1000 and the caller's resends
    // instead of a fixed 4.
    stat = ipacsTcl.commTargetBuff(71, dataLength, destBuff,
                                 243, 242, 0, 3000,
                                 resends, 1);
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(1, 
                "targetFhWriteFile(): Successfully wrote data to file on remote node.");
            result = RES_OK;
        } else {
            log(0,
                "targetFhWriteFile(): Writing file on remote node failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhWriteFile(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhWriteFile(): Writing file on remote node failed. Target is not responding.");
        result = RES_CONN_ERROR;
    }
    
    return result;
}
/**
  * Close file
  * @return 0 for success (also if the file was not open),
  *         1 for command failed,
  *         4 for other node not responding.
  */
private int targetFhCloseFile(IpacsTransmissionControlLayer ipacsTcl) {
    byte[] buff;
    byte[] destBuff;
    int stat;
    int tmp;
    int result = RES_ERROR;
    
    destBuff = new byte[16416];
    log(1,"targetFhCloseFile(): Closing file on remote node.");
    
    // Prepare message
    destBuff[0] = 18;
    stat = ipacsTcl.commTargetBuff(71, 1, destBuff, 243, 242, 0, 1000,
                     4, 1);
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(1, 
                "targetFhCloseFile(): Successfully closed file on remote node.");
            result = RES_OK;
        } else if ( tmp == 21) {
            log(1, 
                "targetFhCloseFile(): Tried to close file on remote node but file was not open. Disregarding this as an error.");
            result = RES_OK;
        }  else {
            log(0, 
                "targetFhCloseFile(): Closing file on remote node failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhCloseFile(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhCloseFile(): Closing file on remote node failed. Target is not responding.");
        result = RES_CONN_ERROR;
    }

    return result;
}
/**
  * Unpack remote archive file
  *
  * @param remoteFile, name of archive
  * @return 0 for success,
  *         1 for general target error,
  *         4 for other node not responding.
  */
private int targetFhUnpackFile(IpacsTransmissionControlLayer ipacsTcl, String remoteFile) {
    byte[] buff;
    byte[] destBuff;
    int stat;
    int tmp;
    int result = RES_ERROR;
    int dataLength;
    
    destBuff = new byte[16416];
    
    if( remoteFile.length() > 48) {
        remoteFile = remoteFile.substring(0, 48);
    }
    
    log(1,"targetFhUnpackFile(): Unpacking remote file: " +
        remoteFile);
    // Prepare message
    destBuff[0] = 7;
    
    dataLength  = 1; // First byte for FS sub command

    // Set file name in data + PC file system mode
    dataLength += IpacsProtocolRoutines.packRecordString(121, remoteFile, destBuff, dataLength, true);

    destBuff[dataLength++] = 0; // PC file system mode

    stat = ipacsTcl.commTargetBuff(71, dataLength, destBuff, 243, 242, 0, 1000,
                     4, 1);
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(1, 
                "targetFhUnpackFile(): Successfully unpacked remote file: " +
                remoteFile);
            result = RES_OK;
        } else {
            log(0, 
                "targetFhUnpackFile(): Unpacking remote file: " +
                remoteFile + " failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhUnpackFile(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhUnpackFile(): Unpacking remote file failed. Target is not responding.");
        result = RES_CONN_ERROR;
    }
    
    return result;
}

/**
  * Erase remote file with given name
  *
  * @param remoteFile, name of target file
  * @return 0 for success,
  *         1 for command failed,
  *         4 for other node not responding,
  *         7 for file did not exist.
  */
private int targetFhEraseFile(IpacsTransmissionControlLayer ipacsTcl, String remoteFile) {
    byte[] buff;
    byte[] destBuff;
    int stat;
    int tmp;
    int result = RES_ERROR;
    int dataLength;
    
    destBuff = new byte[16416];
    
    if( remoteFile.length() > 48) {
        remoteFile = remoteFile.substring(0, 48);
    }
    
    log(1,"targetFhEraseFile(): Erasing remote file: " +
        remoteFile);
    // Prepare message
    destBuff[0] = 5;
    
    dataLength  = 1; // First byte for FS sub command
    
    // Set file name in data + PC file system mode
    dataLength += IpacsProtocolRoutines.packRecordString(121, remoteFile, destBuff, dataLength, true);
    
    destBuff[dataLength++] = 0; // PC file system mode
    
    stat = ipacsTcl.commTargetBuff(71, dataLength, destBuff, 243, 242, 0, 1000,
                     4, 1);
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            log(1, 
                "targetFhEraseFile(): Successfully erase remote file: " +
                remoteFile);
            result = RES_OK;
        } else if ( tmp == 10) {
            log(0, 
                "targetFhEraseFile(): file targeted for erase didn't exist: " + remoteFile );
            result = RES_INVALID_PARAM;
        } else {
            log(0, 
                "targetFhEraseFile(): Erasing remote file: " +
                remoteFile + " failed. Error code: " +
                tmp + ". Bailing out.");
        }
    } else if (stat == 2) {
        log(0, "targetFhEraseFile(): General file handling not implemented in remote node. Bailing out.");
    } else {
        log(0, "targetFhEraseFile(): Erasing remote file failed. Target is not responding.");
        result = RES_CONN_ERROR;
    }
    
    return result;
}
/**
  * Send Session control record to target
  * @param param,    parameter to modify
  * @param value,    value to assign parameter with.
  * @return 0 for success,
  *         1 for general target error,
  *         2 for command not implemented, legacy node,
  *         4 for other node not responding,
  *         6 for parameter not implemented,
  *         7 for value not implemented.
  */
private int targetSessionControl(IpacsTransmissionControlLayer ipacsTcl, int param, int value) {
    int  stat;
    int  tmp;
    int  result = RES_ERROR;
    byte destBuff[];
    byte buff[];
    
    // Session control carries only the parameter and value bytes under command 14.
    destBuff= new byte[2];
    
    log(2, "targetSessionControl(): Setting parameter: " + param + 
                              " to value: " + value);
    
    // param and value are each cut to their low 8 bits.
    destBuff[0] = (byte)param;
    destBuff[1] = (byte)value;
    stat = ipacsTcl.commTargetBuff(14, 2, destBuff, 243, 242, 0, 1000,
                     4, 1);
    
    if (stat == 1) {
        // Response received
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
            // Target status 0, 1 and 2 map to results 0, 6 and 7. Any other non-zero status is
            // reported as general failure 1.
            if( tmp == 0x00 ) {
                // Value assigned
                result = RES_OK;
            } else if (tmp == 1 ) {
                result = RES_INVALID_TYPE; // parameter not implemented
            } else if (tmp == 2 ) {
                result = RES_INVALID_PARAM; // value not implemented
            } else {
                result = RES_ERROR; // general fail
            }
            if( tmp != 0 ) {
                log(1, "targetSessionControl(): Setting parameter: " + param + 
                " to value: " + value + " failed. Error status: " + tmp);
            }
    } else if (stat == 2) {
        // Destination is legacy node
        log(0, "targetSessionControl(): Session control command not implemented in target. Target is legacy node.");
        result = RES_NOT_IMPL;
    } else {
        // No or incorrect response from target
        log(0, "targetSessionControl(): Session set up failed. No or incorrect response from target.");
        result = RES_CONN_ERROR;
    }
    return result;
}
/**
  * Send LOGON record to target
  * @param password, password to log on with (at most 12 characters are sent)
  * @param authLevel level to log in to.
  * @return 0 as usual for success,
  *         2 for fail, no support for logon in target,
  *         3 for authentication failed, incorrect password,
  *         4 for Other node not responding.
  */
private int authLogon(IpacsTransmissionControlLayer ipacsTcl, String password, int authLevel)  {
    int  stat;
    int  tmp;
    int  i;
    char c;
    int  result = RES_ERROR;
    byte destBuff[];
    byte buff[];
    
    destBuff= new byte[16416];
    
    // At most 12 characters are sent, and each char is cast to a byte, so only its low 8 bits
    // reach the target.
    tmp = password.length();
    if( tmp > 12 ) tmp = 12; // 12 bytes + 1 0-terminator = 13 bytes max
    
    for( i=0; i < tmp; i++ ) {
        c = password.charAt(i);
        destBuff[i]= (byte)c;
    }
    // The message is always 13 bytes, with the auth level fixed at byte 12 whatever the password
    // length. Unused bytes in between stay 0 from the array allocation.
    destBuff[i] = 0; // 0-terminator
    destBuff[12]=(byte)authLevel;
    stat = ipacsTcl.commTargetBuff(13, 13, destBuff, 243, 242, 0, 1000,
        4, 1);
    if (stat == 1) {
        // Response received
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        // Any non-zero status is reported as 3, not only a wrong password.
        if( tmp == 0x00 ) {
            // Logged on to current authorization level
            log(2, "authLogon(): Successfully logged on to target on channel: " +
                                      ipacsTcl.getChannel() + " at level: " + authLevel);
            result = RES_OK;
        } else {
            log(0, "authLogon(): Logon to target failed. Incorrect password.");
            result = RES_NOT_LGD_ON;
        }
    } else if (stat == 2) {
        // Destination is legacy node
        log(0, "authLogon(): Logon to target failed. Other node is legacy node.");
        result = RES_NOT_IMPL;
    } else {
        // No or incorrect response from target
        log(0, "authLogon(): Logon to target failed. Target is not responding.");
        result = RES_CONN_ERROR;
    }
    return result;
}
/**
 * Sends boot control command to target:<br>
 *  subCmd - 0 - get default and actual boot area flags into status[0] and status[1]
 *           3 - get power-up status into status[0]
 * @return 0 for success,
 *         1 for command failed,
 *         2 for command not implemented (target is legacy node),
 *         4 for other node not responding,
 *         6 for sub command not supported by target.
 */
private int bootControl(IpacsTransmissionControlLayer ipacsTcl, int subCmd, int value, int status[]) {
    byte[] destBuff;
    byte[] buff;
    int stat;
    int tmp;
    int result = RES_ERROR;
    
    destBuff = new byte[16416];
    
    // Prepare message
    destBuff[0] = (byte)subCmd;
    // Byte 0 is the sub command, byte 1 is always 1, and byte 2 carries value.
    destBuff[1] = 1;
    destBuff[2] = (byte)value;
    
    stat = ipacsTcl.commTargetBuff(70, 3, destBuff, 243, 242, 0, 1000,
    4, 1);
    
    if (stat == 1) {
        buff = ipacsTcl.getMasterRxBuffer();
        tmp = IpacsProtocolRoutines.btoi(buff[13]);
        if( tmp == 0 ) {
            result = RES_OK;
            log(1, "bootControl(): Boot control command:" + subCmd +
                                      " executed successfully.");
            // get specific log msg and response data
            if( subCmd == 0 ) {
                String bootInfo;
                int tmp2;
                
                // Only bit 0 of each flag byte is shown in the log, but status receives the whole
                // bytes. For sub command 0, status must have room for at least 2 entries.
                tmp2 = IpacsProtocolRoutines.btoi(buff[14]) & 1;
                bootInfo ="Default boot area flag: " + tmp2 + " (0 = area 2, 1 = area 1)";
                tmp2 = IpacsProtocolRoutines.btoi(buff[15]) & 1;
                       
                bootInfo += " Actual boot area flag: " + tmp2 +
                " (0 = area 2, 1 = area 1)";
                log(0, "bootControl(): Received boot option info: " + bootInfo);
                if( status.length > 1 ) {
                    status[0] = IpacsProtocolRoutines.btoi(buff[14]);
                    status[1] = IpacsProtocolRoutines.btoi(buff[15]);
                } else {
                    log(0, "bootControl(): Error - not enough space to store result codes.");
                    result = RES_ERROR;
                }
            } else if ( subCmd == 3) {
                int tmp2;
                
                tmp2 = IpacsProtocolRoutines.btoi( buff[14]);
                log(1, "bootControl(): Received power up status: " + tmp2);
                // For sub command 3, status needs at least one entry. Any other sub command reads
                // no reply data and leaves status untouched.
                if( status.length > 0 ) {
                    status[0] = tmp2;
                } else {
                    log(0, "bootControl(): Error - not enough space to store result code.");
                    result = RES_ERROR;
                }
            }
            result = RES_OK;
        } else if( tmp == 2 ) {
            log(0, "bootControl(): Boot control command failed. Target does not support supplied sub command: " +
                         subCmd);
                         // Target status 2 means the sub command itself is unsupported, which is
                         // reported as 6. Other non-zero codes stay at 1.
                         result = RES_INVALID_TYPE;
        } else {
            log(0, "bootControl(): Boot control command failed. Error code: " + tmp);
        }
    } else if (stat == 2) {
        // Destination is legacy node
        log(0, "bootControl(): Boot control command failed. Other node is legacy node.");
        result = RES_NOT_IMPL;
    } else {
        // No or incorrect response from target
        log(0, "bootControl(): Boot control command failed. Target is not responding.");
        result = RES_CONN_ERROR;
    }
    return result;
}

    /**
     * startMode true starts a calculation (sub-command 1), false polls its status (sub-command 2).
     * On success the first 5 reply data bytes are copied into dBuff, which must hold at least 5
     * bytes.
     */
    private int targetCsumCalc(IpacsTransmissionControlLayer ipacsTcl, int startAddress, int blockSize, byte[] dBuff, boolean startMode) {
        int result = RES_ERROR;
        byte[] data = new byte[10];

        if (startMode) {
            log(4, "targetCsumCalc(): Initalizing for checksum calculation in remote node. Start address: " + startAddress + ". Block size: " + blockSize);
        } else {
            log(4, "targetCsumCalc(): Requesting checksum calculation status from remote node.");
        }

        data[0] = 4;
        if (startMode) {
            data[1] = 1;
        } else {
            data[1] = 2;
        }
        // Bytes 2 to 5 carry the start address and bytes 6 to 9 the block size.
        IpacsProtocolRoutines.itobBuff(data, 2, startAddress, 4);
        IpacsProtocolRoutines.itobBuff(data, 6, blockSize, 4);

        int stat = ipacsTcl.commTargetBuff(66, 10, data, 243, 242, 0, 1000, 4, 1);
        if (stat == 1) {
            byte[] buff = ipacsTcl.getMasterRxBuffer();
            // Reply byte 13 is the target's status and data starts at byte 14, as in the other
            // replies here.
            int tmp = IpacsProtocolRoutines.btoi(buff[13]);
            if (tmp == 0) {
                if (dBuff.length >= 5) {
                    if (!startMode) {
                        log(4, "targetCsumCalc(): Checksum calculation status: " + IpacsProtocolRoutines.btoi(buff[14]));
                    }
                    for (int i = 0; i < 5; i++) {
                        dBuff[i] = buff[14 + i];
                    }
                    result = RES_OK;
                } else {
                    log(0, "targetCsumCalc(): Insufficient destination buffer size: " + dBuff.length);
                    result = RES_ERROR;
                }
            } else {
                log(1, "targetCsumCalc(): Operation failed. Error status: " + tmp);
                result = RES_ERROR;
            }
        } else {
            if (stat == 2) {
                log(0, "targetCsumCalc(): Csum calc command not implemented in target. Target is legacy node.");
                result = RES_NOT_IMPL;
            } else {
                log(0, "targetCsumCalc(): Csum calc operation failed. No or incorrect response from target.");
                result = RES_CONN_ERROR;
            }
        }
        return result;
    }

    private int readConfigInfo(IpacsTransmissionControlLayer ipacsTcl, int memArea, byte[] dBuff) {
        int result = RES_ERROR;
        int timeout;

        // Area 11 gets a 5 s timeout, all other areas 1 s.
        if (memArea == 11) {
            timeout = 5000;
        } else {
            timeout = 1000;
        }

        int stat = ipacsTcl.commTarget(60, 1, memArea, 0, 0, 243, 242, 0, timeout, 4, 1);
        if (stat == 1) {
            byte[] buff = ipacsTcl.getMasterRxBuffer();
            int tmp = IpacsProtocolRoutines.btoi(buff[13]);
            if (tmp == 0) {
                if (dBuff.length >= 5) {
                    for (int i = 0; i < 5; i++) {
                        dBuff[i] = buff[14 + i];
                    }
                    result = RES_OK;
                } else {
                    log(0, "readConfigInfo(): Insufficient destination buffer size: " + dBuff.length);
                    result = RES_ERROR;
                }
            } else {
                // Target status 1 is reported as 2, like a legacy node; any other nonzero status
                // leaves the result at 1.
                if (tmp == 1) {
                    log(0, "readConfigInfo(): Unsupported info request type. Node is probably legacy node, bailing out.");
                    result = RES_NOT_IMPL;
                } else {
                    log(0, "readConfigInfo(): Config info request failed. Error code: " + tmp);
                }
            }
        } else {
            if (stat == 2) {
                log(0, "readConfigInfo(): Config info request failed. Other node is legacy node.");
                result = RES_NOT_IMPL;
            } else {
                log(0, "readConfigInfo(): Config info request failed. Target is not responding.");
                result = RES_CONN_ERROR;
            }
        }
        return result;
    }

    /**
     * Splits the read into blocks of at most getMaxDataRWsize bytes; destBuff must hold readLength
     * bytes. A zero readLength still sends one zero-length read.
     */
    private int targetReadMem(IpacsTransmissionControlLayer ipacsTcl, int area, int startAddress, int readLength, byte[] destBuff) {
        int result = RES_ERROR;
        boolean done = false;
        int address = startAddress;
        int readSize;
        int stat;

        while (!done && sessionRunning) {
            readSize = ipacsTcl.getMaxDataRWsize();
            if (readSize > readLength) {
                readSize = readLength;
            }
            // Each block lands at the same distance from the start of destBuff as its address is
            // from startAddress.
            stat = targetReadMemBlock(ipacsTcl, area, address, readSize, destBuff, address - startAddress);
            if (stat == 0) {
                address += readSize;
                readLength = readLength - readSize;
                if (readLength == 0) {
                    done = true;
                    result = RES_OK;
                }
            } else {
                result = stat;
                done = true;
            }
        }
        //Check control variable
        if (!sessionRunning) {
            result = RES_ERROR;
        }
        return result;
    }

    private int targetReadMemBlock(IpacsTransmissionControlLayer ipacsTcl, int area, int address, int readLength, byte[] destBuff, int offset) {
        int result = RES_ERROR;
        byte[] data = new byte[16416];
        int dataLength;
        int stat;
        int tmp;

        log(2, "targetReadMemBlock(): Reading data block from area: " + area + " at address: " + address + " Read length: " + readLength + " Buffer offset: " + offset);
        if (readLength > ipacsTcl.getMaxDataRWsize()) {
            log(0, "targetReadMemBlock(): Attempt reading more data (" + readLength + ") than buffer can handle (" + ipacsTcl.getMaxDataRWsize() + "). Bailing out.");
        } else {
            // Request layout: area, 4-byte address, 2-byte length, four zero bytes.
            data[0] = (byte) area;
            IpacsProtocolRoutines.itobBuff(data, 1, address, 4);
            IpacsProtocolRoutines.itobBuff(data, 5, readLength, 2);
            data[7] = 0;
            data[8] = 0;
            data[9] = 0;
            data[10] = 0;
            dataLength = 11;
            stat = ipacsTcl.commTargetBuff(61, dataLength, data, 243, 242, 241, 3000, 4, 1);

            if (stat == 1) {

                byte[] buff = ipacsTcl.getMasterRxBuffer();

                tmp = IpacsProtocolRoutines.btoi(buff[13]);
                if (tmp == 0) {
                    // destBuff must hold offset + readLength bytes.
                    for (int i = 0; i < readLength; i++) {
                        destBuff[offset + i] = buff[14 + i];
                    }
                    result = RES_OK;
                } else {
                    log(0, "targetReadMemBlock(): Read operation failed. Error stat: " + tmp + ". Error info: " + IpacsProtocolRoutines.btoi(buff[14]));
                }
            } else {
                //Bad status
                if (stat == 2) {
                    result = RES_NOT_IMPL;
                    log(0, "targetReadMemBlock(): Read operation failed. Other node is legacy node.");
                } else {
                    if (stat == 3) {
                        result = RES_NOT_LGD_ON;
                        log(0, "targetReadMemBlock(): Read operation failed. Not logged on.");
                    } else {
                        result = RES_CONN_ERROR;
                        log(0, "targetReadMemBlock(): Read operation failed. Target is not responding.");
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only areas 1, 2 and 4 are accepted. ffAddr is written only on success and keeps its old
     * value otherwise.
     */
    private int targetCalcFFMemArea(IpacsTransmissionControlLayer ipacsTcl, int area, int address, int memSize, reInt ffAddr) {
        int result = RES_ERROR;
        int dataLength;
        int stat;
        int tmp;
        byte[] data = new byte[16416];

        log(2, "targetCalcFFMemArea(): Calculating FF for area: " + area + " at address: " + address + " memory size: " + memSize + " in remote node.");

        if ((area != 1) && (area != 2) && (area != 4)) {
            log(0, "targetCalcFFMemArea(): Invalid area for FF calc: " + area + ". Bailing out.");
        } else {
            data[0] = (byte) area;
            IpacsProtocolRoutines.itobBuff(data, 1, address, 4);
            IpacsProtocolRoutines.itobBuff(data, 5, memSize, 4);

            dataLength = 9;
            // Allows 10 s, the longest timeout in this class, for the calculation over memSize
            // bytes.
            stat = ipacsTcl.commTargetBuff(68, dataLength, data, 243, 242, 241, 10000, 4, 1);
            if (stat == 1) {
                byte[] buff = ipacsTcl.getMasterRxBuffer();
                tmp = IpacsProtocolRoutines.btoi(buff[13]);
                if (tmp == 0) {
                    tmp = IpacsProtocolRoutines.btoiBuff(buff, 14, 4);
                    ffAddr.data = tmp;
                    log(1, "targetCalcFFMemArea(): FF calc operation succeeded. Last non FF address for area: " + area + " in target is: " + tmp);
                    result = RES_OK;
                } else {
                    log(0, "targetCalcFFMemArea(): FF calc operation failed. Error stat: " + tmp + ". Error info: " + IpacsProtocolRoutines.btoi(buff[14]));
                }
            } else {
                //Bad status
                if (stat == 2) {
                    result = RES_NOT_IMPL;
                    log(0, "targetCalcFFMemArea(): FF calc operation failed. Other node is legacy node.");
                } else {
                    if (stat == 3) {
                        result = RES_NOT_LGD_ON;
                        log(0, "targetCalcFFMemArea(): FF calc operation failed. Not logged on.");
                    } else {
                        result = RES_CONN_ERROR;
                        log(0, "targetCalcFFMemArea(): FF calc operation failed. Target is not responding.");
                    }
                }
            }
        }
        return result;
    }

    /**
     * EE area without erase or FF elimination; postConfig false adds flag 16 to wrFlags1.
     */
    private int targetWriteEENoPostConfig(IpacsTransmissionControlLayer ipacsTcl, int startAddress, int writeLength, byte[] srcBuff, int offset, boolean allowMfgWrites) {
        int result;

        result = targetWriteMemBlocks(ipacsTcl, 1, startAddress, writeLength, srcBuff, offset, 0, false, false, allowMfgWrites);
        return result;
    }

    private int targetWriteEE(IpacsTransmissionControlLayer ipacsTcl, int startAddress, int writeLength, byte[] srcBuff, int offset) {
        int result;

        result = targetWriteMemBlocks(ipacsTcl, 1, startAddress, writeLength, srcBuff, offset, 0, false, true, false);
        return result;
    }

    private int targetWriteMfgEE(IpacsTransmissionControlLayer ipacsTcl, int startAddress, int writeLength, byte[] srcBuff, int offset) {
        int result;

        result = targetWriteMemBlocks(ipacsTcl, 1, startAddress, writeLength, srcBuff, offset, 0, false, true, true);
        return result;
    }

    /**
     * Only areas 2 and 4 are written as flash; sectorEraseSize must be above 0 or no block is
     * sent.
     */
    private int targetWriteFlash(IpacsTransmissionControlLayer ipacsTcl, int area, int startAddress, int writeLength, byte[] srcBuff, int offset, int sectorEraseSize, boolean useFFElimination) {
        int result = RES_ERROR;

        if ((area != 2) && (area != 4)) {
            log(0, "targetWriteFlash(): Unsupported memory area requested: " + area + ". Bailing out.");
        } else {
            result = targetWriteMemBlocks(ipacsTcl, area, startAddress, writeLength, srcBuff, offset, sectorEraseSize, useFFElimination, false, false);
        }

        return result;
    }

    private int targetWriteMemBlocks(IpacsTransmissionControlLayer ipacsTcl, int area, int startAddress, int writeLength, byte[] srcBuff, int offset, int sectorEraseSize, boolean useFFElimination, boolean postConfig, boolean allowMfgWrites) {
        int result = RES_ERROR;
        int stat;
        boolean done = false;
        int address = startAddress;
        int writeSize;
        int wrFlags1;
        int wrFlags2;
        int writeSizeFlash;
        // stopAddress is fixed from the original length; writeLength is counted down below.
        int stopAddress = startAddress + writeLength;

        if ((area != 1)
                && (area != 2)
                && (area != 4)) {
            log(0, "targetWriteMemBlocks(): Unsupported memory area requested: " + area + ". Bailing out.");
        } else {

            // wrFlags1 starts at 5, adds 2 for manufacturing writes and 16 when post-config is not
            // wanted. It is rebuilt each pass with the same result.
            while (!done && sessionRunning) {
                wrFlags1 = 5;
                if (allowMfgWrites) {
                    wrFlags1 = wrFlags1 | 2;
                }
                if (!postConfig) {
                    wrFlags1 = wrFlags1 | 16;
                }
                wrFlags2 = 0;
                writeSize = ipacsTcl.getMaxDataRWsize();
                log(3, "targetWriteMemBlocks(): Initial writeSize for current resource profile: " + writeSize);

                if ((area == 2) || (area == 4)) {
                    // For flash the chunk is cut so it never crosses a sector boundary, which
                    // assumes sectorEraseSize is a power of two. Example: sector 4096, address
                    // 7936, 7936 & 4095 = 3840, so at most 4096 - 3840 = 256 bytes go in this
                    // chunk. Every later chunk then starts sector aligned and gets the erase flag
                    // below. A zero sector size gives a meaningless value here, but the check
                    // further down ends the loop before anything is sent.
                    writeSizeFlash = sectorEraseSize - (address & (sectorEraseSize - 1));
                    if (writeSize > writeSizeFlash) {
                        writeSize = writeSizeFlash;
                        log(1, "targetWriteMemBlocks(): Attempt writing more than needed for getting to the sector boundary. Limiting writeSize to: " + writeSize);
                    }
                }
                if (writeSize > writeLength) {
                    writeSize = writeLength;
                    log(3, "targetWriteMemBlocks(): Attempt writing more than requested. Limiting writeSize to: " + writeSize);
                }

                if ((area == 2) || (area == 4)) {
                    // The first flash chunk carries flag 8 and the last carries flag 16; a write
                    // that fits in one chunk carries both. With writeLength 0 the single empty
                    // block still carries both flags.
                    if (address == startAddress) {
                        log(2, "targetWriteMemBlocks(): Disabling config memory write protection at address: " + address);
                        wrFlags2 = wrFlags2 | 8;
                    }
                    if (address + writeSize >= stopAddress) {
                        log(2, "targetWriteMemBlocks(): Enabling config memory write protection at address: " + address + " writeSize: " + writeSize);
                        wrFlags2 = wrFlags2 | 16;
                    }
                    if (sectorEraseSize > 0) {
                        // Erase is requested only when the chunk starts on a sector boundary, so a
                        // write starting mid-sector does not erase that first sector.
                        if (address % sectorEraseSize == 0) {
                            log(2, "targetWriteMemBlocks(): Erasing at address: " + address);
                            wrFlags2 = wrFlags2 | 3;
                        }
                    } else {
                        log(0, "targetWriteMemBlocks(): Error: No sector erase size supplied for associated config memory device. Bailing out!");
                        done = true;
                    }
                }

                if (!done) {
                    // The source offset follows the target address, so srcBuff must hold offset +
                    // writeLength bytes.
                    stat = targetWriteMemBlock(ipacsTcl, area, wrFlags1, wrFlags2, address, writeSize, srcBuff, address - startAddress + offset, useFFElimination, 4);
                    if (stat == 0) {
                        address += writeSize;
                        writeLength = writeLength - writeSize;
                        if (writeLength == 0) {
                            done = true;
                            result = RES_OK;
                        }
                    } else {
                        result = stat;
                        done = true;
                    }
                }
            }
        }

        //Check control variable
        if (!sessionRunning) {
            result = RES_ERROR;
        }
        return result;
    }

    private int targetWriteMemBlock(IpacsTransmissionControlLayer ipacsTcl, int area, int wrFlags1, int wrFlags2, int address, int writeLength, byte[] srcBuff, int offset, boolean useFFElimination, int resends) {
        int result = RES_ERROR;
        byte[] data = new byte[16416];
        int i;
        int dataLength;
        int stat;
        int tmp;
        int errAddr;
        int bytesToWrite;

        // srcBuff must have an element at offset even when writeLength is 0, because this log line
        // reads it.
        log(2, "targetWriteMemBlock(): Writing data block to area: " + area + " at address: " + address
                + " Write length: " + writeLength + " Buffer offset: " + offset + " wrFlags1: " + wrFlags1 + " wrFlags2: " + wrFlags2
                + " Data[0]: " + IpacsProtocolRoutines.btoi(srcBuff[offset]));

        if (useFFElimination && ((area == 2) || (area == 4))) {
            //Do a FF elimination
            bytesToWrite = writeLength;

            // Only trailing 0xFF bytes are dropped, since the write covers one contiguous range
            // from the start address. This relies on the target already holding 0xFF there.
            // Example: a 256-byte block ending in 40 bytes of 0xFF sends 216 bytes. An all-0xFF
            // block shrinks to length 0.
            i = offset + writeLength - 1;
            while ((writeLength > 0) && ((IpacsProtocolRoutines.btoi(srcBuff[i])) == 255)) {
                writeLength--;
                i--;
            }
            tmp = bytesToWrite - writeLength;
            if (tmp > 0) {
                log(3, "targetWriteMemBlock(): FF elimination: " + tmp + " bytes. Bytes left to write: " + writeLength + " Buffer base address: " + offset + " target base address: " + address);
            }
        }

        // The size check runs after FF elimination, so it applies to the trimmed length.
        if (writeLength <= ipacsTcl.getMaxDataRWsize()) {

            // Request header is 16 bytes: area, 4-byte address, 2-byte length, wrFlags1 at 7,
            // wrFlags2 at 8, zeros in 9 to 15, then the data from offset 16.
            data[0] = (byte) area;
            IpacsProtocolRoutines.itobBuff(data, 1, address, 4);
            IpacsProtocolRoutines.itobBuff(data, 5, writeLength, 2);

            // wrFlags1 is sent as 0 when there is no data, so an empty block carries only the
            // wrFlags2 commands.
            if (writeLength == 0) {
                data[7] = 0;
            } else {
                data[7] = (byte) wrFlags1;
            }
            data[8] = (byte) wrFlags2;
            data[9] = 0;
            data[10] = 0;
            data[11] = 0;
            data[12] = 0;
            data[13] = 0;
            data[14] = 0;
            data[15] = 0;

            for (i = 0; i < writeLength; i++) {
                data[16 + i] = srcBuff[offset + i];
            }
            //Calculate temp data area length
            dataLength = 16 + writeLength;

            // A zero-length block is still sent when wrFlags2 holds an erase or protection bit
            // among its low five bits; otherwise nothing is sent and the block counts as written.
            if ((writeLength > 0) || ((wrFlags2 & 31) > 0)) {

                if (writeLength == 0) {
                    log(4, "targetWriteMemBlock(): Nothing to write but erase/protection command: " + wrFlags2
                            + ". Sending empty write at target address: " + address);
                }
                stat = ipacsTcl.commTargetBuff(62, dataLength, data, 243, 242, 241, 3000, resends, 1);
                if (stat == 1) {
                    byte[] buff = ipacsTcl.getMasterRxBuffer();
                    tmp = IpacsProtocolRoutines.btoi(buff[13]);
                    if (tmp == 0) {
                        result = RES_OK;
                    } else {
                        log(0, "targetWriteMemBlock(): Write failed. Error stat from target: " + tmp + ". Error info from target: " + IpacsProtocolRoutines.btoi(buff[14]));
                        // With bit 64 of the error info set, the reply also holds the first
                        // failing address at 14 + 1 and the device byte and the expected byte
                        // right after it.
                        if ((IpacsProtocolRoutines.btoi(buff[14]) & 64) > 0) {
                            errAddr = IpacsProtocolRoutines.btoiBuff(buff, 15, 4);
                            log(0, "targetWriteMemBlock(): First err at address: " + errAddr
                                    + " Data from device: " + IpacsProtocolRoutines.btoi(buff[19])
                                    + " Data from write buffer: " + IpacsProtocolRoutines.btoi(buff[20]));
                        }
                    }
                } else {
                    //Bad status
                    if (stat == 2) {
                        result = RES_NOT_IMPL;
                        log(0, "targetWriteMemBlock(): Write operation failed. Other node is legacy node.");
                    } else {
                        if (stat == 3) {
                            result = RES_NOT_LGD_ON;
                            log(0, "targetWriteMemBlock(): Write operation failed. Not logged on.");
                        } else {
                            result = RES_CONN_ERROR;
                            log(0, "targetWriteMemBlock(): Write operation failed. Target is not responding.");
                        }
                    }
                }
            } else {
                log(4, "targetWriteMemBlock(): Nothing to write and no erase/protection command. Skipping write. Target address: " + address);
                result = RES_OK;
            }
        } else {
            log(0, "targetWriteMemBlock(): Attempt writing more data (" + writeLength + ") than buffer can handle (" + ipacsTcl.getMaxDataRWsize() + "). Bailing out.");
        }
        return result;
    }

    /**
     * Reads the firmware file into mainFwBuff and takes hardware type, software type and version
     * from whichever header layout matches, trying the one at 400 first. qualInfo changes only on
     * a match; with no match the result is false. mainFwBuff must hold at least 416 bytes for the
     * first test.
     */
    private boolean handleMainFwFile(int expectedFileSize) {
        boolean result = false;
        int BINFO_ADDR = 400;
        int INFO_ID0 = 103;
        int INFO_ID1 = 17;
        int INFO_ID2 = 19;
        int BINFO_ADDR_2 = 216;
        int INFO_TYPE4_ID3 = 99;
        int INFO_TYPE4_ID2 = 0x10;
        int INFO_TYPE4_ID1 = 0x27;
        int INFO_TYPE4_ID0 = 0x77;
        int INFO_TYPE4_VER = 1;
        int hwType;
        int swType;
        int version;

        if (qualInfo.mainFwFile == null) {
            log(0, "handleMainFwFile(): No file object supplied. Bailing out");
            result = false;
        } else {
            result = fileHandler.readSfd(qualInfo.mainFwFile.getPath(), mainFwBuff, expectedFileSize);
            if (result) {

                //Check for the hw type info. If not found, bail out.
                if ((IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR + 8]) == INFO_ID0)
                        && (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR + 9]) == INFO_ID1)
                        && (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR + 10]) == INFO_ID2)) {
                    // Two-byte values are stored low byte first. Example: bytes 0x34 at +14 and
                    // 0x12 at +15 give 0x1234.
                    hwType = (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR + 15]) << 8) + IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR + 14]);
                    swType = (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR + 7]) << 8) + IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR + 6]);
                    version = IpacsProtocolRoutines.btoiBuff(mainFwBuff, BINFO_ADDR + 3, 3);
                    log(2, "handleMainFwFile(): Firmware file contains HW type: " + hwType + " SW type: " + swType
                            + " Version: " + IpacsProtocolRoutines.verToString(version));
                    qualInfo.hwTypeMain = hwType;
                    qualInfo.swTypeMain = swType;
                    qualInfo.versionMain = version;
                } else if ((IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 0]) == INFO_TYPE4_ID3)
                        && (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 1]) == INFO_TYPE4_ID2)
                        && (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 2]) == INFO_TYPE4_ID1)
                        && (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 3]) == INFO_TYPE4_ID0)
                        && (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 4]) == INFO_TYPE4_VER)) {

                    hwType = (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 11]) << 8) + IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 10]);
                    swType = (IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 9]) << 8) + IpacsProtocolRoutines.btoi(mainFwBuff[BINFO_ADDR_2 + 8]);
                    version = IpacsProtocolRoutines.btoiBuff(mainFwBuff, BINFO_ADDR_2 + 5, 3);
                    log(2, "handleMainFwFile(): Firmware file contains HW type: " + hwType + " SW type: " + swType
                            + " Version: " + IpacsProtocolRoutines.verToString(version));
                    qualInfo.hwTypeMain = hwType;
                    qualInfo.swTypeMain = swType;
                    qualInfo.versionMain = version;
                } else {
                    //Bail out of FW update. Missing hw/sw type field.
                    log(0, "handleMainFwFile(): No hardware type and Flash BIOS core information exists in firmware file."
                            + " You need a newer firmware file. Operation failed.");
                    result = false;
                }
            }
        }
        return result;
    }
	
	
	/**
	 * This function does the handling of the aux firmware file.
	 * 
	 * It performs following actions in this order:
	 * 
	 * 	1)	Extracts version numbers, hw type and sw type info from
	 * 		the file name and stores the info to qualInfo.
	 * 
	 * 	2)	Opens the input file
	 * 
	 * 	3)	Gets the file size and stores it to a member variable
	 * 
	 * @return						Returns 0, if extracting the
	 * 								file info and opening the file
	 * 								was successful.
	 * 								Returns 1 in case of any error.
	 */
	private int handleAuxFwFile() {
		int result = RES_OK;
		int hwType = 0;
		int swType = 0;
		int version = 0;
		int val[] = new int[1];
		
		/*
		 * Firmware file name is expected to have following format:  
		 * xxxxxx.hwtypeXX.swtypeXX.verXX.XX.XX.bin
		 * where xxxxx = user defined string of arbitrary length and
		 * each XX field holds the decimal field value.
		 */
        if (this.qualInfo.auxFwFile == null) {
			log(0,"handleAuxFwFile(): No file object supplied. Bailing out");
			result = RES_ERROR;
		}
		
        if(result == RES_OK) {
	        // This local pos hides the field of the same name; the field is not read or written by
	        // this method. Each later search starts where the previous number ended, so the fields
	        // must appear in the order hwtype, swtype, ver, then two dotted numbers.
	        int pos = searchForInt(this.qualInfo.auxFwFile.getName(), "hwtype", 0, val);
	        if(pos < 0)
	        	log(0,"handleAuxFwFile(): Error: Could not find hardware type info in Aux file name: " + this.qualInfo.auxFwFile.getName());
	        else {
	        	
	        	log(3,"handleAuxFwFile(): HW type number extracted from file name: " + val[0]);
	        	hwType = val[0];
	        }
	        
	        if(pos >= 0) {
	    		pos = searchForInt(this.qualInfo.auxFwFile.getName(), "swtype", pos, val);
	        	if(pos < 0)
	            	log(0,"handleAuxFwFile(): Error: Could not find software type info in Aux file name: " + this.qualInfo.auxFwFile.getName());
	            else {
	            	
	            	log(3,"handleAuxFwFile(): SW type number extracted from file name: " + val[0]);
	            	swType = val[0];
	            }
	        }
	        
	        if(pos >= 0) {
	    		pos = searchForInt(this.qualInfo.auxFwFile.getName(), "ver", pos, val);
	        	if(pos < 0)
	            	log(0,"handleAuxFwFile(): Error: Could not find major version number in Aux file name: " + this.qualInfo.auxFwFile.getName());
	            else {
	            	
	            	log(3,"handleAuxFwFile(): Major version number extracted from file name: " + val[0]);
	            	version = val[0];
	            }
	        }
	        
	        if(pos >= 0) {
	    		// Searching for "." from just after the major digits finds the dot that separates
	    		// major and mid. Example: "fw.hwtype2.swtype3.ver1.4.17.bin" gives hw 2, sw 3, and
	    		// version ((1 << 8) | 4) << 8 | 17 = 66577 (0x010411).
	    		pos = searchForInt(this.qualInfo.auxFwFile.getName(), ".", pos, val);
	        	if(pos < 0)
	            	log(0,"handleAuxFwFile(): Error: Could not find mid version number in Aux file name: " + this.qualInfo.auxFwFile.getName());
	            else {

	            	log(3,"handleAuxFwFile(): Mid version number extracted from file name: " + val[0]);
	            	// Each part gets 8 bits in the packed version, so the packing assumes every
	            	// part is in 0..255.
	            	version <<= 8;
	            	version |= val[0];
	            }
	        }
	        
	        if(pos >= 0) {
	    		pos = searchForInt(this.qualInfo.auxFwFile.getName(), ".", pos, val);
	        	if(pos < 0)
	            	log(0,"handleAuxFwFile(): Error: Could not find minor version number in Aux file name: " + this.qualInfo.auxFwFile.getName());
	            else {
	            	
	            	log(3,"handleAuxFwFile(): Minor version number extracted from file name: " + val[0]);
	            	version <<= 8;
	            	version |= val[0];
	            	
	            	log(1,"handleAuxFwFile(): Firmware file name contains HW type: " + hwType + " SW type: " + swType + " Version: " + IpacsProtocolRoutines.verToString(version));
	            }
	        } else {
	        	
	        	result = RES_ERROR;
	        }
        }
        
        // These are written even on failure. They hold 0 or whatever fields were parsed before the
        // failure.
        this.qualInfo.hwTypeAux = hwType;
        this.qualInfo.swTypeAux = swType;
        this.qualInfo.versionAux = version;
        
        
		// Open firmware file
        if(result == RES_OK) {
			try { 
		        // The stream is left open after a successful return; closing it is up to the
		        // caller.
		        this.auxFwFile = new File(this.qualInfo.auxFwFile.getPath());
		        this.auxFwStream = new FileInputStream(this.auxFwFile);
				this.auxFwBufferedStream = new BufferedInputStream(this.auxFwStream);
	    		
				log(1,"handleAuxFwFile(): Successfully opened input file: " + this.qualInfo.auxFwFile);
			} catch(Exception e) {
				
				log(0,"handleAuxFwFile(): Error opening input file: " + this.qualInfo.auxFwFile + ". Error message:" + e.getMessage());
				result = RES_ERROR;
			}
        }    
        
        
        if(result == RES_OK) {
			try { 
        
				// File.length() returns 0 rather than throwing for a missing file. The int cast
				// keeps the value exact only for files under 2 GiB.
				this.auxFwFileSize = (int)this.auxFwFile.length();
	    		log(3,"handleAuxFwFile(): Successfully obtained file size: " + this.auxFwFileSize + " for file: " + this.qualInfo.auxFwFile);
			} catch(Exception e) {
				
				log(0,"handleAuxFwFile(): Error obtaining file size for file: " + this.qualInfo.auxFwFile + ". Error message:" + e.getMessage());
				result = RES_ERROR;
			}
        }
		
		return result;
	}
	
	/**
	 * This function does the handling of the nrf firmware file.
	 * 
	 * It performs following actions in this order:
	 * 
	 * 	1)	Extracts version numbers, hw type and sw type info from
	 * 		the file name and stores the info to qualInfo.
	 * 
	 * 	2)	Opens the input file
	 * 
	 * 	3)	Gets the file size and stores it to a member variable
	 * 
	 * @return						Returns 0, if extracting the
	 * 								file info and opening the file
	 * 								was successful.
	 * 								Returns 1 in case of any error.
	 */
	private int handleNrfFwFile() {
		int result = RES_OK;
		int hwType = 0;
		int swType = 0;
		int version = 0;
		int val[] = new int[1];
		
		/*
		 * Firmware file name is expected to have following format:  
		 * xxxxxx.hwtypeXX.swtypeXX.verXX.XX.XX.bin
		 * where xxxxx = user defined string of arbitrary length and
		 * each XX field holds the decimal field value.
		 */
        if (this.qualInfo.nrfFwFile == null) {
			log(0,"handlenRFFwFile(): No file object supplied. Bailing out");
			result = RES_ERROR;
		}
		
        if(result == RES_OK) {
	        int pos = searchForInt(this.qualInfo.nrfFwFile.getName(), "hwtype", 0, val);
	        if(pos < 0)
	        	log(0,"handleNrfFwFile(): Error: Could not find hardware type info in nRF file name: " + this.qualInfo.nrfFwFile.getName());
	        else {
	        	
	        	log(3,"handleNrfFwFile(): HW type number extracted from file name: " + val[0]);
	        	hwType = val[0];
	        }
	        
	        if(pos >= 0) {
	    		pos = searchForInt(this.qualInfo.nrfFwFile.getName(), "swtype", pos, val);
	        	if(pos < 0)
	            	log(0,"handleNrfFwFile(): Error: Could not find software type info in nRF file name: " + this.qualInfo.nrfFwFile.getName());
	            else {
	            	
	            	log(3,"handleNrfFwFile(): SW type number extracted from file name: " + val[0]);
	            	swType = val[0];
	            }
	        }
	        
	        if(pos >= 0) {
	    		pos = searchForInt(this.qualInfo.nrfFwFile.getName(), "ver", pos, val);
	        	if(pos < 0)
	            	log(0,"handleNrfFwFile(): Error: Could not find major version number in nRF file name: " + this.qualInfo.nrfFwFile.getName());
	            else {
	            	
	            	log(3,"handleNrfFwFile(): Major version number extracted from file name: " + val[0]);
	            	version = val[0];
	            }
	        }
	        
	        if(pos >= 0) {
	    		// Same dotted-field chain as in handleAuxFwFile; see the worked version example
	    		// there.
	    		pos = searchForInt(this.qualInfo.nrfFwFile.getName(), ".", pos, val);
	        	if(pos < 0)
	            	log(0,"handleNrfFwFile(): Error: Could not find mid version number in nRF file name: " + this.qualInfo.nrfFwFile.getName());
	            else {

	            	log(3,"handleNrfFwFile(): Mid version number extracted from file name: " + val[0]);
	            	version <<= 8;
	            	version |= val[0];
	            }
	        }
	        
	        if(pos >= 0) {
	    		pos = searchForInt(this.qualInfo.nrfFwFile.getName(), ".", pos, val);
	        	if(pos < 0)
	            	log(0,"handleNrfFwFile(): Error: Could not find minor version number in nRF file name: " + this.qualInfo.nrfFwFile.getName());
	            else {
	            	
	            	log(3,"handleNrfFwFile(): Minor version number extracted from file name: " + val[0]);
	            	version <<= 8;
	            	version |= val[0];
	            	
	            	log(1,"handleNrfFwFile(): Firmware file name contains HW type: " + hwType + " SW type: " + swType + " Version: " + IpacsProtocolRoutines.verToString(version));
	            }
	        } else {
	        	
	        	result = RES_ERROR;
	        }
        }
        
        this.qualInfo.hwTypeNrf = hwType;
        this.qualInfo.swTypeNrf = swType;
        this.qualInfo.versionNrf = version;
        
        
		// Open firmware file
        if(result == RES_OK) {
			try { 
		        this.nrfFwFile = new File(this.qualInfo.nrfFwFile.getPath());
		        this.nrfFwStream = new FileInputStream(this.nrfFwFile);
				this.nrfFwBufferedStream = new BufferedInputStream(this.nrfFwStream);
	    		
				log(1,"handleNrfFwFile(): Successfully opened input file: " + this.qualInfo.nrfFwFile);
			} catch(Exception e) {
				
				log(0,"handleNrfFwFile(): Error opening input file: " + this.qualInfo.nrfFwFile + ". Error message:" + e.getMessage());
				result = RES_ERROR;
			}
        }    
        
        
        if(result == RES_OK) {
			try { 
        
				// Same int-cast limit as the aux file: the size is exact only below 2 GiB.
				this.nrfFwFileSize = (int)this.nrfFwFile.length();
	    		log(3,"handleNrfFwFile(): Successfully obtained file size: " + this.nrfFwFileSize + " for file: " + this.qualInfo.nrfFwFile);
			} catch(Exception e) {
				
				log(0,"handleNrfFwFile(): Error obtaining file size for file: " + this.qualInfo.nrfFwFile + ". Error message:" + e.getMessage());
				result = RES_ERROR;
			}
        }
		
		return result;
	}

	/**
	 * This function does the handling of the nrf metadata file.
	 * 
	 * It looks for a metadata file in the same directory as the nrf firmware file,
	 * named like the firmware file with its last two extensions replaced by ".dat".
	 * 
	 * It performs following actions in this order:
	 * 
	 * 	1)	Attempts to open the metadata file. In case
	 * 		of errors returns 1 and stops execution.
	 * 
	 *  2)	Scans the opened file for entries for the 5
	 *  	metadata types: gz, tar, boot, sdev and app files.
	 *  	In case of errors or if the file is truncated
	 *  	returns 1 and stops execution.
	 *  
	 *  3)	In case of successful scan stores the extracted
	 *  	metadata information to qualInfo and
	 *  	returns 0.
	 * 
	 * @return						Returns 0, if extracting the
	 * 								metadata information from the
	 * 								metadata file was successful.
	 * 								Returns 1 in case of any error 
	 * 								in the handling metadata.
	 * 
	 */
	private int handleNrfMetadataFile() {
		int result = RES_OK;
        File metadataFile = null;
        BufferedReader metadataBufferedStream = null;
        
        int maxMetadataTypes = 5;
        String metadataTypeArray[] = {"gz",	"tar", "boot", "sdev", "app"};
        
        String str;
        reInt size = new reInt();
        reInt csum = new reInt();
        int typeCtr;
        int pos;
        int tmp;
        
        if (this.qualInfo.nrfFwFile == null) {
			log(0,"handleNrfMetadataFile(): No file object supplied. Bailing out");
			result = RES_ERROR;
		}
		
		if(result == RES_OK) {
			// Derive the metadata file name from the firmware file path
			str = this.qualInfo.nrfFwFile.getPath();
			// Subtract the extension "bin"
			pos = str.lastIndexOf(".");
			// A dot at index 0 or as the last character is not treated as an extension separator.
			// Example: "/d/fw.hwtype1.swtype2.ver1.2.3.app.bin" becomes
			// "/d/fw.hwtype1.swtype2.ver1.2.3.app".
			if(pos > 0 && pos < str.length()-1)
				str = str.substring(0, pos);
			
			// Subtract the extension "app." (if there is one)
			pos = str.lastIndexOf(".");
			// The second strip removes whatever follows the last remaining dot. For
			// "fw.ver1.2.3.bin" that is ".3", which gives "fw.ver1.2.dat".
			if(pos > 0 && pos < str.length()-1)
				str = str.substring(0, pos);
			
			// Add the "dat" extension
			str = str + ".dat";
			String metadataFilename = str;
			
			metadataFile = new File(metadataFilename);
			try{     
			   	if(metadataFile.exists()) {
			   		
					metadataBufferedStream = new BufferedReader(new FileReader(metadataFile));

					log(1,"handleNrfMetadataFile(): Successfully opened metadata file: " + metadataFilename);
			   	} else {
			   		
					log(0,"handleNrfMetadataFile(): Error - metadata file: " + metadataFilename + " does not exist. Bailing out");
					result = RES_ERROR;
			   	}
			} catch(Exception e) {
				
				log(0,"handleNrfMetadataFile(): Error opening metadata file: " + metadataFilename + ". Error message: " + e.getMessage());
				result = RES_ERROR;
			}
		}
		
		if(result == RES_OK) {
			typeCtr = 0;
			// Entries must appear in the fixed order gz, tar, boot, sdev, app. Blank and
			// comment-only lines are skipped without advancing typeCtr. Lines after the fifth
			// entry are never read, and reaching end of file before five entries is an error.
			while(typeCtr < maxMetadataTypes && result == RES_OK) {
				
		   		str = readMetadataFile(metadataFile, metadataBufferedStream);
		   		if(str == null) {
	
		   			log(0,"Error - reading metadata file failed. Bailing out.");
		   			result = RES_ERROR;
		   		} else if(str.compareTo("EOF") != 0) {
		   			/*
		   			 * metadata file format: 
					 * gz,2850633,563416fd
					 * tar,3500032,846ee9e5
					 * boot,286368,c8ce9012
					 * sdev,69728,a29e6bc6
					 * app,704488,98a8e0e8
		   			 */
		   			log(4,"");
		   			log(4,"Read metadata line: " + str);
			   		// A line holding only whitespace passes this check but becomes empty after the
			   		// whitespace removal below; the second length check skips it.
			   		if(str.length() > 0) {
				   		
			   			// Remove all whitespace
			   			str = str.replaceAll("\\s+","");
			   			
			   			// The whitespace is removed before this search, so a line like "  ; note"
			   			// is also recognised as a comment line.
			   			pos = str.indexOf(";");
			   			if(pos == 0) {

		   					log(4,"Found comment delimiter at pos: " + pos + " in metadata file. String is: " + str + ". Skipping line.");
		   					// This is a comment line. Set the string zero length. 
		   					str = "";
			   			} else if(pos > 0) {

		   					log(4,"Found comment delimiter at pos: " + pos + " in metadata file. String is: " + str);
		   					// Metadata string contains comments in it. Scan str up to the comment marker
		   					// pointed with pos variable.
		   					str = str.substring(0, pos);
		   					log(4,"String after comment delimiter trim: " + str);
		   				} // Metadata string does not contain no comments to remove in it. Use str as it is.
			   			
			   			if(str.length() > 0) {
				   			
				   			// A failed scan sets result to 1, which ends the while loop without
				   			// advancing typeCtr.
				   			result = scanMetadataString(str, metadataTypeArray[typeCtr], size, csum);
				   			if(result == RES_OK) {
				   				
				   				// Successfully read the metadata.
				   				// typeCtr tells which metadata type was expected
				   				// and matched on this line.
				   				switch(typeCtr) {
				   					case 0:
				   						// The gz entry takes the firmware file's own name.
				   						this.qualInfo.nrfFwNameGz = this.qualInfo.nrfFwFile.getName();
				   						this.qualInfo.nrfFwSizeGz = size.data;
				   						this.qualInfo.nrfFwCsumGz = csum.data;
				   						break;
				   					case 1:
				   						String str2 = this.qualInfo.nrfFwFile.getName();
				   						// The tar name is the firmware name without its last
				   						// extension, for example "x.tar.gz" becomes "x.tar".
				   						pos = str2.lastIndexOf(".");
				   						if(pos > 0 && pos < str2.length()-1)
				   							str2 = str2.substring(0, pos);
				   						this.qualInfo.nrfFwNameTar = str2;
				   						this.qualInfo.nrfFwSizeTar = size.data;
				   						this.qualInfo.nrfFwCsumTar = csum.data;
				   						break;
				   					case 2:
				   						this.qualInfo.nrfFwNameBoot = "nrf-boot.bin";
				   						this.qualInfo.nrfFwSizeBoot = size.data;
				   						this.qualInfo.nrfFwCsumBoot = csum.data;
				   						break;
				   					case 3:
				   						this.qualInfo.nrfFwNameSdev = "nrf-sdev.bin";
				   						this.qualInfo.nrfFwSizeSdev = size.data;
				   						this.qualInfo.nrfFwCsumSdev = csum.data;
				   						break;
				   					case 4:
				   						this.qualInfo.nrfFwNameApp = "nrf-app.bin";
				   						this.qualInfo.nrfFwSizeApp = size.data;
				   						this.qualInfo.nrfFwCsumApp = csum.data;
				   						break;
			   						default:
					   					
			   							log(0,"Error - invalid metadata type count value: " + typeCtr + ". Bailing out.");
			   							result = RES_ERROR;
			   							break;
				   				}
		   						log(2,"Found metadata type match with metadata string: " + str + ", size: " + size.data + ", csum: " + csum.data);
				   				typeCtr++;
				   			} else {
	
			   					log(0,"Error - metadata scan failed. Bailing out.");
				   			}
			   			}
			   		}
		   		} else { // str equals "EOF"
		   			
   					log(0,"Error - premature end of file. Bailing out.");
		   			result = RES_ERROR;
	   			}
		   	}
		}
		
		// This runs on both success and failure paths, but only if the reader was actually opened.
		if(metadataFile != null && metadataBufferedStream != null) {
			
			tmp = closeMetadataFile(metadataFile, metadataBufferedStream);
			if(tmp != 0) {
				
   				log(0,"Error - closing metadata file failed. Bailing out.");
				result = RES_ERROR;
			}
		}
		
		return result;
	}
	
	/**
	 * This function scans a given metadata string for certain metadata type values given and returns
	 * the type data in reInt reference variables given as arguments. It also does checks on value
	 * correctness.
	 * 
	 * @param str		Metadata string to be scanned.
	 * @param typeStr	Metadata type identifier string (such as gz, tar etc.) to be looked for.
	 * @param size		Size of the metadata is returned in this variable.
	 * @param csum		Checksum value of the metadata file is return in this variable.
	 * @return			Returns 0, if given type string was found from the metadata string. 
	 * 					Returns 1 in case of any error (such as type string mismatches etc.) during the scan.
	 */
	private int scanMetadataString(String str, String typeStr, reInt size, reInt csum) {
			int result = RES_ERROR;
			// The limit of 3 keeps any further commas inside the third field, so there are never
			// more than three parts. Fewer than three parts is rejected.
			String mC[] = str.split(",", 3);
			
			if(mC.length != 3) {
				
				log(0,"Error - invalid metadata file contents. Incorrect number metadata fields: " + mC.length + ". String is: " + str + ". Bailing out.");
				result = RES_ERROR;
			} else {
			
				// Metadata type ("gz", "tar", "boot", ...)
				int i = 0;
		   		log(4,"Splitted string[" + i + "] for metadata: " + mC[i]);
				// The type field is lower-cased before comparing, so "GZ" matches "gz". typeStr is
				// compared as given.
				mC[i] = mC[i].toLowerCase();
				if(mC[i].compareTo(typeStr) == 0) {
					
					result = RES_OK;
					
					// Metadata size (decimal)
					i = 1;
					try {
						
						// If the size parses but the checksum does not, size.data has already been
						// overwritten when 1 is returned.
						size.data = Integer.parseInt(mC[i]);
					} catch(NumberFormatException ex) {
						
						log(0,"Error - invalid metadata file contents. Invalid size value: " + mC[i] + ". String is: " + str + ". Bailing out.");
						result = RES_ERROR;
					}
	
					if(result == RES_OK) {
						
						// Metadata CSUM (hexadecimal)
						i = 2;
						try {
							
							csum.data = Integer.parseUnsignedInt(mC[i], 16);
						} catch(NumberFormatException ex) {
							
							log(0,"Error - invalid metadata file contents. Invalid CSUM value: " + mC[i] + ". String is: " + str + ". Bailing out.");
							result = RES_ERROR;
						}
					} // If the size value was valid in metadata string
				} else { // Type string does not match the one looked for
					
					log(0,"Error - metadata type mismatch for type: " + typeStr + ", metadata string is: " + str + ". Bailing out.");
					result = RES_ERROR;
				}
			}
			
			return result;
	}
	
	/**
	 * This function reads a metadata file one line at time. File name is read from metadataFile
	 * argument and file object from metadataStream argument.
	 * 
	 * @param metadataFile			File object handling the metadata file.
	 * @param metadataStream		Buffered reader object handling the metadata file.
	 * @return						Returns "EOF" if end of the file 
	 * 								was reached during the read, 
	 * 								returns null when a unrecoverable error
	 * 								has occurred during the read and returns
	 * 								the read line, if read was 
	 * 								succesfull.
	 */
	private String readMetadataFile(File metadataFile, BufferedReader metadataStream) {
		
		// This stays null when readLine throws, which the caller treats as an unrecoverable error.
		String dat = null;
		
		try {
			
			dat = metadataStream.readLine();
			
	        // Denote end of file by returning "EOF".
			if(dat == null)
				dat = "EOF";
			
		} catch(IOException e) {

			log(0,"Error reading metadata file: " + metadataFile.getPath() + ". Error message: " + e.getMessage());
		}
		
		return dat;
	}
	
	/**
	 * This function closes the metadata file given as argument.
	 * 
	 * @param metadataFile		Metadata file to be closed.
	 * @param metadataStream	Reader of the metadata file.
	 * @return					Returns 0, if closing operation
	 * 							was successful. Returns 1 in
	 * 							case of any errors during operation.
	 */
	private int closeMetadataFile(File metadataFile, BufferedReader metadataStream) {
		int result = RES_ERROR;
		
		try {
			
			// A null reader counts as a successful close.
			if(metadataStream != null) {
				
				metadataStream.close();
				log(2,"Successfully closed the metadata file: " + metadataFile.getPath());
			}
			
			result = RES_OK;
		} catch(Exception e) {
			
			log(0,"Error closing metadata file: " + metadataFile.getPath() + ". Error message: " + e.getMessage());
			result = RES_ERROR;
		}
		
		return result;
	}

	/**
	 * This function reads bytes of a given input file into the buffer given
	 * as an argument, one byte at a time from the supplied buffered stream.
	 * Reading stops at end of file, after the reported file size or after
	 * length bytes have been read.
	 * 
	 * @param buff				Buffer into which the input file contents are written.
	 * @param offset			Position in buff to which the first read byte
	 * 							will be written.
	 * @param length			Maximum number of bytes to read to buffer.
	 * @param inputFile			File object describing the input file.
	 * @param inputStream		Buffered inputstream to be used for the read.
	 * @return					Returns the number of bytes read as a result of the operation,
	 * 							or 0 in case of errors.
	 */
	private int readInputFile(byte[] buff, int offset, int length, File inputFile, BufferedInputStream inputStream) {
		int ctr = 0;
		
		try {
			
			int dat;
			
			// The size limit applies per call and counts from 0 each time, not from the current
			// stream position. Each call therefore reads at most min(file size, length) bytes,
			// stopping earlier at end of stream.
			int size = (int)inputFile.length();
			boolean done = false;
			while(ctr < size && ctr < length && done == false) {
				
				dat = inputStream.read();
	        	if(dat == -1)
	        		done = true;
	        	else {
	        		
					// Stop if the buffer is full
					if(offset + ctr >= buff.length) {
						
						log(0,"readInputFile(): Error - attempt reading more data than buffer can handle. Bailing out.");
						done = true;
						// Bytes already copied into buff stay there, but the returned count is 0.
						// A return of 0 therefore means an error, an empty file or length 0.
						ctr = 0;
					} else {
						
						buff[offset + ctr] = (byte)dat;
						ctr++;
					}
	        	}
			}
		} catch(IOException e) {

			log(0,"Error reading input file: " + inputFile + " Error message:" + e.getMessage());
			ctr = 0;
		}

		log(4,"readInputFile(): Read " + ctr + " number of bytes from input file: " + inputFile + ". Reported file size: " + inputFile.length());
		return ctr;
	}
	
	/**
	 * This function closes the file given as argument.
	 * 
	 * @param inputFile			Input file to be closed.
	 * @param inputStream		Stream of the input file.
	 * @return					Returns 0, if closing operation
	 * 							was successful. Returns 1 in
	 * 							case of any errors during operation.
	 */
	private int closeInputFile(File inputFile, BufferedInputStream inputStream) {
		int result = RES_ERROR;
		
		try {
			
			// A null stream counts as a successful close.
			if(inputStream != null) {
				
				inputStream.close();
				log(2,"closeInputFile(): Successfully closed input file: " + inputFile);
			}
			
			result = RES_OK;
		} catch(Exception e) {
			
			log(0,"closeInputFile(): Error closing input file: " + inputFile + " error info: " + e.getMessage());
			result = RES_ERROR;
		}
		
		return result;
	}
		
	/**
	 * This function checks whether the target directory structure exists and creates 
	 * it, if it does not exist.
	 * 
	 * @param path			Path for which the directory structure is to be created.
	 * @return				Returns false, if an exception occurred while checking or
	 * 						creating the directory structure, and true otherwise.
	 */
	private boolean checkAndCreateDir(File path) {
		boolean stat = true;
	    
	    try {
	    	
	    	if(path.exists() == false)
	    		path.mkdirs();    		
    	} catch(Exception e) {
    		
    		log(0,"Error checking/creating directorey structure: " + path.getName() + ". Error message: " + e.getMessage());
    		stat = false;
    	}
    	    
    	return stat;
	}
	
	
	/**
	 * This function searches for the decimal number appearing
	 * directly after the given identifier string has been found from 
	 * source string. Numbers appearing before identifier string 
	 * are skipped. Only numbers that fit into a 32 bit integer can be parsed.
	 * Digit extraction stops at the first non-digit character.
	 * 
	 * @param srcStr		Source string to be searched.
	 * @param identStr		String to be looked for from source string.
	 * @param startPos		Index to srcStr at which scanning is started.
	 * @param digitResult	This variable returns the extracted result from the string. In case of 
	 * 						a failure, this value defaults to zero.
	 * @return				Function returns the srcStr read index up to which srcStr was processed.
	 * 						If digit extraction fails or there are no digits after the string identifier, returns -1 and digitResult
	 * 						is zero.
	 */
	private int searchForInt(String srcStr, String identStr, int startPos, int digitResult[]) {
		int val;
		int pos;
		String digits;
		int result = -1; // Return value for this function
		String src = srcStr.toLowerCase();
		String ident = identStr.toLowerCase();
		
		if(digitResult.length < 1) {
			
			log(0,"searchForInt(): Error: Zero size int array supplied.");
		} else {
			
			digitResult[0] = 0; // Set previous result value to zero initially.
			
			if(startPos < 0) {
				
				log(0,"searchForInt(): Error: Negative startPos supplied.");
			} else if(startPos >= src.length()) {
				
				log(0,"searchForInt(): Error:  startPos: " + startPos + " out of bounds. String length is:  " + src.length() + ", string contents: " + src + ".");
			} else {
	
				// Case-insensitive search: both strings were lower-cased above, so "HWType" in a
				// file name still matches. Only the first occurrence at or after startPos is used.
				pos = src.indexOf(ident, startPos);
				if(pos < 0)
					log(0,"searchForInt(): String: " + ident + " not found in source string: " + src + " from position: " + startPos + " and on.");
				else {
					
					log(4,"searchForInt(): String: " + ident + " found at pos: " + pos + " in source string: " + src);
					
					// Extract the number digits appearing
					// after the found identifier string.
					pos += ident.length();
					digits = "";
					// Only ASCII digits are taken, so a sign is never read and the result is never
					// negative. The returned index points at the first non-digit character and is
					// meant to be the startPos of the next search.
					while(pos < src.length() && src.charAt(pos) >= '0' && src.charAt(pos) <= '9') {
						
						digits += src.charAt(pos);
						pos++;
					} // Digits extracted
					
					log(4,"searchForInt(): Extracted digit string: " + digits);
					
					try {
						
						// An empty digit string (identifier not followed by a digit) and a value
						// above Integer.MAX_VALUE both throw here. Either way the method returns
						// -1 with digitResult left at 0.
						val = Integer.parseInt(digits);
						log(4,"searchForInt(): Found integer: " + val);
						digitResult[0] = val;
						
						result = pos;
					} catch(NumberFormatException ex) {
						
						log(0,"searchForInt(): No integer found in string: " + digits + ". Bailing out.");
					}
				} // else we found identifier string. scan for numbers after it
			} // else startPos value supplied is within reasonable bounds
		} // Number array has size larger than zero
		
		return result;
	}


	/******************************************************************************
	 **                                 Helpers                                  **
	 ******************************************************************************/

	// Compares the three version bytes, most significant first. Returns 3, 2 or 1 for the
	// first byte where ver2 is greater (mode 1) or smaller (other modes) than ver1, else 0.
	private int compareVersionBytes(int mode, int ver1, int ver2) {
		int result = 0;
		// The loop stops at the first byte that sets a result. For example, in mode 1, versions
		// differing only in the least significant byte give 1, and a greater top byte gives 3
		// whatever follows.
		for (int i = 0; i < 3 && result == 0; i++) {
			// Masking to 0xff and widening to char makes each byte compare as unsigned 0..255, so
			// a byte of 0x80 counts as greater than 0x7f.
			char byte1 = (char) (IpacsProtocolRoutines.itob(ver1, 2 - i) & 0xff);
			char byte2 = (char) (IpacsProtocolRoutines.itob(ver2, 2 - i) & 0xff);
			if (mode == 1) {
				if (byte2 > byte1) {
					result = 3 - i;
				}
			} else if (byte2 < byte1) {
				result = 3 - i;
			}
		}
		return result;
	}


	// Converts to minutes: values from 201 are days (value - 200, at most 45), lower values are hours.
	private int convertFromHoursOrDays(int param) {
		int minutes;
		// Worked values: 200 gives 12000 minutes (200 hours), 201 gives 1440 (one day), and 250 is
		// capped at 45 days, giving 64800.
		if (param >= 201) {
			param -= 200;
			if (param > 45) {
				param = 45;
			}
			minutes = param * 1440;
		} else {
			minutes = param * 60;
		}
		return minutes;
	}


	private void msDelay(long ms) {
		try {
			// An interrupt ends the delay early and is only logged; the caller carries on as if
			// the full time had passed.
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			log(0, "Error - msDelay() terminated prematurely due to interruption.");
		}
	}


	private boolean startAudLogging(File audLogDir, String audLogFileName, int logLevel) {

		boolean result = false;

		boolean dirReady = checkAndCreateDir(audLogDir);

		if (!dirReady) {
			log(0, "Error when creating AUD logging directory. Bailing out.");
		} else {
			audLoggingFile = new File(audLogDir, audLogFileName);
			try {
				// The file is opened in append mode, so earlier sessions to the same file are
				// kept. Logging is enabled only once the writer exists.
				audLogStream = new BufferedWriter(new FileWriter(audLoggingFile, true));
				audLoggingEnabled = true;
				audLoggingLevel = logLevel;
				result = true;
				// Logged after enabling, so this message also reaches the file when the level
				// allows it.
				log(0, "Started target specific AUD logging to file: " + audLogFileName);
			}
			catch (Exception e) {
				log(0, "Error creating AUD log file: " + audLoggingFile.getName() + ". Error message: " + e.getMessage());
			}
		}

		return result;
	}


	private void stopAudLogging() {

		if (audLoggingEnabled) {

			// Logged while still enabled, so the stop message lands in the file before the
			// trailer.
			log(0, "Stopping target specific AUD logging: " + audLogFilename);

			// Disabled before writing the trailer, so error logging from the catch below never
			// writes to a stream that is closing or closed.
			audLoggingEnabled = false;
			try {
				audLogStream.write("\r\n");		
				audLogStream.write(
						";--------------------------------------------------------------------------------------------------------------------------------\r\n");
				audLogStream.write("\r\n");
				audLogStream.close();
			}
			catch (Exception e) {
				log(0, "Error closing AUD log file: " + audLoggingFile.getName() + ". Error message: " + e.getMessage());

			}		
		}
	}
	

	private void log(int level, String message) {
		logger.log(level, "AutoUpdater["+pos+"]: "+message);
		
		// If AUD logging is started on target specific level, log to file (if required level is reached):
		if (audLoggingEnabled && level <= audLoggingLevel) {

			Calendar cal = Calendar.getInstance();
			// A new formatter per call means no formatter instance is shared between calls.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String totStr = sdf.format(cal.getTime());
			totStr += ": ";
			totStr += level;
			totStr += "-";
			totStr += message;

			try {
				audLogStream.write(totStr+"\r\n");
				// Flushed on every line, so the file stays current if the process stops without
				// stopAudLogging().
				audLogStream.flush();
			} catch (Exception e) {
				// Report to the main logger only, so a failing AUD log file does not recurse
				logger.log(0, "AutoUpdater["+pos+"]: "
						+ "Error when writing to AUD log file: " 
						+ audLoggingFile.getName() + 
						". Error message: " + e.getMessage());
			}
		}
	}
	
	private String createDeviceInfoStr() {
		// Comma separated list of the information collected from the target
		String info = "";
		info += ch1Info.hwType + ",";
		info += ch1Info.swType + ",";
		info += IpacsProtocolRoutines.verToString(ch1Info.version) + ",";
		info += ch2Info.hwType + ",";
		info += ch2Info.swType + ",";
		info += IpacsProtocolRoutines.verToString(ch2Info.version) + ",";
		info += ch1Info.medicalReceiver + ",";
		info += ch1Info.medicalAlarmCode + ",";
		info += ch1Info.medicalAlarmProtocol + ",";
		info += ch1Info.testAlarmReceiver + ",";
		info += ch1Info.testAlarmCode + ",";
		info += ch1Info.testAlarmProtocol + ",";
		info += ch1Info.apn + ",";
		info += ch1Info.deviceIMSI + ",";
		info += ch1Info.deviceIMEI + ",";
		info += ch1Info.deviceRSSIIndicator + ",";
		info += ch1Info.deviceLegacyRSSIVal + ",";
		info += ch1Info.testAlarmInterval + ",";
		info += ch1Info.onlinePollInterval + ",";
		info += ch1Info.testAlarmTimerValue + ",";
		info += ch1Info.onlinePollTimerValue + ",";
		info += ch1Info.callType + ",";
		info += ch1Info.onlinePingInterval + ",";
		info += ch1Info.onlinePingTimerValue + ",";
		info += ch1Info.powerMode + ",";
		info += ch1Info.batteryLevel + ",";
		info += ch1Info.batteryLowLevel + ",";
		info += ch1Info.chargeTimer + ",";
		info += ch1Info.resetDetectedFlag + ",";
		info += ch1Info.resetTime + ",";
		info += ch1Info.nrfNativeSwType + ",";
		info += ch1Info.nrfSwType + ",";
		info += ch1Info.nrfHwType + ",";
		info += ch1Info.nrfVersion + ",";
		info += ch1Info.deviceCellAct + ",";
		info += ch1Info.deviceCellModemType + ",";
		info += ch1Info.deviceCellRssi + ",";
		info += ch1Info.deviceCellQoS + ",";
		info += ch1Info.deviceCellMcc + ",";
		info += ch1Info.deviceCellMnc + ",";
		info += ch1Info.deviceCellLacTac + ",";
		info += ch1Info.deviceCellCid + ",";
		info += ch1Info.deviceCellPhyCid + ",";
		info += ch1Info.deviceCellBand;
		return info;
	}
	
	private void audLog(String ser, String mode, int type, int res, 
			String deviceInfo, String extraInfo, String detail) {
		// Column order differs from the parameter order: extraInfo and detail come before
		// deviceInfo, which is last because it holds its own commas.
		logger.audLog(ser+","+
				mode+","+
				type+","+
				res+","+ 
				extraInfo+","+ 
				detail+","+
				deviceInfo);
	}
    
    /**
     * LongContainer
     */
    private class reLong
    {
        /**
         * Same out-parameter role as reInt, for long values.
         */
        public long data;
        
        public reLong()
        {
            data = 0;
        }
    }

}
