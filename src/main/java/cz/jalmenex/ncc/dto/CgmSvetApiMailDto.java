/*
 * Carries one outgoing mail request as mutable fields with plain getters and setters: addressing,
 * content given as a template name or body text, an attachment list and credentials. No values are
 * validated or defaulted.
 */
package cz.jalmenex.ncc.dto;

import java.util.List;

public class CgmSvetApiMailDto {

	private String recipient;
	private String subject;
	private String template;
	private String body;
	/**
	 * The setter stores the caller's list itself rather than a copy, so later changes to that list
	 * show here. The field stays null until set.
	 */
	private List<CgmSvetApiMailAttachmentsDto> attachments;
	private String credentials;

	public String getRecipient() {
		return recipient;
	}

	public String getSubject() {
		return subject;
	}

	public String getTemplate() {
		return template;
	}

	public String getBody() {
		return body;
	}

	public List<CgmSvetApiMailAttachmentsDto> getAttachments() {
		return attachments;
	}

	public String getCredentials() {
		return credentials;
	}

	public void setRecipient(final String recipient) {
		this.recipient = recipient;
	}

	public void setSubject(final String subject) {
		this.subject = subject;
	}

	public void setTemplate(final String template) {
		this.template = template;
	}

	public void setBody(final String body) {
		this.body = body;
	}

	public void setAttachments(final List<CgmSvetApiMailAttachmentsDto> attachments) {
		this.attachments = attachments;
	}

	public void setCredentials(final String credentials) {
		this.credentials = credentials;
	}
}
