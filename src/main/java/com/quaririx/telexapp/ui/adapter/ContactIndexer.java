/*
 * Inserts a TelexLetterSeparator into the given list, in place, wherever the upper-cased first
 * letter of a contact differs from the previous one. It records one section entry per resulting
 * list position, so positions and sections map one to one. Every entry must be a TelexContact with
 * a non-empty name, or the cast or substring throws.
 */
package com.quaririx.telexapp.ui.adapter;

import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.entity.TelexEntity;
import com.quaririx.telexapp.entity.TelexLetterSeparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactIndexer {
	private Object[] sections;

	public void indexContacts(List<TelexEntity> contacts) {
		String lastLetter = "";
		List<String> matrix = new ArrayList<String>();
		for (int i = 0; i < contacts.size(); i++) {
			TelexContact contact = (TelexContact) contacts.get(i);
			String firstLetter = contact.getName().substring(0, 1).toUpperCase(Locale.getDefault());
			matrix.add(firstLetter);
			if (!lastLetter.equals(firstLetter)) {
				// insert a separator before the contact and skip past the contact
				contacts.add(i++, new TelexLetterSeparator(firstLetter));
				matrix.add(firstLetter);
				lastLetter = firstLetter;
			}
		}
		sections = matrix.toArray();
	}

	public Object[] getSections() {
		return sections;
	}

	/**
	 * Identity mappings, since each list position has its own section entry.
	 */
	public int getPositionForSection(int sectionIndex) {
		return sectionIndex;
	}

	public int getSectionForPosition(int position) {
		return position;
	}
}
