package androidx.renderscript;

/**
 * Stand-in for the RenderScript support library's Type: a width and a height.
 */
public class Type {
    final int x;
    final int y;

    private Type(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static class Builder {
        private int x;
        private int y;

        public Builder(RenderScript rs, Element element) {
        }

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        /** Only NV21 (the one format YuvHelper is given) is converted. */
        public Builder setYuvFormat(int yuvFormat) {
            // The format is ignored here; the library's Builder stores it in the Type.
            return this;
        }

        public Type create() {
            return new Type(x, y);
        }
    }
}
