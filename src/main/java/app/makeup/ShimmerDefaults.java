/*
 * Holds default shimmer settings and ColorInfo, a serializable color record. DEFAULT_SHIMMER is
 * built at class load from a ColorInfo of 0, whose getColor returns that raw value, plus three
 * values of 50. ColorInfo keeps the packed color, its split red, green and blue channels, a
 * variant, and four bounds that all start at -1.
 */
package app.makeup;

import android.graphics.Color;

import com.torletro.youcammakeup.jniproxy.UIShimmer;

import java.io.Serializable;

public abstract class ShimmerDefaults {
    public static final int DEFAULT_COLOR = Color.parseColor("");
    public static final UIShimmer DEFAULT_SHIMMER = new UIShimmer(new ColorInfo(0).getColor(), 50, 50, 50);

    public static final class ColorInfo implements Serializable {
        public int blue;
        public int green;
        /**
         * The reference is final, but the bound fields inside it can still be written.
         */
        public final ColorBounds bounds = new ColorBounds();
        public int red;
        public int argb;
        public int variant = -1;

        public static class ColorBounds implements Serializable {
            public int first;
            public int fourth;
            public int second;
            public int third;

            public ColorBounds() {
                this.first = -1;
                this.second = -1;
                this.third = -1;
                this.fourth = -1;
            }
        }

        /**
         * argb keeps the value exactly as given, while setColor fills only the channel fields.
         */
        public ColorInfo(int i) {
            this.argb = i;
            setColor(i);
        }

        // Splits the color into channels, replacing out-of-range values with 0.
        public final void setColor(int i) {
            int iRed = Color.red(i);
            int iGreen = Color.green(i);
            int iBlue = Color.blue(i);
            // Color.red, green and blue take masked bits in the range 0 to 255. For example,
            // 0xFF336699 gives red 51, green 102 and blue 153.
            this.red = (iRed <= -1 || iRed >= 256) ? 0 : iRed;
            this.green = (iGreen <= -1 || iGreen >= 256) ? 0 : iGreen;
            this.blue = (iBlue <= -1 || iBlue >= 256) ? 0 : iBlue;
        }

        public int getColor() {
            return this.argb;
        }

        public int getSecondBound() {
            return this.bounds.second;
        }

        public int getFirstBound() {
            return this.bounds.first;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ColorInfo)) {
                return false;
            }
            ColorInfo colorInfo = (ColorInfo) o;
            // Compares argb and the first two bounds only; the channels, variant, third and fourth
            // bounds play no part.
            return this.argb == colorInfo.getColor() && getSecondBound() == colorInfo.getSecondBound() && getFirstBound() == colorInfo.getFirstBound();
        }

        @Override
        public int hashCode() {
            // Hashing on argb alone agrees with equals, since equal objects always share argb.
            return this.argb;
        }
    }
}
