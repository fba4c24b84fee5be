/*
 * Holds the Clickdoc licence as a single string, read and written through plain accessors.
 */
package cz.jalmenex.ncc.dto;

/**
 * Nastavení Clickdoc na iSchránkách.
 */
public class CustomerDataClickdoc {

	private String licence;

	public String getLicence() {
		return licence;
	}

	public void setLicence(final String licence) {
		this.licence = licence;
	}

}
