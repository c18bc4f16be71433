/*
 * Enumerates three SMS kinds as plain constants, with no fields or methods.
 */
package com.syvoria.unica;

public enum SmsType{
    HOME_SMS,

    OUT_SMS,

    PHOTO_SMS
}
