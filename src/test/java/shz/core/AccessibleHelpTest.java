/*
 * Exercises AccessibleHelp with JUnit 5 tests grouped by area: class facts, generic type
 * resolution, member listing and overload choice, and loading classes from a folder. Further
 * groups cover package scanning, object creation and cloning, enum listing, method invocation and
 * annotation-driven field access. The nested types at the top are shared by those tests. One test
 * compiles a source file at run time with the system Java compiler, so it needs a JDK; another
 * scans the shz.core.scan package.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shz.core.constant.NullConstant;
import shz.core.enums.Cmp;
import shz.core.enums.IEnum;
import shz.core.enums.SimpleEnum;
import shz.core.scan.a.Circle;
import shz.core.scan.a.Shape;
import shz.core.scan.b.AbstractShape;
import shz.core.scan.b.Square;

class AccessibleHelpTest {

    interface Repo<E, ID> {}

    /**
     * Repo's E is bound only indirectly: BaseRepo passes its X through to E and fixes ID as Long,
     * and UserRepo sets X to String. Resolving E from UserRepo therefore means following X through
     * BaseRepo.
     */
    static abstract class BaseRepo<X> implements Repo<X, Long> {}

    static class UserRepo extends BaseRepo<String> {}

    static class Holder {
        /**
         * The declared generic arguments are String and List<Integer>; typeToClass turns the
         * second into raw List.
         */
        Map<String, List<Integer>> map;
    }

    /**
     * The overloads form a ladder from Object to Number to Integer at each position, so the tests
     * can check which one getMethod picks for given argument classes.
     */
    static class Overloads {
        public String m() { return "()"; }
        public String m(Object a) { return "(O)"; }
        public String m(Number a) { return "(N)"; }
        public String m(Integer a) { return "(I)"; }
        public String m(Object a, Object b) { return "(O,O)"; }
        public String m(Number a, Object b) { return "(N,O)"; }
        public String m(Integer a, Number b) { return "(I,N)"; }
        public String m(Object a, Object b, Object c) { return "(O,O,O)"; }
        public String m(Number a, Object b, Object c) { return "(N,O,O)"; }
        public String m(Number a, Number b, Object c) { return "(N,N,O)"; }
        public String m(Number a, Number b, CharSequence c) { return "(N,N,C)"; }
    }

    /**
     * Overrides only the no-argument m, so a test can confirm that the override, not the inherited
     * method, is found.
     */
    static class SubOverloads extends Overloads {
        @Override
        public String m() { return "sub"; }
    }

    static class Failing {
        /**
         * Counts every call, so a test can show that each failing invoke ran the target exactly
         * once.
         */
        int calls;

        public int fail() { calls++; throw new IllegalStateException(); }

        public int fail(int a) { calls++; throw new IllegalStateException(); }
    }

    static class Base {
        Base() {}
        Base(String a, String b) {}
    }

    /**
     * Declares only an int constructor, while Base adds a no-argument one and a two-String one;
     * constructors(NoDefault) still reports all three.
     */
    static class NoDefault extends Base {
        final int value;

        NoDefault(int value) { this.value = value; }
    }

    /**
     * Mixes private, protected and final fields with a static and an instance method, so listing,
     * cloning and invocation each meet every kind.
     */
    static class Point implements Serializable {
        private int x;
        protected String name;
        private final List<String> tags = new ArrayList<>();

        public int sum(int y) { return x + y; }

        public static int square(int v) { return v * v; }
    }

    /**
     * Subclasses a JDK collection, so its own members sit on top of ArrayList's.
     */
    static class MyList extends ArrayList<String> {
        String tag;
    }

    static class MyError extends RuntimeException {
        public String code() { return "E1"; }
    }

    /**
     * Both annotations are kept at run time, which the reflective presence checks need.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Mark { String value() default ""; }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Other {}

    /**
     * first carries both annotations and second only Mark; the static, final and plain int fields
     * show which fields setField changes.
     */
    static class Marked {
        @Mark("a") @Other String first = "1";
        @Mark("b") String second = "2";
        static String shared = "s";
        final String fixed = "f";
        int count;
    }

    /**
     * Two enums sharing one interface let enumSets gather constants across enum classes.
     */
    interface Level extends SimpleEnum {}

    enum Low implements Level { L1, L2 }

    enum High implements Level { H1 }

    @Test
    void classFacts() {
        // "int" resolves to int.class, while an unknown or blank name gives null instead of
        // throwing.
        assertSame(int.class, AccessibleHelp.forName("int"));
        assertSame(String.class, AccessibleHelp.forName("java.lang.String", true));
        assertNull(AccessibleHelp.forName("no.such.Clazz"));
        assertNull(AccessibleHelp.forName(" "));
        assertTrue(AccessibleHelp.isPrimitive(long.class));
        assertFalse(AccessibleHelp.isPrimitive(void.class));
        assertTrue(AccessibleHelp.isPrimitiveWrap(Character.class));
        assertFalse(AccessibleHelp.isPrimitiveWrap(String.class));
        assertTrue(AccessibleHelp.isCommon(LocalDate.class));
        assertTrue(AccessibleHelp.isCommon(Cmp.class));
        assertFalse(AccessibleHelp.isCommon(List.class));
        // canCast allows boxing and unboxing between a primitive and its own wrapper, and casts
        // from subtype to supertype. It rejects int to long and int to Object.
        assertTrue(AccessibleHelp.canCast(int.class, Integer.class));
        assertTrue(AccessibleHelp.canCast(Long.class, long.class));
        assertFalse(AccessibleHelp.canCast(int.class, long.class));
        assertFalse(AccessibleHelp.canCast(int.class, Object.class));
        assertTrue(AccessibleHelp.canCast(ArrayList.class, List.class));
        assertFalse(AccessibleHelp.canCast(List.class, ArrayList.class));
    }

    @Test
    void genericTypes() throws Exception {
        // E and ID resolve through the inheritance chain to String and Long; an unknown variable
        // name such as Z falls back to Object.
        assertSame(String.class, AccessibleHelp.getParameterizedType(UserRepo.class, Repo.class, "E"));
        assertSame(Long.class, AccessibleHelp.getParameterizedType(UserRepo.class, Repo.class, "ID"));
        assertSame(String.class, AccessibleHelp.getParameterizedType(UserRepo.class, BaseRepo.class, "X"));
        assertSame(Object.class, AccessibleHelp.getParameterizedType(UserRepo.class, Repo.class, "Z"));

        Type[] types = AccessibleHelp.getTypes(Holder.class.getDeclaredField("map"));
        assertEquals(2, types.length);
        assertSame(String.class, AccessibleHelp.typeToClass(types[0]));
        assertSame(List.class, AccessibleHelp.typeToClass(types[1]));
        // A class that is not generic itself yields no type arguments, while UserRepo yields its
        // superclass's argument, String.
        assertEquals(0, AccessibleHelp.getTypes(Holder.class).length);
        assertEquals(List.of(String.class), List.of(AccessibleHelp.typeToClass(AccessibleHelp.getTypes(UserRepo.class), 0)));

        // A generic subclass gets a suffix after a hyphen, a plain class gives just its name, and
        // null gives NullConstant.STRING.
        assertEquals(UserRepo.class.getName() + "-java.lang.String1", AccessibleHelp.identify(UserRepo.class));
        assertEquals(Holder.class.getName(), AccessibleHelp.identify(Holder.class));
        assertEquals(NullConstant.STRING, AccessibleHelp.identify(null));
    }

    @Test
    void membersAndOverloads() throws Exception {
        // Fields are listed in declaration order, a name filter narrows them, and the last
        // argument of fields caps the count at 1.
        assertEquals(List.of("x", "name", "tags"), AccessibleHelp.fieldNames(Point.class));
        assertEquals(List.of("name"), AccessibleHelp.fieldNames(Point.class, n -> n.startsWith("n")));
        assertEquals(1, AccessibleHelp.fields(Point.class, f -> true, 1).size());
        // Exactly sum and square are found, so Object's methods are left out.
        assertEquals(Set.of("sum", "square"), AccessibleHelp.methods(Point.class).stream().map(m -> m.getName()).collect(Collectors.toSet()));
        assertEquals(3, AccessibleHelp.constructors(NoDefault.class).size());

        Overloads o = new Overloads();
        assertEquals("()", AccessibleHelp.getMethod(Overloads.class, "m").invoke(o));
        assertEquals("(I)", AccessibleHelp.getMethod(Overloads.class, "m", Integer.class).invoke(o, 1));
        // Long is a Number but not an Integer, so m(Number) is chosen; String fits only m(Object).
        assertEquals("(N)", AccessibleHelp.getMethod(Overloads.class, "m", Long.class).invoke(o, 1L));
        assertEquals("(O)", AccessibleHelp.getMethod(Overloads.class, "m", String.class).invoke(o, ""));
        assertEquals("(I,N)", AccessibleHelp.getMethod(Overloads.class, "m", Integer.class, Integer.class).invoke(o, 1, 2));
        assertEquals("(N,O)", AccessibleHelp.getMethod(Overloads.class, "m", Long.class, Integer.class).invoke(o, 1L, 2));
        assertEquals("(O,O)", AccessibleHelp.getMethod(Overloads.class, "m", String.class, Integer.class).invoke(o, "", 2));
        // With three arguments, a String third reaches the CharSequence version and an Object
        // third falls back to (N,N,O). A String second argument rules out both Number-Number
        // versions.
        assertEquals("(N,N,C)", AccessibleHelp.getMethod(Overloads.class, "m", Long.class, Integer.class, String.class).invoke(o, 1L, 2, ""));
        assertEquals("(N,N,O)", AccessibleHelp.getMethod(Overloads.class, "m", Long.class, Integer.class, Object.class).invoke(o, 1L, 2, 3));
        assertEquals("(N,O,O)", AccessibleHelp.getMethod(Overloads.class, "m", Long.class, String.class, String.class).invoke(o, 1L, "", ""));
        assertThrows(PRException.class, () -> AccessibleHelp.getMethod(Overloads.class, "none"));
        assertEquals(SubOverloads.class, AccessibleHelp.getMethod(SubOverloads.class, "m", new Class<?>[0]).getDeclaringClass());

        // members of a class that extends a JDK class are listed, the JDK's own stay closed
        assertTrue(AccessibleHelp.fieldNames(MyList.class).containsAll(List.of("tag", "size")));
        assertFalse(AccessibleHelp.methods(MyList.class).isEmpty());
        assertFalse(AccessibleHelp.constructors(MyError.class).isEmpty());
        // Reading by field predicate and cloning both reach the subclass's own tag field; invoke
        // with only a name calls the no-argument code().
        MyList list = new MyList();
        list.tag = "t";
        assertEquals("t", AccessibleHelp.getField(list, f -> f.getName().equals("tag")));
        assertEquals("t", AccessibleHelp.cloneObject(list).tag);
        assertEquals("E1", AccessibleHelp.invoke(new MyError(), "code"));
    }

    @Test
    void classLoadingFromAFolderOffTheClassPath(@TempDir Path dir) throws Exception {
        Path src = Files.createDirectories(dir.resolve("src/demo")).resolve("Greeter.java");
        Files.writeString(src, "package demo; public class Greeter { public String hello() { return \"hi\"; } }");
        Path out = Files.createDirectories(dir.resolve("classes"));
        // The class is compiled into a temporary folder outside the class path, so forName must
        // not find it.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), src.toString()));
        assertNull(AccessibleHelp.forName("demo.Greeter"));

        // A loader over the folder finds the class, and the same class works through newObject,
        // through invoke by class name with a loader, and through newObject by class name with a
        // folder path.
        Class<?> greeter = AccessibleHelp.getClassLoader(out.toString()).loadClass("demo.Greeter");
        assertEquals("demo.Greeter", greeter.getName());
        assertEquals("hi", AccessibleHelp.invoke(AccessibleHelp.newObject(greeter), "hello"));
        assertEquals("hi", AccessibleHelp.invoke("demo.Greeter", AccessibleHelp.getClassLoader(out.toString()), "hello"));
        assertEquals("hi", AccessibleHelp.invoke(AccessibleHelp.newObject("demo.Greeter", out.toString()), "hello", String.class));

        AtomicInteger modified = new AtomicInteger();
        // The counter shows that the first function runs once when Greeter loads; it returns its
        // input unchanged. A missing class still throws ClassNotFoundException.
        ClassLoader modifying = AccessibleHelp.getClassLoader(out.toString(), b -> {
            modified.incrementAndGet();
            return b;
        }, b -> b);
        assertNotNull(modifying.loadClass("demo.Greeter"));
        assertEquals(1, modified.get());
        assertThrows(ClassNotFoundException.class, () -> modifying.loadClass("demo.Missing"));

        // This loader takes a function from class name to input stream; getLocalClassIs gives null
        // for a class that is not in the folder.
        ClassLoader fromStream = AccessibleHelp.getClassLoader(name -> AccessibleHelp.getLocalClassIs(out.toString(), name));
        assertNotNull(fromStream.loadClass("demo.Greeter"));
        assertNull(AccessibleHelp.getLocalClassIs(out.toString(), "demo.Missing"));
    }

    @Test
    void classScanning() {
        // A limit of 0 returns every class found, here four across the a and b subpackages.
        assertEquals(Set.of(Shape.class, Circle.class, AbstractShape.class, Square.class),
                new HashSet<>(AccessibleHelp.getClasses(c -> true, 0, "shz.core.scan")));
        // the limit holds across sub-folders
        assertEquals(2, AccessibleHelp.getClasses(c -> true, 2, "shz.core.scan").size());
        // The limit counts across all listed packages together, not per package.
        assertEquals(1, AccessibleHelp.getClasses(c -> true, 1, "shz.core.scan.a", "shz.core.scan.b").size());
        // The scan finds Circle and Square as children of Shape, AbstractShape is not among them,
        // and the filter can drop Circle.
        assertEquals(Set.of(Circle.class, Square.class),
                new HashSet<>(AccessibleHelp.getChildClasses(Shape.class, null, 0, "shz.core.scan")));
        assertEquals(List.of(Square.class), AccessibleHelp.getChildClasses(Shape.class, c -> c != Circle.class, 0, "shz.core.scan"));

        // UserRepo's superclass list holds only BaseRepo, without Object. Interfaces inherited
        // from a superclass are included, and an interface's own result contains itself.
        assertEquals(List.of(BaseRepo.class), AccessibleHelp.getSuperClasses(UserRepo.class));
        assertTrue(AccessibleHelp.getInnerClasses(AccessibleHelpTest.class).containsAll(List.of(Point.class, Low.class)));
        assertEquals(Set.of(Repo.class), AccessibleHelp.getInterfaces(UserRepo.class));
        assertEquals(Set.of(Shape.class), AccessibleHelp.getInterfaces(Shape.class));
    }

    @Test
    void makingAndCopyingObjects() {
        // Primitive classes yield their default values, and void yields null.
        assertEquals(0, (int) AccessibleHelp.newObject(int.class));
        assertEquals(false, AccessibleHelp.newObject(boolean.class));
        assertNull(AccessibleHelp.newObject(void.class));
        assertInstanceOf(Point.class, AccessibleHelp.newObject(Point.class));
        assertInstanceOf(Base.class, AccessibleHelp.newObject(Base.class, "a", "b"));
        // a class without its own no-argument constructor is not made from its superclass's
        assertNull(AccessibleHelp.newObject(NoDefault.class));
        // Base's two-String constructor is not used for NoDefault either, while 7 reaches
        // NoDefault's own int constructor.
        assertNull(AccessibleHelp.newObject(NoDefault.class, "a", "b"));
        assertEquals(7, AccessibleHelp.<NoDefault>newObject(NoDefault.class, 7).value);
        assertInstanceOf(Shape.class, AccessibleHelp.newObject(AbstractShape.class));
        assertInstanceOf(Point.class, AccessibleHelp.newObject(Point.class.getName(), (ClassLoader) null));
        // Creating by name resolves the class first, and an unknown name gives null instead of an
        // exception.
        assertNull(AccessibleHelp.newObject("no.such.Clazz", (ClassLoader) null));

        Point p = new Point();
        p.x = 3;
        p.name = "p";
        p.tags.add("t");
        Point copy = AccessibleHelp.cloneObject(p);
        assertEquals(3, copy.x);
        assertEquals("p", copy.name);
        // The copy is shallow: the int and string fields match, and the final list is the same
        // instance.
        assertSame(p.tags, copy.tags);
    }

    @Test
    void enumLists() {
        // Constants come back in declaration order, and a class that is not an enum gives an empty
        // list.
        assertEquals(List.of(Low.L1, Low.L2), AccessibleHelp.enumSet(Low.class));
        assertEquals(List.of(), AccessibleHelp.enumSet(Point.class));
        assertEquals(Set.of(Low.L1, Low.L2, High.H1), new HashSet<>(AccessibleHelp.enumSets(Level.class)));
        // enumSet by string accepts a simple name, including a nested enum such as High, or a
        // fully qualified name. An unknown name or a non-enum class gives an empty list.
        List<IEnum<?, ?>> cmp = AccessibleHelp.enumSet("Cmp");
        assertEquals(List.of(Cmp.values()), cmp);
        assertEquals(List.of(High.H1), AccessibleHelp.enumSet("High"));
        assertEquals(List.of(Cmp.values()), AccessibleHelp.enumSet(Cmp.class.getName()));
        assertEquals(List.of(), AccessibleHelp.enumSet("NoSuchEnum"));
        assertEquals(List.of(), AccessibleHelp.enumSet("Point"));
    }

    @Test
    void invokingMethods() {
        Point p = new Point();
        p.x = 2;
        // With x = 2, sum(3) gives 5; the static square is also reachable through an instance with
        // separate type and value arrays, and 3 gives 9.
        assertEquals(5, (int) AccessibleHelp.invoke(p, "sum", int.class, 3));
        assertEquals(9, (int) AccessibleHelp.invoke(p, "square", new Class<?>[]{int.class}, new Object[]{3}));
        // These forms add class arguments before the values: sum(5) gives 7, square(4) with the
        // "static" argument gives 16, and sum(4) through arrays gives 6.
        assertEquals(7, (int) AccessibleHelp.invoke(p, "sum", int.class, int.class, 5));
        assertEquals(16, (int) AccessibleHelp.invoke(p, "square", "static", int.class, int.class, 4));
        assertEquals(6, (int) AccessibleHelp.invoke(p, "sum", int.class, new Class<?>[]{int.class}, new Object[]{4}));
        // Invoking by class name makes a fresh Point whose x is 0, so sum(7) returns 7 rather than
        // 9.
        assertEquals(7, (int) AccessibleHelp.invoke(Point.class.getName(), null, "sum", int.class, 7));
        // A missing method and a method that throws both surface as PRException.
        assertThrows(PRException.class, () -> AccessibleHelp.invoke(p, "missing", int.class, 1));
        assertThrows(PRException.class, () -> AccessibleHelp.invoke(new MyError() {
            @Override
            public String code() { throw new IllegalStateException(); }
        }, "code"));

        // a target that throws through its method handle runs once
        Failing f = new Failing();
        assertThrows(PRException.class, () -> AccessibleHelp.invoke(f, "fail", int.class));
        assertThrows(PRException.class, () -> AccessibleHelp.invoke(f, "fail", int.class, int.class, 1));
        assertThrows(PRException.class, () -> AccessibleHelp.invoke(f, "fail", int.class, new Class<?>[]{int.class}, new Object[]{1}));
        // Three calls for three invokes, so no form retries after a failure.
        assertEquals(3, f.calls);
    }

    @Test
    void annotationsAndFields() throws Exception {
        Field first = Marked.class.getDeclaredField("first"), second = Marked.class.getDeclaredField("second");
        // first has both annotations and second only Mark, so the all-check differs between them
        // while the any-check holds for second.
        assertTrue(AccessibleHelp.isAllAnnotationPresent(first, Mark.class, Other.class));
        assertFalse(AccessibleHelp.isAllAnnotationPresent(second, Mark.class, Other.class));
        assertTrue(AccessibleHelp.isAnyAnnotationPresent(second, Mark.class, Other.class));
        // second carries none of Other, Retention or Test, and a null element counts as having no
        // annotation.
        assertTrue(AccessibleHelp.nonAnyAnnotationPresent(second, Other.class, Retention.class, Test.class));
        assertTrue(AccessibleHelp.nonAnnotationPresent(null, Mark.class));

        Marked m = new Marked();
        // Without a filter, the first Mark field in declaration order is read; the filter on the
        // annotation's value selects second.
        assertEquals("1", AccessibleHelp.getFieldByAnnotation(m, Mark.class));
        assertEquals("2", AccessibleHelp.getFieldByAnnotation(m, Mark.class, a -> a.value().equals("b")));
        AccessibleHelp.setFieldByAnnotation(m, Mark.class, a -> a.value().equals("b"), "B");
        AccessibleHelp.setField(m, f -> f.getName().equals("count"), 4);
        assertEquals("B", m.second);
        assertEquals(4, m.count);

        // Returning NullConstant.OBJECT from the value function leaves a field unchanged, and the
        // static shared and final fixed fields keep their values.
        AccessibleHelp.setField(m, f -> f.getName().equals("first") ? "F" : f.getType() == int.class ? 9 : NullConstant.OBJECT);
        assertEquals("F", m.first);
        assertEquals("B", m.second);
        assertEquals(9, m.count);
        assertEquals("s", Marked.shared);
        assertEquals("f", m.fixed);
    }
}
