/*
 * Encrypts values the way the app does before posting and hex-encodes them. It then checks that
 * the server's Crypt.decode gives each value back unchanged: an empty value, a short one, one of
 * exactly sixteen characters and a long non-ASCII one.
 */
package com.dravodor.friendsapp.utill;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import backend.Crypt;

public class MCryptTest {

    private static String roundTrip(String value) throws Exception {
        return Crypt.decode(MCrypt.bytesToHex(new MCrypt().encrypt(value)));
    }

    @Test
    public void everyValueTheAppPostsDecryptsBackOnTheServer() throws Exception {
        assertEquals("", roundTrip(""));
        assertEquals("demo@123", roundTrip("demo@123"));
        // exactly one block, and a long non-ASCII value over several blocks
        assertEquals("0123456789abcdef", roundTrip("0123456789abcdef"));
        String text = "Pickup at Café Müller, 名古屋 - stop no. 12 of the morning loop";
        assertEquals(text, roundTrip(text));
    }
}
