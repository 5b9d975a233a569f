package brimeNex;

/**
 * <p>Emulator for the controller's NVM chips (EEPROM and DataFlash). Used
 * by the IPACS emulator so you can work without actual hardware connected.</p>
 * 
 *
 */
public class IpacsNVMEmulator
{
  // Specs for the EEPROM ("ES Flash")
  /**
   * Chip type IPACS client says it is
   */
  public final int EEPROM_CHIP_TYPE = 3;
  /**
   * Size of the chip in bytes, =2K
   */
  public final int EEPROM_SIZE = 2048;
  /**
   * Individual size in bytes our page read/write operations, =16
   */
  public final int EEPROM_PAGE_WRITE_SIZE = 16;
  // Specs for the LTSP
  /**
   * Defines the block of bytes that contains LTSP text. Bottom
   * byte of section.
   */
  public final int FIRST_MFG_AREA_BYTE = 0xF1;
  /**
   * Defines the block of bytes that contains LTSP text. Top
   * byte of section.
   */
  public final int LAST_MFG_AREA_BYTE = 0x17F;  
  // Specs for the DataFlash A ("Config Flash")
  /**
   * Chip type IPACS client says it is
   */
  public final int DATA_FLASH1_CHIP_TYPE = 66;
  /**
   * Size of the chip in bytes, =128K
   */
  public final int DATA_FLASH1_SIZE = 128 * 1024;
  /**
   * Individual size in bytes our page read/write operations, =128
   */
  public final int DATA_FLASH1_PAGE_WRITE_SIZE = 128;
  /**
   * EEPROM storage area, shared by all sessions using this emulator instance.
   */
  public byte eeprom[] = new byte[EEPROM_SIZE];
  /**
   * DataFlash A content.
   */
  public byte flash1[] = new byte[DATA_FLASH1_SIZE];
  /**
   * Main constructor of the NVM emulator.
   */
  public IpacsNVMEmulator()
  {
    // Fill EEPROM with 0xFF so it's empty (scrubbed)
    for (int i = 0; i < EEPROM_SIZE; i++)
    {
      // 0xFF is the erased state of EEPROM and flash cells, so a new emulator reads as a blank
      // chip. IpacsClient creates one instance and passes it to every start, so contents persist
      // across Stop and Start until the program exits.
      eeprom[i] = (byte)0xFF;
    }
    // Do the same for data flash
    for (int i = 0; i < DATA_FLASH1_SIZE; i++)
    {
      // This fills all 131072 bytes of DataFlash A.
      flash1[i] = (byte)0xFF;
    }    
  }
}
