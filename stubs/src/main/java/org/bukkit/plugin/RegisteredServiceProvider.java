/* Stand-in for the Paper API: a service registered by a plugin. */
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> service, T provider, Plugin plugin) {

    public T getProvider() { return provider; }
}
