/*
 * A source that supplies its content as a JSON object through getData.
 */
package com.garrevan.view.bridge;

import org.json.JSONObject;

public interface DataProvider {
	JSONObject getData();
}
