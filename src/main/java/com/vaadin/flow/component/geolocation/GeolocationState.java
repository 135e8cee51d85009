package com.vaadin.flow.component.geolocation;

import java.io.Serializable;

/**
 * Sealed to these three variants, so a switch over it needs no default branch.
 */
public sealed interface GeolocationState extends Serializable
    permits GeolocationState.Pending, GeolocationPosition, GeolocationError {

  /** A location has not been received yet; waiting for the browser. */
  record Pending() implements GeolocationState {
  }
}
