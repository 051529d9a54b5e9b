/*
 * Gives typed access to the views of the card_wallpaper layout. Both inflate overloads build the
 * view tree and pass its root to bind. bind looks up each required child by id and creates the
 * binding only when every one is found; otherwise it throws, naming the id that failed. All fields
 * are final and set once, so a binding always refers to the tree it was built from.
 */
package com.lorvania.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvania.app.R;

public final class CardWallpaperBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView wallpaperCardBadge;

  @NonNull
  public final TextView wallpaperCardChevron;

  @NonNull
  public final LinearLayout wallpaperCardContent;

  @NonNull
  public final LinearLayout wallpaperCardHeader;

  @NonNull
  public final Switch wallpaperEnabledSwitch;

  @NonNull
  public final LinearLayout wallpaperGallery;

  @NonNull
  public final Switch wallpaperLockSwitch;

  @NonNull
  public final Button wallpaperShuffleButton;

  private CardWallpaperBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView wallpaperCardBadge, @NonNull TextView wallpaperCardChevron,
      @NonNull LinearLayout wallpaperCardContent, @NonNull LinearLayout wallpaperCardHeader,
      @NonNull Switch wallpaperEnabledSwitch, @NonNull LinearLayout wallpaperGallery,
      @NonNull Switch wallpaperLockSwitch, @NonNull Button wallpaperShuffleButton) {
    this.rootView = rootView;
    this.wallpaperCardBadge = wallpaperCardBadge;
    this.wallpaperCardChevron = wallpaperCardChevron;
    this.wallpaperCardContent = wallpaperCardContent;
    this.wallpaperCardHeader = wallpaperCardHeader;
    this.wallpaperEnabledSwitch = wallpaperEnabledSwitch;
    this.wallpaperGallery = wallpaperGallery;
    this.wallpaperLockSwitch = wallpaperLockSwitch;
    this.wallpaperShuffleButton = wallpaperShuffleButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardWallpaperBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params from the XML are not resolved against any
    // container, and the caller must add the view to its container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardWallpaperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the view can be added explicitly below; a non-null parent is
    // still used to build the root's layout params.
    View root = inflater.inflate(R.layout.card_wallpaper, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardWallpaperBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Any break out of this labeled block skips the constructor and falls through to the error
    // report, with id still holding the lookup that failed. Lookups stop at the first null, so if
    // both the badge and the shuffle button are absent, only the badge's id is reported.
    missingId: {
      id = R.id.wallpaperCardBadge;
      ImageView wallpaperCardBadge = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperCardBadge == null) {
        break missingId;
      }

      id = R.id.wallpaperCardChevron;
      TextView wallpaperCardChevron = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperCardChevron == null) {
        break missingId;
      }

      id = R.id.wallpaperCardContent;
      LinearLayout wallpaperCardContent = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperCardContent == null) {
        break missingId;
      }

      id = R.id.wallpaperCardHeader;
      LinearLayout wallpaperCardHeader = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperCardHeader == null) {
        break missingId;
      }

      id = R.id.wallpaperEnabledSwitch;
      Switch wallpaperEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.wallpaperGallery;
      LinearLayout wallpaperGallery = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperGallery == null) {
        break missingId;
      }

      id = R.id.wallpaperLockSwitch;
      Switch wallpaperLockSwitch = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperLockSwitch == null) {
        break missingId;
      }

      id = R.id.wallpaperShuffleButton;
      Button wallpaperShuffleButton = ViewBindings.findChildViewById(rootView, id);
      if (wallpaperShuffleButton == null) {
        break missingId;
      }

      // The constructor is reached only after all eight lookups succeed, so no field of a binding
      // is ever null.
      return new CardWallpaperBinding((LinearLayout) rootView, wallpaperCardBadge,
          wallpaperCardChevron, wallpaperCardContent, wallpaperCardHeader, wallpaperEnabledSwitch,
          wallpaperGallery, wallpaperLockSwitch, wallpaperShuffleButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The unchecked exception does not force callers of bind or inflate to catch it. A layout that
    // lacks a required id fails as soon as it is bound, not later when that view is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
