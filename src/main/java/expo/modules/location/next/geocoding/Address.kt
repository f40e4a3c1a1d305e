/*
 * Holds one geocoding result as a Record: required coordinates plus nullable name, formatted
 * address, city, country and ISO country code, which geocode leaves null when blank.
 */
package expo.modules.location.next.geocoding

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord
import expo.modules.location.next.Coordinates

@OptimizedRecord
public class Address(
  @Field public val coordinates: Coordinates,
  @Field public val name: String?,
  @Field public val formattedAddress: String?,
  @Field public val city: String?,
  @Field public val country: String?,
  @Field public val isoCountryCode: String?,
) : Record
