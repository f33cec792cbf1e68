package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects rules and applies them in the order they were added. The first failing rule logs an
 * error and makes check return false. With no rules, check returns true.
 */
public class JsonChecker {
    private final List<JsonRule> rules = new ArrayList<>();

    /**
     * Walks every path element except the last and returns the object that holds the final key.
     * For example, ("a","b","c") yields src.a.b, and ("code") yields src itself. A null or empty
     * path yields null.
     */
    private JSONObject resolvePath(JSONObject src, String... jsonPath) {
        if (null == jsonPath || jsonPath.length <= 0) {
            return null;
        }

        for (int i = 0; i < jsonPath.length - 1; i++) {
            if (null == src) {
                return null;
            }

            src = src.optJSONObject(jsonPath[i]);
        }
        return src;
    }

    /**
     * Set a rule to check if the element on the position of a json path is an instance of the class
     * specified by {@code klass}.
     *
     * @param klass The specified class.
     * @param path  The json path.
     * @return The chain object.
     */
    public JsonChecker requireInstance(Class<?> klass, String... path) {
        rules.add(new TypeRule(klass, path));
        return this;
    }

    /**
     * Set a rule to check if the target is equal to a value specified by {@code value}.<br/>
     * If the target is a String, it is compared with {@code String.valueOf(value)};
     * otherwise with {@code value.equals(target)}.
     *
     * @param value The expected value, {@code expect}.
     * @param path  The json path.
     * @return The chain object.
     */
    public JsonChecker requireEqual(Object value, String... path) {
        rules.add(new ValueRule(value, path));
        return this;
    }

    /**
     * Set a rule to check if the element on the position of a json path exists.
     *
     * @param path The json path.
     * @return The chain object.
     */
    public JsonChecker requireExists(String... path) {
        rules.add(new ExistsRule(path));
        return this;
    }

    /**
     * Check the target using the {@code rules}.
     *
     * @param src The real json object.
     * @return true if all the rules are matched.
     */
    public boolean check(JSONObject src) {
        if (this.rules.size() > 0) {
            for (JsonRule rule : this.rules) {
                // A path that cannot be resolved fails the check, just like a rule mismatch.
                JSONObject target = this.resolvePath(src, rule.path);
                if (null != target) {
                    if (!rule.matches(target)) {
                        Logger.error("Check '%s' not passed, expect %s",
                                Arrays.toString(rule.path), rule.getClass().getSimpleName());
                        return false;
                    }
                } else {
                    Logger.error("Retrieve '%s' on src failed", Arrays.toString(rule.path));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Set a rule to check that the element on the position of a json path exists and is not empty.
     *
     * @param path The json path.
     * @return The chain object.
     */
    public JsonChecker requireNonEmpty(String... path) {
        rules.add(new NonEmptyRule(path));
        return this;
    }

    /**
     * A kind of rule. Derived from this class to create a concrete rule.
     */
    private abstract static class JsonRule {
        // The object path in the whole json object.
        final String[] path;

        JsonRule(String[] path) {
            this.path = path;
        }

        /**
         * The path is never empty here, because resolvePath rejects empty paths before any rule is
         * matched.
         */
        String getKey() {
            return this.path[this.path.length - 1];
        }

        /**
         * @param json The target object that this rule applies to.
         * @return Whether the target matches the rule.
         */
        abstract boolean matches(JSONObject json);
    }

    /**
     * Match if the type of the target matches
     */
    private static class TypeRule extends JsonRule {
        private final Class<?> type;

        TypeRule(Class<?> type, String[] path) {
            super(path);
            this.type = type;
        }

        @Override
        public boolean matches(JSONObject src) {
            // A missing key gives null, which is an instance of no class.
            final Object target = src.opt(getKey());
            return type.isInstance(target);
        }
    }

    /**
     * Match if the target is not empty
     *
     * e.g.: name="test" will match
     */
    private static class NonEmptyRule extends JsonRule {

        NonEmptyRule(String[] path) {
            super(path);
        }

        @Override
        public boolean matches(JSONObject src) {
            final Object target = src.opt(getKey());
            if (null == target) {
                return false;
            }
            // An empty string or an empty array fails. Any other non-null value passes, including
            // an empty object and JSON null, which org.json stores as JSONObject.NULL.
            if (target instanceof String) {
                return !TextUtils.isEmpty(String.valueOf(target));
            }
            if (target instanceof JSONArray) {
                return ((JSONArray) target).length() > 0;
            }
            return true;
        }
    }

    /**
     * Match if the value of the target is the same as the expected one
     *
     * e.g.: name=test will match
     */
    private static class ValueRule extends JsonRule {
        final Object expected;

        ValueRule(Object expected, String... path) {
            super(path);

            this.expected = expected;
        }

        @Override
        boolean matches(JSONObject src) {
            final Object json = src.opt(getKey());
            // Strings are compared as text, so "200" matches an expected 200. Other values use
            // equals, so an expected Integer 200 does not match a Long 200 or 200.0.
            if (json instanceof String) {
                return json.equals(String.valueOf(this.expected));
            }
            return (this.expected == null && json == null)
                    || (this.expected != null && this.expected.equals(json));
        }
    }

    /**
     * Match if the key of target exists.
     */
    private static class ExistsRule extends JsonRule {
        ExistsRule(String[] path) {
            super(path);
        }

        @Override
        public boolean matches(JSONObject src) {
            // A key holding JSON null still counts as existing, because it is stored as
            // JSONObject.NULL.
            return src.opt(getKey()) != null;
        }
    }
}
