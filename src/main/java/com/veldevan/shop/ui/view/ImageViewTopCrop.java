/*
 * Scales its drawable to cover the whole view while keeping the aspect ratio, anchored to the top
 * edge so extra height is cropped from the bottom, and centred horizontally when extra width is
 * cropped instead.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewTopCrop extends AppCompatImageView {

  /**
   * The matrix scale type is needed for the matrix built in setFrame to take effect.
   */
  public ImageViewTopCrop(final Context context) {
    super(context);
    setScaleType(ScaleType.MATRIX);
  }

  public ImageViewTopCrop(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    setScaleType(ScaleType.MATRIX);
  }

  public ImageViewTopCrop(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setScaleType(ScaleType.MATRIX);
  }

  @Override
  protected boolean setFrame(final int newLeft, final int newTop, final int newRight, final int newBottom) {
    // Recomputed on every frame change; with no drawable, the matrix is left as it is.
    if (getDrawable() != null) {
      final Matrix matrix = getImageMatrix();
      final float scale;
      final int viewWidth = newRight - newLeft;
      final int viewHeight = newBottom - newTop;
      final int drawableWidth = getDrawable().getIntrinsicWidth();
      final int drawableHeight = getDrawable().getIntrinsicHeight();

      final float scaleX = viewWidth / (float) drawableWidth;
      final float scaleY = viewHeight / (float) drawableHeight;

      // Scale to fill the view maintaining aspect ratio.
      scale = Math.max(scaleX, scaleY);
      matrix.setScale(scale, scale, 0, 0);

      // Example: a 200x300 view with a 100x100 drawable gives scale 3 and a 300-pixel-wide image,
      // shifted by (200 - 300) / 2 = -50 so 50 pixels are cut from each side while the top stays
      // at 0.
      if (scaleX < scaleY) {
        // Scale is based on the height so center by the width.
        matrix.postTranslate((viewWidth - (drawableWidth * scale)) / 2F, 0);
      }

      setImageMatrix(matrix);
    }


    return super.setFrame(newLeft, newTop, newRight, newBottom);
  }
}
