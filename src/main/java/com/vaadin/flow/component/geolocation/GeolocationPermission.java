package com.vaadin.flow.component.geolocation;

/**
 * Geolocation permission state; UNKNOWN applies whenever none of the other three can be
 * determined.
 */
public enum GeolocationPermission {

  /** Permission was granted by the user (or was already granted). */
  GRANTED,

  /** Permission was denied by the user (or a policy). */
  DENIED,

  /**
   * The user will be asked first time the geolocation is being used.
   */
  PROMPT,

  /** Permission cannot be determined (e.g. PermissionsPolicy blocks access). */
  UNKNOWN;
}
