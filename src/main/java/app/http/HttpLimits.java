/*
 * Immutable pair of HTTP parsing limits, maximum line length and maximum header count, built
 * through the nested Builder. Builder fields start at -1, so any limit never set stays -1, and
 * DEFAULT, built with nothing set, has both at -1.
 */
package app.http;

public class HttpLimits implements Cloneable {
    public static final HttpLimits DEFAULT = new Builder().build();

    private final int maxLineLength;
    private final int maxHeaderCount;


    /**
     * Package-private, so code outside app.http gets instances only through builder() and Builder,
     * or uses DEFAULT.
     */
    HttpLimits(int maxLineLength, int maxHeaderCount) {
        this.maxLineLength = maxLineLength;
        this.maxHeaderCount = maxHeaderCount;
    }

    @Override
    public String toString() {
        return "[maxLineLength=" + this.maxLineLength + ", maxHeaderCount=" + this.maxHeaderCount + "]";
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected HttpLimits clone() throws CloneNotSupportedException {
        // Object.clone copies both int fields, so the clone matches the original in every limit.
        return (HttpLimits) super.clone();
    }

    /**
     * Returns the maximum header count; -1 when not set.
     */
    public int getMaxHeaderCount() {
        return this.maxHeaderCount;
    }

    /**
     * Returns the maximum line length; -1 when not set.
     */
    public int getMaxLineLength() {
        return this.maxLineLength;
    }

    public static class Builder {

        private int maxLineLength = -1;
        private int maxHeaderCount = -1;

        Builder() {
            // Do nothing
        }

        public HttpLimits build() {
            return new HttpLimits(
                    this.maxLineLength,
                    this.maxHeaderCount);
        }

        /**
         * No range check: zero and negative values are stored as given. Returning the builder
         * allows chaining, and build() can be called again for another instance with the current
         * values.
         */
        public HttpLimits.Builder setMaxHeaderCount(int maxHeaderCount) {
            this.maxHeaderCount = maxHeaderCount;
            return this;
        }

        public HttpLimits.Builder setMaxLineLength(int maxLineLength) {
            this.maxLineLength = maxLineLength;
            return this;
        }

    }
}
