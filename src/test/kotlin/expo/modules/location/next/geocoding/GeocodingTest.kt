/*
 * Robolectric tests of the geocode function, with BackendGeocoder shadowing
 * android.location.Geocoder. The shadow's companion holds static state: what to answer, and a
 * record of each query string and constructor locale. Tests set that state, and @Before clears it.
 * geocode runs under runBlocking. Tests check the returned addresses, what reached the backend,
 * the log lines, and which exception comes out.
 */
package expo.modules.location.next.geocoding

import android.content.Context
import android.location.Geocoder
import expo.modules.core.logging.Logger
import expo.modules.location.next.Coordinates
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog

/** The geocoding server: answers each query with the entries, error or failure that a test sets. */
@Implements(Geocoder::class)
class BackendGeocoder {
  /**
   * Static across tests, so resetBackend must clear it before each one.
   */
  companion object {
    var present = true
    var entries = emptyList<android.location.Address>()
    var error: String? = null
    var failure: RuntimeException? = null
    val queries = mutableListOf<String>()
    val locales = mutableListOf<Locale>()

    @JvmStatic
    @Implementation
    fun isPresent() = present
  }

  /**
   * Robolectric's hook for the Geocoder constructor; it records the locale the code under test
   * chose.
   */
  @Implementation
  fun __constructor__(context: Context, locale: Locale) {
    locales += locale
  }

  @Implementation
  fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) = answer(name, listener)

  /**
   * Only the listener overloads are shadowed and max is ignored; a reverse query is recorded as
   * "lat,lon", such as "39.8,-89.6".
   */
  @Implementation
  fun getFromLocation(latitude: Double, longitude: Double, max: Int, listener: Geocoder.GeocodeListener) =
    answer("$latitude,$longitude", listener)

  /**
   * The query is recorded before the failure is thrown, so failed calls still count. A set failure
   * is thrown straight from the call and wins over a set error. onError returns Unit, so the elvis
   * branch runs only when error is null, and entries go out as a mutable copy.
   */
  private fun answer(query: String, listener: Geocoder.GeocodeListener) {
    queries += query
    failure?.let { throw it }
    error?.let { listener.onError(it) } ?: listener.onGeocode(entries.toMutableList())
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BackendGeocoder::class])
class GeocodingTest {
  private val context = RuntimeEnvironment.getApplication()

  /**
   * With at = null, no latitude or longitude is set, so the address has no coordinates; the lines
   * fill indexes from 0.
   */
  private fun entry(vararg lines: String, at: Coordinates? = Coordinates(39.8, -89.6)) = android.location.Address(Locale.US).apply {
    at?.let { latitude = it.latitude; longitude = it.longitude }
    lines.forEachIndexed { index, line -> setAddressLine(index, line) }
  }

  /**
   * The default "en-US" is expected to reach the backend as Locale.US.
   */
  private fun geocode(query: GeocodingQuery, locale: String? = "en-US", logger: Logger? = null) =
    runBlocking { geocode(context, logger, query, locale) }

  @Before
  fun resetBackend() {
    BackendGeocoder.apply { present = true; entries = emptyList(); error = null; failure = null; queries.clear(); locales.clear() }
  }

  @Test
  fun `by address, entries without coordinates are dropped and blank fields are null`() {
    // The blank feature name and empty country must come back null. The blank middle line is
    // skipped in the joined text, giving "1 Main St, Springfield". The entry without coordinates
    // is dropped, leaving one.
    BackendGeocoder.entries = listOf(
      entry("1 Main St", " ", "Springfield").apply { featureName = " "; locality = "Springfield"; countryName = ""; countryCode = "US" },
      entry("Nowhere", at = null),
    )
    val address = geocode(GeocodingQuery.ByAddress("1 Main St")).single()
    assertEquals(listOf(39.8, -89.6), listOf(address.coordinates.latitude, address.coordinates.longitude))
    assertEquals(listOf(null, "1 Main St, Springfield", "Springfield", null, "US"),
      listOf(address.name, address.formattedAddress, address.city, address.country, address.isoCountryCode))
    assertEquals(listOf("1 Main St"), BackendGeocoder.queries)
    assertEquals(listOf(Locale.US), BackendGeocoder.locales)
  }

  @Test
  fun `by coordinates, the latitude and longitude reach the backend`() {
    BackendGeocoder.entries = listOf(entry(), entry(at = Coordinates(1.0, 2.0)))
    // A null locale falls back to the device locale. The first entry has no address lines, so its
    // formatted address is null.
    val addresses = geocode(GeocodingQuery.ByCoordinates(Coordinates(39.8, -89.6)), locale = null)
    assertEquals(listOf(-89.6, 2.0), addresses.map { it.coordinates.longitude })
    assertNull(addresses[0].formattedAddress)
    assertEquals(listOf("39.8,-89.6"), BackendGeocoder.queries)
    assertEquals(listOf(Locale.getDefault()), BackendGeocoder.locales)
  }

  @Test
  fun `an unrecognised locale is logged and the device locale is used`() {
    BackendGeocoder.entries = listOf(entry("1 Main St"))
    // "!!" is no locale tag, so a warning is logged under the logger's tag and the device locale
    // is used.
    assertEquals(1, geocode(GeocodingQuery.ByAddress("1 Main St"), "!!", Logger("geocoding")).size)
    assertEquals(listOf(Locale.getDefault()), BackendGeocoder.locales)
    assertEquals(
      listOf("[expo-location] Unrecognized locale '!!', the device locale will be used instead."),
      ShadowLog.getLogsForTag("geocoding").map { it.msg },
    )
  }

  @Test
  fun `errors are mapped to the geocoding exceptions`() {
    val query = GeocodingQuery.ByAddress("1 Main St")
    BackendGeocoder.error = "offline"
    assertEquals("offline", assertThrows(GeocodingUnavailableException::class.java) { geocode(query) }.cause?.message)
    // The error is still set, yet the thrown failure wins and comes back as
    // GeocodingFailedException.
    BackendGeocoder.failure = IllegalArgumentException("bad query")
    assertEquals("bad query", assertThrows(GeocodingFailedException::class.java) { geocode(query) }.cause?.message)
    BackendGeocoder.present = false
    assertThrows(NoGeocodingBackendException::class.java) { geocode(query) }
    // Two queries, not three: with no backend present, the call fails before any query is made.
    assertEquals(2, BackendGeocoder.queries.size)
  }
}
