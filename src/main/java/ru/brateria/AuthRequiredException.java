/*
 * Checked exception with the fixed message authentication_required and no other data.
 */
package ru.brateria;

public class AuthRequiredException extends Exception {

	public AuthRequiredException() {
		super("authentication_required");
	}
}
