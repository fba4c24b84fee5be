package cz.jalmenex.ncc.dto;

/**
 * Prodejce zákazníka na iSchránkách.
 */
public class CustomerDataDealer {

	/**
	 * Dealer is held as a single string.
	 */
	private String name;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

}
