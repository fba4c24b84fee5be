package cz.jalmenex.ncc.dto;

/**
 * Popis dat ukládaných do úložiště hubu (část request multipartu, soubor je část file).
 */
public class DepositDataRequest {

	/**
	 * The same field name is used in FetchDataResponse.
	 */
	private String corporateAccountSapId;
	private String description;

	public String getCorporateAccountSapId() {
		return corporateAccountSapId;
	}

	public String getDescription() {
		return description;
	}

	public void setCorporateAccountSapId(final String corporateAccountSapId) {
		this.corporateAccountSapId = corporateAccountSapId;
	}

	public void setDescription(final String description) {
		this.description = description;
	}
}
