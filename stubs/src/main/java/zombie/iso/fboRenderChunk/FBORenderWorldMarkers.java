// Stand-in for the game's world marker renderer: the marker whose fields the agent sets.
package zombie.iso.fboRenderChunk;

import zombie.core.textures.Texture;

public class FBORenderWorldMarkers {
    public static class Marker {
        public Texture texture1;
        public Texture texture2;
        public float x1;
        public float y1;
        public float x2;
        public float y2;
        public float a = 1f;
    }
}
