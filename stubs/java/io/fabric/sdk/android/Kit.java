// Stand-in for Fabric: the base type of the kits given to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
