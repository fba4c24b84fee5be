/*
 * Immutable entry for one event: all four values are fixed in the constructor and exposed only
 * through getters, so an entry cannot change after creation; status is a plain string, not an
 * enum.
 */
package cz.jalmenex.ncc.totp.dto;

import java.time.LocalDateTime;

/**
 * Záznam ncc.totp_log: uživatel, stav (LogStatus), čas a zařízení.
 */
public class Log {
	private final String userId;
	private final String status;
	private final LocalDateTime timestamp;
	private final String device;

	public Log(String userId, String status, LocalDateTime timestamp, String device) {
		this.userId = userId;
		this.status = status;
		this.timestamp = timestamp;
		this.device = device;
	}

	public String getUserId() { return userId; }
	public String getStatus() { return status; }
	public LocalDateTime getTimestamp() { return timestamp; }
	public String getDevice() { return device; }
}
