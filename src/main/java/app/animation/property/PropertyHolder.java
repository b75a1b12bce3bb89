/*
 * Resolves a named property's setter and getter on a target's class by reflection and keeps them
 * for the subclass to invoke. The constructor looks up the setter first, then the getter. Each
 * lookup consults a static per-class, per-name cache and, on a miss, searches the class, trying
 * public methods before declared ones. A successful setter search also narrows valueType to the
 * exact parameter type it matched. Subclasses fill argArray and invoke setter with it.
 */
package app.animation.property;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.core.DebugLog;

public abstract class PropertyHolder extends FractionAnimator {

    /**
     * Search orders for setter parameter types: the requested type's primitive form comes first,
     * then its box, then the other numeric types.
     */
    private static Class[] floatTypes = new Class[]{Float.TYPE, Float.class, Double.TYPE,
            Integer.TYPE, Double.class, Integer.class};
    private static Class[] intTypes = new Class[]{Integer.TYPE, Integer.class, Float.TYPE,
            Double.TYPE, Float.class, Double.class};
    private static Class[] doubleTypes = new Class[]{Double.TYPE, Double.class, Float.TYPE,
            Integer.TYPE, Float.class, Integer.class};

    /**
     * Keyed by class, then by property name, and shared by all holders; a stored null counts as a
     * miss, so a failed lookup is searched again next time.
     */
    private static final HashMap<Class, HashMap<String, Method>> setterCache =
            new HashMap<Class, HashMap<String, Method>>();
    private static final HashMap<Class, HashMap<String, Method>> getterCache =
            new HashMap<Class, HashMap<String, Method>>();

    private Class valueType = Float.class;
    private String propertyName;
    protected Object target;
    protected Object[] argArray = new Object[1];
    protected Method setter = null;
    protected Method getter = null;

    final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public PropertyHolder (Object target, String propertyName, Class valueType) {
        this.target = target;
        this.propertyName = propertyName;
        this.valueType = valueType;
        this.setupSetter(target.getClass());
        this.setupGetter(target.getClass());
    }

    /**
     * Capitalises only the first letter: ("set", "x") gives "setX"; a null or empty name returns
     * the bare prefix.
     */
    static String buildAccessorName(String prefix, String propertyName) {
        if (propertyName == null || propertyName.length() == 0) {
            return prefix;
        }

        return prefix + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
    }

    private Method findAccessor(Class cls, String accessorPrefix, Class valueType) {
        String accessorName = buildAccessorName(accessorPrefix, this.propertyName);
        Method returnVal = null;

        // A null value type means a getter: a no-arg public method, inherited ones included, else
        // one declared on this class itself and made accessible.
        if (valueType == null) {
            try {
                returnVal = cls.getMethod(accessorName, new Class[0]);
            } catch (NoSuchMethodException e) {
                try {
                    returnVal = cls.getDeclaredMethod(accessorName, new Class[0]);
                    returnVal.setAccessible(true);
                } catch (NoSuchMethodException e2) {
                    DebugLog.logSevere("PropertyValuesHolder, Couldn't find no-arg method for property " + this.propertyName + ": " + e);
                }
            }
        } else {
            Class[] typeVariants;
            Class[] classArg = new Class[1];
            // The variant list comes from the field, which the constructor set to the requested
            // type; any other type tries only itself.
            if (this.valueType.equals(Float.class)) {
                typeVariants = floatTypes;
            } else if (this.valueType.equals(Integer.class)) {
                typeVariants = intTypes;
            } else if (this.valueType.equals(Double.class)) {
                typeVariants = doubleTypes;
            } else {
                typeVariants = new Class[]{this.valueType};
            }
            for (Class typeVariant : typeVariants) {
                classArg[0] = typeVariant;
                try {
                    returnVal = cls.getMethod(accessorName, classArg);
                    // Records the matched type, so a setX(float) found for Float.class leaves
                    // valueType as float's primitive class.
                    this.valueType = typeVariant;
                    return returnVal;
                } catch (NoSuchMethodException e3) {
                    try {
                        returnVal = cls.getDeclaredMethod(accessorName, classArg);
                        returnVal.setAccessible(true);
                        this.valueType = typeVariant;
                        return returnVal;
                    } catch (NoSuchMethodException e4) {
                        // try the next type variant
                    }
                }
            }
            // Reached only when no variant matched, and null is returned.
            DebugLog.logSevere("PropertyValuesHolder, Couldn't find setter/getter for property " + this.propertyName + " with value type " + this.valueType);
        }
        return returnVal;
    }

    @SuppressWarnings("unchecked")
    private void setupGetter(Class targetClass) {
        this.getter = this.lookupAccessor(targetClass, getterCache, "get", null);
    }

    private Method lookupAccessor(Class targetClass, HashMap<Class, HashMap<String, Method>> cache,
                                  String accessorPrefix, Class valueType) {
        try {
            // The write lock covers the cache read, the search and the insert together.
            this.lock.writeLock().lock();
            HashMap<String, Method> propertyMap = (HashMap<String, Method>) cache.get(targetClass);
            Method returnVal = null;
            if (propertyMap != null)
                returnVal = (Method) propertyMap.get(this.propertyName);

            // Setter/getter for property not cached yet
            if (returnVal == null) {
                returnVal = findAccessor(targetClass, accessorPrefix, valueType);
                if (propertyMap == null) {
                    propertyMap = new HashMap<String, Method>();
                    cache.put(targetClass, propertyMap);
                }
                propertyMap.put(this.propertyName, returnVal);
            }
            return returnVal;

        } finally {
            this.lock.writeLock().unlock();
        }
    }

    void setupSetter(Class cls) {
        this.setter = lookupAccessor(cls, setterCache, "set", this.valueType);
    }
}
