package com.vaadin.flow.component.webnotification;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * Options for a web notification.
 * <p>
 * Use {@link #builder()} to build an instance.
 *
 * @param body
 *            the notification body text
 * @param icon
 *            a URL of an image to display in the notification
 * @param tag
 *            a tag of the notification for grouping, replacing and closing
 *            related notifications
 * @param renotify
 *            whether the user should be alerted again when the notification
 *            replaces a visible notification with the same tag
 * @param requireInteraction
 *            whether the notification should stay on screen until the user
 *            clicks or dismisses it
 * @param silent
 *            whether to suppress sound and vibration
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record WebNotificationOptions(@Nullable String body,
        @Nullable String icon, @Nullable String tag, boolean renotify,
        boolean requireInteraction, boolean silent) implements Serializable {

    /**
     * Creates a new instance, validating that {@code renotify} is only set
     * together with a non-empty {@code tag} and not together with
     * {@code silent}.
     *
     * @throws IllegalArgumentException
     *             if {@code renotify} is set without a non-empty {@code tag},
     *             or together with {@code silent}
     */
    public WebNotificationOptions {
        // Renotify only applies when this notification replaces one with the same tag, so a
        // non-empty tag is required; both null and "" are rejected.
        if (renotify && (tag == null || tag.isEmpty())) {
            throw new IllegalArgumentException("renotify requires a tag");
        }
        // Renotify asks for a fresh alert while silent suppresses sound and vibration, so setting
        // both is rejected.
        if (renotify && silent) {
            throw new IllegalArgumentException(
                    "renotify cannot be combined with silent");
        }
    }

    /**
     * Creates a new builder.
     *
     * @return a new builder with all fields unset
     */
    public static Builder builder() {
        // A new builder starts with null strings and false flags, and that combination always
        // builds.
        return new Builder();
    }

    /**
     * A builder for {@link WebNotificationOptions}.
     */
    public static final class Builder implements Serializable {

        private @Nullable String body;
        private @Nullable String icon;
        private @Nullable String tag;
        private boolean renotify;
        private boolean requireInteraction;
        private boolean silent;

        /**
         * Instances come only from builder().
         */
        private Builder() {
        }

        /**
         * Sets the notification body text.
         *
         * @param body
         *            the body text, or {@code null} to leave unset
         * @return this builder
         */
        public Builder body(@Nullable String body) {
            this.body = body;
            return this;
        }

        /**
         * Sets a URL of an image to display in the notification.
         *
         * @param icon
         *            the icon URL, or {@code null} to leave unset
         * @return this builder
         */
        public Builder icon(@Nullable String icon) {
            this.icon = icon;
            return this;
        }

        /**
         * Sets a tag of the notification for grouping, replacing and closing
         * related notifications.
         *
         * @param tag
         *            the notification tag, or {@code null} to leave unset
         * @return this builder
         */
        public Builder tag(@Nullable String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Sets whether the user should be alerted again when this notification
         * replaces a visible notification with the same tag. Requires a tag.
         *
         * @param renotify
         *            {@code true} to alert the user on replacement
         * @return this builder
         */
        public Builder renotify(boolean renotify) {
            this.renotify = renotify;
            return this;
        }

        /**
         * Sets whether the notification should stay on screen until the user
         * clicks or dismisses it.
         *
         * @param requireInteraction
         *            whether interaction is required
         * @return this builder
         */
        public Builder requireInteraction(boolean requireInteraction) {
            this.requireInteraction = requireInteraction;
            return this;
        }

        /**
         * Sets whether to suppress sound and vibration.
         *
         * @param silent
         *            {@code true} to suppress sound and vibration
         * @return this builder
         */
        public Builder silent(boolean silent) {
            this.silent = silent;
            return this;
        }

        /**
         * Builds the {@link WebNotificationOptions}.
         *
         * @return the built options
         * @throws IllegalArgumentException
         *             if {@code renotify} is set without a non-empty
         *             {@code tag}, or together with {@code silent}
         */
        public WebNotificationOptions build() {
            // Validation runs only here, not in the setters, so tag, renotify and silent may be
            // set in any order. Builder.renotify(true).build() without a tag throws.
            return new WebNotificationOptions(body, icon, tag, renotify,
                    requireInteraction, silent);
        }
    }
}
