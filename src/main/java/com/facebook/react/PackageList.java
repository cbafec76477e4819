/*
 * Builds the list of React packages the app links: each call to getPackages creates a new
 * MainReactPackage followed by one instance of each app package, in a fixed order, and returns
 * them in a resizable list. Start passes a single such list both to HostContext, which asks these
 * packages for modules by name, and to its own loop over the packages.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

import syrovan.reactnative.app.ReactNativeAppPackage;
import syrovan.reactnative.blobdata.ReactNativeBlobDataPackage;
import syrovan.reactnative.clipboard.ReactNativeClipboardPackage;
import syrovan.reactnative.crypto.ReactNativeCryptoPackage;
import syrovan.reactnative.filesystem.ReactNativeFilesystemPackage;
import syrovan.reactnative.hash.ReactNativeHashPackage;
import syrovan.reactnative.http.ReactNativeHttpPackage;
import syrovan.reactnative.httpserver.ReactNativeHttpServerPackage;
import syrovan.reactnative.infos.ReactNativeInfosPackage;
import syrovan.reactnative.installer.ReactNativeInstallerPackage;
import syrovan.reactnative.mediastore.ReactNativeMediaStorePackage;
import syrovan.reactnative.objectmodule.ReactNativeObjectModulePackage;
import syrovan.reactnative.restart.ReactNativeRestartPackage;
import syrovan.reactnative.sendintent.ReactNativeSendIntentPackage;
import syrovan.reactnative.shortcut.ReactNativeShortcutPackage;
import syrovan.reactnative.systembars.ReactNativeSystemBarsPackage;
import syrovan.reactnative.video.ReactNativeVideoViewPackage;
import syrovan.reactnative.zip.ReactNativeZipPackage;

// What React Native's autolinking generates into the app: every package the app links.
public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  /**
   * Each call makes new package objects, so call it once and share the list. The order is also the
   * lookup order: HostContext.getNativeModule takes the first package that returns a module for a
   * name, so MainReactPackage is asked before any app package.
   */
  public ArrayList<ReactPackage> getPackages() {
    // Arrays.asList alone is fixed-size, so it is copied into an ArrayList that callers can add to
    // or remove from.
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new ReactNativeAppPackage(),
      new ReactNativeBlobDataPackage(),
      new ReactNativeClipboardPackage(),
      new ReactNativeCryptoPackage(),
      new ReactNativeFilesystemPackage(),
      new ReactNativeHashPackage(),
      new ReactNativeHttpPackage(),
      new ReactNativeHttpServerPackage(),
      new ReactNativeInfosPackage(),
      new ReactNativeInstallerPackage(),
      new ReactNativeMediaStorePackage(),
      new ReactNativeObjectModulePackage(),
      new ReactNativeRestartPackage(),
      new ReactNativeSendIntentPackage(),
      new ReactNativeShortcutPackage(),
      new ReactNativeSystemBarsPackage(),
      new ReactNativeVideoViewPackage(),
      new ReactNativeZipPackage()
    ));
  }
}
