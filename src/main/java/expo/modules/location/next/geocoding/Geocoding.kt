/*
 * Runs forward or reverse geocoding through Android's Geocoder and converts the results to Address
 * records. geocode checks that a backend exists and resolves the locale. findAddresses then uses
 * the callback API on Android 13 and later, or the blocking API on an IO thread before that.
 * Failures are mapped to module exceptions by type.
 */
package expo.modules.location.next.geocoding

import android.content.Context
import android.location.Geocoder
import android.os.Build
import androidx.annotation.RequiresApi
import expo.modules.core.logging.Logger
import expo.modules.location.next.Coordinates
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Upper bound passed to every Geocoder query; the backend may return fewer.
 */
private const val MAX_GEOCODING_RESULTS = 4

private suspend fun Geocoder.findAddresses(query: GeocodingQuery): List<android.location.Address> =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    findAddressesModern(query)
  } else {
    findAddressesLegacy(query)
  }

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
private suspend fun Geocoder.findAddressesModern(query: GeocodingQuery): List<android.location.Address> =
  suspendCancellableCoroutine { continuation ->
    val listener = object : Geocoder.GeocodeListener {
      override fun onGeocode(addresses: MutableList<android.location.Address>) {
        continuation.resume(addresses)
      }

      // Resuming with an IOException makes geocode report this as GeocodingUnavailableException.
      override fun onError(errorMessage: String?) {
        continuation.resumeWithException(IOException(errorMessage))
      }
    }

    when (query) {
      is GeocodingQuery.ByAddress ->
        getFromLocationName(query.address, MAX_GEOCODING_RESULTS, listener)
      is GeocodingQuery.ByCoordinates ->
        getFromLocation(query.coordinates.latitude, query.coordinates.longitude, MAX_GEOCODING_RESULTS, listener)
    }
  }

/**
 * The deprecated call blocks, so it runs on Dispatchers.IO; a null result becomes an empty list.
 */
@Suppress("DEPRECATION")
private suspend fun Geocoder.findAddressesLegacy(query: GeocodingQuery): List<android.location.Address> =
  withContext(Dispatchers.IO) {
    when (query) {
      is GeocodingQuery.ByAddress -> getFromLocationName(query.address, MAX_GEOCODING_RESULTS)
      is GeocodingQuery.ByCoordinates -> getFromLocation(query.coordinates.latitude, query.coordinates.longitude, MAX_GEOCODING_RESULTS)
    }
  } ?: emptyList()

private fun android.location.Address.toAddress(): Address? {
  // Address requires coordinates, so a result missing either one is dropped by mapNotNull in
  // geocode.
  if (!hasLatitude() || !hasLongitude()) {
    return null
  }

  return Address(
    Coordinates(latitude, longitude),
    name = featureName?.takeIf { it.isNotBlank() },
    formattedAddress = formattedAddressOrNull(),
    city = locality?.takeIf { it.isNotBlank() },
    country = countryName?.takeIf { it.isNotBlank() },
    isoCountryCode = countryCode?.takeIf { it.isNotBlank() },
  )
}

private fun android.location.Address.formattedAddressOrNull(): String? =
  (0..maxAddressLineIndex)
    .mapNotNull { getAddressLine(it) }
    .filter { it.isNotBlank() }
    .joinToString(", ")
    .takeIf { it.isNotBlank() }

private fun resolveLocale(locale: String?, logger: Logger?): Locale {
  if (locale == null) {
    return Locale.getDefault()
  }

  return Locale.forLanguageTag(locale).also {
    // forLanguageTag gives an empty language for a tag it cannot parse, so the device locale is
    // used; the return exits resolveLocale from inside also.
    if (it.language.isEmpty()) {
      logger?.warn("[expo-location] Unrecognized locale '$locale', the device locale will be used instead.")
      return Locale.getDefault()
    }
  }
}

suspend fun geocode(context: Context, logger: Logger?, query: GeocodingQuery, locale: String?): List<Address> {
  // Without a backend no query can succeed, so this fails before building a Geocoder.
  if (!Geocoder.isPresent()) {
    throw NoGeocodingBackendException()
  }

  val resolvedLocale = resolveLocale(locale, logger)
  return try {
    Geocoder(context, resolvedLocale)
      .findAddresses(query)
      .mapNotNull { it.toAddress() }
  } catch (exception: CancellationException) {
    // Rethrow as-is so cancellation isn't misreported as a geocoding failure
    throw exception
  } catch (exception: IOException) {
    // Both the legacy call's IOException and the modern path's error callback end here.
    throw GeocodingUnavailableException(exception)
  } catch (exception: RuntimeException) {
    // Other runtime errors, such as IllegalArgumentException for out-of-range coordinates, become
    // GeocodingFailedException.
    throw GeocodingFailedException(exception)
  }
}
