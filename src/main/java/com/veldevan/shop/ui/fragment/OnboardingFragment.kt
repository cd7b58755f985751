/*
 * Shows onboarding region selection and tries to preselect a region by reverse geocoding the last
 * known location. onStart asks for location permission once; if it is granted or already held,
 * detection runs. Pressing the done button with a region selected stores its uid in Prefs and
 * analytics. If a callback is set, the fragment then removes itself and runs that callback once.
 * OnBoardingLocationManager only carries the context and listener that the detection coroutine
 * reports to.
 */
package com.veldevan.shop.ui.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.Logger
import com.veldevan.shop.R
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.service.LocationService
import com.veldevan.shop.ui.view.RegionSelectView
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OnboardingFragment : BaseFragment(), View.OnClickListener {
    /**
     * Cleared after it runs. Later clicks still save the region but neither remove the fragment
     * nor run a callback.
     */
    private var callback: Runnable? = null
    private var regionSelectView: RegionSelectView? = null
    /**
     * Keeps onStart from prompting or detecting again when the fragment restarts.
     */
    private var permissionRequested = false

    override fun getPageName(): String = TAG

    fun setCallback(callback: Runnable?) {
        this.callback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onboarding, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Geocoding results or clicks after this point find a null view, and the safe calls make
        // them do nothing.
        regionSelectView = null
    }

    override fun onClick(view: View?) {
        // Nothing happens until a region is selected.
        regionSelectView?.selectedRegion?.let { region ->
            Prefs.getInstance().selectedRegionUid = region.uid
            AnalyticsService.getInstance().setAppRegion(region.uid)
            if (callback != null) {
                val activity = activity
                if (activity != null) {
                    // Removal happens only while attached, but the callback runs either way.
                    activity.fragmentManager.beginTransaction().remove(this).commit()
                }
                callback?.run()
                callback = null
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        regionSelectView = view.findViewById(R.id.region_select_view)

        val doneButton = view.findViewById<Button>(R.id.onboarding_button)
        doneButton.setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        if (!permissionRequested) {
            permissionRequested = true

            val locationService = LocationService.getInstance()
            if (locationService.hasLocationPermission()) {
                detectRegionFromLocation()
            } else {
                // The result handler does not check request code 1.
                requestPermissions(LOCATION_PERMISSIONS, 1)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Location updates and detection run once for each granted entry, so granting both
        // permissions runs them twice.
        for (result in grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                LocationService.getInstance().requestLocationUpdates()
                detectRegionFromLocation()
            }
        }
    }

    private fun detectRegionFromLocation() {
        // The manager holds only the context and this listener. run lets the coroutine use both.
        OnBoardingLocationManager(context, object : OnBoardingLocationManager.LocationManagerListener {
            override fun onAddress(address: Address) {
                // A region the user has already picked is never overridden by the location.
                if (regionSelectView?.selectedRegion == null) {
                    regionSelectView?.selectRegionByLocale(address.locale)
                }
            }

            override fun onError(exception: IOException) {
                Logger.e(this@OnboardingFragment, exception.message, exception)
            }
        }).run {
            // GlobalScope is not tied to the fragment's lifecycle, so the lookup can finish after
            // the view is gone.
            GlobalScope.launch(Dispatchers.Main) {
                val lastLocation = LocationService.getInstance().lastLocation
                val geocoder = Geocoder(context)
                try {
                    // getFromLocation blocks, so it runs on the IO dispatcher and asks for at most
                    // one result. With no last location, the coordinates -1.0, -1.0 are used.
                    val addresses = withContext(Dispatchers.IO) {
                        geocoder.getFromLocation(
                            lastLocation?.latitude ?: -1.0,
                            lastLocation?.longitude ?: -1.0,
                            1
                        )
                    }

                    // The listener is called only when a first address is obtained.
                    val address: Address? = CollectionUtil.first(addresses)
                    address?.let {
                        locationListener.onAddress(it)
                    }
                } catch (e: IOException) {
                    locationListener.onError(e)
                }
            }
        }
    }

    companion object {
        private val TAG = OnboardingFragment::class.java.simpleName
        /**
         * Coarse and fine location are requested together in a single prompt.
         */
        private val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }
}
