/*
 * Builds a CMSContentEntry from one CMS item JSON that has a sys object and a fields object. parse
 * requires sys, sys.contentType.sys.id, fields and sys.id, and it logs and returns null when any
 * of them is missing. Known field keys are copied into typed properties, and linked entries are
 * reduced to their sys.id. Every other key goes into fieldMap as a string, with nested arrays and
 * objects stored as JSON text. fieldMap also always holds the content type id and the createdAt
 * and updatedAt values.
 */
package com.veldevan.shop.network.cms

import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.TileProperty
import org.json.JSONArray
import org.json.JSONObject

/**
 * Represents parsable Contentful model object.
 * Initialized from response data after parsing.
 */
class CMSContentEntry {
    /**
     * uid is lateinit and set only by parse, so reading it on an entry built any other way throws.
     */
    lateinit var uid: String
    var contentTypeId: String? = null
    var appRoute: String? = null
    var appAccessibilityId: String? = null
    var associatedHub: String? = null
    var body: String? = null
    var callToAction: String? = null
    var reportingIdentifier: String? = null
    var description: String? = null
    var icon: String? = null
    var imageUrl: String? = null
    var videoUrl: String? = null
    var subtitle: String? = null
    var title: String? = null
    var variant: String? = null
    var productIds: List<String>? = null
    var components: JSONArray? = null
    /**
     * fieldMap holds values for keys that have no dedicated property, plus description and
     * shopThisStory; parse always creates it, so parse output never has it null.
     */
    var fieldMap: MutableMap<String, String>? = null
    var imageDescription: String? = null

    companion object {
        fun parse(json: JSONObject?): CMSContentEntry? {
            // Extract sys dictionary.
            val sys = JsonUtil.getJSONObject(json, "sys")
            if (sys == null) {
                Logger.e(this, "Missing sys field for CMS content")
                return null
            }

            // Extract content type id.
            val contentTypeId = JsonUtil.getString(JsonUtil.getJSONObject(JsonUtil.getJSONObject(sys, "contentType"), "sys"), "id")
            if (contentTypeId == null) {
                Logger.e(this, "Missing CMS content type id")
                return null
            }

            // Extract fields dictionary.
            val fields = JsonUtil.getJSONObject(json, "fields")
            if (fields == null) {
                Logger.e(this, "Missing fields dictionary for CMS content")
                return null
            }

            // Extract UID.
            val uid = JsonUtil.getString(sys, "id")
            if (uid == null) {
                Logger.e(this, "Missing UID for CMS content")
                return null
            }

            // Init entry and field map.
            val result = CMSContentEntry()
            result.fieldMap = hashMapOf()
            result.fieldMap!![TileProperty.Key.ContentTypeId.rawValue] = contentTypeId
            // A missing timestamp is stored as an empty string, so both keys are always present.
            result.fieldMap!!["createdAt"] = JsonUtil.getString(sys, "createdAt") ?: ""
            result.fieldMap!!["updatedAt"] = JsonUtil.getString(sys, "updatedAt") ?: ""
            result.uid = uid
            result.contentTypeId = contentTypeId

            // Set up field mapping.
            for (key: String in fields.keys()) {
                // Skip system field.
                if (key == "sys") {
                    continue
                }

                // Handle known scalar fields.
                // Special case for appRoute.
                if (key == "appRoute") {
                    result.appRoute = JsonUtil.getString(fields, key)
                    continue
                }

                // Special case for body.
                if (key == "body") {
                    // body may be either an object or a string; an object is kept as its JSON
                    // text.
                    result.body = JsonUtil.getJSONObject(fields, key)?.toString() ?: JsonUtil.getString(fields, key)
                    continue
                }

                // Special case for callToAction.
                if (key == "callToAction") {
                    result.callToAction = JsonUtil.getString(fields, key)
                    continue
                }

                // Special case for reportingIdentifier.
                if (key == "reportingIdentifier") {
                    result.reportingIdentifier = JsonUtil.getString(fields, key)
                    continue
                }

                // Special case for description.
                if (key == CMSCommonField.description) {
                    // description is the only plain scalar that is also copied into fieldMap, and
                    // only when it is a string.
                    val description = JsonUtil.getString(fields, key)
                    description?.let {
                        result.description = it
                        result.fieldMap!![key] = it
                    }
                    continue
                }

                // Special case for icon.
                if (key == "icon") {
                    result.icon = JsonUtil.getString(fields, key)
                    continue
                }

                // Special case for imageUrl.
                if (key == CMSCommonField.imageUrl) {
                    result.imageUrl = JsonUtil.getString(fields, key)
                    continue
                }

                // Special case for imageDescription.
                if (key == "imageDescription") {
                    result.imageDescription = JsonUtil.getString(fields, key)
                    continue
                }

                // Special case for subTitle.
                if (key == "subTitle" || key == "subtitle") {
                    // Both the subTitle and subtitle spellings fill subtitle, and if both are
                    // present the key iterated last wins.
                    result.subtitle = JsonUtil.getString(fields, key)
                    continue
                }

                // Special case for title.
                if (key == CMSCommonField.title) {
                    result.title = JsonUtil.getString(fields, key)
                    continue
                }

                // Special case for variant.
                if (key == CMSCommonField.variant) {
                    result.variant = JsonUtil.getString(fields, key)
                    continue
                }

                // Special case for videoUrl.
                if (key == CMSCommonField.videoUrl) {
                    result.videoUrl = JsonUtil.getString(fields, key)
                    continue
                }

                // Special case for appAccessibilityId.
                if (key == CMSCommonField.appAccessibilityId) {
                    result.appAccessibilityId = JsonUtil.getString(fields, key)
                    continue
                }

                // Special case for associatedHub.
                if (key == "associatedHub") {
                    // associatedHub is a link, so only its sys.id is kept; a missing id leaves any
                    // value set earlier unchanged.
                    val value = JsonUtil.getString(JsonUtil.getJSONObject(JsonUtil.getJSONObject(fields, key), "sys"), "id")
                    if (value != null) {
                        result.associatedHub = value
                    }
                    continue
                }

                // Special case for components.
                if (key == "components") {
                    result.components = JsonUtil.getJSONArray(fields, key)
                    continue
                }

                // Special case for productIds.
                if (key == "productIds") {
                    val productIds = JsonUtil.getJSONArray(fields, key)
                    if (productIds != null) {
                        // Indices for which getStringAt returns null are skipped, so the list can
                        // be shorter than the array.
                        result.productIds = (0 until productIds.length()).mapNotNull { JsonUtil.getStringAt(productIds, it) }
                    }
                    continue
                }

                // Special case for shopThisStory.
                if (key == "shopThisStory") {
                    // shopThisStory goes into fieldMap as the linked entry's sys.id rather than as
                    // the whole object.
                    val value = JsonUtil.getString(JsonUtil.getJSONObject(JsonUtil.getJSONObject(fields, key), "sys"), "id")
                    if (value != null) {
                        result.fieldMap!![key] = value
                    }
                    continue
                }

                // Special case for storyHub.
                if (key == CMSStoryPageTile.storyHub) {
                    // storyHub is used only when associatedHub has no non-empty sys.id, and only
                    // the sys.id of the first array element is taken. For example, associatedHub
                    // hub-1 together with storyHub [hub-2] gives hub-1, while a missing
                    // associatedHub gives hub-2.
                    val storyHubUid = JsonUtil.getString(JsonUtil.getJSONObject(JsonUtil.getJSONObject(fields, "associatedHub"), "sys"), "id")
                    when {
                        // A non-empty associated hub takes precedence over storyHub.
                        storyHubUid?.isNotEmpty() ?: false -> {
                            continue
                        }
                        else -> {
                            val storyHubObj = JsonUtil.getJSONObjectAt(JsonUtil.getJSONArray(fields, key), 0)
                            val storyHubId = JsonUtil.getString(JsonUtil.getJSONObject(storyHubObj, "sys"), "id")
                            if (storyHubObj != null && storyHubId != null) {
                                result.associatedHub = storyHubId
                            }
                        }
                    }
                    continue
                }

                // Store values in field map.
                val jsonArray = JsonUtil.getJSONArray(fields, key)?.toString()
                val jsonObject = JsonUtil.getJSONObject(fields, key)?.toString()
                val stringValue = JsonUtil.getString(fields, key)

                when {
                    jsonArray != null -> {
                        result.fieldMap!![key] = jsonArray
                    }
                    jsonObject != null -> {
                        result.fieldMap!![key] = jsonObject
                    }
                    stringValue != null -> {
                        result.fieldMap!![key] = stringValue
                    }
                }
            }
            return result
        }
    }
}
