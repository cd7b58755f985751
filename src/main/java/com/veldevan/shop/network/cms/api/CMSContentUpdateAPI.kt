/*
 * Downloads CMS entries for a CMSContentUpdateAction and mirrors them into local Tile,
 * TileProperty, TileRelationship, TileTag and TilePage records. syncContent gathers the local
 * tiles the response may replace into an existingTiles map. It then builds and sends the request
 * and passes the parsed items and includes to processEntries for pages, processImages for images,
 * or processContentTypes for everything else. Each save removes its tile from existingTiles and
 * ORs its returned Boolean into action.isEnabled. On the page and general paths, tiles still left
 * in the map are deleted at the end, and the action ends through failWithError, succeed or the
 * authority's unexpected-response handler.
 */
package com.veldevan.shop.network.cms.api

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.kernel.StringUtil
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.BaseTagEvaluator
import com.veldevan.shop.model.CMSContentSource
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectSource
import com.veldevan.shop.model.Region
import com.veldevan.shop.model.TagEvaluatorChain
import com.veldevan.shop.model.Tile
import com.veldevan.shop.model.TilePage
import com.veldevan.shop.model.TileProperty
import com.veldevan.shop.model.TileRelationship
import com.veldevan.shop.model.TileTag
import com.veldevan.shop.model.TileType
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.model.getOrCreate
import com.veldevan.shop.network.cms.CMSAuthority
import com.veldevan.shop.network.cms.CMSContentEntry
import com.veldevan.shop.network.cms.CMSContentType
import com.veldevan.shop.network.cms.action.CMSContentUpdateAction
import com.veldevan.shop.util.joinToString

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no instance state; all the logic sits in the companion, so callers use
 * CMSContentUpdateAPI.syncContent(action) without creating an instance.
 */
class CMSContentUpdateAPI {

    companion object {
        /**
         * Path segment of the entries endpoint: a single entry is fetched at "entries/<id>" and a
         * collection at "entries" with query parameters.
         */
        private const val ENTRIES = "entries"
        /**
         * Step between the display orders that nextOrderIndex hands out for story-to-hub
         * relationships.
         */
        private const val ORDER_DELTA = 100

        /**
         * Names of the query parameters sent with the entries request; each is joined as
         * name=value into the query string.
         */
        class Query {
            companion object {
                const val REGION = "locale"
                const val CONTENT_TYPE = "content_type"
                const val INCLUDES = "include"
                /**
                 * Filters entries by the id linked in their tags field; syncContent always pairs
                 * it with Config.instance.contentfulTargetAppTag as the value.
                 */
                const val DOMAIN_KEY = "fields.tags.sys.id"
            }
        }

        /**
         * Reads the id out of a link object shaped {"sys": {"id": ...}}. It returns null when
         * linkJson, sys or id is missing, so callers skip broken links instead of failing.
         */
        private fun extractSysId(linkJson: JSONObject?): String? {
            return JsonUtil.getJSONObject(linkJson, "sys")?.let { sys ->
                JsonUtil.getString(sys, "id")
            }
        }

        /**
         * Runs one full update for the action: it resolves the authority, collects the local tiles
         * the response may replace, builds the URL, sends the request and routes the parsed body
         * by content type. Nothing is returned; the outcome is recorded on the action, and a
         * failure at any of these stages stops the remaining work.
         */
        fun syncContent(action: CMSContentUpdateAction) {
            // Only a CMSAuthority can add the request headers and handle non-200 responses, so any
            // other authority fails the action before anything is read or written.
            val authority = action.authority as? CMSAuthority ?: run {
                action.failWithError(AppError(action.sessionKey, "wrong_authority"))
                return
            }

            // Request parameters
            val queryParams: ArrayList<String> = ArrayList()
            // Stays "entries" for a collection request and becomes "entries/<contentId>" when a
            // single entry is requested.
            var uriString: String = ENTRIES
            // Local tiles that may be replaced, keyed by uid. Every save removes its uid from this
            // map, and on the page and general paths the tiles still present at the end are
            // deleted, so this map decides what local content survives the update.
            val existingTiles: HashMap<String, Tile> = HashMap()

            // Region
            val region: Region? = Region(action.dataObject).getSelectedRegion()

            // The selected region's dashed uid is sent as the locale parameter; with no selected
            // region, no locale parameter is sent.
            region?.getDashedUid()?.let { locale ->
                queryParams.add("${Query.REGION}=$locale")
            }

            // Each requested tag filters on the app's target tag
            for (tag in action.tags) {
                // Each pass adds the same name and value taken from Config, so two tags on the
                // action yield the parameter twice and no tags yield none.
                queryParams.add("${Query.DOMAIN_KEY}=${Config.instance.contentfulTargetAppTag}")
            }

            // Specific Content?
            val contentId = action.contentId
            // A content id turns the request into a single-entry fetch. Only that entry's tile, if
            // it exists locally, becomes a deletion candidate, so a single-entry update cannot
            // delete other local tiles.
            if (contentId != null) {
                uriString = "${ENTRIES}/${contentId}"

                // Add the existing tile so the update can take place
                val existingTile = Tile(action.dataObject).findByUid(contentId)
                existingTile?.let {
                    existingTiles[contentId] = it
                }
            }
            // Or general content?
            else {
                // Asks for linked entries to be returned alongside the items, up to 10 levels
                // deep; the response carries them under includes.Entry, which is read after the
                // request.
                queryParams.add("${Query.INCLUDES}=10")

                // Get the existing tiles for the content type and add to the map
                val filter = DataObjectFilter().apply {
                    // Only local records are collected as candidates.
                    this.source = DataObjectSource.Local
                }

                // Without a content type, no content_type parameter is sent and the filter's
                // status stays unset.
                val contentType = action.contentType?.rawValue
                contentType?.let {
                    queryParams.add("${Query.CONTENT_TYPE}=$it")
                    filter.status = it
                }

                // With slugs, a single fields.slug[in] parameter fetches them all in one request;
                // for example, slugs ["a", "b"] give "fields.slug[in]=a,b". Without slugs, the
                // list holds one null, so the loop below runs once with no nodeId restriction.
                val queries = if (action.slugs.isNotEmpty()) {
                    // Use the slugs to do a mass request for content
                    val slugs = action.slugs
                    queryParams.add("fields.slug[in]=${StringUtil.join(slugs, ",")}")
                    slugs
                } else {
                    listOf(null)
                }

                // Get the matching local content to update
                for (slug in queries) {
                    filter.nodeId = slug
                    // Each pass narrows the local query to one slug through nodeId.
                    val tiles = Tile(action.dataObject).queryMap<Tile>(filter)
                    for ((uid, tile) in tiles) {
                        existingTiles[uid] = tile
                        // Descendants up to 10 levels deep also become candidates, so children
                        // that the new response no longer contains are removed together with their
                        // parent's update.
                        existingTiles += tile.collectChildren(10)

                        // Also find parents of assets (eg. stories in all)
                        if (action.contentType == CMSContentType.storyPost) {
                            // For story posts, parents found up to 10 levels up also become
                            // candidates; they survive only if the response saves them again.
                            existingTiles += tile.collectParents(10)
                        }
                    }
                }
            }

            // Query string
            val query = queryParams.joinToString("&")

            // Build the url
            val url = action.dataObject.let { dataObject ->
                if (dataObject !is CMSContentSource) {
                    // The space id and the request path both come from a CMSContentSource, so a
                    // data object of another type fails the action. Each failure inside this let
                    // reports one error and yields null.
                    action.failWithError(AppError(action.sessionKey,
                        "missing_contentful_token",
                        "CMContentSource missing for action ${action}",
                        true))

                    return@let null
                }

                // Space
                val spaceId = dataObject.spaceId
                if (spaceId == null) {
                    action.failWithError(AppError(action.sessionKey,
                        "missing_contentful_token",
                        "CMContentSource missing spaceId for action ${action}",
                        true))

                    return@let null
                }

                // Get the content api path
                val apiPath = if (Config.instance.contentfulPreviewEnabled) {
                    Config.instance.contentfulPreviewAPIPath
                } else {
                    Config.instance.contentfulAPIPath
                }
                // The error names the Config key that is missing, depending on whether preview is
                // enabled.
                if (apiPath == null) {
                    if (Config.instance.contentfulPreviewEnabled) {
                        action.failWithError(AppError(
                            "missing contentful_preview_api_path",
                            "missing_cms_api_path"))
                    } else {
                        action.failWithError(AppError(
                            "missing contentful_api_path",
                            "missing_cms_api_path"))
                    }

                    return@let null
                }

                // Build the url (with the environment)
                val environmentId = Config.instance.contentfulEnvironmentId
                var contentUrl: URL? = null
                try {
                    // Example: apiPath P, space S, environment E and a collection request give
                    // "P/spaces/S/environments/E/entries?locale=...&include=10". A
                    // MalformedURLException is caught and leaves contentUrl null, so the check
                    // below reports the bad path.
                    contentUrl = URL("${apiPath}/spaces/${spaceId}/environments/${environmentId}/${uriString}?${query}")
                } catch (e: MalformedURLException) {
                }

                if (contentUrl == null) {
                    if (Config.instance.contentfulPreviewEnabled) {
                        action.failWithError(AppError(
                            "contentful_preview_api_path has an invalid url",
                            "missing_cms_api_path",
                            apiPath,
                            true))
                    } else {
                        action.failWithError(AppError(
                            "contentful_api_path has an invalid url",
                            "missing_cms_api_path",
                            apiPath,
                            true))
                    }

                    return@let null
                }

                return@let contentUrl
            }

            // A null url means one of the branches above returned null; the isConcluded check
            // keeps a second error from being reported when one was already sent.
            if (url == null) {
                // Send an error if there wasn't one yet
                if (!action.isConcluded) {
                    action.failWithError(AppError(action.sessionKey, "invalid_url", "Invalid url for ${action}", true))
                }

                return
            }

            // Still running?
            if (action.isConcluded) {
                return
            }

            // Make the request
            val request = HttpRequest(url)
            // The headers come from the authority, which also receives the action.
            authority.addHeaders(request, action)

            // Still running?
            if (action.isConcluded) {
                return
            }

            // The response code and body are read right after send returns.
            request.send()

            // Handle the response
            if (request.responseCode == HttpURLConnection.HTTP_OK) {
                // A body that does not parse as a JSON object fails the action, with the request
                // attached to the error.
                val responseJson = JsonUtil.parseJSONObject(request.responseString)
                if (responseJson == null) {
                    action.failWithError(AppError(action.sessionKey, "cant_parse_json_response", request))
                    return
                }

                // Process the response content
                val items: JSONArray
                val includes: JSONArray

                // Get the items and includes field
                // Content id specified?
                val requestedContentId = action.contentId
                // A request by id returns the entry itself rather than an items collection, so the
                // entry is wrapped as the only include and items stays empty. For page content,
                // the includes are then passed to processEntries as its entries. The other branches
                // merge includes and items, so the entry is still processed there.
                if (requestedContentId != null && requestedContentId.isNotEmpty()) {
                    // The single returned entry is handled as an include
                    items = JSONArray()
                    includes = JSONArray(listOf(responseJson))
                }
                // Or, content type specified?
                else {
                    // A collection response must contain an items array; without one, the action
                    // fails.
                    items = JsonUtil.getJSONArray(responseJson, "items") ?: run {
                        action.failWithError(AppError(action.sessionKey, "cant_parse_json_response", "Missing story content items field", true))
                        return
                    }

                    // Only validate the includes entries when there are some items
                    val includesJson = JsonUtil.getJSONObject(responseJson, "includes")
                    // Includes are optional only while items is empty. An empty result therefore
                    // still succeeds, and on the page and general paths every collected candidate
                    // is then deleted. With items present but no includes.Entry, the action fails.
                    includes = JsonUtil.getJSONArray(includesJson, "Entry") ?: run {
                        if (items.length() > 0) {
                            action.failWithError(AppError(action.sessionKey, "cant_parse_json_response", "Missing story content entries field", true))
                            return
                        }

                        JSONArray()
                    }
                }

                // Process the contents by theirs content type
                when (action.contentType) {
                    // Pages are processed as a tree: entries link their components and tags by sys
                    // id, and those ids are resolved through the elements map built here.
                    CMSContentType.page -> {
                        // Build a map of all the individual content sets
                        val elements = JSONObject()
                        // Only the includes go into the lookup, keyed by sys.id. Entries without
                        // sys or id are logged and left out, so links to them are later reported
                        // as not found.
                        for (i in 0 until includes.length()) {
                            val child = JsonUtil.getJSONObjectAt(includes, i)
                            val sys = JsonUtil.getJSONObject(child, "sys")
                            if (sys == null) {
                                Logger.e(this, "Missing sys field for CMS content")
                                continue
                            }

                            val uid = JsonUtil.getString(sys, "id")
                            if (uid == null) {
                                Logger.e(this, "Missing UID for CMS content")
                                continue
                            }

                            elements.put(uid, child)
                        }

                        // A single-entry response has an empty items array, so the wrapped entry
                        // in includes becomes the top-level list; a collection response uses
                        // items.
                        val pageEntries = if (requestedContentId != null && requestedContentId.isNotEmpty()) includes else items
                        // Passing null as the parent marks the top-level call, which is the only
                        // level that deletes leftover tiles.
                        processEntries(null, existingTiles, pageEntries, elements, action)

                        if (action.isConcluded) {
                            return
                        }
                    }

                    CMSContentType.image -> {
                        // Images are taken straight from items and includes are not read. No
                        // leftover candidates are deleted on this path.
                        processImages(existingTiles, items, action)
                    }

                    else -> {
                        // Process the contents by theirs content type
                        processContentTypes(existingTiles, items, includes, action)

                        if (action.isConcluded) {
                            return
                        }
                    }
                }

                // Reached only when the chosen branch did not conclude the action; the image
                // branch has no such check before succeeding.
                action.succeed()
            } else {
                // Any status other than 200, including other 2xx codes, goes to the authority's
                // handler.
                authority.handleUnexpectedResponse(action, request)
            }
        }

        /**
         * Handles a collection response of mixed content types in a fixed order: story hubs, video
         * and titled collections with their members, story posts with their generated child tiles,
         * images, numbered lists, rich text, and finally deletion of the tiles left in
         * existingTiles. The order matters where a later step reads tiles written by an earlier
         * one, for example when story posts look up hubs or a post's header copies the post tile.
         */
        private fun processContentTypes(existingTiles: HashMap<String, Tile>, contentArray: JSONArray, includes: JSONArray, action: CMSContentUpdateAction) {
            // Process the contents by theirs content type
            val richTextContentType = CMSContentType.richTextBody
            val productCarouselContentType = CMSContentType.productCarousel
            val infoCardContentType = CMSContentType.infoCard
            val videoContentType = CMSContentType.video
            val largeTilesExperience = TileRelationship.Experience.editorsCarousel
            val smallTilesExperience = TileRelationship.Experience.heroCarousel

            // Entries grouped by known CMSContentType; a type absent from the response reads as an
            // empty array in each section below.
            val dataGroupedByType = HashMap<CMSContentType, JSONArray>()

            // Start with the include elements
            val compositeArray = JSONArray(includes.toString())

            // Add the elements from the collection
            for (i in 0 until contentArray.length()) {
                // compositeArray is a fresh array parsed from the includes text, so appending
                // items leaves includes unchanged. Items follow the includes, so an entry present
                // in both lists is grouped and processed twice.
                compositeArray.put(contentArray.get(i))
            }

            // Process each part of the response by the content type found
            for (i in 0 until compositeArray.length()) {
                val entryJson = JsonUtil.getJSONObjectAt(compositeArray, i)

                val sys = JsonUtil.getJSONObject(entryJson, "sys")
                if (sys != null) {
                    // The type id is read from sys.contentType.sys.id; entries missing any part of
                    // that path are logged and skipped.
                    val contentType = JsonUtil.getJSONObject(sys, "contentType")
                    val contentTypeSys = JsonUtil.getJSONObject(contentType, "sys")
                    val contentTypeId = JsonUtil.getString(contentTypeSys, "id")

                    if (contentTypeId == null) {
                        Logger.w(this, "Trying to parse cms object but found no content type id")
                    } else {
                        // Ids that fromRawvalue does not recognize are skipped with a verbose log.
                        val knownContentType = CMSContentType.fromRawvalue(contentTypeId)
                        if (knownContentType == null) {
                            // This is a content type we're not yet handling
                            Logger.v(this, "Found content type id in cms object we're not yet handling. Skipping.")
                        } else {
                            // The group's array is created when the first entry of that type is
                            // found.
                            if (dataGroupedByType[knownContentType] == null) {
                                dataGroupedByType[knownContentType] = JSONArray()
                            }
                            dataGroupedByType[knownContentType]?.put(entryJson)
                        }

                    }
                } else {
                    Logger.w(this, "Trying to parse cms object but found no member \"sys\"")
                }
            }

            /*********************************************************************************************************************
             * storyHub
             */

            // Start by finding story hub content types and create the tiles
            (dataGroupedByType[CMSContentType.storyHub] ?: JSONArray()).let { data ->
                for (i in 0 until data.length()) {
                    val item = JsonUtil.getJSONObjectAt(data, i)
                    // Entries that CMSContentEntry.parse rejects are skipped without a log.
                    val entry = CMSContentEntry.parse(item) ?: continue

                    // Save the tile
                    saveTile(uid = entry.uid, type = TileType.CmsStoryParent, parentUid = null, existingTiles = existingTiles, action = action
                            , title = entry.title, description = entry.description, callToAction = entry.callToAction, imageUrl = entry.imageUrl
                            , videoUrl = entry.videoUrl, appRoute = entry.appRoute, properties = entry.fieldMap ?: HashMap())


                    entry.fieldMap?.let { map ->
                        val heroFeature = ArrayList<String>()
                        val editorsPicks = ArrayList<String>()

                        // Each listed field holds a JSON array of links stored as text. The link
                        // ids are appended in array order, so the features from the first field
                        // come before those from the second in the same list.
                        fun processFeatureProperty(property: String, features: ArrayList<String>) {
                            JsonUtil.parseJSONArray(map[property])?.let { arr ->
                                for (j in 0 until arr.length()) {
                                    extractSysId(JsonUtil.getJSONObjectAt(arr, j))?.let { id ->
                                        features += id
                                    }
                                }
                            }
                        }

                        processFeatureProperty("heroFeature", heroFeature)
                        // Secondary features are added to the same list as the hero feature, so
                        // both end up in one carousel.
                        processFeatureProperty("secondaryFeatures", heroFeature)

                        processFeatureProperty("editorsPicksHeroFeature", editorsPicks)
                        processFeatureProperty("editorsPicksSecondaryFeatures", editorsPicks)

                        // Save the collections
                        saveCarousel(entry.uid, heroFeature, TileType.CarouselPortraitCardLargerPrimary, smallTilesExperience.rawValue
                            , entry.title, entry.description, 100, existingTiles, action)
                        // The hero carousel hangs from the hub at display order 100 and the
                        // editors' carousel at 800; nextOrderIndex never returns those two values
                        // when ordering story posts in a hub.
                        saveCarousel(entry.uid, editorsPicks, TileType.CarouselPortraitCardLargerSecondary, largeTilesExperience.rawValue
                            , map["editorsPicksHeading"], map["editorsPicksDescription"], 800, existingTiles, action)
                    }
                }
            }

            /*********************************************************************************************************************
             * videoCollection
             */

            val videoCollection = (dataGroupedByType[CMSContentType.videoCollection] ?: JSONArray())
            val videos = (dataGroupedByType[videoContentType] ?: JSONArray())

            // Collections are saved before their member videos; processCollections also rewrites
            // each collection's member relationships.
            processCollections(existingTiles, videoCollection, action)

            // Save the videos
            for (i in 0 until videos.length()) {
                val entryJson = JsonUtil.getJSONObjectAt(videos, i)
                val entry = CMSContentEntry.parse(entryJson) ?: continue

                // Videos use the videoPreviewImageUrl field as their tile image instead of
                // entry.imageUrl.
                if (entry.contentTypeId == videoContentType.rawValue) {
                    // Save the tile
                    saveTile(uid = entry.uid, type = TileType.CmsStoryVideo, parentUid = null, existingTiles = existingTiles, action = action
                            , title = entry.title, description = entry.description, callToAction = entry.callToAction
                            , imageUrl = entry.fieldMap?.get("videoPreviewImageUrl")
                            , videoUrl = entry.videoUrl
                            , appRoute = entry.appRoute, properties = entry.fieldMap ?: HashMap())
                }
            }

            /*********************************************************************************************************************
             * titledCollection
             */

            val titledCollection = (dataGroupedByType[CMSContentType.titledCollection] ?: JSONArray())
            val infoCards = (dataGroupedByType[infoCardContentType] ?: JSONArray())

            processCollections(existingTiles, titledCollection, action)

            // Save the info cards
            for (i in 0 until infoCards.length()) {
                val entryJson = JsonUtil.getJSONObjectAt(infoCards, i)
                val entry = CMSContentEntry.parse(entryJson) ?: continue

                // Unlike videos, info cards also store entry.body on the tile.
                if (entry.contentTypeId == infoCardContentType.rawValue) {
                    // Save the tile
                    saveTile(uid = entry.uid, type = TileType.CmsStoryInfoCard, parentUid = null, existingTiles = existingTiles, action = action
                            , title = entry.title, description = entry.description, callToAction = entry.callToAction
                            , body = entry.body, imageUrl = entry.imageUrl
                            , videoUrl = entry.videoUrl, appRoute = entry.appRoute, properties = entry.fieldMap ?: HashMap())
                }
            }

            /*********************************************************************************************************************
             * Content Hubs > Story Posts
             */

            val storyPosts = (dataGroupedByType[CMSContentType.storyPost] ?: JSONArray())
            val productCarousels = (dataGroupedByType[productCarouselContentType] ?: JSONArray())

            val source = DataObjectSource.Local
            // Hub tiles are found by setting vendorId to the CmsStoryParent type value. Hubs from
            // this response were already written above, before this lookup runs.
            val filter = DataObjectFilter().apply {
                // Select only hubs
                this.vendorId = TileType.CmsStoryParent.value
            }

            val hubs = Tile(action.dataObject).findAll<Tile>(filter)
            // The hub whose slug attribute equals "all" receives every story post in addition to
            // the post's own hub.
            val allHub = hubs.find {
                // Find the all hub
                if (it.getAttribute("slug") == "all") {
                    return@find true
                }

                return@find false
            }

            // Without an "all" hub, none of the story posts in this response is saved or linked,
            // so any of them still in existingTiles is deleted at the end.
            if (allHub == null) {
                Logger.e(this, "All hub not found when attempting to parse community hub stories.")
            } else {
                // Stories outside the all hub are also linked to it
                val contentHubUid = allHub.uid
                // Holds, per hub uid, the last display order handed out. It is shared across
                // posts, so each hub orders its stories in response order.
                val orderMap = HashMap<String, Int>()
                val relFilter = DataObjectFilter().apply {
                    // Reused for every post; only its query changes on each pass.
                    this.source = source
                }

                for (i in 0 until storyPosts.length()) {
                    val entryJson = JsonUtil.getJSONObjectAt(storyPosts, i)
                    val contentEntry = CMSContentEntry.parse(entryJson) ?: continue
                    val properties: Map<String, String> = contentEntry.fieldMap ?: HashMap()

                    // Save the story post tile
                    saveTile(uid = contentEntry.uid, type = TileType.CmsStory, parentUid = null, existingTiles = existingTiles, action = action
                            , title = contentEntry.title, description = contentEntry.subtitle, callToAction = contentEntry.callToAction
                            , imageUrl = contentEntry.imageUrl, videoUrl = contentEntry.videoUrl
                            , appRoute = contentEntry.appRoute, properties = properties)

                    // Setup for the next step
                    val targetHubUid: String = contentEntry.associatedHub ?: continue

                    // Create a mapping from the sorted stories in the hub
                    val experience = TileRelationship.Experience.storyHub
                    // Relationships are found by using the post's uid as the query. The carousel
                    // experiences are filtered out, so a post that is also a hero or editors' pick
                    // keeps that link.
                    relFilter.query = contentEntry.uid
                    val existingRelationships = TileRelationship(action.dataObject).queryMap<TileRelationship>(relFilter)

                    // Remove special collection relationship. (where an asset is hero feature and also in the list)
                    val relationships = HashMap(
                        existingRelationships.filter { it.value.experienceUid != smallTilesExperience.rawValue && it.value.experienceUid != largeTilesExperience.rawValue }
                    )

                    val targetHub: Tile? = Tile(action.dataObject).findByUid(targetHubUid)
                    // When the target hub is not found locally, its slug counts as "all", so no
                    // second link to the "all" hub is made.
                    val targetHubSlug = targetHub?.getAttribute("slug") ?: "all"

                    // Update the relationship from asset to hub
                    val rel = TileRelationship(action.dataObject).create(targetHubUid, contentEntry.uid, experience.rawValue, source)
                    // Example: the first two posts linked to hub H get display orders 200 and 300.
                    val relChanged = rel.setDisplayOrder(nextOrderIndex(orderMap, targetHubUid), action.callingContext)
                    action.isEnabled = action.isEnabled || relChanged
                    relationships.remove(rel.uid)


                    // Add cms community posts to the all hub
                    if (targetHubSlug != "all") {
                        val allHubRel = TileRelationship(action.dataObject).create(contentHubUid, contentEntry.uid, experience.rawValue, source)
                        val allHubRelChanged = allHubRel.setDisplayOrder(nextOrderIndex(orderMap, contentHubUid), action.callingContext)
                        action.isEnabled = action.isEnabled || allHubRelChanged
                        relationships.remove(allHubRel.uid)
                    }

                    // Links the post no longer has, for example to a hub it was moved out of, are
                    // deleted.
                    action.isEnabled = action.isEnabled || relationships.isNotEmpty()
                    for (relationship in relationships.values) {
                        relationship.delete()
                    }

                    // Create the body
                    val storyParentUid = contentEntry.uid
                    val storyText = contentEntry.body

                    // Missing properties read as an empty string, so a post without a slug stores
                    // an empty slug on its share tile.
                    fun getPropertyValue(key: String): String {
                        return properties[key] ?: ""
                    }

                    fun getNullablePropertyValue(key: String): String? {
                        return properties[key]
                    }

                    val slug = getPropertyValue("slug")
                    // shopThisStory holds the uid of the tile that is linked below as the post's
                    // shop section; a missing key gives null.
                    val fits = getNullablePropertyValue("shopThisStory")

                    // Create carousels and save them first
                    for (j in 0 until productCarousels.length()) {
                        val json = JsonUtil.getJSONObjectAt(productCarousels, j)
                        val productCarousel = CMSContentEntry.parse(json) ?: continue

                        if (productCarousel.contentTypeId == productCarouselContentType.rawValue) {
                            val productCarouselMap: Map<String, String> = productCarousel.fieldMap ?: HashMap()

                            // Save the tile
                            saveTile(uid = productCarousel.uid, type = TileType.CmsStoryProductCarousel, parentUid = null, existingTiles = existingTiles, action = action
                                , title = productCarousel.title, description = productCarousel.description, callToAction = productCarousel.callToAction
                                , imageUrl = productCarousel.imageUrl, videoUrl = productCarousel.videoUrl, appRoute = productCarousel.appRoute
                                , properties = productCarouselMap)

                            // Add the product relationships
                            productCarousel.productIds?.apply {
                                for (index in indices) {
                                    val productId = this.get(index)

                                    // Each product gets a tile whose uid combines the carousel uid
                                    // with the product id, so the same product in two carousels
                                    // yields two tiles. Products are linked under the
                                    // shopThisStory experience in their productIds order, starting
                                    // at 0.
                                    val productUid : String = Tile.makeRelationKey(productCarousel.uid, productId)

                                    // Tapping the product tile opens the product route built from
                                    // its id.
                                    val route: Route = Route("/product", null)
                                    route.setProduct(productId)

                                    val productProperties: Map<String, String> = mapOf(
                                        "productId" to productId
                                    )

                                    // Save the tile so we can get the relationship
                                    saveTile(uid = productUid, type = TileType.CarouselPortraitCardSmall, parentUid = null, existingTiles = existingTiles, action = action
                                        , appRoute = route.toUri().toString()
                                        , properties = productProperties)

                                    // Add the relationship
                                    val shopRelChanged = TileRelationship(action.dataObject).create(productCarousel.uid, productUid, "shopThisStory", source)
                                        .setDisplayOrder(index, action.callingContext)

                                    existingTiles.remove(productUid)
                                    action.isEnabled = action.isEnabled || shopRelChanged
                                }
                            }
                        }
                    }

                    // Body
                    val uidBody = "body"
                    // The child is built from the post uid and the fixed "body" id, so repeat
                    // updates reach the same child. Removing it from existingTiles keeps it out of
                    // the final deletion.
                    val childBody: Tile = Tile(action.dataObject).buildChildTile(storyParentUid, uidBody, source)
                    existingTiles.remove(childBody.uid)
                    val bodyChanged = childBody.updateFields(TileType.CmsStoryBody.value, null, null, null, null, null, null
                        , null, null, null, null, null, false, null, 0, storyText, null, null, null, action.callingContext)
                    action.isEnabled = action.isEnabled || bodyChanged

                    // Header
                    val uidHeader = "body_header"
                    val childHeader: Tile = Tile(action.dataObject).buildChildTile(storyParentUid, uidHeader, source)
                    existingTiles.remove(childHeader.uid)

                    // The post tile saved above is read back, so the header repeats its title,
                    // subtitle, description, images, badge and url.
                    val parent: Tile? = Tile(action.dataObject).findByUid(storyParentUid)
                    if (parent != null) {
                        val headerChanged = childHeader.updateFields(TileType.CmsStoryHeader.value, null, parent.title
                            , parent.subtitle, parent.description, parent.accessibilityIdentifier(), null, parent.backgroundImageUrl()
                            , parent.backgroundImageAccessibilityText(), parent.foregroundImageUrl(), parent.badge
                            , parent.videoAccessibilityText(), false, parent.url, 12, null, null, parent.iconAccessibilityText(), null
                            , action.callingContext)
                        action.isEnabled = action.isEnabled || headerChanged

                        // Copy the parent's properties to the header
                        val filter = DataObjectFilter().apply {
                            this.externalId = parent.uid
                        }
                        // Properties are copied from the post to the header by key; header
                        // properties with no counterpart on the post are deleted below.
                        val parentProperties = TileProperty(action.dataObject).findAll<TileProperty>(filter)

                        val propertyFilter = DataObjectFilter().apply {
                            this.externalId = childHeader.uid
                        }
                        val existingProperties = TileProperty(action.dataObject).queryMap<TileProperty>(propertyFilter)

                        for (property in parentProperties) {
                            val key = property.getKey()
                            val value = property.getValue()

                            if (key != null && value != null) {
                                val prop = TileProperty(action.dataObject).findOrCreate(childHeader.uid, key, childHeader.source)

                                prop.setValue(value, action.callingContext)

                                existingProperties.remove(prop.uid)
                            }
                        }

                        /** Delete Extra Properties */
                        action.isEnabled = action.isEnabled || existingProperties.isNotEmpty()
                        for (property in existingProperties.values) {
                            property.delete()
                        }
                    }

                    // Share CTA
                    val shareUid = "share_story"
                    val shareChild = Tile(action.dataObject).buildChildTile(storyParentUid, shareUid, source)
                    // The share label comes from a string resource, and the post's slug is stored
                    // on the share tile.
                    val shareText = Controller.instance.getString(R.string.story_tile_share)
                    val shareChanged = shareChild.updateFields(TileType.CmsStoryShare.value, null, null, null, shareText
                        , null, null, null, null, null, null, null, false, null, 0, null, null, null, null
                        , action.callingContext)
                    action.isEnabled = action.isEnabled || shareChanged

                    TileProperty(action.dataObject).findOrCreate(shareChild.uid, "slug", shareChild.source).setValue(slug, action.callingContext)
                    existingTiles.remove(shareChild.uid)


                    // Related Stories
                    // Body
                    val relatedStoriesUid = "related_stories"
                    val relatedChildBody = Tile(action.dataObject).buildChildTile(storyParentUid, relatedStoriesUid, source)
                    // The post's relatedStories attribute holds a JSON array of links. For
                    // example, links to ids x and y become the property "x,y". When the attribute
                    // is missing or does not parse, the property is left as it was.
                    val sysRelatedStories = Tile(action.dataObject).findByUid(storyParentUid)?.getAttribute("relatedStories")
                    if (sysRelatedStories != null) {
                        JsonUtil.parseJSONArray(sysRelatedStories)?.let { arr ->
                            val uidList : ArrayList<String> = ArrayList<String>()
                            for (j in 0 until arr.length()) {
                                extractSysId(JsonUtil.getJSONObjectAt(arr, j))?.let{ id ->
                                    uidList.add(id)
                                }
                            }
                            val relatedStoryIds = StringUtil.join(uidList, ",")
                            TileProperty(action.dataObject).findOrCreate(relatedChildBody.uid, "relatedStories", relatedChildBody.source).setValue(relatedStoryIds, action.callingContext)

                            existingTiles.remove(relatedChildBody.uid)
                        }
                    }

                    val relatedChanged = relatedChildBody.updateFields(TileType.CmsStoryRelatedStories.value, null, null, null
                        , null, null, null, null, null, null, null, null, false, null, 0, null, null, null, null
                        , action.callingContext)
                    action.isEnabled = action.isEnabled || relatedChanged
                    existingTiles.remove(relatedChildBody.uid)

                    // Header
                    val relatedStoriesHeaderUid = "related_stories_header"
                    val relatedChildHeader = Tile(action.dataObject).buildChildTile(storyParentUid, relatedStoriesHeaderUid, source)
                    val moreText = Controller.instance.getString(R.string.story_tile_more)
                    val relatedHeaderChanged = relatedChildHeader.updateFields(TileType.CmsStoryRelatedStoriesHeader.value, null
                        , moreText, null, null, null, null, null, null, null, null, null, false, null, 0, null, null, null
                        , null, action.callingContext)
                    action.isEnabled = action.isEnabled || relatedHeaderChanged
                    existingTiles.remove(relatedChildHeader.uid)

                    // Published date
                    val publishedDateUid = "published_date"
                    val publishedDateChild = Tile(action.dataObject).buildChildTile(storyParentUid, publishedDateUid, source)
                    // Only the tile type is set on the published date child; every other field is
                    // passed as null.
                    val publishedDateChanged = publishedDateChild.updateFields(TileType.CmsStoryPublishedDate.value, null, null
                        , null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null
                        , action.callingContext)
                    action.isEnabled = action.isEnabled || publishedDateChanged
                    existingTiles.remove(publishedDateChild.uid)


                    // Shadows the outer relFilter and matches "story" relationships by the child
                    // uid as the query.
                    val relFilter = DataObjectFilter().apply {
                        this.query = childBody.uid
                        this.description = "story"
                        this.source = source
                    }

                    // The existing "story" relationships of the body, header, share and related
                    // stories children are merged into one map, and keys already present are kept.
                    val existingStoryRelationships = TileRelationship(action.dataObject).queryMap<TileRelationship>(relFilter)

                    // Ensure that the child relationship to the header is also included in the
                    // more complete relationship list
                    relFilter.query = childHeader.uid
                    var rels = TileRelationship(action.dataObject).queryMap<TileRelationship>(relFilter)
                    for ((k,v) in rels) {
                        if (!existingStoryRelationships.containsKey(k)) {
                            existingStoryRelationships[k] = v
                        }
                    }

                    // Ensure that the child relationship to the share is also included in the
                    // more complete relationship list
                    relFilter.query = shareChild.uid
                    rels = TileRelationship(action.dataObject).queryMap<TileRelationship>(relFilter)
                    for ((k,v) in rels) {
                        if (!existingStoryRelationships.containsKey(k)) {
                            existingStoryRelationships[k] = v
                        }
                    }

                    // Ensure that the child relationship to related stories is also included in the
                    // more complete relationship list
                    relFilter.query = relatedChildBody.uid
                    rels = TileRelationship(action.dataObject).queryMap<TileRelationship>(relFilter)
                    for ((k,v) in rels) {
                        if (!existingStoryRelationships.containsKey(k)) {
                            existingStoryRelationships[k] = v
                        }
                    }

                    // Create the relationships between the story and the wrappers
                    run {
                        // The display orders lay out the post: header 100, body 200, shop 300,
                        // share 500, related stories header 600, related stories 700.
                        val storyRelationship = TileRelationship(action.dataObject).create(storyParentUid, childBody.uid, "story", source)
                        val changed = storyRelationship.setDisplayOrder(200, action.callingContext)
                        action.isEnabled = action.isEnabled || changed

                        existingStoryRelationships.remove(storyRelationship.uid)
                    }

                    // Header
                    run {
                        val bodyRelationship = TileRelationship(action.dataObject).create(storyParentUid, childHeader.uid, "story", source)
                        val changed = bodyRelationship.setDisplayOrder(100, action.callingContext)
                        action.isEnabled = action.isEnabled || changed
                        existingStoryRelationships.remove(bodyRelationship.uid)
                    }

                    // Share
                    run {
                        val bodyRelationship = TileRelationship(action.dataObject).create(storyParentUid, shareChild.uid, "story", source)
                        val changed = bodyRelationship.setDisplayOrder(500, action.callingContext)
                        action.isEnabled = action.isEnabled || changed
                        existingStoryRelationships.remove(bodyRelationship.uid)
                    }

                    // Related stories
                    run {
                        val bodyRelationship = TileRelationship(action.dataObject).create(storyParentUid, relatedChildBody.uid, "story", source)
                        val changed = bodyRelationship.setDisplayOrder(700, action.callingContext)
                        action.isEnabled = action.isEnabled || changed
                        existingStoryRelationships.remove(bodyRelationship.uid)
                    }

                    // Related stories header
                    run {
                        val bodyRelationship = TileRelationship(action.dataObject).create(storyParentUid, relatedChildHeader.uid, "story", source)
                        val changed = bodyRelationship.setDisplayOrder(600, action.callingContext)
                        action.isEnabled = action.isEnabled || changed
                        existingStoryRelationships.remove(bodyRelationship.uid)
                    }

                    // Update shop
                    run {
                        // Find the fits container
                        val fitsTile: Tile = Tile(action.dataObject).findByUid(fits) ?: return@run
                        // When fits is null or no tile has that uid, the run block ends early and
                        // no shop relationship is created here.
                        val fitRelationship = TileRelationship(action.dataObject).create(storyParentUid, fitsTile.uid, "story", source)
                        val changed = fitRelationship.setDisplayOrder(300, action.callingContext)
                        action.isEnabled = action.isEnabled || changed
                        existingStoryRelationships.remove(fitRelationship.uid)
                    }

                    // Remove the other relationships which are not being used
                    action.isEnabled = action.isEnabled || existingStoryRelationships.isNotEmpty()
                    for (relationship in existingStoryRelationships.values) {
                        relationship.delete()
                    }

                }
            }

            /*********************************************************************************************************************
             * Images
             */

            // Images
            val imageContentType = CMSContentType.image
            // Image entries from the includes and the items are saved the same way as on the
            // image-only path.
            val images = (dataGroupedByType[imageContentType] ?: JSONArray())


            processImages(existingTiles, images, action)



            /*********************************************************************************************************************
             * Numbered lists
             */

            // Process numbered lists
            val numberedListContentType = CMSContentType.numberedList
            val numberedList = (dataGroupedByType[numberedListContentType] ?: JSONArray())

            // Numbered lists and the order of their members are saved through processCollections.
            processCollections(existingTiles, numberedList, action)


            /*********************************************************************************************************************
             * Rich text
             */

            val richText = (dataGroupedByType[richTextContentType] ?: JSONArray())

            // Process all the rich text bodies
            for (i in 0 until richText.length()) {
                val entryJson = JsonUtil.getJSONObjectAt(richText, i)
                val entry = CMSContentEntry.parse(entryJson) ?: continue

                // Rich text bodies store entry.body on a CmsRichTextBody tile.
                if (entry.contentTypeId == richTextContentType.rawValue) {
                    // Save the tile
                    saveTile(uid = entry.uid, type = TileType.CmsRichTextBody, parentUid = null, existingTiles = existingTiles, action = action
                            , title = entry.title, description = entry.description, callToAction = entry.callToAction, body = entry.body
                            , imageUrl = entry.imageUrl
                            , videoUrl = entry.videoUrl, appRoute = entry.appRoute, properties = entry.fieldMap ?: HashMap())
                }
            }

            // Remove the tiles which were not part of the response
            action.isEnabled = action.isEnabled || existingTiles.isNotEmpty()
            // Any candidate collected in syncContent that no step above saved is deleted here, for
            // example a local tile for a slug that the response no longer returns.
            for (tile in existingTiles.values) {
                tile.delete()
            }
        }

        /**
         * Saves each image entry as a CmsImage tile with its properties and skips entries of other
         * types. It deletes nothing, so leftover candidates remain when it is called from the
         * image branch of syncContent.
         */
        private fun processImages(existingTiles: HashMap<String, Tile>, images: JSONArray, action: CMSContentUpdateAction) {
            for (i in 0 until images.length()) {
                val entryJson = JsonUtil.getJSONObjectAt(images, i)
                val entry = CMSContentEntry.parse(entryJson) ?: continue

                if (entry.contentTypeId == CMSContentType.image.rawValue) {
                    // Save the tile
                    saveTile(uid = entry.uid, type = TileType.CmsImage, parentUid = null, existingTiles = existingTiles, action = action
                            , title = entry.title, description = entry.description, callToAction = entry.callToAction
                            , imageUrl = entry.imageUrl, videoUrl = entry.videoUrl, appRoute = entry.appRoute
                            , properties = entry.fieldMap ?: HashMap())
                }
            }
        }

        /**
         * Saves entries of the three collection types, each as a tile plus one relationship per
         * component ordered by position; entries of any other type are skipped.
         */
        private fun processCollections(existingTiles: HashMap<String, Tile>, collection: JSONArray, action: CMSContentUpdateAction) {
            // Handle all the entries in the collection
            for (i in 0 until collection.length()) {
                val entryJson = JsonUtil.getJSONObjectAt(collection, i)
                val entry = CMSContentEntry.parse(entryJson) ?: continue

                val type: TileType
                val source: String
                // The content type picks both the tile type and the relationship description; for
                // example, a numbered list becomes a CmsNumberedList tile whose member links use
                // "numbered_list".
                when (CMSContentType.fromRawvalue(entry.contentTypeId)) {
                    CMSContentType.numberedList -> { type = TileType.CmsNumberedList; source = "numbered_list" }
                    CMSContentType.titledCollection -> { type = TileType.CmsStoryTitledCollection; source = "titled_collection" }
                    CMSContentType.videoCollection -> { type = TileType.CmsStoryVideoCollection; source = "video_collection" }

                    else -> continue
                }

                // Finds the collection's existing member relationships, matched by the collection
                // uid as zoneName and the source string as description.
                val filter = DataObjectFilter().apply {
                    this.zoneName = entry.uid
                    this.description = source
                    this.source = DataObjectSource.Local
                }
                val relationships = TileRelationship(action.dataObject).queryMap<TileRelationship>(filter)

                // Process the components
                val components = entry.components ?: JSONArray()

                for (j in 0 until components.length()) {
                    val component = JsonUtil.getJSONObjectAt(components, j)
                    val sys = JsonUtil.getJSONObject(component, "sys")
                    val uid = JsonUtil.getString(sys, "id")
                    // Components without a sys id are skipped without a log.
                    if ((component != null) && (sys != null) && (uid != null)) {
                        // Save a relationship between the collection and the sub entry
                        val relationship = TileRelationship(action.dataObject).create(entry.uid, uid, source, null)
                        // Example: components [a, b, c] get display orders 0, 1 and 2.
                        relationship.setDisplayOrder(j, action.callingContext)

                        relationships.remove(relationship.uid)
                    }
                }


                // Remove any extra relationships found
                for (relationship in relationships.values) {
                    relationship.delete()
                }

                // Save the tile
                saveTile(uid = entry.uid, type = type, parentUid = null, existingTiles = existingTiles, action = action
                        , title = entry.title, description = entry.description, callToAction = entry.callToAction
                        , imageUrl = entry.imageUrl, videoUrl = entry.videoUrl, appRoute = entry.appRoute
                        , properties = entry.fieldMap ?: HashMap())
            }
        }

        /**
         * Walks page entries recursively. Each entry becomes a local wrapper tile with its
         * properties and tags, and page entries also get a TilePage. Components are resolved
         * through unlinkedData and processed with the entry as their parent. Each level links its
         * entries to the parent with ordered relationships and deletes the parent's links that
         * were not recreated; only the top-level call deletes leftover tiles. A page without a
         * slug fails the action and stops the walk.
         */
        private fun processEntries(parentEntry: CMSContentEntry?, existingTiles: HashMap<String, Tile>, entryArray: JSONArray, unlinkedData: JSONObject, action: CMSContentUpdateAction) {
            val source = DataObjectSource.Local
            val relationships: HashMap<String, TileRelationship> = HashMap()

            // Only nested calls start with the parent's existing child relationships, matched by
            // zoneName; the top level has no parent links to prune.
            if (parentEntry != null) {
                val filter = DataObjectFilter().apply {
                    this.zoneName = parentEntry.uid
                    this.source = source
                }

                relationships += TileRelationship(action.dataObject).queryMap<TileRelationship>(filter)
            }

            try {
                // Handle all the assets
                for (i in 0 until entryArray.length()) {
                    val entryJson = JsonUtil.getJSONObjectAt(entryArray, i)
                    val entry = CMSContentEntry.parse(entryJson) ?: continue

                    // Create a tile to hold everything
                    val contentWrapper: Tile = Tile(action.dataObject).getOrCreate(entry.uid, source)

                    // Check the tags for the attributes
                    val tags = extractTagMap(entryJson, unlinkedData)

                    // Only page entries are filtered by region and get a TilePage; other content
                    // types go straight to the field update below.
                    if (entry.contentTypeId == CMSContentType.page.rawValue) {

                        // Verify all tests pass

                        /** Evaluation **/
                        val tagValues : List<String> = tags.values.toList()

                        // Only tags that begin with the region tag prefix are evaluated; other
                        // tags are still stored but do not filter the page.
                        val regionTags : List<String> = tagValues.filter { tag ->
                            tag.startsWith(BaseTagEvaluator.TagType.region.rawValue)
                        }

                        val chain = TagEvaluatorChain(
                            listOf(BaseTagEvaluator(action.dataObject))
                        )
                        // The result pairs an overall pass flag with per-tag details, each of
                        // which carries its result and its tag.
                        val evaluation = chain.evaluateTagsWithDetails(regionTags, contentWrapper)

                        /** Filtering **/

                        // Skip pages whose region tags do not pass evaluation
                        if (!evaluation.first) {
                            // A skipped page is never removed from existingTiles, so a collected
                            // local copy of it is deleted at the end of the top-level call.
                            val failedTags = evaluation.second.filter {
                                !it.result
                            }

                            Logger.error("Filtering out page with uid ${entry.uid} because the following region tags failed: ${failedTags.map { it.tag }}")

                            continue
                        }

                        val fields = JsonUtil.getJSONObject(entryJson, "fields")
                        val slug = JsonUtil.getString(fields, "slug")

                        // Verify the slug and store it
                        if (fields == null || slug == null) {
                            // The return ends the walk at this level; the finally block below
                            // still runs.
                            action.failWithError(AppError(action.sessionKey, "missing_slug", "Missing slug for page: ${entry.uid}", true))
                            return
                        }

                        // Create the page tile if necessary
                        val page = TilePage(action.dataObject).getOrCreate(entry.uid, source)

                        val collectionUid = (action.dataObject as? CMSContentSource)?.uid

                        // Example: the slug "offers" gives the route "/offers". collectionUid is
                        // the uid of the CMSContentSource, or null for any other data object.
                        page.updatePage("/$slug", slug, collectionUid, entry.uid,
                            JsonUtil.getString(fields, "analyticsPageName"),
                            action.callingContext)
                    }

                    // The entry's content type id is stored as the wrapper's type; a missing id
                    // becomes an empty string.
                    val contentType = entry.contentTypeId ?: ""

                    var isEnabled = contentWrapper.updateFields(contentType, null, entry.title, entry.subtitle
                        , entry.callToAction, entry.reportingIdentifier, null, entry.imageUrl, entry.imageDescription
                        , null, entry.videoUrl, null, false, entry.appRoute, 0, entry.body, entry.icon, null
                        , entry.variant, action.callingContext)

                    existingTiles.remove(contentWrapper.uid)
                    action.isEnabled = action.isEnabled || isEnabled

                    // Find and update all the properties (like slug, etc)
                    val propertyFilter = DataObjectFilter().apply {
                        this.externalId = contentWrapper.uid
                        this.source = contentWrapper.source
                    }
                    // Properties are synced by key: each field of the entry is written, and stored
                    // properties that are not in fieldMap are deleted.
                    val properties = TileProperty(action.dataObject).queryMap<TileProperty>(propertyFilter)

                    // Get the properties to store
                    val fieldObjects = entry.fieldMap ?: HashMap()

                    // Create and update the properties for the content wrapper
                    for ((propKey, propValue) in fieldObjects) {
                        val property = TileProperty(action.dataObject).findOrCreate(entry.uid, propKey, contentWrapper.source)
                        isEnabled = property.setValue(propValue, action.callingContext)
                        action.isEnabled = action.isEnabled || isEnabled
                        properties.remove(property.uid)
                    }

                    // Any overflow?
                    action.isEnabled = action.isEnabled || properties.isNotEmpty()

                    // Remove all the unused properties
                    for (p in properties.values) {
                        p.delete()
                    }

                    // Create a relationship for the story if there is a parent
                    if (parentEntry != null) {
                        val relationship = TileRelationship(action.dataObject).create(parentEntry.uid, entry.uid, "", contentWrapper.source)
                        // Children are ordered in steps of 10 starting at 10, so the third
                        // component (i = 2) gets 30.
                        isEnabled = relationship.setDisplayOrder((i + 1) * 10, action.callingContext)
                        action.isEnabled = action.isEnabled || isEnabled
                        relationships.remove(relationship.uid)
                    }

                    // Find any associated tags for the card
                    val tileFilter = DataObjectFilter().apply {
                        this.externalId = contentWrapper.uid
                        this.source = contentWrapper.source
                    }
                    // Tags are synced the same way: one TileTag per linked tag id, and tags that
                    // are no longer linked are deleted.
                    val existingTags = TileTag(action.dataObject).queryMap<TileTag>(tileFilter)

                    val fieldContent = JsonUtil.getJSONObject(entryJson, "fields")

                    for ((tagId, tagValue) in tags) {
                        val tag = TileTag(action.dataObject).create(tagId, contentWrapper.uid, contentWrapper.source)
                        isEnabled = tag.setTag(tagValue, action.callingContext)
                        action.isEnabled = action.isEnabled || isEnabled
                        existingTags.remove(tag.uid)
                    }

                    // Remove the unused tags
                    action.isEnabled = action.isEnabled || existingTags.isNotEmpty()
                    for (value in existingTags.values) {
                        value.delete()
                    }

                    // Does this tile have any children
                    val components = JsonUtil.getJSONArray(fieldContent, "components") ?: continue

                    // Entries without a components array have no children and stop before this
                    // point. Otherwise, each component link is resolved to its full entry from
                    // unlinkedData, and links that cannot be resolved are logged and skipped.
                    val ids = JSONArray()
                    for (j in 0 until components.length()) {
                        val component = JsonUtil.getJSONObjectAt(components, j)
                        val id = JsonUtil.getJSONObject(component, "sys")
                        if (id == null) {
                            Logger.e(this, "Missing sys field for CMS content")
                            continue
                        }

                        val uid = JsonUtil.getString(id, "id")
                        if (uid == null) {
                            Logger.e(this, "Missing UID for CMS content")
                            continue
                        }

                        // opt returns null for an absent key, so a component missing from the
                        // includes is skipped.
                        val objInclusion = unlinkedData.opt(uid)
                        if (objInclusion == null) {
                            Logger.e(this, "Could not find component for id: $uid")
                            continue
                        }

                        ids.put(objInclusion)
                    }

                    // Start the recursion to process children
                    processEntries(entry, existingTiles, ids, unlinkedData, action)
                    // A failure anywhere deeper in the tree makes every level return in turn.
                    if (action.isConcluded) {
                        return
                    }
                }
            } finally {
                // Any content left to be deleted?
                if (parentEntry == null && !action.isConcluded) {
                    // This runs only for the top-level call, after all recursion, so every tile
                    // saved at any depth is already out of the map. Because it is in a finally
                    // block, it also runs after an exception, but once the action has failed no
                    // tiles are deleted here.
                    action.isEnabled = action.isEnabled || !existingTiles.isEmpty()

                    for ((_, v) in existingTiles) {
                        v.delete()
                    }
                }

                // Any relationships needing deletion?
                action.isEnabled = action.isEnabled || !relationships.isEmpty()

                // Parent links to children that were not visited at this level are deleted at
                // every depth, even after the action has failed.
                for ((_, v) in relationships) {
                    v.delete()
                }
            }
        }

        /**
         * Resolves an entry's fields.tags links to tag values by looking up each link id in
         * unlinkedData and reading its fields.tag. Example: a link to id t1 whose entry has
         * fields.tag "x" yields {t1: "x"}. Missing fields or tags give an empty map, broken links
         * are logged and skipped, and a repeated id keeps a single entry.
         */
        private fun extractTagMap(entryJson: JSONObject?, unlinkedData: JSONObject): Map<String, String> {
            // Extract the tiles mappings
            val fields = JsonUtil.getJSONObject(entryJson, "fields") ?: return HashMap()
            val tags = JsonUtil.getJSONArray(fields, "tags") ?: return HashMap()

            val uniques : HashMap<String, String> = HashMap()
            for (i in 0 until tags.length()) {
                // extract the tag id mappings
                val tagLink = tags.get(i) as JSONObject? ?:
                continue

                // Every step below that cannot find its part logs an error and moves on to the
                // next link.
                val tagLinkSys = JsonUtil.getJSONObject(tagLink, "sys")

                val id = tagLinkSys?.let {
                    JsonUtil.getString(it, "id")
                } ?: run {
                    Logger.error("Could not find tag link id.")
                    continue
                }

                // Get the matching tag object
                val tag = unlinkedData.optJSONObject(id) ?:  run {
                    Logger.error("Could not find tag object for id: $id")
                    continue
                }

                // Extract the tag value
                val tagFields = JsonUtil.getJSONObject(tag, "fields") ?: run {
                    Logger.error("Could not find tag fields for id: $id")
                    continue
                }
                val tagValue = JsonUtil.getString(tagFields, "tag") ?: run {
                    Logger.error("Could not find tag value for id: $id")
                    continue
                }

                // Keyed by the link id, so a tag linked twice is stored once.
                uniques[id] = tagValue
            }

            return uniques
        }


        /**
         * Saves the tile and its properties. Changes are recorded on the action, and properties
         * not in the given map are deleted.
         *
         * @return the result of the last update made
         */
        private fun saveTile(uid: String
                     , type: TileType, parentUid : String?
                     , title: String? = null
                     , description: String? = null
                     , callToAction: String? = null
                     , subtitle: String? = null
                     , body: String? = null
                     , imageUrl: String? =  null
                     , iconUrl: String? =  null
                     , videoUrl : String? =  null
                     , accessibilityText: String? = null
                     , visible: Boolean = false
                     , appRoute: String? = null
                     , properties : Map<String, String> = HashMap<String, String>()
                     , existingTiles: HashMap<String, Tile>, action: CMSContentUpdateAction): Boolean {

            // getOrCreate means the first sync creates the tile with Local source. Removing it
            // from existingTiles keeps it out of the final deletion.
            val tile = Tile(action.dataObject).getOrCreate(uid, DataObjectSource.Local)
            existingTiles.remove(tile.uid)

            var isEnabled = tile.updateFields(type.value, null, title, description, callToAction, null, null, imageUrl
                , null, null, videoUrl, null, visible, appRoute, 0, body, null, null, null, action.callingContext)

            action.isEnabled = action.isEnabled || isEnabled

            // Find all the properties
            val filter = DataObjectFilter().apply {
                this.externalId = tile.uid
                this.source = tile.source
            }

            val orphanedTileProperties = TileProperty(action.dataObject).queryMap<TileProperty>(filter)

            // Create all the properties
            for ((tagKey, tagValue) in properties) {
                // Each property is found or created by tile uid and key. For example, properties
                // {slug: "a"} on a tile that had slug and title keep slug with the value "a" and
                // delete title.
                val property = TileProperty(action.dataObject).findOrCreate(uid, tagKey, tile.source)
                orphanedTileProperties.remove(property.uid)
                isEnabled = property.setValue(tagValue, action.callingContext)

                action.isEnabled = action.isEnabled || isEnabled
            }

            // Delete any properties not updated
            action.isEnabled = action.isEnabled || !orphanedTileProperties.isEmpty()
            for (orphan in orphanedTileProperties.values) {
                orphan.delete()
            }


            // isEnabled is overwritten by each property write, so when there are properties the
            // result is the last property's, not the tile update's; with none, it is the tile
            // update's.
            return isEnabled
        }




        /**
         * Utility to build carousels and save the relationships.
         *
         * @param experience such as hero, editors pick, etc.
         */
        private fun saveCarousel(parentUid: String, children: List<String>, type: TileType
                         , experience: String, title: String?, description: String?
                         , relationshipTo: Int, existingTiles: HashMap<String, Tile>, action: CMSContentUpdateAction) {
            val source = DataObjectSource.Local
            // The carousel uid combines the parent uid with the tile type value, so each parent
            // has at most one carousel per type and later updates reuse it.
            val carouselUid = Tile.makeRelationKey(parentUid, type.value)


            val filter = DataObjectFilter().apply {
                this.description = experience
                this.source = source
                this.zoneName = parentUid
            }
            // Both sets of links are queried with the experience as the description: parent to
            // carousel, then carousel to children. Anything not recreated below is deleted.
            val existingTileRelationships = TileRelationship(action.dataObject).queryMap<TileRelationship>(filter)

            filter.zoneName = carouselUid
            existingTileRelationships += TileRelationship(action.dataObject).queryMap<TileRelationship>(filter)

            var i = 0
            val m = children.size
            while (i < m) {
                val uid = children.get(i)

                // The carousel tile and its link to the parent are written together with the first
                // child. An empty list therefore saves no carousel and deletes every existing link
                // of both sets.
                if (i == 0) {
                    // Save the content wrapper
                    saveTile(uid = carouselUid, type = type, parentUid = null
                        , title = title, description = description
                        , existingTiles = existingTiles, action = action)

                    // Link the carousel to its parent
                    val relationship = TileRelationship(action.dataObject).create(parentUid, carouselUid, experience, source)
                    val changed = relationship.setDisplayOrder(relationshipTo, action.callingContext)
                    action.isEnabled = action.isEnabled || changed
                    existingTileRelationships.remove(relationship.uid)
                }

                // Link the item to the current parent
                val relationship = TileRelationship(action.dataObject).create(carouselUid, uid, experience, source)
                // Example: children [a, b] give the parent link at relationshipTo and child orders
                // 0 and 1.
                val changed = relationship.setDisplayOrder(i, action.callingContext)
                action.isEnabled = action.isEnabled || changed
                existingTileRelationships.remove(relationship.uid)

                i++
            }

            // Remove all the relationships not in use (leftover)
            action.isEnabled = action.isEnabled || !existingTileRelationships.isEmpty()
            for (relationship in existingTileRelationships.values) {
                relationship.delete()
            }
        }

        /**
         * Returns the next display order for a hub and records it in the map, stepping by
         * ORDER_DELTA and skipping 100 and 800.
         */
        private fun nextOrderIndex(map: HashMap<String, Int>, key: String): Int {
            var count = map.get(key)
            count = count?.plus(ORDER_DELTA) ?: ORDER_DELTA

            // Jump these locations to prevent collisions
            while (count == ORDER_DELTA || count == 8 * ORDER_DELTA) {
                count += ORDER_DELTA
            }

            map[key] = count

            return count
        }
    }

}
