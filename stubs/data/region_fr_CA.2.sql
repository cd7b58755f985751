-- Region database fr_CA patch, version 1 to 2 (served when the app has version 1): the 64 cm
-- legging goes on sale.
UPDATE product SET sale_price_low = 890000, sale_price_high = 890000, on_sale = 1 WHERE uid = 'prod1001';
UPDATE sku SET sale_price = 890000, on_sale = 1 WHERE uid IN (SELECT sku_uid FROM product_sku WHERE product_uid = 'prod1001');
UPDATE meta SET version = '2';
