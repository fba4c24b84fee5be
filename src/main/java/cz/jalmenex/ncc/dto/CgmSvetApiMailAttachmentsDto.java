/*
 * Mutable holder for one mail attachment with plain getters and setters; it does no Base64
 * encoding itself.
 */
package cz.jalmenex.ncc.dto;

/**
 * Příloha mailu: název a obsah (Base64).
 */
public class CgmSvetApiMailAttachmentsDto {

	private String name;
	private String content;

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setContent(final String content) {
		this.content = content;
	}
}
