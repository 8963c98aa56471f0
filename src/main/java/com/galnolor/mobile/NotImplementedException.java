/*
 * Unchecked exception whose only constructor is package-private and sets a fixed message.
 */
package com.galnolor.mobile;

public class NotImplementedException extends RuntimeException {
    NotImplementedException() {
        super("Method not implemented");
    }
}
