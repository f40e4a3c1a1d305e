/*
 * A latitude and longitude pair whose two fields cross to JS as a record.
 */
package expo.modules.location.next

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

@OptimizedRecord
public class Coordinates(
  @Field public val latitude: Double,
  @Field public val longitude: Double,
) : Record
