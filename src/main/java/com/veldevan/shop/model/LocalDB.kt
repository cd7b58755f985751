/*
 * Opens the per-user SQLite store and brings its schema up to date each time a LocalDB is
 * constructed. First the constructor builds the encryption key: a random 64-byte secret per user
 * is kept in Prefs and passed through HMAC-SHA256 over the app's package name. Whether a key
 * resulted decides the file name. It then opens the SqliteDB, attaches prefs and runs a long
 * series of repeatable steps: create a table if it is absent, add the columns that older files
 * lack, and rewrite data where a key format or a constraint changed. Steps depend on earlier ones,
 * so each column addition or data rewrite comes after the statement that creates its table.
 * reopen, open and deleteDatabase replace, open or remove the connection and its file, and reopen
 * leaves the new connection unopened.
 */
package com.veldevan.shop.model

import android.util.Base64

import com.veldevan.kernel.FileUtil
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.shop.Controller
import com.veldevan.shop.model.gih.GuestInfo
import com.veldevan.shop.model.gih.GuestLoyaltyProgram
import com.veldevan.shop.model.gih.GuestTaxExemption
import com.veldevan.shop.service.DebugService

import java.io.File
import java.nio.charset.StandardCharsets
import java.security.SecureRandom

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * All setup happens in the constructor, so a new instance holds an open connection with the full
 * schema in place. Only the key derivation sits inside a try. An exception from SqliteDB.open or
 * from any schema statement leaves the constructor, and the steps after it do not run.
 */
class LocalDB(userId: String, dataObject: DataObject) {

    /**
     * Only reopen replaces this, with a new SqliteDB on the same name, file and key. Every method
     * here reads the field when it is called, so after a reopen they all work on the new instance.
     */
    var db: SqliteDB
        private set

    /**
     * This is a getter, not a stored copy, so after reopen it returns the new SqliteDB. References
     * that callers took before that still point at the closed instance.
     */
    val database: SqliteDB get() = db

    /**
     * Created unbound. init calls attach once, with the connection opened at construction, and
     * reopen does not call attach again.
     */
    val prefs: LocalDBPrefs =
        LocalDBPrefs()

    init {
        // Stays null when the debug switch turns encryption off or when key derivation throws.
        // Null picks the plain file name and is passed to SqliteDB as the key.
        var encKey: String? = null
        if (!DebugService.instance.isLocalDbEncryptionDisabled()) {
            // Fetch or generate secret key.
            var secretKey = Prefs.getInstance().getLocalDatabaseEncryptionKey(userId)
            // A new secret is made only when none is stored for this user. It is saved before
            // derivation, so later launches derive the same key from it.
            if (secretKey == null) {
                val random = SecureRandom()
                secretKey = ByteArray(64) // 512 bits.
                random.nextBytes(secretKey)
                Prefs.getInstance().setLocalDatabaseEncryptionKey(secretKey, userId)
            }

            // Derive a key for this database from the package name.
            try {
                // The package name is the HMAC message. The same stored secret with a different
                // package name gives a different database key, so the existing encrypted file
                // would not open.
                val packageName = Controller.instance.packageName.toByteArray(StandardCharsets.UTF_8)
                val mac = Mac.getInstance("HmacSHA256")
                val keySpec = SecretKeySpec(secretKey, "HmacSHA256")
                mac.init(keySpec)
                // HMAC-SHA256 yields 32 bytes here, whatever the length of the package name. The
                // 64-byte secret is the HMAC key.
                val databaseKey = mac.doFinal(packageName)
                // 32 bytes encode to 44 Base64 characters. That is below the 76-character line
                // width of DEFAULT, so the text is a single line plus its trailing newline, 45
                // characters in all.
                if (databaseKey != null) {
                    // Base64.DEFAULT wraps lines and ends the text with a
                    // newline. That newline is part of the key string, so changing the flags
                    // changes the key and existing encrypted files stop opening.
                    encKey = Base64.encodeToString(databaseKey, Base64.DEFAULT)
                }
            } catch (e: Exception) {
                // A failure is logged and does not stop construction. With encKey null the
                // database opens unencrypted under the plain file name.
                Logger.e("LocalDB", "", e)
                encKey = null
            }
        }

        // For userId "u1" the file is "u1_enc.sqlite" with a key and "u1.sqlite" without one. The
        // two modes use different files, so switching mode opens the other file and none of the
        // data written in the other mode shows.
        val userDbFileName = if (encKey != null) "${userId}_enc" else userId
        // The file lives in the cache location that FileUtil returns for "local". If that call
        // returns null, the elvis operator leaves an empty prefix and the path becomes
        // "/u1_enc.sqlite".
        val file = File((FileUtil.getCacheFile("local") ?: "") + "/" + userDbFileName + ".sqlite")

        // The name, file and key given here are kept on the SqliteDB, and reopen builds its
        // replacement from them.
        db = SqliteDB("local_db", file, encKey)
        // The connection must be open before prefs is attached and before any schema statement
        // below, since all of them run through this db.
        db.open()
        prefs.attach(db)
    
        ActivityAffinity(dataObject)
        // The existence check makes the create run once per file. On later launches it is skipped,
        // and only the column checks that follow can change the table.
        if (!db.tableExists("activity_affinity")) {
            db.execute("CREATE TABLE activity_affinity (uid TEXT PRIMARY KEY, score DOUBLE DEFAULT 0)")
        }
    
        // Add new columns.
        if (!db.hasColumn("timestamp", "activity_affinity")) {
            // The CREATE above leaves out timestamp. On a new file this therefore runs right after
            // creation, and on older files it runs once. Existing rows get NULL.
            db.execute("ALTER TABLE activity_affinity ADD COLUMN timestamp TIME DEFAULT NULL")
        }
    
        AnalyticsComponentConfig(dataObject)
        if (!db.tableExists("analytics_component_config")) {
            // component_name is the primary key, so there is one config row per component.
            // Inserting a name that already exists conflicts.
            db.execute(
                "CREATE TABLE analytics_component_config" +
                    " (" +
                    "component_name TEXT PRIMARY KEY," +
                    "adobe_component_name_override TEXT DEFAULT NULL," +
                    "adobe_event_name_override TEXT DEFAULT NULL," +
                    "adobe_volume INTEGER DEFAULT NULL)"
            )
        }
    
        AnalyticsErrorCodeConfig(dataObject)
        if (!db.tableExists("analytics_error_code_config")) {
            // error_code is the primary key, so each code has at most one override row.
            db.execute(
                "CREATE TABLE analytics_error_code_config (" +
                    "error_code TEXT PRIMARY KEY," +
                    "adobe_error_code_override TEXT DEFAULT NULL," +
                    "adobe_volume INTEGER DEFAULT NULL)"
            )
        }
    
        AnalyticsEventConfig(dataObject)
        if (!db.tableExists("analytics_event_config")) {
            // event_name is the primary key, and the four override and volume columns default to
            // NULL.
            db.execute(
                "CREATE TABLE analytics_event_config" +
                    " (" +
                    "event_name TEXT PRIMARY KEY," +
                    "adobe_event_name_override TEXT DEFAULT NULL," +
                    "adobe_track_action_volume INTEGER DEFAULT NULL," +
                    "adobe_track_state_volume INTEGER DEFAULT NULL," +
                    "app_log_volume INTEGER DEFAULT NULL)"
            )
        }
    
        AnalyticsEventParameterConfig(dataObject)
        if (!db.tableExists("analytics_event_parameter_config")) {
            // uid is the primary key here, while the pair (parameter_name, event_name) is made
            // unique by the index that follows.
            db.execute(
                "CREATE TABLE analytics_event_parameter_config" +
                    " (" +
                    "uid TEXT PRIMARY KEY," +
                    "parameter_name TEXT NOT NULL," +
                    "event_name TEXT NOT NULL," +
                    "adobe_parameter_name_override TEXT DEFAULT NULL," +
                    "adobe_exclude BOOL DEFAULT 0)"
            )
            // Created in the same guarded block, so the index exists exactly when this code
            // created the table. It rejects a second row for the same parameter and event pair.
            db.execute(
                "CREATE UNIQUE INDEX analytics_event_parameter_unique ON analytics_event_parameter_config" +
                    "(parameter_name, event_name)"
            )
        }
    
        AnalyticsSessionAttributeConfig(dataObject)
        if (!db.tableExists("analytics_session_attribute_config")) {
            db.execute(
                "CREATE TABLE analytics_session_attribute_config" +
                    " (" +
                    "session_attribute_name TEXT PRIMARY KEY," +
                    "adobe_session_attribute_name_override TEXT DEFAULT NULL," +
                    "adobe_exclude BOOL DEFAULT 0)"
            )
        }
    
        AppliedFilter(dataObject)
        if (!db.tableExists("applied_filter")) {
            // The newlines and indentation in this SQL are whitespace, and SQLite ignores them.
            db.execute(
                "\n" +
                "            CREATE TABLE applied_filter (\n" +
                "                uid TEXT PRIMARY KEY,\n" +
                "                key TEXT,\n" +
                "                value TEXT,\n" +
                "                timestamp DATE NOT NULL\n" +
                "            )\n" +
                "            "
            )
        }
    
        BackInStockSubscription(dataObject)
        // This statement has no tableExists guard. IF NOT EXISTS makes SQLite do the check, so it
        // runs on every construction and does nothing once the table exists.
        db.execute("\n" +
                "        CREATE TABLE IF NOT EXISTS back_in_stock_subscription (\n" +
                "            uid TEXT PRIMARY KEY NOT NULL,\n" +
                "            product_uid TEXT NOT NULL,\n" +
                "            sku_uid TEXT NOT NULL,\n" +
                "            subscription_date DATETIME DEFAULT NULL,\n" +
                "            timestamp TIME DEFAULT NULL,\n" +
                "            synced BOOLEAN DEFAULT 0\n" +
                "        );\n" +
                "        ")
    
        BeaconSighting(dataObject)
        if (!db.tableExists("beacon_sighting")) {
            db.execute(
                "\n" +
                "                    CREATE TABLE beacon_sighting (\n" +
                "                    uid TEXT PRIMARY KEY,\n" +
                "                    uuid TEXT NOT NULL,\n" +
                "                    major INTEGER NOT NULL,\n" +
                "                    minor INTEGER NOT NULL,\n" +
                "                    proximity STRING DEFAULT NULL,\n" +
                "                    timestamp DATE NOT NULL )\n" +
                "                    "
            )
        }
    
        BopisSkuStoreInventory(dataObject)
        if (!db.tableExists("bopis_sku_store_inventory")) {
            // quantity defaults to 0, so a row inserted without a count reads as zero, not NULL.
            db.execute(
                "CREATE TABLE bopis_sku_store_inventory (" +
                    "uid TEXT PRIMARY KEY," +
                    "sku_uid TEXT NOT NULL," +
                    "store_uid TEXT NOT NULL," +
                    "quantity INTEGER DEFAULT 0," +
                    "timestamp TIME NOT NULL);"
            )
            // The index allows only one inventory row per (sku_uid, store_uid) pair, on top of the
            // uid primary key.
            db.execute(
                "CREATE UNIQUE INDEX bopis_sku_store_inventory_unique ON bopis_sku_store_inventory" +
                    "(sku_uid, store_uid);"
            )
        }
    
        ClosetItem(dataObject)
        if (!db.tableExists("closet_item")) {
            db.execute(
                "CREATE TABLE closet_item" +
                    " (uid TEXT PRIMARY KEY," +
                    " purchase_date TIME NOT NULL," +
                    " timestamp TIME NOT NULL" +
                    " )"
            )
        }
    
        ColorAffinity(dataObject)
        if (!db.tableExists("color_affinity")) {
            db.execute("CREATE TABLE color_affinity (uid TEXT PRIMARY KEY, score DOUBLE DEFAULT 0)")
        }
    
        // Add new columns.
        if (!db.hasColumn("timestamp", "color_affinity")) {
            // This is the same migration as for activity_affinity. The CREATE lacks timestamp, so
            // new files get the column right after creation and existing rows get NULL.
            db.execute("ALTER TABLE color_affinity ADD COLUMN timestamp TIME DEFAULT NULL")
        }
    
        Educator(dataObject)
        if (!db.tableExists("educator")) {
            db.execute(
                "CREATE TABLE educator" +
                    " (" +
                    "uid TEXT PRIMARY KEY," +
                    "first_name TEXT DEFAULT NULL," +
                    "first_name_nocase TEXT DEFAULT NULL," +
                    "last_name TEXT DEFAULT NULL," +
                    "last_name_nocase TEXT DEFAULT NULL," +
                    "veldevan_id TEXT DEFAULT NULL," +
                    "timestamp TIME NOT NULL" +
                    ")"
            )
        }
    
        if (!db.tableExists("error_state")) {
            // error_state has no primary key, so several error rows may point at the same object.
            // The non-unique index serves lookups by (object_table, object_uid). No model instance
            // is built for this table.
            db.execute("CREATE TABLE error_state (object_table TEXT NOT NULL,object_uid TEXT NOT NULL,namespace TEXT NOT NULL,code TEXT NOT NULL,message TEXT NOT NULL,field TEXT DEFAULT NULL,internal_info TEXT DEFAULT NULL)")
            db.execute("CREATE INDEX error_state_by_object ON error_state(object_table, object_uid)")
        }
    
        GiftMessage(dataObject)
        if (!db.tableExists("gift_message")) {
            db.execute(
                "CREATE TABLE gift_message (" +
                    "uid TEXT PRIMARY KEY," +
                    "order_uid TEXT NOT NULL," +
                    "recipient TEXT NULL," +
                    "sender TEXT NULL," +
                    "message TEXT NULL," +
                    "timestamp TIME NOT NULL)"
            )
        }
    
        GuestInfo(dataObject)
        if (!db.tableExists("guest_info")) {
            // This CREATE leaves out the six columns added below, so a new file gets them from the
            // ALTER statements right after creation.
            db.execute(
                "CREATE TABLE guest_info" +
                    " (" +
                    "uid TEXT PRIMARY KEY," +
                    "first_name TEXT DEFAULT NULL," +
                    "middle_name TEXT DEFAULT NULL," +
                    "last_name TEXT DEFAULT NULL," +
                    "gender TEXT DEFAULT NULL," +
                    "birth_day INTEGER DEFAULT NULL," +
                    "birth_month INTEGER DEFAULT NULL," +
                    "locale TEXT DEFAULT NULL," +
                    "preferred_language TEXT DEFAULT NULL," +
                    "preferred_store TEXT DEFAULT NULL," +
                    "guest_type TEXT DEFAULT NULL," +
                    "username TEXT DEFAULT NULL," +
                    "email TEXT DEFAULT NULL," +
                    "phone_number TEXT DEFAULT NULL," +
                    "phone_country_code TEXT DEFAULT NULL," +
                    "retail_address_line1 TEXT DEFAULT NULL," +
                    "retail_address_line2 TEXT DEFAULT NULL," +
                    "retail_address_city TEXT DEFAULT NULL," +
                    "retail_address_state TEXT DEFAULT NULL," +
                    "retail_address_country TEXT DEFAULT NULL," +
                    "retail_address_postal_code TEXT DEFAULT NULL," +
                    "employee_start_date TIME DEFAULT NULL," +
                    "employee_end_date TIME DEFAULT NULL," +
                    "employee_id TEXT DEFAULT NULL," +
                    "employee_time_type TEXT DEFAULT NULL," +
                    "employee_region TEXT DEFAULT NULL," +
                    "membership_start_date TIME DEFAULT NULL," +
                    "membership_end_date TIME DEFAULT NULL," +
                    "preferred_payment_method TEXT DEFAULT NULL," +
                    "preferred_shipping_method TEXT DEFAULT NULL," +
                    "express_checkout BOOLEAN DEFAULT NULL," +
                    "registration_source TEXT DEFAULT NULL," +
                    "registration_region TEXT DEFAULT NULL," +
                    "registration_store TEXT DEFAULT NULL," +
                    "fast_track_returns_hold BOOLEAN DEFAULT NULL," +
                    "email_receipt_enrollment BOOLEAN DEFAULT 0," +
                    "created_date TIME DEFAULT NULL," +
                    "updated_date TIME DEFAULT NULL" +
                    ")"
            )
        }
        // Each check is independent, so only the columns a file lacks are added.
        // create_guest_profile fills existing rows with 0 and the other five fill them with NULL.
        if (!db.hasColumn("create_guest_profile", "guest_info")) {
            db.execute("ALTER TABLE guest_info ADD COLUMN create_guest_profile BOOLEAN DEFAULT 0")
        }
        if (!db.hasColumn("server_uid", "guest_info")) {
            db.execute("ALTER TABLE guest_info ADD COLUMN server_uid TEXT DEFAULT NULL")
        }
        if (!db.hasColumn("crm_party_id", "guest_info")) {
            db.execute("ALTER TABLE guest_info ADD COLUMN crm_party_id TEXT DEFAULT NULL")
        }
        if (!db.hasColumn("address_ids", "guest_info")) {
            db.execute("ALTER TABLE guest_info ADD COLUMN address_ids TEXT DEFAULT NULL")
        }
        if (!db.hasColumn("loyalty_program_ids", "guest_info")) {
            db.execute("ALTER TABLE guest_info ADD COLUMN loyalty_program_ids TEXT DEFAULT NULL")
        }
        if (!db.hasColumn("tax_exemption_ids", "guest_info")) {
            db.execute("ALTER TABLE guest_info ADD COLUMN tax_exemption_ids TEXT DEFAULT NULL")
        }
    
        GuestLoyaltyProgram(dataObject)
        if (!db.tableExists("guest_loyalty_program")) {
            db.execute(
                "CREATE TABLE guest_loyalty_program" +
                    " (" +
                    "uid TEXT PRIMARY KEY," +
                    "guest_uid TEXT NOT NULL," +
                    "program_code TEXT DEFAULT NULL," +
                    "program_sub_type TEXT DEFAULT NULL," +
                    "country TEXT DEFAULT NULL," +
                    "verification_status TEXT DEFAULT NULL," +
                    "reason_code TEXT DEFAULT NULL," +
                    "verified_date TIME DEFAULT NULL," +
                    "expiry_date TIME DEFAULT NULL," +
                    "created_date TIME DEFAULT NULL," +
                    "updated_date TIME DEFAULT NULL" +
                    ")"
            )
        }
    
        GuestPreference(dataObject)
        if (!db.tableExists("guest_preference")) {
            db.execute(
                "\n" +
                "            CREATE TABLE guest_preference (\n" +
                "                uid TEXT PRIMARY KEY,\n" +
                "                origin TEXT,\n" +
                "                key TEXT,\n" +
                "                value TEXT,\n" +
                "                profile_uid TEXT\n" +
                "            )\n" +
                "            "
            )
        }
    
        GuestTaxExemption(dataObject)
        if (!db.tableExists("guest_tax_exemption")) {
            db.execute(
                "CREATE TABLE guest_tax_exemption" +
                    " (" +
                    "uid TEXT PRIMARY KEY," +
                    "guest_uid TEXT NOT NULL," +
                    "certificate_number TEXT DEFAULT NULL," +
                    "holder_name TEXT DEFAULT NULL," +
                    "state TEXT DEFAULT NULL," +
                    "country TEXT DEFAULT NULL," +
                    "reason_code TEXT DEFAULT NULL," +
                    "expiry_date TIME DEFAULT NULL," +
                    "created_date TIME DEFAULT NULL," +
                    "updated_date TIME DEFAULT NULL" +
                    ")"
            )
        }
    
        Order(dataObject)
        // Money columns are INTEGER, and state fields are free TEXT with no constraint at this
        // level.
        if (!db.tableExists("guest_order")) {
            db.execute(
                "CREATE TABLE guest_order (" +
                    "uid TEXT PRIMARY KEY," +
                    "server_uid TEXT DEFAULT NULL," +
                    "state TEXT DEFAULT NULL," +
                    "return_state TEXT DEFAULT NULL," +
                    "return_server_uid TEXT DEFAULT NULL," +
                    "creation_date TIME DEFAULT NULL," +
                    "last_modified_date TIME DEFAULT NULL," +
                    "submitted_date TIME DEFAULT NULL," +
                    "shipped_date TIME DEFAULT NULL," +
                    "completed_date TIME DEFAULT NULL," +
                    "guest_name TEXT DEFAULT NULL," +
                    "image_url TEXT DEFAULT NULL," +
                    "shipping_tracking_code TEXT DEFAULT NULL," +
                    "shipping_tracking_url TEXT DEFAULT NULL," +
                    "ship_to_store BOOLEAN DEFAULT 0," +
                    "store_number TEXT DEFAULT NULL," +
                    "pickup_store_number TEXT DEFAULT NULL," +
                    "price_base INTEGER DEFAULT NULL," +
                    "discounted BOOLEAN DEFAULT 0," +
                    "final_sale BOOLEAN DEFAULT 0," +
                    "discounted_price INTEGER DEFAULT NULL," +
                    "shipping_price INTEGER DEFAULT NULL," +
                    "subtotal_price INTEGER DEFAULT NULL," +
                    "tax_price INTEGER DEFAULT NULL," +
                    "total_price INTEGER DEFAULT NULL," +
                    "currency_code TEXT DEFAULT NULL," +
                    "price_adjustments TEXT DEFAULT NULL," +
                    "payment_flow TEXT DEFAULT NULL," +
                    "order_type TEXT DEFAULT NULL" +
                    ")"
            )
            // SQLite treats NULLs as distinct in a unique index. Any number of orders without a
            // server_uid can coexist, but two rows with the same non-null server_uid are rejected.
            db.execute("CREATE UNIQUE INDEX guest_order_server_uid ON guest_order(server_uid)")
        }
    
        // This sits outside the guarded block, so both new and older files gain encrypted_order_id
        // the first time this check finds it missing.
        if (!db.hasColumn("encrypted_order_id", "guest_order")) {
            db.execute("ALTER TABLE guest_order ADD COLUMN encrypted_order_id TEXT DEFAULT NULL")
        }
    
        OrderCouponCode(dataObject)
        if (!db.tableExists("order_coupon_code")) {
            db.execute(
                "CREATE TABLE order_coupon_code (" +
                    "uid TEXT PRIMARY KEY," +
                    "order_uid TEXT NOT NULL," +
                    "code TEXT DEFAULT NULL," +
                    "accepted_code TEXT DEFAULT NULL," +
                    "timestamp TIME NOT NULL," +
                    "synced BOOLEAN DEFAULT 0)"
            )
        }
        // The CREATE lacks server_uid, so every file gets it through this ALTER, and existing
        // codes get NULL.
        if (!db.hasColumn("server_uid", "order_coupon_code")) {
            db.execute("ALTER TABLE order_coupon_code ADD COLUMN server_uid TEXT DEFAULT NULL")
        }
    
        // This table's schema is set up by a method of the OrderCreditCard instance, which gets
        // this db, not by inline SQL here.
        OrderCreditCard.create(dataObject).createTable(db)
    
        OrderDiscountCode(dataObject)
        if (!db.tableExists("order_discount_code")) {
            db.execute(
                "CREATE TABLE order_discount_code (" +
                    "uid TEXT PRIMARY KEY," +
                    "order_uid TEXT NOT NULL," +
                    "code TEXT DEFAULT NULL," +
                    "accepted_code TEXT DEFAULT NULL," +
                    "timestamp TIME NOT NULL," +
                    "synced BOOLEAN DEFAULT 0)"
            )
        }
        // This mirrors the server_uid step for order_coupon_code and runs on new files as well as
        // older ones.
        if (!db.hasColumn("server_uid", "order_discount_code")) {
            db.execute("ALTER TABLE order_discount_code ADD COLUMN server_uid TEXT DEFAULT NULL")
        }
    
        OrderGiftCard.create(dataObject)
        if (!db.tableExists("order_gift_card")) {
            db.execute(
                "CREATE TABLE order_gift_card (" +
                    "uid TEXT PRIMARY KEY," +
                    "order_uid TEXT NOT NULL," +
                    "server_uid TEXT DEFAULT NULL," +
                    "profile_gift_card_uid TEXT DEFAULT NULL," +
                    "card_number TEXT DEFAULT NULL," +
                    "card_verification_value TEXT DEFAULT NULL," +
                    "last_four_digits TEXT DEFAULT NULL," +
                    "amount_available INTEGER DEFAULT NULL," +
                    "amount INTEGER DEFAULT NULL," +
                    "removed BOOLEAN DEFAULT 0," +
                    "timestamp TIME NOT NULL," +
                    "synced BOOLEAN DEFAULT 0)"
            )
        }
    
        // last_four_digits is already in the CREATE above, so on a new file this check is false.
        // It only adds the column to files whose table was made without it.
        if (!db.hasColumn("last_four_digits", "order_gift_card")) {
            db.execute("ALTER TABLE order_gift_card ADD COLUMN last_four_digits TEXT DEFAULT NULL")
        }
    
        OrderItem(dataObject)
        // quantity and server_quantity are NOT NULL with default 0, so rows must either give a
        // number or take the zero.
        if (!db.tableExists("order_item")) {
            db.execute(
                "CREATE TABLE order_item" +
                    " (" +
                    "uid TEXT PRIMARY KEY," +
                    "order_uid TEXT NOT NULL," +
                    "product_uid TEXT NOT NULL," +
                    "sku_uid TEXT NOT NULL," +
                    "quantity INTEGER NOT NULL DEFAULT 0," +
                    "server_uid TEXT DEFAULT NULL," +
                    "server_quantity INTEGER NOT NULL DEFAULT 0," +
                    "name TEXT DEFAULT NULL," +
                    "color TEXT DEFAULT NULL," +
                    "size TEXT DEFAULT NULL," +
                    "image_url TEXT DEFAULT NULL," +
                    "list_price INTEGER DEFAULT NULL," +
                    "discounted BOOLEAN DEFAULT 0," +
                    "non_returnable BOOLEAN DEFAULT 0," +
                    "on_sale BOOLEAN DEFAULT 0," +
                    "sale_price INTEGER DEFAULT NULL," +
                    "raw_total_price INTEGER DEFAULT NULL," +
                    "amount INTEGER DEFAULT NULL," +
                    "currency_code TEXT DEFAULT NULL," +
                    "ship_status TEXT DEFAULT NULL," +
                    "timestamp TIME NOT NULL," +
                    "synced BOOLEAN DEFAULT 0" +
                    ")"
            )
        }
    
        // None of the columns in this series is in the CREATE, so a new file gets all ten right
        // after creation. Each default fills the rows that already exist.
        if (!db.hasColumn("price_override", "order_item")) {
            db.execute("ALTER TABLE order_item ADD COLUMN price_override INTEGER DEFAULT NULL")
        }
        if (!db.hasColumn("tax_price", "order_item")) {
            db.execute("ALTER TABLE order_item ADD COLUMN tax_price INTEGER DEFAULT NULL")
        }
        if (!db.hasColumn("order_type", "order_item")) {
            db.execute("ALTER TABLE order_item ADD COLUMN order_type TEXT DEFAULT NULL")
        }
        if (!db.hasColumn("entry_method", "order_item")) {
            db.execute("ALTER TABLE order_item ADD COLUMN entry_method TEXT DEFAULT NULL")
        }
        if (!db.hasColumn("card_number", "order_item")) {
            db.execute("ALTER TABLE order_item ADD COLUMN card_number TEXT DEFAULT NULL")
        }
        if (!db.hasColumn("pickup_store_number", "order_item")) {
            db.execute("ALTER TABLE order_item ADD COLUMN pickup_store_number TEXT DEFAULT NULL")
        }
        if (!db.hasColumn("reserved_quantity", "order_item")) {
            // SQLite rejects ADD COLUMN with NOT NULL unless there is a non-null default. DEFAULT
            // 0 meets that rule and sets every existing row to 0.
            db.execute("ALTER TABLE order_item ADD COLUMN reserved_quantity INTEGER NOT NULL DEFAULT 0")
        }
        if (!db.hasColumn("tender_id", "order_item")) {
            db.execute("ALTER TABLE order_item ADD COLUMN tender_id TEXT DEFAULT NULL")
        }
        if (!db.hasColumn("is_shippable", "order_item")) {
            db.execute("ALTER TABLE order_item ADD COLUMN is_shippable TEXT DEFAULT NULL")
        }
        if (!db.hasColumn("is_shopper_bag", "order_item")) {
            db.execute("ALTER TABLE order_item ADD COLUMN is_shopper_bag BOOLEAN DEFAULT 0")
        }
    
        // Suffix every order item uid that lacks it with ":::" and its order type.
        val values = ArrayList<Any?>()
        // The three values bind in order to the three ? placeholders of the UPDATE below: the
        // separator, the default order type and the LIKE prefix.
        addToList(values, ":::")
        addToList(values, OrderType.Default.rawValue)
        addToList(values, "%" + ":::")
        // Worked example: for uid "a1" with order_type "X" the pattern is '%:::X'. "a1" does not
        // match it, so uid becomes "a1:::X". On the next launch "a1:::X" matches and the row is
        // skipped, so this runs on every construction but changes a row once. When order_type is
        // NULL the pattern is NULL, the WHERE is not true, and the row stays as it is. This must
        // come after the order_type ADD COLUMN above because it reads that column.
        db.execute(
            "UPDATE order_item SET " +
                "uid=(order_item.uid || ? || COALESCE(order_item.order_type, ?)) " +
                "WHERE NOT order_item.uid LIKE ? || order_item.order_type",
            values
        )
    
        OrderSelectedShippingMethod.create(dataObject)
        if (!db.tableExists("order_selected_shipping_method")) {
            db.execute(
                "CREATE TABLE order_selected_shipping_method (" +
                    "uid TEXT PRIMARY KEY," +
                    "order_uid TEXT NOT NULL," +
                    "shipping_method_server_uid TEXT DEFAULT NULL," +
                    "shipping_info TEXT DEFAULT NULL," +
                    "timestamp TIME NOT NULL," +
                    "synced BOOLEAN DEFAULT 0)"
            )
        }
        // The column is added only while isShippingInfoMigrationDisabled() returns false. The
        // CREATE above already includes shipping_info, so the check matters only for files made
        // before that.
        if (!DebugService.instance.isShippingInfoMigrationDisabled() &&
            !db.hasColumn("shipping_info", "order_selected_shipping_method")) {
            db.execute("ALTER TABLE order_selected_shipping_method ADD COLUMN shipping_info TEXT DEFAULT NULL")
        }
    
        val shipment = OrderShipment(dataObject)
        Order(shipment)
        // IF NOT EXISTS runs the check on every construction. SQLite enforces the REFERENCES
        // clauses only when foreign key checking is on for the connection.
        db.execute("\n" +
                "        CREATE TABLE IF NOT EXISTS order_shipment (\n" +
                "            uid TEXT PRIMARY KEY NOT NULL,\n" +
                "            order_uid TEXT NOT NULL REFERENCES guest_order(uid),\n" +
                "            carrier TEXT NOT NULL,\n" +
                "            tracking_number TEXT NOT NULL,\n" +
                "            status TEXT DEFAULT NULL,\n" +
                "            status_date DATETIME DEFAULT NULL,\n" +
                "            timestamp DATETIME NOT NULL,\n" +
                "            delivery_guaranteed_date DATETIME DEFAULT NULL,\n" +
                "            delivery_estimated_date DATETIME DEFAULT NULL\n" +
                "        );\n" +
                "        ")
        // A unique index on (carrier, tracking_number), created if absent on each construction.
        // SQLite fails to create a unique index while existing rows hold a duplicate pair. Once
        // the index exists, inserting a duplicate pair is rejected.
        val OrderShipmentUniqueIndexes = listOf(
            "CREATE UNIQUE INDEX IF NOT EXISTS order_shipment_item_carrier_tracking_number_unique ON order_shipment(carrier, tracking_number)"
        )
        OrderShipmentUniqueIndexes.forEach { sql ->
            db.execute(sql)
        }
    
        val shipmentItem = OrderShipmentItem(dataObject)
        OrderShipment(shipmentItem)
        OrderItem(shipmentItem)
        // New files get this layout, with sku_uid as the link to the order item. Older files may
        // have the table in a form that the two steps below change.
        db.execute("\n" +
                "        CREATE TABLE IF NOT EXISTS order_shipment_item (\n" +
                "            uid TEXT PRIMARY KEY NOT NULL,\n" +
                "            order_shipment_uid TEXT NOT NULL REFERENCES order_shipment(uid),\n" +
                "            sku_uid TEXT NOT NULL REFERENCES order_item(sku_uid),\n" +
                "            quantity INTEGER NOT NULL DEFAULT 0\n" +
                "        );\n" +
                "        ")
        // On files whose table predates sku_uid, the column is added first so that the backfill
        // below has a column to write into.
        if (!db.hasColumn("sku_uid", "order_shipment_item")) {
            db.execute("ALTER TABLE order_shipment_item ADD COLUMN sku_uid TEXT DEFAULT NULL")
        }
        // Only the older layout has order_item_server_uid. For each shipment item, sku_uid is
        // taken from the order_item whose server_uid equals that value. The unqualified column
        // name refers to the row being updated. No match leaves NULL, and several matches take
        // whichever row SQLite returns first. The old column is then dropped, so this block runs
        // once per file.
        if (db.hasColumn("order_item_server_uid", "order_shipment_item")) {
            db.execute("UPDATE order_shipment_item SET sku_uid = (SELECT oi.sku_uid FROM order_item oi WHERE oi.server_uid = order_item_server_uid)")
            db.execute("ALTER TABLE order_shipment_item DROP COLUMN order_item_server_uid")
        }
    
        OrderShippingAddress.fromDataObject(dataObject)
        if (!db.tableExists("order_shipping_address")) {
            // Fields with the dav_ prefix sit beside the plain address fields, and
            // using_dav_suggestion defaults to 0.
            db.execute(
                "CREATE TABLE order_shipping_address (" +
                    "uid TEXT PRIMARY KEY," +
                    "order_uid TEXT NOT NULL," +
                    "profile_address_uid TEXT DEFAULT NULL," +
                    "first_name TEXT DEFAULT NULL," +
                    "last_name TEXT DEFAULT NULL," +
                    "address1 TEXT DEFAULT NULL," +
                    "address2 TEXT DEFAULT NULL," +
                    "city TEXT DEFAULT NULL," +
                    "state TEXT DEFAULT NULL," +
                    "country TEXT DEFAULT NULL," +
                    "postal_code TEXT DEFAULT NULL," +
                    "phone TEXT DEFAULT NULL," +
                    "email TEXT DEFAULT NULL," +
                    "using_dav_suggestion BOOLEAN DEFAULT 0," +
                    "dav_address1 TEXT DEFAULT NULL," +
                    "dav_address2 TEXT DEFAULT NULL," +
                    "dav_city TEXT DEFAULT NULL," +
                    "dav_state TEXT DEFAULT NULL," +
                    "dav_country TEXT DEFAULT NULL," +
                    "dav_postal_code TEXT DEFAULT NULL," +
                    "timestamp TIME NOT NULL," +
                    "synced BOOLEAN DEFAULT 0)"
            )
        }
        // Both pickup store columns are absent from the CREATE, so every file gets them here, and
        // existing rows get NULL.
        if (!db.hasColumn("pickup_store_number", "order_shipping_address")) {
            db.execute("ALTER TABLE order_shipping_address ADD COLUMN pickup_store_number TEXT DEFAULT NULL")
        }
        if (!db.hasColumn("pickup_store_name", "order_shipping_address")) {
            db.execute("ALTER TABLE order_shipping_address ADD COLUMN pickup_store_name TEXT DEFAULT NULL")
        }
    
        OrderShippingMethod.create(dataObject)
        if (!db.tableExists("order_shipping_method")) {
            db.execute(
                "CREATE TABLE order_shipping_method (" +
                    "uid TEXT PRIMARY KEY," +
                    "order_uid TEXT NOT NULL," +
                    "server_uid TEXT NOT NULL," +
                    "name TEXT DEFAULT NULL," +
                    "amount INTEGER DEFAULT NULL," +
                    "estimate_min_seconds INTEGER DEFAULT NULL," +
                    "estimate_max_seconds INTEGER DEFAULT NULL," +
                    "delivery_date TIME DEFAULT NULL," +
                    "delivery_message TEXT DEFAULT NULL," +
                    "ship_date TIME DEFAULT NULL," +
                    "timestamp TIME NOT NULL," +
                    "synced BOOLEAN DEFAULT 0," +
                    "display_order INTEGER DEFAULT NULL)"
            )
        }
        // display_order is already in the CREATE, so this only adds it to files whose table was
        // made without it.
        if (!db.hasColumn("display_order", "order_shipping_method")) {
            db.execute("ALTER TABLE order_shipping_method ADD COLUMN display_order INTEGER DEFAULT NULL")
        }
    
        OrderTax.create(dataObject)
        if (!db.tableExists("order_tax")) {
            // There is no migration step for order_tax here, so a file that already has the table
            // keeps its columns as they are.
            db.execute(
                "CREATE TABLE order_tax (" +
                    "uid TEXT PRIMARY KEY," +
                    "order_uid TEXT NOT NULL," +
                    "region_tax_uid TEXT NOT NULL," +
                    "name TEXT DEFAULT NULL," +
                    "amount INTEGER DEFAULT NULL," +
                    "currency_code TEXT DEFAULT NULL," +
                    "display_order INTEGER DEFAULT NULL)"
            )
        }
    
        Product(dataObject)
        // IF NOT EXISTS only creates a missing table. No column migration follows for product, so
        // a file that already has it keeps its old column set even if this list changes.
        db.execute(
            " CREATE TABLE IF NOT EXISTS product ( uid TEXT PRIMARY KEY NOT NULL, unified_id TEXT, unified_category_id TEXT, name TEXT, name_nocase TEXT, description TEXT, non_returnable BOOLEAN DEFAULT 0, currency_code TEXT, currency_symbol TEXT, list_price INTEGER, list_price_low INTEGER, list_price_high INTEGER, on_sale BOOLEAN DEFAULT 0, sale_price INTEGER, sale_price_low INTEGER, sale_price_high INTEGER, size_chart_id TEXT, review_count INTEGER, review_average_rating NUMBER, review_max_rating INTEGER, review_uid TEXT, display_order INTEGER DEFAULT NULL, product_type STRING, searchable BOOLEAN DEFAULT 0, is_inseam BOOLEAN DEFAULT 0)"
        )
    
        // No model instance is built for this table. It is created if absent on every
        // construction, and product_uid references product(uid).
        db.execute(
            " CREATE TABLE IF NOT EXISTS product_bra_support ( uid TEXT PRIMARY KEY NOT NULL, product_uid TEXT NOT NULL REFERENCES product(uid), name TEXT, name_nocase TEXT, name_split TEXT, display_order INTEGER NOT NULL)"
        )

        ProductAssortment(dataObject)
        if (!db.tableExists("product_assortment")) {
            // This CREATE already lists every column that the checks below add, and fusion_uid is
            // nullable. On a new file those checks and the rebuild are all skipped.
            db.execute(
                "\n" +
                "            CREATE TABLE product_assortment (\n" +
                "                uid TEXT PRIMARY KEY,\n" +
                "                fusion_uid TEXT,\n" +
                "                cid TEXT DEFAULT NULL,\n" +
                "                name TEXT,\n" +
                "                timestamp DATE NOT NULL,\n" +
                "                item_count INTEGER DEFAULT NULL,\n" +
                "                unfiltered_product_assortment_uid TEXT DEFAULT NULL,\n" +
                "                origin TEXT DEFAULT NULL,\n" +
                "                next_page_url TEXT DEFAULT NULL,\n" +
                "                expiration_date TIME DEFAULT NULL,\n" +
                "                product_category_unified_id TEXT DEFAULT NULL\n" +
                "            )\n" +
                "            "
            )
        }
        if (!db.hasColumn("item_count", "product_assortment")) {
            db.execute("ALTER TABLE product_assortment ADD COLUMN item_count INTEGER DEFAULT NULL")
        }
        if (!db.hasColumn("unfiltered_product_assortment_uid", "product_assortment")) {
            db.execute("ALTER TABLE product_assortment ADD COLUMN unfiltered_product_assortment_uid TEXT DEFAULT NULL")
            // The uid rewrite is tied to adding unfiltered_product_assortment_uid, so it runs once
            // per older file, at the moment that column appears. For example, "abc" becomes
            // "abc:::NULL". The second value is bound as the text "NULL", not SQL NULL.
            db.execute("UPDATE product_assortment SET uid = uid || ? || ?", ":::", "NULL")
        }
        if (!db.hasColumn("origin", "product_assortment")) {
            db.execute("ALTER TABLE product_assortment ADD COLUMN origin TEXT DEFAULT NULL")
        }
        if (!db.hasColumn("next_page_url", "product_assortment")) {
            db.execute("ALTER TABLE product_assortment ADD COLUMN next_page_url TEXT DEFAULT NULL")
        }
        if (!db.hasColumn("expiration_date", "product_assortment")) {
            db.execute("ALTER TABLE product_assortment ADD COLUMN expiration_date TIME DEFAULT NULL")
        }
        // Rebuild the table so that fusion_uid becomes nullable.
        if (db.isColumnNotNull("fusion_uid", "product_assortment")) {
            // SQLite cannot change a column's NOT NULL through ALTER TABLE. So the table is
            // rebuilt: create a copy with the new definition, copy the rows, drop the old table
            // and rename the copy. The column additions above run first, so every column the
            // SELECT names exists in the old table.
            val tempTbl = "product_assortment" + "_temp"
            db.execute(
                "\n" +
                "            CREATE TABLE " + tempTbl + " (\n" +
                "                uid TEXT PRIMARY KEY,\n" +
                "                fusion_uid TEXT,\n" +
                "                cid TEXT DEFAULT NULL,\n" +
                "                name TEXT,\n" +
                "                timestamp DATE NOT NULL,\n" +
                "                item_count INTEGER DEFAULT NULL,\n" +
                "                unfiltered_product_assortment_uid TEXT DEFAULT NULL,\n" +
                "                origin TEXT DEFAULT NULL,\n" +
                "                next_page_url TEXT DEFAULT NULL,\n" +
                "                expiration_date TIME DEFAULT NULL,\n" +
                "                product_category_unified_id TEXT DEFAULT NULL\n" +
                "            )\n" +
                "            "
            )
            // product_category_unified_id is left out of the copy because it is only added after
            // this rebuild. An old table being rebuilt does not have it, and copied rows get NULL
            // there.
            db.execute("INSERT INTO $tempTbl (uid, fusion_uid, cid, name, timestamp, item_count, unfiltered_product_assortment_uid, origin, next_page_url, expiration_date) " +
                    "SELECT uid, fusion_uid, cid, name, timestamp, item_count, unfiltered_product_assortment_uid, origin, next_page_url, expiration_date FROM product_assortment")
            db.execute("DROP TABLE product_assortment")
            // The rename gives the copy the name that all other statements use, and from then on
            // isColumnNotNull is false, so the rebuild does not repeat.
            db.execute("ALTER TABLE $tempTbl RENAME TO product_assortment")
        }
        // After a rebuild, or on a new file, the column already exists and this is skipped. It
        // adds the column to files whose fusion_uid was already nullable but that were made
        // without it.
        if(!db.hasColumn("product_category_unified_id", "product_assortment")) {
            db.execute("ALTER TABLE product_assortment ADD COLUMN product_category_unified_id TEXT DEFAULT NULL")
        }

        ProductAssortmentProduct(dataObject)
        if (!db.tableExists("product_assortment_product")) {
            // The unique index lets a product appear only once per assortment, and display_order
            // sets its position.
            db.execute("CREATE TABLE product_assortment_product (uid TEXT PRIMARY KEY,product_assortment_uid TEXT NOT NULL,product_uid TEXT NOT NULL,display_order NUMBER NOT NULL)")
            db.execute("CREATE UNIQUE INDEX product_assortment_product_unique ON product_assortment_product(product_assortment_uid, product_uid)")
        }
    
        ProductAssortmentProductColor(dataObject)
        if (!db.tableExists("product_assortment_product_color")) {
            // Here the unique key is the triple of assortment, product and color, so one product
            // may appear once for each color in the same assortment.
            db.execute("CREATE TABLE product_assortment_product_color (uid TEXT PRIMARY KEY,product_assortment_uid TEXT NOT NULL,product_uid TEXT NOT NULL,product_color_uid TEXT NOT NULL,display_order NUMBER NOT NULL)")
            db.execute("CREATE UNIQUE INDEX product_assortment_product_color_unique ON product_assortment_product_color(product_assortment_uid, product_uid, product_color_uid)")
        }
    
        // From here on, each model's schema step is called on an instance with this open db, in
        // the order listed. An exception from any of them ends the constructor before the ones
        // that follow.
        ProductAssortmentFilter(dataObject).createTables(db)
        ProductAssortmentFilterOption(dataObject).createTables(db)
        ProductAssortmentSortOption(dataObject).createTable(db)

        ProductCare(dataObject)
        // This is inline SQL with IF NOT EXISTS, so it runs on each construction and only creates
        // a missing table.
        db.execute("CREATE TABLE IF NOT EXISTS product_care (" +
                "uid TEXT PRIMARY KEY NOT NULL," +
                "icon_image_url TEXT," +
                "description TEXT" +
                ")")
    
        ProductColor(dataObject).createTables(db)
        ProductColorImage(dataObject).createTables(db)
        ProductFabric(dataObject).createTables(db)
        ProductInseam(dataObject).createTable(db)
        ProductReviewStats(dataObject).createTable(db)
        // The method names vary between models (createTable, createTables, ensureSchema,
        // migrateSchema and others). Each is still a direct call with the same db that runs during
        // construction.
        ProductReviewSubmissionHistory(dataObject).ensureSchema(db)
        ProductSize(dataObject).createTable(db)
        ProductSku(dataObject).createTable(db)
    
        ProductStyle(dataObject).createTable(db)
        ProductStyleColor(dataObject).createTable(db)
        ProductStyleColorFabricContent(dataObject).createTable(db)
        ProductStyleColorProductCare(dataObject).createTable(db)
        ProductStyleProductWWMTLink(dataObject).createTable(db)
    
        ProductWWMT(dataObject).createTable(db)
        ProductWWMTDetail(dataObject).createTable(db)
        ProductWWMTMedia(dataObject).createTable(db)
    
        // The instance comes from the factory newProfileFromObject, not a constructor, and its
        // migrateSchema gets this db.
        ProfileAddress.newProfileFromObject(dataObject).migrateSchema(db)
    
        ProfileCreditCard(dataObject).createSchema(db)

        ProfileGiftCard.create(dataObject).createTableIfNeeded(db)

        ProfileInfo(dataObject).upgradeSchema(db)

        ProfileEmailSubscription(dataObject).createTable(db)
    
        // This runs through migrate with this db, in the same sequence as the table-creating calls
        // around it.
        RecommendedSize(dataObject).migrate(db)
    
        SaveForLaterItem(dataObject).createTable(db)
        SearchHistory(dataObject).createTable(db)
    
        SelectedProductCategoryFilter(dataObject).createTable(db)
    
        // The order and package steps run before the package-item step, following the sequence of
        // calls here.
        ShipToStoreOrder(dataObject).createTableIfMissing(db)
        ShipToStorePackage(dataObject).createTableIfMissing(db)
        ShipToStorePackageItem(dataObject).createTable(db)
    
        Sku(dataObject).createTable(db)

        SkuOnlineInventory(dataObject).createTables(db)

        SkuShadowInventory(dataObject).createTable(db)
        SkuStoreInventory(dataObject).createTable(db)

        // Tile's schema step runs before the TileExperience, TilePage, TileProperty,
        // TileRelationship and TileTag steps that follow.
        Tile(dataObject).ensureSchema(db)

        TileExperience(dataObject).createTable(db)
    
        TilePage(dataObject).createTable(db)
        TileProperty(dataObject).createTable(db)
        TileRelationship(dataObject).createTable(db)
        TileTag(dataObject).createTable(db)
    
        TrendingSearch(dataObject).createTable(db)
    
        Wishlist(dataObject).createTable(db)
        WishlistItem(dataObject).createTable(db)

        // The two alias steps are the last schema work in the constructor, after all tile tables.
        TileTypeAlias(dataObject).createTable(db)

        TilePropertyAlias(dataObject).createTable(db)
    }

    internal fun reopen() {
        // close2 closes the current connection. The new SqliteDB is then built from the closed
        // one's name, file and key, so it points at the same file with the same key. It is not
        // opened here, so open must be called before use.
        db.close2()
        db = SqliteDB(db.name, db.file, db.key)
    }

    internal fun open() {
        // This opens whatever db currently holds, which after reopen is the fresh instance.
        db.open()
    }

    internal fun deleteDatabase() {
        // The file is read before reopen. Closing the connection first releases it before the file
        // is removed.
        val file = db.file
        reopen()

        // When the file is absent nothing is deleted. afterwards db is an unopened SqliteDB on the
        // same path either way.
        if (file.exists()) {
            try {
                FileUtil.delete(file)
            } catch (e: Exception) {
                // A delete failure is logged and not thrown, so the caller cannot tell whether the
                // file is gone.
                Logger.e(this, "Could not delete local db at path $file", e)
            }

        }
    }

}
