// Stand-in for the PBX core: keeps the module vendors' public keys (in memory).
package callhandling.dataservicelayer.postgresql.gateway;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import de.starface.license.manager.ws.generated.license.ModulePublicKey;

public class ModulePostgreSqlGateway {

    private final Map<Long, ModulePublicKey> keys = new ConcurrentHashMap<>();

    public Optional<ModulePublicKey> getModulePublicKey(long keyId) {
        return Optional.ofNullable(keys.get(keyId));
    }

    /**
     * @return the latest modification time of the stored keys, 0 without keys
     */
    public long getLastModifiedModuleVendorTimestamp() {
        return keys.values().stream().mapToLong(ModulePublicKey::getLastModified).max().orElse(0);
    }

    /**
     * Adds the keys, replacing stored keys with the same id.
     */
    public void updateModulePublicKeys(List<ModulePublicKey> publicKeys) {
        for (ModulePublicKey key : publicKeys) {
            keys.put(key.getId(), key);
        }
    }
}
