/*
 * Orders contacts by name, ignoring case, and places contacts with a null name after all named
 * ones. Both arguments are cast to TelexContact, so any other TelexEntity subtype throws a
 * ClassCastException.
 */
package com.quaririx.telexapp;

import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.entity.TelexEntity;

import java.util.Comparator;

/**
 * Compares TelexEntities by name
 * CAUTION: ignoring presence!
 *
 */
public class TelexContactComparator implements Comparator<TelexEntity> {

	@Override
	public int compare(TelexEntity lhs, TelexEntity rhs) {
		TelexContact contactLess = (TelexContact) lhs;
		TelexContact contactGreater = (TelexContact) rhs;

		String name = contactLess.getName();
		int result;
		if (name != null) {
			String otherName = contactGreater.getName();
			// contacts without a name go last
			result = otherName != null ? name.compareToIgnoreCase(otherName) : -1;
		} else {
			// Two contacts without names compare as equal.
			result = contactGreater.getName() == null ? 0 : 1;
		}

		return result;
	}
}
