-- Region database en_US patch, version 1 to 2 (served when the app has version 1): the 25" legging
-- goes on sale, and the crew tee gets a new colour with its SKUs.
UPDATE product SET sale_price_low = 690000, sale_price_high = 690000, on_sale = 1 WHERE uid = 'prod1001';
UPDATE sku SET sale_price = 690000, on_sale = 1 WHERE uid IN (SELECT sku_uid FROM product_sku WHERE product_uid = 'prod1001');
INSERT INTO product_color VALUES ('prod1003_4410', 'prod1003', 'Ocean Blue', 'ocean blue', '4410', '{stub}/images/product/prod1003_4410.png', 'OCBL', 4);
INSERT INTO product_color_image (uid, product_color_uid, url, display_order) VALUES ('prod1003_4410_1', 'prod1003_4410', '{stub}/images/product/prod1003_4410.png', 1);
INSERT INTO product_style_color (uid, product_style_uid, color_code, model_description) VALUES ('style1003_4410', 'style1003', '4410', 'Model is 5''9" and wears size 4');
INSERT INTO sku (uid, currency_symbol, currency_code, list_price, sale_price, on_sale, is_out_of_stock_online, hazmat, orphan)
    SELECT 'prod1003-4410-' || name_nocase, '$', 'USD', 580000, 390000, 1, 0, 0, 0 FROM product_size WHERE product_uid = 'prod1003';
INSERT INTO sku_online_inventory (uid, in_stock, timestamp, quantity, accuracy)
    SELECT 'prod1003-4410-' || name_nocase, 1, '2026-12-15T08:00:00Z', 25, NULL FROM product_size WHERE product_uid = 'prod1003';
INSERT INTO product_sku (product_uid, product_color_uid, product_size_uid, product_style_uid, product_style_color_uid, sku_uid, url, product_inseam_uid)
    SELECT 'prod1003', 'prod1003_4410', uid, 'style1003', 'style1003_4410', 'prod1003-4410-' || name_nocase, 'https://shop.veldevan.com/p/prod1003?color=4410&sz=' || name, NULL FROM product_size WHERE product_uid = 'prod1003';
UPDATE meta SET version = '2';
