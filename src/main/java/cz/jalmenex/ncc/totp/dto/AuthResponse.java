/*
 * Mutable carrier for the fields of an authentication reply. Every field starts null and is read
 * and written only through plain getters and setters with no checks. Callers therefore set just
 * the fields a given reply needs and leave the rest null.
 */
package cz.jalmenex.ncc.totp.dto;

import java.time.LocalDateTime;

public class AuthResponse {
	private String uid;
	private String uuid;
	private String secretCode;
	private String status;
	private String algorithm;
	/**
	 * Boxed Integer rather than int, so an unset digit or period count stays null instead of
	 * reading as zero.
	 */
	private Integer digits;
	private Integer periods;
	/**
	 * Both times are carried as preformatted strings; nothing here parses or validates them.
	 */
	private String ntpLocalTime;
	private String ntpUtcTime;
	private String error;
	/**
	 * A local date-time with no zone or offset, so whoever sets it and whoever reads it must agree
	 * on the zone.
	 */
	private LocalDateTime lockedUntil;
	/**
	 * Held as text rather than a number, so any arithmetic on it needs parsing first.
	 */
	private String remainingAttempts;
	private String name;
	private String email;
	private String phone;

	public String getUid() { return uid; }
	public String getUuid() { return uuid; }
	public String getSecretCode() { return secretCode; }
	public String getStatus() { return status; }
	public String getAlgorithm() { return algorithm; }
	public Integer getDigits() { return digits; }
	public Integer getPeriods() { return periods; }
	public String getNtpLocalTime() { return ntpLocalTime; }
	public String getNtpUtcTime() { return ntpUtcTime; }
	public String getError() { return error; }
	public LocalDateTime getLockedUntil() { return lockedUntil; }
	public String getRemainingAttempts() { return remainingAttempts; }
	public String getName() { return name; }
	public String getEmail() { return email; }
	public String getPhone() { return phone; }

	public void setUid(String uid) { this.uid = uid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
	public void setSecretCode(String secretCode) { this.secretCode = secretCode; }
	public void setStatus(String status) { this.status = status; }
	public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }
	public void setDigits(Integer digits) { this.digits = digits; }
	public void setPeriods(Integer periods) { this.periods = periods; }
	public void setNtpLocalTime(String ntpLocalTime) { this.ntpLocalTime = ntpLocalTime; }
	public void setNtpUtcTime(String ntpUtcTime) { this.ntpUtcTime = ntpUtcTime; }
	public void setError(String error) { this.error = error; }
	public void setLockedUntil(LocalDateTime lockedUntil) { this.lockedUntil = lockedUntil; }
	public void setRemainingAttempts(String remainingAttempts) { this.remainingAttempts = remainingAttempts; }
	public void setName(String name) { this.name = name; }
	public void setEmail(String email) { this.email = email; }
	public void setPhone(String phone) { this.phone = phone; }
}
