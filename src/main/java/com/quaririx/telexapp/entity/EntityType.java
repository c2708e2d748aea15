/*
 * Kinds that TelexEntity.getType reports: a contact or a separator.
 */
package com.quaririx.telexapp.entity;

public enum EntityType {
    CONTACT, SEPARATOR
}
