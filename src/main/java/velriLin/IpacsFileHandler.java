package velriLin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;

/**
 * Class containing various types of file handling routines.
 */
public class IpacsFileHandler {

    private IpacsLogger logger;
    private String debugStr; // Debug level string to be prepended to all debug prints.

    /**
     * Only the file name is lower-cased, not ext. An ext that contains upper-case letters
     * therefore never matches.
     */
    private class Filter implements FilenameFilter {

        String ext;

        public Filter(String ext) {
            this.ext = ext;
        }

        public boolean accept(File dir, String name) {
            String lowercaseName = name.toLowerCase();
            if (lowercaseName.endsWith(ext)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public IpacsFileHandler(IpacsLogger logger, String debugStr) {
        this.logger = logger;
        this.debugStr = debugStr;
    }

    /**
     * Iterate through the directory indicated by the path argument and stop at the file specified by the extension ext (including the preceeding dot).
     * @param path Directory path
     * @param ext File extension
     * @return File object if a single file according to the extension was found, null otherwise.
     */
    public File fileIterator(File path, String ext) {
        // A null return covers three cases: no match, more than one match, or a path that
        // listFiles() cannot read as a directory. Callers cannot tell these apart except from the
        // log.
        File result = null;
        Filter filter = new Filter(ext);

        File[] files = path.listFiles(filter);

        if (files != null) {
            if (files.length > 1) {
                log(0, "fileIterator(): Error - directory: " + path.getPath() + " contains more than one " + ext + "-file. Only one file is allowed.");
                log(0, "The files below were found: ");
                for (int i = 0; i < files.length; i++) {
                    log(0, files[i].getName());
                }
                return result;
            } else if (files.length == 1) {
                log(1, "fileIterator(): Found file: " + files[0].getName() + " in directory: " + path.getPath());
                result = files[0];
            } else {
                log(0, "fileIterator(): Error - directory: " + path.getPath() + " contains no " + ext + " file.");
            }
        } else {
            log(0, "fileIterator(): Error - directory: " + path.getPath() + " does not exist or does not contain any files.");
        }

        return result;
    }

    /**
     * Read SFD-file and store contents in byte buffer.
     * @param fileName SFD file name.
     * @param buff Array in which read file data is stored.
     * @param expectedFileSize The expected filesize not counting the 16 byte file header. Used as sanity check as low later on.
     * @return true if file read operation was successful
     */
    public boolean readSfd(String fileName, byte[] buff, int expectedFileSize) {

        // The file layout is a 16-byte header followed by exactly expectedFileSize bytes. For
        // example, an expected size of 4096 needs a file of 4112 bytes.
        int SFD_HEADER_SIZE = 16;
        int SFD_HEADER_TYPE = 1;
        int SFD_HEADER_VER = 1;

        boolean err = false;
        int stat;
        int sfdType, sfdVer;

        BufferedInputStream fp;
        File file;
        FileInputStream fstream;

        byte[] headerBuff = new byte[SFD_HEADER_SIZE];
        byte[] dBuff = new byte[SFD_HEADER_SIZE];

        log(1, "readSfd(): Reading SFD file: " + fileName);

        try {
            // Open input file
            file = new File(fileName);
            fstream = new FileInputStream(file);
            fp = new BufferedInputStream(fstream);

            log(3, "readSfd(): Successfully opened input file: " + file);

            // Check that file size is as expected
            int sfdFileSize = (int) file.length();
            // Every data block read below needs a full 16 bytes. Since the size is fixed here,
            // only an expectedFileSize that is a multiple of 16 reads through without error.
            if (sfdFileSize != expectedFileSize + SFD_HEADER_SIZE) {
                log(0, "readSfd(): Invalid SFD file size: " + sfdFileSize + ". Expected: " + (expectedFileSize + SFD_HEADER_SIZE));
                err = true;
            }

            // Read SFD-file header (size: 16 bytes)
            if (!err) {
                stat = fread(headerBuff, SFD_HEADER_SIZE, fp);
                if (stat != SFD_HEADER_SIZE) {
                    log(0, "readSfd(): Error reading SFD file header.");
                    err = true;
                }
            }

            // Check header type & version
            if (!err) {
                // Header bytes 0-1 hold the type and bytes 2-3 hold the version. Both must equal
                // 1.
                sfdType = IpacsProtocolRoutines.btoiBuff(headerBuff, 0, 2);
                log(4, "readSfd(): SFD header type: " + sfdType);
                if (sfdType != SFD_HEADER_TYPE) {
                    log(0, "readSfd(): Error: unsupported SFD header type: " + sfdType);
                    err = true;
                }
            }
            if (!err) {
                sfdVer = IpacsProtocolRoutines.btoiBuff(headerBuff, 2, 2);
                log(4, "readSfd(): SFD header version: " + sfdVer);
                if (sfdVer != SFD_HEADER_VER) {
                    log(0, "readSfd(): Error: unsupported SFD header version: " + sfdVer);
                    err = true;
                }
            }

            // Get initial decrypt seed
            if (!err) {
                // The initial seed is header byte 15 XOR header byte 8.
                char seed = (char) (IpacsProtocolRoutines.btoi(headerBuff[15]) ^ IpacsProtocolRoutines.btoi(headerBuff[8]));
                log(4, "readSfd(): SFD initial seed: " + (int) seed);

                boolean done = false;
                int address32 = 0;

                // The seed carries over from byte to byte and from block to block. Blocks must be
                // decoded in file order, and none can be skipped or re-read.
                while (!done && !err) {
                    // load binary data
                    stat = fread(dBuff, 16, fp);
                    if (stat != 16) {
                        log(0, "readSfd(): Error when reading binary input file.");
                        err = true;
                    }
                    String str = "";

                    // decode and convert binary input byte data
                    for (int i = 0; i < 16; i++) {
                        char tmpChar;
                        tmpChar = (char) (dBuff[i] & 0xff);
                        tmpChar ^= seed;
                        seed = IpacsProtocolRoutines.getNewSTTRandom(3, seed);
                        // The seed is kept within 0..255 after adding the byte index. For example,
                        // a result of 250 at i = 10 gives (260 & 0xff) = 4.
                        seed = (char) ((seed + i) & 0xff);
                        // buff must hold expectedFileSize rounded up to a multiple of 16. A byte
                        // that does not fit is dropped and marks the read as failed.
                        if (address32 + i < buff.length) {
                            buff[address32 + i] = (byte) tmpChar;
                            str = str + " " + IpacsProtocolRoutines.byteToHex((byte) tmpChar);
                        } else {
                            log(0, "readSfd(): Error, adress exceeds buffer space when reading binary input file.");
                            err = true;
                        }
                    }
                    log(5, "readSfd(): Decrypted SFD file data at address: " + address32 + ": " + str);
                    address32 += 16;
                    if (address32 >= expectedFileSize) {
                        done = true;
                    }
                }
            }

            if (fp != null) {
                fp.close();
                log(3, "readSfd(): Successfully closed the input file.");
            }

        } catch (Exception e) {
            // Any failure, including a missing file, ends up here and makes the method return
            // false.
            log(0, "readSfd(): Error processing sfd file: " + fileName + ", error info:" + e.getMessage());
            err = true;
        }

        return !err;
    }

    /**
     * Reads a fixed number of bytes from file input stream.
     * @param buff Byte buffer in which read data is stored.
     * @param readSize Number of bytes to read.
     * @param fp File input stream
     * @return Number of read bytes if read operation was successful, -1 otherwise.
     */
    private int fread(byte[] buff, int readSize, BufferedInputStream fp) {
        // Reads one byte at a time until readSize bytes or end of stream. A count below readSize
        // means end of stream; -1 means an exception.
        int dat;
        int ctr = 0;

        try {
            boolean done = false;
            while (!done) {
                dat = fp.read();
                if (dat >= 0) {
                    buff[ctr++] = (byte) dat;
                    if (ctr >= readSize) {
                        done = true;
                    }
                } else {
                    done = true;
                }
            }
        } catch (Exception e) {
            log(0, "Error reading input file: " + e.getMessage());
            ctr = -1;
        }

        return ctr;
    }

    private void log(int level, String str) {
        logger.log(level, debugStr + " IpacsFileHandler: " + str);
    }

}
