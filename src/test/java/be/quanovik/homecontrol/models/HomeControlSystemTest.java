/*
 * Checks how HomeControlSystem.fromByteArray reads a discovery reply. reply() builds one fixed
 * 17-byte reply in which only the kind at index 1 and the extended type at index 16 change. Each
 * assertion then pairs a kind, an extended type and a declared length with an accepted system, a
 * null or a thrown exception.
 */
package be.quanovik.homecontrol.models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HomeControlSystemTest {

    /**
     * kind goes into index 1 and extendedType into the last byte, index 16. The int-to-byte casts
     * are needed because Java byte literals stop at 127, so 200 and 192 are stored as -56 and -64.
     */
    private static byte[] reply(int kind, int extendedType) {
        return new byte[]{0x44, (byte) kind, 10, 0, 0, (byte) 200, (byte) 192, 0, 2, 1, 0, 0, 0, 0, 1, 1, (byte) extendedType};
    }

    /** The discovery reply: serial and address read unsigned, 14 and 17 bytes accepted, others refused. */
    @Test
    public void readsSerialAndAddressOfBothReplyLengths() throws Exception {
        HomeControlSystem system = HomeControlSystem.fromByteArray(reply(0x0E, 3), 17);
        assertEquals("10.0.0.200", system.getSerial());
        assertEquals("192.0.2.1", system.getIpAddress().getHostAddress());
        // The same 17-byte array is passed with length 14, and the address still parses, so a
        // 14-byte reply needs nothing past index 13.
        assertEquals("192.0.2.1", HomeControlSystem.fromByteArray(reply(0x0E, 0), 14).getIpAddress().getHostAddress());
        // Kind 0x33 is accepted, but isNetwork() is false, unlike the 0x0E replies above.
        assertFalse(HomeControlSystem.fromByteArray(reply(0x33, 1), 17).isNetwork());
        // Length 15 is neither 14 nor 17, so the reply is refused with null even though the bytes
        // match a good reply.
        assertNull(HomeControlSystem.fromByteArray(reply(0x0E, 1), 15));
        assertNull(HomeControlSystem.fromByteArray(reply(0x22, 1), 17));
        assertNull(HomeControlSystem.fromByteArray(reply(0x0E, 4), 17));
    }

    /** Extended type 2 is an incompatible controller: it throws, unlike any other refused reply. */
    @Test
    public void extendedTypeTwoIsIncompatible() {
        try {
            HomeControlSystem.fromByteArray(reply(0x0E, 2), 17);
            // Reached only if no exception was thrown, which turns a silent null return into a
            // failure.
            fail();
        } catch (Exception expected) {
            assertEquals("Invalid extended type", expected.getMessage());
        }
    }
}
