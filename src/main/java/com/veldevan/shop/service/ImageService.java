/*
 * Appends resize, quality and PNG-format query parameters to absolute http or https image URLs and
 * leaves other URLs unchanged. getResizedUrl is the non-PNG entry into buildImageUrl. A singleton
 * instance is exposed, and the lifecycle hooks do nothing.
 */
package com.veldevan.shop.service;

import android.content.Context;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.kernel.Logger;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.DataObject;

/**
 * Manages modifying image urls for optimized loading
 */

public class ImageService implements IService {

	/**
	 * Read from resources when the class loads, so Controller's instance must already exist by
	 * then.
	 */
	public static int defaultWidth = Controller.getInstance().getResources().getDimensionPixelSize(R.dimen.size_product_thumbnail_width);
	public static int defaultHeight = Controller.getInstance().getResources().getDimensionPixelSize(R.dimen.size_product_thumbnail_height);


	public static class Quality {

	}

	/**
	 * Created eagerly; createInstance swaps in a new object.
	 */
	private static ImageService instance = new ImageService();

	@NonNull
	public static ImageService getInstance() {
		ImageService service = instance;
		if (service == null) {
			Logger.e("ImageService", "Tried to getInstance() prior to initiate");
			service = new ImageService();
		}
		return service;
	}

	@NonNull
	static ImageService createInstance() {
		instance = new ImageService();
		return instance;
	}

	@Nullable
	public String getResizedUrl(@Nullable String resourceUrl, @Nullable Size sizeNormalized, int quality) {
		return buildImageUrl(resourceUrl, sizeNormalized, false, quality);
	}

	/**
	 * Size parameters come first, then quality, then fmt=png-alpha, each separated by "&"; with
	 * quality 80 and no size, params is just "qlt=80". The URL gets "?" before the params, or "&"
	 * when it already contains a query.
	 */
	@Nullable
	public String buildImageUrl(@Nullable String resourceUrl, @Nullable Size sizeNormalized, boolean usePng, int quality) {
		if (resourceUrl == null) {
			return null;
		}

		boolean hasUrl = resourceUrl.startsWith("http://") || resourceUrl.startsWith("https://");
		if (!hasUrl) {
			return resourceUrl;
		}

		String params = "";
		if (sizeNormalized != null) {
			int width = sizeNormalized.getWidth();
			int height = sizeNormalized.getHeight();
			// A zero width or height adds no size parameters and only logs.
			if (width != 0 && height != 0) {
				params = "fit=wrap&wid=" + width + "&hei=" + height + "&align=0,0";
			} else {
				Logger.e("ImageService", "Invalid size, we shouldn't try to load an image till we know how big it should be");
			}
		}

		// Add any additional arguments
		if (quality < 100 && quality > 0) {
			if (params.length() > 0) {
				params = TextUtils2.concatTwoStrings(params, "&");
			}
			params += "qlt=" + quality;
		}

		// Add any additional arguments
		if (usePng) {
			if (params.length() > 0) {
				params = TextUtils2.concatTwoStrings(params, "&");
			}
			params = TextUtils2.concatTwoStrings(params, "fmt=png-alpha");
		}

		String urlJoinChar = "";
		if (params.length() > 0) {
			urlJoinChar = "?";
			if (resourceUrl.contains("?")) {
				urlJoinChar = "&";
			}
		}
		return TextUtils2.concatThreeStrings(resourceUrl, urlJoinChar, params);
	}

	@Override
	public void initialize(@NonNull Context context) {
	}

	@Override
	public void start() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void detach() {
	}

	@Override
	public void onDataChanged(boolean deltaAvailable, @NonNull DataObject delta) {
	}

	@Override
	public void release() {
	}
}
