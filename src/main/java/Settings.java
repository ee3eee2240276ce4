import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Static holder of the global values through which the classes
 * talk to each other.
 */
public final class Settings {

    /****** Menu navigation.                                             ******/

    /** Current menu page. */
    private static int currentPage = 0;

    /** Menu delay. */
    private static int delay = 5;

    /**
     * Last result: index of the item last selected
     * before leaving the menu.
     */
    public static int lastResult = 0;

    /** Flags.  */
    public  static int[]     flags;

    /** Listener the game thread polls: 0 menu, 1 match, 2 Hall of Fame, 4 quit. */
    private static int screen;

    /** Cursor saved per menu state, indexed by state - 1. */
    public static int[] history = new int[34];

    /** Locale marked in the locale list. */
    public static int localeIndex = 0;

    /** Draw the background under the listeners. */
    public static boolean showBackground = true;

    /** The menu has been painted at least once. */
    public static boolean menuPainted;

    /**
     * Global state shared between classes. There is only one pending input and one pending output
     * at a time.
     */
    public static boolean dirty;

    /****** Value store.                                                  ******/

    private static String storeName = null;

    private static ByteArrayOutputStream buffer = null;

    private static DataOutputStream output = null;
    
    private static DataInputStream  input  = null;

    /** Slots.  */
    private static int[] slots = new int[21];
    
    /** Registers.  */
    private static int[] registers = new int[11];
    
    /** Texts. */
    private static String[] texts  = new String[1];

    /** Direct access to the slots. */
    public static final void setSlot(final int idx, final int value) {
        // Valid indexes are 0..20 for slots, 0..10 for registers and only 0 for texts. Other
        // indexes throw ArrayIndexOutOfBoundsException.
        slots[idx] = value;
    }
    
    /** Value of a slot. */
    public static final int getSlot(final int idx) {
        return slots[idx];
    }
    
    /** Direct access to the registers. */
    public static final void setRegister(final int idx, final int value) {
        registers[idx] = value;
    }
    
    /** Value of a register. */
    public static final int getRegister(final int idx) {
        return registers[idx];
    }
    
    /** Direct access to the texts. */
    public static final void setText(final int idx, final String value) {
        texts[idx] = value;
    }
    
    /** Direct access to the texts. */
    public static final String getText(final int idx) {
        return texts[idx];
    }

    /** Current menu page. */
    public static final void setPage(final int val) {
        currentPage = val;
    }
    
    /** Current menu page. */
    public static final int getPage() {
        return currentPage;
    }

    /** Current listener. */
    public static final void setScreen(final int val) {
        screen = val;
    }

    /** Current listener. */
    public static final int getScreen() {
        return screen;
    }

    /** Sets a flag; flags is created on first use. */
    public static final void setFlag(final int idx, final int value) {
        if (flags == null) {
            flags = new int[8];
        }
        flags[idx] = value;
    }

    /** Menu delay. */
    public static final void setDelay(final int d) {
        delay = d;
    }
    
    /** Menu delay. */
    public static final int getDelay() {
        return delay;
    }


    /**
     * Opens the record for reading.
     * @return A stream open for reading, or
     * null if the read failed.
     */
    public static final DataInputStream openInput(final String gameStoreName) {
        RecordStore rs = null;
        try {
            // Only record 1 is read. The store is closed before returning because the data is
            // already in memory. Returns null if the store is missing or any step fails.
            rs = RecordStore.openRecordStore(gameStoreName, false);
            input = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
        } catch (Exception e) {
            input = null;
            closeStore(rs);
        }
        return input;
    }

    /**
     * Writes go to memory and reach the store only when closeStreams calls flushRecord.
     */
    public static final DataOutputStream openOutput(final String gameStoreName) {
        try {
            Settings.storeName = gameStoreName;
            buffer = new ByteArrayOutputStream();
            output = new DataOutputStream(buffer);
        } catch (Exception e) {
        }
        return output;
    }

    public static final void closeStreams() {
        try {
            // The flush comes first. DataOutputStream over a byte array does not buffer, so the
            // bytes are all present. flushRecord clears buffer, so a second call writes nothing.
            if (buffer != null) {
                flushRecord();
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (input != null) {
                input.close();
                input  = null;
            }
        } catch (Exception e) {
        }
    }

    private static void flushRecord() {
        RecordStore rs = null;
        try {
            byte[] buf = buffer.toByteArray();
            buffer.close();
            buffer = null;
            
            rs = RecordStore.openRecordStore(storeName, true /* yes create. */);
            // Record 1 is overwritten when present. On a new store addRecord creates it, since
            // record ids start at 1.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, buf, 0, buf.length);
            } else {
                rs.addRecord(buf, 0, buf.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            closeStore(rs);
        }
    }

    /** Closes a store that a failed step left open. */
    private static void closeStore(final RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

}
