/*
 * Geocoding errors: no backend on the device, an unavailable service, or a failure, the last two
 * keeping their cause.
 */
package expo.modules.location.next.geocoding

class NoGeocodingBackendException : Exception("No geocoding backend is available on this device")

class GeocodingUnavailableException(cause: Throwable) : Exception("The geocoding service is unavailable", cause)

class GeocodingFailedException(cause: Throwable) : Exception("Geocoding failed", cause)
