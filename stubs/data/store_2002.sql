-- Store database 2002 (Veldevan Vieux-Québec), version 1: seed of the mobile API stand-in
-- (stubs/server/stubs/MobileApiStub.java), served at v1/store_database/2002. The store's stock per SKU,
-- read by the model's product, colour, size and SKU queries (store_sku_inventory, or
-- sku_store_inventory when Config's EIS store inventory is on). SKU uids are those of the region
-- databases: <product colour uid>_<size>. Physical gift cards are stocked; e-gift cards are not.
-- Statements end with ";" and a line break (the app's SqliteDB.executeScript splits there).

CREATE TABLE meta (version TEXT NOT NULL);
INSERT INTO meta (version) VALUES ('1');

CREATE TABLE store_sku_inventory (sku_uid TEXT PRIMARY KEY NOT NULL, store_uid TEXT NOT NULL, quantity INTEGER NOT NULL DEFAULT 0, timestamp TEXT);

-- Every colour in every size, with a quantity of 0 to 5 that differs by SKU and store.
WITH colors (color_uid, product_uid) AS (VALUES
    ('prod1001_0001', 'prod1001'),
    ('prod1001_3138', 'prod1001'),
    ('prod1001_5520', 'prod1001'),
    ('prod1002_0001', 'prod1002'),
    ('prod1002_0410', 'prod1002'),
    ('prod1003_0002', 'prod1003'),
    ('prod1003_0001', 'prod1003'),
    ('prod1003_7041', 'prod1003'),
    ('prod1004_0001', 'prod1004'),
    ('prod1004_6230', 'prod1004'),
    ('prod2001_0001', 'prod2001'),
    ('prod2001_3138', 'prod2001'),
    ('prod2001_0510', 'prod2001'),
    ('prod2002_0002', 'prod2002'),
    ('prod2002_3300', 'prod2002'),
    ('prod2003_0410', 'prod2003'),
    ('prod2003_0001', 'prod2003'),
    ('prod9001_0000', 'prod9001')
), sizes (product_uid, size) AS (VALUES
    ('prod1001', '2'),
    ('prod1001', '4'),
    ('prod1001', '6'),
    ('prod1001', '8'),
    ('prod1001', '10'),
    ('prod1002', '2'),
    ('prod1002', '4'),
    ('prod1002', '6'),
    ('prod1002', '8'),
    ('prod1002', '10'),
    ('prod1003', '2'),
    ('prod1003', '4'),
    ('prod1003', '6'),
    ('prod1003', '8'),
    ('prod1004', '4'),
    ('prod1004', '6'),
    ('prod1004', '8'),
    ('prod2001', 's'),
    ('prod2001', 'm'),
    ('prod2001', 'l'),
    ('prod2001', 'xl'),
    ('prod2002', 's'),
    ('prod2002', 'm'),
    ('prod2002', 'l'),
    ('prod2003', 's'),
    ('prod2003', 'm'),
    ('prod2003', 'l'),
    ('prod9001', '25'),
    ('prod9001', '50'),
    ('prod9001', '100')
)
INSERT INTO store_sku_inventory (sku_uid, store_uid, quantity, timestamp)
    SELECT REPLACE(c.color_uid, '_', '-') || '-' || s.size, '2002', (UNICODE(SUBSTR(c.color_uid, -1)) + UNICODE(SUBSTR(c.color_uid, -2)) + LENGTH(s.size) * 3 + UNICODE(s.size) + 4) % 6, '2026-12-14T08:00:00Z'
    FROM colors AS c JOIN sizes AS s ON s.product_uid = c.product_uid;

CREATE TABLE sku_store_inventory (uid TEXT PRIMARY KEY NOT NULL, store_uid TEXT NOT NULL, quantity INTEGER NOT NULL DEFAULT 0, timestamp TEXT);
INSERT INTO sku_store_inventory (uid, store_uid, quantity, timestamp) SELECT sku_uid, store_uid, quantity, timestamp FROM store_sku_inventory;
