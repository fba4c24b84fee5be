/*
 * Single-property mutable bean carrying one activation key string, with no check of its format.
 */
package cz.jalmenex.ncc.dto;

/**
 * Aktivační klíč Life vydaný hubem.
 */
public class LifeActivationKeyDto {

	private String lifeActivationKey;

	public String getLifeActivationKey() {
		return lifeActivationKey;
	}

	public void setLifeActivationKey(final String lifeActivationKey) {
		this.lifeActivationKey = lifeActivationKey;
	}
}
