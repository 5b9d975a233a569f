package velriLin;
import java.awt.event.ActionListener;

public class IpacsAutoUpdater implements ActionListener
{

    private enum AUD_STATE { INIT, CH1_IDENTIFICATION, QUALIFICATION,
            PREPARE_MAIN_FW_UPDATE, PREPARE_AUX_FW_UPDATE, PREPARE_AUX_FW_UPDATE_STEP2, 
            PREPARE_NRF_FW_UPDATE, PREPARE_NRF_FW_UPDATE_STEP2,
            CHK_DSP_POWER_STATUS, WAIT_FOR_DSP_POWER,
            PREPARE_TELEPROG, PREPARE_REDIRECTION,
            PREPARE_LOG_TRANSFER, PREPARE_SPECIAL_ACTION, DONE, ERROR };

    /**
     * Each sub-sequence has its own ERROR and DONE, so its outcome is tracked apart from
     * AUD_STATE.
     */
    private enum MFU_STATE {INIT, CHECK_HW_SUPPORT, CHECK_AUD_STATUS, INITIATE_FW_UPDATE, 
                            RESUME_FW_UPDATE, START_FW_UPDATE, PROCESS_FW_UPDATE, 
                            INIT_TARGET_RESET, ABORT_AUD, ERROR, DONE};
    private enum UFW_STATE {INIT, PREP_BOOT, EVAL_BOOT, PREP_SDEV, EVAL_SDEV, PREP_APP, EVAL_APP,
                            INIT_PROG, CHK_PROG,
                            ABORT_AUD, ERROR, DONE};
    private enum VFW_STATE {INIT, DISPATCH, CHK_FILE_SIZE, ERROR, DONE}

    private enum AFU_STATE {INIT, CHECK_AUD_STATUS, INITIATE_FW_UPDATE, 
                            RESUME_FW_UPDATE, START_FW_UPDATE, PROCESS_FW_UPDATE,
                            INIT_CSUM_CALC, CHK_CSUM_CALC, WRITE_DONE, INIT_UPDATE_REPORT,
                            ABORT_AUD, ERROR, DONE};

    private enum NFU_STATE {INIT, CHECK_AUD_STATUS, INITIATE_FW_UPDATE, 
                            RESUME_FW_UPDATE, START_FW_UPDATE, START_FW_UPDATE_CHK_GZ,
                            START_FW_DOWNLOAD, PROCESS_FW_DOWNLOAD,
                            UNPACK_FW_FILES, VALIDATE_FW_FILES, UPDATE_FW,
                            INIT_CSUM_CALC, CHK_CSUM_CALC, WRITE_DONE, INIT_UPDATE_REPORT,
                            ABORT_AUD, ERROR, DONE};

    private enum SAC_STATE {INIT, SAC_MODE0_LOG_CONNECTION, SAC_MODE1_PROGRAM_ONLINE,
                            SAC_MODE3_DISABLE_BF_COPY, SAC_MODE4_PROGRAM_PING, SAC_MODE5_PROGRAM_SCAIP,
                            SAC_MODE6_PROGRAM_BYTES, SAC_MODE7_HANDLE_SUPERCAP, SAC_MODE8_RESET_SUPERCAP,
                            SAC_MODE9_PROGRAM_PING_FORCED, SAC_MODE10_PROGRAM_4G_FIELD_TRIALS, ERROR, DONE, NO_ACTION};

    private enum LTF_STATE {INIT, GET_TARGET_INFO, READ_LOG_DATA, SAVE_LOG_DATA, UPDATE_LOG_PTR, ERROR, DONE, NO_ACTION};

    private enum TEP_STATE {INIT, PREPARE_TELEPROG, PREPARE_READ, TELEPROG_READ, 
                            TELEPROG_SAVE, PREPARE_WRITE, TELEPROG_WRITE, WRITE_POSTPROCESSING,
                            ERROR, DONE, NO_ACTION};
    
    /**
     * IntContainer
     */
    private class reInt
    {
        /**
         * Public and mutable so that a method can hand an int back through an argument, since Java
         * passes the holder reference by value and not the int itself. Being a non-static inner
         * class, each holder also keeps a reference to its IpacsAutoUpdater.
         */
        public int data;
        
        public reInt()
        {
            data = 0;
        }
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
    
    /**
     * StringContainer
     */
    private class reString
    {
        public String data;
        
        public reString()
        {
            // Starts empty rather than null, so data can be read or appended to before anything
            // sets it.
            data = "";
        }
    }
}
