/*
 * Checks each Validation predicate that the forms use, with a few accepted and rejected inputs
 * apiece.
 */
package com.dravodor.friendsapp.utill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

    @Test
    public void formsAcceptWellFormedFieldsAndRejectTheRest() {
        // Letters, spaces and hyphens pass; a blank-only name and one with @ fail.
        assertTrue(Validation.validateUname("Ravi Kumar"));
        assertTrue(Validation.validateUname("Bus-12"));
        assertFalse(Validation.validateUname("   "));
        assertFalse(Validation.validateUname("ravi@home"));

        // Seven plain characters pass; three characters or a space fail.
        assertTrue(Validation.isValidPassword("secret1"));
        assertFalse(Validation.isValidPassword("abc"));
        assertFalse(Validation.isValidPassword("has space"));

        assertTrue(Validation.isValidMail("staff@example.com"));
        assertFalse(Validation.isValidMail("staff@"));

        // Ten digits pass; five digits, or digits mixed with letters, fail.
        assertTrue(Validation.isValidMobile("9876543210"));
        assertFalse(Validation.isValidMobile("98765"));
        assertFalse(Validation.isValidMobile("98765abcde"));

        // Compact and spaced registrations both pass; letters alone, or doubled hyphens, fail.
        assertTrue(Validation.isValidRegNO("KA01AB1234"));
        assertTrue(Validation.isValidRegNO("KA 01 AB 1234"));
        assertFalse(Validation.isValidRegNO("ABCDEF"));
        assertFalse(Validation.isValidRegNO("KA--01"));

        // Fifteen digits pass, fourteen fail.
        assertTrue(Validation.isValidImei("356938035643809"));
        assertFalse(Validation.isValidImei("35693803564380"));
    }
}
