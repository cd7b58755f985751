/*
 * Passes a startup deep link to DeepLinkService and succeeds right away without waiting for its
 * handling. The step runs only when a URI was supplied, and its null route falls back to the base
 * "/startup" route.
 */
package com.veldevan.shop.startup;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.model.Region;
import com.veldevan.shop.service.DeepLinkService;
import com.veldevan.shop.ui.activity.StartupActivity;

public class StartupDeepLinkAction extends StartupAction {
	private Uri uri;
	public StartupDeepLinkAction(@NonNull StartupActivity activity, @Nullable Uri uri) {
		super(activity, null, false);
		this.uri = uri;
	}	
	
	@Override
	protected void runAction() {
		DeepLinkService.getInstance().handleDeepLink(uri, new Region(null));
		this.succeed();		
	}
	
	@Override
	public boolean canRun() {
		return (this.uri != null);
	}
}
