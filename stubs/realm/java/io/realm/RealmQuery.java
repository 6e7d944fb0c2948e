// The project's stand-in for Realm Java (io.realm), which cannot run on a JVM (its native library is
// built for Android devices and its Gradle transformer rewrites the models). See Realm.java.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A query on one model class. Conditions compare a Java field by name; chained conditions must
 * all hold, and or() starts an alternative (a.equalTo().or().equalTo() matches either).
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm.Store store;
    private final Class<E> clazz;
    /** Alternatives, each a list of conditions that must all hold. */
    private final List<List<Condition>> alternatives = new ArrayList<>();

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        alternatives.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, String.class, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addCondition(fieldName, Boolean.class, value);
    }

    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<>());
        return this;
    }

    /**
     * The first matching stored object, or null.
     */
    public E findFirst() {
        for (E object : store.objectsOf(clazz)) {
            if (matches(object)) {
                return object;
            }
        }
        return null;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : store.objectsOf(clazz)) {
            if (matches(object)) {
                found.add(object);
            }
        }
        // Realm's results update live after later writes; this list stays as found.
        return new RealmResults<>(store, found);
    }

    private RealmQuery<E> addCondition(String fieldName, Class<?> valueType, Object value) {
        Field field = findField(fieldName);
        Class<?> fieldType = field.getType() == boolean.class ? Boolean.class : field.getType();
        if (fieldType != valueType) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of " + clazz.getSimpleName()
                    + " is not a " + valueType.getSimpleName());
        }
        alternatives.get(alternatives.size() - 1).add(new Condition(field, value));
        return this;
    }

    private Field findField(String fieldName) {
        for (Class<?> type = clazz; type != RealmObject.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                + clazz.getSimpleName() + "'.");
    }

    private boolean matches(E object) {
        boolean hasConditions = false;
        for (List<Condition> conditions : alternatives) {
            if (conditions.isEmpty()) {
                continue;
            }
            hasConditions = true;
            boolean all = true;
            for (Condition condition : conditions) {
                all &= condition.holds(object);
            }
            if (all) {
                return true;
            }
        }
        // A query without conditions matches everything.
        return !hasConditions;
    }

    private static final class Condition {
        private final Field field;
        private final Object value;

        Condition(Field field, Object value) {
            this.field = field;
            this.value = value;
        }

        boolean holds(Object object) {
            try {
                return Objects.equals(field.get(object), value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
