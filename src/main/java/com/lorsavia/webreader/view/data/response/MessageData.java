package com.lorsavia.webreader.view.data.response;

/**
 * A message from the publisher to show in the app.
 */
public class MessageData extends WSBase {
}
