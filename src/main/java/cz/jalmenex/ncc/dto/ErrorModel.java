/*
 * Mutable bean for a single error entry. In the JSON body its message appears as
 * errors[n].message, as ClientWhitelistTest checks.
 */
package cz.jalmenex.ncc.dto;

/**
 * Jedna chyba v odpovědi modulu.
 */
public class ErrorModel {

	private String fieldName;
	private String message;

	public String getFieldName() {
		return fieldName;
	}

	public String getMessage() {
		return message;
	}

	public void setFieldName(final String fieldName) {
		this.fieldName = fieldName;
	}

	public void setMessage(final String message) {
		this.message = message;
	}
}
