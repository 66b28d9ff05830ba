package com.websina.persistence;

/**
 * A database failure that the upgrade can't go on from.
 */
public class DBException extends Exception {
    /**
     * @param cause the failure behind it
     */
    public DBException(Throwable cause) {
        super(cause);
    }
}
