// Stand-in for the PBX core: the join of the stand-ins to the persistence that this project carries (its events and address book).
package de.starface.core.component;

/**
 * The persistence of the PBX core is the project's own package
 * {@code de.galvimex.starface.persistence.connector}, which {@code stubs/} cannot name at compile
 * time: the stand-ins make and call its classes by name. A missing class or member throws
 * IllegalStateException.
 */
public final class PersistenceClasses {

    private static final String PACKAGE = "de.galvimex.starface.persistence.connector.";

    private PersistenceClasses() {
    }

    /**
     * @param className e.g. "events.NumberAssignmentsChangedEvent"
     * @return a new instance, made by the public constructor with the parameter types
     */
    public static Object create(String className, Class<?>[] parameterTypes, Object... arguments) {
        try {
            return Class.forName(PACKAGE + className).getConstructor(parameterTypes).newInstance(arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /**
     * @param className e.g. "addressbook.AddressBookHandler"
     * @return the component of the class, from the component provider
     */
    public static Object component(String className) {
        try {
            return StarfaceComponentProvider.getInstance().fetch(Class.forName(PACKAGE + className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot find " + className, e);
        }
    }

    /**
     * @return the result of the public method of the target's class (or interface) named
     */
    public static Object call(Object target, String className, String method, Class<?>[] parameterTypes, Object... arguments) {
        try {
            return Class.forName(PACKAGE + className).getMethod(method, parameterTypes).invoke(target, arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call " + className + "." + method, e);
        }
    }
}
