// Stand-in for the host platform: builds flex panel metadata.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.container.FlexPanelAp;

public final class HRFlexPanelAp {
    private HRFlexPanelAp() {
    }

    public static class Builder {
        private final FlexPanelAp ap = new FlexPanelAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        /**
         * Ignored in this stub; the platform builder sets these on the panel.
         */
        public Builder setWrap(boolean wrap) {
            return this;
        }

        public Builder setDirection(String direction) {
            return this;
        }

        public Builder setAlignItems(String alignItems) {
            return this;
        }

        public Builder setHeight(String height) {
            return this;
        }

        public FlexPanelAp build() {
            return ap;
        }
    }
}
