/*
 * Plain mutable bean of four string properties that describes one stored entry. It is the element
 * type of both the DataResponses and StoredDataSnapshots lists.
 */
package cz.jalmenex.ncc.dto;

/**
 * Uložená data v úložišti hubu: požadavek, jeho popis a soubor.
 */
public class FetchDataResponse {

	/**
	 * Identifies the request that stored the data; this bean enforces no format.
	 */
	private String requestId;
	private String corporateAccountSapId;
	private String description;
	private String fileName;

	public String getRequestId() {
		return requestId;
	}

	public String getCorporateAccountSapId() {
		return corporateAccountSapId;
	}

	public String getDescription() {
		return description;
	}

	public String getFileName() {
		return fileName;
	}

	public void setRequestId(final String requestId) {
		this.requestId = requestId;
	}

	public void setCorporateAccountSapId(final String corporateAccountSapId) {
		this.corporateAccountSapId = corporateAccountSapId;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}
}
