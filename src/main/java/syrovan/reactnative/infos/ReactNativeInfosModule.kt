/*
 * Collects package, device, storage, carrier, network, locale and time-zone facts from Android
 * APIs and returns them to JavaScript as bridge maps and arrays built with Arguments. Each
 * override answers one call independently, and the only state they share is the React application
 * context given at construction. Many fields depend on Build.VERSION.SDK_INT, so a newer API is
 * called only on releases that have it. Long values are sent as doubles because the bridge maps
 * have no long putter. toLocale is the shared formatter behind getLocales and getDefaultLocale.
 */
package syrovan.reactnative.infos

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import java.util.Locale
import java.util.MissingResourceException
import java.util.TimeZone

@ReactModule(name = ReactNativeInfosModule.NAME)
class ReactNativeInfosModule(reactContext: ReactApplicationContext) :
  NativeReactNativeInfosSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  /**
   * Looks up the given applicationId, or this app's own package when it is null, and returns null
   * if the package manager does not know it. For example, getPackageInfo(null) in an app whose
   * packageName is "x.y" reports "x.y" as bundleId.
   */
  override fun getPackageInfo(applicationId: String?): WritableMap? {
    try {
      val applicationContext = reactApplicationContext
      val localBundleId = applicationId ?: applicationContext.packageName
      // The signing flag is chosen by API level so that the field the signer loop reads below gets
      // filled: signingInfo on P and later, signatures before P.
      val packageInfo = applicationContext.packageManager.getPackageInfo(
        localBundleId,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          PackageManager.GET_SIGNING_CERTIFICATES
        } else {
          PackageManager.GET_SIGNATURES
        }
      )
      val payload = Arguments.createMap().apply {
        putString("bundleId", localBundleId)
        putString("packageName", packageInfo.packageName)
        // From P on, longVersionCode is read, which also carries the major version bits. It is
        // converted to a double because WritableMap has no long putter.
        putDouble("versionCode", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          packageInfo.longVersionCode.toDouble()
        } else {
          packageInfo.versionCode.toDouble()
        })
        putString("versionName", packageInfo.versionName)
        // Install and update times are epoch milliseconds, passed as doubles.
        putDouble("firstInstallTime", packageInfo.firstInstallTime.toDouble())
        putDouble("lastUpdateTime", packageInfo.lastUpdateTime.toDouble())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // getInstallSourceInfo exists only from R. Older releases take the else branch instead,
          // so JavaScript sees either installSourceInfo or installer, never both. This call can
          // also throw NameNotFoundException, which the catch below handles.
          val installSourceInfo = applicationContext.packageManager.getInstallSourceInfo(localBundleId)
          putMap("installSourceInfo", Arguments.createMap().apply {
            putInt("describeContents", installSourceInfo.describeContents())
            putString("initiatingPackageName", installSourceInfo.initiatingPackageName)
            putString("installingPackageName", installSourceInfo.installingPackageName)
            putString("originatingPackageName", installSourceInfo.originatingPackageName)
            // packageSource needs Tiramisu and updateOwnerPackageName needs Upside Down Cake, so
            // the nested checks add keys only as far as the running release allows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
              putInt("packageSource", installSourceInfo.packageSource)
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                putString("updateOwnerPackageName", installSourceInfo.updateOwnerPackageName)
              }
            }
          })
        } else {
          putString("installer", applicationContext.packageManager.getInstallerPackageName(
            localBundleId
          ))
        }
        // signers is null when signingInfo is null or signatures is absent. In that case the
        // "signatures" key is left out entirely.
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          packageInfo.signingInfo?.apkContentsSigners
        } else {
          packageInfo.signatures
        }
        if (signers != null) {
          putArray("signatures", Arguments.createArray().apply {
            for (signer in signers) {
              // Each signature is sent as an array of ints, one per byte. Kotlin bytes are signed,
              // so toInt gives values from -128 to 127; for example, byte 0xFF becomes -1.
              val bytes = signer.toByteArray()
              pushArray(Arguments.createArray().apply {
                for (i in bytes.indices) {
                  pushInt(bytes[i].toInt())
                }
              })
            }
          })
        }
      }
      return payload
    } catch (e: PackageManager.NameNotFoundException) {
      return null
    }
  }

  /**
   * Built from static Build constants plus the ANDROID_ID secure setting. The "produce" key holds
   * Build.PRODUCT, and "time" is Build.TIME in milliseconds, sent as a double.
   */
  override fun getDeviceInfo(): WritableMap {
    return Arguments.createMap().apply {
      putString("board", Build.BOARD)
      putString("bootloader", Build.BOOTLOADER)
      putString("brand", Build.BRAND)
      putString("device", Build.DEVICE)
      putString("display", Build.DISPLAY)
      putString("fingerprint", Build.FINGERPRINT)
      putString("hardware", Build.HARDWARE)
      putString("host", Build.HOST)
      putString("id", Build.ID)
      putString("manufacturer", Build.MANUFACTURER)
      putString("model", Build.MODEL)
      putString("produce", Build.PRODUCT)
      putString("radioVersion", Build.getRadioVersion())
      putString("tags", Build.TAGS)
      putDouble("time", Build.TIME.toDouble())
      putString("type", Build.TYPE)
      putString("user", Build.USER)
      putString("systemVersion", Build.VERSION.RELEASE)
      putInt("sdkVersion", Build.VERSION.SDK_INT)
      putString("incremental", Build.VERSION.INCREMENTAL)
      putString("ANDROID_ID", Settings.Secure.getString(reactApplicationContext.contentResolver, Settings.Secure.ANDROID_ID))
      // The SKU and SoC fields exist only from S on, so these keys are absent on older releases.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        putString("odmSku", Build.ODM_SKU)
        putString("sku", Build.SKU)
        putString("socManufacturer", Build.SOC_MANUFACTURER)
        putString("socModel", Build.SOC_MODEL)
      }
      // Each ABI list keeps the order of its Build array. SUPPORTED_ABIS is ordered by preference.
      putArray("supported32BitABIs", Arguments.createArray().apply {
        for (abi in Build.SUPPORTED_32_BIT_ABIS) {
          pushString(abi)
        }
      })
      putArray("supported64BitABIs", Arguments.createArray().apply {
        for (abi in Build.SUPPORTED_64_BIT_ABIS) {
          pushString(abi)
        }
      })
      putArray("supportedABIs", Arguments.createArray().apply {
        for (abi in Build.SUPPORTED_ABIS) {
          pushString(abi)
        }
      })
    }
  }

  override fun getStorageInfo(): WritableMap {
    // StatFs measures the filesystem that holds the app's private files directory. "available"
    // counts only the bytes that apps can use, while "free" also includes reserved blocks.
    val rootDir = StatFs(reactApplicationContext.filesDir.absolutePath)
    return Arguments.createMap().apply {
      putDouble("available", rootDir.availableBytes.toDouble())
      putDouble("free", rootDir.freeBytes.toDouble())
      putDouble("total", rootDir.totalBytes.toDouble())
    }
  }

  override fun getCarrierInfo(): WritableMap {
    val telephonyManager = reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    return Arguments.createMap().apply {
      putInt("phoneType", telephonyManager.getPhoneType())
      putInt("simStat", telephonyManager.getSimState())
      putString("simCountry", telephonyManager.getSimCountryIso())
      putString("simOperator", telephonyManager.getSimOperator())
      putString("simOperatorName", telephonyManager.getSimOperatorName())
      putString("networkCountry", telephonyManager.getNetworkCountryIso())
      putString("networkOperator", telephonyManager.getNetworkOperator())
      putString("networkOperatorName", telephonyManager.getNetworkOperatorName())
      // On R and later, one entry is added per active modem index, from 0 to count minus 1. For
      // example, a device reporting 2 active modems yields entries for slots 0 and 1.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val activeModems = telephonyManager.getActiveModemCount()
        putArray("activeModems", Arguments.createArray().apply {
          for (i in 0..< activeModems) {
            pushMap(Arguments.createMap().apply {
              putInt("simState", telephonyManager.getSimState(i))
              putString("networkCountry", telephonyManager.getNetworkCountryIso(i))
            })
          }
        })
      }
    }
  }

  /**
   * Returns null when no network is active or its capabilities cannot be read. Otherwise there is
   * one boolean per transport, and several can be true at once: a VPN over Wi-Fi sets both vpn and
   * wifi.
   */
  override fun getActiveNetworkTransport(): WritableMap? {
    val connectivityManager = reactApplicationContext.getSystemService(ConnectivityManager::class.java)
    val activeNetwork = connectivityManager.activeNetwork
    if (activeNetwork == null) {
      return null
    }
    val config = connectivityManager.getNetworkCapabilities(activeNetwork)
    if (config == null) {
      return null
    }
    return Arguments.createMap().apply {
      putBoolean("cellular", config.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
      putBoolean("wifi", config.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
      putBoolean("bluetooth", config.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
      putBoolean("ethernet", config.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
      putBoolean("wifi_aware", config.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE))
      putBoolean("lowpan", config.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN))
      putBoolean("vpn", config.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
      putBoolean("usb", config.hasTransport(NetworkCapabilities.TRANSPORT_USB))
      putBoolean("thread", config.hasTransport(NetworkCapabilities.TRANSPORT_THREAD))
      putBoolean("satellite", config.hasTransport(NetworkCapabilities.TRANSPORT_SATELLITE))
    }
  }

  /**
   * Builds the map for one locale, with display strings rendered in the default locale. The ISO3
   * getters throw MissingResourceException when no three-letter code exists. In that case only
   * that key is skipped, and the rest of the map is still returned.
   */
  fun toLocale(locale: Locale): WritableMap {
    return Arguments.createMap().apply {
      putString("code", locale.toString())
      putString("country", locale.getCountry())
      putString("language", locale.getLanguage())
      putString("script", locale.getScript())
      putString("variant", locale.getVariant())
      putString("displayCountry", locale.getDisplayCountry())
      putString("displayLanguage", locale.getDisplayLanguage())
      putString("displayName", locale.getDisplayName())
      putString("displayScript", locale.getDisplayScript())
      putString("displayVariant", locale.getDisplayVariant())
      try { putString("isoCountry", locale.getISO3Country()) } catch (_: MissingResourceException) {}
      try { putString("isoLanguage", locale.getISO3Language()) } catch (_: MissingResourceException) {}
    }
  }

  override fun getLocales(): WritableArray {
    val payload = Arguments.createArray()
    // Adds one map per locale the runtime offers, in the order Locale.getAvailableLocales returns
    // them.
    for (locale in Locale.getAvailableLocales()) {
      payload.pushMap(toLocale(locale))
    }
    return payload
  }

  override fun getDefaultLocale(): WritableMap {
    return toLocale(Locale.getDefault())
  }

  /**
   * offset is the raw UTC offset in milliseconds, without daylight saving; for example, 3600000
   * for a zone one hour east of UTC. displayName is rendered in the default locale.
   */
  override fun getDefaultTimeZone(): WritableMap {
    val timezone = TimeZone.getDefault()
    return Arguments.createMap().apply {
      putString("displayName", timezone.getDisplayName())
      putString("id", timezone.getID())
      putInt("offset", timezone.getRawOffset())
    }
  }

  companion object {
    /**
     * The package uses NAME both to match module requests and to register the module info, so both
     * must agree on this value.
     */
    const val NAME = "ReactNativeInfos"
  }
}
