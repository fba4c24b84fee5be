/*
 * Holds the SMS roaming setting as a string rather than a boolean, with plain accessors.
 */
package cz.jalmenex.ncc.dto;

/**
 * Nastavení SMS na iSchránkách.
 */
public class CustomerDataSms {

	private String roaming;

	public String getRoaming() {
		return roaming;
	}

	public void setRoaming(final String roaming) {
		this.roaming = roaming;
	}

}
