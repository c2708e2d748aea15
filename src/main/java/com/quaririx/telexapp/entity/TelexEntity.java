/*
 * Serializable entry reporting its EntityType, which tells contacts from separators.
 */
package com.quaririx.telexapp.entity;

import java.io.Serializable;

public interface TelexEntity extends Serializable{
    EntityType getType();
}
