/*
 * Holds a server request's id, type and name together with the response text. equals and hashCode
 * look only at request_id, so two responses with the same id are equal whatever their other fields
 * hold.
 */
package com.mirarix.zbaboIM.db;

public class ServerResponse {

	private static final int PRIME_NUM = 31;
	private static final int PRIME_NUM_NEXT = PRIME_NUM + 1;
	private static final int RESULT_INT = 1;

	private long request_id;
	private String request_type;
	private String request_name;
	private String response;

	public ServerResponse(long id, String type, String name, String response) {
		this.request_id = id;
		this.request_type = type;
		this.request_name = name;
		this.response = response;
	}

	public long getRequestId() {
		return request_id;
	}

	public void setRequestId(long request_id) {
		this.request_id = request_id;
	}

	public String getRequestType() {
		return request_type;
	}

	public void setRequestType(String request_type) {
		this.request_type = request_type;
	}

	public String getRequestName() {
		return request_name;
	}

	public void setRequestName(String request_name) {
		this.request_name = request_name;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	@Override
	public int hashCode() {
		// The shift by 32 folds the upper half of the long into the lower half; request_id 5 gives
		// 5 ^ 0 = 5, and 31 * 1 + 5 = 36.
		return PRIME_NUM * RESULT_INT + (int) (request_id ^ (request_id >>> PRIME_NUM_NEXT));
	}

	@Override
	public boolean equals(Object obj) {
		// The result is true for the same object, or for another ServerResponse with the same id;
		// null fails instanceof and gives false.
		boolean result = true;
		if (this != obj) {
			if (!(obj instanceof ServerResponse))
				result = false;
			else {
				ServerResponse other = (ServerResponse) obj;
				if (this.getRequestId() != other.getRequestId())
					result = false;
			}
		}
		return result;
	}

}
