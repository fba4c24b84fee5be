/*
 * A fixed set of log labels; the enum adds no fields or methods.
 */
package cz.jalmenex.ncc.totp.dto;

public enum LogStatus {
	USER,
	DEVICE,
	PASSWORD,
	AUTHORIZE,
	SKIP,
	OK,
	FAIL,
	LOCK_DEVICE,
	LOCK_USER,
	UPDATE_USER,
	ADMIN,
	RESET,
	NEW
}
