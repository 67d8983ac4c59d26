// Stand-in for the host platform: builds button metadata.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.control.ButtonAp;

public final class HRButtonAp {
    private HRButtonAp() {
    }

    public static class Builder {
        private final ButtonAp ap = new ButtonAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        public Builder setName(String name) {
            ap.setName(name);
            return this;
        }

        /**
         * Grow, margins, width and padding are ignored in this stub; the platform builder sets
         * them on the ButtonAp.
         */
        public Builder setGrow(int grow) {
            return this;
        }

        public Builder setMarginTop(String value) {
            return this;
        }

        public Builder setMarginBottom(String value) {
            return this;
        }

        public Builder setMarginLeft(String value) {
            return this;
        }

        public Builder setMarginRight(String value) {
            return this;
        }

        public Builder setWidth(String value) {
            return this;
        }

        public Builder setPaddingLeft(String value) {
            return this;
        }

        public Builder setPaddingRight(String value) {
            return this;
        }

        public ButtonAp build() {
            return ap;
        }
    }
}
