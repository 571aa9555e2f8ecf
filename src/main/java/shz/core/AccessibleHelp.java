/*
 * Looks up classes by name, resolves generic type arguments, and lists a class's fields,
 * constructors and methods gathered from the class and its superclasses below Object, each made
 * accessible where the platform allows. Those lists, resolved type arguments and enum constants
 * live in ConcurrentHashMap caches that no method here ever empties, so each is computed once per
 * key and later callers share the same result. Method lookup filters the cached list by name and
 * argument types and, when several fit, picks the most specific one through match. Package
 * scanning over directories and jars feeds subclass discovery, which newObject uses to instantiate
 * abstract types. The invoke methods call methods reflectively or through method handles, falling
 * back to reflection when a handle has the wrong type.
 */
package shz.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalAdjuster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import shz.core.constant.ArrayConstant;
import shz.core.constant.NullConstant;
import shz.core.enums.IEnum;
import shz.core.queue.IArrayQueue;

public final class AccessibleHelp {

    /**
     * Static-only holder; the constructor throws, so even a reflective instantiation fails.
     */
    private AccessibleHelp() {
        throw new IllegalStateException();
    }

    /**
     * Returns null for a blank name or an unknown class; other loading errors such as LinkageError
     * are not caught. Primitive and void keywords are mapped by hand because Class.forName cannot
     * load them by name, so forName("int") gives int.class.
     */
    public static Class<?> forName(String className, boolean initialize, ClassLoader loader) {
        if (NullHelp.isBlank(className)) return null;
        switch (className) {
            case "boolean":
                return boolean.class;
            case "short":
                return short.class;
            case "char":
                return char.class;
            case "int":
                return int.class;
            case "long":
                return long.class;
            case "double":
                return double.class;
            case "byte":
                return byte.class;
            case "float":
                return float.class;
            case "void":
                return void.class;
        }
        try {
            // When initializing, a null loader is replaced by the thread's context loader through
            // the assignment inside the condition. Only if that is also null does it use the
            // one-argument Class.forName, which loads through this class's own loader. Without
            // initialization, a null loader becomes the context loader as it is, and a null there
            // makes Class.forName use the bootstrap loader.
            return initialize ? (loader != null || ((loader = Thread.currentThread().getContextClassLoader()) != null)
                    ? Class.forName(className, true, loader) : Class.forName(className)) :
                    (loader != null ? Class.forName(className, false, loader) :
                            Class.forName(className, false, Thread.currentThread().getContextClassLoader()));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static Class<?> forName(String className, boolean initialize) {
        return forName(className, initialize, null);
    }

    public static Class<?> forName(String className) {
        return forName(className, false, null);
    }

    /**
     * Excludes void, which Class.isPrimitive reports as primitive, so only the eight value types
     * return true.
     */
    public static boolean isPrimitive(Class<?> cls) {
        if (cls == null || cls == void.class) return false;
        return cls.isPrimitive();
    }

    /**
     * Only the eight boxing classes count; Void is not among them, so canCast treats it as an
     * ordinary reference type.
     */
    public static boolean isPrimitiveWrap(Class<?> cls) {
        if (cls == null) return false;
        return cls == Boolean.class || cls == Byte.class || cls == Character.class || cls == Short.class ||
                cls == Integer.class || cls == Long.class || cls == Double.class || cls == Float.class;
    }

    /**
     * True for value-like types: primitives, Boolean, Character, any CharSequence, Number,
     * java.time accessor or adjuster, Date subclass or enum. void and Void are always false.
     */
    public static boolean isCommon(Class<?> cls) {
        if (cls == null || cls == Void.class || cls == void.class) return false;

        return cls.isPrimitive() || cls == Boolean.class || cls == Character.class || CharSequence.class.isAssignableFrom(cls) ||
                Number.class.isAssignableFrom(cls) || TemporalAccessor.class.isAssignableFrom(cls) ||
                TemporalAdjuster.class.isAssignableFrom(cls) || Date.class.isAssignableFrom(cls) ||
                Enum.class.isAssignableFrom(cls);
    }

    /**
     * Reference types fall back to assignability, and a value type paired with a reference type is
     * rejected. Two value types match when boxing or unboxing links them, judged by the end of the
     * destination's type name. Example: src int and des java.lang.Integer gives true because
     * "java.lang.Integer" ends with "ger". Src int and des long gives false because "long" ends
     * with neither "ger" nor "nt".
     */
    public static boolean canCast(Class<?> src, Class<?> des) {
        if (src == null || des == null) return false;
        boolean srcIsP = src.isPrimitive(), srcIsPw = !srcIsP && isPrimitiveWrap(src),
                desIsP = des.isPrimitive(), desIsPw = !desIsP && isPrimitiveWrap(des);

        // True here when exactly one side is primitive or boxed, e.g. int and String, so the pair
        // is rejected.
        if ((srcIsP | srcIsPw) ^ (desIsP | desIsPw)) return false;
        if (!(srcIsP | srcIsPw | desIsP | desIsPw)) return des.isAssignableFrom(src);

        String desName = des.getTypeName();

        switch (src.getTypeName()) {
            case "java.lang.Boolean":
            case "boolean":
                // "boolean" and "java.lang.Boolean" both end with "n".
                return desName.endsWith("n");
            case "java.lang.Byte":
            case "byte":
                return desName.endsWith("te");
            case "java.lang.Character":
            case "char":
                // "char" ends with "ar" and "java.lang.Character" with "ter".
                return desName.endsWith("ter") || desName.endsWith("ar");
            case "java.lang.Short":
            case "short":
                return desName.endsWith("rt");
            case "java.lang.Integer":
            case "int":
                return desName.endsWith("ger") || desName.endsWith("nt");
            case "java.lang.Long":
            case "long":
                return desName.endsWith("g");
            case "java.lang.Double":
            case "double":
                return desName.endsWith("le");
            case "java.lang.Float":
            case "float":
                return desName.endsWith("at");
            // Reached only for void.class, since Void is not a wrapper and fails the check above;
            // void to void ends with "d" and is true.
            case "java.lang.Void":
            case "void":
                return desName.endsWith("d");
            default:
                return false;
        }
    }

    /**
     * Three-level cache: the subject class, then the generic ancestor asked about, then the type
     * parameter name, mapping to the resolved class.
     */
    private static final Map<Class<?>, Map<Class<?>, Map<String, Class<?>>>> PARAMETERIZED_TYPE_CACHE = new ConcurrentHashMap<>(128);

    /**
     * Resolves which class a subclass binds to a named type parameter of an ancestor. For class
     * Foo implements Function<String, Integer>, getParameterizedType(Foo.class, Function.class,
     * "R") gives Integer. getParameterizedType0 never returns null, so every answer, including the
     * Object fallback, is cached; the cast to Class<T> is unchecked.
     */
    public static <T> Class<T> getParameterizedType(Class<?> cls, Class<?> superOrInterface, String typeParamName) {
        Map<Class<?>, Map<String, Class<?>>> typeParamNameMap = PARAMETERIZED_TYPE_CACHE.computeIfAbsent(cls, k -> new ConcurrentHashMap<>(128));
        Map<String, Class<?>> clsMap = typeParamNameMap.computeIfAbsent(superOrInterface, k -> new ConcurrentHashMap<>(128));

        return (Class<T>) clsMap.computeIfAbsent(typeParamName, k -> getParameterizedType0(cls, superOrInterface, typeParamName));
    }

    // Resolves the class bound to the named type parameter, following type variables declared further up
    private static Class<?> getParameterizedType0(Class<?> cls, Class<?> superOrInterface, String typeParamName) {

        // Each pass finds the class in cls's hierarchy that names superOrInterface as its direct
        // parent and reads the argument at the parameter's index. It then either returns a class
        // or, for a type variable declared by an intermediate class, restarts from cls against
        // that class. Example: with class A<T> implements Function<T, String> and class B extends
        // A<Long>, resolving (B, Function, "T") finds A and sees A's own T. It restarts with (A,
        // "T"), finds B, whose superclass is A<Long>, and returns Long.
        ext:
        for (Class<?> cur = cls; (cur = oneTopChild(cur, superOrInterface)) != null; ) {
            int idx = -1;

            TypeVariable<?>[] typeParams = superOrInterface.getTypeParameters();

            for (int i = 0; i < typeParams.length; i++) {
                if (typeParamName.equals(typeParams[i].getName())) {
                    idx = i;
                    break;
                }
            }

            // An unknown parameter name resolves to Object rather than failing.
            if (idx < 0) return Object.class;

            Type genericSuperType = null;

            // An interface may be one of several implemented by cur, so it is matched by its raw
            // class; a superclass has only one candidate.
            if (superOrInterface.isInterface()) {
                for (Type type : cur.getGenericInterfaces()) {
                    if (tryToClass(type) == superOrInterface) {
                        genericSuperType = type;
                        break;
                    }
                }
            } else {
                genericSuperType = cur.getGenericSuperclass();
            }

            Type[] actualTypeParams;

            // A raw supertype such as a bare "implements Function" carries no arguments, so
            // nothing can be resolved.
            if (genericSuperType instanceof ParameterizedType) {
                actualTypeParams = ((ParameterizedType) genericSuperType).getActualTypeArguments();
            } else {
                return Object.class;
            }

            Class<?> result;
            Type actualTypeParam = actualTypeParams[idx];
            // Concrete classes, parameterized types (by their raw class) and generic arrays are
            // answered directly.
            if ((result = tryToClass(actualTypeParam)) != null) return result;

            // Wildcards and other non-variable types give Object.
            if (!(actualTypeParam instanceof TypeVariable)) return Object.class;
            // Reset so the outer loop's condition climbs again from cls, this time toward the
            // class that declared the variable.
            cur = cls;
            // The body runs at most once, because it either restarts the outer loop or returns. A
            // variable declared by a method or constructor has no Class as its declaration and
            // falls through to Object.
            for (GenericDeclaration d; (d = ((TypeVariable<?>) actualTypeParam).getGenericDeclaration()) instanceof Class; ) {
                // The declaring class must be an ancestor of cls; otherwise cls's hierarchy cannot
                // bind the variable.
                if (!((Class<?>) d).isAssignableFrom(cls)) return Object.class;
                typeParamName = ((TypeVariable<?>) actualTypeParam).getName();
                superOrInterface = (Class<?>) d;

                continue ext;
            }
            return Object.class;
        }
        return Object.class;
    }

    // Finds the class in c's hierarchy that directly extends or implements p
    private static Class<?> oneTopChild(Class<?> c, Class<?> p) {
        // Walks superclasses while they still lead to p and returns the one whose superclass is p.
        // Failing that, it checks the interfaces of the last such class, returning that class when
        // it lists p directly, and otherwise recurses into the first interface that extends p.
        // Example: C extends B and B extends A, with A's superclass p, yields A. Null or Object
        // input yields null, which ends the caller's loop.
        if (c == null || c == Object.class) return null;
        Class<?> cur = c;
        for (Class<?> sup; ; ) {
            if ((sup = cur.getSuperclass()) == p) return cur;
            if (sup == null || !p.isAssignableFrom(sup)) break;

            cur = sup;
        }
        // c is reused to hold the first interface that reaches p; if there is none, the recursion
        // receives null and returns null. Example: X implements Sub and Sub extends Function. The
        // superclass walk stops at Object, Sub is chosen, and the recursive call returns Sub
        // because its interfaces list Function.
        c = null;
        for (Class<?> iface : cur.getInterfaces()) {
            if (iface == p) return cur;
            if (c == null && p.isAssignableFrom(iface)) c = iface;
        }
        return oneTopChild(c, p);
    }

    /**
     * Returns the erased class for a plain class, a parameterized type, or a generic array whose
     * component is one of those; type variables, wildcards and nested generic arrays give null.
     */
    private static Class<?> tryToClass(Type type) {
        if (type instanceof ParameterizedType) type = ((ParameterizedType) type).getRawType();

        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof GenericArrayType) {
            Type componentType = ((GenericArrayType) type).getGenericComponentType();
            if (componentType instanceof ParameterizedType) componentType = ((ParameterizedType) componentType).getRawType();
            // A zero-length array is built only to obtain its class, e.g. List<String>[] becomes
            // List[].class.
            if (componentType instanceof Class) return Array.newInstance(((Class<?>) componentType), 0).getClass();
        }
        return null;
    }

    /**
     * Type arguments of a field's declared type, e.g. a Map<String, Integer> field gives [String,
     * Integer]; a raw or non-generic field gives an empty array.
     */
    public static Type[] getTypes(Field field) {
        Type genericType = field.getGenericType();
        if (genericType instanceof ParameterizedType) {
            return ((ParameterizedType) genericType).getActualTypeArguments();
        }
        return NullHelp.empty(Type[].class);
    }

    /**
     * For a class these are its superclass's arguments, e.g. Foo extends ArrayList<String> gives
     * [String]; interfaces the class implements are not examined. For an interface, the first
     * parameterized super-interface is used. If none is parameterized, the last one examined fails
     * the check below and the result is empty.
     */
    public static Type[] getTypes(Class<?> cls) {
        if (cls == null) return NullHelp.empty(Type[].class);
        Type genericSuperType = null;
        if (cls.isInterface()) {
            for (Type type : cls.getGenericInterfaces()) {
                genericSuperType = type;
                if (type instanceof ParameterizedType) break;
            }
        } else {
            genericSuperType = cls.getGenericSuperclass();
        }

        if (genericSuperType instanceof ParameterizedType) {
            return ((ParameterizedType) genericSuperType).getActualTypeArguments();
        }
        return NullHelp.empty(Type[].class);
    }

    /**
     * A variable declared by a method or constructor becomes Object. Anything else that tryToClass
     * cannot handle is looked up by its type name, so a class-level variable named T gives null
     * unless some class is literally named T.
     */
    public static Class<?> typeToClass(Type type) {
        if (type == null) return null;
        Class<?> cls;
        if ((cls = tryToClass(type)) != null) return cls;

        if (type instanceof TypeVariable) {
            GenericDeclaration d = ((TypeVariable<?>) type).getGenericDeclaration();
            if (!(d instanceof Class)) return Object.class;
        }

        return forName(type.getTypeName());
    }

    /**
     * Selects types by index and converts each, e.g. types [String, Integer] with index 1 gives
     * [Integer.class]. A null or empty types array gives an empty result whatever the indexes. The
     * conditions handed to NullHelp.requireNon are more indexes than types and any index outside
     * the array.
     */
    public static Class<?>[] typeToClass(Type[] types, int... indexes) {
        if (NullHelp.isEmpty(types)) return ArrayConstant.EMPTY_CLASS_ARRAY;
        NullHelp.requireNon(types.length < indexes.length);
        Type[] result = new Type[indexes.length];

        for (int i = 0; i < indexes.length; i++) {
            NullHelp.requireNon(indexes[i] < 0 || indexes[i] >= types.length);
            result[i] = types[indexes[i]];
        }

        return Arrays.stream(result).map(AccessibleHelp::typeToClass).toArray(Class[]::new);
    }

    /**
     * Builds a text key from the class name followed by the classes its generic supertype binds,
     * each tagged with its nesting depth. Example: Foo extends ArrayList<String> gives
     * "Foo-java.lang.String1", since String has no parameterized superclass.
     */
    public static String identify(Class<?> cls) {
        if (cls == null) return NullConstant.STRING;

        Type[] types = getTypes(cls);
        if (types.length == 0) return cls.getName();

        StringBuilder sb = new StringBuilder(cls.getName());

        Set<Class<?>> exists = new HashSet<>();

        Arrays.stream(types).map(AccessibleHelp::typeToClass).filter(Objects::nonNull)
                .forEach(c -> identify0(c, sb, exists, 1));
        return sb.toString();
    }

    /**
     * A class with bound arguments contributes only those arguments, one level deeper, not its own
     * name. A class seen before is written again by name at the next depth instead of being
     * expanded, which stops cycles.
     */
    private static void identify0(Class<?> cls, StringBuilder sb, Set<Class<?>> exists, int nest) {
        Type[] types = getTypes(cls);

        if (types.length == 0) {
            sb.append("-").append(cls.getName()).append(nest);
        } else {
            Arrays.stream(types).map(AccessibleHelp::typeToClass).filter(Objects::nonNull).forEach(c -> {
                if (exists.contains(c)) {
                    sb.append("-").append(c.getName()).append(nest + 1);
                } else {
                    exists.add(c);
                    identify0(c, sb, exists, nest + 1);
                }
            });
        }
    }

    /**
     * Already-accessible fields are returned as they are. Otherwise access is requested only when
     * the field is non-public, sits in a non-public class, or is final, since writing a final
     * field reflectively needs it. trySetAccessible reports refusal by returning false, which is
     * ignored, so the result may still be inaccessible.
     */
    public static Field accessible(Field field) {
        if (field.isAccessible()) return field;
        if ((field.getModifiers() & Modifier.PUBLIC) == 0 || (field.getDeclaringClass().getModifiers() & Modifier.PUBLIC) == 0 ||
                (field.getModifiers() & Modifier.FINAL) != 0)
            field.trySetAccessible();
        return field;
    }

    /**
     * Same rule as for fields, without the final case.
     */
    public static <T> Constructor<T> accessible(Constructor<T> constructor) {
        if (constructor.isAccessible()) return constructor;
        if ((constructor.getModifiers() & Modifier.PUBLIC) == 0 || (constructor.getDeclaringClass().getModifiers() & Modifier.PUBLIC) == 0)
            constructor.trySetAccessible();
        return constructor;
    }

    /**
     * Same rule as for constructors.
     */
    public static Method accessible(Method method) {
        if (method.isAccessible()) return method;
        if ((method.getModifiers() & Modifier.PUBLIC) == 0 || (method.getDeclaringClass().getModifiers() & Modifier.PUBLIC) == 0)
            method.trySetAccessible();
        return method;
    }

    /**
     * Per class, every declared field of the class and its superclasses below Object, subclass
     * first, statics and privates included. The cached list is handed out as it is when no
     * predicate is given, so callers must not modify it.
     */
    private static final Map<Class<?>, List<Field>> FIELD_CACHE = new ConcurrentHashMap<>(128);

    /**
     * The do-while scans cls itself before moving up; an interface stops after itself because its
     * superclass is null. The predicate and a positive limit are applied afterwards by collect,
     * leaving the cached list unfiltered.
     */
    public static List<Field> fields(Class<?> cls, Predicate<Field> predicate, int limit) {
        if (cls == null) return Collections.emptyList();

        List<Field> result = FIELD_CACHE.computeIfAbsent(cls, k -> {
            List<Field> fields = new LinkedList<>();
            Class<?> cur = cls;
            do {
                Arrays.stream(cur.getDeclaredFields()).map(AccessibleHelp::accessible).forEach(fields::add);
                cur = cur.getSuperclass();
            } while (cur != null && cur != Object.class);
            return fields.isEmpty() ? Collections.emptyList() : new ArrayList<>(fields);
        });

        return collect(result, predicate, limit);
    }

    /**
     * An empty list or a null predicate returns the given list itself and ignores limit. Otherwise
     * a new filtered list is built, stopping after limit matches when limit is positive. Example:
     * limit 1 yields at most the first match in subclass-first order.
     */
    private static <T> List<T> collect(List<T> result, Predicate<T> predicate, int limit) {
        if (result.isEmpty()) return Collections.emptyList();
        if (predicate == null) return result;

        Stream<T> stream = result.stream().filter(predicate);

        if (limit > 0) {
            return ToList.explicitCollect(stream.limit(limit), limit);
        } else {
            return ToList.collectArray(stream);
        }
    }

    public static List<Field> fields(Class<?> cls, Predicate<Field> predicate) {
        return fields(cls, predicate, 0);
    }

    public static List<Field> fields(Class<?> cls) {
        return fields(cls, null, 0);
    }

    /**
     * Field names in FIELD_CACHE order; a name declared in both a class and its superclass appears
     * twice.
     */
    private static final Map<Class<?>, List<String>> FIELD_NAME_CACHE = new ConcurrentHashMap<>(128);

    /**
     * The computation calls fields, which works on FIELD_CACHE, a different map, so nesting the
     * two computeIfAbsent calls never touches the same map.
     */
    public static List<String> fieldNames(Class<?> cls, Predicate<String> predicate, int limit) {
        if (cls == null) return Collections.emptyList();

        List<String> result = FIELD_NAME_CACHE.computeIfAbsent(cls, k -> {
            List<Field> fields = fields(cls);
            return fields.isEmpty() ? Collections.emptyList() : ToList.explicitCollect(fields.stream().map(Field::getName), fields.size());
        });

        return collect(result, predicate, limit);
    }

    public static List<String> fieldNames(Class<?> cls, Predicate<String> predicate) {
        return fieldNames(cls, predicate, 0);
    }

    public static List<String> fieldNames(Class<?> cls) {
        return fieldNames(cls, null, 0);
    }

    /**
     * Holds superclass constructors too, so callers that want cls's own constructors filter by
     * declaring class, as newObject does.
     */
    private static final Map<Class<?>, List<Constructor<?>>> CONSTRUCTOR_CACHE = new ConcurrentHashMap<>(128);

    public static List<Constructor<?>> constructors(Class<?> cls, Predicate<Constructor<?>> predicate, int limit) {
        if (cls == null) return Collections.emptyList();

        List<Constructor<?>> result = CONSTRUCTOR_CACHE.computeIfAbsent(cls, k -> {
            List<Constructor<?>> constructors = new LinkedList<>();
            Class<?> cur = cls;
            do {
                Arrays.stream(cur.getDeclaredConstructors()).map(AccessibleHelp::accessible).forEach(constructors::add);
                cur = cur.getSuperclass();
            } while (cur != null && cur != Object.class);
            return constructors.isEmpty() ? Collections.emptyList() : new ArrayList<>(constructors);
        });

        return collect(result, predicate, limit);
    }

    public static List<Constructor<?>> constructors(Class<?> cls, Predicate<Constructor<?>> predicate) {
        return constructors(cls, predicate, 0);
    }

    public static List<Constructor<?>> constructors(Class<?> cls) {
        return constructors(cls, null, 0);
    }

    private static final Map<Class<?>, List<Method>> METHOD_CACHE = new ConcurrentHashMap<>(128);

    /**
     * Subclass declarations come before the ones they override, so taking the first match returns
     * the most derived method. Only the superclass chain is walked, so interface default methods
     * are not listed, while private, static and synthetic methods are.
     */
    public static List<Method> methods(Class<?> cls, Predicate<Method> predicate, int limit) {
        if (cls == null) return Collections.emptyList();

        List<Method> result = METHOD_CACHE.computeIfAbsent(cls, k -> {
            List<Method> methods = new LinkedList<>();
            Class<?> cur = cls;
            do {
                Arrays.stream(cur.getDeclaredMethods()).map(AccessibleHelp::accessible).forEach(methods::add);
                cur = cur.getSuperclass();
            } while (cur != null && cur != Object.class);
            return methods.isEmpty() ? Collections.emptyList() : new ArrayList<>(methods);
        });

        return collect(result, predicate, limit);
    }

    public static List<Method> methods(Class<?> cls, Predicate<Method> predicate) {
        return methods(cls, predicate, 0);
    }

    public static List<Method> methods(Class<?> cls) {
        return methods(cls, null, 0);
    }

    /**
     * Picks the first zero-parameter method of that name, which is the most derived declaration.
     */
    public static Method getMethod(Class<?> cls, String methodName) {
        List<Method> methods = methods(cls, m -> m.getName().equals(methodName) && m.getParameterCount() == 0, 1);
        NullHelp.requireNonEmpty(methods);
        return methods.get(0);
    }

    /**
     * Candidates are single-parameter methods whose parameter accepts ptype; with several, an
     * exact type wins, otherwise the most specific one seen.
     */
    public static Method getMethod(Class<?> cls, String methodName, Class<?> ptype) {
        List<Method> methods = methods(cls, m -> {
            if (!m.getName().equals(methodName)) return false;
            Class<?>[] ptypes = m.getParameterTypes();
            return ptypes.length == 1 && ptypes[0].isAssignableFrom(ptype);
        });

        NullHelp.requireNonEmpty(methods);

        if (methods.size() == 1) return methods.get(0);

        Class<?>[] pa = methods.stream().map(m -> m.getParameterTypes()[0]).toArray(Class[]::new);
        int idx = 0;
        // Stops once the current pick equals ptype; otherwise it moves to any candidate whose
        // parameter is a subtype of the current pick. Example: ptype ArrayList with candidates
        // taking Object, List and ArrayList moves from 0 to 1 to 2 and returns the ArrayList one.
        for (int i = 1; i < pa.length && pa[idx] != ptype; i++) {
            if (pa[idx].isAssignableFrom(pa[i])) idx = i;
        }

        return methods.get(idx);
    }

    /**
     * Both parameter types must accept the given ones; ties go to match.
     */
    public static Method getMethod(Class<?> cls, String methodName, Class<?> ptype1, Class<?> ptype2) {
        List<Method> methods = methods(cls, m -> {
            if (!m.getName().equals(methodName)) return false;
            Class<?>[] ptypes = m.getParameterTypes();
            return ptypes.length == 2 && ptypes[0].isAssignableFrom(ptype1) && ptypes[1].isAssignableFrom(ptype2);
        });

        NullHelp.requireNonEmpty(methods);

        if (methods.size() == 1) return methods.get(0);

        Class<?>[][] psa = methods.stream().map(Method::getParameterTypes).toArray(Class[][]::new);

        return methods.get(match(psa, ptype1, ptype2));
    }

    // Narrows the candidate parameter lists position by position, preferring exact and then most specific types
    private static int match(Class<?>[][] psa, Class<?>... ptypes) {
        // ia holds the indexes of surviving candidates and mlen their count. For every position
        // but the last, candidates whose type equals the argument's exactly are kept, and a single
        // survivor is returned at once.
        int mlen = psa.length, j = 0;
        IArrayQueue ia = IArrayQueue.of(mlen);
        for (int i = 0; i < mlen; i++) ia.offer(i);

        for (IArrayQueue nia; j < ptypes.length - 1; j++) {
            nia = IArrayQueue.of(mlen);
            for (int k = 0, i; k < mlen; k++) {
                // Each survivor is polled once and re-offered to ia when exact or to nia
                // otherwise, so mlen bounds the pass.
                if (psa[(i = ia.poll())][j] == ptypes[j]) {
                    ia.offer(i);
                } else {
                    nia.offer(i);
                }
            }

            if ((mlen = ia.size()) == 1) return ia.poll();
            else if (mlen == 0) {
                int nmlen = nia.size();

                // The first candidate is kept by moving it to the back. Each later one stays only
                // if its type is a subtype of the running best, which then becomes its type.
                Class<?> cls = psa[nia.head()][j];
                nia.offer(nia.poll());

                for (int k = 1, i; k < nmlen; k++) {
                    if (cls.isAssignableFrom(psa[(i = nia.poll())][j])) {
                        nia.offer(i);
                        cls = psa[i][j];
                    }
                }

                if (nia.size() == 1) return nia.poll();

                // Of the kept candidates, only those whose type equals the final best return to ia
                // for the next position.
                for (int i; !nia.isEmpty(); ) {
                    if (psa[i = nia.poll()][j] == cls) ia.offer(i);
                }

                if ((mlen = ia.size()) == 1) return ia.poll();
            }
        }

        // At the last position an exact type wins at once, otherwise the most specific type.
        // Example: arguments (ArrayList, String) with candidates (List, Object), (Collection,
        // String), (List, String). Position 0 keeps 0 and 2, which both take List; at position 1,
        // candidate 0 takes Object and candidate 2 takes String exactly and is returned.
        int idx = ia.poll();

        if (psa[idx][j] == ptypes[j]) return idx;
        int i = 0;

        for (; !ia.isEmpty(); ) {
            if (psa[(i = ia.poll())][j] == ptypes[j]) return i;

            if (psa[idx][j].isAssignableFrom(psa[i][j])) idx = i;
        }
        return idx;
    }

    /**
     * Every parameter must accept the given type at its position. With no types, the first
     * zero-parameter method of that name is returned without calling match.
     */
    public static Method getMethod(Class<?> cls, String methodName, Class<?>... ptypes) {
        List<Method> methods = methods(cls, m -> {
            if (!m.getName().equals(methodName)) return false;
            Class<?>[] pTypes = m.getParameterTypes();
            if (pTypes.length != ptypes.length) return false;
            for (int i = 0; i < pTypes.length; i++) {
                if (!pTypes[i].isAssignableFrom(ptypes[i])) return false;
            }
            return true;
        });

        NullHelp.requireNonEmpty(methods);

        if (methods.size() == 1 || ptypes.length == 0) return methods.get(0);

        Class<?>[][] psa = methods.stream().map(Method::getParameterTypes).toArray(Class[][]::new);

        return methods.get(match(psa, ptypes));
    }

    /**
     * Loads classes from bytes supplied by a function, with this class's own loader as parent.
     */
    public final static class CustomClassLoader extends ClassLoader {
        private final Function<String, byte[]> classByteFunc;

        public CustomClassLoader(Function<String, byte[]> classByteFunc) {
            super(CustomClassLoader.class.getClassLoader());
            this.classByteFunc = classByteFunc;
        }

        public CustomClassLoader() {
            this(null);
        }

        /**
         * A non-blank name uses normal parent-first delegation and resolves the class, reaching
         * findClass only when the parent cannot load it. A blank name asks the function for bytes
         * with a null name and defines whatever class they contain.
         */
        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            if (NullHelp.nonBlank(name)) {
                return super.loadClass(name, true);
            }
            return classByteFunc == null ? null : loadClass(classByteFunc.apply(null));
        }

        public Class<?> loadClass(byte[] bytes) {
            NullHelp.requireNonEmpty(bytes);
            // A null name lets the JVM take the name from the bytes; defining the same name twice
            // in one loader throws LinkageError.
            return defineClass(null, bytes, 0, bytes.length);
        }

        /**
         * Without a function, or when it supplies null or no bytes, the parent ClassLoader's
         * findClass is used, which throws ClassNotFoundException.
         */
        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] bytes;
            return classByteFunc == null || NullHelp.isEmpty(bytes = classByteFunc.apply(name)) ? super.findClass(name) :
                    defineClass(name, bytes, 0, bytes.length);
        }
    }

    /**
     * Each of these returns null for a null supplier; otherwise the stream for a class name is
     * read into bytes via IOHelp.read when the loader needs it.
     */
    public static ClassLoader getClassLoader(Function<String, InputStream> classIs) {
        return classIs == null ? null : new CustomClassLoader(name -> IOHelp.read(classIs.apply(name)));
    }

    /**
     * The modifier can rewrite the class bytes before they are defined.
     */
    public static ClassLoader getClassLoader(Function<String, InputStream> classIs, Function<byte[], byte[]> modifier) {
        return classIs == null ? null : new CustomClassLoader(name -> modifier.apply(IOHelp.read(classIs.apply(name))));
    }

    /**
     * Modifiers run in the given order and are composed anew on each class load; at least one is
     * required, as modifiers[0] is read unconditionally.
     */
    @SafeVarargs
    public static ClassLoader getClassLoader(Function<String, InputStream> classIs, Function<byte[], byte[]>... modifiers) {
        return classIs == null ? null : new CustomClassLoader(name -> {
            Function<byte[], byte[]> modifier = modifiers[0];
            for (int i = 1; i < modifiers.length; i++) modifier = modifier.andThen(modifiers[i]);
            return modifier.apply(IOHelp.read(classIs.apply(name)));
        });
    }

    public static ClassLoader getClassLoader(String classpath) {
        return getClassLoader(t -> getLocalClassIs(classpath, t));
    }

    /**
     * Turns a binary name into a class-file path, e.g. "a.b.C" into "a/b/C.class". A blank
     * classpath resolves the path against the directory the context class loader reports for its
     * root resource. Any failure falls back to IOHelp.getIsFromURL with the relative path, and a
     * second failure gives null.
     */
    public static InputStream getLocalClassIs(String classpath, String name) {
        if (NullHelp.isBlank(name)) return null;
        final String path = name.replace('.', '/') + ".class";
        try {
            return IOHelp.getBis(NullHelp.isBlank(classpath) ? new File(FileHelp.fromUrl(Thread.currentThread().getContextClassLoader().getResource("")), path) :
                    new File(classpath, path));
        } catch (Throwable t) {
            try {
                return IOHelp.getIsFromURL(path);
            } catch (Throwable cause) {
                return null;
            }
        }
    }

    public static ClassLoader getClassLoader(String classpath, Function<byte[], byte[]> modifier) {
        return getClassLoader(name -> getLocalClassIs(classpath, name), modifier);

    }

    @SafeVarargs
    public static ClassLoader getClassLoader(String classpath, Function<byte[], byte[]>... modifiers) {
        return getClassLoader(name -> getLocalClassIs(classpath, name), modifiers);
    }

    /**
     * Classes from the bootstrap loader report a null loader, so the context loader stands in.
     */
    public static ClassLoader getClassLoader(Class<?> cls) {
        ClassLoader cl = null;

        if (cls != null) cl = cls.getClassLoader();

        return cl == null ? Thread.currentThread().getContextClassLoader() : cl;
    }

    public static ClassLoader getClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }

    /**
     * Ancestors nearest first, excluding cls and Object; interfaces and Object itself give an
     * empty list.
     */
    public static <T> List<Class<? super T>> getSuperClasses(Class<T> cls) {
        if (cls == null) return Collections.emptyList();

        List<Class<? super T>> result = new LinkedList<>();
        for (Class<? super T> cur = cls.getSuperclass(); cur != null && cur != Object.class; cur = cur.getSuperclass()) {
            result.add(cur);
        }

        return result.isEmpty() ? Collections.emptyList() : result;
    }

    /**
     * Breadth-first over member classes at every depth; e.g. A declaring B and C, with B declaring
     * D, gives [B, C, D].
     */
    @SuppressWarnings("all")
    public static List<Class<?>> getInnerClasses(Class<?> cls) {
        if (cls == null) return Collections.emptyList();

        List<Class<?>> result = new LinkedList<>();
        Queue<Class<?>[]> queue = new LinkedList<>();
        queue.offer(cls.getDeclaredClasses());

        while (!queue.isEmpty()) {
            for (Class<?> c : queue.poll()) {
                result.add(c);
                queue.offer(c.getDeclaredClasses());
            }
        }

        return result.isEmpty() ? Collections.emptyList() : result;
    }

    /**
     * An interface yields a set holding just itself. For a class, the interfaces directly named by
     * it and by each superclass are gathered in that order, but interfaces these extend are not
     * added. The linked set drops repeats while keeping first-seen order.
     */
    public static Set<Class<?>> getInterfaces(Class<?> cls) {
        if (cls == null) return Collections.emptySet();

        if (cls.isInterface()) {
            return ToSet.asSet(cls);
        }

        Set<Class<?>> result = new LinkedHashSet<>();

        for (Class<?> cur = cls; ; ) {
            Class<?>[] interfaces = cur.getInterfaces();
            if (NullHelp.nonEmpty(interfaces)) result.addAll(Arrays.asList(interfaces));
            if ((cur = cur.getSuperclass()) == null || cur == Object.class) break;
        }

        return result.isEmpty() ? Collections.emptySet() : result;
    }

    /**
     * Finds every classpath root holding the package's directory, e.g. "shz.core" as "shz/core".
     * It scans directories for file URLs and jar contents for jar URLs, adding classes that pass
     * predicate until limit is reached; zero or less means no cap. Classes are loaded without
     * initialization, so scanning does not run static initializers.
     */
    public static List<Class<?>> getClasses(ClassLoader cl, Predicate<Class<?>> predicate, int limit, String packageName) {
        if (packageName == null) return Collections.emptyList();

        final String packagePath = packageName.replace('.', '/');
        Enumeration<URL> resources;

        try {
            resources = cl.getResources(packagePath);
        } catch (IOException e) {
            return Collections.emptyList();
        }

        // The trailing dot lets class names be appended directly; the root package keeps an empty
        // prefix so names get no leading dot.
        packageName = "".equals(packageName) ? "" : packageName + ".";

        List<Class<?>> result = new LinkedList<>();

        while (resources.hasMoreElements()) {
            final URL url = resources.nextElement();
            String protocol = url.getProtocol();
            if ("file".equals(protocol)) {
                try {
                    // The file part of a URL is percent-encoded, so it is decoded before use, e.g.
                    // %20 back to a space.
                    getClassesFromFile(cl, predicate, limit, packageName,
                            new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8.name())), result);
                } catch (UnsupportedEncodingException ignored) {
                }
            } else if ("jar".equals(protocol)) {
                try {
                    getClassesFromJarFile(cl, predicate, limit, packageName, ((JarURLConnection) url.openConnection()).getJarFile(), packagePath, result);
                } catch (IOException ignored) {
                }
            }

            // Stops before fetching further roots once enough classes are found.
            if (limit > 0 && result.size() >= limit) break;
        }

        return result.isEmpty() ? Collections.emptyList() : result;
    }

    /**
     * Each subdirectory extends the package prefix, e.g. "a." plus "sub" gives "a.sub.". A file
     * X.class there becomes "a.sub.X" once its six-character suffix is cut. Failures while loading
     * or testing a class are swallowed, so one bad class does not stop the scan.
     */
    private static void getClassesFromFile(ClassLoader cl, Predicate<Class<?>> predicate, int limit, String packageName, File file, List<Class<?>> result) {
        File[] files = file.listFiles(child -> child.isDirectory() || child.getName().endsWith(".class"));

        if (NullHelp.isEmpty(files)) return;

        for (File f : files) {
            if (limit > 0 && result.size() >= limit) return;
            if (f.isDirectory())
                getClassesFromFile(cl, predicate, limit, packageName + f.getName() + ".", f, result);
            else {
                try {
                    Class<?> forName = forName(packageName + f.getName().substring(0, f.getName().length() - 6), false, cl);
                    if (predicate == null || predicate.test(forName)) {
                        result.add(forName);
                        if (limit > 0 && result.size() >= limit) return;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Entries outside the package path are skipped by prefix. The prefix is rebuilt from each
     * entry's directory, e.g. "a/b/C.class" gives "a.b.". Since "a.b." and "a/b/" have the same
     * length, the simple name is cut at that offset, giving "C".
     */
    private static void getClassesFromJarFile(ClassLoader cl, Predicate<Class<?>> predicate, int limit,
                                              String packageName, JarFile jarFile, String packagePath, List<Class<?>> result) {
        Enumeration<JarEntry> entries = jarFile.entries();

        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            // A leading slash is dropped so the prefix test and the cut below line up with package
            // paths.
            name = name.charAt(0) == '/' ? name.substring(1) : name;

            if (!name.startsWith(packagePath)) continue;

            int last = name.lastIndexOf('/');
            packageName = last != -1 ? name.substring(0, last).replace('/', '.') + '.' : packageName;

            if (!name.endsWith(".class") || entry.isDirectory()) continue;

            try {
                Class<?> forName = forName(packageName + name.substring(packageName.length(), name.length() - 6), false, cl);
                if (predicate == null || predicate.test(forName)) {
                    result.add(forName);
                    if (limit > 0 && result.size() >= limit) break;
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Scans every classpath root with the context loader.
     */
    public static List<Class<?>> getClasses(Predicate<Class<?>> predicate, int limit) {
        return getClasses(getClassLoader(), predicate, limit, "");
    }

    /**
     * Unlike the single-package form, a null predicate returns nothing. With a positive limit the
     * budget is shared across packages: limit 5 with 3 found in the first package leaves 2 for the
     * next.
     */
    public static List<Class<?>> getClasses(ClassLoader cl, Predicate<Class<?>> predicate, int limit, String... packageNames) {
        if (predicate == null) return Collections.emptyList();

        List<Class<?>> result = new LinkedList<>();

        for (String name : ToSet.asSet(packageNames)) {
            if (name == null) continue;
            if (limit <= 0) {
                result.addAll(getClasses(cl, predicate, limit, name));
            } else {
                if (result.size() >= limit) break;

                result.addAll(getClasses(cl, predicate, limit - result.size(), name));
            }
        }

        return result.isEmpty() ? Collections.emptyList() : result;
    }

    public static List<Class<?>> getClasses(Predicate<Class<?>> predicate, int limit, String... packageNames) {
        return getClasses(getClassLoader(), predicate, limit, packageNames);
    }

    /**
     * Keeps concrete classes assignable to cls, which includes cls itself when it is concrete, and
     * then applies predicate.
     */
    public static List<Class<?>> getChildClasses(ClassLoader cl, Class<?> cls, Predicate<Class<?>> predicate, int limit, String packageName) {
        if (cls == null || packageName == null) return Collections.emptyList();

        return getClasses(cl, c ->
                !Modifier.isAbstract(c.getModifiers()) && !Modifier.isInterface(c.getModifiers()) &&
                        cls.isAssignableFrom(c) && (predicate == null || predicate.test(c)), limit, packageName);
    }

    public static List<Class<?>> getChildClasses(Class<?> cls, int limit) {
        return getChildClasses(getClassLoader(), cls, null, limit, "");
    }

    public static List<Class<?>> getChildClasses(ClassLoader cl, Class<?> cls, Predicate<Class<?>> predicate, int limit, String... packageNames) {
        if (cls == null || NullHelp.isEmpty(packageNames)) return Collections.emptyList();

        return getClasses(cl, c ->
                !Modifier.isAbstract(c.getModifiers()) && !Modifier.isInterface(c.getModifiers()) &&
                        cls.isAssignableFrom(c) && (predicate == null || predicate.test(c)), limit, packageNames);
    }

    public static List<Class<?>> getChildClasses(Class<?> cls, Predicate<Class<?>> predicate, int limit, String... packageNames) {
        return getChildClasses(getClassLoader(), cls, predicate, limit, packageNames);
    }

    /**
     * Abstract classes and interfaces are handled by scanning the whole classpath for concrete
     * subtypes and returning the first that can be built. The isPrimitive guard is needed because
     * primitive classes report the abstract modifier. Primitives give boxed zeros and void or Void
     * give null. Any other class needs a no-argument constructor declared by cls itself, and
     * construction failures give null.
     */
    public static <T> T newObject(ClassLoader cl, Class<? extends T> cls) {
        if (cls == null) return null;

        if (!cls.isPrimitive() && Modifier.isAbstract(cls.getModifiers()) || Modifier.isInterface(cls.getModifiers())) {
            //noinspection unchecked
            return (T) getChildClasses(cl, cls, null, 0, "")
                    .stream().map(AccessibleHelp::newObject).filter(Objects::nonNull).findFirst().orElse(null);
        }

        if (isPrimitive(cls)) {
            if (cls == boolean.class) return (T) Boolean.FALSE;
            if (cls == byte.class) return (T) Byte.valueOf((byte) 0);
            if (cls == char.class) return (T) Character.valueOf((char) 0);
            if (cls == short.class) return (T) Short.valueOf((short) 0);
            if (cls == int.class) return (T) Integer.valueOf(0);
            if (cls == long.class) return (T) Long.valueOf(0);
            if (cls == double.class) return (T) Double.valueOf(0D);
            if (cls == float.class) return (T) Float.valueOf(0F);
            throw PRException.impossible();
        }
        if (cls == void.class || cls == Void.class) return null;

        // constructors also lists superclass constructors, hence the declaring-class check.
        List<Constructor<?>> constructors = constructors(cls, c -> c.getDeclaringClass() == cls && c.getParameterCount() == 0, 1);

        if (constructors.isEmpty()) return null;

        try {
            //noinspection unchecked
            return (T) constructors.get(0).newInstance();
        } catch (InstantiationException | InvocationTargetException | IllegalAccessException e) {
            return null;
        }
    }

    public static <T> T newObject(Class<? extends T> cls) {
        return newObject(getClassLoader(cls), cls);
    }

    /**
     * Tries each one-parameter constructor declared by cls in turn and returns the first that
     * builds an instance from initarg. Instantiation, access and constructor exceptions move on to
     * the next constructor, and no success gives null.
     */
    public static <T> T newObject(ClassLoader cl, Class<? extends T> cls, Object initarg) {
        if (cls == null) return null;

        if (Modifier.isAbstract(cls.getModifiers()) || Modifier.isInterface(cls.getModifiers())) {
            //noinspection unchecked
            return (T) getChildClasses(cl, cls, null, 0, "")
                    .stream().map(c -> newObject(c, initarg)).filter(Objects::nonNull).findFirst().orElse(null);
        }

        for (Constructor<?> constructor : constructors(cls, c -> c.getDeclaringClass() == cls && c.getParameterCount() == 1)) {
            try {
                //noinspection unchecked
                return (T) constructor.newInstance(initarg);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }

        return null;
    }

    public static <T> T newObject(Class<? extends T> cls, Object initarg) {
        return newObject(getClassLoader(cls), cls, initarg);
    }

    /**
     * Same approach, for constructors whose parameter count equals the number of arguments.
     */
    public static <T> T newObject(ClassLoader cl, Class<? extends T> cls, Object... initargs) {
        if (cls == null) return null;

        if (Modifier.isAbstract(cls.getModifiers()) || Modifier.isInterface(cls.getModifiers())) {
            //noinspection unchecked
            return (T) getChildClasses(cl, cls, null, 0, "")
                    .stream().map(c -> newObject(c, initargs)).filter(Objects::nonNull).findFirst().orElse(null);
        }

        for (Constructor<?> constructor : constructors(cls, c -> c.getDeclaringClass() == cls && c.getParameterCount() == initargs.length)) {
            try {
                //noinspection unchecked
                return (T) constructor.newInstance(initargs);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }

        return null;
    }

    public static <T> T newObject(Class<? extends T> cls, Object... initargs) {
        return newObject(getClassLoader(cls), cls, initargs);
    }

    /**
     * A null loader resolves and initializes the class through forName; otherwise the given loader
     * loads it. Any Throwable during loading or construction gives null.
     */
    public static <T> T newObject(String className, ClassLoader cl) {
        try {
            //noinspection unchecked
            return newObject(cl == null ? (Class<? extends T>) forName(className, true) :
                    (Class<? extends T>) cl.loadClass(className));
        } catch (Throwable t) {
            return null;
        }
    }

    public static <T> T newObject(String className, ClassLoader cl, Object initarg) {
        try {
            //noinspection unchecked
            return newObject(cl == null ? (Class<? extends T>) forName(className, true) :
                    (Class<? extends T>) cl.loadClass(className), initarg);
        } catch (Throwable t) {
            return null;
        }
    }

    public static <T> T newObject(String className, ClassLoader cl, Object... initargs) {
        try {
            //noinspection unchecked
            return newObject(cl == null ? (Class<? extends T>) forName(className, true) :
                    (Class<? extends T>) cl.loadClass(className), initargs);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Each call builds a new CustomClassLoader, so classes its parent cannot find are defined
     * afresh each time, giving distinct Class objects across calls.
     */
    public static <T> T newObject(String className, String classpath) {
        return newObject(className, getClassLoader(classpath));
    }

    public static <T> T newObject(String className, String classpath, Object initarg) {
        return newObject(className, getClassLoader(classpath), initarg);
    }

    public static <T> T newObject(String className, String classpath, Object... initargs) {
        return newObject(className, getClassLoader(classpath), initargs);
    }

    /**
     * Makes a shallow copy: the new instance comes from a no-argument constructor, and
     * requireNonNull throws when none can be used. Every field of the class and its superclasses
     * is copied by reference, in parallel and in no fixed order. Fields that cannot be written,
     * such as static finals, are skipped silently because setField ignores IllegalAccessException.
     */
    public static <T> T cloneObject(T t) {
        if (t == null) return null;
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) t.getClass();

        T obj = Objects.requireNonNull(newObject(cls));

        fields(cls).parallelStream().forEach(f -> setField(f, obj, getField(f, t)));

        return obj;
    }

    /**
     * Static fields ignore obj. An IllegalAccessException gives null, while a receiver of the
     * wrong type still throws IllegalArgumentException from Field.get.
     */
    public static <T> T getField(Field field, Object obj) {
        try {
            //noinspection unchecked
            return (T) field.get(obj);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public static void setField(Field field, Object obj, Object val) {
        try {
            field.set(obj, val);
        } catch (IllegalAccessException ignored) {
        }
    }

    /**
     * Enum constants per enum class, and for an interface the combined constants of every enum
     * implementing it.
     */
    @SuppressWarnings("unchecked")
    private static final Map<Class<?>, List<?>> ENUM_CACHE = new ConcurrentHashMap<>(128);

    /**
     * Constants come in ordinal order; if EnumSet.allOf fails, an empty list is cached for the
     * class.
     */
    public static <T extends Enum<T>> List<T> enumSet(Class<?> cls) {
        if (cls == null || !Enum.class.isAssignableFrom(cls)) return Collections.emptyList();

        return (List<T>) ENUM_CACHE.computeIfAbsent(cls, k -> {
            EnumSet<T> enumSet = null;
            try {
                //noinspection unchecked
                enumSet = EnumSet.allOf((Class<T>) cls);
            } catch (Throwable ignored) {
            }

            return enumSet == null ? Collections.emptyList() : ToList.collectArray(enumSet.stream());
        });
    }

    public static <S> List<S> enumSets(Class<S> cls) {
        if (cls == null) return Collections.emptyList();

        // A non-interface goes straight to enumSet, which gives an empty list for a non-enum
        // class.
        if (!Modifier.isInterface(cls.getModifiers())) {
            //noinspection unchecked
            return (List<S>) enumSet(cls);
        } else {
            // enumSet caches each enum in ENUM_CACHE as well, so this must not run inside its computeIfAbsent
            List<?> list = ENUM_CACHE.get(cls);
            // Found through a full classpath scan for concrete implementors, keeping the constants
            // of those that are enums. Check and store are separate steps, so concurrent first
            // calls may both scan and the last store wins.
            if (list == null) ENUM_CACHE.put(cls, list = ToList.collectArray(getChildClasses(cls, 0)
                    .parallelStream().map(AccessibleHelp::enumSet).filter(NullHelp::nonEmpty).flatMap(Collection::stream)));
            //noinspection unchecked
            return (List<S>) list;
        }
    }

    /**
     * Maps a type name to its IEnum class. NullConstant.CLASS marks a miss because
     * ConcurrentHashMap cannot hold null values, so misses are cached too.
     */
    private static final Map<String, Class<?>> ENUM_TYPE_CLASS_CACHE = new ConcurrentHashMap<>(128);

    /**
     * A name containing a dot after its first character is taken as fully qualified; otherwise the
     * whole classpath is scanned for the first IEnum class with that simple name. A found class
     * that is not an enum yields an empty list.
     */
    public static <E extends Enum<E>, T extends IEnum<?, ?>> List<T> enumSet(String typeName) {
        if (NullHelp.isBlank(typeName)) return Collections.emptyList();

        Class<?> resultCls = ENUM_TYPE_CLASS_CACHE.computeIfAbsent(typeName, k -> {
            Class<?> cls;

            if (typeName.indexOf(".") > 0) {
                cls = forName(typeName);
            } else {
                List<Class<?>> classes = getClasses(c -> IEnum.class.isAssignableFrom(c) && c.getSimpleName().equals(typeName), 1);

                if (classes.isEmpty()) cls = null;
                else cls = classes.get(0);
            }

            return cls != null && IEnum.class.isAssignableFrom(cls) ? cls : NullConstant.CLASS;
        });

        if (resultCls == NullConstant.CLASS) return Collections.emptyList();

        List<E> ts = enumSet(resultCls);

        if (ts.isEmpty()) return Collections.emptyList();
        //noinspection unchecked
        return ToList.explicitCollect(ts.stream().map(e -> (T) e), ts.size());

    }

    /**
     * Calls the most derived zero-parameter method of that name on the receiver's runtime class.
     * Void methods give null, and access or invocation failures are rethrown wrapped by
     * PRException.of.
     */
    @SuppressWarnings("unchecked")
    public static <T, U> U invoke(T receiver, String methodName) {

        try {
            Method method = getMethod(receiver.getClass(), methodName);
            if (method.getReturnType() == void.class) {
                method.invoke(receiver);
                return null;
            } else {
                return (U) method.invoke(receiver);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw PRException.of(e);
        }
    }

    /**
     * The method is chosen by the one-type getMethod, so the most specific overload accepting
     * ptype is called.
     */
    @SuppressWarnings("unchecked")
    public static <T, U> U invoke(T receiver, String methodName, Class<?> ptype, Object arg) {
        try {
            Method method = getMethod(receiver.getClass(), methodName, ptype);
            if (method.getReturnType() == void.class) {
                method.invoke(receiver, arg);
                return null;
            } else {
                return (U) method.invoke(receiver, arg);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw PRException.of(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T, U> U invoke(T receiver, String methodName, Class<?>[] ptypes, Object[] args) {
        try {
            Method method = getMethod(receiver.getClass(), methodName, ptypes);
            if (method.getReturnType() == void.class) {
                method.invoke(receiver, args);
                return null;
            } else {
                return (U) method.invoke(receiver, args);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Instantiates the class through its no-argument constructor first; requireNonNull throws
     * NullPointerException when that fails.
     */
    public static <T> T invoke(String name, ClassLoader classLoader, String methodName) {
        //noinspection unchecked
        return invoke(Objects.requireNonNull(newObject(name, classLoader)), methodName);
    }

    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, Class<?> ptype, Object arg) {
        //noinspection unchecked
        return invoke(Objects.requireNonNull(newObject(name, classLoader)), methodName, ptype, arg);
    }

    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, Class<?>[] ptypes, Object[] args) {
        //noinspection unchecked
        return invoke(Objects.requireNonNull(newObject(name, classLoader)), methodName, ptypes, args);
    }

    /**
     * Looks up a method handle whose type is exactly rtype, or void when rtype is null, with no
     * parameters. A limit of "static" looks for a static method, and anything else looks for a
     * virtual method bound to receiver. A WrongMethodTypeException while invoking falls back to
     * the reflective zero-argument invoke, and other throwables are wrapped by PRException.of.
     */
    public static <T, U> U invoke(T receiver, String methodName, String limit, Class<?> rtype) {
        MethodHandle methodHandle = getMethodHandle(limit, MethodHandles.lookup(), receiver, methodName,
                MethodType.methodType(rtype == null ? void.class : rtype));

        try {
            if (rtype == null || rtype == void.class) {
                methodHandle.invokeWithArguments();
                return null;
            } else {
                return (U) methodHandle.invokeWithArguments();
            }
        } catch (WrongMethodTypeException t) {
            return invoke(receiver, methodName);
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    /**
     * The lookup is created in this class, so it sees only members this class may access.
     * findVirtual throws IllegalAccessException for a static method, so the retry with findStatic
     * lets callers reach static methods without passing "static". A static handle is unbound, and
     * the receiver serves only for its class. Lookup failures surface as PRException.
     */
    private static <T> MethodHandle getMethodHandle(String limit, MethodHandles.Lookup lookup, T receiver, String name, MethodType type) {
        try {
            if ("static".equals(limit)) {
                return lookup.findStatic(receiver.getClass(), name, type);
            } else {
                try {
                    return lookup.findVirtual(receiver.getClass(), name, type).bindTo(receiver);
                } catch (NoSuchMethodException e) {
                    throw PRException.of(e);
                } catch (IllegalAccessException e) {
                    return lookup.findStatic(receiver.getClass(), name, type);
                }
            }
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    /**
     * An empty limit selects the virtual-first lookup.
     */
    public static <T, U> U invoke(T receiver, String methodName, Class<?> rtype) {
        return invoke(receiver, methodName, "", rtype);
    }

    /**
     * One-parameter form of the handle invoke; a null limit behaves like the empty one, since only
     * "static" is checked.
     */
    @SuppressWarnings("unchecked")
    public static <T, U> U invoke(T receiver, String methodName, String limit, Class<?> rtype, Class<?> ptype, Object arg) {
        MethodHandle methodHandle = getMethodHandle(limit, MethodHandles.lookup(), receiver, methodName,
                MethodType.methodType(rtype == null ? void.class : rtype, ptype));

        try {
            if (rtype == null || rtype == void.class) {
                methodHandle.invokeWithArguments(arg);
                return null;
            } else {
                return (U) methodHandle.invokeWithArguments(arg);
            }
        } catch (WrongMethodTypeException t) {
            return invoke(receiver, methodName, ptype, arg);
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    public static <T, U> U invoke(T receiver, String methodName, Class<?> rtype, Class<?> ptype, Object arg) {
        return invoke(receiver, methodName, null, rtype, ptype, arg);
    }

    /**
     * Multi-parameter form; on a handle type mismatch it falls back to the reflective invoke with
     * the same parameter types.
     */
    @SuppressWarnings("unchecked")
    public static <T, U> U invoke(T receiver, String methodName, String limit, Class<?> rtype, Class<?>[] ptypes, Object[] args) {
        MethodHandle methodHandle = getMethodHandle(limit, MethodHandles.lookup(), receiver, methodName,
                MethodType.methodType(rtype == null ? void.class : rtype, ptypes));

        try {
            if (rtype == null || rtype == void.class) {
                methodHandle.invokeWithArguments(args);
                return null;
            } else {
                return (U) methodHandle.invokeWithArguments(args);
            }
        } catch (WrongMethodTypeException t) {
            return invoke(receiver, methodName, ptypes, args);
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    public static <T, U> U invoke(T receiver, String methodName, Class<?> rtype, Class<?>[] ptypes, Object[] args) {
        return invoke(receiver, methodName, null, rtype, ptypes, args);
    }

    /**
     * Instantiates by the no-argument constructor, then calls the handle-based invoke on the new
     * object.
     */
    @SuppressWarnings("unchecked")
    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, String limit, Class<?> rtype) {
        return invoke(newObject(name, classLoader), methodName, limit, rtype);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, Class<?> rtype) {
        return invoke(newObject(name, classLoader), methodName, "", rtype);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, String limit, Class<?> rtype, Class<?> ptype, Object arg) {
        return invoke(newObject(name, classLoader), methodName, limit, rtype, ptype, arg);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, Class<?> rtype, Class<?> ptype, Object arg) {
        return invoke(newObject(name, classLoader), methodName, null, rtype, ptype, arg);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, String limit, Class<?> rtype, Class<?>[] ptypes, Object[] args) {
        return invoke(newObject(name, classLoader), methodName, limit, rtype, ptypes, args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, Class<?> rtype, Class<?>[] ptypes, Object[] args) {
        return invoke(newObject(name, classLoader), methodName, null, rtype, ptypes, args);
    }

    /**
     * A missing element or annotation type counts as absent rather than throwing.
     */
    public static boolean isAnnotationPresent(AnnotatedElement a, Class<? extends Annotation> c) {
        return a != null && c != null && a.isAnnotationPresent(c);
    }

    public static boolean nonAnnotationPresent(AnnotatedElement a, Class<? extends Annotation> c) {
        return !isAnnotationPresent(a, c);
    }

    public static boolean isAnyAnnotationPresent(AnnotatedElement a, Class<? extends Annotation> c1, Class<? extends Annotation> c2) {
        return isAnnotationPresent(a, c1) || isAnnotationPresent(a, c2);
    }

    public static boolean nonAnyAnnotationPresent(AnnotatedElement a, Class<? extends Annotation> c1, Class<? extends Annotation> c2) {
        return !isAnyAnnotationPresent(a, c1, c2);
    }

    /**
     * Checked in parallel; an empty list of types gives false.
     */
    public static boolean isAnyAnnotationPresent(AnnotatedElement a, Class<? extends Annotation>... cs) {
        return Arrays.stream(cs).parallel().anyMatch(c -> isAnnotationPresent(a, c));
    }

    public static boolean nonAnyAnnotationPresent(AnnotatedElement a, Class<? extends Annotation>... cs) {
        return !isAnyAnnotationPresent(a, cs);
    }

    public static boolean isAllAnnotationPresent(AnnotatedElement a, Class<? extends Annotation> c1, Class<? extends Annotation> c2) {
        return isAnnotationPresent(a, c1) && isAnnotationPresent(a, c2);
    }

    public static boolean nonAllAnnotationPresent(AnnotatedElement a, Class<? extends Annotation> c1, Class<? extends Annotation> c2) {
        return !isAllAnnotationPresent(a, c1, c2);
    }

    /**
     * An empty list of types gives true, as allMatch does.
     */
    public static boolean isAllAnnotationPresent(AnnotatedElement a, Class<? extends Annotation>... cs) {
        return Arrays.stream(cs).parallel().allMatch(c -> isAnnotationPresent(a, c));
    }

    public static boolean nonAllAnnotationPresent(AnnotatedElement a, Class<? extends Annotation>... cs) {
        return !isAllAnnotationPresent(a, cs);
    }

    /**
     * Reads the first field matching predicate in subclass-first order, statics included; no match
     * or a null object gives null.
     */
    public static <T> T getField(Object obj, Predicate<Field> predicate) {
        if (obj == null) return null;

        List<Field> fields = fields(obj.getClass(), predicate, 1);

        if (fields.isEmpty()) return null;

        return getField(fields.get(0), obj);
    }

    /**
     * The annotation instance is fetched only after its presence is confirmed, so predicate never
     * receives null.
     */
    public static <T, A extends Annotation> T getFieldByAnnotation(Object obj, Class<A> cls, Predicate<A> predicate) {
        return getField(obj, f -> isAnnotationPresent(f, cls) && (predicate == null || predicate.test(f.getAnnotation(cls))));
    }

    public static <T, A extends Annotation> T getFieldByAnnotation(Object obj, Class<A> cls) {
        return getField(obj, f -> isAnnotationPresent(f, cls));
    }

    /**
     * Writes only the first matching field; a null object or no match does nothing.
     */
    public static void setField(Object obj, Predicate<Field> predicate, Object value) {
        if (obj == null) return;

        List<Field> fields = fields(obj.getClass(), predicate, 1);

        if (fields.isEmpty()) return;

        setField(fields.get(0), obj, value);
    }

    public static <A extends Annotation> void setFieldByAnnotation(Object obj, Class<A> cls, Predicate<A> predicate, Object value) {
        setField(obj, f -> isAnnotationPresent(f, cls) && (predicate == null || predicate.test(f.getAnnotation(cls))), value);
    }

    public static <A extends Annotation> void setFieldByAnnotation(Object obj, Class<A> cls, Object value) {
        setField(obj, f -> isAnnotationPresent(f, cls), value);
    }

    /**
     * Offers every non-static, non-final field to func and writes what it returns. Returning
     * NullConstant.OBJECT leaves the field untouched, so func can still set a field to null.
     */
    public static void setField(Object obj, Function<Field, Object> func) {
        if (NullHelp.isBlank(obj) || func == null) return;

        List<Field> result = fields(obj.getClass(),
                f -> !Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()));
        if (result.isEmpty()) return;
        result.forEach(f -> {
            Object value = func.apply(f);
            if (value == NullConstant.OBJECT) return;

            AccessibleHelp.setField(f, obj, value);
        });
    }
}
