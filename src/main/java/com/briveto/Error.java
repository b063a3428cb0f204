package com.briveto;

/**
 * Error result carrying a negative code and a message. The named codes run from -1 to -14, -20 and
 * -21 are used only by the connect errors, and -999 is set apart.
 */
@SuppressWarnings("WeakerAccess")
public class Error {
    public int code;
    public String message;

    public static final int ERROR_UNKNOWN = -1;            // The error is unknown.
    public static final int ERROR_NOT_FOUND = -2;        // The operation to build an object was not found.
    public static final int ERROR_FILTERED = -3;         // The operation to build an object was filtered.
    public static final int ERROR_PARAMETERS = -4;          // A parameter to the function is invalid.
    public static final int ERROR_RANGE = -5;            // A parameter value to the function is out of range.
    public static final int ERROR_TIMEOUT = -6;             // The operation failed due to a timeout.
    public static final int ERROR_CANCELLED = -7;           // The operation was cancelled.
    public static final int ERROR_DISABLED = -8;            // The operation is disabled.
    public static final int ERROR_ACCESS = -9;                  // The operation failed due to permissions.
    public static final int ERROR_BUSY = -10;          // The operation failed due to a pending operation.
    public static final int ERROR_MANUFACTURER = -11;            // The operation failed due to a manufacturer issue.
    public static final int ERROR_MODEL = -12;                 // The operation failed due to a model issue.
    public static final int ERROR_GATT_VERIFY = -13;
    public static final int ERROR_GATT_INVALID = -14;        // The operation failed due to invalid GATT data.


    /**
     * Far from the other codes, so it never collides with them.
     */
    public static final int ERROR_PENDING = -999;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The message is empty, so toString gives " (code=-4)" for ERROR_PARAMETERS.
     */
    public Error(int code) {
        this(code, "");
    }

    public Error() {
        this(ERROR_UNKNOWN, "An unknown error occurred.");
    }

    /**
     * Equality compares only the code; the message and subclass are ignored.
     */
    public boolean equals(Object error) {
        return (error instanceof Error && ((Error) error).code == this.code);
    }

    public int hashCode() {
        return code;
    }

    public String toString() {
        // e.g. "The object was not found (code=-2)".
        return String.format("%s (code=%d)", message, code);
    }

    /**
     * Takes the no-argument constructor, so it carries ERROR_UNKNOWN and its default message.
     */
    public static class ErrorUnknown extends Error {
    }

    public static class ErrorNotFound extends Error {
        public ErrorNotFound() {
            super(ERROR_NOT_FOUND, "The object was not found");
        }
    }

    public static class ErrorFiltered extends Error {
        public ErrorFiltered() {
            super(ERROR_FILTERED, "The object was filtered");
        }
    }

    public static class ErrorParameters extends Error {
        public ErrorParameters() {
            super(ERROR_PARAMETERS, "The parameter is invalid");
        }
    }

    public static class ErrorRange extends Error {
        public ErrorRange() {
            super(ERROR_RANGE, "The parameter is out of range");
        }
    }

    public static class ErrorTimeout extends Error {
        public ErrorTimeout() {
            super(ERROR_TIMEOUT, "The operation timed out");
        }
    }

    public static class ErrorCancelled extends Error {
        public ErrorCancelled() {
            super(ERROR_CANCELLED, "The operation was cancelled");
        }
    }

    public static class ErrorDisabled extends Error {
        public ErrorDisabled() {
            super(ERROR_DISABLED, "The operation was disabled");
        }
    }

    public static class ErrorAccess extends Error {
        public ErrorAccess() {
            super(ERROR_ACCESS, "The operation was not permitted");
        }
    }

    public static class ErrorNotConnectable extends Error {
        public ErrorNotConnectable() {
            super(-20, "The device is not connectable");
        }
    }

    public static class ErrorNotConnected extends Error {
        public ErrorNotConnected() {
            super(-21, "The device is not connected");
        }
    }
}
