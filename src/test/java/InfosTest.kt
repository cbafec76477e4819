/*
 * Checks that the info module turns platform state into maps for JS. Each test first sets
 * Robolectric shadows: the install source, StatFs, telephony, connectivity, or the default locale
 * and time zone. It then calls a module getter and compares the values under the returned keys.
 * The module is fetched from a fresh host context per test instance. An unknown package and a
 * device with no active network are both expected to give null.
 */
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import syrovan.reactnative.infos.ReactNativeInfosModule
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class InfosTest {
  private val host = host()
  private val infos: ReactNativeInfosModule = host.module("ReactNativeInfos")

  @Test
  fun packageInfo() {
    // Records an install source for the app's own package "d.v", so installSourceInfo has an
    // installingPackageName to report.
    shadowOf(host.packageManager).setInstallSourceInfo("d.v", "com.android.vending", "com.android.vending")
    // Passing null asks about the app's own package, which is why bundleId and packageName both
    // read d.v.
    val app = infos.getPackageInfo(null)!!
    assertEquals(listOf("d.v", "d.v"), listOf(app.getString("bundleId"), app.getString("packageName")))
    assertEquals("com.android.vending", app.getMap("installSourceInfo")!!.getString("installingPackageName"))
    // An unknown package name yields null rather than a throw.
    assertNull(infos.getPackageInfo("no.such.app"))
  }

  @Test
  fun deviceStorageAndCarrier() {
    val device = infos.getDeviceInfo()
    // The expected 35 has to match the SDK level these tests run under.
    assertEquals(35, device.getInt("sdkVersion"))
    assertEquals(android.os.Build.MODEL, device.getString("model"))
    // Registers 100 total, 40 free and 30 available blocks for filesDir. With the shadow's
    // 4096-byte blocks the module must report bytes, e.g. available = 30 * 4096 = 122880.
    ShadowStatFs.registerStats(host.filesDir, 100, 40, 30)
    val storage = infos.getStorageInfo()
    assertEquals(listOf(30.0, 40.0, 100.0).map { it * 4096 }, listOf("available", "free", "total").map { storage.getDouble(it) })
    val telephony = host.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // Operator name and network country set on the shadow come back under simOperatorName and
    // networkCountry.
    shadowOf(telephony).setSimOperatorName("Carrier")
    shadowOf(telephony).setNetworkCountryIso("cz")
    val carrier = infos.getCarrierInfo()
    assertEquals(listOf("Carrier", "cz"), listOf(carrier.getString("simOperatorName"), carrier.getString("networkCountry")))
  }

  @Test
  fun activeNetworkTransport() {
    val connectivity = host.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    // Capabilities with only the Wi-Fi transport, attached to the active network, so wifi must
    // read true and cellular false.
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    val transport: ReadableMap = infos.getActiveNetworkTransport()!!
    assertEquals(listOf(true, false), listOf(transport.getBoolean("wifi"), transport.getBoolean("cellular")))
    // Once the default network is inactive and the active network info is cleared, the module must
    // return null rather than a map of false flags.
    shadowOf(connectivity).setDefaultNetworkActive(false)
    shadowOf(connectivity).setActiveNetworkInfo(null)
    assertNull(infos.getActiveNetworkTransport())
  }

  @Test
  fun localesAndTimeZone() {
    // Default locale and time zone are process-wide, so they are set before the getters read them.
    Locale.setDefault(Locale.GERMANY)
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
    val locale = infos.getDefaultLocale()
    // de_DE is the locale's toString form, and DEU is the three-letter ISO country code.
    assertEquals(listOf("de_DE", "de", "DE", "DEU"),
        listOf("code", "language", "country", "isoCountry").map { locale.getString(it) })
    // Only the count is checked: more than one locale must be listed.
    assertTrue(infos.getLocales().size() > 1)
    val zone = infos.getDefaultTimeZone()
    // Tokyo keeps no daylight saving, so its offset is a fixed 9 * 3600000 = 32400000 ms on any
    // date.
    assertEquals(listOf("Asia/Tokyo", 9 * 3600000), listOf(zone.getString("id"), zone.getInt("offset")))
  }
}
