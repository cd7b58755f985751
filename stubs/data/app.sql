-- App database, version 1: seed of the mobile API stand-in (stubs/server/stubs/MobileApiStub.java),
-- served at v1/application. Tables and columns as the app's model reads them (model/Region.kt,
-- RegionCountry, RegionLanguage, Country, DeepLinkDomain, PhoneNumberFormat, ModelContext and
-- Config). Statements end with ";" and a line break (the app's SqliteDB.executeScript splits there).

CREATE TABLE meta (version TEXT NOT NULL);
INSERT INTO meta (version) VALUES ('1');

-- Regions: uid is <language>_<COUNTRY>; one region database each (region_<uid>.sql).
CREATE TABLE region (
    uid TEXT PRIMARY KEY NOT NULL,
    country_code TEXT NOT NULL,
    three_letter_country_code TEXT NOT NULL,
    language_code TEXT NOT NULL,
    latitude REAL,
    longitude REAL,
    latitudinal_radius_meters REAL,
    longitudinal_radius_meters REAL,
    app_version_android TEXT DEFAULT NULL
);
INSERT INTO region (uid, country_code, three_letter_country_code, language_code, latitude, longitude, latitudinal_radius_meters, longitudinal_radius_meters, app_version_android) VALUES ('en_US', 'US', 'USA', 'en', 39.8283, -98.5795, 1500000, 2500000, NULL);
INSERT INTO region (uid, country_code, three_letter_country_code, language_code, latitude, longitude, latitudinal_radius_meters, longitudinal_radius_meters, app_version_android) VALUES ('fr_CA', 'CA', 'CAN', 'fr', 56.1304, -106.3468, 2000000, 3000000, NULL);

-- Minimum Android app version per region and app; a region without a row for the app is shown.
CREATE TABLE region_app_version (
    region_uid TEXT NOT NULL REFERENCES region(uid),
    app_uid TEXT NOT NULL,
    app_version_android TEXT
);

CREATE TABLE country (
    uid TEXT PRIMARY KEY NOT NULL,
    two_letter_code TEXT NOT NULL,
    three_letter_code TEXT NOT NULL,
    region_country_uid TEXT DEFAULT NULL,
    phone_country_code TEXT DEFAULT NULL
);
INSERT INTO country (uid, two_letter_code, three_letter_code, region_country_uid, phone_country_code) VALUES ('US', 'US', 'USA', NULL, '1');
INSERT INTO country (uid, two_letter_code, three_letter_code, region_country_uid, phone_country_code) VALUES ('CA', 'CA', 'CAN', NULL, '1');
INSERT INTO country (uid, two_letter_code, three_letter_code, region_country_uid, phone_country_code) VALUES ('PR', 'PR', 'PRI', 'US', '1');

-- Hosts whose links the app opens itself.
CREATE TABLE deep_link_domain (
    uid TEXT PRIMARY KEY NOT NULL,
    contains_redirect_subdomain BOOLEAN DEFAULT 0
);
INSERT INTO deep_link_domain (uid, contains_redirect_subdomain) VALUES ('veldevan.com', 0);
INSERT INTO deep_link_domain (uid, contains_redirect_subdomain) VALUES ('www.veldevan.com', 0);
INSERT INTO deep_link_domain (uid, contains_redirect_subdomain) VALUES ('shop.veldevan.com', 0);
INSERT INTO deep_link_domain (uid, contains_redirect_subdomain) VALUES ('links.veldevan.com', 1);

CREATE TABLE phone_number_format (
    uid TEXT PRIMARY KEY NOT NULL,
    phone_format TEXT NOT NULL,
    digits INTEGER NOT NULL
);
INSERT INTO phone_number_format (uid, phone_format, digits) VALUES ('nanp', '(nnn) nnn-nnnn', 10);

CREATE TABLE region_phone_number_format_link (
    region_uid TEXT NOT NULL REFERENCES region(uid),
    phone_format_uid TEXT NOT NULL REFERENCES phone_number_format(uid)
);
INSERT INTO region_phone_number_format_link (region_uid, phone_format_uid) VALUES ('en_US', 'nanp');
INSERT INTO region_phone_number_format_link (region_uid, phone_format_uid) VALUES ('fr_CA', 'nanp');

-- Settings (model.Config): uid is the key, value its text; a region database's config table
-- overrides these for its region. config_zone lists keys whose value differs by zone.
CREATE TABLE config (
    uid TEXT PRIMARY KEY NOT NULL,
    value TEXT
);
INSERT INTO config (uid, value) VALUES ('bopis_enabled', 'true');
INSERT INTO config (uid, value) VALUES ('bopis_purchase_enabled', 'true');
INSERT INTO config (uid, value) VALUES ('eis_store_inventory_enabled', 'false');
INSERT INTO config (uid, value) VALUES ('tile_renderer_v2_enabled', 'true');
INSERT INTO config (uid, value) VALUES ('tile_on_home_enabled', 'true');
INSERT INTO config (uid, value) VALUES ('address_autocomplete_enabled', 'false');
INSERT INTO config (uid, value) VALUES ('minimum_address_autocomplete_characters', '3');
INSERT INTO config (uid, value) VALUES ('address_autocomplete_delay_milliseconds', '300');
INSERT INTO config (uid, value) VALUES ('http_request_max_retry_attempts', '2');
INSERT INTO config (uid, value) VALUES ('http_request_min_retry_wait_time_milliseconds', '200');
INSERT INTO config (uid, value) VALUES ('http_request_max_retry_wait_time_milliseconds', '2000');
INSERT INTO config (uid, value) VALUES ('regional_best_sellers_see_all_limit', '20');
INSERT INTO config (uid, value) VALUES ('search_relevance_scores', '[32, 16, 8, 4, 2, 1]');
INSERT INTO config (uid, value) VALUES ('atg_order_incomplete_messages', '["incomplete"]');
INSERT INTO config (uid, value) VALUES ('atg_order_processing_messages', '["submitted", "processing"]');
INSERT INTO config (uid, value) VALUES ('atg_order_shipped_messages', '["shipped"]');
INSERT INTO config (uid, value) VALUES ('atg_order_delivered_messages', '["delivered"]');
INSERT INTO config (uid, value) VALUES ('atg_order_cancelled_messages', '["cancelled"]');

CREATE TABLE config_zone (
    config_uid TEXT NOT NULL REFERENCES config(uid),
    zone_uid TEXT NOT NULL,
    value TEXT
);
INSERT INTO config_zone (config_uid, zone_uid, value) VALUES ('address_autocomplete_enabled', 'CA', 'true');
