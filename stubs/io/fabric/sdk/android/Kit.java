// Stand-in for Fabric's io.fabric.sdk.android.Kit (not served by Maven Central; a crash and usage
// reporting service not rebuilt here): what Fabric.with is given.
package io.fabric.sdk.android;

public abstract class Kit {
}
