/*
 * Orders data sensitivity levels and derives handling needs: audit for the last three levels,
 * encryption and retention only for PII and RESTRICTED.
 */
package com.cydato.core.governance;

public enum DataClassification {
    PUBLIC, INTERNAL, CONFIDENTIAL, PII, RESTRICTED;

    public boolean requiresAudit() {
        return this == CONFIDENTIAL || this == PII || this == RESTRICTED;
    }

    public boolean requiresEncryption() {
        return this == PII || this == RESTRICTED;
    }

    public boolean requiresRetentionPolicy() {
        return this == PII || this == RESTRICTED;
    }
}
