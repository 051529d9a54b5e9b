/*
 * Stand-in for androidx.viewbinding's ViewBinding (not served by the registries here): only the
 * member this project calls.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A binding to a view tree. */
public interface ViewBinding {
  /** The root of the bound view tree. */
  @NonNull
  View getRoot();
}
