package com.dravodor.friendsapp.utill;

import android.util.Patterns;

/**
 * Rules for the add-staff, add-vehicle and driver forms. Each takes the field's text as typed.
 */
public class Validation {

    /** A name (person, user or vehicle): letters, digits, spaces and . _ - ' with at least one letter or digit. */
    public static boolean validateUname(String name) {
        return name != null && name.trim().matches("[\\p{L}0-9][\\p{L}0-9 ._'-]*");
    }

    /** At least 6 characters, no spaces. */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6 && !password.contains(" ");
    }

    public static boolean isValidMail(String mail) {
        return mail != null && Patterns.EMAIL_ADDRESS.matcher(mail.trim()).matches();
    }

    /** A 10-digit mobile (or SIM) number. */
    public static boolean isValidMobile(String mobile) {
        return mobile != null && mobile.trim().matches("[0-9]{10}");
    }

    /** A registration number: 4 to 15 letters and digits, at least one of each; single spaces or hyphens may separate groups. */
    public static boolean isValidRegNO(String regNo) {
        if (regNo == null) {
            return false;
        }
        String compact = regNo.trim().replaceAll("[ -]", "");
        return regNo.trim().matches("[A-Za-z0-9]+([ -][A-Za-z0-9]+)*")
                && compact.length() >= 4 && compact.length() <= 15
                && compact.matches(".*[A-Za-z].*") && compact.matches(".*[0-9].*");
    }

    /** A device IMEI: 15 digits. */
    public static boolean isValidImei(String imei) {
        return imei != null && imei.trim().matches("[0-9]{15}");
    }
}
