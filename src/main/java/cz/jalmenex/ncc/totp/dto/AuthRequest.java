/*
 * Mutable bean carrying the user details sent with an authentication request; every field stays
 * null until set. lockedUntil is a zone-less LocalDateTime, the same type that User uses for its
 * lock, and nothing here ties it to the other fields.
 */
package cz.jalmenex.ncc.totp.dto;

import java.time.LocalDateTime;

/**
 * Údaje uživatele v požadavku na ověření.
 */
public class AuthRequest {
	private String uid;
	private String name;
	private String email;
	private String phone;
	private LocalDateTime lockedUntil;

	public String getUid() { return uid; }
	public String getName() { return name; }
	public String getEmail() { return email; }
	public String getPhone() { return phone; }
	public LocalDateTime getLockedUntil() { return lockedUntil; }

	public void setUid(String uid) { this.uid = uid; }
	public void setName(String name) { this.name = name; }
	public void setEmail(String email) { this.email = email; }
	public void setPhone(String phone) { this.phone = phone; }
	public void setLockedUntil(LocalDateTime lockedUntil) { this.lockedUntil = lockedUntil; }
}
