/**
 * A test applied by GameCanvas to every actor of layer 0, through Overlay.filters.
 */
public interface Filter {

    /**
     * Returns non-zero when position is hit.
     */
    int apply(Rect position);

} // end interface
