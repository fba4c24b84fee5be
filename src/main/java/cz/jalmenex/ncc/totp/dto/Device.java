/*
 * Mutable record of one device enrolment for a user: its identifiers, secret bytes, one-time-code
 * settings, failure count and timestamps. Every field is a nullable reference, set and read
 * through plain accessors with no checks or derived values.
 */
package cz.jalmenex.ncc.totp.dto;

import java.time.LocalDateTime;
import java.util.UUID;

public class Device {
	private Long id;
	private String userId;
	private UUID requestId;
	private String deviceHash;
	/**
	 * The getter and setter pass this array reference straight through, so a caller who changes
	 * the array's contents changes what this object holds, and the reverse.
	 */
	private byte[] deviceSecret;
	private String algorithm;
	private Integer digits;
	private Integer period;
	/**
	 * Boxed, so it may hold null rather than zero; any code that unboxes it for counting must
	 * handle null first.
	 */
	private Integer failedAttempts;
	/**
	 * These timestamps carry no zone or offset, so all code that compares them must use one agreed
	 * zone.
	 */
	private LocalDateTime requestedAt;
	private LocalDateTime confirmedAt;
	private LocalDateTime failedAt;
	private LocalDateTime lockedUntil;

	public Long getId() { return id; }
	public String getUserId() { return userId; }
	public UUID getRequestId() { return requestId; }
	public String getDeviceHash() { return deviceHash; }
	public byte[] getDeviceSecret() { return deviceSecret; }
	public String getAlgorithm() { return algorithm; }
	public Integer getDigits() { return digits; }
	public Integer getPeriod() { return period; }
	public Integer getFailedAttempts() { return failedAttempts; }
	public LocalDateTime getRequestedAt() { return requestedAt; }
	public LocalDateTime getConfirmedAt() { return confirmedAt; }
	public LocalDateTime getFailedAt() { return failedAt; }
	public LocalDateTime getLockedUntil() { return lockedUntil; }

	public void setId(Long id) { this.id = id; }
	public void setUserId(String userId) { this.userId = userId; }
	public void setRequestId(UUID requestId) { this.requestId = requestId; }
	public void setDeviceHash(String deviceHash) { this.deviceHash = deviceHash; }
	public void setDeviceSecret(byte[] deviceSecret) { this.deviceSecret = deviceSecret; }
	public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }
	public void setDigits(Integer digits) { this.digits = digits; }
	public void setPeriod(Integer period) { this.period = period; }
	public void setFailedAttempts(Integer failedAttempts) { this.failedAttempts = failedAttempts; }
	public void setRequestedAt(LocalDateTime requestedAt) { this.requestedAt = requestedAt; }
	public void setConfirmedAt(LocalDateTime confirmedAt) { this.confirmedAt = confirmedAt; }
	public void setFailedAt(LocalDateTime failedAt) { this.failedAt = failedAt; }
	public void setLockedUntil(LocalDateTime lockedUntil) { this.lockedUntil = lockedUntil; }
}
