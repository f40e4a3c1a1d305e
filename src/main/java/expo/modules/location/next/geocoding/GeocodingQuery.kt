package expo.modules.location.next.geocoding

import expo.modules.location.next.Coordinates

/**
 * What geocode looks up: an address text, or coordinates for a reverse lookup.
 */
sealed class GeocodingQuery {
  class ByAddress(val address: String) : GeocodingQuery()

  class ByCoordinates(val coordinates: Coordinates) : GeocodingQuery()
}
