/*
 * Lists the operations an ACL rule can name; parse accepts exactly these names.
 */
package com.cydato.common.namespace;

/** Operations that ACL rules allow or deny. */
public enum AclVerb {
    CREATE,
    GET,
    DELETE,
    EXECUTE
}
