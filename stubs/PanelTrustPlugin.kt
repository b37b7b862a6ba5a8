// Stands in for the device's trusted roots at the start of every Robolectric test: makes the JVM trust
// the stand-in panel's CA before any app code builds a TLS client (SslHelper keeps its system trust
// manager once built, and OkHttp builds it with the client). Registered through
// src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
package stubs

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class PanelTrustPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = PanelTls.installTrust()
}
