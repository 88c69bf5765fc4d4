/*
 * Holds shared color constants: an opaque white int, and a UIShimmer built once at class load from
 * an RgbColor of 0 plus three fixed values. RgbColor wraps an ARGB int, keeps its red, green and
 * blue parts, and compares by that int together with two channels of its ChannelBuffer.
 */
package app.makeup.feature;

import android.graphics.Color;

import com.torletro.youcammakeup.jniproxy.UIShimmer;

public class ShimmerColors {
    public static final int white = Color.parseColor("#ffffff");
    public static final UIShimmer shimmer;

    static {
        // Runs once when the class is first loaded; getArgb returns the int passed to the
        // constructor, so the first argument is 0.
        shimmer = new UIShimmer(new ShimmerColors.RgbColor(0).getArgb(), 50, 50, 50);
    }

    public static final class RgbColor {
        private final RgbColor.ChannelBuffer channels = new RgbColor.ChannelBuffer();
        public int argb;
        private int pending;
        private int red;
        private int green;
        private int blue;

        public RgbColor(int argb) {
            this.pending = -1;
            this.argb = argb;
            splitChannels(argb);
        }

        // Out-of-range channel values fall back to 0
        private void splitChannels(int color) {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            this.red = r > -1 && r < 256 ? r : 0;
            this.green = g > -1 && g < 256 ? g : 0;
            this.blue = b > -1 && b < 256 ? b : 0;
        }

        @Override
        public boolean equals(Object o) {
            if(o == this) {
                return true;
            } else if(!(o instanceof ShimmerColors.RgbColor)) {
                return false;
            } else {
                ShimmerColors.RgbColor rhs = (ShimmerColors.RgbColor)o;
                // Objects are equal only when argb and buffer channels B and A all match. hashCode
                // uses argb alone, which stays consistent because equal objects share argb.
                return this.argb != rhs.getArgb()?false:(this.getChannelB() != rhs.getChannelB()?false:this.getChannelA() == rhs.getChannelA());
            }
        }

        public int getArgb() {
            return this.argb;
        }

        public int getChannelB() {
            return this.channels.channelB;
        }

        public int getChannelA() {
            return this.channels.channelA;
        }

        @Override
        public int hashCode() {
            return this.argb;
        }

        public static class ChannelBuffer {
            int channelA;
            int channelB;
            int channelC;
            int channelD;

            /**
             * Each new buffer starts all four channels at -1, so two fresh RgbColor objects with
             * the same argb compare equal.
             */
            public ChannelBuffer() {
                this.channelA = -1;
                this.channelB = -1;
                this.channelC = -1;
                this.channelD = -1;
            }
        }
    }
}
