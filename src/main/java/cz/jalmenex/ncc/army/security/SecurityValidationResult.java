/*
 * Carries a pass/fail flag and, for a refusal, a message; RequestSecurityValidator passes null as
 * the message for every passing result.
 */
package cz.jalmenex.ncc.army.security;

public class SecurityValidationResult {
    boolean validationResult;
    String errorMessage;

    public SecurityValidationResult(boolean validationResult, String errorMessage) {
        this.validationResult = validationResult;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isValidationResult() {
        return validationResult;
    }
}
