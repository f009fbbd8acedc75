/*
 * Reflection helpers for class lookup. getInterfaces walks the superclass chain and expands each
 * declared interface recursively into one ordered set. canCast accepts plain assignability, or a
 * wrapper returned where its primitive is expected. consumerClasses scans the class path breadth
 * first: it walks directories, lists jar entries and queues each jar's manifest Class-Path
 * entries. Every .class name is loaded without initialization and passed to the consumer until the
 * count limit is reached.
 */
package shz.core;

import java.io.File;
import java.lang.invoke.MethodType;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import shz.core.cl.ClassLoaderHelp;

/**
 * 类访问帮助类
 */
public final class AccessibleHelp {
    private AccessibleHelp() {
        throw new IllegalStateException();
    }

    /**
     * cls 为接口时包含其自身,以及 cls 及其父类实现或继承的所有接口(传递)
     */
    public static Set<Class<?>> getInterfaces(Class<?> cls) {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        if (cls.isInterface())
            interfaces.add(cls);
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
            addInterfaces(c, interfaces);
        return interfaces;
    }

    private static void addInterfaces(Class<?> cls, Set<Class<?>> interfaces) {
        // Recurses only when add reports a new interface, so an interface reached through several
        // classes is expanded once.
        for (Class<?> c : cls.getInterfaces())
            if (interfaces.add(c))
                addInterfaces(c, interfaces);
    }

    /**
     * from 类型的值能否作为 to 类型返回,包装类可作为其基本类型
     */
    public static boolean canCast(Class<?> from, Class<?> to) {
        // Example: from Integer.class to int.class wraps int to Integer, which equals from, so the
        // result is true. The reverse pair is false, as Integer is not assignable from int and is
        // not primitive.
        return to.isAssignableFrom(from) || (to.isPrimitive() && MethodType.methodType(to).wrap().returnType() == from);
    }

    /**
     * 扫描类路径(目录及 jar,含 jar 清单的 Class-Path)上的所有类,不初始化地加载后交给 consumer,加载失败的类跳过
     *
     * @param consumer 返回非 null 时计数
     * @param n        计数达到 n 时停止扫描,0 表示扫描全部
     */
    public static void consumerClasses(Function<Class<?>, ?> consumer, int n) {
        Deque<File> paths = new ArrayDeque<>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
            paths.add(new File(path));
        Set<File> visited = new HashSet<>();
        int count = 0;
        while (!paths.isEmpty()) {
            File path = paths.poll();
            // Marking before the exists check records missing paths too, so jars whose manifests
            // list each other cannot loop.
            if (!visited.add(path) || !path.exists())
                continue;
            List<String> names = new ArrayList<>();
            try {
                if (path.isDirectory()) {
                    Path root = path.toPath();
                    try (Stream<Path> files = Files.walk(root)) {
                        files.forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
                    }
                } else {
                    try (JarFile jar = new JarFile(path)) {
                        jar.stream().forEach(e -> names.add(e.getName()));
                        Manifest manifest = jar.getManifest();
                        String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
                        if (classPath != null)
                            for (String entry : classPath.trim().split("\\s+"))
                                paths.add(new File(new URL(path.toURI().toURL(), entry).toURI()));
                    }
                }
            } catch (Exception e) {
                //无法读取的路径或清单条目跳过,已读到的类照常处理
            }
            for (String name : names) {
                if (!name.endsWith(".class"))
                    continue;
                // Drops the six-character .class suffix and turns slashes into dots, so
                // a/b/C.class becomes a.b.C; a name that does not load gives null and is skipped.
                Class<?> cls = ClassLoaderHelp.load(name.substring(0, name.length() - 6).replace('/', '.'));
                // Pre-increment makes count at least 1 here, so an n of 0 or below never matches
                // and the whole class path is scanned.
                if (cls != null && consumer.apply(cls) != null && ++count == n)
                    return;
            }
        }
    }
}
