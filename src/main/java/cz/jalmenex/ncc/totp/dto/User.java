/*
 * Mutable bean for one user row, filled column by column by UserMapper. Its timestamps are
 * zone-less LocalDateTime values, and lockedUntil stays null when the column is NULL.
 */
package cz.jalmenex.ncc.totp.dto;

import java.time.LocalDateTime;

/**
 * Řádek ncc.totp_user.
 */
public class User {
	private String userId;
	private String name;
	private String email;
	private String phone;
	private LocalDateTime createdAt;
	/**
	 * Null means no lock is recorded; this bean does not compare it with the clock.
	 */
	private LocalDateTime lockedUntil;

	public String getUserId() { return userId; }
	public String getName() { return name; }
	public String getEmail() { return email; }
	public String getPhone() { return phone; }
	public LocalDateTime getCreatedAt() { return createdAt; }
	public LocalDateTime getLockedUntil() { return lockedUntil; }

	public void setUserId(String userId) { this.userId = userId; }
	public void setName(String name) { this.name = name; }
	public void setEmail(String email) { this.email = email; }
	public void setPhone(String phone) { this.phone = phone; }
	public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
	public void setLockedUntil(LocalDateTime lockedUntil) { this.lockedUntil = lockedUntil; }
}
