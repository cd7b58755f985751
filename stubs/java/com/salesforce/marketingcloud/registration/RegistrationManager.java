/*
 * commit, holding the manager's lock, replaces the contact key only when a non-null one was set,
 * applies sets then clears, and always returns true.
 */
package com.salesforce.marketingcloud.registration;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Marketing Cloud push SDK's contact registration (the SDK is not served): the
 * contact key and attributes, changed through an editor and kept on commit.
 */
public class RegistrationManager {

    private String contactKey;
    private final Map<String, String> attributes = new HashMap<>();

    public String getContactKey() {
        return contactKey;
    }

    public Map<String, String> getAttributes() {
        return new HashMap<>(attributes);
    }

    public Editor edit() {
        return new Editor();
    }

    public class Editor {
        private String newContactKey;
        private final Map<String, String> set = new HashMap<>();
        private final java.util.Set<String> cleared = new java.util.HashSet<>();

        public Editor setAttribute(String key, String value) {
            set.put(key, value);
            cleared.remove(key);
            return this;
        }

        public Editor clearAttribute(String key) {
            cleared.add(key);
            set.remove(key);
            return this;
        }

        public Editor setContactKey(String key) {
            newContactKey = key;
            return this;
        }

        public boolean commit() {
            synchronized (RegistrationManager.this) {
                if (newContactKey != null) {
                    contactKey = newContactKey;
                }
                attributes.putAll(set);
                for (String key : cleared) {
                    attributes.remove(key);
                }
            }
            return true;
        }
    }
}
