package core;

/**
 * The stored VPN state: "qwdtt" is a tunnel run by TalvaTiaService; any other mode is the tile's
 * library tunnel.
 */
public final class VpnState {
    public final String mode;
    public final boolean active;

    public VpnState(String mode, boolean active) {
        this.mode = mode == null ? "" : mode;
        this.active = active;
    }
}
