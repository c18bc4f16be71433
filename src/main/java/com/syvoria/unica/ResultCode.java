/*
 * Result codes, each with a fixed integer value that fromCode maps back to its constant.
 */
package com.syvoria.unica;

enum ResultCode {
    RES_OK(0),
    RES_ERROR(1),
    RES_NO_CONNECTION(2),
    RES_CANT_CONNECT(3),
    RES_ALREADY_CONNECTED(4),
    RES_ALREADY_DISCONNECTED(5),
    RES_INTERFACE_UNK(6),
    RES_TIMEOUT(7),
    RES_ACCESS_DENIED(8),
    RES_NETWORK_UNREACHABLE(9),
    RES_NO_ROUTE_TO_HOST(10),
    RES_ERR_NO_MSG(11),
    RES_ERR_NOT_COMPATIBLE(12);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    /**
     * Searches values() in order. For example, 7 returns RES_TIMEOUT, and an unknown value such as
     * 13 returns null.
     */
    static ResultCode fromCode(int val) {
        for (ResultCode resultCode : values())
            if (resultCode.getCode() == val)
                return resultCode;
        return null;
    }

    public int getCode() {
        return code;
    }
}
