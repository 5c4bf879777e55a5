package com.zensanex.dailyprogress.host;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.os.Parcel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host patch for Robolectric (registered in robolectric.properties):
 * Robolectric's ShadowSigningInfo only returns signers set through setSignatures(), so a SigningInfo
 * built by the real APK parser (getPackageArchiveInfo) reports apkContentsSigners == null. This
 * subclass falls back to the real SigningDetails and keeps them across the Parcel copy that
 * getPackageInfo makes.
 */
@Implements(value = SigningInfo.class, minSdk = 28)
public class ShadowSigningInfoWithDetails extends ShadowSigningInfo {
  @RealObject private SigningInfo realSigningInfo;

  private SigningDetails details() {
    return ReflectionHelpers.getField(realSigningInfo, "mSigningDetails");
  }

  @Implementation
  @Override
  protected Signature[] getApkContentsSigners() {
    Signature[] set = super.getApkContentsSigners();
    if (set != null) return set;
    SigningDetails d = details();
    return d == null ? null : d.getSignatures();
  }

  @Implementation
  @Override
  protected boolean hasMultipleSigners() {
    Signature[] s = getApkContentsSigners();
    return s != null && s.length > 1;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    if (super.getApkContentsSigners() == null) setSignatures(getApkContentsSigners());
    super.writeToParcel(dest, flags);
  }
}
