package net.beltaza.moddetector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class BrandTest {

    @Test
    void decodeReadsThePrefixOrTakesTheWholePayload() {
        assertEquals("fabric", Brand.decode(new byte[] {6, 'f', 'a', 'b', 'r', 'i', 'c'}));
        assertEquals("vanilla", Brand.decode("vanilla".getBytes(StandardCharsets.UTF_8)));
        assertEquals("\u0009ab", Brand.decode(new byte[] {9, 'a', 'b'}));
        assertEquals(6, Brand.decode(new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 'x'})
                .length());
        assertNull(Brand.decode(new byte[] {0}));
    }

    @Test
    void joinChannelsStopsAtTheFirstChannelThatDoesNotFit() {
        assertEquals("aaaa, bbbb", ModDetectorPlugin.joinChannels(List.of("aaaa", "bbbb", "cccccc", "d"), 13));
    }
}
