/*
 * Exposes Android window and system-bar control to JavaScript as a React Native module: screen
 * orientation, cutout mode, bar colors, legacy system UI flags, insets-controller appearance,
 * behavior and show/hide, and queries for decor geometry and insets. Every method looks up the
 * current activity on each call, so calls made while no activity is attached either do nothing or
 * return null, zeros or -1. Setters hand their work to UiThreadUtil.runOnUiThread, while getters
 * read on the calling thread. Numbers cross the bridge as Double and are truncated to Int before
 * reaching the platform. The only state kept between calls is the listener and controller pair
 * managed by the controllable-insets add and remove methods.
 */
package syrovan.reactnative.systembars

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager.LayoutParams

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * The annotation and getName both use NAME, so the two stay consistent.
 */
@ReactModule(name = ReactNativeSystemBarsModule.NAME)
class ReactNativeSystemBarsModule(reactContext: ReactApplicationContext) :
  NativeReactNativeSystemBarsSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  /**
   * Publishes platform constant values under their own names so JavaScript can pass them back into
   * setOrientation, setCutoutMode, setSystemBarsAppearance and setSystemBarsBehavior; keys that
   * need a newer API level are left out, so on older devices JavaScript finds them missing rather
   * than zero.
   */
  override fun getConstants(): MutableMap<String, Any>? {
    val constants = hashMapOf<String, Any>(
      "SCREEN_ORIENTATION_UNSPECIFIED" to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
      "SCREEN_ORIENTATION_LANDSCAPE" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
      "SCREEN_ORIENTATION_PORTRAIT" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
      "SCREEN_ORIENTATION_USER" to ActivityInfo.SCREEN_ORIENTATION_USER,
      "SCREEN_ORIENTATION_BEHIND" to ActivityInfo.SCREEN_ORIENTATION_BEHIND,
      "SCREEN_ORIENTATION_SENSOR" to ActivityInfo.SCREEN_ORIENTATION_SENSOR,
      "SCREEN_ORIENTATION_NOSENSOR" to ActivityInfo.SCREEN_ORIENTATION_NOSENSOR,
      "SCREEN_ORIENTATION_SENSOR_LANDSCAPE" to ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
      "SCREEN_ORIENTATION_SENSOR_PORTRAIT" to ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
      "SCREEN_ORIENTATION_REVERSE_LANDSCAPE" to ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
      "SCREEN_ORIENTATION_REVERSE_PORTRAIT" to ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
      "SCREEN_ORIENTATION_FULL_SENSOR" to ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
      "SCREEN_ORIENTATION_USER_LANDSCAPE" to ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
      "SCREEN_ORIENTATION_USER_PORTRAIT" to ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT,
      "SCREEN_ORIENTATION_FULL_USER" to ActivityInfo.SCREEN_ORIENTATION_FULL_USER,
      "SCREEN_ORIENTATION_LOCKED" to ActivityInfo.SCREEN_ORIENTATION_LOCKED,
    )

    // Cutout modes exist from API 28; the ALWAYS mode only from API 30, hence the nested check.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
      constants["LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT"] = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
      constants["LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES"] = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      constants["LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER"] = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        constants["LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS"] = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
      }
    }

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      constants["APPEARANCE_LIGHT_NAVIGATION_BARS"] = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
      constants["APPEARANCE_LIGHT_STATUS_BARS"] = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
      constants["BEHAVIOR_DEFAULT"] = WindowInsetsController.BEHAVIOR_DEFAULT
      constants["BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE"] = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    return constants
  }

  /**
   * Returns the default display's rotation as the platform's 0 to 3 quarter-turn code, or -1 when
   * no display can be found.
   */
  override fun getRotation(): Double {
    var rotation = -1
    // Before API 30 the display comes from the activity's window manager, so a missing activity
    // yields -1; from API 30 DisplayManager is used, which needs no activity.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
      @Suppress("DEPRECATION")
      val display = reactApplicationContext.currentActivity?.windowManager?.defaultDisplay ?: return rotation.toDouble()
      rotation = display.rotation
    } else {
      val displayManager = reactApplicationContext
        .getSystemService(DisplayManager::class.java) as DisplayManager
      val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY) ?: return rotation.toDouble()
      rotation = display.rotation
    }
    return rotation.toDouble()
  }

  override fun setOrientation(orientation: Double) {
    UiThreadUtil.runOnUiThread {
      // The Double is truncated, so a value taken from the SCREEN_ORIENTATION_* constants, such as
      // 1.0, becomes 1; with no activity the request is dropped.
      this.reactApplicationContext.currentActivity?.requestedOrientation = orientation.toInt()
    }
  }

  override fun setCutoutMode(mode: Double) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
      UiThreadUtil.runOnUiThread {
        val window = this.reactApplicationContext.currentActivity?.window ?: return@runOnUiThread
        // The params object is edited and then assigned back, because the window applies changed
        // layout params only through that assignment.
        val lp = window.attributes
        lp.layoutInDisplayCutoutMode = mode.toInt()
        window.attributes = lp
      }
    }
  }

  /**
   * Invalid color strings are dropped silently after parseColor logs them; nothing changes on
   * screen.
   */
  override fun setStatusBarColor(color: String) {
    UiThreadUtil.runOnUiThread {
      val statusBarColor = parseColor(color) ?: return@runOnUiThread
      // From API 35 this branch sets a background color and top padding on the decor view instead
      // of assigning the status bar color.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        // Paint the decor view behind the status bar inset instead of setting the bar color
        this.reactApplicationContext.currentActivity?.window?.decorView?.apply {
          // This replaces any earlier insets listener on the decor view, so the last call's color
          // wins; the padding pushes content below the status bar by its top inset and clears the
          // other three sides.
          setOnApplyWindowInsetsListener { view, insets ->
            val statusBarsInset = insets.getInsets(WindowInsets.Type.statusBars())
            view.setBackgroundColor(statusBarColor)
            view.setPadding(0, statusBarsInset.top, 0, 0)
            // The insets are returned unchanged, so they are not consumed and still reach child
            // views.
            insets
          }
          // Forces an insets pass now so the new color and padding appear without waiting for the
          // next layout change.
          requestApplyInsets()
        }
        return@runOnUiThread
      }
      this.reactApplicationContext.currentActivity?.window?.statusBarColor = statusBarColor
    }
  }

  override fun setNavigationBarColor(color: String) {
    UiThreadUtil.runOnUiThread {
      // Unlike the status bar path there is no API-level branch; the window's navigation bar color
      // is always set directly.
      val navigationBarColor = parseColor(color) ?: return@runOnUiThread
      this.reactApplicationContext.currentActivity?.window?.navigationBarColor = navigationBarColor
    }
  }

  /** "transparent" or a color that Color.parseColor reads; null for anything else. */
  private fun parseColor(color: String): Int? {
    // Matched case-insensitively, so "Transparent" also yields Color.TRANSPARENT.
    if (color.equals("transparent", ignoreCase = true)) {
      return Color.TRANSPARENT
    }
    return try {
      // For example "#FF0000" parses to an opaque red ARGB value, which as a signed Int is
      // negative.
      Color.parseColor(color)
    } catch (e: IllegalArgumentException) {
      // Returning null lets both color setters skip the update instead of failing the bridge call.
      e.printStackTrace()
      null
    }
  }

  override fun setSystemUiVisibility(flag: Double) {
    // Only acts below API 30; on newer devices the call is ignored and the insets-controller
    // methods take its place.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
      UiThreadUtil.runOnUiThread {
        this.reactApplicationContext.currentActivity
          ?.window?.decorView?.systemUiVisibility = flag.toInt()
      }
    }
  }

  override fun getDecorLocationOnScreen(): WritableMap? {
    // Null when no activity is attached; the size reads 0 by 0 until the decor view has been laid
    // out.
    val decorView = this.reactApplicationContext.currentActivity?.window?.decorView ?: return null
    val location = IntArray(2)
    decorView.getLocationOnScreen(location)
    return Arguments.createMap().apply {
      putInt("x", location[0])
      putInt("y", location[1])
      putInt("width", decorView.width)
      putInt("height", decorView.height)
    }
  }

  override fun getDecorVisibleDisplayFrame(): WritableMap? {
    val decorView = this.reactApplicationContext.currentActivity?.window?.decorView ?: return null
    val rect = Rect()
    // Fills the rect with the window's visible area in screen pixels, excluding regions covered by
    // system windows.
    decorView.getWindowVisibleDisplayFrame(rect)
    return Arguments.createMap().apply {
      putInt("top", rect.top)
      putInt("left", rect.left)
      putInt("right", rect.right)
      putInt("bottom", rect.bottom)
    }
  }

  /**
   * Always returns a map; all four sides are 0 below API 28, with no activity, before the view is
   * attached (no root insets), or when the display has no cutout.
   */
  override fun getDisplayCutoutInsets(): WritableMap {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
      val decorView = this.reactApplicationContext.currentActivity?.window?.decorView
      val cutout = decorView?.rootWindowInsets?.displayCutout
      if (cutout != null) {
        return Arguments.createMap().apply {
          putInt("left", cutout.safeInsetLeft)
          putInt("top", cutout.safeInsetTop)
          putInt("right", cutout.safeInsetRight)
          putInt("bottom", cutout.safeInsetBottom)
        }
      }
    }
    return Arguments.createMap().apply {
      putInt("left", 0)
      putInt("top", 0)
      putInt("right", 0)
      putInt("bottom", 0)
    }
  }

  /**
   * typeMask is a bitwise OR of values from the type getters below, such as statusBars() plus
   * navigationBars(); the result covers only currently visible types, so hidden bars report 0.
   */
  override fun getInsets(typeMask: Double): WritableMap {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      val decorView = this.reactApplicationContext.currentActivity?.window?.decorView
      val insets = decorView?.rootWindowInsets?.getInsets(typeMask.toInt())
      if (insets != null) {
        return Arguments.createMap().apply {
          putInt("left", insets.left)
          putInt("top", insets.top)
          putInt("right", insets.right)
          putInt("bottom", insets.bottom)
        }
      }
    }
    return Arguments.createMap().apply {
      putInt("left", 0)
      putInt("top", 0)
      putInt("right", 0)
      putInt("bottom", 0)
    }
  }

  /**
   * Same as getInsets, but reports the size the given types would take even while they are hidden.
   */
  override fun getInsetsIgnoringVisibility(typeMask: Double): WritableMap {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      val decorView = this.reactApplicationContext.currentActivity?.window?.decorView
      val insets = decorView?.rootWindowInsets?.getInsetsIgnoringVisibility(typeMask.toInt())
      if (insets != null) {
        return Arguments.createMap().apply {
          putInt("left", insets.left)
          putInt("top", insets.top)
          putInt("right", insets.right)
          putInt("bottom", insets.bottom)
        }
      }
    }
    return Arguments.createMap().apply {
      putInt("left", 0)
      putInt("top", 0)
      putInt("right", 0)
      putInt("bottom", 0)
    }
  }

  override fun setDecorFitsSystemWindows(fit: Boolean) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      UiThreadUtil.runOnUiThread {
        // Passing false lets content draw behind the system bars, which is when the inset getters
        // matter for layout.
        this.reactApplicationContext.currentActivity?.window?.setDecorFitsSystemWindows(fit)
      }
    }
  }

  override fun getSystemBarsAppearance(): Double {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      // Returns 0.0 both below API 30 and without an activity, which cannot be told apart from a
      // window with no light-appearance flags set.
      this.reactApplicationContext.currentActivity?.window?.insetsController?.systemBarsAppearance?.toDouble() ?: 0.0
    } else 0.0
  }

  override fun setSystemBarsAppearance(appearance: Double, mask: Double) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      UiThreadUtil.runOnUiThread {
        // Only bits present in mask change; for example appearance LIGHT_STATUS_BARS with mask
        // LIGHT_STATUS_BARS or LIGHT_NAVIGATION_BARS turns light status icons on and light
        // navigation icons off.
        this.reactApplicationContext.currentActivity?.window?.insetsController?.setSystemBarsAppearance(
          appearance.toInt(),
          mask.toInt()
        )
      }
    }
  }

  override fun getSystemBarsBehavior(): Double {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      // 0.0 is returned when unavailable.
      this.reactApplicationContext.currentActivity?.window?.insetsController?.systemBarsBehavior?.toDouble() ?: 0.0
    } else 0.0
  }

  override fun setSystemBarsBehavior(behavior: Double) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      UiThreadUtil.runOnUiThread {
        this.reactApplicationContext.currentActivity?.window?.insetsController?.systemBarsBehavior = behavior.toInt()
      }
    }
  }

  /**
   * The type getters return platform bit values for JavaScript to combine into masks; below the
   * required API level each yields 0, so masks built from them are empty there.
   */
  override fun captionBar(): Double {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      WindowInsets.Type.captionBar().toDouble()
    } else 0.0
  }

  override fun displayCutout(): Double {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      WindowInsets.Type.displayCutout().toDouble()
    } else 0.0
  }

  override fun ime(): Double {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      WindowInsets.Type.ime().toDouble()
    } else 0.0
  }

  override fun mandatorySystemGestures(): Double {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      WindowInsets.Type.mandatorySystemGestures().toDouble()
    } else 0.0
  }

  override fun navigationBars(): Double {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      WindowInsets.Type.navigationBars().toDouble()
    } else 0.0
  }

  override fun statusBars(): Double {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      WindowInsets.Type.statusBars().toDouble()
    } else 0.0
  }

  override fun systemBars(): Double {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      WindowInsets.Type.systemBars().toDouble()
    } else 0.0
  }

  override fun systemGestures(): Double {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      WindowInsets.Type.systemGestures().toDouble()
    } else 0.0
  }

  override fun systemOverlays(): Double {
    // This type needs API 34, unlike the others, which need API 30.
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      WindowInsets.Type.systemOverlays().toDouble()
    } else 0.0
  }

  override fun tappableElement(): Double {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      WindowInsets.Type.tappableElement().toDouble()
    } else 0.0
  }

  /**
   * types is a mask built from the type getters; truncated to Int before use.
   */
  override fun show(types: Double) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      UiThreadUtil.runOnUiThread {
        this.reactApplicationContext.currentActivity?.window?.insetsController?.show(types.toInt())
      }
    }
  }

  override fun hide(types: Double) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      UiThreadUtil.runOnUiThread {
        this.reactApplicationContext.currentActivity?.window?.insetsController?.hide(types.toInt())
      }
    }
  }

  /**
   * The registered listener and the controller it was added to; both are set together and cleared
   * together, so either both are null or neither is.
   */
  var listener: WindowInsetsController.OnControllableInsetsChangedListener? = null
  var listenerController: WindowInsetsController? = null

  /**
   * Returns true when a listener is registered on the current activity's controller and false
   * below API 30 or when no controller exists; repeated calls on the same controller add nothing.
   */
  override fun addOnControllableInsetsChangedListener(): Boolean {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      val reactContext = this.reactApplicationContext
      val insetsController = reactContext.currentActivity?.window?.insetsController
      if (this.listener != null) {
        if (insetsController == this.listenerController) {
          return true
        }
        // the activity was recreated: the listener moves to its new controller
        removeOnControllableInsetsChangedListener()
      }
      if (insetsController != null) {
        // The controller argument is unused; each change emits the controllable type mask as a
        // number under the "onControllableInsetsChanged" event.
        val newListener = WindowInsetsController.OnControllableInsetsChangedListener { controller, typeMask ->
          reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("onControllableInsetsChanged", typeMask.toDouble())
        }
        insetsController.addOnControllableInsetsChangedListener(newListener)
        this.listener = newListener
        this.listenerController = insetsController
        return true
      }
    }
    return false
  }

  /**
   * Removes from the stored controller rather than the current one, so a listener left on a
   * previous activity's controller is still detached; a no-op when nothing is registered.
   */
  override fun removeOnControllableInsetsChangedListener() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      if (this.listener == null) {
        return
      }
      this.listenerController?.removeOnControllableInsetsChangedListener(this.listener!!)
      this.listener = null
      this.listenerController = null
    }
  }

  companion object {
    /**
     * This is the name JavaScript uses to look the module up.
     */
    const val NAME = "ReactNativeSystemBars"
  }
}
