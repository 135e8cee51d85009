package com.vaadin.flow.component.page;

import tools.jackson.databind.JsonNode;

/**
 * The result of JavaScript sent to the browser, as the JSON value the
 * browser answers with.
 */
public interface PendingJavaScriptResult extends JavaScriptResult<JsonNode> {
}
