/*
 * Lists the resource types an ACL rule can name; parse accepts exactly these names.
 */
package com.cydato.common.namespace;

/** Resource types that ACL rules apply to. */
public enum AclResource {
    TOPICS,
    CONSUMER_GROUPS
}
