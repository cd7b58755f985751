-- App database patch, version 1 to 2 (served when the app has version 1): a new deep-link host and
-- a setting change. The app applies it to a copy of its file in one transaction.
INSERT INTO deep_link_domain (uid, contains_redirect_subdomain) VALUES ('m.veldevan.com', 0);
UPDATE config SET value = '3' WHERE uid = 'http_request_max_retry_attempts';
UPDATE meta SET version = '2';
