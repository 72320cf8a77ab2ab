/*
 * Callback interface reporting a parse status together with a frame index.
 */
package aldaza.gif;

public interface GifAction {
    public void parseOk(boolean parseStatus, int frameIndex);
}
