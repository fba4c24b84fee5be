/*
 * Wraps the list of ErrorModel entries so the JSON body has a top-level errors array.
 */
package cz.jalmenex.ncc.dto;

import java.util.List;

/**
 * Chybová odpověď modulu.
 */
public class ErrorResponse {

	private List<ErrorModel> errors;

	public List<ErrorModel> getErrors() {
		return errors;
	}

	public void setErrors(final List<ErrorModel> errors) {
		this.errors = errors;
	}
}
