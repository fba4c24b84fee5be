/*
 * Holds the Clickbox tenants setting as one unparsed string, with plain accessors.
 */
package cz.jalmenex.ncc.dto;

/**
 * Nastavení Clickbox na iSchránkách.
 */
public class CustomerDataClickbox {

	private String tenants;

	public String getTenants() {
		return tenants;
	}

	public void setTenants(final String tenants) {
		this.tenants = tenants;
	}

}
