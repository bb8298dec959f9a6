/*
 * Maps the integer ResultCode from a token API answer to a named constant, falling back to
 * NOT_MAPPED when no constant has that number.
 */
package br.evvotec.gisagri.utils;

/**
 * The "ResultCode" of a token API answer. -1 is what the app itself writes for a failed request
 * (AbstractGisRestSecurity.formatExceptionResponse); a number not listed here is NOT_MAPPED.
 */
public enum ResultCode {
    SUCCESS(0),
    INVALID_CREDENTIALS(1),
    TOKEN_INVALID(2),
    TOKEN_EXPIRED(3),
    TOKEN_REQUIRED(4),
    UNKNOW_ERROR(-1),
    NOT_MAPPED(-2);

    private int code;

    ResultCode(int code) {
        this.code = code;
    }

    public static ResultCode getType(int code) {
        // A linear scan over the constants. An input of 5 matches nothing and gives NOT_MAPPED,
        // and an input of -2 also gives NOT_MAPPED, since that constant carries -2.
        for (ResultCode resultCode : values()) {
            if (resultCode.code == code) {
                return resultCode;
            }
        }
        return NOT_MAPPED;
    }
}
