/*
 * Class loader lookups: a class's defining loader, and loading by name through the thread context
 * loader.
 */
package shz.core.cl;

/**
 * 类加载器帮助类
 */
public final class ClassLoaderHelp {
    private ClassLoaderHelp() {
        throw new IllegalStateException();
    }

    /**
     * 定义该类的加载器,JDK 自身的类为 null
     */
    public static ClassLoader get(Class<?> cls) {
        return cls.getClassLoader();
    }

    /**
     * 从线程上下文加载器加载类,不存在时为 null
     */
    public static Class<?> load(String name) {
        try {
            // Passing false for initialize keeps static initializers from running. LinkageError is
            // caught too, so a class with a broken dependency yields null.
            return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
