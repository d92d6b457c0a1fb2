package pl.melnoro.qchat.live;

/**
 * Render style for Live Mode overlay
 */
public enum OverlayType {
    /**
     * Render reads config into LiveOverlayRenderer.OverlayType, not this enum.
     */
    ACTIONBAR, BOSSBAR, CHAT
}
