/*
 * Runs four helpers in sequence and prints each result. It places sample keys on a three-node
 * consistent hash ring, then places them again after a fourth node joins. It finds the enum class
 * by its simple name and builds a Greeter proxy from a lambda. It joins encoded query parameters
 * onto a URL and folds repeated slashes. No step feeds into another.
 */
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import shz.core.HttpHelp;
import shz.core.InterfaceProxy;
import shz.core.alg.hash.NonStorageConsistentHash;
import shz.core.enums.EnumHelp;
import shz.core.enums.IEnum;

/**
 * 示例:一致性Hash,按名称查找枚举,接口代理,url 处理
 */
public class Example {
    public enum Color implements IEnum<String, Integer> {
        RED, GREEN
    }

    public interface Greeter {
        String greet(String name);
    }

    public static void main(String[] args) {
        NonStorageConsistentHash hash = new NonStorageConsistentHash();
        hash.setNodes(new HashSet<>(Arrays.asList("node-a", "node-b", "node-c")));
        String[] keys = {"user:1", "user:2", "user:3", "order:7", "order:8"};
        for (String key : keys)
            System.out.println(key + " -> " + hash.get(key));
        // The second print shows the effect of the join: a key either keeps its earlier node or
        // moves to node-d.
        hash.add("node-d");
        System.out.println("after add node-d:");
        for (String key : keys)
            System.out.println(key + " -> " + hash.get(key));

        System.out.println("enumClass(\"Color\") = " + EnumHelp.enumClass("Color").getName()
                + " " + Arrays.toString(EnumHelp.getEnumConstants("Color")));

        Greeter greeter = InterfaceProxy.getProxy(Greeter.class, p -> "hello, " + p.args[0]);
        System.out.println(greeter.greet("proxy") + " (" + greeter + ")");

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("q", "一致性 hash");
        params.put("page", 2);
        System.out.println(HttpHelp.jointUrl("http://localhost/search", params));
        System.out.println(HttpHelp.formatUrl("http://localhost//a///b//c"));
    }
}
