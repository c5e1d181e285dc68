package com.lorsavia.webreader.view.data.response;

/**
 * Base of the responses parsed from the web service's JSON.
 */
public class WSBase {
}
