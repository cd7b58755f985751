-- Region database en_US, version 1: seed of the mobile API stand-in (stubs/server/stubs/MobileApiStub.java),
-- served at v1/database/en_US. Tables and columns as the app's model reads them (model/*).
-- "{stub}" is replaced by the stand-in's base URL when it builds the file (images are served there).
-- Prices are in ten-thousandths (kernel Currency): 98.00 is 980000.
-- Statements end with ";" and a line break (the app's SqliteDB.executeScript splits there).

CREATE TABLE meta (version TEXT NOT NULL);
INSERT INTO meta (version) VALUES ('1');

-- Settings for this region (model.Config reads them before the app database's).
CREATE TABLE config (uid TEXT PRIMARY KEY NOT NULL, value TEXT);
INSERT INTO config (uid, value) VALUES ('address_autocomplete_enabled', 'false');
INSERT INTO config (uid, value) VALUES ('bopis_purchase_enabled', 'true');
CREATE TABLE config_zone (config_uid TEXT NOT NULL, zone_uid TEXT NOT NULL, value TEXT);

-----------------------------------------------------------------------------------------------
-- Catalogue
-----------------------------------------------------------------------------------------------

CREATE TABLE product_category (
    uid TEXT PRIMARY KEY NOT NULL,
    parent_uid TEXT DEFAULT NULL,
    name TEXT NOT NULL,
    name_nocase TEXT NOT NULL,
    unified_id TEXT,
    gender_uid TEXT,
    description TEXT,
    icon_url TEXT,
    carousel_image_url TEXT,
    suppress_count BOOLEAN DEFAULT 0,
    show_in_home_categories BOOLEAN DEFAULT 1,
    display_order INTEGER NOT NULL
);
INSERT INTO product_category VALUES ('women', NULL, 'Women', 'women', 'cat-women', 'female', 'Leggings, tops and jackets for women', '{stub}/images/category/women.png', '{stub}/images/category/women-carousel.png', 0, 1, 1);
INSERT INTO product_category VALUES ('men', NULL, 'Men', 'men', 'cat-men', 'male', 'Shorts and shirts for men', '{stub}/images/category/men.png', '{stub}/images/category/men-carousel.png', 0, 1, 2);
INSERT INTO product_category VALUES ('gift-cards', NULL, 'Gift Cards', 'gift cards', 'cat-gift-cards', 'all', 'Physical and e-gift cards', '{stub}/images/category/gift-cards.png', NULL, 1, 0, 3);
INSERT INTO product_category VALUES ('women-leggings', 'women', 'Leggings', 'leggings', 'cat-women-leggings', 'female', NULL, '{stub}/images/category/women-leggings.png', NULL, 0, 1, 1);
INSERT INTO product_category VALUES ('women-tops', 'women', 'Tops', 'tops', 'cat-women-tops', 'female', NULL, '{stub}/images/category/women-tops.png', NULL, 0, 1, 2);
INSERT INTO product_category VALUES ('women-jackets', 'women', 'Jackets', 'jackets', 'cat-women-jackets', 'female', NULL, '{stub}/images/category/women-jackets.png', NULL, 0, 1, 3);
INSERT INTO product_category VALUES ('men-shorts', 'men', 'Shorts', 'shorts', 'cat-men-shorts', 'male', NULL, '{stub}/images/category/men-shorts.png', NULL, 0, 1, 1);
INSERT INTO product_category VALUES ('men-shirts', 'men', 'Shirts', 'shirts', 'cat-men-shirts', 'male', NULL, '{stub}/images/category/men-shirts.png', NULL, 0, 1, 2);

-- Every category with itself (depth 0) and each ancestor (depth 1).
CREATE TABLE product_category_closure (parent_uid TEXT NOT NULL, child_uid TEXT NOT NULL, depth INTEGER NOT NULL);
INSERT INTO product_category_closure (parent_uid, child_uid, depth) SELECT uid, uid, 0 FROM product_category;
INSERT INTO product_category_closure (parent_uid, child_uid, depth) SELECT parent_uid, uid, 1 FROM product_category WHERE parent_uid IS NOT NULL;

CREATE TABLE product (
    uid TEXT PRIMARY KEY NOT NULL,
    name TEXT NOT NULL,
    name_nocase TEXT NOT NULL,
    description TEXT,
    unified_id TEXT,
    unified_category_id TEXT,
    product_type TEXT DEFAULT NULL,
    currency_code TEXT,
    currency_symbol TEXT,
    list_price_low INTEGER,
    list_price_high INTEGER,
    sale_price_low INTEGER,
    sale_price_high INTEGER,
    on_sale BOOLEAN DEFAULT 0,
    non_returnable BOOLEAN DEFAULT 0,
    review_uid TEXT,
    review_count INTEGER DEFAULT 0,
    review_average_rating REAL,
    review_max_rating INTEGER,
    inseam_name TEXT,
    is_inseam BOOLEAN DEFAULT 0,
    display_order INTEGER NOT NULL
);
INSERT INTO product VALUES ('prod1001', 'Studio High-Rise Legging 25"', 'studio high-rise legging 25"', 'A buttery-soft legging for yoga and rest days, with a hidden waistband pocket.', 'prod1001', 'cat-women-leggings', NULL, 'USD', '$', 980000, 980000, NULL, NULL, 0, 0, 'prod1001', 124, 4.6, 5, '25"', 1, 1);
INSERT INTO product VALUES ('prod1002', 'Studio High-Rise Legging 28"', 'studio high-rise legging 28"', 'The same legging at full length.', 'prod1002', 'cat-women-leggings', NULL, 'USD', '$', 1080000, 1080000, NULL, NULL, 0, 0, 'prod1002', 87, 4.5, 5, '28"', 1, 2);
INSERT INTO product VALUES ('prod1003', 'Everyday Crew Tee', 'everyday crew tee', 'A light, breathable tee that goes from the studio to the street.', 'prod1003', 'cat-women-tops', NULL, 'USD', '$', 580000, 580000, 390000, 390000, 1, 0, 'prod1003', 56, 4.2, 5, NULL, 0, 3);
INSERT INTO product VALUES ('prod1004', 'Trail Packable Jacket', 'trail packable jacket', 'A water-repellent shell that packs into its own pocket.', 'prod1004', 'cat-women-jackets', NULL, 'USD', '$', 1480000, 1480000, NULL, NULL, 0, 0, 'prod1004', 31, 4.8, 5, NULL, 0, 4);
INSERT INTO product VALUES ('prod2001', 'Run Lined Short 7"', 'run lined short 7"', 'A lined running short with a zip pocket for keys.', 'prod2001', 'cat-men-shorts', NULL, 'USD', '$', 680000, 680000, NULL, NULL, 0, 0, 'prod2001', 210, 4.7, 5, NULL, 0, 5);
INSERT INTO product VALUES ('prod2002', 'Commute Button-Down Shirt', 'commute button-down shirt', 'A wrinkle-resistant shirt for the ride to work.', 'prod2002', 'cat-men-shirts', NULL, 'USD', '$', 1180000, 1180000, NULL, NULL, 0, 0, 'prod2002', 18, 4.1, 5, NULL, 0, 6);
INSERT INTO product VALUES ('prod2003', 'Everyday Pocket Tee', 'everyday pocket tee', 'A soft cotton-blend tee with a chest pocket.', 'prod2003', 'cat-men-shirts', NULL, 'USD', '$', 480000, 480000, 290000, 290000, 1, 0, 'prod2003', 44, 4.3, 5, NULL, 0, 7);
INSERT INTO product VALUES ('prod9001', 'Gift Card', 'gift card', 'A physical gift card, mailed to you or to them.', 'prod9001', 'cat-gift-cards', 'gift_card', 'USD', '$', 250000, 1000000, NULL, NULL, 0, 1, NULL, 0, NULL, NULL, NULL, 0, 8);
INSERT INTO product VALUES ('prod9002', 'E-Gift Card', 'e-gift card', 'A gift card sent by email.', 'prod9002', 'cat-gift-cards', 'gift_card', 'USD', '$', 250000, 1000000, NULL, NULL, 0, 1, NULL, 0, NULL, NULL, NULL, 0, 9);
-- Ankle socks, in no category: enough for a search ("sock") to run past the search service's page of 20.
INSERT INTO product VALUES ('prod3001', 'Ankle Sock 01', 'ankle sock 01', 'A cushioned ankle sock.', 'prod3001', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 10);
INSERT INTO product VALUES ('prod3002', 'Ankle Sock 02', 'ankle sock 02', 'A cushioned ankle sock.', 'prod3002', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 11);
INSERT INTO product VALUES ('prod3003', 'Ankle Sock 03', 'ankle sock 03', 'A cushioned ankle sock.', 'prod3003', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 12);
INSERT INTO product VALUES ('prod3004', 'Ankle Sock 04', 'ankle sock 04', 'A cushioned ankle sock.', 'prod3004', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 13);
INSERT INTO product VALUES ('prod3005', 'Ankle Sock 05', 'ankle sock 05', 'A cushioned ankle sock.', 'prod3005', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 14);
INSERT INTO product VALUES ('prod3006', 'Ankle Sock 06', 'ankle sock 06', 'A cushioned ankle sock.', 'prod3006', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 15);
INSERT INTO product VALUES ('prod3007', 'Ankle Sock 07', 'ankle sock 07', 'A cushioned ankle sock.', 'prod3007', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 16);
INSERT INTO product VALUES ('prod3008', 'Ankle Sock 08', 'ankle sock 08', 'A cushioned ankle sock.', 'prod3008', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 17);
INSERT INTO product VALUES ('prod3009', 'Ankle Sock 09', 'ankle sock 09', 'A cushioned ankle sock.', 'prod3009', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 18);
INSERT INTO product VALUES ('prod3010', 'Ankle Sock 10', 'ankle sock 10', 'A cushioned ankle sock.', 'prod3010', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 19);
INSERT INTO product VALUES ('prod3011', 'Ankle Sock 11', 'ankle sock 11', 'A cushioned ankle sock.', 'prod3011', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 20);
INSERT INTO product VALUES ('prod3012', 'Ankle Sock 12', 'ankle sock 12', 'A cushioned ankle sock.', 'prod3012', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 21);
INSERT INTO product VALUES ('prod3013', 'Ankle Sock 13', 'ankle sock 13', 'A cushioned ankle sock.', 'prod3013', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 22);
INSERT INTO product VALUES ('prod3014', 'Ankle Sock 14', 'ankle sock 14', 'A cushioned ankle sock.', 'prod3014', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 23);
INSERT INTO product VALUES ('prod3015', 'Ankle Sock 15', 'ankle sock 15', 'A cushioned ankle sock.', 'prod3015', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 24);
INSERT INTO product VALUES ('prod3016', 'Ankle Sock 16', 'ankle sock 16', 'A cushioned ankle sock.', 'prod3016', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 25);
INSERT INTO product VALUES ('prod3017', 'Ankle Sock 17', 'ankle sock 17', 'A cushioned ankle sock.', 'prod3017', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 26);
INSERT INTO product VALUES ('prod3018', 'Ankle Sock 18', 'ankle sock 18', 'A cushioned ankle sock.', 'prod3018', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 27);
INSERT INTO product VALUES ('prod3019', 'Ankle Sock 19', 'ankle sock 19', 'A cushioned ankle sock.', 'prod3019', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 28);
INSERT INTO product VALUES ('prod3020', 'Ankle Sock 20', 'ankle sock 20', 'A cushioned ankle sock.', 'prod3020', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 29);
INSERT INTO product VALUES ('prod3021', 'Ankle Sock 21', 'ankle sock 21', 'A cushioned ankle sock.', 'prod3021', NULL, NULL, 'USD', '$', 180000, 180000, NULL, NULL, 0, 0, NULL, 0, NULL, NULL, NULL, 0, 30);

CREATE TABLE product_product_category_link (product_uid TEXT NOT NULL, product_category_uid TEXT NOT NULL, display_order INTEGER NOT NULL DEFAULT 0);
INSERT INTO product_product_category_link VALUES ('prod1001', 'women-leggings', 1);
INSERT INTO product_product_category_link VALUES ('prod1002', 'women-leggings', 2);
INSERT INTO product_product_category_link VALUES ('prod1003', 'women-tops', 1);
INSERT INTO product_product_category_link VALUES ('prod1004', 'women-jackets', 1);
INSERT INTO product_product_category_link VALUES ('prod2001', 'men-shorts', 1);
INSERT INTO product_product_category_link VALUES ('prod2002', 'men-shirts', 1);
INSERT INTO product_product_category_link VALUES ('prod2003', 'men-shirts', 2);
INSERT INTO product_product_category_link VALUES ('prod9001', 'gift-cards', 1);
INSERT INTO product_product_category_link VALUES ('prod9002', 'gift-cards', 2);

CREATE TABLE product_color (
    uid TEXT PRIMARY KEY NOT NULL,
    product_uid TEXT NOT NULL REFERENCES product(uid),
    name TEXT,
    name_nocase TEXT,
    color_code TEXT,
    image_url TEXT,
    abbreviation TEXT DEFAULT NULL,
    display_order INTEGER NOT NULL
);
INSERT INTO product_color VALUES ('prod1001_0001', 'prod1001', 'Black', 'black', '0001', '{stub}/images/product/prod1001_0001.png', 'BLK', 1);
INSERT INTO product_color VALUES ('prod1001_3138', 'prod1001', 'True Navy', 'true navy', '3138', '{stub}/images/product/prod1001_3138.png', 'TNVY', 2);
INSERT INTO product_color VALUES ('prod1001_5520', 'prod1001', 'Sage', 'sage', '5520', '{stub}/images/product/prod1001_5520.png', 'SAGE', 3);
INSERT INTO product_color VALUES ('prod1002_0001', 'prod1002', 'Black', 'black', '0001', '{stub}/images/product/prod1002_0001.png', 'BLK', 1);
INSERT INTO product_color VALUES ('prod1002_0410', 'prod1002', 'Heathered Grey', 'heathered grey', '0410', '{stub}/images/product/prod1002_0410.png', 'HGRY', 2);
INSERT INTO product_color VALUES ('prod1003_0002', 'prod1003', 'White', 'white', '0002', '{stub}/images/product/prod1003_0002.png', 'WHT', 1);
INSERT INTO product_color VALUES ('prod1003_0001', 'prod1003', 'Black', 'black', '0001', '{stub}/images/product/prod1003_0001.png', 'BLK', 2);
INSERT INTO product_color VALUES ('prod1003_7041', 'prod1003', 'Dusty Rose', 'dusty rose', '7041', '{stub}/images/product/prod1003_7041.png', 'DRSE', 3);
INSERT INTO product_color VALUES ('prod1004_0001', 'prod1004', 'Black', 'black', '0001', '{stub}/images/product/prod1004_0001.png', 'BLK', 1);
INSERT INTO product_color VALUES ('prod1004_6230', 'prod1004', 'Olive', 'olive', '6230', '{stub}/images/product/prod1004_6230.png', 'OLV', 2);
INSERT INTO product_color VALUES ('prod2001_0001', 'prod2001', 'Black', 'black', '0001', '{stub}/images/product/prod2001_0001.png', 'BLK', 1);
INSERT INTO product_color VALUES ('prod2001_3138', 'prod2001', 'True Navy', 'true navy', '3138', '{stub}/images/product/prod2001_3138.png', 'TNVY', 2);
INSERT INTO product_color VALUES ('prod2001_0510', 'prod2001', 'Graphite', 'graphite', '0510', '{stub}/images/product/prod2001_0510.png', 'GRPH', 3);
INSERT INTO product_color VALUES ('prod2002_0002', 'prod2002', 'White', 'white', '0002', '{stub}/images/product/prod2002_0002.png', 'WHT', 1);
INSERT INTO product_color VALUES ('prod2002_3300', 'prod2002', 'Oxford Blue', 'oxford blue', '3300', '{stub}/images/product/prod2002_3300.png', 'OXBL', 2);
INSERT INTO product_color VALUES ('prod2003_0410', 'prod2003', 'Heathered Grey', 'heathered grey', '0410', '{stub}/images/product/prod2003_0410.png', 'HGRY', 1);
INSERT INTO product_color VALUES ('prod2003_0001', 'prod2003', 'Black', 'black', '0001', '{stub}/images/product/prod2003_0001.png', 'BLK', 2);
INSERT INTO product_color VALUES ('prod9001_0000', 'prod9001', 'Gift Card', 'gift card', '0000', '{stub}/images/product/prod9001_0000.png', NULL, 1);
INSERT INTO product_color VALUES ('prod9002_0000', 'prod9002', 'E-Gift Card', 'e-gift card', '0000', '{stub}/images/product/prod9002_0000.png', NULL, 1);
INSERT INTO product_color (uid, product_uid, name, name_nocase, color_code, image_url, abbreviation, display_order) SELECT uid || '_0001', uid, 'Black', 'black', '0001', '{stub}/images/product/' || uid || '_0001.png', 'BLK', 1 FROM product WHERE uid LIKE 'prod30%';

-- Two images per colour: the colour's own and a back view.
CREATE TABLE product_color_image (uid TEXT PRIMARY KEY NOT NULL, product_color_uid TEXT NOT NULL REFERENCES product_color(uid), url TEXT NOT NULL, display_order INTEGER NOT NULL);
INSERT INTO product_color_image (uid, product_color_uid, url, display_order) SELECT uid || '_1', uid, image_url, 1 FROM product_color;
INSERT INTO product_color_image (uid, product_color_uid, url, display_order) SELECT uid || '_2', uid, REPLACE(image_url, '.png', '_back.png'), 2 FROM product_color WHERE product_uid NOT IN ('prod9001', 'prod9002');

CREATE TABLE product_color_video (product_color_uid TEXT NOT NULL REFERENCES product_color(uid), url TEXT NOT NULL, display_order INTEGER NOT NULL);
INSERT INTO product_color_video VALUES ('prod1001_0001', '{stub}/videos/prod1001_0001.mp4', 1);

CREATE TABLE product_size (uid TEXT PRIMARY KEY NOT NULL, product_uid TEXT NOT NULL REFERENCES product(uid), name TEXT, name_nocase TEXT, name_split TEXT, display_order INTEGER NOT NULL);
INSERT INTO product_size VALUES ('prod1001_2', 'prod1001', '2', '2', NULL, 1);
INSERT INTO product_size VALUES ('prod1001_4', 'prod1001', '4', '4', NULL, 2);
INSERT INTO product_size VALUES ('prod1001_6', 'prod1001', '6', '6', NULL, 3);
INSERT INTO product_size VALUES ('prod1001_8', 'prod1001', '8', '8', NULL, 4);
INSERT INTO product_size VALUES ('prod1001_10', 'prod1001', '10', '10', NULL, 5);
INSERT INTO product_size VALUES ('prod1002_2', 'prod1002', '2', '2', NULL, 1);
INSERT INTO product_size VALUES ('prod1002_4', 'prod1002', '4', '4', NULL, 2);
INSERT INTO product_size VALUES ('prod1002_6', 'prod1002', '6', '6', NULL, 3);
INSERT INTO product_size VALUES ('prod1002_8', 'prod1002', '8', '8', NULL, 4);
INSERT INTO product_size VALUES ('prod1002_10', 'prod1002', '10', '10', NULL, 5);
INSERT INTO product_size VALUES ('prod1003_2', 'prod1003', '2', '2', NULL, 1);
INSERT INTO product_size VALUES ('prod1003_4', 'prod1003', '4', '4', NULL, 2);
INSERT INTO product_size VALUES ('prod1003_6', 'prod1003', '6', '6', NULL, 3);
INSERT INTO product_size VALUES ('prod1003_8', 'prod1003', '8', '8', NULL, 4);
INSERT INTO product_size VALUES ('prod1004_4', 'prod1004', '4', '4', NULL, 1);
INSERT INTO product_size VALUES ('prod1004_6', 'prod1004', '6', '6', NULL, 2);
INSERT INTO product_size VALUES ('prod1004_8', 'prod1004', '8', '8', NULL, 3);
INSERT INTO product_size VALUES ('prod2001_S', 'prod2001', 'S', 's', NULL, 1);
INSERT INTO product_size VALUES ('prod2001_M', 'prod2001', 'M', 'm', NULL, 2);
INSERT INTO product_size VALUES ('prod2001_L', 'prod2001', 'L', 'l', NULL, 3);
INSERT INTO product_size VALUES ('prod2001_XL', 'prod2001', 'XL', 'xl', NULL, 4);
INSERT INTO product_size VALUES ('prod2002_S', 'prod2002', 'S', 's', NULL, 1);
INSERT INTO product_size VALUES ('prod2002_M', 'prod2002', 'M', 'm', NULL, 2);
INSERT INTO product_size VALUES ('prod2002_L', 'prod2002', 'L', 'l', NULL, 3);
INSERT INTO product_size VALUES ('prod2003_S', 'prod2003', 'S', 's', NULL, 1);
INSERT INTO product_size VALUES ('prod2003_M', 'prod2003', 'M', 'm', NULL, 2);
INSERT INTO product_size VALUES ('prod2003_L', 'prod2003', 'L', 'l', NULL, 3);
INSERT INTO product_size VALUES ('prod9001_25', 'prod9001', '$25', '$25', NULL, 1);
INSERT INTO product_size VALUES ('prod9001_50', 'prod9001', '$50', '$50', NULL, 2);
INSERT INTO product_size VALUES ('prod9001_100', 'prod9001', '$100', '$100', NULL, 3);
INSERT INTO product_size VALUES ('prod9002_25', 'prod9002', '$25', '$25', NULL, 1);
INSERT INTO product_size VALUES ('prod9002_50', 'prod9002', '$50', '$50', NULL, 2);
INSERT INTO product_size VALUES ('prod9002_100', 'prod9002', '$100', '$100', NULL, 3);
INSERT INTO product_size (uid, product_uid, name, name_nocase, name_split, display_order) SELECT uid || '_M', uid, 'M', 'm', NULL, 1 FROM product WHERE uid LIKE 'prod30%';

-- The two legging lengths are inseams of one another.
CREATE TABLE product_inseam (uid TEXT PRIMARY KEY NOT NULL, product_uid TEXT NOT NULL REFERENCES product(uid), name TEXT, name_nocase TEXT, inseam_product_uid TEXT NOT NULL, display_order INTEGER NOT NULL);
INSERT INTO product_inseam VALUES ('prod1001_25', 'prod1001', '25"', '25"', 'prod1001', 1);
INSERT INTO product_inseam VALUES ('prod1001_28', 'prod1001', '28"', '28"', 'prod1002', 2);
INSERT INTO product_inseam VALUES ('prod1002_25', 'prod1002', '25"', '25"', 'prod1001', 1);
INSERT INTO product_inseam VALUES ('prod1002_28', 'prod1002', '28"', '28"', 'prod1002', 2);

CREATE TABLE product_style (uid TEXT PRIMARY KEY NOT NULL, wwmt TEXT, wwmt_image_url TEXT DEFAULT NULL, fabric_pill_text TEXT DEFAULT NULL, product_tier TEXT DEFAULT NULL);
INSERT INTO product_style VALUES ('style1001', 'Designed for yoga', '{stub}/images/wwmt/yoga.png', 'Nulu fabric', NULL);
INSERT INTO product_style VALUES ('style1002', 'Designed for yoga', '{stub}/images/wwmt/yoga.png', 'Nulu fabric', NULL);
INSERT INTO product_style VALUES ('style1003', 'Designed for training', '{stub}/images/wwmt/train.png', NULL, NULL);
INSERT INTO product_style VALUES ('style1004', 'Designed for hiking', '{stub}/images/wwmt/hike.png', NULL, NULL);
INSERT INTO product_style VALUES ('style2001', 'Designed for running', '{stub}/images/wwmt/run.png', NULL, NULL);
INSERT INTO product_style VALUES ('style2002', 'Designed for commuting', '{stub}/images/wwmt/commute.png', NULL, NULL);
INSERT INTO product_style VALUES ('style2003', 'Designed for casual', NULL, NULL, NULL);
INSERT INTO product_style VALUES ('style9001', NULL, NULL, NULL, NULL);
INSERT INTO product_style VALUES ('style9002', NULL, NULL, NULL, NULL);
INSERT INTO product_style (uid, wwmt, wwmt_image_url, fabric_pill_text, product_tier) SELECT 'style' || SUBSTR(uid, 5), NULL, NULL, NULL, NULL FROM product WHERE uid LIKE 'prod30%';

CREATE TABLE product_style_color (uid TEXT PRIMARY KEY NOT NULL, product_style_uid TEXT NOT NULL REFERENCES product_style(uid), color_code TEXT NOT NULL, model_description TEXT);
INSERT INTO product_style_color (uid, product_style_uid, color_code, model_description) SELECT 'style' || SUBSTR(product_uid, 5) || '_' || color_code, 'style' || SUBSTR(product_uid, 5), color_code, CASE WHEN product_uid LIKE 'prod1%' THEN 'Model is 5''9" and wears size 4' WHEN product_uid LIKE 'prod2%' THEN 'Model is 6''1" and wears size M' END FROM product_color;

-- SKUs: every colour in every size of its product.
CREATE TABLE sku (
    uid TEXT PRIMARY KEY NOT NULL,
    currency_symbol TEXT,
    currency_code TEXT,
    list_price INTEGER,
    sale_price INTEGER,
    on_sale BOOLEAN DEFAULT 0,
    is_out_of_stock_online BOOLEAN DEFAULT 0,
    hazmat BOOLEAN DEFAULT 0,
    orphan BOOLEAN DEFAULT 0
);
INSERT INTO sku (uid, currency_symbol, currency_code, list_price, sale_price, on_sale, is_out_of_stock_online, hazmat, orphan)
    SELECT REPLACE(pc.uid, '_', '-') || '-' || ps.name_nocase, p.currency_symbol, p.currency_code, p.list_price_low, p.sale_price_low, p.on_sale, 0, 0, 0
    FROM product_color AS pc JOIN product_size AS ps ON ps.product_uid = pc.product_uid JOIN product AS p ON p.uid = pc.product_uid
    WHERE p.product_type IS NULL;
INSERT INTO sku (uid, currency_symbol, currency_code, list_price, sale_price, on_sale, is_out_of_stock_online, hazmat, orphan)
    SELECT REPLACE(pc.uid, '_', '-') || '-' || SUBSTR(ps.name, 2), p.currency_symbol, p.currency_code, CAST(SUBSTR(ps.name, 2) AS INTEGER) * 10000, NULL, 0, 0, 0, 0
    FROM product_color AS pc JOIN product_size AS ps ON ps.product_uid = pc.product_uid JOIN product AS p ON p.uid = pc.product_uid
    WHERE p.product_type = 'gift_card';
UPDATE sku SET is_out_of_stock_online = 1 WHERE uid IN ('prod1001-5520-10', 'prod1003-7041-2', 'prod2001-0510-xl', 'prod1004-6230-4');

-- Online stock per SKU (read beside sku.is_out_of_stock_online).
CREATE TABLE sku_online_inventory (uid TEXT PRIMARY KEY, in_stock BOOLEAN DEFAULT 0, timestamp TIME NOT NULL, quantity INTEGER DEFAULT 0, accuracy INTEGER DEFAULT NULL);
INSERT INTO sku_online_inventory (uid, in_stock, timestamp, quantity, accuracy) SELECT uid, 1 - is_out_of_stock_online, '2026-12-14T08:00:00Z', CASE WHEN is_out_of_stock_online THEN 0 ELSE 25 END, NULL FROM sku;

CREATE TABLE product_sku (
    product_uid TEXT NOT NULL REFERENCES product(uid),
    product_color_uid TEXT NOT NULL REFERENCES product_color(uid),
    product_size_uid TEXT NOT NULL REFERENCES product_size(uid),
    product_style_uid TEXT,
    product_style_color_uid TEXT,
    sku_uid TEXT NOT NULL REFERENCES sku(uid),
    url TEXT NOT NULL,
    product_inseam_uid TEXT DEFAULT NULL,
    PRIMARY KEY (product_uid, sku_uid)
);
INSERT INTO product_sku (product_uid, product_color_uid, product_size_uid, product_style_uid, product_style_color_uid, sku_uid, url, product_inseam_uid)
    SELECT pc.product_uid, pc.uid, ps.uid, 'style' || SUBSTR(pc.product_uid, 5), 'style' || SUBSTR(pc.product_uid, 5) || '_' || pc.color_code,
        REPLACE(pc.uid, '_', '-') || '-' || CASE WHEN p.product_type = 'gift_card' THEN SUBSTR(ps.name, 2) ELSE ps.name_nocase END,
        'https://shop.veldevan.com/p/' || pc.product_uid || '?color=' || pc.color_code || '&sz=' || ps.name,
        CASE pc.product_uid WHEN 'prod1001' THEN 'prod1001_25' WHEN 'prod1002' THEN 'prod1002_28' END
    FROM product_color AS pc JOIN product_size AS ps ON ps.product_uid = pc.product_uid JOIN product AS p ON p.uid = pc.product_uid;

-- Filters offered on category lists (ProductCategoryFilterType: bra_support, category, feature, size).
CREATE TABLE product_category_filter (uid TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, type TEXT NOT NULL, display_order INTEGER DEFAULT 0);
INSERT INTO product_category_filter VALUES ('filter-category', 'Category', 'category', 1);
INSERT INTO product_category_filter VALUES ('filter-size', 'Size', 'size', 2);
INSERT INTO product_category_filter VALUES ('filter-feature', 'Feature', 'feature', 3);
CREATE TABLE product_category_filter_value (value_uid TEXT NOT NULL, product_category_filter_uid TEXT NOT NULL, name TEXT NOT NULL, image_url TEXT, display_order INTEGER NOT NULL);
INSERT INTO product_category_filter_value VALUES ('women-leggings', 'filter-category', 'Leggings', NULL, 1);
INSERT INTO product_category_filter_value VALUES ('women-tops', 'filter-category', 'Tops', NULL, 2);
INSERT INTO product_category_filter_value VALUES ('women-jackets', 'filter-category', 'Jackets', NULL, 3);
INSERT INTO product_category_filter_value VALUES ('men-shorts', 'filter-category', 'Shorts', NULL, 4);
INSERT INTO product_category_filter_value VALUES ('men-shirts', 'filter-category', 'Shirts', NULL, 5);
INSERT INTO product_category_filter_value VALUES ('2', 'filter-size', '2', NULL, 1);
INSERT INTO product_category_filter_value VALUES ('4', 'filter-size', '4', NULL, 2);
INSERT INTO product_category_filter_value VALUES ('6', 'filter-size', '6', NULL, 3);
INSERT INTO product_category_filter_value VALUES ('8', 'filter-size', '8', NULL, 4);
INSERT INTO product_category_filter_value VALUES ('10', 'filter-size', '10', NULL, 5);
INSERT INTO product_category_filter_value VALUES ('s', 'filter-size', 'S', NULL, 6);
INSERT INTO product_category_filter_value VALUES ('m', 'filter-size', 'M', NULL, 7);
INSERT INTO product_category_filter_value VALUES ('l', 'filter-size', 'L', NULL, 8);
INSERT INTO product_category_filter_value VALUES ('xl', 'filter-size', 'XL', NULL, 9);
INSERT INTO product_category_filter_value VALUES ('pockets', 'filter-feature', 'Pockets', NULL, 1);
INSERT INTO product_category_filter_value VALUES ('lined', 'filter-feature', 'Lined', NULL, 2);
CREATE TABLE product_category_product_category_filter_link (product_category_uid TEXT NOT NULL, product_category_filter_uid TEXT NOT NULL, display_order INTEGER DEFAULT 0);
INSERT INTO product_category_product_category_filter_link VALUES ('women', 'filter-category', 1);
INSERT INTO product_category_product_category_filter_link VALUES ('women', 'filter-size', 2);
INSERT INTO product_category_product_category_filter_link VALUES ('women', 'filter-feature', 3);
INSERT INTO product_category_product_category_filter_link VALUES ('men', 'filter-category', 1);
INSERT INTO product_category_product_category_filter_link VALUES ('men', 'filter-size', 2);
INSERT INTO product_category_product_category_filter_link VALUES ('men', 'filter-feature', 3);
INSERT INTO product_category_product_category_filter_link VALUES ('women-leggings', 'filter-size', 1);
INSERT INTO product_category_product_category_filter_link VALUES ('women-tops', 'filter-size', 1);
INSERT INTO product_category_product_category_filter_link VALUES ('men-shorts', 'filter-size', 1);
INSERT INTO product_category_product_category_filter_link VALUES ('men-shirts', 'filter-size', 1);

CREATE TABLE product_bra_support (product_uid TEXT NOT NULL, name TEXT, name_nocase TEXT);

CREATE TABLE product_feature (uid TEXT PRIMARY KEY NOT NULL, name TEXT, name_nocase TEXT, description TEXT);
INSERT INTO product_feature VALUES ('pockets', 'Pockets', 'pockets', 'Hidden waistband pocket for a card or key.');
INSERT INTO product_feature VALUES ('lined', 'Lined', 'lined', 'Built-in liner for coverage.');
INSERT INTO product_feature VALUES ('packable', 'Packable', 'packable', 'Packs into its own pocket.');
CREATE TABLE product_style_product_feature (product_style_uid TEXT NOT NULL, product_feature_uid TEXT NOT NULL, display_order INTEGER, PRIMARY KEY (product_style_uid, product_feature_uid));
INSERT INTO product_style_product_feature VALUES ('style1001', 'pockets', 1);
INSERT INTO product_style_product_feature VALUES ('style1002', 'pockets', 1);
INSERT INTO product_style_product_feature VALUES ('style1004', 'packable', 1);
INSERT INTO product_style_product_feature VALUES ('style2001', 'lined', 1);
INSERT INTO product_style_product_feature VALUES ('style2001', 'pockets', 2);

CREATE TABLE product_fabric (uid TEXT PRIMARY KEY NOT NULL, name TEXT, name_nocase TEXT, description TEXT);
INSERT INTO product_fabric VALUES ('nulu', 'Nulu', 'nulu', 'Buttery-soft, weightless feel.');
INSERT INTO product_fabric VALUES ('swift', 'Swift', 'swift', 'Lightweight, four-way stretch and water-repellent.');
CREATE TABLE product_fabric_purpose (uid TEXT PRIMARY KEY NOT NULL, description TEXT);
INSERT INTO product_fabric_purpose VALUES ('sweat-wicking', 'Sweat-wicking');
INSERT INTO product_fabric_purpose VALUES ('four-way-stretch', 'Four-way stretch');
CREATE TABLE product_fabric_product_fabric_purpose (product_fabric_uid TEXT NOT NULL, product_fabric_purpose_uid TEXT NOT NULL, display_order INTEGER, PRIMARY KEY (product_fabric_uid, product_fabric_purpose_uid));
INSERT INTO product_fabric_product_fabric_purpose VALUES ('nulu', 'four-way-stretch', 1);
INSERT INTO product_fabric_product_fabric_purpose VALUES ('swift', 'sweat-wicking', 1);
CREATE TABLE product_style_product_fabric (product_style_uid TEXT NOT NULL, product_fabric_uid TEXT NOT NULL, display_order INTEGER, PRIMARY KEY (product_style_uid, product_fabric_uid));
INSERT INTO product_style_product_fabric VALUES ('style1001', 'nulu', 1);
INSERT INTO product_style_product_fabric VALUES ('style1002', 'nulu', 1);
INSERT INTO product_style_product_fabric VALUES ('style1004', 'swift', 1);
INSERT INTO product_style_product_fabric VALUES ('style2001', 'swift', 1);

CREATE TABLE product_care (uid TEXT PRIMARY KEY NOT NULL, icon_image_url TEXT, description TEXT, display_order INTEGER DEFAULT 0);
INSERT INTO product_care VALUES ('wash-cold', '{stub}/images/care/wash-cold.png', 'Machine wash cold', 1);
INSERT INTO product_care VALUES ('no-bleach', '{stub}/images/care/no-bleach.png', 'Do not bleach', 2);
INSERT INTO product_care VALUES ('tumble-dry-low', '{stub}/images/care/tumble-dry-low.png', 'Tumble dry low', 3);
CREATE TABLE product_style_color_product_care (product_style_color_uid TEXT NOT NULL, product_care_uid TEXT NOT NULL, display_order INTEGER, PRIMARY KEY (product_style_color_uid, product_care_uid));
INSERT INTO product_style_color_product_care (product_style_color_uid, product_care_uid, display_order) SELECT psc.uid, pc.uid, pc.display_order FROM product_style_color AS psc, product_care AS pc WHERE psc.product_style_uid NOT IN ('style9001', 'style9002');

CREATE TABLE product_material (uid TEXT PRIMARY KEY NOT NULL, description TEXT);
INSERT INTO product_material VALUES ('body-nylon-81', 'Body: 81% Nylon, 19% Lycra elastane');
INSERT INTO product_material VALUES ('body-cotton-60', 'Body: 60% Cotton, 40% Polyester');
CREATE TABLE product_style_color_product_material (product_style_color_uid TEXT NOT NULL, product_material_uid TEXT NOT NULL, display_order INTEGER);
INSERT INTO product_style_color_product_material (product_style_color_uid, product_material_uid, display_order) SELECT uid, CASE WHEN product_style_uid IN ('style1003', 'style2003') THEN 'body-cotton-60' ELSE 'body-nylon-81' END, 1 FROM product_style_color WHERE product_style_uid NOT IN ('style9001', 'style9002');

CREATE TABLE product_style_color_fabric_content (uid TEXT PRIMARY KEY, product_style_color_uid TEXT DEFAULT NULL, details TEXT DEFAULT NULL, display_order INTEGER NOT NULL);
INSERT INTO product_style_color_fabric_content (uid, product_style_color_uid, details, display_order) SELECT uid || '_fc', uid, 'Body: 81% Nylon, 19% Lycra elastane', 1 FROM product_style_color WHERE product_style_uid IN ('style1001', 'style1002');

-- "What we made this for" attributes (WwmtAttributeFragment): type is designed_for, fabric, fit or feature.
CREATE TABLE product_wwmt (uid TEXT PRIMARY KEY, type TEXT DEFAULT NULL, title TEXT DEFAULT NULL, name TEXT, name_nocase TEXT, description TEXT, icon_image_url TEXT DEFAULT NULL);
INSERT INTO product_wwmt VALUES ('wwmt-yoga', 'designed_for', 'Designed for', 'Yoga', 'yoga', 'Made for flowing through poses.', '{stub}/images/wwmt/yoga.png');
INSERT INTO product_wwmt VALUES ('wwmt-run', 'designed_for', 'Designed for', 'Running', 'running', 'Made for miles.', '{stub}/images/wwmt/run.png');
INSERT INTO product_wwmt VALUES ('wwmt-nulu', 'fabric', 'Fabric', 'Nulu', 'nulu', 'Buttery-soft, weightless feel.', '{stub}/images/wwmt/nulu.png');
INSERT INTO product_wwmt VALUES ('wwmt-high-rise', 'fit', 'Fit', 'High-rise', 'high-rise', 'Sits high on the waist.', '{stub}/images/wwmt/fit.png');
CREATE TABLE product_style_product_wwmt_link (product_style_uid TEXT NOT NULL, product_wwmt_uid TEXT NOT NULL, display_order INTEGER NOT NULL, PRIMARY KEY (product_style_uid, product_wwmt_uid));
INSERT INTO product_style_product_wwmt_link VALUES ('style1001', 'wwmt-yoga', 1);
INSERT INTO product_style_product_wwmt_link VALUES ('style1001', 'wwmt-nulu', 2);
INSERT INTO product_style_product_wwmt_link VALUES ('style1001', 'wwmt-high-rise', 3);
INSERT INTO product_style_product_wwmt_link VALUES ('style1002', 'wwmt-yoga', 1);
INSERT INTO product_style_product_wwmt_link VALUES ('style1002', 'wwmt-nulu', 2);
INSERT INTO product_style_product_wwmt_link VALUES ('style2001', 'wwmt-run', 1);
CREATE TABLE product_wwmt_detail (uid TEXT PRIMARY KEY, product_wwmt_uid TEXT DEFAULT NULL, description TEXT DEFAULT NULL, display_order INTEGER NOT NULL);
INSERT INTO product_wwmt_detail VALUES ('wwmt-nulu-1', 'wwmt-nulu', 'Four-way stretch', 1);
INSERT INTO product_wwmt_detail VALUES ('wwmt-nulu-2', 'wwmt-nulu', 'Sweat-wicking', 2);
INSERT INTO product_wwmt_detail VALUES ('wwmt-high-rise-1', 'wwmt-high-rise', 'Hugs your body', 1);
CREATE TABLE product_wwmt_media (uid TEXT PRIMARY KEY, product_wwmt_uid TEXT DEFAULT NULL, media_URL TEXT DEFAULT NULL, media_copy TEXT DEFAULT NULL, poster_image_url TEXT DEFAULT NULL, image_alt_text TEXT DEFAULT NULL, display_order INTEGER DEFAULT NULL, is_media_video BOOLEAN DEFAULT 0);
INSERT INTO product_wwmt_media VALUES ('wwmt-nulu-media', 'wwmt-nulu', '{stub}/images/wwmt/nulu-detail.png', 'Feels like nothing at all', NULL, 'Close-up of the fabric', 1, 0);
INSERT INTO product_wwmt_media VALUES ('wwmt-nulu-video', 'wwmt-nulu', '{stub}/videos/nulu.mp4', 'Nulu in motion', '{stub}/images/wwmt/nulu-poster.png', 'A stretch in Nulu', 2, 1);

-- Product assortments (lists from the search and assortment APIs) are kept in the local database;
-- the region database has the same tables, empty, since the model reads both together.
CREATE TABLE product_assortment (uid TEXT PRIMARY KEY, fusion_uid TEXT, cid TEXT DEFAULT NULL, name TEXT, timestamp DATE NOT NULL, item_count INTEGER DEFAULT NULL, unfiltered_product_assortment_uid TEXT DEFAULT NULL, origin TEXT DEFAULT NULL, next_page_url TEXT DEFAULT NULL, expiration_date TIME DEFAULT NULL, product_category_unified_id TEXT DEFAULT NULL);
CREATE TABLE product_assortment_product (uid TEXT PRIMARY KEY, product_assortment_uid TEXT NOT NULL, product_uid TEXT NOT NULL, display_order NUMBER NOT NULL);
CREATE TABLE product_assortment_product_color (uid TEXT PRIMARY KEY, product_assortment_uid TEXT NOT NULL, product_uid TEXT NOT NULL, product_color_uid TEXT NOT NULL, display_order NUMBER NOT NULL);
CREATE TABLE product_assortment_filter (uid TEXT PRIMARY KEY, product_assortment_uid TEXT NOT NULL, fusion_filter_uid TEXT NOT NULL, name TEXT NOT NULL, display_order NUMBER NOT NULL, multi_select BOOLEAN, pill_style BOOLEAN);
CREATE TABLE product_assortment_filter_option (uid TEXT PRIMARY KEY, product_assortment_filter_uid TEXT NOT NULL, fusion_option_uid TEXT NOT NULL, name TEXT DEFAULT NULL, item_count NUMBER DEFAULT NULL, display_order NUMBER NOT NULL, selected BOOLEAN DEFAULT 0, fusion_uid TEXT DEFAULT NULL);
CREATE TABLE product_assortment_sort_option (uid TEXT PRIMARY KEY, product_assortment_uid TEXT NOT NULL, fusion_sort_uid TEXT NOT NULL, name TEXT DEFAULT NULL, display_order NUMBER NOT NULL, selected BOOLEAN NOT NULL DEFAULT 0);

-- Search: a typed word and the word searched instead.
CREATE TABLE search_synonym (uid TEXT PRIMARY KEY NOT NULL, input TEXT NOT NULL, output TEXT NOT NULL);
INSERT INTO search_synonym VALUES ('syn-tights', 'tights', 'legging');
INSERT INTO search_synonym VALUES ('syn-pants', 'pants', 'legging');
INSERT INTO search_synonym VALUES ('syn-tshirt', 't-shirt', 'tee');

-----------------------------------------------------------------------------------------------
-- Home, stories and pages
-----------------------------------------------------------------------------------------------

-- Tile tree of the shop home (slug shop_home): a page, its children through tile_relationship.
CREATE TABLE tile (
    uid TEXT PRIMARY KEY,
    tile_type TEXT NOT NULL,
    variant TEXT DEFAULT NULL,
    version TEXT DEFAULT NULL,
    title TEXT,
    subtitle TEXT,
    body TEXT,
    call_to_action TEXT,
    accessibility_identifier TEXT DEFAULT NULL,
    parent_uid TEXT,
    background_image_url TEXT,
    background_image_accessibility_text TEXT,
    foreground_image_url TEXT,
    video_url TEXT,
    video_accessibility_text TEXT,
    icon TEXT,
    icon_accessibility_text TEXT,
    show_separator BOOL DEFAULT 0,
    invoked_route TEXT,
    bottom_margin INTEGER DEFAULT 0,
    analytics_parameters TEXT,
    created_at TEXT,
    updated_at TEXT
);
INSERT INTO tile (uid, tile_type, title, created_at, updated_at) VALUES ('shop-home', 'page', 'Shop', '2026-12-01T00:00:00Z', '2026-12-01T00:00:00Z');
INSERT INTO tile (uid, tile_type, title, subtitle, call_to_action, parent_uid, background_image_url, background_image_accessibility_text, invoked_route) VALUES ('home-hero', 'campaignLarge', 'New season, new layers', 'Jackets and tops for cooler days', 'Shop women', 'shop-home', '{stub}/images/tile/home-hero.png', 'A runner in a packable jacket', '/product_list?product_category=women');
INSERT INTO tile (uid, tile_type, title, parent_uid) VALUES ('home-categories', 'carousel', 'Shop by category', 'shop-home');
INSERT INTO tile (uid, tile_type, title, parent_uid, background_image_url, invoked_route) VALUES ('home-cat-women', 'productCategoryCard', 'Women', 'home-categories', '{stub}/images/category/women.png', '/product_list?product_category=women');
INSERT INTO tile (uid, tile_type, title, parent_uid, background_image_url, invoked_route) VALUES ('home-cat-men', 'productCategoryCard', 'Men', 'home-categories', '{stub}/images/category/men.png', '/product_list?product_category=men');
INSERT INTO tile (uid, tile_type, title, parent_uid, background_image_url, invoked_route) VALUES ('home-cat-gift-cards', 'productCategoryCard', 'Gift Cards', 'home-categories', '{stub}/images/category/gift-cards.png', '/gift_card_product_list');
INSERT INTO tile (uid, tile_type, title, parent_uid) VALUES ('home-new', 'carousel', 'What''s new', 'shop-home');
INSERT INTO tile (uid, tile_type, title, parent_uid, background_image_url, invoked_route) VALUES ('home-new-prod1001', 'carouselPortraitCardSmall', 'Studio High-Rise Legging 25"', 'home-new', '{stub}/images/product/prod1001_0001.png', '/product?product=prod1001');
INSERT INTO tile (uid, tile_type, title, parent_uid, background_image_url, invoked_route) VALUES ('home-new-prod1004', 'carouselPortraitCardSmall', 'Trail Packable Jacket', 'home-new', '{stub}/images/product/prod1004_0001.png', '/product?product=prod1004');
INSERT INTO tile (uid, tile_type, title, parent_uid, background_image_url, invoked_route) VALUES ('home-new-prod2001', 'carouselPortraitCardSmall', 'Run Lined Short 7"', 'home-new', '{stub}/images/product/prod2001_0001.png', '/product?product=prod2001');
INSERT INTO tile (uid, tile_type, title, subtitle, call_to_action, parent_uid, background_image_url, invoked_route) VALUES ('home-story', 'card', 'Run club diaries', 'Five runners, one city', 'Read the story', 'shop-home', '{stub}/images/tile/story-run-club.png', '/story?slug=run-club');
INSERT INTO tile (uid, tile_type, title, created_at, updated_at) VALUES ('story-run-club', 'page', 'Run club diaries', '2026-11-10T00:00:00Z', '2026-11-10T00:00:00Z');
INSERT INTO tile (uid, tile_type, title, subtitle, parent_uid, background_image_url) VALUES ('story-run-club-1', 'campaignLarge', 'Five runners, one city', 'Sunrise laps with the run club', 'story-run-club', '{stub}/images/story/run-club-1.png');
INSERT INTO tile (uid, tile_type, title, body, parent_uid) VALUES ('story-run-club-2', 'infoCard', 'Why we run early', 'The streets are quiet, the air is cool, and the coffee afterwards tastes better.', 'story-run-club');
INSERT INTO tile (uid, tile_type, title, body, call_to_action, parent_uid, invoked_route) VALUES ('home-help', 'infoCard', 'Need help?', 'Shipping, returns and your orders.', 'Get help', 'shop-home', '/dynamic_page?page=help');
-- Updated terms of use (slug loyalty_terms_and_conditions, LegalConsentFragment): the terms and their accept button.
INSERT INTO tile (uid, tile_type, title, created_at, updated_at) VALUES ('legal-consent', 'page', 'Terms of use', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z');
INSERT INTO tile (uid, tile_type, title, body, parent_uid) VALUES ('legal-consent-terms', 'infoCard', 'Our terms of use have changed', 'By using the app you agree to our updated terms of use, our privacy policy and the terms of the membership programme.', 'legal-consent');
INSERT INTO tile (uid, tile_type, call_to_action, parent_uid, invoked_route) VALUES ('legal-consent-accept', 'button', 'Accept', 'legal-consent', '/accept_terms_of_use');

CREATE TABLE tile_page (uid TEXT PRIMARY KEY, screen_route_path TEXT NOT NULL, slug TEXT NOT NULL, cms_content_source_uid TEXT DEFAULT NULL, cms_content_uid TEXT DEFAULT NULL, analytics_page_name TEXT DEFAULT NULL);
INSERT INTO tile_page VALUES ('shop-home', '/shop_home', 'shop_home', NULL, NULL, 'shop home');
INSERT INTO tile_page VALUES ('story-run-club', '/story', 'run-club', NULL, NULL, 'story run club');
INSERT INTO tile_page VALUES ('legal-consent', '/legal_consent', 'loyalty_terms_and_conditions', NULL, NULL, 'legal consent');

CREATE TABLE tile_relationship (uid TEXT PRIMARY KEY, parent_tile_uid TEXT NOT NULL, child_tile_uid TEXT NOT NULL, experience_uid TEXT NOT NULL, display_order INTEGER NOT NULL);
INSERT INTO tile_relationship VALUES ('rel-home-hero', 'shop-home', 'home-hero', 'default', 1);
INSERT INTO tile_relationship VALUES ('rel-home-categories', 'shop-home', 'home-categories', 'default', 2);
INSERT INTO tile_relationship VALUES ('rel-home-new', 'shop-home', 'home-new', 'default', 3);
INSERT INTO tile_relationship VALUES ('rel-home-story', 'shop-home', 'home-story', 'default', 4);
INSERT INTO tile_relationship VALUES ('rel-home-help', 'shop-home', 'home-help', 'default', 5);
INSERT INTO tile_relationship VALUES ('rel-story-run-club-1', 'story-run-club', 'story-run-club-1', 'default', 1);
INSERT INTO tile_relationship VALUES ('rel-story-run-club-2', 'story-run-club', 'story-run-club-2', 'default', 2);
INSERT INTO tile_relationship VALUES ('rel-legal-consent-terms', 'legal-consent', 'legal-consent-terms', 'default', 1);
INSERT INTO tile_relationship VALUES ('rel-legal-consent-accept', 'legal-consent', 'legal-consent-accept', 'default', 2);
INSERT INTO tile_relationship VALUES ('rel-cat-women', 'home-categories', 'home-cat-women', 'default', 1);
INSERT INTO tile_relationship VALUES ('rel-cat-men', 'home-categories', 'home-cat-men', 'default', 2);
INSERT INTO tile_relationship VALUES ('rel-cat-gift-cards', 'home-categories', 'home-cat-gift-cards', 'default', 3);
INSERT INTO tile_relationship VALUES ('rel-new-prod1001', 'home-new', 'home-new-prod1001', 'default', 1);
INSERT INTO tile_relationship VALUES ('rel-new-prod1004', 'home-new', 'home-new-prod1004', 'default', 2);
INSERT INTO tile_relationship VALUES ('rel-new-prod2001', 'home-new', 'home-new-prod2001', 'default', 3);

CREATE TABLE tile_property (uid TEXT PRIMARY KEY, tile_uid TEXT NOT NULL, key TEXT NOT NULL, value TEXT DEFAULT NULL);
INSERT INTO tile_property VALUES ('prop-shop-home-route', 'shop-home', 'screen_route_path', '/shop_home');
INSERT INTO tile_property VALUES ('prop-shop-home-slug', 'shop-home', 'slug', 'shop_home');
INSERT INTO tile_property VALUES ('prop-cat-women', 'home-cat-women', 'productCategoryId', 'women');
INSERT INTO tile_property VALUES ('prop-cat-men', 'home-cat-men', 'productCategoryId', 'men');
INSERT INTO tile_property VALUES ('prop-cat-gift-cards', 'home-cat-gift-cards', 'productCategoryId', 'gift-cards');
INSERT INTO tile_property VALUES ('prop-new-prod1001', 'home-new-prod1001', 'productId', 'prod1001');
INSERT INTO tile_property VALUES ('prop-new-prod1004', 'home-new-prod1004', 'productId', 'prod1004');
INSERT INTO tile_property VALUES ('prop-new-prod2001', 'home-new-prod2001', 'productId', 'prod2001');
INSERT INTO tile_property VALUES ('prop-new-colors', 'home-new', 'showsColors', 'true');
INSERT INTO tile_property VALUES ('prop-hero-gender', 'home-hero', 'gender_uid', 'female');

CREATE TABLE tile_tag (uid TEXT PRIMARY KEY, tile_uid TEXT NOT NULL, tag TEXT NOT NULL);
INSERT INTO tile_tag VALUES ('tag-home-hero', 'home-hero', 'region/en_US');
INSERT INTO tile_tag VALUES ('tag-home-new', 'home-new', 'services/new_arrivals');

CREATE TABLE tile_experience (uid TEXT PRIMARY KEY, experience_uid TEXT NOT NULL, screen_route_path TEXT NOT NULL, tile_uid TEXT NOT NULL, group_uid TEXT, display_order INTEGER, column INTEGER);
INSERT INTO tile_experience VALUES ('exp-default-home', 'default', '/shop_home', 'shop-home', 'all', 1, 0);

CREATE TABLE tile_type_alias (uid TEXT PRIMARY KEY, new_tile_type TEXT NOT NULL, new_variant TEXT NOT NULL, old_tile_type TEXT NOT NULL, old_variant TEXT NOT NULL);
INSERT INTO tile_type_alias VALUES ('alias-component-hero', 'component', 'hero', 'campaignLarge', '');
CREATE TABLE tile_property_alias (uid TEXT PRIMARY KEY, new_tile_property_key TEXT NOT NULL, old_tile_property_key TEXT NOT NULL);

-- Older home tiles, still read by the category and visual navigation screens.
CREATE TABLE home_tile (
    uid TEXT PRIMARY KEY NOT NULL,
    title TEXT,
    subtitle TEXT,
    body TEXT,
    call_to_action TEXT,
    background_image_url TEXT,
    product_category_uid TEXT,
    product_uid TEXT,
    tile_style TEXT,
    route TEXT,
    video_url TEXT,
    gender_uid TEXT,
    column INTEGER DEFAULT 0,
    parent_uid TEXT,
    display_order INTEGER NOT NULL
);
INSERT INTO home_tile VALUES ('ht-women', 'Women', NULL, NULL, 'Shop women', '{stub}/images/category/women.png', 'women', NULL, 'productCategoryCard', '/product_list?product_category=women', NULL, 'female', 0, NULL, 1);
INSERT INTO home_tile VALUES ('ht-men', 'Men', NULL, NULL, 'Shop men', '{stub}/images/category/men.png', 'men', NULL, 'productCategoryCard', '/product_list?product_category=men', NULL, 'male', 1, NULL, 2);
INSERT INTO home_tile VALUES ('ht-women-leggings', 'Leggings', NULL, NULL, NULL, '{stub}/images/category/women-leggings.png', 'women-leggings', NULL, 'productCategoryCard', '/product_list?product_category=women-leggings', NULL, 'female', 0, 'ht-women', 1);
INSERT INTO home_tile VALUES ('ht-women-tops', 'Tops', NULL, NULL, NULL, '{stub}/images/category/women-tops.png', 'women-tops', NULL, 'productCategoryCard', '/product_list?product_category=women-tops', NULL, 'female', 1, 'ht-women', 2);
INSERT INTO home_tile VALUES ('ht-men-shorts', 'Shorts', NULL, NULL, NULL, '{stub}/images/category/men-shorts.png', 'men-shorts', NULL, 'productCategoryCard', '/product_list?product_category=men-shorts', NULL, 'male', 0, 'ht-men', 1);
INSERT INTO home_tile VALUES ('ht-featured', 'Run Lined Short 7"', 'Back in every colour', NULL, 'Shop now', '{stub}/images/product/prod2001_0001.png', NULL, 'prod2001', 'campaign', '/product?product=prod2001', NULL, NULL, 0, NULL, 3);
CREATE TABLE home_tile_experience (home_tile_uid TEXT NOT NULL, experience_uid TEXT NOT NULL, group_uid TEXT NOT NULL, display_order INTEGER NOT NULL, title TEXT, subtitle TEXT, call_to_action TEXT, background_image_url TEXT, product_category_uid TEXT, tile_style TEXT, route TEXT, video_url TEXT, gender_uid TEXT, column INTEGER);

CREATE TABLE story (uid TEXT PRIMARY KEY NOT NULL, page_title TEXT, parent_uid TEXT, display_order INTEGER NOT NULL);
INSERT INTO story VALUES ('story-run-club', 'Run club diaries', NULL, 1);
INSERT INTO story VALUES ('story-studio', 'Inside the studio', NULL, 2);
CREATE TABLE story_tile (
    uid TEXT PRIMARY KEY NOT NULL,
    story_uid TEXT NOT NULL,
    tile_style TEXT,
    title TEXT,
    subtitle TEXT,
    body TEXT,
    call_to_action TEXT,
    image_url TEXT,
    product_uid TEXT,
    route TEXT,
    video_url TEXT,
    parent_uid TEXT,
    display_order INTEGER NOT NULL
);
INSERT INTO story_tile VALUES ('st-run-1', 'story-run-club', 'campaignLarge', 'Five runners, one city', 'Sunrise laps with the run club', NULL, NULL, '{stub}/images/story/run-club-1.png', NULL, NULL, NULL, NULL, 1);
INSERT INTO story_tile VALUES ('st-run-2', 'story-run-club', 'infoCard', 'Why we run early', NULL, 'The streets are quiet, the air is cool, and the coffee afterwards tastes better.', NULL, NULL, NULL, NULL, NULL, NULL, 2);
INSERT INTO story_tile VALUES ('st-run-3', 'story-run-club', 'productCard', 'What they wear', NULL, NULL, 'Shop the short', '{stub}/images/product/prod2001_3138.png', 'prod2001', '/product?product=prod2001', NULL, NULL, 3);
INSERT INTO story_tile VALUES ('st-studio-1', 'story-studio', 'campaignLarge', 'Inside the studio', 'Where the legging was made', NULL, NULL, '{stub}/images/story/studio-1.png', NULL, NULL, '{stub}/videos/studio.mp4', NULL, 1);
INSERT INTO story_tile VALUES ('st-studio-2', 'story-studio', 'productCard', 'The legging', NULL, NULL, 'Shop the legging', '{stub}/images/product/prod1001_0001.png', 'prod1001', '/product?product=prod1001', NULL, NULL, 2);

-- The help page (DynamicFragment).
CREATE TABLE dynamic_page (page_uid TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL);
INSERT INTO dynamic_page VALUES ('help', 'Help');
CREATE TABLE dynamic_page_section (section_uid TEXT PRIMARY KEY NOT NULL, page_uid TEXT NOT NULL, name TEXT, display_order INTEGER NOT NULL);
INSERT INTO dynamic_page_section VALUES ('help-orders', 'help', 'Orders', 1);
INSERT INTO dynamic_page_section VALUES ('help-policies', 'help', 'Policies', 2);
CREATE TABLE dynamic_page_row (row_uid TEXT PRIMARY KEY NOT NULL, page_uid TEXT NOT NULL, section_uid TEXT, name TEXT NOT NULL, image_url TEXT, route TEXT, display_order INTEGER NOT NULL, accessory TEXT);
INSERT INTO dynamic_page_row VALUES ('help-track', 'help', 'help-orders', 'Track an order', NULL, '/orders', 1, 'disclosure');
INSERT INTO dynamic_page_row VALUES ('help-shipping', 'help', 'help-orders', 'Shipping', NULL, '/shipping_help', 2, 'disclosure');
INSERT INTO dynamic_page_row VALUES ('help-returns', 'help', 'help-policies', 'Returns', NULL, '/return_policy', 1, 'disclosure');
INSERT INTO dynamic_page_row VALUES ('help-privacy', 'help', 'help-policies', 'Privacy policy', NULL, '/privacy_policy', 2, 'disclosure');
INSERT INTO dynamic_page_row VALUES ('help-terms', 'help', 'help-policies', 'Terms of use', NULL, '/terms_of_use', 3, 'disclosure');

-- CMS spaces (the CMS stand-in accepts these tokens).
CREATE TABLE cms_content_source (uid TEXT PRIMARY KEY NOT NULL, api_token TEXT, api_token_preview TEXT, space_id TEXT);
INSERT INTO cms_content_source VALUES ('membership-uid', 'cms-stand-in-token', 'cms-stand-in-preview-token', 'shop-space');

-----------------------------------------------------------------------------------------------
-- Checkout: discounts, taxes, cards, shipping, addresses
-----------------------------------------------------------------------------------------------

CREATE TABLE discount_code_category (uid TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, display_order INTEGER NOT NULL);
INSERT INTO discount_code_category VALUES ('promotions', 'Promotions', 1);
INSERT INTO discount_code_category VALUES ('employee', 'Employee', 2);
CREATE TABLE discount_code (uid TEXT PRIMARY KEY NOT NULL, discount_code_category_uid TEXT NOT NULL, code TEXT NOT NULL, name TEXT NOT NULL, bopis_enabled BOOLEAN DEFAULT 0, ship_to_store_required BOOLEAN DEFAULT 0, key_lead_required BOOLEAN DEFAULT 0);
INSERT INTO discount_code VALUES ('dc-welcome10', 'promotions', 'WELCOME10', '10% off your first order', 1, 0, 0);
INSERT INTO discount_code VALUES ('dc-freeship', 'promotions', 'FREESHIP', 'Free standard shipping', 0, 0, 0);
INSERT INTO discount_code VALUES ('dc-staff30', 'employee', 'STAFF30', 'Staff 30% off', 1, 1, 1);

CREATE TABLE region_tax (uid TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, atg_price_summary_field TEXT, atg_tax_price_info_field TEXT, display_order INTEGER NOT NULL);
INSERT INTO region_tax VALUES ('sales_tax', 'Sales Tax', 'tax', 'amount', 1);

CREATE TABLE region_credit_card (uid TEXT PRIMARY KEY NOT NULL, atg_supported BOOLEAN DEFAULT 1, apple_pay_supported BOOLEAN DEFAULT 0, display_order INTEGER NOT NULL);
INSERT INTO region_credit_card VALUES ('visa', 1, 1, 1);
INSERT INTO region_credit_card VALUES ('master_card', 1, 1, 2);
INSERT INTO region_credit_card VALUES ('american_express', 1, 1, 3);
INSERT INTO region_credit_card VALUES ('discover', 1, 1, 4);

CREATE TABLE region_shipping_method (uid TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, amount INTEGER, display_order INTEGER NOT NULL, estimate_min_seconds INTEGER, estimate_max_seconds INTEGER);
INSERT INTO region_shipping_method VALUES ('standard', 'Standard Shipping', 0, 1, 259200, 604800);
INSERT INTO region_shipping_method VALUES ('express', 'Express Shipping', 200000, 2, 86400, 172800);
INSERT INTO region_shipping_method VALUES ('bopis', 'Pick Up In Store', 0, 3, 3600, 86400);

CREATE TABLE region_size_chart (region_uid TEXT NOT NULL, size_chart TEXT NOT NULL);
INSERT INTO region_size_chart VALUES ('en_US', 'https://shop.veldevan.com/size-chart');

CREATE TABLE region_address_state (uid TEXT PRIMARY KEY NOT NULL, code TEXT NOT NULL, name TEXT NOT NULL, display_order INTEGER NOT NULL);
INSERT INTO region_address_state VALUES ('US-CA', 'CA', 'California', 1);
INSERT INTO region_address_state VALUES ('US-NY', 'NY', 'New York', 2);
INSERT INTO region_address_state VALUES ('US-OR', 'OR', 'Oregon', 3);
INSERT INTO region_address_state VALUES ('US-TX', 'TX', 'Texas', 4);
INSERT INTO region_address_state VALUES ('US-WA', 'WA', 'Washington', 5);

CREATE TABLE region_country_synonym (uid TEXT PRIMARY KEY NOT NULL, country_uid TEXT NOT NULL, name_nocase TEXT NOT NULL);
INSERT INTO region_country_synonym VALUES ('syn-us', 'US', 'us');
INSERT INTO region_country_synonym VALUES ('syn-usa', 'US', 'usa');
INSERT INTO region_country_synonym VALUES ('syn-united-states', 'US', 'united states');

-- Address form fields per country (AddressField and its values, rules and validations).
CREATE TABLE address_field (uid TEXT PRIMARY KEY NOT NULL, code TEXT NOT NULL, display_name TEXT NOT NULL, display_order INTEGER NOT NULL, help_text TEXT);
INSERT INTO address_field VALUES ('us-firstName', 'firstName', 'First Name', 1, NULL);
INSERT INTO address_field VALUES ('us-lastName', 'lastName', 'Last Name', 2, NULL);
INSERT INTO address_field VALUES ('us-address1', 'address1', 'Street Address', 3, NULL);
INSERT INTO address_field VALUES ('us-address2', 'address2', 'Apt, Suite, etc. (optional)', 4, NULL);
INSERT INTO address_field VALUES ('us-city', 'city', 'City', 5, NULL);
INSERT INTO address_field VALUES ('us-state', 'state', 'State', 6, NULL);
INSERT INTO address_field VALUES ('us-postalCode', 'postalCode', 'ZIP Code', 7, 'Five digits, or five and four');
INSERT INTO address_field VALUES ('us-country', 'country', 'Country', 8, NULL);
INSERT INTO address_field VALUES ('us-phoneNumber', 'phoneNumber', 'Phone Number', 9, 'For delivery questions only');
CREATE TABLE billing_country_link (address_field_uid TEXT NOT NULL, country_uid TEXT NOT NULL, display_order INTEGER DEFAULT 0);
INSERT INTO billing_country_link (address_field_uid, country_uid, display_order) SELECT uid, 'US', display_order FROM address_field;
CREATE TABLE shipping_country_link (address_field_uid TEXT NOT NULL, country_uid TEXT NOT NULL, display_order INTEGER DEFAULT 0);
INSERT INTO shipping_country_link (address_field_uid, country_uid, display_order) SELECT uid, 'US', display_order FROM address_field;
INSERT INTO shipping_country_link (address_field_uid, country_uid, display_order) SELECT uid, 'PR', display_order FROM address_field WHERE code != 'state';
CREATE TABLE address_field_value (uid TEXT PRIMARY KEY NOT NULL, address_field_uid TEXT NOT NULL, code TEXT NOT NULL, display_name TEXT NOT NULL, display_order INTEGER NOT NULL);
INSERT INTO address_field_value (uid, address_field_uid, code, display_name, display_order) SELECT 'us-state-' || code, 'us-state', code, name, display_order FROM region_address_state;
INSERT INTO address_field_value VALUES ('us-country-US', 'us-country', 'US', 'United States', 1);
INSERT INTO address_field_value VALUES ('us-country-PR', 'us-country', 'PR', 'Puerto Rico', 2);
CREATE TABLE address_field_dependency (child_address_field_uid TEXT NOT NULL, parent_address_field_uid TEXT NOT NULL, parent_address_field_value_uid TEXT NOT NULL);
INSERT INTO address_field_dependency VALUES ('us-state', 'us-country', 'us-country-US');
CREATE TABLE address_field_rule (uid TEXT PRIMARY KEY NOT NULL, address_field_uid TEXT NOT NULL, code TEXT NOT NULL);
INSERT INTO address_field_rule (uid, address_field_uid, code) SELECT uid || '-required', uid, 'required' FROM address_field WHERE code != 'address2';
CREATE TABLE address_field_validation (uid TEXT PRIMARY KEY NOT NULL, regex TEXT NOT NULL, error_message TEXT NOT NULL);
INSERT INTO address_field_validation VALUES ('us-zip', '^[0-9]{5}(-[0-9]{4})?$', 'Enter a valid ZIP code');
INSERT INTO address_field_validation VALUES ('us-phone', '^\(?[0-9]{3}\)?[ -]?[0-9]{3}-?[0-9]{4}$', 'Enter a 10-digit phone number');
INSERT INTO address_field_validation VALUES ('name-length', '^.{1,40}$', 'Use 40 characters or fewer');
CREATE TABLE address_field_address_field_validation_link (address_field_uid TEXT NOT NULL, address_field_validation_uid TEXT NOT NULL, display_order INTEGER NOT NULL);
INSERT INTO address_field_address_field_validation_link VALUES ('us-postalCode', 'us-zip', 1);
INSERT INTO address_field_address_field_validation_link VALUES ('us-phoneNumber', 'us-phone', 1);
INSERT INTO address_field_address_field_validation_link VALUES ('us-firstName', 'name-length', 1);
INSERT INTO address_field_address_field_validation_link VALUES ('us-lastName', 'name-length', 1);

-----------------------------------------------------------------------------------------------
-- Stores (their inventory is in the store databases, store_<uid>.sql)
-----------------------------------------------------------------------------------------------

CREATE TABLE store (
    uid TEXT PRIMARY KEY NOT NULL,
    name TEXT NOT NULL,
    name_nocase TEXT NOT NULL,
    phone TEXT,
    email TEXT,
    latitude TEXT,
    longitude TEXT,
    address1 TEXT,
    address1_nocase TEXT,
    address2 TEXT,
    city TEXT,
    city_nocase TEXT,
    postal_code TEXT,
    postal_code_nocase TEXT,
    state TEXT,
    state_nocase TEXT,
    country TEXT,
    monday_open TEXT, monday_close TEXT,
    tuesday_open TEXT, tuesday_close TEXT,
    wednesday_open TEXT, wednesday_close TEXT,
    thursday_open TEXT, thursday_close TEXT,
    friday_open TEXT, friday_close TEXT,
    saturday_open TEXT, saturday_close TEXT,
    sunday_open TEXT, sunday_close TEXT,
    type_uid TEXT,
    status_uid TEXT,
    website_url TEXT,
    message TEXT,
    has_mirror BOOLEAN DEFAULT 0
);
INSERT INTO store VALUES ('1001', 'Veldevan Union Square', 'veldevan union square', '4155550101', 'unionsquare@veldevan.com', '37.7880', '-122.4075', '233 Geary Street', '233 geary street', NULL, 'San Francisco', 'san francisco', '94102', '94102', 'CA', 'ca', 'US',
    '10:00 AM', '8:00 PM', '10:00 AM', '8:00 PM', '10:00 AM', '8:00 PM', '10:00 AM', '8:00 PM', '10:00 AM', '9:00 PM', '10:00 AM', '9:00 PM', '11:00 AM', '6:00 PM',
    'regular', 'active', 'https://shop.veldevan.com/stores/us/san-francisco/union-square', NULL, 1);
INSERT INTO store VALUES ('1002', 'Veldevan SoHo', 'veldevan soho', '2125550102', 'soho@veldevan.com', '40.7233', '-74.0030', '481 Broadway', '481 broadway', NULL, 'New York', 'new york', '10013', '10013', 'NY', 'ny', 'US',
    '10:00 AM', '9:00 PM', '10:00 AM', '9:00 PM', '10:00 AM', '9:00 PM', '10:00 AM', '9:00 PM', '10:00 AM', '9:00 PM', '10:00 AM', '9:00 PM', '11:00 AM', '7:00 PM',
    'experiential', 'active', 'https://shop.veldevan.com/stores/us/new-york/soho', 'Try our in-store studio classes', 0);
INSERT INTO store VALUES ('1003', 'Veldevan University Village', 'veldevan university village', '2065550103', 'uvillage@veldevan.com', '47.6628', '-122.2990', '2623 NE University Village Street', '2623 ne university village street', 'Suite 7', 'Seattle', 'seattle', '98105', '98105', 'WA', 'wa', 'US',
    '10:00 AM', '7:00 PM', '10:00 AM', '7:00 PM', '10:00 AM', '7:00 PM', '10:00 AM', '7:00 PM', '10:00 AM', '8:00 PM', '10:00 AM', '8:00 PM', NULL, NULL,
    'regular', 'active', 'https://shop.veldevan.com/stores/us/seattle/university-village', NULL, 0);

CREATE TABLE store_ability (uid TEXT PRIMARY KEY NOT NULL);
INSERT INTO store_ability VALUES ('PISOrderVisibility');
INSERT INTO store_ability VALUES ('ship_to_store');
INSERT INTO store_ability VALUES ('CURBSIDE');
INSERT INTO store_ability VALUES ('bookable');
CREATE TABLE store_store_ability_link (store_uid TEXT NOT NULL, store_ability_uid TEXT NOT NULL);
INSERT INTO store_store_ability_link VALUES ('1001', 'PISOrderVisibility');
INSERT INTO store_store_ability_link VALUES ('1001', 'ship_to_store');
INSERT INTO store_store_ability_link VALUES ('1001', 'CURBSIDE');
INSERT INTO store_store_ability_link VALUES ('1002', 'PISOrderVisibility');
INSERT INTO store_store_ability_link VALUES ('1002', 'bookable');
INSERT INTO store_store_ability_link VALUES ('1003', 'PISOrderVisibility');
CREATE TABLE store_store_amenity_link (store_uid TEXT NOT NULL, store_amenity_uid TEXT NOT NULL);
INSERT INTO store_store_amenity_link VALUES ('1001', 'hemming');
INSERT INTO store_store_amenity_link VALUES ('1002', 'hemming');
CREATE TABLE store_delivery_region_postal_code (store_uid TEXT NOT NULL, postal_code TEXT NOT NULL);
INSERT INTO store_delivery_region_postal_code VALUES ('1001', '94102');
INSERT INTO store_delivery_region_postal_code VALUES ('1001', '94103');
CREATE TABLE store_image (uid TEXT PRIMARY KEY NOT NULL, store_uid TEXT NOT NULL, url TEXT NOT NULL, accessibility_text TEXT, display_order INTEGER NOT NULL);
INSERT INTO store_image VALUES ('si-1001-1', '1001', '{stub}/images/store/1001-front.png', 'The store front on Geary Street', 1);
INSERT INTO store_image VALUES ('si-1002-1', '1002', '{stub}/images/store/1002-front.png', 'The store front on Broadway', 1);
INSERT INTO store_image VALUES ('si-1003-1', '1003', '{stub}/images/store/1003-front.png', 'The store front', 1);
CREATE TABLE store_image_store_image_tag_link (store_image_uid TEXT NOT NULL, store_image_tag_uid TEXT NOT NULL);
INSERT INTO store_image_store_image_tag_link VALUES ('si-1001-1', 'hero');
INSERT INTO store_image_store_image_tag_link VALUES ('si-1002-1', 'hero');
INSERT INTO store_image_store_image_tag_link VALUES ('si-1003-1', 'hero');
CREATE TABLE store_space (uid TEXT PRIMARY KEY NOT NULL, store_uid TEXT NOT NULL, name TEXT, category_name TEXT, short_description TEXT, long_description TEXT, about TEXT, display_order INTEGER NOT NULL);
INSERT INTO store_space VALUES ('ss-1002-studio', '1002', 'The Studio', 'Classes', 'Free community classes', 'Yoga and strength classes every weekend morning.', 'Bring your own mat.', 1);
CREATE TABLE store_space_image (uid TEXT PRIMARY KEY NOT NULL, store_space_uid TEXT NOT NULL, url TEXT NOT NULL, accessibility_text TEXT, display_order INTEGER NOT NULL);
INSERT INTO store_space_image VALUES ('ssi-1002-studio-1', 'ss-1002-studio', '{stub}/images/store/1002-studio.png', 'The studio space', 1);
CREATE TABLE store_space_image_store_space_image_tag_link (store_space_image_uid TEXT NOT NULL, store_space_image_tag_uid TEXT NOT NULL);
CREATE TABLE store_special_schedule_local_times (uid TEXT PRIMARY KEY NOT NULL, store_uid TEXT NOT NULL, description TEXT, date TEXT NOT NULL, open TEXT, close TEXT);
INSERT INTO store_special_schedule_local_times VALUES ('sss-1001-xmas', '1001', 'Christmas Eve', '2026-12-24', '9:00 AM', '5:00 PM');
INSERT INTO store_special_schedule_local_times VALUES ('sss-1001-xmas-day', '1001', 'Christmas Day', '2026-12-25', NULL, NULL);
INSERT INTO store_special_schedule_local_times VALUES ('sss-1002-xmas', '1002', 'Christmas Eve', '2026-12-24', '9:00 AM', '6:00 PM');

-----------------------------------------------------------------------------------------------
-- Analytics settings (none: the defaults apply)
-----------------------------------------------------------------------------------------------

CREATE TABLE analytics_event_config (event_name TEXT PRIMARY KEY NOT NULL, adobe_event_name_override TEXT, adobe_track_action_volume REAL, adobe_track_state_volume REAL, app_log_volume REAL);
CREATE TABLE analytics_event_parameter_config (uid TEXT PRIMARY KEY NOT NULL, event_name TEXT, parameter_name TEXT, adobe_parameter_name_override TEXT, adobe_exclude BOOLEAN DEFAULT 0);
CREATE TABLE analytics_component_config (component_name TEXT PRIMARY KEY NOT NULL, adobe_component_name_override TEXT, adobe_event_name_override TEXT, adobe_volume REAL);
CREATE TABLE analytics_error_code_config (error_code TEXT PRIMARY KEY NOT NULL, adobe_error_code_override TEXT, adobe_volume REAL);
CREATE TABLE analytics_session_attribute_config (session_attribute_name TEXT PRIMARY KEY NOT NULL, adobe_session_attribute_name_override TEXT, adobe_exclude BOOLEAN DEFAULT 0);
