// Stands in for xUtils 2.x (com.lidroid.xutils): the body of a POST. String fields go as a UTF-8
// urlencoded form; once a File is added the body is multipart/form-data (the file part named by its
// key, with the file's own name as filename).
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	/** Each entry is {name, String or File}, in the order added. */
	final List<Object[]> bodyParams = new ArrayList<Object[]>();

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.add(new Object[] { name, file });
	}

	boolean hasFile() {
		for (Object[] param : bodyParams) {
			if (param[1] instanceof File) {
				return true;
			}
		}
		return false;
	}
}
