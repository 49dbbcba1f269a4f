// Stand-in for the host platform (kd.bos): entity metadata by number, read once from the classpath.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, MainEntityType::new);
    }
}
