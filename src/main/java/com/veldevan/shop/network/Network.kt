/*
 * Keeps one process-wide Network holding an ordered list of Authority objects. initialize builds
 * and initializes the list. Lookups pick an authority by action or user id, falling back to the
 * last entry. Lifecycle calls, data changes and credential resets are forwarded to every authority
 * in list order. initialize must run before any lookup, since with an empty list defaultAuthority
 * only logs an error and returns a placeholder.
 */
package com.veldevan.shop.network

import android.content.Context
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.Debugger
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.CallResult
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.atgapi.ATGAuthority
import com.veldevan.shop.network.awin.AwinAuthority
import com.veldevan.shop.network.bopisInventoryAPI.BopisInventoryAuthority
import com.veldevan.shop.network.canadapost.CanadaPostAuthority
import com.veldevan.shop.network.cms.CMSAuthority
import com.veldevan.shop.network.logService.LogServiceAuthority
import com.veldevan.shop.network.marTechAPI.MarTechAuthority
import com.veldevan.shop.network.mobileapi.MobileAPIAuthority
import com.veldevan.shop.network.narvarapi.NarvarAuthority
import com.veldevan.shop.network.productAssortmentAPI.ProductAssortmentAuthority
import com.veldevan.shop.network.productsearchapi.ProductSearchAuthority
import com.veldevan.shop.network.storeinventoryapi.StoreInventoryAuthority
import com.veldevan.shop.network.yantriks.YantriksAuthority
import com.veldevan.shop.service.IService
import java.util.Date

open class Network : IService {

    // Singleton
    companion object {
        /**
         * Set only by newInstance.
         */
        private var current: Network? = null
        val instance: Network
            @JvmName("instance") get() = getInstance()
        @JvmStatic
        fun newInstance(): Network {
            val nw = Network()
            current = nw
            return nw
        }
        @JvmStatic
        fun getInstance(): Network {
            // Before newInstance, each call logs and returns a new, unstored Network with no
            // authorities, so two such calls never share state.
            return current ?: run {
                Logger.e("Network", "Tried to getInstance() prior to initiate")
                Network()
            }
        }
    }

    private var pausedAt: Date? = null
    private val authorities: ArrayList<Authority> = ArrayList()

    /**
     * Finds an Authority for the given AuthAction.
     */
    fun getAuthorityFor(action: AuthAction): Authority {
        // Returns the first authority in list order whose shouldIgnore is true for the action; if
        // none is, the last authority is used.
        return authorities.firstOrNull {
            it.shouldIgnore(action)
        } ?: defaultAuthority
    }

    /**
     * Finds an Authority to match the given userId. Returns null if none found.
     */
    fun findAuthority(userId: String?): Authority? {
        // A null id returns null without scanning; otherwise the first authority whose uid equals
        // the id is returned.
        return if (null == userId) null else {
            authorities.firstOrNull {
                userId.equals(it.uid)
            }
        }
    }

    override fun initialize(context: Context) {
        // A repeated initialize clears the old list so no authority appears twice; the error is
        // logged only outside tests.
        if (authorities.size > 0) {
            if (!Debugger.detectTesting()) {
                Logger.e(this, "Authorities are already registered on initiate.")
            }
            authorities.clear()
        }

        // Each add goes to index 0, so the final list runs from YantriksAuthority to ATGAuthority.
        // ATGAuthority ends up last and so is the default authority; the product assortment
        // authority, just before it, takes the assortment actions first.
        authorities.add(0, ATGAuthority())
        authorities.add(0, ProductAssortmentAuthority())
        authorities.add(0, AwinAuthority())
        authorities.add(0, BopisInventoryAuthority())
        authorities.add(0, CanadaPostAuthority())
        authorities.add(0, LogServiceAuthority())
        authorities.add(0, MobileAPIAuthority())
        authorities.add(0, ProductSearchAuthority())
        authorities.add(0, StoreInventoryAuthority())
        authorities.add(0, CMSAuthority())
        authorities.add(0, NarvarAuthority())
        authorities.add(0, MarTechAuthority())
        authorities.add(0, YantriksAuthority())

        // Authorities are initialized only after all are in the list, from YantriksAuthority
        // through to ATGAuthority.
        authorities.forEach {
            it.initialize(context)
        }
    }

    /**
     * Returns the default Authority. Should be used as a last ditch effort to get an Authority.
     */
    val defaultAuthority: Authority
        get() = CollectionUtil.last(authorities) ?: run {
            // The placeholder is a new Authority on each call and is never added to the list.
            Logger.e("Network", "Have no authorities, should never happen")
            Authority("error")
        }

    fun collectCallResults(): Map<AuthAction.AuthActionType, Map<String, CallResult>?> {
        val results = HashMap<AuthAction.AuthActionType, Map<String, CallResult>?>()
        authorities.forEach {
            // Later authorities overwrite earlier ones for the same action type. For example, if
            // YantriksAuthority and ATGAuthority both report one type, ATGAuthority's map is kept
            // because it comes last.
            it.getCallResults()?.forEach { (k, v) ->
                results[k] = v
            }
        }
        return results
    }

    override fun resume() {
        authorities.forEach {
            it.resume()
        }
    }

    override fun detach() {
        authorities.forEach {
            it.detach()
        }
    }

    override fun release() {
        // Without an earlier pause there is no idle check. Example: with a 1800-second limit and a
        // pause 31 minutes ago, 1,860,000 ms exceeds 1,800,000 ms and the correlation id is reset.
        pausedAt?.let { paused ->
            Date().apply {
                // The idle limit is configured in seconds, the dates differ in milliseconds
                if (this.time - paused.time > Config.instance.networkSessionResetAfterIdleSeconds * 1000L) {
                    HttpRequest.resetCorrelationId(null)
                }
            }
        }

        authorities.forEach {
            it.release()
        }
    }

    override fun onDataChanged(forced: Boolean, data: DataObject) {
        authorities.forEach {
            it.onDataChanged(forced, data)
        }
    }

    fun resetCredentials(region: String) {
        authorities.forEach {
            // For each authority, the session for that region is cleared and then saved, so the
            // emptied state is what the key store holds.
            it.getCredentialsFor(region).apply {
                this.clearSession()
                this.saveToKeyStore()
            }
        }
    }

    override fun pause() {
        // The time is recorded before the authorities pause, and release later measures idle time
        // from it.
        pausedAt = Date()

        authorities.forEach {
            it.pause()
        }
    }

    override fun start() {
        authorities.forEach {
            it.start()
        }
    }
}
