@file:JvmName("DataObjectKt")

package com.veldevan.shop.model

/**
 * A data object's uid.
 */
typealias Uid = String

/**
 * The simple name of class T, e.g. "ShipToStorePackage".
 */
inline fun <reified T : Any> className(): String = T::class.java.simpleName

/**
 * For example, ("?", 3) gives ["?", "?", "?"].
 */
fun repeatToArray(repeating: String, count: Int): Array<String> {
    return Array(count) { repeating }
}

@JvmName("addToListOf")
internal fun <T> MutableList<T>.addToList(value: T) {
    add(value)
}

internal fun <T> addToList(list: MutableList<T>, value: T) {
    list.add(value)
}

// Other names the data objects use for addToList when they collect query arguments.
internal fun <T> MutableList<T>.addArg(value: T) = addToList(value)
internal fun <T> MutableList<T>.addValue(value: T) = addToList(value)
internal fun <T> MutableList<T>.addItem(value: T) = addToList(value)
internal fun <T> MutableList<T>.addParam(value: T) = addToList(value)
internal fun <T> MutableList<T>.addQueryArg(value: T) = addToList(value)
internal fun <T> MutableList<T>.addElement(value: T) = addToList(value)
internal fun <T> param(list: MutableList<T>, value: T) = addToList(list, value)
internal fun <T> addArgument(list: MutableList<T>, value: T) = addToList(list, value)
@JvmName("addArgTo")
internal fun <T> addArg(list: MutableList<T>, value: T) = addToList(list, value)
internal fun <T> addQueryArgument(list: MutableList<T>, value: T) = addToList(list, value)

internal fun <T : DataObject> T.get(uid: String): T {
    return getOrCreate(uid, null)
}

@Suppress("UNCHECKED_CAST")
internal fun <T : DataObject> T.getOrCreate(uid: String, source: DataObjectSource?): T {
    // Without a context the object is created directly and is not cached.
    val modelContext = this.context ?: return create2(null, uid, source) as T

    val item = modelContext.findObject(
        uid,
        tableName,
        source?.let { listOf(it) } ?: sources
    )

    // An explicit source limits the cache lookup to that source.
    if (null != item) {
        return item as T
    }

    // If we got here then the item isn't cached yet.

    val created = create2(
        modelContext,
        uid,
        source
            ?: (if (sources.count() > 1) findSourceForUid(uid) else null)
            ?: defaultSource
    ) as T

    // Only objects created with an explicit source are marked persistent. Without one, a database
    // lookup is made only when several sources exist.
    created.setPersistent(null != source)
    return modelContext.getOrCacheObject(created) as T
}

@Suppress("UNCHECKED_CAST")
internal fun <T : DataObject> T.findByUid(uid: String?): T? {
    if (null == uid || uid.isEmpty()) {
        return null
    }

    context?.findObject(uid, tableName, sources)?.let {
        return it as T
    }

    findSourceForUid(uid)?.let {
        return get(uid)
    }

    return null
}

// The same lookups called with the prototype as first argument, as Java calls them.
@JvmName("getFor")
internal fun <T : DataObject> get(prototype: T, uid: String): T = prototype.get(uid)

@JvmName("getOrCreateFor")
internal fun <T : DataObject> getOrCreate(prototype: T, uid: String, source: DataObjectSource?): T =
    prototype.getOrCreate(uid, source)

@JvmName("findByUidFor")
internal fun <T : DataObject> findByUid(prototype: T, uid: String?): T? = prototype.findByUid(uid)
