/*
 * Gives JS the system clipboard's plain text: setString replaces the primary clip with one
 * plain-text item, and getString reads the text of the first item.
 */
package syrovan.reactnative.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ReactNativeClipboardModule.NAME)
class ReactNativeClipboardModule(reactContext: ReactApplicationContext) :
    NativeReactNativeClipboardSpec(reactContext) {

    override fun getName(): String {
        return NAME
    }

    private val clipboard: ClipboardManager
        get() = reactApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    override fun setString(text: String) {
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
    }

    override fun getString(): String? {
        // Null when there is no clip, when the clip has no items, or when its first item carries
        // no text, such as a URI-only item.
        return clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
    }

    companion object {
        const val NAME = "ReactNativeClipboard"
    }
}
