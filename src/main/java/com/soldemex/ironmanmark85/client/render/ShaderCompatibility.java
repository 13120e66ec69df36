/*
 * Reports whether a shader pack appears to be in use. The first call records, as a fallback
 * answer, whether any of three shader mods is loaded, then uses reflection to find an Iris-style
 * API under two possible package names or, failing that, OptiFine's config method. Later calls
 * return the cached answer and re-query the found method only once more than 20 ms has passed. If
 * no method was found or invoking it fails, the answer is the fallback.
 */
package com.soldemex.ironmanmark85.client.render;

import java.lang.reflect.Method;

import net.minecraftforge.fml.ModList;

/**
 * シェーダーパックが有効かどうかを推定します。
 *
 * 検出APIが見つからない場合は、Oculus/Iris/OptiFineのいずれかが
 * 読み込まれていれば有効とみなします。
 */
public final class ShaderCompatibility {
    private static boolean discovered;
    /**
     * Stays null on the OptiFine path, where the method is static and invoke(null) is valid.
     */
    private static Object api;
    private static Method enabled;
    private static boolean conservative;
    private static long checked;
    private static boolean active;

    /**
     * シェーダーパックの使用状態を返します。結果は20msの間キャッシュされます。
     *
     * @return シェーダーパックが有効と判断される場合true
     */
    public static boolean shaderPackActive() {
        if (!discovered) {
            discovered = true;
            conservative = ModList.get().isLoaded("oculus")
                    || ModList.get().isLoaded("iris")
                    || ModList.get().isLoaded("optifine");
            // The first class name that resolves with both methods wins, and the loop stops there.
            for (String name : new String[]{"net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi"}) {
                try {
                    Class<?> iris = Class.forName(name);
                    api = iris.getMethod("getInstance").invoke(null);
                    enabled = iris.getMethod("isShaderPackInUse");
                    break;
                } catch (ReflectiveOperationException | LinkageError ignored) {
                    // Optional ecosystem dependency is absent.
                }
            }
            if (enabled == null) {
                try {
                    Class<?> config = Class.forName("net.optifine.Config");
                    enabled = config.getMethod("isShaders");
                } catch (ReflectiveOperationException | LinkageError ignored) {
                    // Detector unavailable; the mod-list check above decides.
                }
            }
        }
        long now = System.nanoTime();
        // For example, with a query at time t, a call at t+15 ms returns the cached value and a
        // call at t+25 ms queries again.
        if (now - checked > 20_000_000L) {
            checked = now;
            try {
                // Boolean.TRUE.equals counts a null or non-Boolean result as inactive.
                active = enabled == null ? conservative : Boolean.TRUE.equals(enabled.invoke(api));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                active = conservative;
            }
        }
        return active;
    }

    /**
     * 静的状態ホルダーとして維持します。
     */
    private ShaderCompatibility() {}
}
