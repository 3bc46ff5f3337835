/*
 * Unchecked exception the library throws when it is used before initialization.
 */
package com.pelvitia.library;

public class LibraryException extends RuntimeException {
    public LibraryException(String message) {
        super(message);
    }
}
