package cz.jalmenex.ncc.dto;

import java.util.List;

/**
 * Odpovědi s daty, které má zákazník k dispozici v úložišti hubu.
 */
public class DataResponses {

	/**
	 * Same item type as StoredDataSnapshots.
	 */
	private List<FetchDataResponse> dataResponses;

	public List<FetchDataResponse> getDataResponses() {
		return dataResponses;
	}

	public void setDataResponses(final List<FetchDataResponse> dataResponses) {
		this.dataResponses = dataResponses;
	}
}
