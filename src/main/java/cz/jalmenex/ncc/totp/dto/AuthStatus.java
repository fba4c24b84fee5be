/*
 * Pairs a request UUID with a boolean outcome; status stays false until setStatus is called.
 */
package cz.jalmenex.ncc.totp.dto;

import java.util.UUID;

public class AuthStatus {
	private UUID uuid;
	private boolean status;

	public UUID getUuid() {
		return uuid;
	}

	public boolean isStatus() {
		return status;
	}

	public void setUuid(final UUID uuid) {
		this.uuid = uuid;
	}

	public void setStatus(final boolean status) {
		this.status = status;
	}
}
