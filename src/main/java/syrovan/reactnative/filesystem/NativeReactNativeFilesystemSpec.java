/*
 * Declares the abstract contract for a filesystem TurboModule. Methods come in two kinds: those
 * marked blocking return their result straight to JavaScript (stat, the reads, the directory paths
 * and the content URI), while the rest return void and report only through their Promise argument,
 * so callers must await it. Subclasses supply each abstract body.
 */
package syrovan.reactnative.filesystem;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeReactNativeFilesystemSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeFilesystem";

  public NativeReactNativeFilesystemSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * May return null, so JavaScript callers must check the result before reading fields from it.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableMap stat(String path);

  @ReactMethod
  public abstract void makeDirsAsync(String path, Promise promise);

  @ReactMethod
  public abstract void removeDirsAsync(String path, Promise promise);

  @ReactMethod
  public abstract void readDirAsync(String path, Promise promise);

  /**
   * Has no Async suffix like its neighbours, yet it is still asynchronous and settles only through
   * the promise.
   */
  @ReactMethod
  public abstract void symlink(String targetPath, String linkPath, Promise promise);

  @ReactMethod
  public abstract void deleteFileAsync(String path, Promise promise);

  @ReactMethod
  public abstract void moveFileAsync(String fromPath, String toPath, Promise promise);

  @ReactMethod
  public abstract void mergeFilesAsync(ReadableArray paths, String targetPath, boolean append, Promise promise);

  @ReactMethod
  public abstract void writeFileFromStringAsync(String contents, String path, String encoding, boolean append,
      Promise promise);

  @ReactMethod
  public abstract void writeFileFromBlobDataAsync(ReadableMap blobData, String path, boolean append,
      Promise promise);

  @ReactMethod
  public abstract void writeFileFromByteArrayAsync(ReadableArray byteArray, String path, boolean append,
      Promise promise);

  /**
   * Synchronous even though it reads an asset, so the JavaScript thread waits for the whole read.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableMap readAssetAsBlobData(String assetPath);

  /**
   * offset and maxBytes arrive as nullable Double because JavaScript numbers are doubles and both
   * arguments are optional; they are null when JavaScript passes null or leaves them out, and the
   * same holds for the other read methods.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String readFileAsString(String path, String encoding, @Nullable Double offset,
      @Nullable Double maxBytes);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String readFileAsBase64(String path, @Nullable Double offset,
      @Nullable Double maxBytes);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableMap readFileAsBlobData(String path, @Nullable Double offset,
      @Nullable Double maxBytes);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableArray readFileAsByteArray(String path, @Nullable Double offset,
      @Nullable Double maxBytes);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getDocumentDirectoryPath();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getCacheDirectoryPath();

  /**
   * May return null, so callers must check it before handing the value on.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String getContentUriForFile(String path);
}
