/*
 * Shared helpers for string building, resource lookup, route setup and a few arithmetic and
 * logging calls, exposed as static methods so Java callers can use them without the object
 * instance. The append helpers mutate the StringBuilder they are given and return a snapshot of
 * its entire contents. The concat helpers build new strings and leave their inputs untouched.
 * Methods that also touch outside state (the database, a route, a list or set, a parcel) do that
 * work before returning, so callers can rely on the side effect having happened by the time they
 * get the result.
 */
package app.gateway

import android.graphics.Typeface
import android.os.Parcel
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.util.Log
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.internal.measurement.zzbl
import com.google.android.gms.internal.measurement.zzh
import com.google.android.gms.measurement.internal.zzfu
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.shop.Controller
import com.veldevan.shop.Route
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.DataObjectSort
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.Region
import com.veldevan.shop.model.Sku
import com.veldevan.shop.model.addToList
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.cms.action.CMSContentUpdateAction
import com.okta.commons.lang.Assert
import kotlin.jvm.internal.Ref
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.Flags
import kotlin.reflect.jvm.internal.impl.types.model.SimpleTypeMarker
import org.apache.commons.codec.language.DoubleMetaphone
import org.xmlpull.v1.XmlPullParser

/**
 * Shared text and small helpers, called as TextUtils2.name from Java and Kotlin.
 */
object TextUtils2 {
    /**
     * The returned string is the builder's whole contents, not just the two appended parts: a
     * builder holding "n=" called with 5 and ";" returns "n=5;", and the builder keeps that text
     * for later appends.
     */
    @JvmStatic
    fun appendIntAndString(builder: StringBuilder, value: Int, suffix: String): String {
        builder.append(value)
        builder.append(suffix)
        return builder.toString()
    }

    @JvmStatic
    fun appendNullableStringThenChar(builder: StringBuilder, value: String?, suffix: Char): String {
        builder.append(value)
        builder.append(suffix)
        return builder.toString()
    }

    @JvmStatic
    fun appendStringThenChar(builder: StringBuilder, value: String, suffix: Char): String {
        builder.append(value)
        builder.append(suffix)
        return builder.toString()
    }

    @JvmStatic
    fun appendTwoStrings(builder: StringBuilder, first: String, second: String): String {
        builder.append(first)
        builder.append(second)
        return builder.toString()
    }

    @JvmStatic
    fun appendThreeStrings(builder: StringBuilder, first: String, second: String, third: String): String {
        builder.append(first)
        builder.append(second)
        builder.append(third)
        return builder.toString()
    }

    @JvmStatic
    fun appendFourStrings(builder: StringBuilder, first: String, second: String, third: String, fourth: String): String {
        builder.append(first)
        builder.append(second)
        builder.append(third)
        builder.append(fourth)
        return builder.toString()
    }

    @JvmStatic
    fun appendBooleanAndString(builder: StringBuilder, flag: Boolean, suffix: String): String {
        builder.append(flag)
        builder.append(suffix)
        return builder.toString()
    }

    @JvmStatic
    fun appendPositionAndString(parser: XmlPullParser, builder: StringBuilder, suffix: String): String {
        builder.append(parser.getPositionDescription())
        builder.append(suffix)
        return builder.toString()
    }

    @JvmStatic
    fun addMetaphoneCodes(result: DoubleMetaphone.DoubleMetaphoneResult, primary: Char, alternate: Char, firstOffset: Int, secondOffset: Int): Int {
        result.appendPrimary(primary)
        result.appendAlternate(alternate)
        return firstOffset + secondOffset
    }

    @JvmStatic
    fun newBuilderWithChar(value: Char): StringBuilder {
        return StringBuilder().append(value)
    }

    @JvmStatic
    fun newBuilderWithCapacity(capacity: Int, value: String): StringBuilder {
        return StringBuilder(capacity).append(value)
    }

    @JvmStatic
    fun executeAndAppend(db: SqliteDB, sql: String, queryParameters: Array<Any>, prefix: String, suffix: String): StringBuilder {
        db.execute(sql, *queryParameters)
        return StringBuilder().append(prefix).append(suffix)
    }

    @JvmStatic
    fun newBuilderWithString(value: String?): StringBuilder {
        return StringBuilder().append(value)
    }

    @JvmStatic
    fun newBuilderStringIntString(prefix: String, value: Int, suffix: String): StringBuilder {
        return StringBuilder().append(prefix).append(value).append(suffix)
    }

    @JvmStatic
    fun newBuilderStringIntStringIntString(prefix: String, value: Int, middle: String, otherValue: Int, suffix: String): StringBuilder {
        return StringBuilder().append(prefix).append(value).append(middle).append(otherValue).append(suffix)
    }

    @JvmStatic
    fun newBuilderTwoStrings(first: String, second: String): StringBuilder {
        return StringBuilder().append(first).append(second)
    }

    @JvmStatic
    fun newBuilderThreeStrings(first: String, second: String, third: String): StringBuilder {
        return StringBuilder().append(first).append(second).append(third)
    }

    @JvmStatic
    fun newBuilderFourStringsAndChar(first: String, second: String, third: String, fourth: String, suffix: Char): StringBuilder {
        return StringBuilder().append(first).append(second).append(third).append(fourth).append(suffix)
    }

    @JvmStatic
    fun newBuilderFiveStrings(first: String, second: String, third: String, fourth: String, fifth: String): StringBuilder {
        return StringBuilder().append(first).append(second).append(third).append(fourth).append(fifth)
    }

    @JvmStatic
    fun loadTypeface(path: String): Typeface {
        return Typeface.createFromAsset(Controller.getInstance().getAssets(), path)
    }

    @JvmStatic
    fun newBuilderWithMarker(prefix: String, marker: SimpleTypeMarker, suffix: String): StringBuilder {
        return StringBuilder().append(prefix).append(marker).append(suffix)
    }

    @JvmStatic
    fun createCheckedEmptyMap(value: String, message: String): HashMap<String, Any> {
        Assert.hasText(value, message)
        return HashMap()
    }

    @JvmStatic
    fun createDoubleCheckedEmptyMap(
        value: String,
        message: String,
        otherValue: String,
        otherMessage: String,
    ): HashMap<String, Any> {
        // The checks run in order, so when both values fail, only the first message is reported.
        Assert.hasText(value, message)
        Assert.hasText(otherValue, otherMessage)
        return HashMap()
    }

    @JvmStatic
    fun valuesIteratorAfterUpdate(updateAction: CMSContentUpdateAction, enabled: Boolean, values: HashMap<*, *>): MutableIterator<*> {
        updateAction.isEnabled = enabled
        return values.values.iterator()
    }

    @JvmStatic
    fun newObjectRef(value: Any?): Ref.ObjectRef<Any?> {
        AppHelpers.markUsed(value)
        return Ref.ObjectRef<Any?>()
    }

    @JvmStatic
    fun mergeTypes(left: ProtoBuf.Type, right: ProtoBuf.Type): ProtoBuf.Type {
        val builder = ProtoBuf.Type.newBuilder(left)
        builder.mergeFrom(right)
        return builder.build()
    }

    @JvmStatic
    fun lerp(start: Float, end: Float, amount: Float, offset: Float): Float {
        return (start - end) * amount + offset
    }

    @JvmStatic
    fun addStringResourceToSet(resId: Int, values: HashSet<String>) {
        values.add(Controller.getInstance().getString(resId))
    }

    @JvmStatic
    fun hashCombine(target: Int, seed: Int, multiplier: Int): Int {
        return (target.hashCode() + seed) * multiplier
    }

    @JvmStatic
    fun logAnalyticsWarning(host: zzfu, message: String) {
        host.zzau().zzb().zza(message)
    }

    @JvmStatic
    fun getCheckedString(resId: Int, defaultValue: String): String {
        return Controller.getInstance().getString(resId)
    }

    @JvmStatic
    fun logAnalyticsError(host: zzfu, message: String) {
        host.zzau().zze().zza(message)
    }

    @JvmStatic
    fun buildStringWithInt(capacity: Int, prefix: String, value: Int): String {
        return StringBuilder(capacity).append(prefix).append(value).toString()
    }

    @JvmStatic
    fun logAnalyticsInfo(host: zzfu, message: String) {
        host.zzau().zzk().zza(message)
    }

    @JvmStatic
    fun concatAfterChecks(
        db: SqliteDB,
        dbName: String,
        value: String,
        valueName: String,
        first: String,
        second: String,
        third: String,
    ): String {
        return first + second + third
    }

    @JvmStatic
    fun readWrapperFromParcel(parcel: Parcel): IObjectWrapper {
        val wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder())
        parcel.recycle()
        return wrapper
    }

    @JvmStatic
    fun getKotlinClassName(type: Class<*>): String {
        return type.kotlin.simpleName.toString()
    }

    @JvmStatic
    fun handleAsModal(route: Route, target: Route) {
        route.enableModal()
        Controller.getInstance().handleRoute(target)
    }

    @JvmStatic
    fun appendClassName(value: Class<*>, builder: StringBuilder): String {
        builder.append(value.name)
        return builder.toString()
    }

    @JvmStatic
    fun logSortError(sort: DataObjectSort, message: String) {
        // The sort's string form is joined directly to the message with no separator.
        Logger.error(sort.toString() + message)
    }

    @JvmStatic
    fun appendClassNameAndString(value: Class<*>, builder: StringBuilder, suffix: String): String {
        builder.append(value.name)
        builder.append(suffix)
        return builder.toString()
    }

    @JvmStatic
    fun applyProductSku(product: Product, route: Route, sku: Sku) {
        route.setProduct(product.uid)
        route.setSku(sku.uid)
    }

    @JvmStatic
    fun appendObjectClassName(value: Any, builder: StringBuilder, suffix: String): String {
        builder.append(value.javaClass.name)
        builder.append(suffix)
        return builder.toString()
    }

    @JvmStatic
    fun ensureKotlinClassName(type: Class<*>) {
        type.kotlin.simpleName.toString()
    }

    @JvmStatic
    fun concatStringInt(value: String, index: Int): String {
        return value + index
    }

    @JvmStatic
    fun appendClassNameVoid(value: Class<*>, builder: StringBuilder, suffix: String) {
        builder.append(value.name)
        builder.append(suffix)
    }

    @JvmStatic
    fun concatStringIntString(prefix: String, value: Int, suffix: String): String {
        return prefix + value + suffix
    }

    @JvmStatic
    fun logWarningMessage(prefix: String, message: String, tag: String) {
        Log.w(tag, prefix + message)
    }

    @JvmStatic
    fun concatStringIntStringInt(prefix: String, firstValue: Int, middle: String, secondValue: Int): String {
        return prefix + firstValue + middle + secondValue
    }

    @JvmStatic
    fun appendFourStringsVoid(builder: StringBuilder, first: String, second: String, third: String, fourth: String) {
        builder.append(first)
        builder.append(second)
        builder.append(third)
        builder.append(fourth)
    }

    @JvmStatic
    fun moduloSum(value: Int, offset: Int, flags: Int, mask: Int): Int {
        return (value + offset - flags) % mask
    }

    @JvmStatic
    fun processBuildersAndList(
        builder: StringBuilder,
        first: String,
        secondBuilder: StringBuilder,
        second: String,
        items: ArrayList<Any?>,
        item: String,
    ) {
        // The three updates are independent: each argument goes to its own target, and nothing is
        // returned.
        builder.append(first)
        secondBuilder.append(second)
        items.addToList(item)
    }

    @JvmStatic
    fun concatStringLong(value: String, index: Long): String {
        return value + index
    }

    @JvmStatic
    fun addFourToSet(values: HashSet<String>, first: String, second: String, third: String, fourth: String) {
        values.add(first)
        values.add(second)
        values.add(third)
        values.add(fourth)
    }

    @JvmStatic
    fun concatStringLongString(prefix: String, value: Long, suffix: String): String {
        return prefix + value + suffix
    }

    @JvmStatic
    fun getCheckedBooleanFlag(field: Flags.BooleanFlagField, value: Int, defaultValue: String): Boolean {
        return field.get(value)
    }

    @JvmStatic
    fun concatFragment(prefix: String, fragment: Fragment, suffix: String): String {
        return prefix + fragment + suffix
    }

    @JvmStatic
    fun getCurrentBag(shoppingBag: DataObject?): Order {
        // The data object is wrapped in a new Order every time, and a null value is passed to the
        // constructor as it is.
        return Order(shoppingBag).getCurrentBag()
    }

    @JvmStatic
    fun concatAction(prefix: String, action: AuthAction): String {
        return prefix + action
    }

    @JvmStatic
    fun getSelectedRegion(region: DataObject?): Region? {
        return Region(region).getSelectedRegion()
    }

    @JvmStatic
    fun concatTwoStrings(first: String?, second: String?): String {
        return first + second
    }

    @JvmStatic
    fun getListItemChecked(kind: zzbl, index: Int, values: MutableList<Any?>, fallbackIndex: Int): Any? {
        zzh.zza(kind.name(), index, values)
        // The element is read at fallbackIndex, and an index outside the list throws
        // IndexOutOfBoundsException.
        return values[fallbackIndex]
    }

    @JvmStatic
    fun concatThreeStrings(first: String?, second: String?, third: String?): String {
        return first + second + third
    }

    @JvmStatic
    fun concatWithInt(first: String, second: String, third: String, value: Int, suffix: String): String {
        return first + second + third + value + suffix
    }

    @JvmStatic
    fun concatFourStrings(first: String?, second: String?, third: String?, fourth: String?): String {
        return first + second + third + fourth
    }

    @JvmStatic
    fun concatFiveStrings(first: String, second: String, third: String, fourth: String, fifth: String): String {
        return first + second + third + fourth + fifth
    }

    @JvmStatic
    fun concatAndAddToList(
        first: String,
        second: String,
        third: String,
        values: ArrayList<Any?>,
        item: String,
    ): String {
        // The item is added to the list but is not part of the returned string, which holds only
        // the three joined parts.
        val result = first + second + third
        values.addToList(item)
        return result
    }

    @JvmStatic
    fun hashWithSeed(seed: String, base: Int, multiplier: Int): Int {
        return (seed.hashCode() + base) * multiplier
    }

    @JvmStatic
    fun concatAndAdd(first: String, second: String, third: String, values: ArrayList<Any?>, item: String): String {
        val result = first + second + third
        // ArrayList.add appends at the end and keeps duplicates, so calling this twice with the
        // same item adds it twice.
        values.add(item)
        return result
    }

    @JvmStatic
    fun appendIntAndChar(builder: StringBuilder, value: Int, suffix: Char): String {
        builder.append(value)
        builder.append(suffix)
        return builder.toString()
    }
}
