/*
 * Replacement for the licensing library's exception, which no registry serves: thrown when
 * AESObfuscator is given text that it did not make.
 */
package com.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
