/*
 * Groups a customer's corporate account identifier with a separate settings object for each
 * service, each held in a mutable field with a plain getter and setter. Nothing is initialised, so
 * any part may be null until set. Readers must check for null before reading a nested settings
 * object.
 */
package cz.jalmenex.ncc.dto;

/**
 * Relevantní chráněné informace o zákazníkovi na iSchránkách
 */
public class CustomerData {

	/**
	 * The identifier is held as a string, so leading zeros or letters are kept exactly as given.
	 */
	private String corporateAccountSapId;
	/**
	 * Setters store the given objects themselves, so later changes made through those objects are
	 * visible here.
	 */
	private CustomerDataDealer dealer;
	private CustomerDataClickbox clickbox;
	private CustomerDataClickdoc clickdoc;
	private CustomerDataMeddi meddi;
	private CustomerDataSms sms;

	public String getCorporateAccountSapId() {
		return corporateAccountSapId;
	}

	public CustomerDataDealer getDealer() {
		return dealer;
	}

	public CustomerDataClickbox getClickbox() {
		return clickbox;
	}

	public CustomerDataClickdoc getClickdoc() {
		return clickdoc;
	}

	public CustomerDataMeddi getMeddi() {
		return meddi;
	}

	public CustomerDataSms getSms() {
		return sms;
	}

	public void setCorporateAccountSapId(final String corporateAccountSapId) {
		this.corporateAccountSapId = corporateAccountSapId;
	}

	public void setDealer(final CustomerDataDealer dealer) {
		this.dealer = dealer;
	}

	public void setClickbox(final CustomerDataClickbox clickbox) {
		this.clickbox = clickbox;
	}

	public void setClickdoc(final CustomerDataClickdoc clickdoc) {
		this.clickdoc = clickdoc;
	}

	public void setMeddi(final CustomerDataMeddi meddi) {
		this.meddi = meddi;
	}

	public void setSms(final CustomerDataSms sms) {
		this.sms = sms;
	}
}
