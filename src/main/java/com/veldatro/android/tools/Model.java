/*
 * Base class for data models that carry an optional public `@Key` long field and a public `@Name`
 * string field. Both fields are found by reflection and cached per class. When a key field exists,
 * equality and hash codes go by that key; sorting is by the name under a German collator that
 * ignores case and accents. Each model caches its own collation key the first time it is compared.
 */
package com.veldatro.android.tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.text.CollationKey;
import java.text.Collator;
import java.util.HashMap;
import java.util.Locale;

public abstract class Model implements Comparable<Model> {

    private static final Collator collator;

    static {
        collator = Collator.getInstance(Locale.GERMAN);
        // Primary strength compares only base letters, so "Äpfel" and "apfel" sort as equal.
        collator.setStrength(Collator.PRIMARY);
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    protected @interface Key {}

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    protected @interface Name {}

    /**
     * Built once from the name on first comparison and never refreshed, so renaming a model keeps
     * its old sort position unless this field is cleared.
     */
    public CollationKey cachedCollationKey;
    private static Field NoFieldFound;
    static {
        try {
            NoFieldFound = Model.class.getField("cachedCollationKey");
        } catch (Exception e) {
        }
    }

    /**
     * One entry per concrete subclass, so each class is scanned at most once for its key.
     */
    private static final HashMap<Class<? extends Model>,Field> cachedKeyFields = new HashMap<Class<? extends Model>, Field>();
    private static final HashMap<Class<? extends Model>,Field> cachedNameFields = new HashMap<Class<? extends Model>, Field>();
    
    public boolean hasKeyField() {
        boolean hasKey = false;
        Field keyField = cachedKeyFields.get(this.getClass());
        if (keyField == null) {
            keyField = NoFieldFound;
            // `getFields` returns public fields only, inherited ones included; if several carry
            // `@Key`, whichever comes first in that array is used.
            Field[] fields = this.getClass().getFields();
            for (Field field : fields) {
                if (field.getAnnotation(Key.class) != null) {
                    keyField = field;
                    break;
                }
            }
            cachedKeyFields.put(this.getClass(), keyField);
        }
        if (keyField != NoFieldFound) {
            hasKey = true;
        }
        return hasKey;
    }

    /**
     * Returns 0 when the class has no key field or the read fails.
     */
    public long getKey() {
        long key = 0;
        Field keyField = cachedKeyFields.get(this.getClass());
        if (keyField != NoFieldFound) {
            if (keyField == null) {
                keyField = NoFieldFound;
                Field[] fields = this.getClass().getFields();
                for (Field field : fields) {
                    if (field.getAnnotation(Key.class) != null) {
                        keyField = field;
                        break;
                    }
                }
                cachedKeyFields.put(this.getClass(), keyField);
                if (keyField == NoFieldFound) {
                    return key;
                }
            }
            
            try {
                // `getLong` also widens int, short, byte and char fields; any other type throws,
                // is logged, and the result stays 0.
                key = keyField.getLong(this);
            } catch (Exception e) {
                Log.exception(e);
            }
        }
        
        return key;
    }

    public String getName() {
        Field nameField = cachedNameFields.get(this.getClass());
        // The result is cached only when a field is found, so a class without `@Name` is rescanned
        // on every call.
        if (nameField == null) {
            Field[] fields = this.getClass().getFields();
            for (Field field : fields) {
                if (field.getAnnotation(Name.class) != null) {
                    nameField = field;
                    cachedNameFields.put(this.getClass(), nameField);
                    break;
                }
            }
        }
        
        String name = null;
        try {
            // With no `@Name` field, or a non-String value, the exception is swallowed and null is
            // returned.
            name = (String) nameField.get(this);
        } catch (Exception e) {
        }
        return name;
    }

    private CollationKey getCollationKey() {
        if (this.cachedCollationKey == null) {
            this.cachedCollationKey = collator.getCollationKey(getName());
        }

        return this.cachedCollationKey;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int compareTo(Model compareObject) {
        // Two models with the same name compare as 0 even when their keys differ and `equals` is
        // false.
        return this.getCollationKey().compareTo(compareObject.getCollationKey());
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        // Falls back to identity when there is no key field, `o` is null, or the classes differ,
        // so a subclass instance never equals its parent.
        if (!hasKeyField() || o == null || this.getClass() != o.getClass()) {
            result = super.equals(o);
        } else {
            result = this.getKey() == ((Model)o).getKey();
        }

        return result;
    }

    /** Equal models, those of one class with one key, have one hash code. */
    @Override
    public int hashCode() {
        return hasKeyField() ? Long.valueOf(getKey()).hashCode() : super.hashCode();
    }

}
