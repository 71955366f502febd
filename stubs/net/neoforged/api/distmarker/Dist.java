// Stand-in for NeoForge's Dist, which no registry serves: only the side the mod names.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT
}
