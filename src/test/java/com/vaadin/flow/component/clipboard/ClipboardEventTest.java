/*
 * Unit tests that build ClipboardEvent objects directly through its four-argument constructor,
 * checking that empty or null text and HTML count as absent and that the returned file list
 * rejects additions.
 */
package com.vaadin.flow.component.clipboard;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ClipboardEventTest {

    @Test
    public void hasText_emptyOrNull_isFalse() {
        // Both the empty string and null are checked, so hasText must report false for zero-length
        // text as well as for missing text.
        ClipboardEvent empty = new ClipboardEvent("paste", "", null,
                List.of());
        ClipboardEvent nullText = new ClipboardEvent("paste", null, null,
                List.of());

        Assert.assertFalse(empty.hasText());
        Assert.assertFalse(nullText.hasText());
    }

    @Test
    public void hasHtml_emptyOrNull_isFalse() {
        ClipboardEvent empty = new ClipboardEvent("paste", null, "",
                List.of());
        ClipboardEvent nullHtml = new ClipboardEvent("paste", null, null,
                List.of());

        Assert.assertFalse(empty.hasHtml());
        Assert.assertFalse(nullHtml.hasHtml());
    }

    @Test
    public void getFiles_isUnmodifiable() {
        ClipboardFile file = new ClipboardFile("a", "text/plain", 1, new byte[1]);
        ClipboardEvent event = new ClipboardEvent("paste", null, null,
                List.of(file));

        Assert.assertEquals(1, event.getFiles().size());

        // The test passes only if add throws UnsupportedOperationException; a successful add
        // reaches the fail call, and any other exception escapes and fails the test.
        try {
            event.getFiles()
                    .add(new ClipboardFile("b", "text/plain", 1, new byte[1]));
            Assert.fail("Files list must be unmodifiable");
        } catch (UnsupportedOperationException ignored) {
        }
    }
}
