/*
 * Serves as the InvocationHandler behind JDK dynamic proxies: every interface call goes to a
 * single executor function, and its result is adapted to the method's return type. getProxy
 * collects the interfaces of cls and keeps those its class loader resolves to the same class. It
 * can switch on saving of generated proxy classes before creating the proxy. hashCode, toString
 * and equals are answered locally.
 */
package shz.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.function.Function;

import shz.core.cl.ClassLoaderHelp;
import shz.core.msg.ServerFailureMsg;

/**
 * 接口代理类
 */
public final class InterfaceProxy implements InvocationHandler {
    private final String description;
    /**
     * Receives every proxied call that is not handled as an Object method.
     */
    private final Function<Param, ?> executor;

    public static final class Param {
        public final Object proxy;
        public final Method method;
        /**
         * May be null for methods without parameters, as JDK proxies pass no array in that case.
         */
        public final Object[] args;

        Param(Object proxy, Method method, Object[] args) {
            this.proxy = proxy;
            this.method = method;
            this.args = args;
        }
    }

    private InterfaceProxy(Class<?> cls, Function<Param, ?> executor) {
        description = "Proxy:" + cls.toGenericString();
        this.executor = executor;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        Class<?> dCls = method.getDeclaringClass();
        // hashCode uses object identity and equals compares references, so two proxies are equal
        // only if they are the same object.
        if (dCls == Object.class) {
            switch (method.getName()) {
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return description;
                case "equals":
                    return proxy == args[0];
                case "getClass":
                case "notify":
                case "notifyAll":
                case "wait":
                case "clone":
                case "finalize":
                    return null;
            }
        }
        // The executor always runs, even for void methods, whose result is then discarded.
        Object result = executor.apply(new Param(proxy, method, args));
        Class<?> rt = method.getReturnType();
        if ((rt == void.class) || (rt == Void.class)) {
            return null;
        }
        if (result == null) {
            // Returning null for a primitive return type would fail on unboxing, so a clearer
            // failure naming the type and method is thrown instead.
            if (rt.isPrimitive()) {
                throw notMatch(dCls.getTypeName(), method.getName());
            }
            return null;
        }
        // A result that is not assignable is converted to the raw class of the generic return
        // type; if conversion gives null, the call fails.
        if (!AccessibleHelp.canCast(result.getClass(), rt)) {
            Object cast = FieldSetter.parse(result, TypeHelp.toClass(method.getGenericReturnType()));
            if (cast == null) {
                throw notMatch(dCls.getTypeName(), method.getName());
            }
            return cast;
        }
        return result;
    }

    private PRException notMatch(String typeName, String methodName) {
        return PRException.of(ServerFailureMsg.fail("类:%s,方法:%s返回值与代理类不匹配", typeName, methodName));
    }

    @SuppressWarnings({"unchecked", "AccessStaticViaInstance", "SuspiciousMethodCalls"})
    public static <T> T getProxy(Class<T> cls, Function<Param, ?> executor, boolean save) {
        Set<Class<?>> interfaces = AccessibleHelp.getInterfaces(cls);
        // cls must supply at least one interface to proxy.
        NullHelp.requireNonEmpty(interfaces);
        ClassLoader cl = ClassLoaderHelp.get(cls);
        if (cl != null) {
            // Only interfaces visible through cls's loader, that is resolved by it to the same
            // class, are kept, since the proxy class is defined in that loader. At least one must remain.
            interfaces = ToSet.explicitCollect(interfaces.stream().filter(c -> {
                try {
                    return c == cl.loadClass(c.getName());
                } catch (ClassNotFoundException ex) {
                    return false;
                }
            }), interfaces.size());
            NullHelp.requireNonEmpty(interfaces);
        }
        if (save) {
            // Sets a system-wide property under its Java 8 and its later name; it affects all later
            // proxies in this JVM, as long as the generator has not read it yet.
            System.getProperties().setProperty("sun.misc.ProxyGenerator.saveGeneratedFiles", "true");
            System.getProperties().setProperty("jdk.proxy.ProxyGenerator.saveGeneratedFiles", "true");
        }
        // With a null loader the unfiltered interface set is used. Each proxy gets its own
        // handler, and its description comes from cls.
        return (T) Proxy.newProxyInstance(cl, interfaces.toArray(new Class[0]), new InterfaceProxy(cls, executor));
    }

    @SuppressWarnings("unused")
    public static <T> T getProxy(Class<T> cls, Function<Param, ?> executor) {
        // Variant that does not save generated proxy classes.
        return getProxy(cls, executor, false);
    }
}
