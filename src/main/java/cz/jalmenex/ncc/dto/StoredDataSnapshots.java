/*
 * Wraps a list of FetchDataResponse entries under the property snapshots; the list stays null
 * until set.
 */
package cz.jalmenex.ncc.dto;

import java.util.List;

/**
 * Data uložená zákazníkem v úložišti hubu.
 */
public class StoredDataSnapshots {

	private List<FetchDataResponse> snapshots;

	public List<FetchDataResponse> getSnapshots() {
		return snapshots;
	}

	public void setSnapshots(final List<FetchDataResponse> snapshots) {
		this.snapshots = snapshots;
	}
}
