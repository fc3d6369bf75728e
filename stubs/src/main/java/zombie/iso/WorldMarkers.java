// Stand-in for the game's world markers: the grid square marker that the renderer reads.
package zombie.iso;

public final class WorldMarkers {
    private WorldMarkers() {
    }

    public static class GridSquareMarker {
        public String textureName;
        public boolean doAlpha;
        public float alpha = 1f;
        public float a = 1f;
        public float originalX;
        public float originalY;

        public String getTextureName() {
            return textureName;
        }

        public boolean isDoAlpha() {
            return doAlpha;
        }

        public float getAlpha() {
            return alpha;
        }

        public float getA() {
            return a;
        }

        public float getOriginalX() {
            return originalX;
        }

        public float getOriginalY() {
            return originalY;
        }
    }
}
