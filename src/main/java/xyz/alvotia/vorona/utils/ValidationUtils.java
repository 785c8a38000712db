/*
 * Checks user-entered text against patterns; each check rejects null first.
 */
package xyz.alvotia.vorona.utils;

import android.util.Patterns;

public class ValidationUtils {

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Letters with spaces, dots, apostrophes or hyphens between them, at least two letters.
     */
    public static boolean isPersonNameValid(String name) {
        // For example, "Ab c." passes with its trailing dot, while "A" fails because a letter is
        // needed at both ends.
        return name != null && name.trim().matches("\\p{L}[\\p{L} .'-]*\\p{L}\\.?");
    }

    /**
     * At least five characters, holding a letter.
     */
    public static boolean isAddressValid(String address) {
        return address != null && address.trim().length() >= 5 && address.matches("(?s).*\\p{L}.*");
    }

    /**
     * Rejects null, empty, "unknown" and ids made of one repeated character (such as the all-zero
     * id of an emulator).
     */
    public static boolean isDeviceIdValid(String deviceId) {
        // The back-reference rejects ids such as "0000" or "aaaa", while "0001" passes.
        return deviceId != null && !deviceId.trim().isEmpty() && !"unknown".equalsIgnoreCase(deviceId)
                && !deviceId.matches("(.)\\1*");
    }

    private ValidationUtils() {
    }
}
