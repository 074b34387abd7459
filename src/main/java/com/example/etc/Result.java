package com.example.etc;

/**
 * Reads the string a pay call returns, resultStatus={..};memo={..};result={..}. "9000" is a paid
 * order. A part that is missing reads as null.
 */
public class Result {
	private String status;
	private String memo;

	public Result(String rawResult) {
		status = getValue(rawResult, "resultStatus");
		memo = getValue(rawResult, "memo");
	}

	private String getValue(String rawResult, String key) {
		if (rawResult == null) {
			return null;
		}
		String prefix = key + "={";
		int start = rawResult.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		int end = rawResult.indexOf("};", start);
		if (end < 0) {
			end = rawResult.lastIndexOf("}");
		}
		return end < start ? null : rawResult.substring(start, end);
	}

	public String getStatus() {
		return status;
	}

	public String getMemo() {
		return memo;
	}
}
