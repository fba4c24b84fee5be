/*
 * Holds the meddi licence as a single string with plain accessors.
 */
package cz.jalmenex.ncc.dto;

/**
 * Nastavení meddi.ai.
 */
public class CustomerDataMeddi {

	private String licence;

	public String getLicence() {
		return licence;
	}

	public void setLicence(final String licence) {
		this.licence = licence;
	}

}
