-- Store database 1001 patch, version 1 to 2 (served when the app has version 1): a delivery
-- restocks the 25" legging in black.
UPDATE store_sku_inventory SET quantity = quantity + 4, timestamp = '2026-12-15T08:00:00Z' WHERE sku_uid LIKE 'prod1001-0001-%';
UPDATE sku_store_inventory SET quantity = quantity + 4, timestamp = '2026-12-15T08:00:00Z' WHERE uid LIKE 'prod1001-0001-%';
UPDATE meta SET version = '2';
