package com.quaririx.telexapp;

import java.util.regex.Pattern;

/**
 * Checks of user input: phone numbers and e-mail addresses.
 */
public class Validator {

	/**
	 * Digits with an optional leading '+', 7 to 15 of them (the longest international number).
	 */
	private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?\\d{7,15}");
	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

	private Validator() {
	}

	public static boolean isPhoneNumberValid(String number) {
		return number != null && PHONE_NUMBER.matcher(number).matches();
	}

	public static boolean validEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
