/*
 * Forwards each candidate point reported by the ZXing decoder to a ViewfinderView, which collects
 * it for drawing on its next frame.
 */
package com.garrevan.scanlib.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * 回调
 */
public final class ViewfinderCallback implements ResultPointCallback {

  private final ViewfinderView viewfinder;

  public ViewfinderCallback(ViewfinderView viewfinder) {
    this.viewfinder = viewfinder;
  }

  @Override
  public void foundPossibleResultPoint(ResultPoint point) {
    viewfinder.addPossiblePoint(point);
  }
}
